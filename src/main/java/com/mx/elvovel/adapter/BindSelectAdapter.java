/*
 * Lists DeviceInfo entries with a name, an offline label and a check image that marks the selected
 * device. The mode decides which rows are marked. With isIn set, the mark follows the ListView's
 * checked items when MainLogic reports multi-select, and otherwise the id in tempDeviceIdIn.
 * Without isIn, the id in tempDeviceIdOut decides. Callers set the mode, the ids and the list
 * before the rows are drawn.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.util.StringUtil;

import java.util.List;

public class BindSelectAdapter extends BaseAdapter {

	private Context context;
	private List<DeviceInfo> list;
	private String tempDeviceIdIn,tempDeviceIdOut;
	private boolean isIn;
	/**
	 * Read only on the isIn multi-select path, so that path needs the two-argument constructor.
	 */
	private ListView listView;
	
	public void setTempDeviceIdOut(String tempDeviceId) {
		this.tempDeviceIdOut = tempDeviceId;
	}

	public void setTempDeviceIdIn(String tempDeviceId) {
		this.tempDeviceIdIn = tempDeviceId;
	}

	public void setIn(boolean isIn) {
		this.isIn = isIn;
	}

	public BindSelectAdapter(Context context,ListView listView) {
		this.context=context;
		this.listView=listView;
	}
	
	public BindSelectAdapter(Context context) {
		this.context=context;
	}

	
	public void setList(List<DeviceInfo> list) {
		this.list = list;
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.tou_ying_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.text);
			holder.status = (TextView) convertView.findViewById(R.id.text2);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		DeviceInfo info = list.get(position);
		holder.name.setText(info.getNickName());
		// Reset on every bind so a recycled row never keeps an earlier row's check mark; the
		// branches below only switch it back on.
		holder.img.setVisibility(View.INVISIBLE);
		
		if (isIn) {
			if (MainLogic.getIns().isMulti()) {
				if (listView.isItemChecked(position)) {
					holder.img.setVisibility(View.VISIBLE);
				}
			} else {
				// An empty or null id marks nothing; otherwise only the row whose device id equals
				// it is marked.
				if (!StringUtil.isStringEmpty(tempDeviceIdIn)
						&& tempDeviceIdIn.equals(info.getDeviceId())) {
					holder.img.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (!StringUtil.isStringEmpty(tempDeviceIdOut)
					&& tempDeviceIdOut.equals(info.getDeviceId())) {
				holder.img.setVisibility(View.VISIBLE);
			}
		}
		
		// The status text is shown only for devices that are offline.
		if (info.isOnline()) {
			holder.status.setVisibility(View.INVISIBLE);
		} else {
			holder.status.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		private TextView name;
		private TextView status;
		private ImageView img;
		private boolean isItemChecked;
	}

}
