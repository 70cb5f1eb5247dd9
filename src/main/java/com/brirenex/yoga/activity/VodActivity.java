/*
 * Lists on-demand videos page by page and opens the chosen one for playback. Each LoadDataTask
 * fetches one page from Api in the background and, back on the UI thread, appends it to vodList
 * and hands the whole list to the adapter. The task shares offset and isReload with the activity.
 * The search button sets isReload, so the next task restarts paging at zero and replaces the shown
 * rows. The initial load, the search button and the list's load-more callback all start the same
 * kind of task.
 */
package com.brirenex.yoga.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.adapter.VodAdapter;
import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.model.Vod;
import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.utils.CategorySelect;
import com.brirenex.yoga.utils.InnerUtils;
import com.costum.android.widget.LoadMoreListView;
import com.costum.android.widget.LoadMoreListView.OnLoadMoreListener;

import java.util.ArrayList;

public class VodActivity extends BaseActivity {

	private ArrayList<Vod> vodList = new ArrayList<Vod>();
	private LoadMoreListView list;

	private VodAdapter vodAdapter;

	/**
	 * Number of items received so far; sent as the start of the next page request and advanced by
	 * each page's size.
	 */
	private int offset = 0;
	private int limit = 30;
	/**
	 * Stays true until a fetch succeeds, so a failed search restarts paging again on the next
	 * load.
	 */
	private boolean isReload = false;

	private EditText et_cid;
	private EditText et_keywords;
	private Button bt_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vod);
		findViewById();
		baseinit();
		// Without a connection initData is skipped, so the list gets no adapter and none of the
		// click or load-more listeners are attached.
		if (this.isNetworkConnected()) {
			initData();
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void findViewById() {
		list = (LoadMoreListView) findViewById(R.id.list);
		et_cid = (EditText) findViewById(R.id.et_cid);
		et_keywords = (EditText) findViewById(R.id.et_keywords);
		bt_search = (Button) findViewById(R.id.bt_search);
		TextView tv = (TextView) findViewById(R.id.tv_online);
		if (tv != null) {
			tv.setText("在线人数: " + MyApplication.getInstance().getGlobalData().getOnlineNumber() + "人");
		}
	}

	private void initData() {
		vodAdapter = new VodAdapter(this);
		list.setAdapter(vodAdapter);
		CategorySelect categorySelect = new CategorySelect();
		categorySelect.init(this, et_cid, "vod");
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!InnerUtils.hasAuth("vod")) {
					InnerUtils.showAuthCheckDialog(VodActivity.this);
				} else {
					// position indexes vodList directly, which is the same list, in the same
					// order, that was last handed to the adapter.
					Vod vod = vodList.get(position);
					Intent intent = new Intent(VodActivity.this, VodItemActivity.class);
					intent.putExtra("vod", vod);
					startActivity(intent);
				}
			}
		});

		bt_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// a new search replaces the current results
				isReload = true;
				new LoadDataTask().execute();
			}
		});

		// The first page loads at once, using whatever category tag and keywords the fields hold
		// at that moment.
		new LoadDataTask().execute();

		list.setOnLoadMoreListener(new OnLoadMoreListener() {
			public void onLoadMore() {
				new LoadDataTask().execute();
			}
		});

		this.findViewById(R.id.account_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VodActivity.this, LoginActivity.class);
				intent.putExtra("redirect", "VodActivity");
				startActivity(intent);
			}
		});

		this.findViewById(R.id.setting_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VodActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
	}

	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		/** The page fetched in the background; vodList itself changes only on the UI thread. */
		private ArrayList<Vod> tempList;
		/**
		 * Remembers for this task that it began a new search, since isReload is already cleared by
		 * the time onPostExecute runs.
		 */
		private boolean reset = false;

		@Override
		protected Void doInBackground(Void... arg0) {

			if (!this.isCancelled()) {
				try {
					Api api = new Api();
					String cid = "";

					// The category id comes from the view's tag, not its text; with no tag the
					// request sends an empty cid.
					if (et_cid.getTag() != null) {
						cid = et_cid.getTag().toString();
					}
					String keywords = et_keywords.getText().toString();

					// The paging reset happens before the request; the list is emptied in
					// onPostExecute, once the new results arrive.
					if (isReload) {
						offset = 0;
						reset = true;
					}

					// With limit 30, a first page of 30 items moves offset to 30; a search that
					// then returns 12 items resets offset to 0 and leaves it at 12.
					tempList = api.getVodList(cid, keywords, limit, offset);

					if (tempList != null) {
						isReload = false;
						offset += tempList.size();
						Log.i("vod", "new load vodList size " + tempList.size() + ",total data size is " + offset);
					}
				} catch (WSError e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The whole accumulated list is handed to the adapter each time. A failed fetch leaves
			// the rows shown.
			if (tempList != null) {
				if (reset) {
					vodList.clear();
				}
				vodList.addAll(tempList);
			}
			vodAdapter.setList(vodList);
			// Runs on success and failure alike, ending the load-more state so the list can ask
			// for another page.
			list.onLoadMoreComplete();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the load-more state is ended here instead.
			list.onLoadMoreComplete();
		}
	}
}
