/*
 * Screen for editing the note attached to one item. The item's type and id come from the fragment
 * URI, the item is looked up in DataStore or Repository, and its note text is read from and
 * written to SyncManager. Text typed so far survives recreation through the saved instance state.
 * The menu can save, cancel, or clear the note after a confirmation dialog, and createContentView
 * is expected to set exactly one of textNote and otherNote for the title, load, save and delete
 * paths.
 */
package de.teldatix.android.eyeguidecf.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.dialogs.DialogFactory;
import de.teldatix.android.eyeguidecf.data.cache.base.FlaggedItem;
import de.teldatix.android.eyeguidecf.data.repository.Repository;
import de.teldatix.android.eyeguidecf.data.sync.SyncManager;
import de.teldatix.android.eyeguidecf.database.DataStore;
import de.teldatix.android.eyeguidecf.model.Listable;
import de.teldatix.android.eyeguidecf.util.UriRouter;

public class NoteEditFragment extends BaseFragment {

    private EditText noteEditText;
    private TextView titleView;
    private String noteId;
    private String noteType;

    /**
     * Set for the type values resolved through DataStore (the companies, products, vehicles, info
     * and brand hosts); otherNote holds the Repository-backed types. Whichever one is non-null
     * decides every later read and write.
     */
    private Listable textNote;
    private FlaggedItem otherNote;

    /**
     * Requires the fragment to be attached, since getActivity is used without a null check.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The soft keyboard is requested only if the view actually took focus.
     */
    private void showKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current editor text so createContentView can restore it, ahead of the synced
        // note, after recreation.
        outState.putString("inputNoteText", noteEditText.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the editor and opens the keyboard on every resume, not only on the first one.
        showKeyboard(noteEditText);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_notes, container, false);
        // The item id comes from the URI identifier and the item type from the URI's type query
        // parameter.
        noteId = UriRouter.getIdentifier(uri);
        noteType = uri.getQueryParameter("type");

        noteEditText = (EditText) view.findViewById(R.id.notes_text_note_edit);
        titleView = (TextView) view.findViewById(R.id.notes_title_tv);
        titleView.setVisibility(View.GONE);

        // noteType is compared against the app's host names; the talks host maps to getLecture and
        // the company-appointment host maps to getTalk. An unknown or missing type leaves both
        // note fields null.
        if (EyeGuideCFApp.getInstance().companiesHost.equals(noteType)) {
            textNote = DataStore.INSTANCE.findCompanyById(noteId);
        } else if (EyeGuideCFApp.getInstance().talksHost.equals(noteType)) {
            otherNote = Repository.getLecture(noteId);
        } else if (EyeGuideCFApp.getInstance().companyAppointmentHost.equals(noteType)) {
            otherNote = Repository.getTalk(noteId);
        } else if (EyeGuideCFApp.getInstance().productsHost.equals(noteType)) {
            textNote = DataStore.INSTANCE.findProductById(noteId);
        } else if (EyeGuideCFApp.getInstance().vehiclesHost.equals(noteType)) {
            textNote = DataStore.INSTANCE.findVehicleById(noteId);
        } else if (EyeGuideCFApp.getInstance().jobsHost.equals(noteType)) {
            otherNote = Repository.getJobDetail(noteId);
        } else if (EyeGuideCFApp.getInstance().infoHost.equals(noteType)) {
            textNote = DataStore.INSTANCE.findPressInfoById(noteId);
        } else if (EyeGuideCFApp.getInstance().brandHost.equals(noteType)) {
            textNote = DataStore.INSTANCE.findBrandById(noteId);
        }

        final String note;
        // Precedence: saved editor text first, then the synced note of textNote, then the synced
        // note of otherNote.
        if (savedInstanceState != null && savedInstanceState.containsKey("inputNoteText")) {
            note = savedInstanceState.getString("inputNoteText");
        } else if (textNote != null) {
            note = SyncManager.getInstance().getText(textNote.getKey(), textNote.getType().getEntityClass());
        } else {
            note = SyncManager.getInstance().getText(otherNote.getKey(), otherNote.getEntityClass());
        }

        noteEditText.setText(note);
        if (textNote != null) {
            // The title is the localized edit prefix, a space, and the item title. It is stored in
            // the inherited title field before notifyTitle publishes it.
            title = getString(R.string.notes_edit_title) + " " + textNote.getTitle();
        } else {
            title = getString(R.string.notes_edit_title) + " " + otherNote.getTitle();
        }
        notifyTitle(title);

        return view;
    }

    @Override
    public Dialog createDialog(final int dialogId, Bundle args) {
        // delete-note confirmation dialog
        if (dialogId == 26) {
            // Both buttons dismiss the dialog first; only the positive one clears the note, hides
            // the keyboard and navigates back.
            return DialogFactory.createDialogFromResources(getActivity(),
                    R.string.delete_note_confirm_text, R.string.delete_note_text,
                    R.string.yes_text, R.string.no_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismissFragment();
                            if (textNote != null) {
                                // Deleting sets the note text to the empty string, using the same
                                // call that saves it, keyed by id, entity class and title.
                                SyncManager.getInstance().setTextState(textNote.getId(), textNote.getType().getEntityClass(), textNote.getTitle(),"");
                            } else {
                                SyncManager.getInstance().setTextState(otherNote.getId(), otherNote.getEntityClass(), otherNote.getTitle(),"");
                            }
                            hideKeyboard(noteEditText);
                            listener.navigateBack();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismissFragment();
                        }
                    });
        }
        return super.createDialog(dialogId, args);
    }

    @Override
    public boolean onMenuItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.default_menu_delete_note) {
            // Delete does not act directly: showState(26) opens the confirmation dialog built in
            // createDialog.
            showState(26);
            return true;
        }
        if (item.getItemId() == R.id.default_menu_save_note) {
            final String text = noteEditText.getText().toString();
            if (textNote != null) {
                // setTextState stores the text and returns flags that are tested bitwise below.
                Integer flags = SyncManager.getInstance().setTextState(textNote.getId(), textNote.getType().getEntityClass(), textNote.getTitle(), text);
                // A sync is started only for a visible item with non-empty text and with neither
                // flag bit 4 nor bit 8 set. A note emptied this way is stored but not synced here.
                if (textNote.isVisible() && !TextUtils.isEmpty(text) && (flags & 4) == 0 && (flags & 8) == 0) {
                    SyncManager.getInstance().syncState(textNote.getId(), textNote.getType().getEntityClass(), textNote.getTitle());
                }
            } else {
                Integer flags = SyncManager.getInstance().setTextState(otherNote.getId(), otherNote.getEntityClass(), otherNote.getTitle(), text);
                if (otherNote.isVisible() && !TextUtils.isEmpty(text) && (flags & 4) == 0 && (flags & 8) == 0) {
                    SyncManager.getInstance().syncState(otherNote.getId(), otherNote.getEntityClass(), otherNote.getLabel());
                }
            }
            listener.navigateBack();
            hideKeyboard(noteEditText);
            return true;
        }
        if (item.getItemId() == R.id.default_menu_cancel_note) {
            hideKeyboard(noteEditText);
            listener.navigateBack();
            return true;
        }
        return false;
    }

    @Override
    public void populateMenu(Menu menu) {
        // nothing to do here
    }

    @Override
    public int getContentType() {
        return R.menu.menu_note_fragment;
    }

    /**
     * No preload or default state is needed, and prepareData and loadData stay empty, because
     * createContentView looks up the item and its note directly.
     */
    @Override
    protected boolean needsPreload() {
        return false;
    }

    @Override
    protected boolean hasDefaultState() {
        return false;
    }

    @Override
    protected void prepareData() {
        // nothing to do here
    }

    @Override
    protected void loadData() {
        // nothing to do here
    }
}
