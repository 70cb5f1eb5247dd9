/*
 * Checks the phone and password fields, then logs in off the UI thread with UserLoginTask. The
 * task posts the credentials, stores the returned token in GlobalData and fetches the profile with
 * that token. Back on the UI thread, the profile and parsed roles go into GlobalData and the
 * screen named by the redirect extra opens. The mAuthTask field links the two and keeps one login
 * in flight at a time.
 */
package com.brirenex.yoga.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brirenex.yoga.GlobalData;
import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.model.JsonResultObj;
import com.brirenex.yoga.model.UserProfile;
import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.utils.InnerUtils;

/**
 * Logs in with phone and password, then opens the screen named by the "redirect" extra
 * (AccountActivity when there is none) and closes.
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Non-null while a login runs, so attemptLogin ignores further taps. onPostExecute and
	 * onCancelled clear it so a later tap can retry.
	 */
	private UserLoginTask mAuthTask = null;

	private EditText mPhoneView;
	private EditText mPasswordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		baseinit();
		mPhoneView = (EditText) findViewById(R.id.phone);
		mPasswordView = (EditText) findViewById(R.id.password);
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		findViewById(R.id.get_password_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this, GetPasswordActivity.class));
			}
		});
	}

	/**
	 * Checks the fields as the password reset does; with an error nothing is sent.
	 */
	public void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}
		mPhoneView.setError(null);
		mPasswordView.setError(null);
		String phone = mPhoneView.getText().toString();
		String password = mPasswordView.getText().toString();
		View focusView = null;
		// A password shorter than four characters, such as "abc", is refused before any request.
		if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
		} else if (password.length() < 4) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
		}
		// Checked after the password, so when both fields are wrong the phone field takes the
		// focus. The phone must hold exactly 11 characters.
		if (TextUtils.isEmpty(phone)) {
			mPhoneView.setError(getString(R.string.error_field_required));
			focusView = mPhoneView;
		} else if (phone.length() != 11) {
			mPhoneView.setError(getString(R.string.error_invalid_phone));
			focusView = mPhoneView;
		}
		if (focusView != null) {
			focusView.requestFocus();
		} else {
			mAuthTask = new UserLoginTask();
			mAuthTask.execute(phone, password);
		}
	}

	/**
	 * Logs in, then fetches the profile and roles with the new token.
	 */
	public class UserLoginTask extends AsyncTask<String, Void, JsonResultObj> {

		private UserProfile userProfile;

		@Override
		protected JsonResultObj doInBackground(String... params) {
			Api<UserProfile> api = new Api<UserProfile>();
			try {
				JsonResultObj jr = api.login(params[0], params[1]);
				if (jr != null && jr.isOk()) {
					// The token must be stored first, since getUserInfo reads it from GlobalData.
					MyApplication.getInstance().getGlobalData().setToken(jr.getData());
					userProfile = api.getUserInfo();
				}
				// A refused login is returned as well, so onPostExecute can show the server's
				// message.
				return jr;
			} catch (WSError e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JsonResultObj jr) {
			mAuthTask = null;
			// Null covers both a WSError and an answer that handleGeneralJsonResultObj could not
			// read.
			if (jr == null) {
				InnerUtils.showToast("登录失败，请检查网络");
			} else if (!jr.isOk()) {
				InnerUtils.showToast(jr.getMsg());
			} else {
				GlobalData data = MyApplication.getInstance().getGlobalData();
				data.setUserProfile(userProfile);
				// With no profile the roles are null too, so hasAuth denies every membership
				// content type.
				data.setRoleInfo(userProfile == null ? null : InnerUtils.parseRoleInfo(userProfile.getRoleInfo()));
				String redirect = getIntent().getStringExtra("redirect");
				try {
					// redirect is a simple class name in this package, as checkLogin sets it:
					// "VodActivity" opens com.brirenex.yoga.activity.VodActivity.
					Class<?> screen = Class.forName(LoginActivity.class.getPackage().getName() + "."
							+ (redirect == null ? "AccountActivity" : redirect));
					startActivity(new Intent(LoginActivity.this, screen));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				finish();
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}
}
