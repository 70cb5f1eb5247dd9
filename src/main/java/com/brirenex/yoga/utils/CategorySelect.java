/*
 * Turns an EditText into a category picker. Each tap loads the categories of the given type off
 * the UI thread, then lists them in a dialog headed by an all-categories entry. ids and names are
 * parallel lists, so the dialog's position picks the id and the name together.
 */
package com.brirenex.yoga.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.net.Api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets the user pick one of the server's categories of a type from a field: the pick's name shows
 * in the field and its id goes into the field's tag. The first choice, all categories, clears
 * both.
 */
public class CategorySelect {

	public void init(final Activity activity, final EditText et_cid, final String type) {
		// Not focusable, so a tap reaches the click listener instead of starting text entry.
		et_cid.setFocusable(false);
		et_cid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoadCategoryTask(activity, et_cid).execute(type);
			}
		});
	}

	private static class LoadCategoryTask extends AsyncTask<String, Void, LinkedHashMap<String, String>> {
		private Activity activity;
		private EditText et_cid;

		LoadCategoryTask(Activity activity, EditText et_cid) {
			this.activity = activity;
			this.et_cid = et_cid;
		}

		@Override
		protected LinkedHashMap<String, String> doInBackground(String... type) {
			try {
				return new Api<String>().getCategories(type[0]);
			} catch (WSError e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(LinkedHashMap<String, String> categories) {
			// A failed load shows nothing, and a finishing screen gets no dialog, since a dialog
			// cannot be shown on an activity that is closing.
			if (categories == null || activity.isFinishing()) {
				return;
			}
			final ArrayList<String> ids = new ArrayList<String>();
			final ArrayList<String> names = new ArrayList<String>();
			// The null id at position 0 marks the all-categories choice; picking it empties the
			// text and sets the tag to null.
			ids.add(null);
			names.add("全部分类");
			for (Map.Entry<String, String> c : categories.entrySet()) {
				ids.add(c.getKey());
				names.add(c.getValue());
			}
			new AlertDialog.Builder(activity).setTitle("选择分类")
					.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							et_cid.setText(ids.get(which) == null ? "" : names.get(which));
							et_cid.setTag(ids.get(which));
						}
					}).show();
		}
	}
}
