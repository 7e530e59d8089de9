/*
 * Shows a login form with two text fields and sends the trimmed values through LoginUserCommand.
 * Every edit to either field re-checks both and turns the submit button off while either one is
 * blank. The command reports back through a ResultReceiver tied to the activity's Handler, so the
 * callback runs on that handler's thread and may touch the views. On success the activity finishes
 * with RESULT_OK; on failure it stays open and shows an alert. The forgot-password link opens a
 * browser page built from string resources.
 */
package com.quanolor.event.ui.activities.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.users.LoginUserCommand;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;

/**
 * Login screen that hands a result code back to the caller.
 */
public class EmailLoginActivity extends Activity {
    private RequiredField login;
    private RequiredField password;
    private View submit;
    private ProgressDialog progressDialog;
    /**
     * Created while the activity is constructed, so ResultReceiver callbacks are posted to that
     * thread's looper.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_login_activity);

        login = new RequiredField(R.id.login);
        password = new RequiredField(R.id.password);
        submit = findViewById(R.id.btn_submit);

        TextView forgetPasswordView = (TextView) findViewById(R.id.forgot_password);
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(getString(R.string.forgot_password));
        // Underlines the whole link text, from index 0 to its length.
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
        forgetPasswordView.setText(spannable, TextView.BufferType.SPANNABLE);
        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runWeb();
            }
        });

        showKeyboard();
        // The default result is cancelled, so backing out reports RESULT_CANCELED; only a
        // successful login replaces it.
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    /**
     * Builds the URL as host_url + "/users/forget_password?client_name=" + client_name and hands
     * it to whatever app handles ACTION_VIEW.
     */
    private void runWeb() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder
                .append(getString(R.string.host_url)).append("/users/forget_password")
                .append("?client_name=").append(getString(R.string.client_name));

        String url = urlBuilder.toString();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void showKeyboard() {
        // The keyboard request runs 300 ms later, after onCreate has returned, and targets the
        // login field.
        login.editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(login.editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    private void login() {
        // Stored in a field so the result callback can dismiss it; it is set to null once
        // dismissed so it is never dismissed twice.
        progressDialog = ProgressDialog.show(this, null, "Login...");
        new LoginUserCommand(login.getValue(), password.getValue(), new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Any result code other than ServiceCommand.RESULT_OK counts as a failed login.
                if (resultCode == ServiceCommand.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    showLoginError("Could not login into system.\nPlease check your credentials");
                }
            }
        }).start(this);
    }

    /**
     * Shows a one-button alert; OK only closes the dialog and leaves both fields as they are.
     */
    private void showLoginError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Login error");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // do nothing
            }
        });
        builder.show();
    }

    /**
     * Runs on every text change in either field; the button stays enabled only while both trimmed
     * values are non-empty.
     */
    private void checkState() {
        boolean enabled = login.isValid() && password.isValid();
        submit.setEnabled(enabled);
    }

    /**
     * Wraps one EditText found by id and ties its text changes to checkState.
     */
    private class RequiredField {
        protected EditText editText;

        public RequiredField(int editTextId) {
            editText = (EditText) findViewById(editTextId);
            editText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    checkState();
                }
            });
        }

        boolean isValid() {
            // Whitespace-only input counts as empty: "   " trims to "" and fails.
            return getValue().length() != 0;
        }

        String getValue() {
            // Trimmed, so the values sent to LoginUserCommand have no leading or trailing spaces.
            return editText.getText().toString().trim();
        }
    }
}
