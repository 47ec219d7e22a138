/*
 * Joins a WiFi network described by a URI and reports the outcome through a fragment.
 * connectFromUri reads SSID, password, login mode and follow-up url from the URI, shows a state on
 * the fragment and starts WifiConnectTask. The task replaces or adds a saved network
 * configuration, enables it and waits for the link. It then either registers a free tariff with a
 * hotspot portal over that network or opens the url in a browser. Its result, a Boolean or an
 * Exception, decides the toast and analytics event in onPostExecute.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.fragments.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiConnector {
    /*
     * helper that determines the current wifi connection state
     */
    private static boolean isWifiConnected(ConnectivityManager cm)
    {
        // check for wifi connection
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // log detailed state string
        try {
            // This runs before the null check, so a missing WiFi NetworkInfo only lands in the
            // empty catch and the method then returns false.
            AppLogger.info("WiFi state: " + wifiNetwork.getDetailedState().toString());
        } catch(Exception e) {}

        return ((wifiNetwork != null) && wifiNetwork.isConnected());
    }

    /*
     * helper that determines if the device is currently connected using WiFi
     */
    public static boolean isOnWifi()
    {
        // check for wifi connection
        ConnectivityManager cm  = (ConnectivityManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when the active network exists, is connected and has WiFi type; an active
        // mobile connection gives false.
        return ((activeNetwork != null) && activeNetwork.isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI));
    }

    /*
     * connect from URI
     */
    public static void connectFromUri(Uri uri, BaseFragment fragment)
    {
        // For a path of /MyNet the SSID becomes MyNet.
        String ssid = uri.getPath();

        if(ssid.startsWith("/"))
            ssid = ssid.substring(1);

        String password = null;
        String u = uri.getUserInfo();

        if(u != null)
        {
            // Splitting at most once keeps later colons in the password, so user info guest:pw:x
            // yields pw:x; user info without a colon leaves the password null, which later selects
            // an open network.
            String s[] = u.split(":", 2);
            if((s.length) == 2) password = s[1];
        }

        // login picks the portal-registration branch for one specific value; otherwise a non-empty
        // url is opened in a browser after connecting.
        String mode = uri.getQueryParameter("login");
        String url = uri.getQueryParameter("url");

        // connect to network
        startConnect(ssid, password, mode, url, fragment);
    }

    /*
     * private functionality to start the connection process
     */
    private static void startConnect(String ssid, String password, String mode, String url, BaseFragment fragment)
    {
        // The fragment is dismissed again in onPostExecute whatever the outcome.
        fragment.showState(10);
        // The argument order must match the casts in doInBackground: mode, SSID, password, url.
        new WifiConnectTask(fragment).execute(mode, ssid, password, url);
    }

    /*
     * task that performs the asynchronous WiFi connection
     */
    private static class WifiConnectTask extends AsyncTask<Object, Void, Object>
    {
        WifiManager wm;
        ConnectivityManager connectivityManager;

        /**
         * Held weakly so a running task does not keep a destroyed fragment alive; onPostExecute
         * checks for null before using it.
         */
        private WeakReference<BaseFragment> fragmentRef;
        /**
         * Set in doInBackground and read in onPostExecute for the analytics event.
         */
        String ssid;

        public WifiConnectTask(BaseFragment fragment)
        {
            wm = (WifiManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager)EyeGuideCFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

            fragmentRef = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        protected void onPreExecute()
        {
        }

        /*
         * helper to register for free tariff on mobile WiFi networks
         */
        String registerFreeTariff() throws Exception
        {
            // get session discover from portal system
            StringBuffer serverResponseBuffer = new StringBuffer();
            // Registration is two POSTs: the first creates a session with tariffs listed, the
            // second registers the first free tariff under that session. A non-200 status, an ok
            // flag other than true, or no free tariff throws, and the caller turns the exception
            // into the task result.
            int serverResponse = HttpHelper.postText("https://portal.m3connect.de/api/v1/create-session/", "authorization=api_key%3DYOUR_API_KEY&with-tariffs=1", null, serverResponseBuffer);

            // server response
            if(serverResponse != 200)
            {
                AppLogger.info("response: " + serverResponseBuffer.toString());
                throw new RuntimeException("unexpected response from server: " + serverResponse);
            }

            // check if we found a free tariff
            String response = serverResponseBuffer.toString();
            JSONObject json = new JSONObject(response);

            // equals(true) compares against a boxed Boolean, so only a JSON boolean true passes
            // and a string "true" does not.
            if(!json.get("ok").equals(true))
            {
                AppLogger.info("response: " + response);
                throw new RuntimeException("unexpected response from server");
            }

            JSONArray tariffs = json.getJSONArray("tariffs");
            Integer freeTariffId = null;

            for(int c = 0; c < tariffs.length(); c++)
            {
                JSONObject tariff = tariffs.getJSONObject(c);

                if(tariff.getBoolean("is_free"))
                {
                    // The first tariff with is_free set is used; the cast requires the parsed id
                    // to be an Integer.
                    freeTariffId = ((Integer) tariff.get("id")).intValue();
                    break;
                }
            }

            if(freeTariffId == null)
            {
                AppLogger.info("response: " + response);
                throw new RuntimeException("no free tariff found");
            }

            // perform tariff registration
            StringBuffer regServerResponseBuffer = new StringBuffer();
            // The session value from the first response goes into the form body unchanged.
            String regRequest = "authorization=session%3D" + json.get("session") + "&tariff=" + freeTariffId.intValue() + "&registration_type=terms-only&registration[terms]=1";
            serverResponse = HttpHelper.postText("https://portal.m3connect.de/api/v1/register/free/", regRequest, null, regServerResponseBuffer);

            if(serverResponse != 200)
            {
                AppLogger.info("serverResponse: " + response);
                AppLogger.info("request: " + regRequest);
                AppLogger.info("response: " + regServerResponseBuffer.toString());
                throw new RuntimeException("unexpected response from server: " + serverResponse);
            }

            return regServerResponseBuffer.toString();
        }

        /*
         * background task that connects
         */
        @Override
        protected Object doInBackground(Object... items)
        {
            // WifiConfiguration stores SSIDs in double quotes, so the plain SSID is wrapped to
            // match saved entries and to build the new one.
            String login = (String)items[0];
            ssid = (String)items[1];
            String encSSID = "\"" + ssid + "\""; // encapsulate SSID
            String password = (String)items[2];
            String url = (String)items[3];
            // -1 means no usable configuration id; addNetwork also returns -1 when it fails.
            int connectionId = -1;

            try
            {
                // enable WiFi
                wm.setWifiEnabled(true);

                // now do connection stuff
                AppLogger.info("connecting with: \"" + ssid + "\"");

                // first remove existing identical SSID
                List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();

                if(configuredNetworks != null)
                {
                    for(WifiConfiguration wc : configuredNetworks)
                    {
                        // Only the first saved entry with the same quoted SSID is looked at.
                        if(encSSID.equals(wc.SSID))
                        {
                            // After a successful removal the id goes back to -1, so a new
                            // configuration with the URI's password is added; if removal fails,
                            // the old entry with its old credentials is enabled instead.
                            connectionId = wc.networkId;
                            AppLogger.info("removing existing: " + connectionId);

                            // keep the existing configuration if it cannot be removed
                            if(!wm.removeNetwork(connectionId))
                            {
                                AppLogger.info("removing failed: " + connectionId);
                            } else connectionId = -1;

                            break;
                        }
                    }
                }

                // no "slot" actually found? create a new one!
                if(connectionId == -1)
                {
                    WifiConfiguration newConfig = new WifiConfiguration();

                    // Marked hidden so the SSID is probed for directly, which also reaches access
                    // points that do not broadcast it.
                    newConfig.hiddenSSID = true;
                    newConfig.status = WifiConfiguration.Status.ENABLED;
                    newConfig.SSID = encSSID;

                    // is pre-shared key used?
                    if(!TextUtils.isEmpty(password))
                    {
                        // A quoted key is read by WifiConfiguration as an ASCII passphrase.
                        newConfig.preSharedKey = "\"" + password + "\"";

                        // WPA / WPA2
                        newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                        // Both TKIP and CCMP ciphers and both WPA and RSN protocols are allowed,
                        // so either kind of access point can accept this configuration.
                        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    } else
                    {
                        // open network
                        newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    }

                    connectionId = wm.addNetwork(newConfig);
                }

                // need to enable new configuration?
                if(connectionId != -1)
                {
                    // The current link is dropped and the thread pauses one second before
                    // enableNetwork, whose true argument disables the other saved networks for
                    // this attempt.
                    wm.disconnect();

                    Thread.sleep(1000);

                    // connect
                    wm.enableNetwork(connectionId, true);
                }
            } catch(Exception ex)
            {
                // Failures here are only logged; whether the task goes on depends solely on
                // connectionId, so an error after addNetwork still proceeds to the wait.
                AppLogger.logException(ex);
            }

            // failed to add network
            if(connectionId == -1)
            {
                // Returned rather than thrown, so onPostExecute receives it as the result and logs
                // it as a failure.
                return new RuntimeException("could not add WiFi connection");
            }

            boolean isM3ConnectLogin = ((login != null) && login.equals("m3connect"));

            try
            {
                // Polls every 250 ms for at most 30 rounds, about 7.5 seconds. In portal mode the
                // loop ends as soon as the current network id equals the new configuration, even
                // before isWifiConnected reports a link; otherwise it waits for the connection or
                // the limit.
                int timeout = 0;     // max 30 x 250
                int maxTimeout = 30; // 30 x 250ms wait = 7.5 sec wait time

                // wait for connection  max 30 x 250
                while(!isWifiConnected(connectivityManager))
                {
                    if((!isM3ConnectLogin) || (wm.getConnectionInfo().getNetworkId() != connectionId))
                    {
                        if(timeout >= maxTimeout) break;

                        Thread.sleep(250);
                        timeout++;
                    } else break;
                }

                // timed out and still not connected?
                if((timeout >= maxTimeout) && !isWifiConnected(connectivityManager))
                {
                    // Reached only after all 30 rounds; after an early break, timeout stays below
                    // 30 and the network-id check below decides.
                    AppLogger.info("timeout waiting for WiFi connection");
                    return new Boolean(false);
                }

                // different network?
                if(wm.getConnectionInfo().getNetworkId() != connectionId)
                {
                    // A connection to another saved network counts as failure even though WiFi is
                    // up.
                    AppLogger.info("connected to network " + wm.getConnectionInfo().getNetworkId() + " instead of " + connectionId);
                    return new Boolean(false);
                }

                AppLogger.info("proceeding with network " + wm.getConnectionInfo().getNetworkId());

                // m3connect hotspot login?
                if(isM3ConnectLogin)
                {
                    // wait additional 250ms
                    Thread.sleep(250);

                    // on newer devices, enforce the network to wifi
                    if (Build.VERSION.SDK_INT >= 21) {
                        // On API 21+ a WiFi network is requested and the process is bound to it,
                        // so the portal's HTTP requests go over WiFi even when another network is
                        // the default.
                        final Object syncObject = new Object();

                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                        // Guarded by syncObject; once the finally block sets it, a late
                        // onAvailable no longer binds the process, so the unbinding there is not
                        // undone.
                        final boolean[] released = new boolean[1];
                        final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                AppLogger.info("network available");

                                synchronized (syncObject) {
                                    if (released[0]) return;

                                    if (Build.VERSION.SDK_INT >= 23) connectivityManager.bindProcessToNetwork(network);
                                    else ConnectivityManager.setProcessDefaultNetwork(network);
                                }

                                try {
                                    // Unregistering inside the callback stops it from firing
                                    // again; an IllegalArgumentException means it was already
                                    // unregistered and is ignored.
                                    connectivityManager.unregisterNetworkCallback(this);
                                } catch (IllegalArgumentException e) {}

                                AppLogger.info("stopping wait");
                                synchronized (syncObject) {
                                    syncObject.notifyAll();
                                }
                            }
                        };
                        connectivityManager.requestNetwork(builder.build(), networkCallback);

                        AppLogger.info("starting wait");
                        synchronized (syncObject) {
                            // Waits up to 2 seconds for onAvailable to bind the process; after a
                            // timeout, registration still runs over whatever network is the
                            // default.
                            syncObject.wait(TimeUnit.SECONDS.toMillis(2));
                        }

                        AppLogger.info("wait finished");


                        try {
                            // register free tariff at the hotspot portal
                            registerFreeTariff();
                        } catch(Exception e)
                        {
                            throw e;
                        } finally
                        {
                            // Runs on success and failure alike: it blocks any further binding,
                            // drops the network request and restores the default network by
                            // binding to null.
                            synchronized (syncObject) {
                                released[0] = true;
                            }

                            try {
                                connectivityManager.unregisterNetworkCallback(networkCallback);
                            } catch (IllegalArgumentException e) {}

                            if (Build.VERSION.SDK_INT >= 23) connectivityManager.bindProcessToNetwork(null);
                            else ConnectivityManager.setProcessDefaultNetwork(null);
                        }
                    } else {
                        // register free tariff at the hotspot portal
                        registerFreeTariff();
                    }
                } else if(!TextUtils.isEmpty(url))
                {
                    Intent i = null;

                    try
                    {
                        // The url goes through AppUriBuilder.withHttpPrefix before parsing;
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context rather than an activity.
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUriBuilder.withHttpPrefix(url)));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch(Exception e)
                    {
                        AppLogger.logException(e);
                    }

                    if(i != null)
                    {
                        try
                        {
                            // A missing browser or another start failure is only logged, and the
                            // task still reports success.
                            EyeGuideCFApp.getInstance().startActivity(i);
                        } catch(Exception e)
                        {
                            AppLogger.logException(e);
                        }
                    }
                }
            } catch(Exception i)
            {
                // Any exception, including one from portal registration, becomes the task result
                // and is logged in onPostExecute.
                return i;
            }

            return new Boolean(true);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // Runs on the main thread; if the fragment is already gone, only analytics and logging
            // happen.
            BaseFragment fragment = fragmentRef.get();

            if(fragment != null)
                fragment.dismissFragment();

            // Only Boolean true counts as success; Boolean false and any Exception result both
            // take the failure branch.
            boolean success = ((o instanceof Boolean) && ((Boolean) o).booleanValue());

            if(success)
            {
                AnalyticsTracker.getInstance().trackWifiConnect(ssid, true);
                if(fragment != null)
                    Toast.makeText(fragment.getContext(), R.string.connected_to_wifi_success, Toast.LENGTH_SHORT).show();
            } else
            {
                AnalyticsTracker.getInstance().trackWifiConnect(ssid, false);
                if(fragment != null)
                    Toast.makeText(fragment.getContext(), R.string.connected_to_wifi_failure, Toast.LENGTH_SHORT).show();

                // Timeouts and wrong-network results come back as Boolean false, so they are
                // logged only in doInBackground, not here.
                if(o instanceof Exception)
                    AppLogger.logTypedException(WifiConnectTask.class, (Exception)o);
            }
        }
    }
}
