/*
 * Static HTTP helpers built on HttpURLConnection. openConnection sets up every request: a Basic
 * Authorization header from the URL's user info, 5-second timeouts, no caching, and under some
 * conditions a TLS setup that accepts any certificate and host. fetch, download and fetchToBuffer
 * issue plain GET reads, and postBytes and postText send a request body. Both kinds pass through
 * readResponse, which reads the status and copies the body into an output stream. Each request
 * method disconnects in a finally block and reports the status code; fetch also reports the
 * requested URL and the final URL. The last two methods put URL-encoded credentials into
 * placeholder tokens in a URL.
 */
package de.teldatix.android.eyeguidecf.util;

import android.os.Build;
import android.util.Base64;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class HttpHelper {

    public static HttpResult fetchToBuffer(String url, StringBuffer buffer, boolean followRedirects)
            throws IOException {
        // The whole body is collected in memory and decoded as UTF-8 once, so multi-byte
        // characters split across reads are not broken. The text is appended even for error
        // statuses; if fetch throws, the buffer is left untouched.
        ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
        HttpResult result = fetch(url, data, null, followRedirects);
        buffer.append(data.toString("UTF-8"));
        return result;
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url)
                .openConnection();
        final URI uri = URI.create(url);

        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            urlConnection.setRequestProperty("Authorization", "Basic "
                    + new String(
                    Base64.encode(userInfo.getBytes(),
                            Base64.NO_WRAP)));
        }

        // set timeouts
        urlConnection.setConnectTimeout(5000);
        // The read timeout limits each blocking read, not the total transfer time.
        urlConnection.setReadTimeout(5000);

        // With caches off, each call goes to the network.
        urlConnection.setUseCaches(false);

        // accept any certificate for these hosts before Android 6.0 or when certificate checks are disabled
        if (urlConnection instanceof HttpsURLConnection &&
                ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (uri.getHost().equals("i.vendor.example") ||
                        uri.getHost().equals("apps.vendor.example"))) ||
                        !EyeGuideCFApp.getInstance().isSslCertificateCheckEnabled())) {
            final HttpsURLConnection conn = (HttpsURLConnection) urlConnection;

            // The trust manager's check methods are empty, so no certificate chain is rejected.
            TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] certs, String s1) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String s1) {
                }
            }};

            // If building the context throws, the exception is only printed, and the connection
            // keeps its default socket factory and hostname verifier.
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new SecureRandom());
                conn.setSSLSocketFactory(sc.getSocketFactory());

                // The hostname verifier returns true for every host name.
                conn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return urlConnection;
    }

    private static HttpURLConnection connect(String url) throws IOException {
        return openConnection(url);
    }

    /**
     * POST and doOutput must be set before the connection is used; doOutput lets postBytes call
     * getOutputStream.
     */
    private static HttpURLConnection openPostConnection(String url) throws IOException {
        HttpURLConnection conn = openConnection(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        return conn;
    }

    /**
     * Always follows redirects and reports no progress.
     */
    public static HttpResult download(String url, OutputStream dataOut) throws IOException {
        return fetch(url, dataOut, null, true);
    }

    private static int readResponse(HttpURLConnection urlConnection, OutputStream dataOut, OperationCallback<Integer> callback) throws IOException {
        InputStream urlStream;
        int statusCode;
        try {
            statusCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            /*
             * Getting the response code may throw on an unauthorized (401)
             * response, so read it again and only accept 401.
             */
            statusCode = urlConnection.getResponseCode();
            // Any status other than 401 rethrows the original exception.
            if (statusCode == 401) {
                // ignore
            } else {
                throw e;
            }
        }

        // getContentLength returns -1 when the length is unknown, and that value is passed to the
        // callback as is. The callback first gets (1, 0, total), then the running byte count after
        // each read of up to 1024 bytes; for reads of 1024, 1024 and 452 bytes it sees 1024, 2048
        // and 2500.
        final int totalBytes = urlConnection.getContentLength();
        if (callback != null) {
            callback.onResult(1, 0, totalBytes);
        }
        InputStream in = null;
        final int bufferSize = 1024;
        byte[] buf;

        buf = new byte[bufferSize];
        try {
            try {
                urlStream = urlConnection.getInputStream();
            } catch (IOException e) {
                // no input stream available, read the error stream instead
                urlStream = urlConnection.getErrorStream();
            }
            // A missing stream, such as an empty error response, is only logged, and the status
            // code is still returned.
            if (urlStream == null) {
                AppLogger.info("response code was " + statusCode);
            } else {
                in = urlStream;
                int bytesRead = 0;
                int totalBytesRead = 0;
                while ((bytesRead = in.read(buf)) != -1) {
                    dataOut.write(buf, 0, bytesRead);
                    if (callback != null) {
                        totalBytesRead += bytesRead;
                        callback.onResult(1, totalBytesRead, totalBytes);
                    }
                }
            }
            // Error statuses are returned, not thrown, so callers must check the code themselves.
            return statusCode;
        } finally {
            // Only the response stream is closed; dataOut belongs to the caller and stays open.
            if (in != null) {
                in.close();
            }
        }
    }

    public static HttpResult fetch(String url, OutputStream output, OperationCallback<Integer> callback, boolean followRedirects)
            throws IOException {

        HttpURLConnection urlConnection = connect(url);
        final HttpResult result;
        try {
            // The requested URL is captured before reading; after redirects are followed, getURL
            // on the connection can return the final location instead.
            final URL requestLocation = urlConnection.getURL();
            // Must be set before readResponse calls getResponseCode, because that call sends the
            // request.
            urlConnection.setInstanceFollowRedirects(followRedirects);

            final int statusCode = readResponse(urlConnection, output, callback);
            // Built inside the try so that the final URL is read before disconnect.
            result = new HttpResult(statusCode, requestLocation, urlConnection.getURL());
        } finally {
            urlConnection.disconnect();
        }
        return result;

    }

    public static int postBytes(String url, byte[] postData, String mimeType, StringBuffer buffer)
            throws IOException {
        HttpURLConnection urlConnection = openPostConnection(url);
        int statusCode;
        try {
            if (mimeType != null) {
                urlConnection.setRequestProperty("Content-Type", mimeType);
            }
            // Fixed-length streaming sends a Content-Length equal to the array length instead of
            // buffering the body. It must be set before getOutputStream is called.
            urlConnection.setFixedLengthStreamingMode(postData.length);
            urlConnection.getOutputStream().write(postData);
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            // getResponseCode inside readResponse completes the request after the body is written.
            statusCode = readResponse(urlConnection, output, null);
            // The response body is appended as UTF-8 whatever the status, and the status code is
            // returned.
            buffer.append(output.toString("UTF-8"));
        } finally {
            urlConnection.disconnect();
        }
        return statusCode;
    }

    public static int postText(String url, String postData, String mimeType, StringBuffer buffer)
            throws IOException {
        // The body is sent as UTF-8 bytes; any charset in Content-Type comes only from mimeType.
        final Charset charset = Charset.forName("UTF-8");
        return postBytes(url, postData.getBytes(charset), mimeType, buffer);
    }

    /**
     * Both placeholders must be present; a URL with only one of them gives false.
     */
    public static boolean hasCredentialPlaceholders(String url) {
        return (url.indexOf("$(USERNAME)") >= 0 && url.indexOf("$(PASSWORD)") >= 0);
    }

    /**
     * Values are URL-encoded, so "a b" becomes "a+b" and "p@ss" becomes "p%40ss". The password is
     * encoded first; if encoding throws, the exception is logged and any value not yet encoded is
     * inserted as given. replace substitutes every occurrence of each placeholder.
     */
    public static String fillCredentials(final String url, String username, String password) {
        // URL-encode the user credentials
        try {
            password = URLEncoder.encode(password, "UTF-8");
            username = URLEncoder.encode(username, "UTF-8");
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return url.replace("$(USERNAME)", username).replace("$(PASSWORD)", password);
    }
}
