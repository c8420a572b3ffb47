/*
 * Lists DeviceInfo entries by their SSID and marks one of them with a check image. The screen sets
 * the list, sets the chosen position with setSelectecIndex, redraws, and later reads the choice
 * back through findSelectDevice. The selection is stored as a position, not a device, so replacing
 * the list keeps whatever index was set.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.DeviceInfo;

import java.util.List;

/**
 * Single-choice list of the Wi-Fi networks (SSIDs) known from online devices. No row is
 * selected until setSelectecIndex is called.
 */
public class SsidAdapter extends BaseAdapter {

	private Context context;
	private List<DeviceInfo> list;
	/**
	 * -1 means no selection; any value outside 0..size-1 also matches no row.
	 */
	private int selectIndex = -1;

	public SsidAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<DeviceInfo> list) {
		this.list = list;
	}

	public void setSelectecIndex(int index) {
		this.selectIndex = index;
	}

	/** The selected device, or null when nothing (or an index no longer in the list) is selected. */
	public DeviceInfo findSelectDevice() {
		// Example: with 3 devices and selectIndex 3, the index is out of range, so null is
		// returned instead of an IndexOutOfBoundsException being thrown.
		if (list == null || selectIndex < 0 || selectIndex >= list.size()) {
			return null;
		}
		return list.get(selectIndex);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.ssid_item, null);
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(list.get(position).getSsid());
		// Every row gets an image set, so a recycled row that showed the check loses it once it is
		// no longer the selected position.
		holder.img.setImageResource(position == selectIndex ? R.drawable.add_ac_gou_img : R.drawable.add_ac_gou_img_2);
		return convertView;
	}

	static class ViewHolder {
		private TextView text;
		private ImageView img;
	}
}
