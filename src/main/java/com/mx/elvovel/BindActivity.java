/*
 * Lets the user pick a nearby device of one product type and bind it to their account, using
 * stacked panels over the base screen. On start it gives the product type to BindLogic, animates
 * the searching panel and starts a ticker thread that posts message 58 every third second. Each 58
 * sends a device query, and each 1036 reply redraws up to nine device slots from BindLogic's bind
 * list. Tapping a slot stops polling and opens the confirm panel, whose button sends the bind
 * request. The 1038 reply then opens the device screen or, when started with from "add", just
 * closes. The flag isOneSteping and the counter count are shared by the ticker thread and the UI
 * thread.
 */
package com.mx.elvovel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.logic.AirMadeLogic2;
import com.mx.elvovel.logic.BindLogic;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.FileUtils;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class BindActivity extends BaseActivity 
{
	private RelativeLayout bindRlayout2;//第二界面
	private RelativeLayout bindRlayout3;//第三页面
	private ImageView bind2Img2;//第二页面 星球图标
	private ImageView bind2Img3;//第二页面 阴影图标
	/**
	 * Nine slot views in display order, where index i shows entry i of BindLogic's bind list. The
	 * tag of each slot holds the DeviceInfo that a tap binds. clearData sets this list to null.
	 */
	private List<TextView> devs = new ArrayList<TextView>();
	private TextView dev1,dev2,dev3,dev4,dev5,dev6,dev7,dev8,dev9;
    private TextView bind3Text1,bind3Text2;//第三页面昵称1，sn2
	/**
	 * True while the ticker thread should keep looping; a slot tap, the back step from the confirm
	 * panel, the 60-second limit and clearData all set it false.
	 */
	private boolean isOneSteping;
	private static final int TYPE_0 = 0;
	private static final int TYPE_1 = 1;
	private static final int TYPE_2 = 2;
	private String curProductType;//purifier, new_air
	private DeviceInfo curDeviceInfo;
	/**
	 * Seconds counted by the ticker thread in the current round, reset to 0 when a round starts or
	 * ends.
	 */
	private int count;
	private Thread poller;
	/**
	 * Intent extra whose value "add" changes the bind request, what happens after binding, and
	 * which logic singletons are copied or destroyed.
	 */
	private String from;
	
    
	@Override
	public void init() 
	{
		setContentView(R.layout.device_bind);
		initData();
		initComp();
	}
	
	private void initData() 
	{
		curProductType = this.getIntent().getStringExtra("productType");
		BindLogic.getIns().setBindProductType(curProductType);
		from = this.getIntent().getStringExtra("from");
		BindLogic.getIns().findJhq();
	}

	private void initComp() 
	{
		findViewById(R.id.back_id).setOnClickListener(this);
		findViewById(R.id.back_id_2).setOnClickListener(this);
		findViewById(R.id.back_id_3).setOnClickListener(this);
		bindRlayout2 = (RelativeLayout) findViewById(R.id.bind_rlayout_2);
		bind2Img2 = (ImageView) findViewById(R.id.bind2_img2);
		bind2Img3 = (ImageView) findViewById(R.id.bind2_img3);
		bindRlayout2.setOnClickListener(this);
		//头像
		RoundImageView head = (RoundImageView)findViewById(R.id.bind2_img4);
		// Uses the cached head picture if it decodes, otherwise the default drawable.
		Bitmap bmp = FileUtils.getBitmapFromSdcard(this, "elvovel_temp.mx");
		if(bmp == null)
		{
			head.setImageResource(R.drawable.binding_img_5);
		}
		else
		{
		  head.setImageBitmap(bmp);
		}
		dev1 = (TextView)findViewById(R.id.bind_dev_head1);
		dev2 = (TextView)findViewById(R.id.bind_dev_head2);
		dev3= (TextView)findViewById(R.id.bind_dev_head3);
		dev4= (TextView)findViewById(R.id.bind_dev_head4);
		dev5 = (TextView)findViewById(R.id.bind_dev_head5);
		dev6= (TextView)findViewById(R.id.bind_dev_head6);
		dev7= (TextView)findViewById(R.id.bind_dev_head7);
		dev8 = (TextView)findViewById(R.id.bind_dev_head8);
		dev9 = (TextView)findViewById(R.id.bind_dev_head9);
		dev1.setOnClickListener(this);
		dev2.setOnClickListener(this);
		dev3.setOnClickListener(this);
		dev4.setOnClickListener(this);
		dev5.setOnClickListener(this);
		dev6.setOnClickListener(this);
		dev7.setOnClickListener(this);
		dev8.setOnClickListener(this);
		dev9.setOnClickListener(this);
		// Order here must match slot order, since updateView fills slot i from list entry i.
		devs.add(dev1);
		devs.add(dev2);
		devs.add(dev3);
		devs.add(dev4);
		devs.add(dev5);
		devs.add(dev6);
		devs.add(dev7);
		devs.add(dev8);
		devs.add(dev9);
		//page3
		bindRlayout3 = (RelativeLayout) findViewById(R.id.bind_rlayout_3);
		bind3Text1 = (TextView) bindRlayout3.findViewById(R.id.bang3_text1);
		bind3Text2 = (TextView) bindRlayout3.findViewById(R.id.bang3_text2);
		bindRlayout3.setOnClickListener(this);
		this.findViewById(R.id.bang3_btn_1).setOnClickListener(this);
		//page1
		updateView(TYPE_1);
		refreshDevicesByType();
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.back_id:
		case R.id.back_id_2:
		case R.id.back_id_3:
			doBack();
			break;
		//点击设备，进入绑定页面
		case R.id.bind_dev_head1:
		case R.id.bind_dev_head2:
		case R.id.bind_dev_head3:
		case R.id.bind_dev_head4:
		case R.id.bind_dev_head5:
		case R.id.bind_dev_head6:
		case R.id.bind_dev_head7:
		case R.id.bind_dev_head8:
		case R.id.bind_dev_head9:
			// The tag was set in updateView when a device filled this slot.
			DeviceInfo device = (DeviceInfo)v.getTag();
			toBind(device);
			break;
		//page3--1	
		case R.id.bang3_btn_1://确定
			// A device with no nickname is given one built from the user's nickname, the de string
			// and the Chinese product name; nickname A and product B give A, then de, then B.
			if(StringUtil.isStringEmpty(curDeviceInfo.getNickName()))
			{
				MRequestUtil.reqDeviceNickName(curDeviceInfo.getProductId(), curDeviceInfo.getDeviceId(), ConfigApp.getNickName()+this.getString(R.string.de)+curDeviceInfo.getProductNameCn(), this);
			}
			// In the add flow the bind also carries the device and product id that BindLogic
			// holds.
			if("add".equals(from))
			{
				MRequestUtil.reqBind(curDeviceInfo, this, BindLogic.getIns().getDeviceId(), BindLogic.getIns().getProductId());
				showProgressDialog(null);
			}
			else
			{
				MRequestUtil.reqBind(curDeviceInfo, this);
				showProgressDialog(null);
			}
			break;
		}
	}

	private void doBack() 
	{
		// Back first closes the confirm panel, and only a back with it hidden leaves the screen.
		// Clearing the flag here ends any ticker round still running.
		if (bindRlayout3.getVisibility() == View.VISIBLE) 
		{
			isOneSteping = false;
			bindRlayout3.setVisibility(View.GONE);
		} 
		else 
		{
			setResult(RESULT_OK);
			actZoomOut();
		}
	}

	/**
	 * TYPE_0 redraws the slots, TYPE_1 starts the searching animations, and TYPE_2 runs one
	 * polling tick.
	 */
	private void updateView(int type) 
	{
		if (type == TYPE_0) //刷新设备列表
		{
			// Each 1036 reply rebuilds the server list; the user's own devices it lacks are
			// appended (getJhq leaves out those already in it).
			BindLogic.getIns().getDeviceByBind().addAll(BindLogic.getIns().getJhq()); 
			int size = BindLogic.getIns().getDeviceByBind().size();
			for (int i = 0; i < size; i++) 
			{
				DeviceInfo devinfo = BindLogic.getIns().getDeviceByBind().get(i);
				// Only the first nine entries get a slot, and the loop stops at index 9. The label
				// falls back from nickname to Chinese product name, then serial number, then MAC
				// address.
				if(i < 9 && devs != null)
				{
					TextView tv = devs.get(i);
					tv.setTag(devinfo);
					tv.setVisibility(View.VISIBLE);
					if(!StringUtil.isStringEmpty(devinfo.getNickName()))
					{
						tv.setText(devinfo.getNickName());
					}
					else if(!StringUtil.isStringEmpty(devinfo.getProductNameCn()))
					{
						tv.setText(devinfo.getProductNameCn());
					}
					else if(!StringUtil.isStringEmpty(devinfo.getSn()))
					{
						tv.setText(devinfo.getSn());
					}
					else
					{
						tv.setText(devinfo.getMac());
					}
				}
				else
				{
					break;
				}
			}
		} 
		else if (type == TYPE_1) //初始界面显示   1自身界面
		{
			Animation ramo = AnimationUtils.loadAnimation(this,R.anim.loading_animation2);
			//星球全局
			bind2Img2.startAnimation(ramo);
			//阴影透明
			AlphaAnimation alp = new AlphaAnimation(1.0f,0.2f);
			// The shadow fades from 1.0 to 0.2 over 2.5 s and back; a repeat count of -1 makes it
			// run forever.
			alp.setDuration(2500);
			alp.setRepeatMode(AlphaAnimation.REVERSE);
			alp.setRepeatCount(-1);
			bind2Img3.startAnimation(alp);
		} 
		else if (type == TYPE_2)  //轮询设备，计数
		{
			// A query is sent on every tick, including the tick that ends the round.
			MRequestUtil.reqDevicesByType(curProductType, false, this);
			// Ticks arrive at counts 3, 6, 9 and so on. The tick at count 60 ends the round after
			// about 20 queries, stopping the ticker loop and both animations.
			if (count >= 60) //60s
			{
				count = 0;
				isOneSteping = false;
				bind2Img2.clearAnimation();
				bind2Img3.clearAnimation();
			}
		}
	}
	
	/**
	 * Picks one top icon for all nine slots by product type; any type other than new_air gets the
	 * purifier image.
	 */
	private void setIcon() 
	{
		this.getResources().getDrawable(R.drawable.icon_bind_ap);
		Drawable img = null;
		if("purifier".equals(curProductType))
		{
			img = this.getResources().getDrawable(R.drawable.air_dev_img_jh);
		}
		else if("new_air".equals(curProductType))
		{
			img = this.getResources().getDrawable(R.drawable.air_dev_img_xf);
		}
		else
		{
			img = this.getResources().getDrawable(R.drawable.air_dev_img_jh);
		}
		int size = devs.size();
		for(int i=0;i<size;i++)
		{
			TextView dev = devs.get(i);
			dev.setCompoundDrawablesWithIntrinsicBounds(null, img,null, null);
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Closes this screen on return once BindLogic reports exit.
		if(BindLogic.getIns().isExitBind())
		{
			this.finish();
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// In the add flow, the device and product id held by BindLogic are handed to MainLogic
		// each time the screen goes to the background.
		if("add".equals(from))
		{
			MainLogic.getIns().setDeviceId(BindLogic.getIns().getDeviceId());
			MainLogic.getIns().setProductId(BindLogic.getIns().getProductId());
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		doBack();
	}

	@Override
	public void baseHandleMessage(Message msg) 
	{
		switch(msg.what)
		{
		// Both replies bring back the searching panel with fresh animations and start a new
		// 60-second polling round.
		case 1028:
			dismissProgress();
			updateView(TYPE_1);
			bindRlayout2.setVisibility(View.VISIBLE);
			refreshDevicesByType();
			break;
		case 1035:
			dismissProgress();
			updateView(TYPE_1);
			bindRlayout2.setVisibility(View.VISIBLE);
			refreshDevicesByType();
			break;
		case 1036: //刷新设备列表
			updateView(TYPE_0);
			break;
			//begin绑定  接口返回
		case 1038:
			dismissProgress();
			showMToast(getString(R.string.bangdingchenggong));
			Intent intent = new Intent();
			// Only purifier and new_air have a device screen. Any other type breaks out of the
			// switch and leaves the confirm panel open.
			if("purifier".equals(curDeviceInfo.getProductType()))
			{
				intent.setClass(this, DeviceApActivity.class);
			}
			else if("new_air".equals(curDeviceInfo.getProductType()))
			{
				intent.setClass(this, DeviceXfActivity.class);
			}
			else
			{
				break;
			}
			if("add".equals(from))
			{
				this.finish();
			}
			else
			{
				intent.putExtra("deviceInfo", curDeviceInfo);
				// The nick extra carries the same built name requested in onClick, for devices
				// that had none.
				if(StringUtil.isStringEmpty(curDeviceInfo.getNickName())) intent.putExtra("nick", ConfigApp.getNickName()+this.getString(R.string.de)+curDeviceInfo.getProductNameCn());
				startActivity(intent);
				actZoomIn();
				bindRlayout3.setVisibility(View.GONE);
			}
			break;
		case 1039:
			dismissProgress();
			break;
		case 58://每3秒一次
			updateView(TYPE_2); 
			break; 
		}
	}
	
	@Override
	public void clearData() 
	{
		// Stops the ticker loop before the slot list goes away. AirMadeLogic2 is torn down only in
		// the add flow; BindLogic is torn down every time.
		isOneSteping = false;
		if(devs != null)
		{
			devs.clear();
			devs = null;
		}
		if("add".equals(from))
		{
		  AirMadeLogic2.destroy();
		}
		BindLogic.detroy();
	}
	
	/**
	 * Shows the confirm panel for the tapped device, labelled by nickname, Chinese product name or
	 * serial number, and stops polling and both animations.
	 */
	private void toBind(DeviceInfo device) 
	{
		this.curDeviceInfo = device;
		if(!StringUtil.isStringEmpty(device.getNickName()))
		{
			bind3Text1.setText(device.getNickName());
		}
		else if(!StringUtil.isStringEmpty(device.getProductNameCn()))
		{
			bind3Text1.setText(device.getProductNameCn());
		}
		else
		{
			bind3Text1.setText(device.getSn());
		}
		bind3Text2.setText(device.getSn());
		bindRlayout3.setVisibility(View.VISIBLE);
		isOneSteping = false;
		bind2Img2.clearAnimation();
		bind2Img3.clearAnimation();
	}

	private void refreshDevicesByType() 
	{
		// Set before the thread starts so that its loop runs; setting it false later ends the loop
		// at the next one-second check.
		isOneSteping = true;
		// Each polling round counts its own 60 seconds on one thread: the previous round's thread
		// is ended, even if it is still in its last sleep.
		if (poller != null)
		{
			poller.interrupt();
		}
		count = 0;
		// The bind list is emptied at the start of each round.
		BindLogic.getIns().getDeviceByBind().clear(); //用于显示
		poller = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					while (isOneSteping)
					{
						// An interrupt from the next round throws out of this sleep, and the empty
						// catch lets this thread end.
						Thread.sleep(1000);
						count++;
						// Every third second posts message 58, for example at counts 3, 6 and 9.
						if (count % 3 == 0) 
						{
							sendHandlerMessage(58, null);
						}
					}
				} 
				catch (Exception e) 
				{
				}
			}
		});
		poller.start();
	}
	
}
