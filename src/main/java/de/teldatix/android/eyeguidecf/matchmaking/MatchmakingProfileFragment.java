/*
 * Lets the user create, edit or delete their matchmaking profile on the form inherited from
 * HandshakeFragment, whose layout is reused with its QR code views hidden. createContentView fills
 * the inputs from the locally stored user and records the login type. The picture is picked
 * through a chooser, loaded in onActivityResult and retried in onPermissionGranted, or marked
 * deleted. Saving validates the inputs, builds a vCard, stores the headline and image in the local
 * contact, then submits the vCard and reacts to the server's answer. imageUri, pictureDeleted and
 * isNewProfile are shared state read by the picture handling, the change check and the result
 * handling.
 */
package de.teldatix.android.eyeguidecf.matchmaking;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLogger;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.contacts.model.MatchmakingApi;
import de.teldatix.android.eyeguidecf.contacts.model.VCardContact;
import de.teldatix.android.eyeguidecf.net.request.ResponseCallback;
import de.teldatix.android.eyeguidecf.fragments.HandshakeFragment;
import de.teldatix.android.eyeguidecf.fragments.KeyDownListener;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.CommonUtils;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;
import de.teldatix.android.eyeguidecf.util.PermissionRequests;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchmakingProfileFragment extends HandshakeFragment implements KeyDownListener {

    /**
     * Picture picked in the chooser. It is null when nothing was picked, loading failed or the
     * picture was deleted. buildVCard reads the image again from this URI on each save.
     */
    private Uri imageUri;

    /**
     * Snapshot of the stored user taken when the view was created and used by the picture click
     * logic. hasUnsavedChanges and saveProfile load the user again instead.
     */
    private VCardContact savedProfile;
    private ImageView profilePictureView;
    /**
     * Set when the user confirms removing the picture. Only a successful retried load after a
     * permission grant clears it again.
     */
    private boolean pictureDeleted = false;
    /**
     * True when there is no stored user or the stored user has no id. It decides whether the
     * default headline is filled in, and whether a confirmation dialog and login tracking follow a
     * successful submit.
     */
    private boolean isNewProfile = false;
    private String loginType;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_handshake, container, false);
        bindFormViews();
        title = getString(R.string.mm_edit_profile);

        // show the edit table and headline, hide the QR code views
        rootView.findViewById(R.id.qr_code_table).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_info).setVisibility(View.GONE);
        rootView.findViewById(R.id.qr_code).setVisibility(View.GONE);
        rootView.findViewById(R.id.headline_layout).setVisibility(View.VISIBLE);

        // First name, last name and email always get the marker. Company gets it only when the
        // config makes it mandatory, matching the checks in saveProfile.
        addRequiredMarker(R.id.qr_code_first_name_layout);
        addRequiredMarker(R.id.qr_code_last_name_layout);
        addRequiredMarker(R.id.qr_code_email_layout);
        if (AppConfig.isMatchMakingCompanyMandatoryEnabled()) {
            addRequiredMarker(R.id.qr_code_company_layout);
        }

        // handling for profilePicture
        profilePictureView = rootView.findViewById(R.id.profile_picture);
        profilePictureView.setVisibility(View.VISIBLE);
        profilePictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfilePictureClick();
            }
        });

        // A stored user without an id counts as new, but its fields are still restored below.
        savedProfile = MatchmakingApi.loadUser(getContext());
        if (savedProfile == null || TextUtils.isEmpty(savedProfile.getId())) {
            isNewProfile = true;
        }
        if (savedProfile != null) {
            firstNameInput.setText(savedProfile.getFirstName());
            lastNameInput.setText(savedProfile.getLastName());
            positionInput.setText(savedProfile.getPosition());
            companyInput.setText(savedProfile.getCompany());
            phoneInput.setText(savedProfile.getPhone());
            emailInput.setText(savedProfile.getEmail());
            urlInput.setText(savedProfile.getWeb());
            headlineInput.setText(savedProfile.getHeadline());

            // restore profile picture
            if (savedProfile.getImage() != null && !savedProfile.getImage().isEmpty()) {
                Glide.with(getContext()).load(Base64.decode(savedProfile.getImage(), Base64.DEFAULT))
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.person_big)).into(profilePictureView);
            } else {
                Glide.with(getContext()).load(ContextCompat
                        .getDrawable(getContext(), R.drawable.person_big)).into(profilePictureView);
            }
            // The delete button appears only for a profile with an id, because deleteUser is
            // called with that id.
            if (!TextUtils.isEmpty(savedProfile.getId())) {
                View delete = rootView.findViewById(R.id.delete_user);
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDeleteProfile(savedProfile);
                    }
                });
            }
        }

        // The configured default headline fills only an empty headline on a new profile. When the
        // config has no entry, an empty string is set.
        if (isNewProfile && TextUtils.isEmpty(getEditTextText(headlineInput))) {
            String matchMakingHeadlineText = EyeGuideCFApp.getInstance().getUiConfig().optString("matchMakingHeadlineText", "");
            headlineInput.setText(matchMakingHeadlineText);
        }

        // Read from the fragment URI. A missing or empty parameter becomes "manual". The value is
        // only used for analytics after a new profile is saved.
        String loginTypeQueryParam = uri.getQueryParameter("loginType");
        if (TextUtils.isEmpty(loginTypeQueryParam)) {
            loginTypeQueryParam = "manual";
        }
        loginType = loginTypeQueryParam;

        return rootView;
    }

    /**
     * formats the label to indicate required fields by adding a '*'
     *
     * @param layoutId resource id for the layout
     */
    protected void addRequiredMarker(int layoutId) {
        // Layouts that are not found are skipped. The hint is rebuilt as HTML, so the asterisk
        // shows as superscript after the existing text. Calling this twice for one layout adds two
        // markers.
        TextInputLayout layout = rootView.findViewById(layoutId);
        if (layout != null) {
            //noinspection deprecation
            layout.setHint(Html.fromHtml(layout.getHint() + "<sup>*</sup>"));
        }
    }

    /**
     * Show confirmation dialog to let user confirm deletion and performs call to matchmaking api
     */
    private void confirmDeleteProfile(final VCardContact savedContact) {
        // Nothing is deleted unless OK is pressed. The bound-device count returned by deleteUser
        // chooses the message in showDeleteResult, whose OK then navigates back.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.delete_matchmaking_profile_message);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MatchmakingApi.deleteUser(getContext(), savedContact.getId(),
                        new MatchmakingApi.DeleteCallback() {
                    @Override
                    public void onResult(int numBoundDevices) {
                        showDeleteResult(numBoundDevices);
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // nothing
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the one pickImage uses. A canceled pick or any other code leaves the
        // current picture as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            imageUri = data.getData();
            try {
                // The URI stays set while loading so the catch blocks can log it. Every failure
                // path except the permission request sets it back to null, so a failed pick is not
                // used when saving.
                final Bitmap image = MatchmakingUtils.loadScaledBitmap(getContext(), imageUri);

                if (image != null) {
                    profilePictureView.setImageBitmap(image);
                } else {
                    AppLogger.error("Error loading image with URI: " + imageUri);
                    imageUri = null;
                    Toast.makeText(getContext(), R.string.error_loading_profile_image, Toast.LENGTH_SHORT).show();
                }

            } catch (SecurityException securityException) {
                // in this case the image from the data intent can not be opened, but we don't ask the user for the permission to read the storage again
                AppLogger.error("could not open bitmap at " + imageUri);
                AppLogger.error("data: " + data.toString());
                AppLogger.error("catched excepction:");
                AppLogger.logException(securityException);
                if (getContext() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.error_text);
                    builder.setMessage(R.string.mm_error_security_exception);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }
                imageUri = null;
            } catch (FileNotFoundException e) {
                if (e.getMessage() != null && e.getMessage().contains("Permission denied")) {
                    PermissionRequests.requestReadStoragePermission(this, R.string.permission_desc_read_image);
                } else {
                    AppLogger.error("could not open bitmap at " + imageUri);
                    AppLogger.error("catched excepction:");
                    AppLogger.logException(e);
                    imageUri = null;
                }
            } catch (IOException e) {
                AppLogger.error("could not open bitmap at " + imageUri);
                AppLogger.error("catched excepction:");
                AppLogger.logException(e);
                imageUri = null;
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // work-around: once the permission is granted, try again to open the image that could not be opened before
        if (requestCode == 6 && imageUri != null) {
            try {
                final Bitmap image = MatchmakingUtils.loadScaledBitmap(getContext(), imageUri);
                if (image != null) {
                    profilePictureView.setImageBitmap(image);
                    pictureDeleted = false;
                } else {
                    AppLogger.error("Error loading image with URI: " + imageUri);
                    imageUri = null;
                    Toast.makeText(getContext(), R.string.error_loading_profile_image, Toast.LENGTH_SHORT).show();
                }

                AppLogger.debug("image read - delete this log after confirmation that work-around is working");

            } catch (IOException e) {
                AppLogger.logException(e);
                imageUri = null;
                Toast.makeText(getContext(), R.string.error_loading_profile_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Despite its name, this is a change check. It returns true when the field's text differs from
     * the stored value. A null input counts as unchanged, and a null stored value counts as
     * changed because no string equals null. Example: field "Anna" with stored "Anna" gives false;
     * with stored null it gives true.
     */
    private boolean savePreference(EditText input, String value) {
        if (input != null && !getEditTextText(input).equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * Null-save accessor to get text of an edit text
     *
     * @param input Edit text to be read
     * @return Text or empty string
     */
    private String getEditTextText(EditText input) {
        String result = "";
        if (input != null && input.getText() != null && input.getText().toString() != null) {
            result = input.getText().toString();
        } else {
            AppLogger.error("getEditTextText is null!");
        }
        return result;
    }

    /**
     * Build and show an alert dialog to indicate errors in specified input
     *
     * @param stringId  Error text
     * @param fieldName Field name to focus
     */
    private void showFieldError(int stringId, final EditText fieldName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(stringId);
        builder.setTitle(R.string.mm_matchmaking);
        builder.setPositiveButton(R.string.ok_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Focus moves only after OK, so the user lands on the field that failed.
                        if (fieldName != null) {
                            fieldName.requestFocus();
                        }
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Submits the user profile to the backend
     */
    private void submitProfile(VCard vCard) {
        MatchmakingUtils.submitProfile(this, vCard, new ResponseCallback() {
            @Override
            public void onSuccess(String body) {
                // parse response json and get reconfirm flag
                JSONObject json;
                // A body that is not JSON is handled like a network failure: onException shows the
                // network error and navigates back.
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    AppLogger.logException(e);
                    onException(e);
                    return;
                }

                // the profile has to be reconfirmed by the user
                if (json.optBoolean("reconfirm")) {
                    MatchmakingUtils.showReconfirmationDialog(getContext(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.navigateBack();
                                }
                            });
                } else if (isNewProfile) {
                    MatchmakingUtils.showConfirmationDialog(getContext(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.navigateBack();
                                }
                            });

                    // the login is only tracked for a newly created profile
                    if (!TextUtils.isEmpty(loginType)) {
                        AnalyticsTracker.getInstance().trackMatchmakingLogin(loginType);
                    }

                } else {
                    // An existing profile saved without reconfirmation closes at once, with no
                    // dialog.
                    listener.navigateBack();
                }
            }

            @Override
            public void onHttpError(int status, String body) {
                // A 403 marks the locally stored user as not visible and saves it before leaving.
                // Every other error keeps the form open so the user can try again.
                if (status == 403) {
                    VCardContact contact = MatchmakingApi.loadUser(EyeGuideCFApp.getInstance().getApplicationContext());
                    contact.isVisible = false;
                    MatchmakingApi.saveUser(contact);

                    MatchmakingUtils.showErrorDialog(getContext(),
                            getString(R.string.mm_data_not_saved));
                    listener.navigateBack();
                } else if (!TextUtils.isEmpty(body)) {
                    MatchmakingUtils.showErrorDialog(getContext(), body);
                } else {
                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                }
            }

            @Override
            public void onException(Exception e) {
                MatchmakingUtils.showNetworkErrorDialog(getContext());
                listener.navigateBack();
            }
        });
    }

    /**
     * Validate fields and data and show errors if necessary else build vCard instance to be sent to the backend service
     */
    private void saveProfile() {
        // Checks stop at the first failure, in this order: first name, last name, company when
        // mandatory, then email. A failure shows a dialog focused on that field, and nothing is
        // saved or sent. Only the email is trimmed, and the trimmed value is written back into its
        // field.
        final String email = getEditTextText(emailInput).trim();
        if (TextUtils.isEmpty(getEditTextText(firstNameInput))) {
            showFieldError(R.string.mm_name_invalid, firstNameInput);
            return;
        }
        if (TextUtils.isEmpty(getEditTextText(lastNameInput))) {
            showFieldError(R.string.mm_name_invalid, lastNameInput);
            return;
        }

        if (AppConfig.isMatchMakingCompanyMandatoryEnabled()) {
            if (TextUtils.isEmpty(getEditTextText(companyInput))) {
                showFieldError(R.string.mm_company_invalid, companyInput);
                return;
            }
        }
        if (!CommonUtils.isValidEmail(email)) {
            showFieldError(R.string.mm_email_invalid, emailInput);
            return;
        }
        emailInput.setText(email);

        VCard vcard = buildVCard();
        // The user is loaded again here instead of reusing savedProfile. A missing user becomes a
        // fresh contact, which skips the title and deletion handling.
        VCardContact storedContact = MatchmakingApi.loadUser(getContext());

        if (storedContact == null) {
            storedContact = new VCardContact();
        } else {
            // preserve prefixes that we haven't loaded from the profile
            if (!TextUtils.isEmpty(storedContact.getAcademicTitle())) {
                vcard.getStructuredName().getPrefixes().add(storedContact.getAcademicTitle());
            }

            // The image is cleared first so that a newly picked photo below can still set it.
            // Without a new photo, the deleted picture stays cleared and is not put back into the
            // vCard.
            if (pictureDeleted) {
                storedContact.setImage((String) null);
            }
        }

        // new picture was selected
        if (vcard.getPhotos() != null && vcard.getPhotos().size() > 0) {
            storedContact.setImage(Base64.encodeToString(vcard.getPhotos().get(0).getData(), Base64.DEFAULT));
        } else if (storedContact.getImage() != null && !storedContact.getImage().isEmpty()) {
            // restore image in vcard
            vcard.addPhoto(new Photo(Base64.decode(storedContact.getImage(), Base64.DEFAULT), ImageType.JPEG));
        }

        // store the headline in the contact and save it
        storedContact.setHeadline(getEditTextText(headlineInput));
        // The local contact is saved before the request, so it keeps the new headline and image
        // even if the submit fails.
        MatchmakingApi.saveUser(storedContact);

        // send to backend
        submitProfile(vcard);
    }

    /**
     * Launch chooser activity to select a profile image
     */
    private void pickImage() {
        // Any openable image content can be chosen. Request code 2 is what onActivityResult checks
        // for.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        Intent receiver = Intent.createChooser(intent, getString(R.string.select_picture));

        startActivityForResult(receiver,
                2);
    }

    private void showDeletePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.delete_profile_picture);
        builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the view and local state change here. The stored image is cleared on the
                // next save, through pictureDeleted.
                Glide.with(getContext()).load(
                        ContextCompat.getDrawable(getContext(), R.drawable.person_big))
                        .into(profilePictureView);

                imageUri = null;
                pictureDeleted = true;
            }
        });
        builder.setNeutralButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });
        builder.create().show();
    }

    private void onProfilePictureClick() {
        // && binds tighter than ||, so this reads as (saved image present and not deleted) or a
        // picked image exists. Example: with no saved profile but a picked image, the delete
        // dialog opens. With a saved image already deleted and nothing picked, the chooser opens.
        if (savedProfile != null
                && (!TextUtils.isEmpty(savedProfile.getImage())
                && !pictureDeleted) || imageUri != null) {
            showDeletePictureDialog();
        } else {
            pickImage();
        }
    }

    /**
     * Build a VCard instance from the input fields
     */
    private VCard buildVCard() {
        // Name and note parameters get the UTF-8 charset. Optional fields are added only when
        // non-empty, while email is always added because saveProfile has already validated it.
        VCard vcard = new VCard();

        StructuredName structuredName = new StructuredName();
        structuredName.getParameters().setCharset("UTF-8");
        structuredName.setGiven(getEditTextText(firstNameInput));
        structuredName.setFamily(getEditTextText(lastNameInput));
        vcard.setStructuredName(structuredName);

        // The two names are joined with one space, so "Anna" and "Berg" give "Anna Berg".
        FormattedName formattedName = new FormattedName(getEditTextText(firstNameInput) + " " + getEditTextText(lastNameInput));
        formattedName.getParameters().setCharset("UTF-8");
        vcard.setFormattedName(formattedName);

        if (!TextUtils.isEmpty(getEditTextText(companyInput))) {
            vcard.setOrganization(new String[]{ getEditTextText(companyInput) });
        }

        if (!TextUtils.isEmpty(getEditTextText(positionInput))) {
            vcard.addTitle(getEditTextText(positionInput));
        }

        if (!TextUtils.isEmpty(getEditTextText(urlInput))) {
            vcard.addUrl(getEditTextText(urlInput));
        }

        if (!TextUtils.isEmpty(getEditTextText(phoneInput))) {
            vcard.addTelephoneNumber(getEditTextText(phoneInput));
        }

        vcard.addEmail(getEditTextText(emailInput));
        if (!TextUtils.isEmpty(getEditTextText(headlineInput))) {
            vcard.addNote(getEditTextText(headlineInput)).getParameters().setCharset("UTF-8");
        }

        // The picture is read again from imageUri and re-encoded as JPEG at quality 100. If
        // loading returns null or throws an IOException, the vCard has no photo and saveProfile
        // falls back to the stored image.
        if (imageUri != null) {
            try {
                final Bitmap profileImage = MatchmakingUtils.loadScaledBitmap(getContext(), imageUri);

                if (profileImage != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    profileImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    vcard.addPhoto(new Photo(stream.toByteArray(), ImageType.JPEG));
                }
            } catch (IOException e) {
                AppLogger.logException(e);
            }
        }

        return vcard;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Save submits only when hasUnsavedChanges reports a change, and otherwise just goes back.
        // After saveProfile the form stays open on a validation error or until the server answers.
        // The keyboard is hidden in both cases.
        int id = v.getId();
        if (id == R.id.qr_code_save) {
            if (hasUnsavedChanges()) {
                saveProfile();
            } else {
                listener.navigateBack();
            }
            hideKeyboard();
        } else if (id == R.id.qr_code_cancel) {
            hideKeyboard();
            listener.navigateBack();
        }

    }

    private void showDeleteResult(int numBoundDevices) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The count chooses the plural message, so 2 gives the plural text with 2 filled in. Zero
        // or less shows the plain success message.
        if (numBoundDevices > 0) {
            builder.setMessage(getResources().getQuantityString(R.plurals.profile_bound_devices, numBoundDevices,
                    numBoundDevices));
        } else {
            builder.setMessage(R.string.profil_delete_succesful);
        }

        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.navigateBack();
            }
        });

        // prevent dismissal before user makes OK choice
        Dialog saveDlg = builder.create();
        saveDlg.setCancelable(false);
        saveDlg.setCanceledOnTouchOutside(false);
        saveDlg.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are handled only while this fragment is shown. Returning true consumes back so the
        // save dialog replaces navigation. Returning false lets the host handle the key, including
        // back when nothing changed.
        if (!isHidden() && isVisible()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (hasUnsavedChanges()) {
                        showSaveChangesDialog();
                        return true;
                    } else {
                        AppLogger.error("profile not saved");
                    }
                    break;

                default:
                    break;
            }
        }
        return false;
    }

    private void showSaveChangesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.mm_save_changes);
        builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Save runs the full validation. On a validation error the dialog is gone and the
                // form stays open.
                saveProfile();
            }
        });
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel discards the edits and leaves the screen.
                listener.navigateBack();
            }
        });
        builder.create().show();
    }

    /**
     * Check if any field has unsaved changes compared to the current state of the contact.
     * This method will also return true if no contact exists, so be aware of how it is used.
     */
    private boolean hasUnsavedChanges() {
        // Each field is compared with savePreference against the user loaded here, and any
        // difference makes the result true. Without a stored user or id the result stays true, so
        // a new profile is always submitted on save.
        VCardContact contact = MatchmakingApi.loadUser(getContext());
        boolean result = true;
        if (contact != null && !TextUtils.isEmpty(contact.getId())) {
            result = savePreference(headlineInput, contact.getHeadline());
            result |= savePreference(firstNameInput, contact.getFirstName());
            result |= savePreference(lastNameInput, contact.getLastName());
            result |= savePreference(positionInput, contact.getPosition());
            result |= savePreference(companyInput, contact.getCompany());
            result |= savePreference(phoneInput, contact.getPhone());
            result |= savePreference(emailInput, contact.getEmail());
            result |= savePreference(urlInput, contact.getWeb());
            // check profile picture

            String contactPicUri = contact.getImage();
            String loadedPicUri = null;
            if (imageUri != null) {
                loadedPicUri = imageUri.toString();
            }
            boolean pictureDiffers = pictureDeleted;
            if (!pictureDiffers) {
                if (contactPicUri != null && loadedPicUri != null) {
                    pictureDiffers = !contactPicUri.equals(loadedPicUri);
                } else {
                    if (loadedPicUri != null) { // contactPicUri is necessarily null if reaching here
                        pictureDiffers = true;
                    }
                }
            }
            result = result || pictureDiffers;
        }

        return result;
    }

}
