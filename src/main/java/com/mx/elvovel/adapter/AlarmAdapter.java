/*
 * List adapter for alarms: each row shows the alarm time, a repeat description from
 * DataHandle.getRepeatStr and an on/off switch. Toggling the switch writes straight into the
 * AlarmInfo held in the list and sets a flag that isEdited exposes, so the host can tell whether
 * to save. The adapter never resets the flag.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.AlarmInfo;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.SwitchButton;

import java.util.List;

/**
 * 
 * ClassName AlarmAdapter
 * <p>
 * Description<闹钟适配器>
 */
public class AlarmAdapter extends BaseAdapter {
	private Context context;
	private List<AlarmInfo> list;
	/**
	 * Once true, stays true for the life of this adapter.
	 */
	private boolean isEdited;

	public void setList(List<AlarmInfo> list) {
		this.list = list;
	}

	public AlarmAdapter(Context context) {
		this.context = context;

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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.alarm_layout_item, null);
			vh = new ViewHolder();
			vh.text1 = (TextView) convertView.findViewById(R.id.text1);// 时间
			vh.text2 = (TextView) convertView.findViewById(R.id.text2);// 模式
			vh.sBtn = (SwitchButton) convertView.findViewById(R.id.s_btn);// 开关

			vh.sBtn.setOnCheckedChangeListener(new SwitchButton.MOnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked, boolean fromUser) {
					// Only user taps change the alarm; the change is made on the shared AlarmInfo
					// object, so anyone holding the list sees it.
					if (fromUser) {
						AlarmInfo info = (AlarmInfo) buttonView.getTag();
						info.setOpen(isChecked);
						isEdited = true;
					}
				}
			});

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		AlarmInfo info = list.get(position);

		vh.text1.setText(StringUtil.getTimeStr(info.getTime()));

		vh.text2.setText(DataHandle.getRepeatStr(info));

		// The tag is set before setChecked, so the listener reads the alarm of this bind rather
		// than a recycled one.
		vh.sBtn.setTag(info);
		if (info.isOpen()) {
			vh.sBtn.setChecked(true, false);
		} else {
			vh.sBtn.setChecked(false, false);
		}

		return convertView;
	}

	static class ViewHolder {
		private TextView text1;
		private TextView text2;
		private TextView text3;
		private SwitchButton sBtn;

	}

	public interface ViewCallbackListener {
		void open(AlarmInfo info);

		void onRightItemClick(View v, int position);
	}

	public boolean isEdited() {
		return isEdited;
	}

}
