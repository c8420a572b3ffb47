/*
 * Lets the user set the device's location, either from a result the activity provides or by
 * picking a province and city on a two-step wheel and typing an address. initData clears the
 * stored location in ConfigApp and builds the province names and a city list for each province
 * from the parsed XML. onClick drives three panels: the summary (rlayout2), the manual entry panel
 * (rlayout3) and the picker sheet (rlayout4). A choice moves from pickProvince/pickCity while the
 * wheel is open, to tempProvince/tempCity when the picker finishes, to mProvince/mCity and
 * ConfigApp when saveEdit runs. doBack closes the topmost open panel before asking the activity to
 * leave.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.NetConnectActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.bean.ProvinceCityInfo;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.numberpicker.CustomNumberPicker;
import com.mx.elvovel.numberpicker.NumberPicker;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.util.XmlParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NwLocationView extends RelativeLayout implements View.OnClickListener {
	private BaseRelativeLayout rlayout2;
	private TextView textOk;
	private TextView r1Text2;
	private TextView r1Text2_1;
	private BaseRelativeLayout rlayout3;
	private EditText addrEdit;
	private TextView dwR2Text2;
	private TextView dwR2Text3;
	private LinearLayout picker2Container;
	private BaseRelativeLayout rlayout4;
	private TextView r3TextValue;
	private String mProvince;
	private String mCity;
	// shared picker for the province step and the city step
	private CustomNumberPicker picker1;

	/**
	 * Read and written only through getStatus and setStatus; this class never uses the value
	 * itself.
	 */
	private int status = -2;

	/**
	 * True while the wheel lists provinces; it picks the list initNumberPicker loads and what the
	 * right picker button does.
	 */
	private boolean isProvince = true;

	private List<ProvinceCityInfo> provinces = new ArrayList<ProvinceCityInfo>();

	/**
	 * Province names in the same order as provinces, so a wheel index maps straight to a name.
	 */
	private String[] pArr;

	/**
	 * Keyed by province name; each value holds that province's city names in parse order.
	 */
	private Map<String, String[]> cityMap = new HashMap<String, String[]>();

	private NetConnectActivity context;

	private TextView nextBtn;

	/**
	 * Staged by the picker's done step and copied to mProvince/mCity only by saveEdit; resetView
	 * blanks them.
	 */
	private String tempProvince;
	private String tempCity;
	// what the wheel shows while the picker is open; staged in tempProvince and tempCity on done
	private String pickProvince;
	private String pickCity;

	/**
	 * Set by the manual-locate button and never cleared here; it makes doBack send TYPE_2015
	 * before TYPE_2001.
	 */
	private boolean isFromLocationing;

	/**
	 * The context must be a NetConnectActivity or the cast fails. initData runs before initComp
	 * because initComp's initNumberPicker reads pArr.
	 */
	public NwLocationView(Context context) {
		super(context);
		this.context = (NetConnectActivity) context;
		LayoutInflater.from(context).inflate(R.layout.nw_location_layout, this);
		setBackgroundResource(R.drawable.login_bg);
		initData();
		initComp();
	}

	/**
	 * Clearing ConfigApp first means nothing from an earlier location survives until a new one is
	 * saved or reported.
	 */
	private void initData() {
		ConfigApp.setCurProvince("");
		ConfigApp.setCurCity("");
		ConfigApp.setCurLong(0);
		ConfigApp.setCurLat(0);
		ConfigApp.setCurCityAddr("");
		provinces.addAll(XmlParseUtil.parseProvince(context));
		pArr = new String[provinces.size()];
		List<ProvinceCityInfo> citys = new ArrayList<ProvinceCityInfo>();
		citys.addAll(XmlParseUtil.parseCity(context));
		int csize = citys.size();
		int psize = provinces.size();
		for (int i = 0; i < psize; i++) {
			ProvinceCityInfo info = provinces.get(i);
			pArr[i] = info.getProvince();
			List<ProvinceCityInfo> list = new ArrayList<ProvinceCityInfo>();
			for (int j = 0; j < csize; j++) {
				// Cities attach to the province with the same pId, so a city whose pId matches no
				// province is left out of every list.
				if (info.getpId().equals(citys.get(j).getpId())) {
					list.add(citys.get(j));
				}
			}
			int arrSize = list.size();
			String[] cArr = new String[arrSize];
			for (int k = 0; k < arrSize; k++) {
				cArr[k] = list.get(k).getCity();
			}
			cityMap.put(info.getProvince(), cArr);
		}
		// Needs at least one province, and the first province needs at least one city, or the
		// index lookups fail.
		mProvince = pArr[0];
		String[] arr = cityMap.get(mProvince);
		mCity = arr[0];
	}

	private void initComp() {
		textOk = (TextView) findViewById(R.id.right_id);
		((TextView) findViewById(R.id.title)).setText(R.string.dilidingwei);
		findViewById(R.id.back_id).setOnClickListener(this);
		textOk.setOnClickListener(this);

		r1Text2 = (TextView) findViewById(R.id.dw_r1_text2);
		r1Text2_1 = (TextView) findViewById(R.id.dw_r1_text2_1);
		r1Text2_1.setOnClickListener(this);
		findViewById(R.id.dw_r1_btn).setOnClickListener(this);

		rlayout2 = (BaseRelativeLayout) findViewById(R.id.dw_rlayout_2);
		dwR2Text2 = (TextView) findViewById(R.id.dw_r2_text2);
		dwR2Text3 = (TextView) findViewById(R.id.dw_r2_text3);
		rlayout2.setOnClickListener(this);
		findViewById(R.id.dw_r2_btn_1).setOnClickListener(this);
		findViewById(R.id.dw_r2_btn_2).setOnClickListener(this);

		rlayout3 = (BaseRelativeLayout) findViewById(R.id.dw_rlayout_3);
		r3TextValue = (TextView) findViewById(R.id.dw_r3_text1_value);
		addrEdit = (EditText) findViewById(R.id.dw_r3_edit);
		findViewById(R.id.dw_r3_sel_area).setOnClickListener(this);
		rlayout3.setOnClickListener(this);

		picker2Container = (LinearLayout) findViewById(R.id.picker_id_2_container);
		rlayout4 = (BaseRelativeLayout) findViewById(R.id.dw_rlayout_4);

		nextBtn = (TextView) findViewById(R.id.picker_right_btn);
		nextBtn.setOnClickListener(this);
		findViewById(R.id.picker_left_btn).setOnClickListener(this);
		rlayout4.setOnClickListener(this);

		initNumberPicker();
	}

	/**
	 * Hides the save button and both panels, leaving only the locating row.
	 */
	public void initView() {
		textOk.setVisibility(View.GONE);
		rlayout2.setVisibility(View.GONE);
		rlayout3.setVisibility(View.GONE);
	}

	/**
	 * Only type 0 does anything. The located result is not shown while the manual panel is open,
	 * so the user's entry stays in view.
	 */
	public void updateView(int type) {
		if (type == 0) {
			if (rlayout3.getVisibility() != View.VISIBLE) {
				rlayout2.mRightIn();
				dwR2Text2.setText(ConfigApp.getCurCity());
				dwR2Text3.setText(ConfigApp.getCurCityAddr());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			doBack();
			break;
		case R.id.right_id:
			saveEdit();
			break;
		case R.id.dw_r1_text2_1:// 手动刷新
			// Hands message 99 to the activity and shows r1Text2 in place of the tappable
			// r1Text2_1.
			context.sendHandlerMessage(99, null);
			r1Text2.setVisibility(View.VISIBLE);
			r1Text2_1.setVisibility(View.GONE);
			break;
		case R.id.dw_r1_btn:// 手动定位
			// Both this case and the next clear any earlier entry before opening the panel; only
			// this one marks isFromLocationing.
			isFromLocationing = true;
			resetView();
			textOk.setVisibility(View.VISIBLE);
			rlayout3.setVisibility(View.VISIBLE);
			rlayout3.mRightIn();
			break;
		case R.id.dw_r2_btn_1:// 曾经到设备所在地
			resetView();
			textOk.setVisibility(View.VISIBLE);
			rlayout3.setVisibility(View.VISIBLE);
			rlayout3.mRightIn();
			break;
		case R.id.dw_r2_btn_2:// 当前地理位置
			context.sendHandlerMessage(NetConnectActivity.TYPE_2006, null);
			break;
		// Tapping the manual panel's background closes the picker if it is open.
		case R.id.dw_rlayout_3:
			if (rlayout4.getVisibility() == View.VISIBLE) {
				rlayout4.mBottomOut(300);
			}
			break;
		case R.id.dw_r3_sel_area:// 区域
			rlayout4.setVisibility(View.VISIBLE);
			rlayout4.mBottomIn(500);
			isProvince = true;
			// the new wheel starts at its first province, whatever was picked before
			pickProvince = "";
			initNumberPicker();
			nextBtn.setText(R.string.xiayibu);
			LayoutUtil.hideSoftInputBoard(context, addrEdit);
			break;
		case R.id.picker_left_btn:// 取消
			rlayout4.mBottomOut(200);
			break;
		case R.id.picker_right_btn:// 下一步 完成
			if (isProvince) {
				// The change listener fires only on a scroll, so an unscrolled wheel leaves this
				// empty; the first province matches what the wheel shows.
				if (StringUtil.isStringEmpty(pickProvince)) {
					pickProvince = pArr[0];
				}
				// a city picked for an earlier province no longer applies
				pickCity = "";
				isProvince = false;
				initNumberPicker();
				nextBtn.setText(R.string.wancheng);
			} else {
				if (StringUtil.isStringEmpty(pickCity)) {
					// Same default for cities. For example, scrolling the province wheel to index
					// 2 and not touching the city wheel gives cityMap.get(pArr[2])[0].
					pickCity = cityMap.get(pickProvince)[0];
				}
				tempProvince = pickProvince;
				tempCity = pickCity;
				// When the province and city names are the same, the name is shown once instead of
				// twice.
				if (tempProvince.equals(tempCity)) {
					r3TextValue.setText(tempCity);
				} else {
					r3TextValue.setText(tempProvince + tempCity);
				}
				rlayout4.mBottomOut(300);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Both branches close the panel and show the summary. With no area and no address, ConfigApp
	 * and the summary stay as they were. Otherwise the staged pick becomes current and the
	 * coordinates are set to 0.
	 */
	private void saveEdit() {
		if (StringUtil.isStringEmpty(r3TextValue.getText().toString())
				&& StringUtil.isStringEmpty(addrEdit.getText().toString())) {
			textOk.setVisibility(View.GONE);
			rlayout2.setVisibility(View.VISIBLE);
			rlayout3.setVisibility(View.GONE);
			LayoutUtil.hideSoftInputBoard(context, addrEdit);
		} else {
			textOk.setVisibility(View.GONE);
			rlayout2.setVisibility(View.VISIBLE);
			rlayout3.setVisibility(View.GONE);
			LayoutUtil.hideSoftInputBoard(context, addrEdit);
			mProvince = tempProvince;
			mCity = tempCity;
			if (!StringUtil.isStringEmpty(mCity)) {
				// The summary shows the city with a fixed substring removed, while ConfigApp
				// stores mCity unchanged.
				dwR2Text2.setText(mCity.replace("\u752f\ufffd", ""));
				// When the province and city names are equal, only the city is stored and
				// ConfigApp's province is cleared.
				if (mCity.equals(mProvince)) {
					dwR2Text3.setText(mProvince + addrEdit.getText().toString());
					ConfigApp.setCurProvince("");
				} else {
					dwR2Text3.setText(mProvince + mCity
							+ addrEdit.getText().toString());
					ConfigApp.setCurProvince(mProvince);
				}
				ConfigApp.setCurCity(mCity);
				ConfigApp.setCurLong(0);
				ConfigApp.setCurLat(0);
				ConfigApp.setCurCityAddr(addrEdit.getText().toString());
			} else {
				ConfigApp.setCurProvince("");
				ConfigApp.setCurCity("");
				ConfigApp.setCurLong(0);
				ConfigApp.setCurLat(0);
				ConfigApp.setCurCityAddr(addrEdit.getText().toString());
				dwR2Text2.setText("");
				dwR2Text3.setText(addrEdit.getText().toString());
			}
		}
	}

	/**
	 * Clears the shown area, the typed address and the staged picks, so a later save cannot reuse
	 * an earlier choice.
	 */
	private void resetView() {
		r3TextValue.setText("");
		addrEdit.setText("");
		tempCity = "";
		tempProvince = "";
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Closes the picker first, then the manual panel, and only with both closed does it ask the
	 * activity to leave. Every branch returns false.
	 */
	public boolean doBack() {
		if (rlayout4.getVisibility() == View.VISIBLE) {
			rlayout4.mBottomOut(200);
		} else if (rlayout3.getVisibility() == View.VISIBLE) {
			rlayout3.mRightOut();
			LayoutUtil.hideSoftInputBoard(context, rlayout3);
			textOk.setVisibility(View.GONE);
		} else {
			if(isFromLocationing){
				context.sendHandlerMessage(NetConnectActivity.TYPE_2015, null);
			}
			context.sendHandlerMessage(NetConnectActivity.TYPE_2001, null);
		}
		return false;
	}

	/**
	 * A new picker replaces the old one on each call because the value list changes between steps.
	 * The city branch needs pickProvince to be a cityMap key, which the next button ensures before
	 * switching steps.
	 */
	private void initNumberPicker() {
		if (isProvince) {
			picker1 = new CustomNumberPicker(context);
			picker2Container.removeAllViews();
			picker2Container.addView(picker1);
			picker1.setDisplayedValues(pArr);
			picker1.setMaxValue(pArr.length - 1);
			picker1.setMinValue(0);
			picker1.setFocusable(false);
			picker1.setFocusableInTouchMode(true);
			picker1
					.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						@Override
						public void onValueChange(NumberPicker picker,
								int oldVal, int newVal) {
							// pArr and the wheel share indices, so newVal is the chosen province's
							// position.
							pickProvince = pArr[newVal];
						}
					});
		} else {
			picker1 = new CustomNumberPicker(context);
			picker2Container.removeAllViews();
			picker2Container.addView(picker1);
			picker1.setDisplayedValues(cityMap.get(pickProvince));
			picker1.setMaxValue(cityMap.get(pickProvince).length - 1);
			picker1.setMinValue(0);
			picker1.setFocusable(false);
			picker1.setFocusableInTouchMode(true);
			picker1
					.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						@Override
						public void onValueChange(NumberPicker picker,
								int oldVal, int newVal) {
							// Reads pickProvince as it was fixed at the province step, the same
							// key that built this wheel's values.
							pickCity = cityMap.get(pickProvince)[newVal];
						}
					});
		}
	}

	/**
	 * Releases the lists. The view must not be clicked or rebuilt afterwards, because onClick and
	 * initNumberPicker read pArr and cityMap.
	 */
	public void destroy() {
		if (provinces != null) {
			provinces.clear();
			provinces = null;
		}
		if (cityMap != null) {
			cityMap.clear();
			cityMap = null;
		}
		if (pArr != null) {
			pArr = null;
		}
	}
}
