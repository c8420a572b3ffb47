/*
 * Manages who may use the current device: it lists the device's members, lets a member be deleted
 * or handed the admin role, sets the device access level, and adds members from phone contacts,
 * optionally with an SMS invite. Panels rlayout2 to rlayout6 share one layout and slide in over
 * each other, and doback closes the topmost one. Replies to MRequestUtil calls arrive as handler
 * messages in baseHandleMessage, which refreshes views through updateView. The users and
 * phoneUsers lists are handed to the two adapters, and curUser is set only by a contact's add
 * click, before the panel-5 and panel-6 actions use it.
 */
package com.mx.elvovel;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.elvovel.adapter.PhoneAdapter;
import com.mx.elvovel.adapter.PowerAdapter;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.logic.NextLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.mx.elvovel.widget.MyPopupMenu;
import com.mx.elvovel.widget.PowerPopupMenu;
import com.mx.elvovel.widget.SwipeDelListView;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

public class PowerActivity extends BaseActivity {
	
	/**
	 * Selectors for updateView; TYPE_SYN_PHONE_USER finishes by running the TYPE_UPDATE_PHONE_USER
	 * branch.
	 */
	private static final int TYPE_USER_LIST = 0;
	private static final int TYPE_DELETE_USER = 1;		
	
	private static final int TYPE_SYN_PHONE_USER = 3;
	private static final int TYPE_UPDATE_PHONE_USER = 4;


	private BaseRelativeLayout rlayout2;
	private BaseRelativeLayout rlayout3;
	private BaseRelativeLayout rlayout4;
	private BaseRelativeLayout rlayout5;
	private BaseRelativeLayout rlayout6;
	private TextView title;
	private TextView r6Text1;
	private EditText r6Edit1;
	private MyReceiver receiver;

	private ImageView r2Img1;
	private ImageView r2Img2;
	private ImageView r2Img3;
	private EditText r4Edit;
	private TextView r5Text1;
	private TextView r5Text2;
	private SwipeDelListView listView;
	private ListView  r4ListView;
	private PhoneAdapter phoneAdapter;
	private TextView backText;
	/**
	 * Members of the current device, minus the signed-in phone (addSelf removes it); row positions
	 * from sAdapter index this list.
	 */
	private List<User> users = new ArrayList<User>();
	/**
	 * Contacts read from the phone, sorted by DataHandle.sortPhoneUsers; clearData sets it to
	 * null, and every reader checks for that first.
	 */
	private List<User> phoneUsers = new ArrayList<User>();
	private PowerAdapter sAdapter;
	/**
	 * Access level last chosen on panel 2 ("guest" or "user"), stored via DataHandle.updateAccess
	 * when handler message 1054 arrives.
	 */
	private String curAccess;
	/**
	 * Contact picked through the phone adapter's add click; the panel-5 and panel-6 actions and
	 * handler message 1053 read it.
	 */
	private User curUser;
	/**
	 * Header row above the member list; addSelf shows the signed-in phone and nickname in it.
	 */
	private View headView;
	private ImageView topAddImg;
	
	@Override
	public void init() {
		setContentView(R.layout.power_layout);
		initData();
		initComp();
	}
	
	/**
	 * On Android 6.0 and later, asks AndPermission for READ_CONTACTS under request code 112; older
	 * versions grant it at install.
	 */
	private void initPermission(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			AndPermission.with(this)
			.requestCode(112)
			.permission(
					Manifest.permission.READ_CONTACTS)
					.send();
		}
	}

	@Override
	public void baseHandleMessage(Message msg) {
		switch (msg.what) {		
		case 1020:			
			dismissProgress();
			updateView(TYPE_USER_LIST);
			break;
		case 1052:
			MRequestUtil.reqDeviceList(this);
			actZoomOut();
			break;
		case 1053:
			dismissProgress();
			// Only a contact whose role is "user" gets panel 5 closed here; other roles stay on
			// the invite panel opened in onClick.
			if("user".equals(curUser.getRole())){
				if(rlayout5.getVisibility() == View.VISIBLE){
					doback();
				}
			}
			MRequestUtil.reqDeviceList(this);
			break;
		case 1054:			
			dismissProgress();
			showMToast(getString(R.string.caozuochenggong));
			// Closes the access panel only if it is still open, so a late reply does not pop
			// another panel.
			if(rlayout2.getVisibility() == View.VISIBLE){
				doback();
			}
			DataHandle.updateAccess(curAccess);
			break;
		case 1056:
			dismissProgress();
			updateView(TYPE_SYN_PHONE_USER);
			break;
		case 1057:
			dismissProgress();
			updateView(TYPE_DELETE_USER);
			MRequestUtil.reqDeviceList(this);
			break;
		default:
			break;
		}
	}		
	
	private void initData() {
		// Without device info there is nothing to list, so the screen closes.
		if(MainLogic.getIns().getDeviceInfo() == null){
			this.finish();
		}else{			
			// Starts with an empty registered-contacts list; contactsAdd or a sync reply fills it
			// before TYPE_SYN_PHONE_USER compares against it.
			NextLogic.getIns().setUserReged(new ArrayList<User>());
			List<User> list = DataHandle.getUserByDevice(MainLogic.getIns().getDeviceInfo().getProductId(), MainLogic.getIns().getDeviceInfo().getDeviceId());
			if(list != null){
				users.clear();
				users.addAll(list);
			}
			// Contacts are read off the UI thread, and only with READ_CONTACTS, which the More panel
			// asks for (without it the read throws). The list the adapter shows is filled on the UI
			// thread; phoneUsers can be set to null by clearData() before that runs, hence the check.
			new Thread(new Runnable() {
				@Override
				public void run() {					
					if(!AndPermission.hasPermission(PowerActivity.this, Manifest.permission.READ_CONTACTS)){
						return;
					}
					final List<User> list = DataHandle.getContacts(PowerActivity.this);
					DataHandle.sortPhoneUsers(list);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(phoneUsers != null){
								phoneUsers.clear();
								phoneUsers.addAll(list);
								phoneAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}).start();
			// Listens for the member-list update broadcast; clearData undoes this.
			register();
		}
	}
	
	private void initComp(){
		
		title = (TextView) findViewById(R.id.title);
		topAddImg = (ImageView) findViewById(R.id.top_add_img);
		topAddImg.setOnClickListener(this);
		
		backText = (TextView) findViewById(R.id.back_id);
		backText.setOnClickListener(this);
		findViewById(R.id.power_r1_r1).setOnClickListener(this);
		findViewById(R.id.power_r1_r2).setOnClickListener(this);
		
		rlayout3 = (BaseRelativeLayout) findViewById(R.id.power_rlayout_3);
		rlayout3.findViewById(R.id.head_layout).setOnClickListener(this);
		rlayout3.setOnClickListener(this);
		listView = (SwipeDelListView) findViewById(R.id.power_listview_id);	
		// sAdapter gets the same users list, so refilling users and calling notifyDataSetChanged
		// is enough to redraw it.
		sAdapter = new PowerAdapter(this,users);
		sAdapter.setList(users);
		headView = findViewById(R.id.head_layout);
		listView.setAdapter(sAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row only collapses a swiped-open row; delete and transfer come from
				// the row's right-side buttons.
				if(listView.isShown()){
					listView.handHideRight(view);
				}

			}
		});
		sAdapter.setOnRightItemClickListener(new PowerAdapter.onRightItemClickListener() {  
	        @Override  
	        public void onRightItemClick(View v, int position ,int type) {  
	            if(type == 1){//for delete
	            	showDialogDel(users.get(position));
	            }
	            else if(type == 2){/// for admin
	            	showDialogTrans(users.get(position));
	            }
	        }  
	    });  
		
		
		rlayout2 = (BaseRelativeLayout) findViewById(R.id.power_rlayout_2);
		r2Img1 = (ImageView) rlayout2.findViewById(R.id.power_r2_img1);
		r2Img2 = (ImageView) rlayout2.findViewById(R.id.power_r2_img2);
		r2Img3 = (ImageView) rlayout2.findViewById(R.id.power_r2_img3);
		rlayout2.setOnClickListener(this);
		rlayout2.findViewById(R.id.power_r2_r1).setOnClickListener(this);
		rlayout2.findViewById(R.id.power_r2_r2).setOnClickListener(this);
		rlayout2.findViewById(R.id.power_r2_r3).setOnClickListener(this);
		
		rlayout4 = (BaseRelativeLayout) findViewById(R.id.power_rlayout_4);
		rlayout4.setOnClickListener(this);//for all item empty.
		phoneAdapter = new PhoneAdapter(this);
		r4ListView = (ListView) findViewById(R.id.power_r4_listview_id);
		// The contacts adapter starts out showing phoneUsers; the search watcher below swaps in a
		// filtered list.
		phoneAdapter.setUsers(phoneUsers);
		r4ListView.setAdapter(phoneAdapter);
		r4Edit = (EditText) findViewById(R.id.power_r4_edit1);
		r4Edit.addTextChangedListener(new TextWatcher(){  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before,  
                    int count) {  
            }  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count,  
                    int after) {  
            }  
            @Override  
            public void afterTextChanged(Editable s) {  
            	// Filters the full phoneUsers list, not the list now shown, so deleting characters
            	// widens the match again. Clearing the text in doback also runs this.
            	List<User> list = DataHandle.searchPhoneUser(phoneUsers, s.toString());
            	phoneAdapter.setUsers(list);
            	phoneAdapter.notifyDataSetChanged();
            }  
        });
		r4ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		phoneAdapter.setOnAddClickListener(new PhoneAdapter.onAddClickListener() {
			@Override
			public void onAddClick(User info) {
				// Hides the keyboard left open by the search box, then slides panel 5 in over the
				// contacts panel with the picked contact's nickname and phone.
				LayoutUtil.hideSoftInputBoard(PowerActivity.this, r4Edit);
				title.setText(R.string.tianjiajiatingchengyuan);
				rlayout5.setVisibility(View.VISIBLE);
				topAddImg.setVisibility(View.INVISIBLE);
				rlayout5.mRightIn();
				curUser = info;
				r5Text1.setText(info.getNickName());
				r5Text2.setText(info.getTelePhone());
			}
		});
		
		rlayout5 = (BaseRelativeLayout) findViewById(R.id.power_rlayout_5);
		r5Text1 = (TextView) rlayout5.findViewById(R.id.power_r5_text1);
		r5Text2 = (TextView) rlayout5.findViewById(R.id.power_r5_text2);
		rlayout5.findViewById(R.id.power_r5_btn1).setOnClickListener(this);
		rlayout5.findViewById(R.id.power_r5_btn2).setOnClickListener(this);
		rlayout5.setOnClickListener(this);
		
		rlayout6 = (BaseRelativeLayout) findViewById(R.id.power_rlayout_6);
		r6Text1 = (TextView) rlayout6.findViewById(R.id.power_r6_text1);
		
		r6Edit1 = (EditText) rlayout6.findViewById(R.id.power_r6_edit1);
		rlayout6.findViewById(R.id.power_r6_btn1).setOnClickListener(this);	
		rlayout6.setOnClickListener(this);
		
		// Fills the member list once the views exist.
		updateView(TYPE_USER_LIST);
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.back_id:
			doback();
			break;
		case R.id.power_r5_btn1:
			doback();
			break;
		case R.id.power_r5_btn2:
			// The role check decides only whether the SMS invite panel opens; the add request with
			// role "user" is sent either way.
			if(!"user".equals(curUser.getRole())){
				title.setText(R.string.fasongyaoqingduanxin);
				rlayout6.setVisibility(View.VISIBLE);
				rlayout6.mRightIn();
				// Display name falls back from nickname to name to phone; with nickname and name
				// both empty the invite text uses the phone number.
				String name = curUser.getNickName();
				if(StringUtil.isStringEmpty(name)){
					name = curUser.getName();
				}
				if(StringUtil.isStringEmpty(name)){
					name = curUser.getTelePhone();
				}
				r6Text1.setText(getString(R.string.yaoqing) + name + getString(R.string.chengweijiatingchengyuan));
			}
			showProgressDialog(null);
			MRequestUtil.reqFamilyAdd(curUser.getTelePhone(), "user", PowerActivity.this);
			break;	
		case R.id.top_add_img:			
			// The popup offers two ways to add a member: from phone contacts, or through
			// CardActivity with role "user", whose result comes back under request code 2001.
			final PowerPopupMenu popup = new PowerPopupMenu(this);
			popup.show(topAddImg);
			popup.setLayout1OnclickLisener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
				   contactsAdd(popup);
				}
			});
			popup.setLayout2OnclickLisener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					popup.dismiss();
					Intent intentCard = new Intent(PowerActivity.this, CardActivity.class);
					intentCard.putExtra("role", "user");
					intentCard.putExtra("tip", getString(R.string.card_tip_1));
					intentCard.putExtra("deviceinfo", MainLogic.getIns().getDeviceInfo());
					startActivityForResult(intentCard, 2001);
					PowerActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			break;
		case R.id.power_r1_r1:
			title.setText(R.string.fangwenquanxianshezhi);
			rlayout2.mRightIn();
			if(MainLogic.getIns().getDeviceInfo() != null){
				
				// Marks the current level with a tick: "user" ticks the third row; any other
				// value, including "guest", ticks the first.
				String access = MainLogic.getIns().getDeviceInfo().getAccess();
				if("user".equals(access)){
					r2Img1.setVisibility(View.INVISIBLE);
					r2Img2.setVisibility(View.INVISIBLE);
					r2Img3.setVisibility(View.VISIBLE);
				}else if("guest".equals(access)){
					r2Img1.setVisibility(View.VISIBLE);
					r2Img2.setVisibility(View.INVISIBLE);
					r2Img3.setVisibility(View.INVISIBLE);
				}else{
					r2Img1.setVisibility(View.VISIBLE);
					r2Img2.setVisibility(View.INVISIBLE);
					r2Img3.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case R.id.power_r1_r2:			
			title.setText(R.string.jiatingchengyuanliebiao);
			rlayout3.setVisibility(View.VISIBLE);
			topAddImg.setVisibility(View.VISIBLE);
			rlayout3.mRightIn();
			break;		
		case R.id.power_r2_r1:
			// The tick moves at once, before the server replies; curAccess keeps the choice until
			// message 1054 stores it.
			r2Img1.setVisibility(View.VISIBLE);
			r2Img2.setVisibility(View.INVISIBLE);
			r2Img3.setVisibility(View.INVISIBLE);
			curAccess = "guest";
			showProgressDialog(null);
			MRequestUtil.reqAccessSet("guest", PowerActivity.this);
			break;	
		case R.id.power_r2_r3:
			r2Img1.setVisibility(View.INVISIBLE);
			r2Img2.setVisibility(View.INVISIBLE);
			r2Img3.setVisibility(View.VISIBLE);
			curAccess = "user";
			showProgressDialog(null);
			MRequestUtil.reqAccessSet("user", PowerActivity.this);
			break;	
		case R.id.power_r6_btn1:
			// Sends the invite text to the picked contact, then hides panels 6 and 5 without
			// animation and returns to the contacts panel.
			DeviceUtil.sendSMS(curUser.getTelePhone(), r6Edit1.getText().toString(), PowerActivity.this);
			rlayout6.setVisibility(View.GONE);
			rlayout5.setVisibility(View.GONE);
			title.setText(R.string.shoujilianxiren);
			rlayout4.setVisibility(View.VISIBLE);
			topAddImg.setVisibility(View.INVISIBLE);
			rlayout4.mRightIn();
			break;
		default:
			break;
		}
	}
	
	
	
	private void updateView(int type){
		if(type == TYPE_USER_LIST){//for user list
			if(users != null){
				// The list is hidden while users is refilled and shown again after
				// notifyDataSetChanged, so a half-updated list is never drawn.
				listView.setVisibility(View.GONE);
				if(MainLogic.getIns().getDeviceInfo() == null){
					this.finish();					
				}else{
					List<User> list = DataHandle.getUserByDevice(MainLogic.getIns().getDeviceInfo().getProductId(), MainLogic.getIns().getDeviceInfo().getDeviceId());
					if(list != null){
						users.clear();
						users.addAll(list);
					}
					// Must follow the refill, since the refill puts the signed-in phone back into
					// users.
					addSelf();
					// Collapses any swiped-open row, whose position may no longer match the
					// refreshed data.
					if(listView.isShown()){
						listView.handHideRight();
					}
					sAdapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				}
			}
		}else if(type == TYPE_SYN_PHONE_USER){//contracts list is ok
			if(phoneUsers != null){
				DataHandle.compareUser(phoneUsers, NextLogic.getIns().getUserReged());// to update UserReged info from server.
				LogUtil.d("sort start");
				// Sorts again after compareUser has merged the registered-contact data.
				DataHandle.sortPhoneUsers(phoneUsers);
				LogUtil.d("sort end");
				updateView(TYPE_UPDATE_PHONE_USER);
			}
		}else if(type == TYPE_UPDATE_PHONE_USER){// update aft contract list search.
			r4ListView.setVisibility(View.GONE);
			phoneAdapter.notifyDataSetChanged();
			r4ListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Checks panels from the top of the stack down: panel 6 opens over panel 5, and panel 5 over
	 * panel 4, so a later check must never come before an earlier one. With no panel open, the
	 * activity itself closes.
	 */
	private void doback(){
		if(rlayout2.getVisibility() == View.VISIBLE){//is admison set.
			title.setText(R.string.quanxianguanli);
			rlayout2.mRightOut();
		}
		else if(rlayout6.getVisibility() == View.VISIBLE){/// tian jia ok
			LayoutUtil.hideSoftInputBoard(PowerActivity.this, rlayout6);
			title.setText(R.string.tianjiajiatingchengyuan);
			rlayout6.mRightOut();
		}
		else if(rlayout5.getVisibility() == View.VISIBLE){
			title.setText(R.string.jiatingchengyuanliebiao);
			rlayout5.mRightOut();
		}else if(rlayout4.getVisibility() == View.VISIBLE){
			LayoutUtil.hideSoftInputBoard(PowerActivity.this, rlayout4);
			topAddImg.setVisibility(View.VISIBLE);
			title.setText(R.string.jiatingchengyuanliebiao);
			rlayout4.mRightOut();
			// Clearing the search text runs the watcher again, so the adapter goes back to the
			// unfiltered contacts.
			r4Edit.setText("");
		}
		else if(rlayout3.getVisibility() == View.VISIBLE){
			topAddImg.setVisibility(View.GONE);
			title.setText(R.string.quanxianguanli);
			rlayout3.mRightOut();
			if(listView.isShown()){
				listView.handHideRight();
			}
		}
		else{
			actZoomOut();
		}
	}
	
	
	@Override  
	public void onBackPressed() {  
		// Back runs the same panel-by-panel close as the on-screen back button.
		doback();
	}
	
	private void addSelf(){
		// Removes at most the first member whose phone equals the signed-in phone; the break also
		// keeps the index within the shrunken list.
		synchronized(users){
			int size = users.size();
			User user = null;
			for(int i=0; i<size; i++){
				user = users.get(i);
				if(ConfigApp.getTelephone().equals(user.getTelePhone())){
					users.remove(i);
					break;
				}
			}
		}
		TextView text1 = (TextView) headView.findViewById(R.id.text1);
		TextView text2 = (TextView) headView.findViewById(R.id.text2);
		text2.setText(ConfigApp.getTelephone());
		// The nickname row is hidden when the nickname is empty, leaving only the phone number.
		if(StringUtil.isStringEmpty(ConfigApp.getNickName())){
			text1.setVisibility(View.GONE);
		}else{
			text1.setVisibility(View.VISIBLE);
			text1.setText(ConfigApp.getNickName());
		}
	}
	
	@Override
	public void clearData() {
		NextLogic.detroy();
		if(users != null){
			users.clear();
			users = null;
		}
		if(phoneUsers != null){
			phoneUsers.clear();
			phoneUsers = null;
		}
		unRegister();
	}
	
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the member-list update action is acted on; it reloads the member list.
			if (intent == null) {
				return ;
			}
			String action = intent.getAction();
			if ("com.mx.elvovel.updatenotify".equals(action)) {
				LogUtil.d("PowerActivity onReceive()");
				updateView(TYPE_USER_LIST);				
			}
		}
	}
	
	private void showDialogDel(final User user){
		final MyPopupMenu popup = new MyPopupMenu(this, MyPopupMenu.TYPE_FROM_POWER_MANAGER, findViewById(R.id.root));
		popup.setOkText(getString(R.string.shanchu));
		popup.setTitle(getString(R.string.quedingshanchuma));
		popup.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				// Delete shows a progress dialog until a handler message dismisses it; the
				// transfer below sends its request without one.
				showProgressDialog(null);
				MRequestUtil.reqPowerDelete(user.getUserId(), PowerActivity.this);				
			}
		});
		popup.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();	
			}
		});
	}
	private void showDialogTrans(final User user){
		final MyPopupMenu popup = new MyPopupMenu(this, MyPopupMenu.TYPE_FROM_POWER_MANAGER, findViewById(R.id.root));
		popup.setOkText(getString(R.string.zhuanrang));
		popup.setTitle(getString(R.string.quedingzhuanrangma));
		popup.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				MRequestUtil.reqTransAdminUser(user.getUserId(), PowerActivity.this);
							
			}
		});
		popup.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();	
			}
		});
	}
	
	private void register() {
		// A registration failure is only logged; the screen then simply gets no update broadcasts.
		try {
			receiver = new MyReceiver();
			IntentFilter filter = new IntentFilter("com.mx.elvovel.updatenotify");	
			registerReceiver(receiver, filter);
		} catch (Exception e) {
			LogUtil.e("register() e:" + e.toString());
		}
	}
	
	private void unRegister() {
		try {
			// receiver is null only if register never ran, as when device info was missing.
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			LogUtil.e("unRegister() e:" + e.toString());
		}		
	}
	
	private void contactsAdd(PowerPopupMenu popup){
		
		popup.dismiss();
		title.setText(R.string.shoujilianxiren);
		rlayout4.setVisibility(View.VISIBLE);
		topAddImg.setVisibility(View.INVISIBLE);
		rlayout4.mRightIn();

		// Shows whatever contacts are already loaded straight away, before the sync result comes
		// in.
		updateView(TYPE_UPDATE_PHONE_USER);
		// reuse the cached sync result if it is less than a week old
		if(System.currentTimeMillis() - ConfigApp.getTelePhoneSynTime() < (7 *24*60*60*1000) && ConfigApp.getTelePhoneSynTime() != 0){
			if(NextLogic.getIns().getUserReged() == null){
				NextLogic.getIns().setUserReged(new ArrayList<User>());
			}else{
				NextLogic.getIns().getUserReged().clear();
			}
			// The cached result holds records split by "|", each with fields split by ",". The -1
			// limit keeps empty trailing parts, so a record "id,phone," still has three fields.
			String[] records = ConfigApp.getTelePhoneSynResult().split("\\|",-1);
			int recordCount = records.length;
			for(int i = 0; i< recordCount ; i++){
				String[] fields = records[i].split("\\,", -1);
				int fieldCount = fields.length;
				User user = new User();
				// Records with fewer than two fields are skipped. "id,phone" sets only id and
				// phone; "id,phone,nick" also sets the nickname.
				if(fieldCount < 2)	continue;
				user.setUserId(fields[0]);
				if(fieldCount >= 3){
					user.setTelePhone(fields[1]);
					user.setNickName(fields[2]);
				}else{
					user.setTelePhone(fields[1]);
				}
				NextLogic.getIns().getUserReged().add(user);
			}		
			// Posting 1056 sends the cached result down the same path a server reply takes, ending
			// in the TYPE_SYN_PHONE_USER refresh.
			sendHandlerMessage(1056, null);
		}else{
			MRequestUtil.reqSynContacts(phoneUsers, PowerActivity.this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// After CardActivity returns, the device list is requested again, whatever the result
		// code.
		case 2001:
			MRequestUtil.reqDeviceList(this);
			break;		
		default:
			break;
		}
	}
}
