/*
 * Shows a list of User members, one row per user, with nickname, phone number, a marker for the
 * "master" role and a right-hand action area. getView inflates a row or reuses one, keeps its
 * child views in a ViewHolder, and sets every field again on each call, so a recycled row keeps
 * nothing from an earlier user. Clicks on the action text go to the listener set through
 * setOnRightItemClickListener, with the row position read back from the view's tag.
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

/**
 * AP模块成员adapter
 */
public class ApPowerAdapter extends BaseAdapter {
	private Context mContext = null;
	private List<User> list = null;
	/**
	 * Receives clicks on the right-hand action; while it is null, those clicks are ignored.
	 */
	private onRightItemClickListener mListener = null;

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	/**
	 * Only swaps the list reference; nothing here makes the list redraw.
	 */
	public void setList(List<User> list) {
		this.list = list;
	}

	public ApPowerAdapter(Context ctx, List<User> list) {
		mContext = ctx;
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
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.ap_power_layout_item, parent, false);

			holder = new ViewHolder();
			holder.item_left = (RelativeLayout) convertView
					.findViewById(R.id.item_left);
			holder.item_right = (LinearLayout) convertView
					.findViewById(R.id.item_right);
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.img1 = (ImageView) convertView.findViewById(R.id.img1);
			holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
			holder.text3 = (TextView) convertView.findViewById(R.id.text3);
			convertView.setTag(holder);

			// The handler is attached once per inflated row, so it cannot capture a position; it
			// parses the Integer stored on text3 at bind time instead, e.g. tag 3 becomes "3" and
			// then 3.
			holder.text3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onRightItemClick(v,
								Integer.valueOf("" + v.getTag()));
					}
				}
			});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = list.get(position);
		// Set on every bind because a recycled row still carries the previous user's position.
		holder.text3.setTag(Integer.valueOf(position));
		holder.text2.setText(user.getTelePhone());
		if (StringUtil.isStringEmpty(user.getNickName())) {
			holder.text1.setVisibility(View.GONE);
		} else {
			holder.text1.setVisibility(View.VISIBLE);
			holder.text1.setText(user.getNickName());
		}

		// Hides the action area on the row whose phone number equals the one returned by
		// ConfigApp.getTelephone.
		if (ConfigApp.getTelephone().equals(user.getTelePhone())) {
			holder.item_right.setVisibility(View.GONE);
		} else {
			holder.item_right.setVisibility(View.VISIBLE);
		}

		if ("master".equals(user.getRole())) {
			holder.img2.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so rows line up whatever the
			// role.
			holder.img2.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	static class ViewHolder {
		private RelativeLayout item_left;
		private LinearLayout item_right;
		private TextView text1;
		private TextView text2;
		private ImageView img1;
		private ImageView img2;
		private TextView text3;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		this.mListener = listener;
	}
}
