/*
 * Lets the user build a QR code holding their contact card and show it on screen, with details
 * typed by hand or filled from a LinkedIn, Xing or Google sign-in. The contact lives in the string
 * fields. The sign-in paths copy those fields into the inputs with fillInputs and then call
 * saveAndGenerate, which hides the edit form, encodes the fields through ZXing onto qrCodeButton
 * and stores the inputs in app preferences. createContentView must run first, because it inflates
 * rootView, binds the inputs and loads the stored contact. LinkedIn comes back as a redirect url:
 * loadData fetches the profile and email over HTTP, and prepareData applies them afterwards. Xing
 * and Google results arrive through onActivityResult.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.WriterException;
import com.github.scribejava.apis.LinkedInApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.heidelberg.paintexpo.R;
import com.xing.api.Callback;
import com.xing.api.HttpError;
import com.xing.api.Response;
import com.xing.api.XingApi;
import com.xing.api.data.profile.Address;
import com.xing.api.data.profile.Company;
import com.xing.api.data.profile.Phone;
import com.xing.api.data.profile.ProfessionalExperience;
import com.xing.api.data.profile.XingUser;
import com.xing.api.oauth.XingOAuthActivity;
import com.xing.api.resources.UserProfilesResource;

import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUriBuilder;
import de.teldatix.android.eyeguidecf.util.DetailListItem;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;
import de.teldatix.android.eyeguidecf.util.fbwrapper.FBWrapperLoginButton;
import de.teldatix.android.eyeguidecf.util.fbwrapper.ActivityResultListener;

import app.text.StringUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Current contact, filled from stored preferences, the form or a sign-in, and read by
     * encodeContact. headline is only ever copied into headlineInput; it is never encoded or
     * stored.
     */
    private String firstName;
    private String lastName;
    private String jobTitle;
    private String company;
    private String email;
    private String phone;
    private String url;
    private String headline;

    /**
     * Edit form; it is shown when qrCodeButton is tapped and hidden again by showQrCode.
     */
    private RelativeLayout qrCodeTable;
    private TextView qrContentsView;
    /**
     * Carries the generated code as its background image, and opens the edit form when tapped.
     */
    private Button qrCodeButton;
    private TextView qrCodeInfoView;
    protected EditText headlineInput;
    protected EditText firstNameInput;
    protected EditText lastNameInput;
    protected EditText companyInput;
    protected EditText positionInput;
    protected EditText urlInput;
    protected EditText phoneInput;
    protected EditText emailInput;
    protected View rootView;
    private Button xingButton;
    /**
     * Both sign-in buttons are optional; onClick and showQrCode check each one for null before
     * changing its visibility.
     */
    private FBWrapperLoginButton facebookButton;
    /**
     * Receives activity results whose request code is neither 100 nor 600, when it is set.
     */
    private ActivityResultListener facebookResultHandler;
    private SignInButton googleSignInButton;
    private GoogleApiClient googleApiClient;

    /**
     * LinkedIn responses parsed in loadData and held until prepareData applies them and clears
     * both.
     */
    private JSONObject linkedInProfile;
    private JSONObject linkedInEmailData;
    /**
     * The url query parameter read in createContentView. needsPreload returns true only while it
     * is non-null, and loadData reads the LinkedIn code or error from it.
     */
    private String redirectUrl;

    // Copies the contact fields into the input views
    private void fillInputs() {
        // Sign-in paths call this before saveAndGenerate because saveInputs reads the views, not
        // the fields, so the views must already hold the new values.
        firstNameInput.setText(firstName);
        lastNameInput.setText(lastName);
        companyInput.setText(company);
        phoneInput.setText(phone);
        emailInput.setText(email);
        positionInput.setText(jobTitle);
        urlInput.setText(url);
        headlineInput.setText(headline);
    }

    // True when neither first nor last name is set
    private boolean isNameMissing() {
        // Callers use !isNameMissing(), so a code is only encoded when at least one name part is
        // non-empty.
        return StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName);
    }

    /**
     * Writes seven inputs (not the headline) to the prefQr keys that createContentView and the
     * cancel button read back. It runs only at the end of encodeContact, so nothing is stored
     * while both names are empty.
     */
    private void saveInputs() {
        {
            savePreference(firstNameInput, "prefQrFirstName");
            savePreference(lastNameInput, "prefQrLastName");
            savePreference(positionInput, "prefQrPosition");
            savePreference(companyInput, "prefQrCompany");
            savePreference(phoneInput, "prefQrPhone");
            savePreference(urlInput, "prefQrUrl");
            savePreference(emailInput, "prefQrEmail");
        }
    }

    /**
     * Leaves the form without analytics: showQrCode(false, null) re-encodes the restored values
     * when a name is set, saves them again and shows the code view.
     */
    private void resetQrForm() {
        showQrCode(false, null);
    }

    @Override
    protected boolean needsPreload() {
        return redirectUrl != null;
    }

    @Override
    protected void prepareData() throws JSONException {
        // Both are set only after loadData exchanged a code and parsed both responses. Clearing
        // them afterwards keeps a later call from applying the same profile twice.
        if (linkedInProfile != null && linkedInEmailData != null) {
            fillFromLinkedIn(getContext(), linkedInProfile, linkedInEmailData);
            linkedInProfile = null;
            linkedInEmailData = null;
        }
    }

    @Override
    protected void loadData() throws Exception {
        if (redirectUrl != null && redirectUrl.startsWith("")) {
            Uri redirectUri = Uri.parse(redirectUrl);
            // An OAuth redirect carries either a code parameter on success or an error parameter.
            final String code = redirectUri.getQueryParameter("code");
            if (code != null) {
                final OAuth20Service client = buildLinkedInService();
                //Exchange the authorisation code for an access token (The code parameter provided by LinkedIn)

                final OAuthRequest r = new OAuthRequest(Verb.GET, "https://api.linkedin.com/v2/me?projection=(id,localizedFirstName,localizedLastName)");
                // getAccessToken and execute are synchronous calls, so loadData blocks until the
                // token and both responses are back; a network or parse failure throws out of
                // loadData.
                final OAuth2AccessToken accessToken = client.getAccessToken(code);
                client.signRequest(accessToken, r);
                String result = client.execute(r).getBody();

                // The profile JSON holds localizedFirstName and localizedLastName, as requested in
                // the projection.
                this.linkedInProfile = new JSONObject(result);

                final OAuthRequest r2 = new OAuthRequest(Verb.GET,
                        "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))");
                client.signRequest(accessToken, r2);

                final String result2 = client.execute(r2).getBody();
                // The email JSON nests the address under the first entry of elements, key handle~,
                // field emailAddress; fillFromLinkedIn extracts it from there.
                linkedInEmailData = new JSONObject(result2);

            } else {
                // A cancelled login is not an error
                String error = redirectUri.getQueryParameter("error");
                // A missing error, or any value other than the two cancel values, throws. For
                // example, error=access_denied throws, while error=user_cancelled_login leaves
                // both JSON fields null, so prepareData does nothing.
                if (error == null || !(error.equals("user_cancelled_authorize") || error.equals("user_cancelled_login"))) {
                    throw new RuntimeException("No code given: " + redirectUrl);
                }
            }
        }
    }

    // Builds the LinkedIn OAuth service
    OAuth20Service buildLinkedInService() {
        final ServiceBuilder bdef = new ServiceBuilder();
        bdef.apiKey("");
        bdef.apiSecret("");
        bdef.callback("");
        // Joins both scopes into one space-separated string, r_liteprofile r_emailaddress; the
        // profile and email requests in loadData need them.
        bdef.scope(TextUtils.join(" ", new String[]{"r_liteprofile", "r_emailaddress"}));
        return bdef.build(LinkedInApi20.instance());
    }

    // Binds the form views
    protected void bindFormViews() {
        qrCodeTable = (RelativeLayout) rootView.findViewById(R.id.qr_code_table);
        firstNameInput = (EditText) rootView.findViewById(R.id.qr_code_first_name);
        lastNameInput = (EditText) rootView.findViewById(R.id.qr_code_last_name);
        companyInput = (EditText) rootView.findViewById(R.id.qr_code_company);
        positionInput = (EditText) rootView.findViewById(R.id.qr_code_position);
        urlInput = (EditText) rootView.findViewById(R.id.qr_code_url);
        phoneInput = (EditText) rootView.findViewById(R.id.qr_code_phone);
        emailInput = (EditText) rootView.findViewById(R.id.qr_code_email);
        qrContentsView = (TextView) rootView.findViewById(R.id.qr_contents);
        qrCodeInfoView = (TextView) rootView.findViewById(R.id.qr_code_info);
        headlineInput = (EditText) rootView.findViewById(R.id.headline);

        // Save and cancel share this fragment as their listener; onClick tells them apart by view
        // id.
        final Button saveButton = (Button) rootView.findViewById(R.id.qr_code_save);
        final Button cancelButton = (Button) rootView.findViewById(R.id.qr_code_cancel);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Opens the edit form and hides the code and the sign-in buttons; showQrCode makes each of
        // these visible again.
        if (v.getId() == R.id.qr_code) {
            qrCodeTable.setVisibility(View.VISIBLE);
            qrCodeButton.setVisibility(View.GONE);
            qrCodeInfoView.setVisibility(View.GONE);
            if (facebookButton != null) {
                facebookButton.setVisibility(View.GONE);
            }
            if (googleSignInButton != null) {
                googleSignInButton.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.qr_code_save) {
            // Values are taken exactly as typed and the headline is not read back. An all-empty
            // form leaves isNameMissing true, so nothing is encoded or stored.
            firstName = firstNameInput.getText().toString();
            lastName = lastNameInput.getText().toString();
            jobTitle = positionInput.getText().toString();
            company = companyInput.getText().toString();
            email = emailInput.getText().toString();
            phone = phoneInput.getText().toString();
            url = urlInput.getText().toString();
            // A null provider marks a manual edit for the analytics call in encodeContact.
            saveAndGenerate((String) null);
        } else if (v.getId() == R.id.qr_code_cancel) {
            // Discards edits by reloading the last stored values from the same keys
            // createContentView reads.
            firstName = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrFirstName", "");
            lastName = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrLastName", "");
            jobTitle = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrPosition", "");
            company = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrCompany", "");
            email = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrEmail", "");
            phone = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrPhone", "");
            url = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrUrl", "");
            fillInputs();

            resetQrForm();
        } else if (v.getId() == R.id.qr_scan_button_holder) {
            // The scan row gets this id in addScanButton, which routes its taps here;
            // onPermissionGranted continues once camera access is granted.
            PermissionRequests.requestCameraPermission(this, -1);
        }
    }

    private void saveAndGenerate(String prov) {
        // save is always true on this path, so encodeContact records a share. prov names the
        // sign-in source, or is null for a manual save.
        showQrCode(true, prov);
    }

    @Override
    protected void onPreloadError(Exception e) {
        final Context ctx = getContext();
        // Reports a failed preload to the user as a sign-in failure.
        Toast.makeText(ctx, R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public int getContentType() {
        return -1;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws WriterException {
        // rootView must be set first, because addScanButton and bindFormViews look up views
        // in it.
        rootView = inflater.inflate(R.layout.fragment_handshake, container, false);
        addScanButton(inflater);
        bindFormViews();
        qrCodeButton = (Button) rootView.findViewById(R.id.qr_code);
        qrCodeButton.setOnClickListener(this);
        // Loads the stored contact; keys never written fall back to empty.
        firstName = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrFirstName", "");
        lastName = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrLastName", "");
        jobTitle = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrPosition", "");
        company = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrCompany", "");
        email = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrEmail", "");
        phone = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrPhone", "");
        url = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrUrl", "");
        fillInputs();
        if (!isNameMissing()) {
            // Draws the stored code at once without analytics. A WriterException is not caught
            // here, unlike in showQrCode, so it leaves createContentView. encodeContact also
            // writes the loaded values back through saveInputs.
            encodeContact(false, null);
        }
        if (!StringUtils.isEmpty("")) {
            xingButton = ((Button) rootView.findViewById(R.id.xing_login_button));
            xingButton.setVisibility(View.VISIBLE);
            xingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), XingOAuthActivity.class);
                    intent.putExtra("consumerKey", "");
                    intent.putExtra("consumerSecret", "");
                    intent.putExtra("callbackUrl", "xingapp://" + EyeGuideCFApp.getInstance().callbackHost);
                    // The login result comes back to onActivityResult under request code 600.
                    startActivityForResult(intent, 600);
                }
            });

        }

        // Reads the url query parameter of the fragment's uri; a non-null value makes needsPreload
        // true for the LinkedIn redirect.
        redirectUrl = uri.getQueryParameter("url");

        return rootView;
    }

    @Override
    public void populateMenu(Menu menu) {

    }

    @Override
    protected boolean hasDefaultState() {
        return true;
    }


    @Override
    public void onPermissionGranted(int request) {
        // Reached after the camera permission requested by the scan row; opens the page from
        // AppUriBuilder.uriForPage() through the fragment's listener.
        listener.openUri(AppUriBuilder.uriForPage());
    }

    private void addScanButton(final LayoutInflater inflater) {
        final LinearLayout buttonGroup = ((LinearLayout) rootView.findViewById(R.id.qr_scan_button_holder));
        // Builds the scan row as a single-text DetailListItem and gives its view the holder's id,
        // so that onClick can match it.
        final DetailListItem scanButton = new DetailListItem(inflater, buttonGroup, getResources(), false);
        scanButton.setTexts(new String[]{getString(R.string.qr_code_scan)});
        scanButton.getView().setId(R.id.qr_scan_button_holder);
        scanButton.getView().setOnClickListener(this);
        buttonGroup.addView(scanButton.getView());
    }

    private void showQrCode(final boolean save, final String prov) {
        // When both names are empty, nothing is encoded or stored, but the form still closes.
        if (!isNameMissing()) {
            try {
                encodeContact(save, prov);
            } catch (Exception exc) {
                // Encoding failures only show a toast here; the lines below still close the form.
                Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_exception, Toast.LENGTH_LONG).show();
            }
        }
        // Restores the views that the qr_code branch of onClick hid.
        qrCodeTable.setVisibility(View.GONE);
        qrCodeInfoView.setVisibility(View.VISIBLE);
        qrCodeButton.setVisibility(View.VISIBLE);

        if (facebookButton != null) {
            facebookButton.setVisibility(View.VISIBLE);
        }
        if (googleSignInButton != null) {
            googleSignInButton.setVisibility(View.VISIBLE);
        }
    }


    void fillFromLinkedIn(final Context ctx, JSONObject profile, JSONObject data) throws JSONException {
        // getString throws JSONException when a name key is missing, and that exception propagates
        // out of prepareData.
        firstName = profile.getString("localizedFirstName");
        lastName = profile.getString("localizedLastName");
        email = "";
        // The opt lookups fall back to null or empty, so a missing level at any depth leaves email
        // empty. For example, {elements:[{handle~:{emailAddress:E}}]} yields E, and {elements:[]}
        // yields empty.
        JSONArray elements = data.optJSONArray("elements");
        if (elements != null && elements.length() > 0) {
            JSONObject item = elements.optJSONObject(0);
            if (item != null) {
                JSONObject handle = item.optJSONObject("handle~");
                if (handle != null) {
                    email = handle.optString("emailAddress", "");
                }
            }
        }
        // jobTitle and company are not touched, so they keep their previous values and are encoded
        // together with the LinkedIn name.
        phone = "";
        url = "";
        fillInputs();
        saveAndGenerate("LinkedIn");
        Toast.makeText(ctx, R.string.qr_code_sign_in_succeeded, Toast.LENGTH_LONG).show();
    }

    private void savePreference(EditText input, String prefKey) {
        // Stores the text as typed, including empty text.
        EyeGuideCFApp.getInstance().putStringPref(prefKey, input.getText().toString());
    }

    private void encodeContact(boolean save, final String prov) throws WriterException {

        // QRCodeEncoder takes its input from this intent: ENCODE_TYPE selects a contact card and
        // ENCODE_DATA holds the bundle built below.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.google.zxing.client.android.ENCODE");
        // Only non-empty fields go into the bundle, so an unset company or phone is left out of
        // the code rather than encoded blank.
        if (!StringUtils.isEmpty(firstName)) {
            bundle.putString("FIRST_NAME_KEY", firstName);
        }
        if (!StringUtils.isEmpty(lastName)) {
            bundle.putString("LAST_NAME_KEY", lastName);
        }
        if (!StringUtils.isEmpty(company)) {
            bundle.putString("company", company);
        }
        if (!StringUtils.isEmpty(phone)) {
            bundle.putString("phone", phone);
        }
        if (!StringUtils.isEmpty(email)) {
            bundle.putString("email", email);
        }

        if (!StringUtils.isEmpty(jobTitle)) {
            bundle.putString("job_title", jobTitle);
        }

        if (!StringUtils.isEmpty(url)) {
            bundle.putString("URL_KEY", url);
        }

        intent.putExtra("ENCODE_TYPE", "CONTACT_TYPE");
        intent.putExtra("ENCODE_DATA", bundle);
        // With no attached activity the drawing is skipped, but the tracking and saving below
        // still run.
        if (getActivity() != null) {
            // Encodes at size 350 from the intent built above.
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(getActivity(), intent, 350, true);
            //Get the encoded text
            final String text = qrCodeEncoder.getContents();
            qrContentsView.setText(text);
            //Get the QR code bitmap
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            Drawable drawable = new BitmapDrawable(getActivity().getResources(), bitmap);
            // The code bitmap becomes the button background and the label is cleared, so the
            // button itself displays the code.
            qrCodeButton.setBackgroundDrawable(drawable);
            qrCodeButton.setText("");
        }
        if (save) {
            // Reads the stored first name before saveInputs overwrites it. Empty means a first
            // share and non-empty means an edit: a first save with nothing stored calls
            // trackQrCodeShare, and the next save calls trackQrCodeShareEdit. Only the first name
            // is checked.
            final String name = EyeGuideCFApp.getInstance().getPrefStringOr("prefQrFirstName", "");
            if (name.equals("")) {
                AnalyticsTracker.getInstance().trackQrCodeShare(0L, prov);
            } else {
                AnalyticsTracker.getInstance().trackQrCodeShareEdit(0L, prov);
            }
        }

        // Sign-in paths call fillInputs first, so the values saved here match the
        // fields just encoded.
        saveInputs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 100 is the Google sign-in and 600 the Xing login started from the Xing
        // button; any other code goes to the Facebook handler.
        if (requestCode == 100) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleGoogleResult(result);
            googleApiClient.disconnect();
        } else if (requestCode == 600) { // Xing
            // handle login response
            if (resultCode == Activity.RESULT_OK) {
                String token = intent.getStringExtra("token");
                String tokenSecret = intent.getStringExtra("tokenSecret");
                // Builds a client from the returned token pair. getOwnProfile runs asynchronously,
                // and the callback below fills the contact when it answers.
                XingApi xingApi = new XingApi.Builder().consumerKey("").consumerSecret("").accessToken(token).accessSecret(tokenSecret).build();
                UserProfilesResource userProfilesResource = xingApi.resource(UserProfilesResource.class);
                userProfilesResource.getOwnProfile().enqueue(new Callback<XingUser, HttpError>() {
                    @Override
                    public void onResponse(Response<XingUser, HttpError> response) {
                        XingUser user = response.body();
                        // Names and the active email from the profile replace the current ones.
                        firstName = user.firstName();
                        lastName = user.lastName();
                        email = user.activeEmail();
                        phone = "";

                        // Phone lookup order: business phone, then business mobile, then private
                        // phone, then private mobile.
                        Address add = user.businessAddress();
                        Phone p = null;
                        if (add != null) {
                            p = add.phone();
                            if (p == null) {
                                p = add.mobilePhone();
                            }

                        }

                        if (p == null) {
                            add = user.privateAddress();
                        }
                        if (add != null) {
                            p = add.phone();
                            if (p == null) {
                                p = add.mobilePhone();
                            }
                        }
                        if (p != null) {
                            // Replaces each separator with a space, so a value whose toString is
                            // 49|30|123 becomes +49 30 123.
                            phone = "+" + p.toString().replace('|', ' ');
                        }
                        jobTitle = "";
                        company = "";

                        // The primary company supplies both job title and company name; without
                        // one, both stay empty.
                        ProfessionalExperience pe = user.professionalExperience();
                        if (pe != null) {
                            Company comp = pe.primaryCompany();
                            if (comp != null) {
                                jobTitle = comp.title();
                                company = comp.name();
                            }
                        }
                        // The profile permalink becomes the contact URL.
                        url = user.permalink();
                        fillInputs();
                        saveAndGenerate("Xing");
                        Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_succeeded, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        //handle the error
                        Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
                    }
                });

            } else {
                // A cancelled or failed Xing login (any result other than RESULT_OK) only shows
                // the failure toast and leaves the contact unchanged.
                Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
            }
        } else {
            if (this.facebookResultHandler != null) {
                // Facebook results are handed over only when a handler is set; otherwise they are
                // dropped.
                this.facebookResultHandler.handleActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    private void handleGoogleResult(GoogleSignInResult result) {
        // On success, the given name, family name and email are taken and every other encoded
        // field is cleared, so values from an earlier source do not mix in.
        AppLogger.info("Google handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            firstName = account.getGivenName();
            lastName = account.getFamilyName();
            jobTitle = "";
            company = "";
            email = account.getEmail();
            phone = "";
            url = "";
            fillInputs();
            saveAndGenerate("Google");
            Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_succeeded, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
        }
    }


}
