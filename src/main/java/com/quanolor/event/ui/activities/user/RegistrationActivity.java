/*
 * Runs a registration form of five fields. Each field can have an indicator view that is shown
 * while its value is invalid. Every edit re-runs checkState, which enables submit only when all
 * five validators pass. register sends the trimmed values through CreateUserCommand and waits for
 * a ResultReceiver callback. On success it stores the data with Storage and finishes with
 * RESULT_OK; on failure it shows the server's error text or a fixed message. The inline link in
 * the message text also finishes with RESULT_OK, without registering. The destroyed flag keeps
 * error dialogs from opening once the activity is gone.
 */
package com.quanolor.event.ui.activities.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.users.CreateUserCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;

/**
 * Registration screen; both the link and a successful registration return RESULT_OK to the caller.
 */
public class RegistrationActivity extends Activity {
    private RequiredField firstName;
    private RequiredField secondName;
    private RequiredField email;
    private RequiredField password;
    private RequiredField password2;
    private View submit;
    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
    /**
     * Set in onDestroy and checked by showLoginError, because a command result can arrive after
     * the activity has been destroyed.
     */
    private boolean destroyed;
    private static final String EMAIL_REGEXP = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*((\\.[A-Za-z]{2,}){1}$)";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);

        // Each subclass changes only isValid; text watching and indicator handling come from
        // RequiredField.
        password = new PasswordField(R.id.password_indicator, R.id.password);
        password2 = new Password2Field(R.id.password2_indicator, R.id.password2);
        firstName = new RequiredField(R.id.first_name_indicator, R.id.first_name);
        secondName = new RequiredField(R.id.second_name_indicator, R.id.second_name);
        email = new EmailFields(R.id.email_indicator, R.id.email);
        submit = findViewById(R.id.btn_submit);

        SpannableStringBuilder clickSpannable = new SpannableStringBuilder();
        // The space is appended before start is taken, so the spans cover only the second message
        // part.
        clickSpannable.append(getString(R.string.registration_msg_part1)).append(" ");
        int start = clickSpannable.length();
        clickSpannable.append(getString(R.string.registration_msg_part2));
        // Clicking the spanned text calls runFbLogin.
        clickSpannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                runFbLogin();
            }
        }, start, clickSpannable.length(), 0);
        clickSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.picker_activer_text_color)), start, clickSpannable.length(), 0);
        clickSpannable.setSpan(new UnderlineSpan(), start, clickSpannable.length(), 0);

        TextView registrationMsg = (TextView) findViewById(R.id.registration_msg);
        registrationMsg.setText(clickSpannable, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what passes touches on to the ClickableSpan; without it the link
        // text does not respond to clicks.
        registrationMsg.setMovementMethod(LinkMovementMethod.getInstance());

        // The default result is RESULT_CANCELED, so pressing back without registering reports a
        // cancel.
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
    }

    /**
     * Finishes with RESULT_OK without sending any registration, so the caller gets the same result
     * code as after a successful registration.
     */
    private void runFbLogin() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Binds one EditText and an optional indicator view, and re-checks the whole form on every
     * text change.
     */
    private class RequiredField {
        protected EditText editText;
        protected View indicator;

        public RequiredField(int indicatorId, int editTextId) {
            indicator = findViewById(indicatorId);
            editText = (EditText) findViewById(editTextId);
            editText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // findViewById returns null when the id is not in the layout, so the indicator
                    // step is skipped in that case.
                    if (indicator != null) {
                        // The indicator is visible while the field is invalid and hidden once it
                        // passes.
                        indicator.setVisibility(isValid() ? View.INVISIBLE : View.VISIBLE);
                    }
                    checkState();
                }
            });
        }

        boolean isValid() {
            // Blank after trimming counts as missing.
            return getValue().length() != 0;
        }

        String getValue() {
            // Trims the text, so both validation and the values sent to the server ignore
            // surrounding spaces.
            return editText.getText().toString().trim();
        }

        public void setValue(CharSequence value) {
            editText.setText(value);
        }
    }

    /**
     * Requires at least 6 characters after trimming; "  abc12 " trims to 5 characters and fails.
     */
    private class PasswordField extends RequiredField {

        public PasswordField(int indicatorId, int editTextId) {
            super(indicatorId, editTextId);
        }

        @Override
        boolean isValid() {
            // The length check alone implies non-empty; super.isValid adds nothing here, but it
            // keeps the base rule.
            return super.isValid() && getValue().length() >= 6;
        }
    }

    private class Password2Field extends RequiredField {

        public Password2Field(int indicatorId, int editTextId) {
            super(indicatorId, editTextId);
        }

        @Override
        boolean isValid() {
            // Compares trimmed text with the trimmed main password, so "secret1 " and "secret1"
            // count as equal.
            return super.isValid() && getValue().equals(password.getValue());
        }
    }

    private class EmailFields extends RequiredField {

        public EmailFields(int indicatorId, int editTextId) {
            super(indicatorId, editTextId);
        }

        @Override
        boolean isValid() {
            // An empty email is accepted, so the field is optional; anything else must match
            // EMAIL_REGEXP in full.
            return getValue().isEmpty() || getValue().matches(EMAIL_REGEXP);
        }
    }

    /**
     * Every field must pass, so one invalid field disables submit.
     */
    private void checkState() {
        boolean enabled =
                password.isValid()
                        && password2.isValid()
                        && firstName.isValid()
                        && secondName.isValid()
                        && email.isValid();

        submit.setEnabled(enabled);
    }

    private void register() {
        // Kept in a field so both the result callback and onDestroy can dismiss it; both set it to
        // null afterwards.
        progressDialog = ProgressDialog.show(this, null, "Registration...");

        CreateUserCommand command = new CreateUserCommand(
                email.getValue(),
                password.getValue(),
                firstName.getValue(),
                secondName.getValue(),
                new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        if (resultCode == ServiceCommand.RESULT_OK) {
                            // Field values are read again when the result arrives, and those are
                            // what Storage saves.
                            Storage.saveRegistrationForName(RegistrationActivity.this,
                                    email.getValue(),
                                    password.getValue(),
                                    firstName.getValue(),
                                    secondName.getValue());

                            setResult(Activity.RESULT_OK);
                            finish();
                        } else if (resultData != null && resultData.containsKey("KEY_ERR_TEXT")){
                            showLoginError(resultData.getString("KEY_ERR_TEXT"));
                        } else {
                            showLoginError("Could not create new account");
                        }
                    }
                });

        command.start(this);
    }

    @Override
    protected void onDestroy() {
        // Set before the dialog is dismissed, so any result that arrives later shows no dialog on
        // the finished activity.
        destroyed = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    private void showLoginError(String message) {
        // Showing a dialog on a destroyed activity would fail, so late error results are dropped.
        if (destroyed) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Registration error");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // do nothing
            }
        });
        builder.show();
    }
}
