/*
 * Lists on-demand items page by page, filtered by a category field and keywords, and opens the
 * tapped item after an access check. Each LoadDataTask fetches one page from the service at the
 * current offset. Scrolling past the end starts another task through the load-more listener, while
 * the search button sets isReload so the next task starts again from the first page and replaces
 * the rows. The fetched page is merged into aodList on the UI thread and handed to the adapter.
 */
package com.brirenex.yoga.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.adapter.AodAdapter;
import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.model.Aod;
import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.utils.CategorySelect;
import com.brirenex.yoga.utils.InnerUtils;
import com.brirenex.yoga.utils.L;
import com.costum.android.widget.LoadMoreListView;

import java.util.ArrayList;

public class AodActivity extends BaseActivity {

	private LoadMoreListView list;

	private AodAdapter aodAdapter;

	private ArrayList<Aod> aodList = new ArrayList<Aod>();

	/**
	 * Count of items received since the last reset, used as the offset of the next page request.
	 */
	private int offset = 0;

	/**
	 * Page size sent with every request.
	 */
	private int limit = 30;

	/**
	 * Set by the search button and read by the next task; it is cleared only after that task's
	 * fetch returns without error, so a failed search is retried as a reset by the next load.
	 */
	private boolean isReload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aod);
		findViewById();
		baseinit();
		if (isNetworkConnected()) {
			initData();
		}

		// Keeps the soft keyboard hidden when the screen opens, even though it contains text
		// fields.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private EditText et_cid;
	private EditText et_keywords;
	private Button bt_search;
	private void findViewById() {
		list = (LoadMoreListView) findViewById(R.id.list);
		et_cid = (EditText) findViewById(R.id.et_cid);
		et_keywords = (EditText) findViewById(R.id.et_keywords);
		bt_search = (Button) findViewById(R.id.bt_search);
		TextView tv = (TextView) findViewById(R.id.tv_online);
		// The online-count label is filled only when the layout contains it.
		if(tv != null){
			tv.setText("在线人数: "+MyApplication.getInstance().getGlobalData().getOnlineNumber()+"人");
		}
	}

	private void initData() {
		aodAdapter = new AodAdapter(this);
		list.setAdapter(aodAdapter);
		new CategorySelect().init(this,et_cid,"aod");
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Without "aod" access the user sees the access dialog and no item opens.
				if(!InnerUtils.hasAuth("aod")){
					InnerUtils.showAuthCheckDialog(AodActivity.this);
					return;
				}

				// The tapped row position is used directly as an index into aodList.
				Aod aod = aodList.get(position);
				Intent i = new Intent(AodActivity.this, AodItemActivity.class);
				L.i("aid " + aod.getAid());
				i.putExtra("aod", aod);
				startActivity(i);
			}

		});

		bt_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				isReload = true;
				new LoadDataTask().execute();
			}
		});

		new LoadDataTask().execute();

		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				new LoadDataTask().execute();
			}

		});

		findViewById(R.id.account_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(AodActivity.this,
								LoginActivity.class);
						i.putExtra("redirect", "AodActivity");
						startActivity(i);
					}
				});

		findViewById(R.id.setting_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(AodActivity.this,
								SettingActivity.class);
						startActivity(i);
					}
				});

	}

	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		/** The page fetched in the background; aodList itself changes only on the UI thread. */
		private ArrayList<Aod> tempList;
		private boolean reset = false;

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				try {
					Api<String> aod = new Api<String>();
					String cid="";
					// The category is read from the field's tag, not its text; with no tag an
					// empty category is sent.
					if(et_cid.getTag()!=null){
						cid=et_cid.getTag().toString();
					}
				
					final String keywords = et_keywords.getText().toString();
					// A search resets paging before fetching, and onPostExecute empties the list
					// when its results arrive, so they replace the old ones instead of being appended.
					if (isReload) {
						offset = 0;
						reset = true;
					}

					tempList = aod.getAodList(cid,keywords, limit,
							offset);
					isReload = false;
					// Example: the first page returns 30 items, so offset goes from 0 to 30 and
					// the next load-more asks for items from 30; a search puts it back to 0.
					offset += tempList.size();
					Log.i("aod", "new load aodList size " + tempList.size()
							+ ",total data size is " + offset);

				} catch (WSError e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs even when the fetch failed, so the load-more state always ends and more can be
			// requested. A failed fetch leaves the rows shown.
			if (tempList != null) {
				if (reset) {
					aodList.clear();
				}
				aodList.addAll(tempList);
			}
			aodAdapter.setList(aodList);
			list.onLoadMoreComplete();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task still ends the list's loading state.
			list.onLoadMoreComplete();
		}
	}
}
