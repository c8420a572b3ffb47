/*
 * List adapter for devices: each row shows a name, an icon chosen by product type and a power
 * switch, and passes unbind and item taps to the listener set through setOnRightItemClickListener.
 * Rows are recycled through ViewHolder, and each bind stores the row's DeviceInfo as the tag of
 * the three interactive views. The click handlers, created once per inflated row, read that tag at
 * tap time, so they always act on the device bound last. Switch taps for some types send a power
 * request, treating the context as both BaseActivity and MCallback, so the adapter needs such a
 * context.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.SwitchButton;

import java.util.List;

public class AirDevicesAdapter1 extends BaseAdapter {
	private Context context;
	private List<DeviceInfo> list;
	/**
	 * Null until setOnRightItemClickListener is called; the row handlers call it directly, so it
	 * must be set before rows can be tapped.
	 */
	private onRightItemClickListener mListener = null;

	/**
	 * Stores the given list reference; getCount and getView read it directly.
	 */
	public void setList(List<DeviceInfo> list) {
		this.list = list;
	}

	public List<DeviceInfo> getList() {
		return list;
	}

	public AirDevicesAdapter1(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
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
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.air_devices_item_1, null);

			vh.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);// 左侧
			vh.item_right = (LinearLayout) convertView.findViewById(R.id.item_right);// 右侧

			vh.rootId = (LinearLayout) convertView.findViewById(R.id.root_id);// root
			vh.text1 = (TextView) convertView.findViewById(R.id.text1);// 名字
			vh.img = (ImageView) convertView.findViewById(R.id.img1);// 图片
			vh.unbindBtn = (TextView) convertView.findViewById(R.id.unbind_btn);// 解绑按钮
			vh.sBtn = (SwitchButton) convertView.findViewById(R.id.sb_btn);// sBtn按钮

			// Listeners are attached only when a row is inflated; recycled rows keep them and rely
			// on the tags refreshed below.
			vh.unbindBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onRightItemClick((DeviceInfo) v.getTag());
				}
			});

			vh.item_left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onItemClick((DeviceInfo) v.getTag());
				}
			});

			vh.sBtn.setOnCheckedChangeListener(new SwitchButton.MOnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked, boolean fromUser) {
					// Only changes flagged as coming from the user send a request.
					if (fromUser) {
						DeviceInfo info = (DeviceInfo) buttonView.getTag();
						if (info != null) {
							// Only purifier and new_air send a power request; humidifier,
							// oil_heater and ac branches take no action here.
							if ("purifier".equals(info.getProductType())
									|| "new_air".equals(info.getProductType())) {

								if (isChecked) {
									// 打开设备电源
									((BaseActivity) context).showProgressDialog(null);
									// Power value 1 turns the device on and 0 turns it off; the
									// progress dialog shown here is left for the callback context
									// to close.
									MRequestUtil.reqApPowerX(info, 1, ((MCallback) context));
								} else {
									// 关闭设备电源
									((BaseActivity) context).showProgressDialog(null);
									MRequestUtil.reqApPowerX(info, 0, ((MCallback) context));
								}

							} else if ("humidifier".equals(info.getProductType())
									|| "oil_heater".equals(info.getProductType())) {

							} else if ("ac".equals(info.getProductType())) {

							}
						}
					}
				}
			});
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();

		}

		// Tags are set on every bind, for new and recycled rows alike.
		DeviceInfo info = list.get(position);
		vh.sBtn.setTag(info);
		vh.item_left.setTag(info);
		vh.unbindBtn.setTag(info);

		// Name fallback: nickname, else getProductNameCn, else getSn, each used only if not empty.
		if (!StringUtil.isStringEmpty(info.getNickName())) {
			vh.text1.setText(info.getNickName());
		} else {
			if (!StringUtil.isStringEmpty(info.getProductNameCn())) {
				vh.text1.setText(info.getProductNameCn());
			} else {
				vh.text1.setText(info.getSn());
			}
		}

		if ("purifier".equals(info.getProductType())) {
			vh.img.setImageResource(R.drawable.air_dev_img_jh);
		} else if ("new_air".equals(info.getProductType())) {
			vh.img.setImageResource(R.drawable.air_dev_img_xf);
		} else if ("humidifier".equals(info.getProductType())) {
			vh.img.setImageResource(R.drawable.air_dev_img_js);
		} else if ("oil_heater".equals(info.getProductType())) {
			vh.img.setImageResource(R.drawable.air_dev_img_yt);
		} else if ("ac".equals(info.getProductType())) {
			vh.img.setImageResource(R.drawable.air_dev_img_kt);
		}

		// Only power 1 counts as on; any other value shows the switch off.
		if (info.getPower() == 1) {
			vh.sBtn.setChecked(true, false);
		} else {
			vh.sBtn.setChecked(false, false);
		}

		return convertView;
	}

	static class ViewHolder {
		private LinearLayout rootId;
		private RelativeLayout item_left;
		private LinearLayout item_right;
		private TextView text1;
		private ImageView img;
		private TextView unbindBtn;
		private SwitchButton sBtn;

	}

	public interface onRightItemClickListener {
		void onRightItemClick(DeviceInfo info);

		void onItemClick(DeviceInfo info);
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

}
