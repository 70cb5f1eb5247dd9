/*
 * Binds each Vod in the inherited mList to a vod_list_item row showing its title and its time
 * length as formatted by InnerUtils.secondToMinute. A row is inflated only when no recycled
 * convertView is passed in, and its two text views are looked up again on every call.
 */
package com.brirenex.yoga.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenex.yoga.R;
import com.brirenex.yoga.model.Vod;
import com.brirenex.yoga.utils.InnerUtils;
import com.brirenex.yoga.utils.L;

public class VodAdapter extends ArrayListAdapter<Vod> {

	private LayoutInflater layoutInflater;
	
	public VodAdapter(Activity context) {
		super(context);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {   
			// With a null parent the row root's layout params are not applied.
			convertView = layoutInflater.inflate(R.layout.vod_list_item, null);   	
		}   
		L.i("VodAdapter mList size is " + mList.size());
		Vod vod = mList.get(position);
        TextView tv1 = (TextView) convertView.findViewById(R.id.tv_vod_title);	
        TextView tv2 = (TextView) convertView.findViewById(R.id.tv_vod_timelength);	
        tv1.setText(vod.getTitle());		
        tv2.setText(InnerUtils.secondToMinute(vod.getTimelength()));
		return convertView;
	}
	
}
