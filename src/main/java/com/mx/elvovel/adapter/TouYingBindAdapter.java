/*
 * Turns a list of TouYingInfo into two-column rows. The left text names the inside side of a
 * binding and the right text names the outside device, with a fixed string resource used when no
 * outside nickname is set. setList keeps the list exactly as given.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.TouYingInfo;
import com.mx.elvovel.util.StringUtil;

import java.util.List;

/**
 * Projection bindings on the TouYing screen: one row per inside device (or per screen for
 * school screens), showing the inside name and the outside device it projects, or the weather
 * bureau when none is bound.
 */
public class TouYingBindAdapter extends BaseAdapter {

	private Context context;
	private List<TouYingInfo> list;

	public TouYingBindAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<TouYingInfo> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return null == list ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Each row's text views are looked up once and cached in the tag; the position only
			// decides which data is shown.
			convertView = LayoutInflater.from(context).inflate(R.layout.tou_ying_bind_item, null);
			holder.textIn = (TextView) convertView.findViewById(R.id.text1);
			holder.textOut = (TextView) convertView.findViewById(R.id.text2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TouYingInfo info = list.get(position);
		// Screens carry their name in screenName; single bindings in nicknameIn.
		holder.textIn.setText(info.isSchoolScreen() ? info.getScreenName() : info.getNicknameIn());
		// Whenever StringUtil reports the outside nickname empty, the qixiangju resource is shown.
		// Either branch sets the text, so a recycled row never keeps the previous binding's name.
		if (StringUtil.isStringEmpty(info.getNicknameOut())) {
			holder.textOut.setText(R.string.qixiangju);
		} else {
			holder.textOut.setText(info.getNicknameOut());
		}
		return convertView;
	}

	static class ViewHolder {
		private TextView textIn;
		private TextView textOut;
	}
}
