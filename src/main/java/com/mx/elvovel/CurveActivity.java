/*
 * Shows a line chart of one reading type's history for a single day, stepping back and forward day
 * by day. The type, unit and title come from the starting intent; queryData asks
 * MRequestUtil.readHistorys for the day starting at local midnight minus countDay days and shows a
 * progress dialog. When message 1073 arrives, loadChart reads the result from NextLogic's history
 * map under curType, sets the Y range on the parent view and fills a newly sized MyChartView. The
 * compressed-view flag and the history map live in NextLogic and are shared with other code.
 */
package com.mx.elvovel;

import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.elvovel.bean.ChartItemInfo;
import com.mx.elvovel.bean.HistoryInfo;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.logic.NextLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.MyChartView;
import com.mx.elvovel.view.MyChartViewParent;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CurveActivity extends BaseActivity{
	
	
	private String curUnit; 
	private String curType;
	private String title;
	private LinearLayout chartContainer;
	private TextView timeText;
	private TextView textSuoLue;
	private HorizontalScrollView hScrollView;
	private ImageView btn1, btn2;
	private String[] week_arr;
	private static final long DAY_MILLS = 86400000l;
	/**
	 * Number of days back from today; it is never negative, because btn2, the only step that
	 * lowers it, is hidden once it reaches 0.
	 */
	private int countDay=0;
	
	@Override
	public void init() {
		setContentView(R.layout.curve_layout);
		initData();
		initComp();
	}

	@Override
	public void baseHandleMessage(Message msg) {
		switch(msg.what){
		/*
		 * 数据下載完成， 刷新界面
		 */
		case 1073:
			dismissProgress();
			updateView();
			break;
		// scroll the chart to its right end
		case 2001:
			hScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			break;
		}
	}

	public void initData() {
		week_arr = getResources().getStringArray(R.array.week_arr_2);
		curUnit=getIntent().getStringExtra("unit");
		curType=getIntent().getStringExtra("type");
		title= getIntent().getStringExtra("title");
		// Start from an empty history map so loadChart finds nothing for curType until a new query
		// fills it.
		NextLogic.getIns().setHistoryMap(new HashMap<String, HistoryInfo>());
		queryData();
	}

	private void initComp(){
		//title
		((TextView)findViewById(R.id.title)).setText(title);
		findViewById(R.id.back_id).setOnClickListener(this);
		textSuoLue = (TextView)findViewById(R.id.suolue_btn);
		textSuoLue.setOnClickListener(this);
		chartContainer = (LinearLayout)findViewById(R.id.chart_container_id);
		hScrollView = (HorizontalScrollView)findViewById(R.id.h_scrollview_id);
		timeText = (TextView)findViewById(R.id.cur_time);
		btn1 = (ImageView)findViewById(R.id.btn_1);
		btn2 = (ImageView)findViewById(R.id.btn_2);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn2.setVisibility(View.INVISIBLE);
		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		// countDay is widened to long before multiplying, so many days back cannot overflow an
		// int.
		long mills2 = c.getTimeInMillis()-countDay*DAY_MILLS;
		timeText.setText(StringUtil.getWeekDay(week_arr, c)+"\n"+String.valueOf(new Timestamp(mills2)).subSequence(0, 10));
	}
	
	public void updateView(){
		loadChart(curType, curUnit);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_id:
			actZoomOut();
			break;
		case R.id.btn_1:
			countDay++;
			if(countDay>0){
				btn2.setVisibility(View.VISIBLE);
			}
			// Each day step refetches from the server; the chart is redrawn only after message
			// 1073.
			queryData();
			break;
		case R.id.btn_2:
			countDay--;
			if(countDay==0){
				btn2.setVisibility(View.INVISIBLE);
			}
			queryData();
			break;
		case R.id.suolue_btn:
			// Toggling compressed mode only changes the label and the shared flag, then redraws
			// from the data already loaded without a new request.
			if(NextLogic.getIns().isSuoLueTu()){
				textSuoLue.setText(R.string.curve_tip_2);
				NextLogic.getIns().setSuoLueTu(false);
			}else{
				textSuoLue.setText(R.string.curve_tip_1);
				NextLogic.getIns().setSuoLueTu(true);
			}
			updateView();
			break;
		}
	}

	public void queryData() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		long mills2 = c.getTimeInMillis()-countDay*DAY_MILLS;
		showProgressDialog(null);
		MRequestUtil.readHistorys(this, curType ,mills2);
	}
	
	private void loadChart(String type, String unit) {
		ArrayList<ChartItemInfo> list = new ArrayList<ChartItemInfo>();
		// With no device info the method returns without resetting, so the previous chart and date
		// stay on screen.
		if(MainLogic.getIns().getDeviceInfo()==null)
			return;
		HistoryInfo info = NextLogic.getIns().getHistoryMap().get(curType);
		if (info == null) {
			resetView();
			return;
		}
		long[] times = info.getTimes();
		double[] datas = info.getDatas();
		if (datas == null || datas.length == 0 || times == null || times.length == 0) {
			resetView();
			return;
		}
		int tempCount = datas.length;
		if(tempCount==1){
			// Times are in seconds, so they are scaled to milliseconds; with two or more points
			// the date label comes from the second sample.
			long mills = times[0]*1000l;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis((mills));
			timeText.setText(StringUtil.getWeekDay(week_arr, c)+"\n"+String.valueOf(new Timestamp(mills)).subSequence(0, 10));
		}else if(tempCount>=2){
			long mills = times[1]*1000l;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis((mills));
			timeText.setText(StringUtil.getWeekDay(week_arr, c)+"\n"+String.valueOf(new Timestamp(mills)).subSequence(0, 10));
		}
		for (int i = 0; i < tempCount; i++) {
			list.add(new ChartItemInfo(getTimeStr(times[i]), datas[i]));
		}
		// 获取最大值和最小值
		int maxY = 0, minY = 0;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			int y = list.get(i).getY();
			if (i == 0) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}
			if (y < minY) {
				minY = y;
			}
		}
		// Temperature and humidity ranges are clamped to 0–100; for example values 12, 105 and -3
		// give maxY 100 and minY 0.
		if("temp".equals(type) || "rh".equals(type)){
			if(maxY>100){
				maxY=100;
			}
			if(minY<0){
				minY=0;
			}
		}
		
		//设置Y坐标数据
		MyChartViewParent chartViewParent = (MyChartViewParent)findViewById(R.id.chart_parent_id);
		chartViewParent.setData(type + " ( " + unit + " )", maxY, minY);
		chartViewParent.invalidate();
		
		// 设置X坐标和曲线
		MyChartView chartView = new MyChartView(this);
		
		// Width grows with the point count so the chart scrolls horizontally: for example, with a
		// 40px item width and a 10px margin, 24 points give 24×40+2×10 = 980px. Compressed mode
		// uses its own item width.
		int chartWidth = (int)(list.size() * getResources().getDimension(R.dimen.chart_item_w)+2*getResources().getDimension(R.dimen.chart_view_margin_left_line));
		if(NextLogic.getIns().isSuoLueTu()){
			chartWidth = (int)(list.size() * getResources().getDimension(R.dimen.chart_item_w_suolue)+2*getResources().getDimension(R.dimen.chart_view_margin_left_line));
		}
		int chartHeight = (int)getResources().getDimension(R.dimen.chart_view_h);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(chartWidth, chartHeight);
		chartView.setLayoutParams(param);
		chartContainer.removeAllViews();
		chartContainer.addView(chartView);
		chartView.setDataType(curType);
		chartView.setData(list, maxY, minY);
		chartView.invalidate();
		// The scroll to the newest points is posted as message 2001 and handled later instead of
		// being done here.
		sendHandlerMessage(2001, null);
	}

	@Override
	public void clearData() {
		// Cleanup goes to NextLogic.detroy(); that singleton holds this screen's history map and
		// compressed-view flag.
		NextLogic.detroy();
	}
	
	private String getTimeStr(long time) {
		Timestamp ts = new Timestamp(time * 1000);
		// Timestamp.toString has the form yyyy-mm-dd hh:mm:ss.f, so characters 11–16 are the HH:mm
		// of the X-axis label.
		return String.valueOf(ts).substring(11, 16);
	}
	
	public void resetView(){
		Calendar c = Calendar.getInstance();
		// With no data, the label still shows the selected day, counted back from the current time
		// instead of midnight, and the chart is cleared.
		long mills = System.currentTimeMillis()-countDay*DAY_MILLS;
		c.setTimeInMillis((mills));
		timeText.setText(StringUtil.getWeekDay(week_arr, c)+"\n"+String.valueOf(new Timestamp(mills)).subSequence(0, 10));
		chartContainer.removeAllViews();
		chartContainer.invalidate();
	}

	@Override
	public void onBackPressed() {
		actZoomOut();
	}
}
