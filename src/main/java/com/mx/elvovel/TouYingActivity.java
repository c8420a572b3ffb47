/*
 * Lets the user pick an "in" device, or a group of checked devices with a screen name, plus an
 * optional "out" device, then sends a bind request, or asks for confirmation before sending an
 * unbind request. Three stacked panels work together: tyRlayout1 lists existing bindings grouped
 * from MainLogic, tyRlayout2 shows the chosen in/out pair with the start and end buttons, and
 * tyRlayout3 is a picker over the devices copied from MainLogic.getOtrees. The temp* fields hold
 * the current selection and are shared by the list handlers, onClick, back, startTouYing and
 * stopTouYing. baseHandleMessage handles the request outcomes: it rebuilds the grouped lists and
 * calls updateView to set button and text states again.
 */
package com.mx.elvovel;

import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.elvovel.adapter.BindSelectAdapter;
import com.mx.elvovel.adapter.TouYingBindAdapter;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.TouYingInfo;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.mx.elvovel.widget.MyPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TouYingActivity extends BaseActivity {

	private TextView title;
	private ListView listView;
	private ListView bindListView;
	private ListView bindScreenListView;
	private TextView textOk;
	private Button btnStart;
	private Button btnEnd;
	private TextView textIn;
	private TextView textOut;
	private BindSelectAdapter selectAdapter;
	private TouYingBindAdapter bindAdapter;
	private TouYingBindAdapter bindScreenAdapter;
	private BaseRelativeLayout tyRlayout1, tyRlayout2, tyRlayout3;
	private TextView textTip1;
	private LinearLayout layoutFromQx;
	private ImageView textFromQxGou;
	private LinearLayout multiScreenInfo;
	private EditText multiScreenName;
	private EditText multiScreenDescription;

	/**
	 * One row per distinct in-device id, rebuilt in place by refreshTouYingData and given to
	 * bindAdapter in init.
	 */
	private List<TouYingInfo> bindDevices = new ArrayList<TouYingInfo>();
	private List<TouYingInfo> bindScreenDevices = new ArrayList<TouYingInfo>();
	/**
	 * Maps each in-device id to how many MainLogic binding entries share it, as counted in
	 * refreshTouYingData.
	 */
	private Map<String, Integer> countMap = new HashMap<String, Integer>();

	/**
	 * Current in-side selection, set by a bind-row tap or a picker tap and cleared to "" by back.
	 */
	private String tempNicknameIn;
	private String tempDeviceIdIn;
	private String tempProductIdIn;
	private String tempSn;

	/**
	 * Current out-side selection; an empty id means the default source labelled
	 * R.string.qixiangju, and startTouYing then omits "outside".
	 */
	private String tempNicknameOut;
	private String tempDeviceIdOut;
	private String tempProductIdOut;

	private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

	private String tempScreenName;
	private String tempScreenDesp;
	private String screenId;
	private int temScreenNum;
	/**
	 * 2 when the intent carried a "screen_id" extra, else 1; a tap on either bind list resets it
	 * to 1, which switches updateView away from the start button.
	 */
	private int enter;
	/**
	 * Filled only by a single-device picker tap and sent as inside.location in single mode; multi
	 * mode builds a fresh location per device.
	 */
	private JSONObject location = new JSONObject();
	/**
	 * Set to 1 when case 1701 re-requests the binding list, so the next 1703 knows it follows that
	 * request; 1703 resets it to 0.
	 */
	private int opStatus = 0;

	@Override
	public void baseHandleMessage(Message msg) {
		switch (msg.what) {
		// Requests the binding list again and flags the follow-up 1703 to change the layout.
		case 1701:
			MRequestUtil.reqTouYingGetBindDevice(this);
			opStatus = 1;
			break;
		case 1702:
			// Records add-to-main type 70 in MainLogic before closing the activity.
			dismissProgress();
			MainLogic.getIns().setAddToMainType(70);
			actZoomOut();
			break;
		case 1703:
			// Rebuilds both bind lists first, so the panels below show fresh MainLogic data.
			dismissProgress();
			refreshTouYingData();
			// After a 1701 re-request, a set screenId locks the view on the end button, while an
			// empty one returns to panel 1; e.g. screenId "" means panel 2 hides and panel 1
			// shows.
			if (opStatus == 1) {
				if (!StringUtil.isStringEmpty(screenId)) {
					btnStart.setVisibility(View.GONE);
					btnEnd.setVisibility(View.VISIBLE);
					btnStart.setText(R.string.quxiaotouying);
					textIn.setTextColor(Color.parseColor("#808080"));
					textOut.setTextColor(Color.parseColor("#808080"));
				} else {
					tyRlayout2.setVisibility(View.GONE);
					tyRlayout1.setVisibility(View.VISIBLE);
					updateView();
				}
			} else {
				updateView();
			}
			opStatus = 0;
			break;
		default:
			break;
		}
	}

	@Override
	public void init() {
		setContentView(R.layout.tou_ying_layout);
		// A "screen_id" extra means the activity opens on an existing screen, so enter becomes 2.
		if (getIntent().getStringExtra("screen_id") != null) {
			enter = 2;
		} else {
			enter = 1;
		}
		screenId = getIntent().getStringExtra("screen_id");
		// The picker's source list is a copy of MainLogic.getOtrees taken once here.
		devices.addAll(MainLogic.getIns().getOtrees());
		title = (TextView) findViewById(R.id.title);
		textOk = (TextView) findViewById(R.id.ok_id);
		textIn = (TextView) findViewById(R.id.rlayout_in_text2);
		textOut = (TextView) findViewById(R.id.rlayout_out_text2);
		btnStart = (Button) findViewById(R.id.btn_start);
		btnEnd = (Button) findViewById(R.id.btn_end);
		textOk.setOnClickListener(this);
		btnStart.setOnClickListener(this);
		btnEnd.setOnClickListener(this);
		findViewById(R.id.rlayout_in).setOnClickListener(this);
		findViewById(R.id.rlayout_out).setOnClickListener(this);
		findViewById(R.id.back_id).setOnClickListener(this);
		// 第一层
		tyRlayout1 = (BaseRelativeLayout) findViewById(R.id.ty_rlayout_1);
		bindListView = (ListView) findViewById(R.id.bind_list_view_id);
		bindAdapter = new TouYingBindAdapter(this);
		bindAdapter.setList(bindDevices);
		bindListView.setAdapter(bindAdapter);
		// Row taps are wired only when MainLogic has bindings; with none, the section is hidden.
		if (MainLogic.getIns().getTouYingDevices().size() == 0) {
			this.findViewById(R.id.kongqitouying).setVisibility(View.GONE);
		} else {
			bindListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Single mode, read later by updateView, the ok handler, startTouYing and
					// showCancleTip.
					MainLogic.getIns().setMulti(false);
					tempDeviceIdIn = bindDevices.get(position).getDeviceIdIn();
					tempProductIdIn = bindDevices.get(position).getProductIdIn();
					tempNicknameIn = bindDevices.get(position).getNicknameIn();
					tempSn = bindDevices.get(position).getSnIn();
					// tyRlayout2 and textTip1 are assigned further down in init; this handler only
					// reads them on a tap, after init has finished.
					tyRlayout2.mRightIn();
					title.setText(R.string.touyingshezhi);
					textTip1.setVisibility(View.VISIBLE);
					enter = 1;
					updateView();
				}
			});
		}
		bindScreenListView = (ListView) findViewById(R.id.bind_list_view_id_multi);
		bindScreenAdapter = new TouYingBindAdapter(this);
		bindScreenAdapter.setList(bindScreenDevices);
		bindScreenListView.setAdapter(bindScreenAdapter);
		if (MainLogic.getIns().getScreenDevices().size() == 0) {
			this.findViewById(R.id.kongqizhanshicenter).setVisibility(View.GONE);
		} else {
			bindScreenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Multi mode takes screenId from the row, so stopTouYing later unbinds exactly
					// this screen.
					MainLogic.getIns().setMulti(true);
					tempScreenName = bindScreenDevices.get(position).getScreenName();
					tempScreenDesp = bindScreenDevices.get(position).getScreenDesp();
					// The screen name stands in as the in-side label for the confirm dialog.
					tempNicknameIn = tempScreenName;
					screenId = bindScreenDevices.get(position).getScreenId();
					temScreenNum = bindScreenDevices.get(position).getCountBindDevices();
					tyRlayout2.mRightIn();
					title.setText(R.string.touyingshezhi);
					textTip1.setVisibility(View.VISIBLE);
					enter = 1;
					updateView();
				}
			});
		}
		tyRlayout1.setOnClickListener(this);
		// 第二层
		tyRlayout2 = (BaseRelativeLayout) findViewById(R.id.ty_rlayout_2);
		textTip1 = (TextView) findViewById(R.id.ty_tip_1);
		tyRlayout2.setOnClickListener(this);
		// 第三层
		tyRlayout3 = (BaseRelativeLayout) findViewById(R.id.ty_rlayout_3);
		layoutFromQx = (LinearLayout) findViewById(R.id.text_from_qixiang_layout);
		multiScreenInfo = (LinearLayout) findViewById(R.id.multi_screen_info);
		textFromQxGou = (ImageView) findViewById(R.id.text_from_qixiang_gou);
		listView = (ListView) findViewById(R.id.list_view_id);
		multiScreenName = (EditText) findViewById(R.id.multi_screen_name);
		multiScreenDescription = (EditText) findViewById(R.id.multi_screen_description);
		layoutFromQx.setOnClickListener(this);
		tyRlayout3.setOnClickListener(this);
		selectAdapter = new BindSelectAdapter(this, listView);
		selectAdapter.setList(devices);
		listView.setAdapter(selectAdapter);
		// Multiple checks and editable name/description fields are enabled only when multi mode
		// was already set and the activity was opened with a screen id.
		if (MainLogic.getIns().isMulti() && enter == 2) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			multiScreenInfo.setVisibility(View.VISIBLE);
			multiScreenName.setFocusableInTouchMode(true);
			multiScreenDescription.setFocusableInTouchMode(true);
			multiScreenName.setFocusable(true);
			multiScreenDescription.setFocusable(true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The default-source row is visible only when the picker was opened from
				// rlayout_out, so its visibility tells which side this tap selects.
				if (layoutFromQx.getVisibility() == View.VISIBLE) {
					textFromQxGou.setVisibility(View.INVISIBLE);
					tempDeviceIdOut = devices.get(position).getDeviceId();
					tempProductIdOut = devices.get(position).getProductId();
					tempNicknameOut = devices.get(position).getNickName();
					// An empty nickname falls back to getProductNameCn.
					if (StringUtil.isStringEmpty(tempNicknameOut)) {
						tempNicknameOut = devices.get(position).getProductNameCn();
					}
				} else {
					tempDeviceIdIn = devices.get(position).getDeviceId();
					tempProductIdIn = devices.get(position).getProductId();
					tempNicknameIn = devices.get(position).getNickName();
					tempSn = devices.get(position).getSn();
					if (StringUtil.isStringEmpty(tempNicknameIn)) {
						tempNicknameIn = devices.get(position).getProductNameCn();
					}
					// Put errors are swallowed, so location may be left partly filled.
					try {
						location.put("province", devices.get(position).getProvince());
						location.put("city", devices.get(position).getCity());
						location.put("street", devices.get(position).getStreet());
						location.put("lat", devices.get(position).getLat());
						location.put("long", devices.get(position).getLon());
					} catch (Exception e) {
					}
				}
				// The adapter gets both ids so it can mark the picked rows.
				selectAdapter.setTempDeviceIdIn(tempDeviceIdIn);
				selectAdapter.setTempDeviceIdOut(tempDeviceIdOut);
				selectAdapter.notifyDataSetChanged();
			}
		});
		// Opening with a screen id goes straight to panel 2 without the tip.
		if (!StringUtil.isStringEmpty(screenId)) {
			tyRlayout1.setVisibility(View.GONE);
			tyRlayout2.setVisibility(View.VISIBLE);
			tyRlayout3.setVisibility(View.GONE);
			textTip1.setVisibility(View.GONE);
		} else {
			tyRlayout1.setVisibility(View.VISIBLE);
			tyRlayout2.setVisibility(View.GONE);
			tyRlayout3.setVisibility(View.GONE);
		}
		// The progress dialog stays up until case 1702 or 1703 dismisses it.
		showProgressDialog(null);
		MRequestUtil.reqTouYingGetBindDevice(this);
		updateView();
	}

	/**
	 * Sets button visibility, button text, text colours and labels from screenId, enter, multi
	 * mode and MainLogic's lists. Example: screenId "s1", enter 2, no bindings gives a visible
	 * start button reading kaishitouying with black texts; any bindings change the text to
	 * zengjiatouying and the texts to grey.
	 */
	private void updateView() {
		// Unless the activity was opened on a screen id and no bind row has been tapped since,
		// only the end button is offered.
		if (StringUtil.isStringEmpty(screenId) || enter != 2) {
			btnStart.setVisibility(View.GONE);
			btnEnd.setVisibility(View.VISIBLE);
			if (MainLogic.getIns().getTouYingDevices() != null && MainLogic.getIns().getScreenDevices() != null) {
				btnStart.setText(R.string.quxiaotouying);
				textIn.setTextColor(Color.parseColor("#808080"));
				textOut.setTextColor(Color.parseColor("#808080"));
			}
			if (MainLogic.getIns().getTouYingDevices().size() != 0 && MainLogic.getIns().getScreenDevices().size() != 0) {
				btnStart.setText(R.string.quxiaotouying);
				textIn.setTextColor(Color.parseColor("#808080"));
				textOut.setTextColor(Color.parseColor("#808080"));
			}
		} else {
			btnStart.setVisibility(View.VISIBLE);
			btnEnd.setVisibility(View.GONE);
			if (MainLogic.getIns().getTouYingDevices() != null && MainLogic.getIns().getTouYingDevices().size() != 0) {
				btnStart.setText(R.string.zengjiatouying);
				textTip1.setVisibility(View.VISIBLE);
				textIn.setTextColor(Color.parseColor("#808080"));
				textOut.setTextColor(Color.parseColor("#808080"));
			} else {
				btnStart.setText(R.string.kaishitouying);
				textTip1.setVisibility(View.GONE);
				textIn.setTextColor(Color.parseColor("#000000"));
				textOut.setTextColor(Color.parseColor("#000000"));
			}
		}

		// Single mode shows the nickname; multi mode after a row tap shows the bound count with a
		// fixed suffix and makes the name/description fields read-only.
		if (!StringUtil.isStringEmpty(tempNicknameIn) && !MainLogic.getIns().isMulti()) {
			multiScreenInfo.setVisibility(View.GONE);
			textIn.setText(tempNicknameIn);
		} else {
			if (MainLogic.getIns().isMulti() && enter == 1) {
				// temScreenNum comes from the tapped row's getCountBindDevices.
				textIn.setText(temScreenNum + "\u9359\u62cc\ue195\u6fb6\ufffd");
				multiScreenInfo.setVisibility(View.VISIBLE);
				multiScreenName.setText(tempScreenName);
				multiScreenDescription.setText(tempScreenDesp);
				multiScreenName.setTextColor(Color.parseColor("#808080"));
				multiScreenDescription.setTextColor(Color.parseColor("#808080"));
				multiScreenName.setFocusableInTouchMode(false);
				multiScreenDescription.setFocusableInTouchMode(false);
				multiScreenName.setFocusable(false);
				multiScreenDescription.setFocusable(false);
			} else {
				textIn.setText("");
			}
		}
		// With no out selection the label falls back to the default-source string.
		if (!StringUtil.isStringEmpty(tempNicknameOut)) {
			textOut.setText(tempNicknameOut);
		} else {
			textOut.setText(R.string.qixiangju);
		}
		
		// Adapters are refreshed only when MainLogic's matching list has entries.
		if (MainLogic.getIns().getTouYingDevices().size() != 0) {
			bindAdapter.notifyDataSetChanged();
		}
		if (MainLogic.getIns().getScreenDevices().size() != 0) {
			bindScreenAdapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Groups MainLogic's binding entries by in-device id into bindDevices, each row carrying its
	 * entry count, then copies the screen list as is.
	 */
	private void refreshTouYingData() {
		int bindingCount = MainLogic.getIns().getTouYingDevices().size();
		// The map serves as a set of distinct ids; HashMap iteration order is unspecified, so row
		// order can differ from MainLogic's order.
		Map<String, String> mapId = new HashMap<String, String>();
		for (int i = 0; i < bindingCount; i++) {
			mapId.put(MainLogic.getIns().getTouYingDevices().get(i).getDeviceIdIn(), MainLogic.getIns().getTouYingDevices().get(i).getDeviceIdIn());
		}
		bindDevices.clear();
		Set<String> keySet = mapId.keySet();
		for (String key : keySet) {
			boolean isHasBindOut = false;// 是否已绑定外部设备
			TouYingInfo tempInfo = null;
			int count = 0;
			// The representative is the latest matching entry up to and including the first one
			// with an out id. Trace: entries for A with out ids "", "X", "Y" give i0 no out, i1
			// taken with the flag set, i2 skipped; row A is the "X" entry with count 3.
			for (int i = 0; i < bindingCount; i++) {
				if (key.equals(MainLogic.getIns().getTouYingDevices().get(i).getDeviceIdIn())) {
					count++;
					if (!isHasBindOut) {
						tempInfo = MainLogic.getIns().getTouYingDevices().get(i);
						if (!StringUtil.isStringEmpty(MainLogic.getIns().getTouYingDevices().get(i).getDeviceIdOut())) {
							isHasBindOut = true;
						}
					}
				}
			}
			// tempInfo is non-null here because every key came from an entry in the same list.
			tempInfo.setCount(count);
			countMap.put(key, count);
			bindDevices.add(tempInfo);
		}
		if (bindingCount != 0) {
			bindAdapter.notifyDataSetChanged();
		}
		bindScreenDevices.clear();
		int screenCount = MainLogic.getIns().getScreenDevices().size();
		for (int i = 0; i < screenCount; i++) {
			bindScreenDevices.add(MainLogic.getIns().getScreenDevices().get(i));
		}
		if (screenCount != 0) {
			bindScreenAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			back();
			break;
		// Confirms the picker only when the side being picked has a selection; otherwise it
		// returns and the picker stays open.
		case R.id.ok_id:
			if (layoutFromQx.getVisibility() == View.VISIBLE) {
				if (StringUtil.isStringEmpty(tempDeviceIdOut)) {
					return;
				}
				textOut.setText(tempNicknameOut);
			} else {
				if (StringUtil.isStringEmpty(tempDeviceIdIn)) {
					return;
				}
				if (MainLogic.getIns().isMulti()) {
					// Multi mode shows the number of checked rows plus the same fixed suffix used
					// in updateView.
					textIn.setText(listView.getCheckedItemCount() + "\u9359\u62cc\ue195\u6fb6\ufffd");
				} else {
					textIn.setText(tempNicknameIn);
				}
			}
			// Closes the picker and hides ok and the default-source row, so the next picker
			// opening starts on the in side unless rlayout_out shows it again.
			tyRlayout3.mRightOut();
			textOk.setVisibility(View.GONE);
			layoutFromQx.setVisibility(View.GONE);
			title.setText(R.string.touyingshezhi);
			break;
		case R.id.btn_start:
			startTouYing();
			break;
		case R.id.btn_end:
			showCancleTip(v);
			break;
		case R.id.rlayout_in:
			// Once the end button shows the quxiaotouying text, both in and out selection are
			// locked.
			if (btnEnd.getVisibility() == View.VISIBLE && getString(R.string.quxiaotouying).equals(btnEnd.getText().toString())) {
				return;
			}
			if (devices.size() == 0) {
				showMToast(getString(R.string.touying_tip_7));
				return;
			}
			// Puts the adapter in in-side mode and hides the default-source row, which the picker
			// click handler reads to pick the side.
			selectAdapter.setIn(true);
			layoutFromQx.setVisibility(View.GONE);
			textFromQxGou.setVisibility(View.GONE);
			tyRlayout3.mRightIn();
			textOk.setVisibility(View.VISIBLE);
			title.setText(R.string.xuanzeshinei);
			selectAdapter.setTempDeviceIdIn(tempDeviceIdIn);
			selectAdapter.notifyDataSetChanged();
			break;
		case R.id.rlayout_out:
			if (btnEnd.getVisibility() == View.VISIBLE && getString(R.string.quxiaotouying).equals(btnEnd.getText().toString())) {
				return;
			}
			// The check mark on the default-source row shows when no out device is chosen.
			if (StringUtil.isStringEmpty(tempDeviceIdOut)) {
				textFromQxGou.setVisibility(View.VISIBLE);
			} else {
				textFromQxGou.setVisibility(View.INVISIBLE);
			}
			selectAdapter.setIn(false);
			layoutFromQx.setVisibility(View.VISIBLE);
			tyRlayout3.mRightIn();
			textOk.setVisibility(View.VISIBLE);
			title.setText(R.string.xuanzeshiwai);
			selectAdapter.setTempDeviceIdOut(tempDeviceIdOut);
			selectAdapter.notifyDataSetChanged();
			break;
		case R.id.text_from_qixiang_layout:
			// Choosing the default source clears the out selection, so startTouYing sends no
			// "outside".
			textOut.setText(R.string.qixiangju);
			textFromQxGou.setVisibility(View.VISIBLE);
			tempDeviceIdOut = "";
			tempProductIdOut = "";
			tempNicknameOut = "";
			selectAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * Undoes one step. In the picker it clears the side being picked and slides out; on panel 2
	 * with no screenId it returns to panel 1; otherwise it closes the activity.
	 */
	private void back() {
		if (tyRlayout3.getVisibility() == View.VISIBLE) {
			if (layoutFromQx.getVisibility() == View.VISIBLE) {
				tempDeviceIdOut = "";
				tempProductIdOut = "";
				tempNicknameOut = "";
				tempSn = "";
			} else {
				tempDeviceIdIn = "";
				tempProductIdIn = "";
				tempNicknameIn = "";
				tempSn = "";
			}
			tyRlayout3.mRightOut();
			textOk.setVisibility(View.GONE);
			title.setText(R.string.touyingshezhi);
			layoutFromQx.setVisibility(View.GONE);
		} else if (tyRlayout2.getVisibility() == View.VISIBLE && StringUtil.isStringEmpty(screenId)) {
			tyRlayout1.setVisibility(View.VISIBLE);
			tyRlayout2.setVisibility(View.GONE);
			title.setText(R.string.touyingshebeiliebiao);
		} else {
			actZoomOut();
		}
	}

	/**
	 * Needs an in-device id first. Multi mode also needs a screen name and sends an "inside" array
	 * of checked picker rows with their own locations, plus telephone, screen_name and screen_desp
	 * at top level; single mode sends one "inside" object built from the temp fields and the
	 * shared location.
	 */
	private void startTouYing() {
		if (StringUtil.isStringEmpty(tempDeviceIdIn)) {
			showMToast(getString(R.string.touying_tip_10));
		} else {
			JSONObject json = new JSONObject();
			if (MainLogic.getIns().isMulti()) {
				if (StringUtil.isStringEmpty(multiScreenName.getText().toString())) {
					showMToast(getString(R.string.touying_tip_16));
					return;
				}
				JSONArray jsonArray = new JSONArray();
				try {
					// List positions index into devices, as in the picker click handler.
					for (int i = 0; i < listView.getCount(); i++) {
						if (listView.isItemChecked(i)) {
							JSONObject inside = new JSONObject();
							JSONObject location = new JSONObject();
							inside.put("product_id", devices.get(i).getProductId());
							inside.put("device_id", devices.get(i).getDeviceId());
							inside.put("nickname", devices.get(i).getNickName());
							inside.put("sn", devices.get(i).getSn());
							location.put("province", devices.get(i).getProvince());
							location.put("city", devices.get(i).getCity());
							location.put("street", devices.get(i).getStreet());
							location.put("lat", devices.get(i).getLat());
							location.put("long", devices.get(i).getLon());
							inside.put("location", location);
							jsonArray.put(inside);
						}
					}
					json.put("inside", jsonArray);
					// "outside" is added only when an out device was chosen.
					if (!StringUtil.isStringEmpty(tempDeviceIdOut)) {
						JSONObject outside = new JSONObject();
						outside.put("product_id", tempProductIdOut);
						outside.put("device_id", tempDeviceIdOut);
						outside.put("nickname", tempNicknameOut);
						json.put("outside", outside);
					}
					json.put("telephone", ConfigApp.getTelephone());
					json.put("screen_name", multiScreenName.getText().toString());
					json.put("screen_desp", multiScreenDescription.getText().toString());
					// The name and description fields are locked and greyed once the body is
					// built.
					multiScreenDescription.setFocusableInTouchMode(false);
					multiScreenName.setFocusableInTouchMode(false);
					multiScreenName.setFocusable(false);
					multiScreenDescription.setFocusable(false);
					multiScreenName.setTextColor(Color.parseColor("#808080"));
					multiScreenDescription.setTextColor(Color.parseColor("#808080"));

				} catch (Exception e) {
				}
			} else {
				// Any put error is swallowed and the partly built json is still sent.
				try {
					JSONObject inside = new JSONObject();
					inside.put("product_id", tempProductIdIn);
					inside.put("device_id", tempDeviceIdIn);
					inside.put("nickname", tempNicknameIn);
					inside.put("sn", tempSn);
					inside.put("telephone", ConfigApp.getTelephone());
					inside.put("location", location);
					json.put("inside", inside);
					if (!StringUtil.isStringEmpty(tempDeviceIdOut)) {
						JSONObject outside = new JSONObject();
						outside.put("product_id", tempProductIdOut);
						outside.put("device_id", tempDeviceIdOut);
						outside.put("nickname", tempNicknameOut);
						json.put("outside", outside);
					}
				} catch (Exception e) {
				}
			}
			showProgressDialog(null);
			// The request takes ConfigApp.getScreenId, not this activity's screenId field.
			MRequestUtil.reqTouYingBindDevice(this, ConfigApp.getScreenId(), json.toString());
			MainLogic.getIns().addSchoolScreen();
		}
	}

	/**
	 * Builds a comma-separated list of screen ids to unbind: the screenId field if set, else the
	 * only binding's id, else every binding whose in id equals tempDeviceIdIn. Example: bindings
	 * (A,s1),(B,s2),(A,s3) with A selected give "s1,s3"; an empty result closes the activity with
	 * no request.
	 */
	private void stopTouYing() {
		MainLogic.getIns().addSchoolScreen();
		int size = MainLogic.getIns().getTouYingDevices().size();
		StringBuffer sb = new StringBuffer();
		if (!StringUtil.isStringEmpty(screenId)) {
			sb.append(screenId);
		} else if (size == 1) {
			sb.append(MainLogic.getIns().getTouYingDevices().get(0).getScreenId());
		} else if (size > 1) {
			for (int i = 0; i < size; i++) {
				if (!StringUtil.isStringEmpty(tempDeviceIdIn) && tempDeviceIdIn.equals(MainLogic.getIns().getTouYingDevices().get(i).getDeviceIdIn())) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(MainLogic.getIns().getTouYingDevices().get(i).getScreenId());
				}
			}
		}
		if (!StringUtil.isStringEmpty(sb.toString())) {
			showProgressDialog(null);
			MRequestUtil.reqTouYingUnbindDevice(this, sb.toString());
			// The school screen count is reset to 0 only when an unbind request is sent.
			MainLogic.getIns().setNumSchoolScreens(0);
		} else {
			actZoomOut();
		}
	}

	/**
	 * The hardware back key goes through the same panel unwinding as the on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Empties the bind, screen and picker lists held by this activity.
	 */
	@Override
	public void clearData() {
		bindDevices.clear();
		bindScreenDevices.clear();
		devices.clear();
	}

	/**
	 * The dialog title depends on whether a screen id is set and on multi mode; with no screen id
	 * it formats touying_tip_5 with tempNicknameIn. OK dismisses and then runs stopTouYing, while
	 * cancel only dismisses.
	 */
	private void showCancleTip(View view) {
		final MyPopupMenu popup = new MyPopupMenu(this, 5, view);
		if (!StringUtil.isStringEmpty(screenId)) {
			if (MainLogic.getIns().isMulti()) {
				popup.setTitle(getString(R.string.touying_tip_15));
			} else {
				popup.setTitle(getString(R.string.touying_tip_6));
			}
		} else {
			popup.setTitle(String.format(getString(R.string.touying_tip_5), tempNicknameIn));
		}
		popup.setOkText(getString(R.string.queding));
		popup.setCancelText(getString(R.string.quxiao));
		popup.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				stopTouYing();
			}
		});
		popup.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}
}
