/*
 * Binds each Aod in the inherited mList to an aod_list_item row showing its title and its time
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
import com.brirenex.yoga.model.Aod;
import com.brirenex.yoga.utils.InnerUtils;
import com.brirenex.yoga.utils.L;

public class AodAdapter extends ArrayListAdapter<Aod> {

	private LayoutInflater layoutInflater;
	
	public AodAdapter(Activity context) {
		super(context);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {   
			// With a null parent the row root's layout params are not applied.
			convertView = layoutInflater.inflate(R.layout.aod_list_item, null);   	
		}   
		L.i("AodAdapter mList size is " + mList.size());
		Aod item = mList.get(position);
        TextView tv1 = (TextView) convertView.findViewById(R.id.tv_aod_title);	
        TextView tv2 = (TextView) convertView.findViewById(R.id.tv_aod_timelength);	
        tv1.setText(item.getTitle());		
        tv2.setText(InnerUtils.secondToMinute(item.getTimelength()));
		return convertView;
	}
	
}
