/*
 * Shows the signed-in user's name, email and roles, refreshes them from the server each time the
 * screen resumes, and offers upgrade and logout. The screen first draws from the profile and role
 * list cached in the global data. UserProfileTask then fetches a fresh profile, parses its role
 * array, stores both back into the global data and calls initData again to redraw.
 */
package com.brirenex.yoga.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.model.RoleInfo;
import com.brirenex.yoga.model.UserProfile;
import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.utils.InnerUtils;

import java.util.List;

import org.json.JSONArray;

public class AccountActivity extends BaseActivity{

	private TextView tv_username;
	private TextView tv_email;
	private TextView tv_roleinfo;
	
	private Button bt_upgrade;
	private Button bt_logout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		InnerUtils.checkLogin(this);
		findViewById();
		baseinit();
		 // Cached values are drawn here only when a network is present; the profile task started
		 // in onResume redraws them after a successful fetch.
		 if(isNetworkConnected()){
			    initData();
		   }
		
	}

	@Override
	protected void onResume() {
		// mProfileTask is null whenever no fetch is running, because both completion paths reset
		// it, so repeated resumes start at most one fetch at a time.
		if (mProfileTask == null) {
			mProfileTask = new UserProfileTask();
			mProfileTask.execute();
        }
		super.onResume();
	}
	public void  findViewById(){
		tv_username=(TextView) findViewById(R.id.tv_username);
		tv_email=(TextView) findViewById(R.id.tv_email);
		tv_roleinfo=(TextView) findViewById(R.id.tv_roleinfo);
		
		bt_upgrade=(Button) findViewById(R.id.bt_upgrade);
		bt_logout=(Button) findViewById(R.id.bt_logout);
		
		bt_upgrade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(AccountActivity.this, UpgradeActivity.class);
				startActivity(i);
			}
		});
		
		bt_logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Clearing profile, roles and token together logs the user out; finish removes
				// this screen so Back does not return to it.
				MyApplication.getInstance().getGlobalData().setUserProfile(null);
				MyApplication.getInstance().getGlobalData().setRoleInfo(null);
				MyApplication.getInstance().getGlobalData().setToken(null);
				Intent i = new Intent(AccountActivity.this, MainActivity.class);
				startActivity(i);
				AccountActivity.this.finish();
			}
		});
		
	}
	public void initData(){
		UserProfile profile = MyApplication.getInstance().getGlobalData().getUserProfile();
		
		if(profile != null){
			tv_username.setText(profile.getUsername());
			// The email is shown only when present and at least three characters long, so short
			// placeholder values leave the label unchanged.
			if(profile.getEmail()!= null && "0" != profile.getEmail() && profile.getEmail().length() >= 3){
				tv_email.setText(profile.getEmail());
			}
			List<RoleInfo> role = MyApplication.getInstance().getGlobalData().getRoleInfo();
			if(role != null && role.size() >0){
				String roleinfo = "";
				for (RoleInfo roleInfo : role) {
					roleinfo = roleinfo + roleInfo.getName()+
							"(到期："+roleInfo.getExpiry_date()+")"
					+"\n";
				}
				// Each role adds one line ending in a newline, so the last character is cut off;
				// two roles A and B give "A(到期：d1)\nB(到期：d2)".
				roleinfo = roleinfo.substring(0, roleinfo.length() - 1);
				tv_roleinfo.setText(roleinfo);
			}else{
				tv_roleinfo.setText("普通用户");
			}

			
		}
	}
	
	private UserProfileTask mProfileTask;
	/**
	 * 用户个人信息
	 */
	public class UserProfileTask extends AsyncTask<Void, Void, Boolean> {

		private UserProfile userProfile;
		private List<RoleInfo> roleInfo;
		

		@Override
		protected Boolean doInBackground(Void... params) {
		    Api<UserProfile> api = new Api<UserProfile>();
			try {
				userProfile = api.getUserInfo();
				
				if(userProfile != null){
					JSONArray ja = userProfile.getRoleInfo();
					roleInfo = InnerUtils.parseRoleInfo(ja);
				}
				
			} catch (WSError e) {
				e.printStackTrace();
			}
			return userProfile != null;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mProfileTask = null;

			if (userProfile != null) {
					MyApplication.getInstance().getGlobalData().setUserProfile(userProfile);
					
					MyApplication.getInstance().getGlobalData().setRoleInfo(roleInfo);
					initData();
					
				} else{
					
					InnerUtils.showToast("登录失败，用户名或密码不正确。");
				}

		}

		@Override
		protected void onCancelled() {
			mProfileTask = null;
		}
	}

	
}
