package com.brirenex.yoga.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * An adapter over an ArrayList; subclasses build the rows from mList.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	protected ArrayList<T> mList = new ArrayList<T>();
	protected Activity mContext;

	public ArrayListAdapter(Activity context) {
		mContext = context;
	}

	/**
	 * Shows this list; it is kept, not copied, and the rows are redrawn.
	 */
	public void setList(ArrayList<T> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
