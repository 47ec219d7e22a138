/*
 * Compound form with a message line, user and password fields and a save checkbox, all inflated
 * from one layout. initViews runs from both constructors and looks up the children once. fill
 * presets the inputs and the getters read their current state. showEmailLogin switches to an
 * email-only variant by changing the message and user label and hiding the password row and
 * checkbox.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heidelberg.paintexpo.R;

public final class UserPassInputView extends LinearLayout {
  TextView messageView;
  TextView userLabel;
  EditText userInput;
  TextView passLabel;
  EditText passInput;
  CheckBox saveCheckBox;

  public UserPassInputView(final Context context) {
    super(context);
    initViews();
  }

  public UserPassInputView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  /**
   * Inflating with this view as the parent attaches the layout, so the children are found under
   * this.
   */
  void initViews() {
    inflate(getContext(), R.layout.view_user_pass, this);

    messageView = ViewFinder.findTextView(this, R.id.view_user_pass_message);

    userLabel = ViewFinder.findTextView(this, R.id.view_user_pass_text_user);

    userInput = ViewFinder.findEditText(this, R.id.view_user_pass_input_user);

    passLabel = ViewFinder.findTextView(this, R.id.view_user_pass_text_pass);

    passInput = ViewFinder.findEditText(this, R.id.view_user_pass_input_pass);

    saveCheckBox = ViewFinder.findCheckBox(this, R.id.view_user_pass_save_check);

  }

  public void fill(final String user, final String pass, final boolean save) {
    userInput.setText(user);
    passInput.setText(pass);
    saveCheckBox.setChecked(save);
  }

  public String getPass() {
    // Returns the field's text even when the field is hidden by showEmailLogin.
    return passInput.getText().toString();
  }

  public String getUser() {
    return userInput.getText().toString();
  }

  public boolean isSaveChecked() {
    return saveCheckBox.isChecked();
  }

  /**
   * messageId must be a string resource id.
   */
  public void setMessage(final int messageId) {
    messageView.setText(getContext().getString(messageId));
  }

  public void showEmailLogin() {
    setMessage(R.string.auth_dialog_message_email);
    userLabel.setText(getContext().getString(R.string.auth_dialog_user_text_email));
    // Hidden with GONE so the fields take no space.
    passLabel.setVisibility(GONE);
    passInput.setVisibility(GONE);
    saveCheckBox.setVisibility(GONE);
  }

}
