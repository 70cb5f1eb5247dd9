/*
 * Resets an account password on one screen in two steps. The send-code button reads the phone
 * field and runs SendCodeTask to request a verification code. The sign-in button runs attemptReg,
 * which checks all four fields and then starts UserRegTask to send the phone, code and new
 * password. The mPhone, mCaptcha and mPassword fields are snapshots taken on the UI thread and
 * read by the background tasks, so each is assigned before its task is executed.
 */
package com.brirenex.yoga.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.brirenex.yoga.R;
import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.model.JsonResultObj;
import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.utils.InnerUtils;

import java.net.URLEncoder;

/**
 * A screen that resets the password of an account via a phone verification code.
 */
public class GetPasswordActivity extends BaseActivity {
    /**
     * Keep track of the reset task so that only one runs at a time.
     */
    private UserRegTask mGetPasswordTask = null;
    private SendCodeTask mSendCodeTask = null;

    // UI references.
    private EditText mPhoneView;
    private EditText mPasswordView;
    private EditText mPasswordConfirmView;
    private EditText mCaptchaView;
    private Button bt_sendcode;
    /**
     * The button's original background, saved before any click so it can be put back after the
     * disabled drawable is shown during a send.
     */
    private Drawable sendcodeBackground;
    private String mPhone;
    private String mPassword;
    private String mCaptcha;
    private String mPasswordConfirm;

    /**
     * The layout must be set before findViewById runs, since all lookups and listeners depend on
     * it; the soft keyboard is kept hidden on entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_password);
        baseinit();
        findViewById();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void findViewById() {
        mPhoneView = (EditText) findViewById(R.id.et_phone);
        mCaptchaView = (EditText) findViewById(R.id.et_captcha);
        mPasswordView = (EditText) findViewById(R.id.et_password);
        mPasswordConfirmView = (EditText) findViewById(R.id.et_password_confirm);
        bt_sendcode = (Button) findViewById(R.id.bt_sendcode);
        sendcodeBackground = bt_sendcode.getBackground();

        bt_sendcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is taken as typed, with no length check, and SendCodeTask reads this
                // field from its worker thread.
                mPhone = mPhoneView.getText().toString();

                // SendCodeTask resets this field to null in both onPostExecute and onCancelled.
                if (mSendCodeTask != null) {
                    InnerUtils.showToast("正在发送中，请稍后再试");
                } else {
                    new SendCodeTask().execute((Void) null);
                    // Any reply, ok, error or none, makes the button clickable again.
                    bt_sendcode.setClickable(false);
                    bt_sendcode.setBackgroundResource(R.drawable.btnblue_disable);
                }
            }
        });
        findViewById(R.id.sign_in_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptReg();
                    }
                });
    }

    /**
     * Requests a verification code for mPhone in the background. The toast depends only on
     * jsonResultObj: null gets the contact message, otherwise isOk picks the success toast or the
     * server's own message.
     */
    public class SendCodeTask extends AsyncTask<Void, Void, Boolean> {

        private JsonResultObj jsonResultObj;

        @Override
        protected Boolean doInBackground(Void... params) {
            Api api = new Api();
            jsonResultObj = api.sendCode(mPhone);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread, so the button can be changed here; the background saved at
            // setup replaces the disabled drawable.
            mSendCodeTask = null;
            bt_sendcode.setClickable(true);
            bt_sendcode.setBackground(sendcodeBackground);
            if (jsonResultObj != null) {

                if (jsonResultObj.isOk()) {
                    InnerUtils.showToast("发送成功，请查收短信");
                } else {
                    InnerUtils.showToast(jsonResultObj.getMsg());
                }
            } else {
                InnerUtils.showToast("发送失败，请联系管理员,QQ群：123456789");
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task gets this call instead of onPostExecute, so the reference is
            // cleared here as well.
            mSendCodeTask = null;
        }
    }

    /**
     * Attempts to set a new password for the phone number specified by the form.
     * If there are form errors (invalid phone, missing fields, etc.), the
     * errors are presented and no actual reset attempt is made.
     */
    public void attemptReg() {
        // Returns early while a reset is in progress; UserRegTask clears mGetPasswordTask in
        // onPostExecute and onCancelled.
        if (mGetPasswordTask != null) {
            return;
        }
        // Reset errors.
        mPhoneView.setError(null);
        mPasswordView.setError(null);
        mPasswordConfirmView.setError(null);
        // Store values at the time of the reset attempt.
        mPhone = mPhoneView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        mCaptcha = mCaptchaView.getText().toString();
        mPasswordConfirm = mPasswordConfirmView.getText().toString();
        // All checks below run, and each failing one overwrites focusView, so focus lands on the
        // last failing field in this order: confirmation, password, captcha, phone. An empty
        // captcha together with a 10-digit phone shows both errors and focuses the phone field.
        boolean cancel = false;
        View focusView = null;
        // Check that a password confirmation was entered.
        if (TextUtils.isEmpty(mPasswordConfirm)) {
            mPasswordConfirmView.setError(getString(R.string.error_field_required));
            focusView = mPasswordConfirmView;
            cancel = true;
        }
        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }
        // Runs even after an earlier password check failed, and its message replaces that one;
        // password "abc" with confirmation "abcd" shows the mismatch error, not the too-short one.
        if (!mPassword.equals(mPasswordConfirm)) {
            mPasswordView.setError(getString(R.string.error_not_equal_password_confirm));
            focusView = mPasswordView;
            cancel = true;
        }
        // Check for a valid captcha.
        if (TextUtils.isEmpty(mCaptcha)) {
            mCaptchaView.setError(getString(R.string.error_field_required));
            focusView = mCaptchaView;
            cancel = true;
        } else if (mCaptcha.length() < 4) {
            mCaptchaView.setError(getString(R.string.error_invalid_captcha));
            focusView = mCaptchaView;
            cancel = true;
        }
        // Check for a valid phone number.
        if (TextUtils.isEmpty(mPhone)) {
            mPhoneView.setError(getString(R.string.error_field_required));
            focusView = mPhoneView;
            cancel = true;
        } else if (mPhone.length() != 11) {
            mPhoneView.setError(getString(R.string.error_invalid_phone));
            focusView = mPhoneView;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't attempt the reset and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the password reset.
            mGetPasswordTask = new UserRegTask();
            mGetPasswordTask.execute((Void) null);
        }
    }

    /**
     * Represents an asynchronous task that sets the new password on the server.
     */
    public class UserRegTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stays null when the request or the parsing throws, and onPostExecute then shows the
         * contact message.
         */
        private JsonResultObj jr;

        @Override
        protected Boolean doInBackground(Void... params) {
            Api api = new Api();
            try {
                // Each value is URL-encoded as UTF-8, so characters such as & or spaces in the
                // code or password cannot break the query string.
                String urlSuffix = api.BuildUrl("api/setPassword?mobile=" + URLEncoder.encode(mPhone, "UTF-8")
                        + "&code=" + URLEncoder.encode(mCaptcha, "UTF-8")
                        + "&newpass=" + URLEncoder.encode(mPassword, "UTF-8"));
                String json = api.doGet(urlSuffix, false);
                jr = InnerUtils.handleGeneralJsonResultObj(json);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (WSError wsError) {
                wsError.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mGetPasswordTask = null;

            if (jr != null) {
                // On success the login screen is started; this activity is not finished, so it
                // stays on the back stack.
                if (jr.isOk()) {
                    InnerUtils.showToast("密码修改成功");
                    Intent intent = new Intent(GetPasswordActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    InnerUtils.showToast(jr.getMsg());
                }
            } else {
                InnerUtils.showToast("修改密码失败，请联系管理员,QQ群：123456789");
            }

        }

        @Override
        protected void onCancelled() {
            mGetPasswordTask = null;
        }
    }
}
