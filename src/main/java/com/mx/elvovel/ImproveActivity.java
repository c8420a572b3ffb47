/*
 * Shows advice entries for the current status held by MainLogic. initData copies each non-empty
 * title/content pair into list1 in a fixed order: PM2.5, CO2, RH, then temperature. initComp hands
 * that list to an ImproveAdapter1 and sizes the ListView to its rows. init must call initData
 * before initComp, because the adapter and the height calculation use the list as it is at that
 * moment. The status tips fill a separate TextView, and both the back button and the back key
 * leave through actZoomOut.
 */
package com.mx.elvovel;

import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.elvovel.adapter.ImproveAdapter1;
import com.mx.elvovel.bean.ImproveInfo;
import com.mx.elvovel.bean.ElvovelStatusInfo;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ImproveActivity extends BaseActivity {
	private List<ImproveInfo> list1 = new ArrayList<ImproveInfo>();
	private ListView listView1;
	private ImproveAdapter1 adapter1;
	private TextView text3 ;
	
	@Override
	public void init() {
		setContentView(R.layout.improve);
		initData();
		initComp();
	}

	/**
	 * A null status leaves list1 empty, so the list shows no rows. An entry is added only when its
	 * title is non-empty; its content may still be empty.
	 */
	private void initData() {
		ElvovelStatusInfo status = MainLogic.getIns().getStatus();
		if(status!=null){
			if (!StringUtil.isStringEmpty(status.getTitlePm25())) {
				ImproveInfo info = new ImproveInfo();
				info.setTitle(status.getTitlePm25());
				info.setContent(status.getContentPm25());
				list1.add(info);
			}
			if (!StringUtil.isStringEmpty(status.getTitleCo2())) {
				ImproveInfo info = new ImproveInfo();
				info.setTitle(status.getTitleCo2());
				info.setContent(status.getContentCo2());
				list1.add(info);
			}
			if (!StringUtil.isStringEmpty(status.getTitleRh())) {
				ImproveInfo info = new ImproveInfo();
				info.setTitle(status.getTitleRh());
				info.setContent(status.getContentRh());
				list1.add(info);
			}
			if (!StringUtil.isStringEmpty(status.getTitleTemp())) {
				ImproveInfo info = new ImproveInfo();
				info.setTitle(status.getTitleTemp());
				info.setContent(status.getContentTemp());
				list1.add(info);
			}
		}
	}

	private void initComp() {
		findViewById(R.id.back_id).setOnClickListener(this);
		listView1 = (ListView) findViewById(R.id.listview_id_1);
		adapter1 = new ImproveAdapter1(this);
		adapter1.setList(list1);
		listView1.setAdapter(adapter1);
		// The height comes from the rows already in the adapter, so list1 must be filled before
		// this call; three entries give the height of three rows.
		LayoutUtil.setListViewHeightBasedOnChildren(listView1);
	
		text3 = (TextView) findViewById(R.id.improve_text_3);
		ElvovelStatusInfo status = MainLogic.getIns().getStatus();
		// Without a status, or with empty tips, the text view keeps the text from its layout.
		if(status!=null&&!StringUtil.isStringEmpty(status.getTips())){
			text3.setText(status.getTips());
		}
	}

	@Override
	public void baseHandleMessage(Message msg) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			actZoomOut();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		actZoomOut();
	}

	@Override
	public void clearData() {
		if(list1!=null){
			list1.clear();
			list1 = null;
		}
	}
}
