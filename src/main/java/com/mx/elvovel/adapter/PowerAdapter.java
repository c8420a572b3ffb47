/*
 * Lists User entries, each row showing the telephone, an optional nickname, a marker image for the
 * "master" role and a right-side panel with two action buttons. The panel is hidden on the row
 * whose telephone equals ConfigApp.getTelephone(). Taps on text3 or text4 report the view, the row
 * position and action code 1 or 2 to the listener set through setOnRightItemClickListener.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.util.StringUtil;

import java.util.List;

public class PowerAdapter extends BaseAdapter {

	private List<User> list = null;
	private Context mContext = null;
	/**
	 * Stays null until setOnRightItemClickListener is called; taps are ignored while it is null.
	 */
	private onRightItemClickListener mListener = null;

	public PowerAdapter(Context ctx, List<User> data){
		mContext = ctx;
		list = data;
	}

	public void setList(List<User> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mViewHolder = null;

		if (convertView == null) {
			// Inflating against the parent without attaching lets the XML root's layout params
			// apply.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.power_layout_item, parent,false);

			mViewHolder = new ViewHolder();
			mViewHolder.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
			mViewHolder.item_right = (LinearLayout) convertView.findViewById(R.id.item_right);
			mViewHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
			mViewHolder.text2 = (TextView) convertView.findViewById(R.id.text2);
			mViewHolder.img1 = (ImageView) convertView.findViewById(R.id.img1);
			mViewHolder.img2 = (ImageView) convertView.findViewById(R.id.img2);
			mViewHolder.text3 = (TextView) convertView.findViewById(R.id.text3);
			mViewHolder.text4 = (TextView) convertView.findViewById(R.id.text4);

			convertView.setTag(mViewHolder);

			// Listeners are attached once per inflated row; the position is read back by turning
			// the tag into a string and parsing it, so it reflects the latest bind.
			mViewHolder.text3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onRightItemClick(v, Integer.valueOf(v.getTag() + ""), 1);
					}
				}
			});
			mViewHolder.text4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onRightItemClick(v, Integer.valueOf(v.getTag() + ""), 2);
					}
				}
			});

		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		User info = list.get(position);

		// The position tags are refreshed on every bind so recycled rows report their current
		// index.
		mViewHolder.text3.setTag(position);
		mViewHolder.text4.setTag(position);

		mViewHolder.text2.setText(info.getTelePhone());
		// An empty nickname hides text1 entirely rather than leaving it blank.
		if(StringUtil.isStringEmpty(info.getNickName())) {
			mViewHolder.text1.setVisibility(View.GONE);
		} else {
			mViewHolder.text1.setVisibility(View.VISIBLE);
			mViewHolder.text1.setText(info.getNickName());
		}

		//就自己这项不显示右拉菜单
		if(ConfigApp.getTelephone().equals(info.getTelePhone())) {
			mViewHolder.item_right.setVisibility(View.GONE);
		} else {
			mViewHolder.item_right.setVisibility(View.VISIBLE);
		}

		if("master".equals(info.getRole())) {
			mViewHolder.img2.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the image's space, so the rows stay aligned whether or not the
			// marker shows.
			mViewHolder.img2.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	static class ViewHolder {

		private RelativeLayout item_left;
		private LinearLayout item_right;

		private TextView text1 = null;
		private TextView text2 = null;
		private TextView text3 = null;
		private TextView text4 = null;
		private ImageView img1 = null;
		private ImageView img2 = null;
	}

	/**
	 * action is 1 for text3 and 2 for text4; position is the row index taken from the tapped
	 * view's tag.
	 */
	public interface onRightItemClickListener {
		public void onRightItemClick(View v, int position, int action);
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}
}
