/*
 * Renders a list of CheckEventInfo records, each showing four readings (pm25, co2, shidu and temp)
 * with their descriptions, a label for the record's source, and its time. getView inflates a row
 * or reuses one through a ViewHolder, then sets every text, visibility and background, so a
 * recycled row keeps no values from an earlier record. A reading of 0 hides its block and divider,
 * and an empty description hides its badge. setDescBg picks each badge's background from that
 * reading's level.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.CheckEventInfo;
import com.mx.elvovel.util.StringUtil;

import java.util.List;

public class CheckEventAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Null until setList is called; getCount then reports 0, so no row is requested.
	 */
	private List<CheckEventInfo> list;
	
	public CheckEventAdapter(Context context) {
		this.context=context;
	}
	
	public void setList(List<CheckEventInfo> list) {
		this.list=list;
	}
	
	@Override
	public int getCount() {
		return null==list?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.check_event_layout_item, null);
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.text3 = (TextView) convertView.findViewById(R.id.text3);
			holder.text4 = (TextView) convertView.findViewById(R.id.text4);
			holder.text5 = (TextView) convertView.findViewById(R.id.text5);
			holder.text6 = (TextView) convertView.findViewById(R.id.text6);
			holder.text7 = (TextView) convertView.findViewById(R.id.text7);
			holder.text8 = (TextView) convertView.findViewById(R.id.text8);
			holder.text11 = (TextView) convertView.findViewById(R.id.text11);
			holder.text22 = (TextView) convertView.findViewById(R.id.text22);
			holder.line1=convertView.findViewById(R.id.line1);
			holder.line2=convertView.findViewById(R.id.line2);
			holder.line3=convertView.findViewById(R.id.line3);
			holder.line4=convertView.findViewById(R.id.line4);
			
			holder.rlayout1 = (RelativeLayout) convertView
					.findViewById(R.id.rlayout1);
			holder.rlayout2 = (RelativeLayout) convertView
					.findViewById(R.id.rlayout2);
			holder.rlayout3 = (RelativeLayout) convertView
					.findViewById(R.id.rlayout3);
			holder.rlayout4 = (RelativeLayout) convertView
					.findViewById(R.id.rlayout4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 获取数据
		CheckEventInfo info = list.get(position);
		// Each label joins the localized name, two spaces and the raw value; a pm25 of 35, for
		// example, gives the pm25 string followed by "  35".
		holder.text1.setText(context.getString(R.string.pm25)+"  " + info.getPm25());
		holder.text2.setText(info.getDescPm25());
		holder.text3.setText(context.getString(R.string.co2)+"  " + info.getCo2());
		holder.text4.setText(info.getDescCo2());
		holder.text5.setText(context.getString(R.string.shidu)+"  " + info.getShidu());
		holder.text6.setText(info.getDescShiDu());
		holder.text7.setText(context.getString(R.string.wendu)+"  " + info.getTemp());
		holder.text8.setText(info.getDescTemp());
		

		// 数据显示
		if(0==info.getPm25()){
			// A value of 0 counts as not measured, so the block and its divider both become GONE
			// and give up their space; any other value, negative included, shows them. Both
			// branches set each state because the row may be recycled.
			holder.line1.setVisibility(View.GONE);
			holder.rlayout1.setVisibility(View.GONE);
		}
		else{
			holder.line1.setVisibility(View.VISIBLE);
			holder.rlayout1.setVisibility(View.VISIBLE);
		}
		
		if(0==info.getCo2()){
			holder.line2.setVisibility(View.GONE);
			holder.rlayout2.setVisibility(View.GONE);	
		}
		else{
			holder.line2.setVisibility(View.VISIBLE);
			holder.rlayout2.setVisibility(View.VISIBLE);	
		}
		
		if(0==info.getShidu()){
			holder.line3.setVisibility(View.GONE);
			holder.rlayout3.setVisibility(View.GONE);
		}
		else{
			holder.line3.setVisibility(View.VISIBLE);
			holder.rlayout3.setVisibility(View.VISIBLE);
		}
		
		if(0==info.getTemp()){
			holder.line4.setVisibility(View.GONE);
			holder.rlayout4.setVisibility(View.GONE);
		}
		else{
			holder.line4.setVisibility(View.VISIBLE);
			holder.rlayout4.setVisibility(View.VISIBLE);
		}
		
	   
		// Empty descriptions use INVISIBLE, not GONE, so the badge keeps its space and the value
		// text stays in place.
		if(StringUtil.isStringEmpty(info.getDescPm25())){
			holder.text2.setVisibility(View.INVISIBLE);
		}
		else{
			holder.text2.setVisibility(View.VISIBLE);
		}
		
		if(StringUtil.isStringEmpty(info.getDescCo2())){
			holder.text4.setVisibility(View.INVISIBLE);
		}
		else{
			holder.text4.setVisibility(View.VISIBLE);
		}
		
		if(StringUtil.isStringEmpty(info.getDescShiDu())){
			holder.text6.setVisibility(View.INVISIBLE);
		}
		else{
			holder.text6.setVisibility(View.VISIBLE);
		}
		
		if(StringUtil.isStringEmpty(info.getDescTemp())){
			holder.text8.setVisibility(View.INVISIBLE);
		}
		else{
			holder.text8.setVisibility(View.VISIBLE);
		}
		
		// Only the exact source "manual" gets the shoudongjiance string; any other value, null
		// included, gets zidongbaojing.
		if ("manual".equals(info.getSource())) {
			holder.text11.setText(R.string.shoudongjiance);
		} else {
			holder.text11.setText(R.string.zidongbaojing);
		}
		
		
		// Backgrounds are set even on hidden badges, so a badge shown later on a recycled row
		// already has the right one.
		setDescBg(holder.text2, info.getLevelPm25());
		setDescBg(holder.text4, info.getLevelCo2());
		setDescBg(holder.text6, info.getLevelShiDu());
		setDescBg(holder.text8, info.getLevelTemp());

		// The 1000l literal makes the product a long, so a value such as 2,000,000,000 gives
		// 2,000,000,000,000 instead of overflowing int.
		holder.text22
				.setText(StringUtil.getTimeStrByLong(1000l * info.getTime()));

		return convertView;
	}

	/**
	 * Maps a level to one of three badge backgrounds: 4 or more gives check_recored_img_1, 2 or 3
	 * gives check_recored_img_2, and anything below 2, including 0 or negative levels, gives
	 * check_recored_img_3. Level 3, for example, fails the first test and passes the second.
	 */
	private void setDescBg(TextView textView, int level) {
		if (level >= 4) {
			textView.setBackgroundResource(R.drawable.check_recored_img_1);
		} else if (level >= 2) {
			textView.setBackgroundResource(R.drawable.check_recored_img_2);
		} else {
			textView.setBackgroundResource(R.drawable.check_recored_img_3);
		}
	}

	static class ViewHolder {
		private TextView text1;
		private TextView text2;
		private TextView text3;
		private TextView text4;
		private TextView text5;
		private TextView text6;
		private TextView text7;
		private TextView text8;

		private TextView text11;
		private TextView text22;
		
		private View line1;
		private View line2;
		private View line3;
		private View line4;
		
		private RelativeLayout rlayout1;
		private RelativeLayout rlayout2;
		private RelativeLayout rlayout3;
		private RelativeLayout rlayout4;
	}


}
