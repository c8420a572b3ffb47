/*
 * Feeds a ListView from a list of ImproveInfo and turns each entry into a row showing its title
 * and content. The caller passes the data with setList and then refreshes the list view. The
 * adapter keeps the list reference it was given rather than a copy, so later changes to that list
 * appear when the view redraws.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.ImproveInfo;

import java.util.List;

/**
 * Advice rows on the improve screen: a title and its advice text.
 */
public class ImproveAdapter1 extends BaseAdapter {

	private Context context;
	private List<ImproveInfo> list;

	public ImproveAdapter1(Context context) {
		this.context = context;
	}

	public void setList(List<ImproveInfo> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A list that was never set counts as zero rows, so the adapter can be attached before any
		// data arrives.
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
		// Rows are recycled: a new row is inflated and its text views are cached in a ViewHolder
		// tag only once, and later calls reuse that tag.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated against the parent so the row keeps its layout params when
			// LayoutUtil measures it for the list height.
			convertView = LayoutInflater.from(context).inflate(R.layout.improve_layout_item_1, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.text1);
			holder.content = (TextView) convertView.findViewById(R.id.text2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImproveInfo info = list.get(position);
		holder.title.setText(info.getTitle());
		holder.content.setText(info.getContent());
		return convertView;
	}

	static class ViewHolder {
		private TextView title;
		private TextView content;
	}
}
