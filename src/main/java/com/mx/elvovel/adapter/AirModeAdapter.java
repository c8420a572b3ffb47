/*
 * Grid adapter for scenes: each cell shows a scene name, a marker when the scene is the current
 * device's scenario, and a button that posts message 2000 with the cell's SenceInfo to the hosting
 * BaseActivity. Marker and text colour are worked out at bind time from the MainLogic and
 * AirMadeLogic2 singletons, so the grid reflects their state only when it is redrawn.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.bean.SenceInfo;
import com.mx.elvovel.logic.AirMadeLogic2;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.util.StringUtil;

import java.util.List;

/**
 * 
 * ClassName AirModeAdapter
 * <p>
 * Description<空气树场景模式gridveiw适配器>
 */
public class AirModeAdapter extends BaseAdapter {
	private Context context;
	private List<SenceInfo> list;

	public AirModeAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<SenceInfo> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.air_mode_item, null);
			vh.img = (ImageView) convertView.findViewById(R.id.item_img_1);
			vh.img2 = (ImageView) convertView.findViewById(R.id.item_img_11);
			vh.text = (TextView) convertView.findViewById(R.id.item_text_1);
			vh.line = convertView.findViewById(R.id.line);

			// The scene comes from the tag at tap time, which each bind updates, so a recycled
			// cell posts its current scene.
			vh.img2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 设置场景
					((BaseActivity) context).sendHandlerMessage(
							2000, v.getTag());
					
				}
			});
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		SenceInfo info = list.get(position);
		vh.img2.setTag(info);

		// The marker shows only if device info exists, has a bound device and has a non-empty
		// scenario id equal to this scene's id; INVISIBLE keeps its space in the layout.
		if (MainLogic.getIns().getDeviceInfo() != null
				&& MainLogic.getIns().getDeviceInfo().isHasBindDev()
				&& !StringUtil.isStringEmpty(MainLogic.getIns()
						.getDeviceInfo().getScenario_id())
				&& MainLogic.getIns().getDeviceInfo().getScenario_id()
						.equals(info.getId())) {
			vh.img.setVisibility(View.VISIBLE);
		} else {
			vh.img.setVisibility(View.INVISIBLE);
		}

		// Text is black whenever bound device info exists, whatever its online state, and grey
		// #d4d3d8 when there is none.
		if (AirMadeLogic2.getIns().getBindDeviceInfo() != null) {
			if (AirMadeLogic2.getIns().getBindDeviceInfo().isOnline()) {
				vh.text.setTextColor(Color.parseColor("#000000"));
			} else {
				vh.text.setTextColor(Color.parseColor("#000000"));
			}
		} else {
			vh.text.setTextColor(Color.parseColor("#d4d3d8"));
		}

		// The first cell hides its divider line but keeps its space.
		if (position == 0) {
			vh.line.setVisibility(View.INVISIBLE);
		} else {
			vh.line.setVisibility(View.VISIBLE);
		}
		vh.text.setText(info.getName());

		return convertView;
	}

	static class ViewHolder {
		private ImageView img;
		private ImageView img2;
		private TextView text;
		private View line;
	}
}
