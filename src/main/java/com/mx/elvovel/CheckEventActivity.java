/*
 * Shows a paged list of check events held in the NextLogic singleton, requesting PAGE_SIZE items
 * per page through MRequestUtil. Pull-to-refresh asks again for page 1, and load-more asks for the
 * next page only while every loaded page was full. Replies arrive in baseHandleMessage, where
 * message 1072 copies NextLogic's list into the adapter's list via updateView and message 51 only
 * ends the list's loading states. clearData destroys the singleton and drops the list.
 */
package com.mx.elvovel;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mx.elvovel.adapter.CheckEventAdapter;
import com.mx.elvovel.bean.CheckEventInfo;
import com.mx.elvovel.logic.NextLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.widget.CustomListView;

import java.util.ArrayList;
import java.util.List;

public class CheckEventActivity extends BaseActivity {

	private CheckEventAdapter adapter;
	private List<CheckEventInfo> checks = new ArrayList<CheckEventInfo>();

	private static final int PAGE_SIZE = 5;
	
	private TextView text2;

	private CustomListView listView;

	@Override
	public void init() {
		this.setContentView(R.layout.check_event_layout);
		initData();
		initComp();
	}
	

	public void initData(){
		// The shared list in NextLogic is reset before page 1 is requested, so stale events from
		// an earlier screen are not shown.
		NextLogic.getIns().setCheckEvents(new ArrayList<CheckEventInfo>());
		
		MRequestUtil.reqGetChecks(1,PAGE_SIZE,false,this);
		
		showProgressDialog(null);
		
	}

	private void initComp() {
		text2 = (TextView) findViewById(R.id.check_text_2);
		
		findViewById(R.id.back_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actZoomOut();
			}
		});

		listView = ((CustomListView) findViewById(R.id.check_listview_id));
		listView.setVisibility(View.GONE);
		adapter = new CheckEventAdapter(this);
		// The adapter keeps this same list instance, so updateView's clear and addAll followed by
		// notifyDataSetChanged refresh rows in place.
		adapter.setList(checks);
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				MRequestUtil.reqGetChecks(1,PAGE_SIZE,false,CheckEventActivity.this);
			}
		});

		listView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				if (listView.isEndRootViewVisible()) {
					// only ask for the next page when every loaded page was full
					int lastPage = checks.size() % PAGE_SIZE;
					// With 10 items the remainder is 0, so count is 10 / 5 + 1 = 3 and page 3 is
					// asked for; with 7 items the remainder is 2 and the footer is hidden instead.
					int count = 0;
					if (lastPage == 0 && checks.size() != 0) {
						count = checks.size() / PAGE_SIZE + 1;
					} else {
						listView.onLoadMoreComplete();
						listView.hideEndRootView(true);
						return;
					}
					MRequestUtil.reqGetChecks(count, PAGE_SIZE,true,CheckEventActivity.this);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

	}

	@Override
	public void clearData() {
		NextLogic.detroy();
		
		if(checks != null){
			checks.clear();
			checks = null;
		}
	}


	@Override
	public void onClick(View v) {
		
	}
	
	public void updateView(int code){
		if(code == 1){
			listView.setVisibility(View.GONE);
			checks.clear();
			// NextLogic's list is copied in full, replacing everything shown, for both a refresh
			// and a later page.
			checks.addAll(NextLogic.getIns().getCheckEvents());
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
			// The footer stays only when at least one full page is shown, e.g. 4 items hide it and
			// 5 keep it.
			if (checks.size() < PAGE_SIZE) {
				listView.hideEndRootView(true);
			} else {
				listView.hideEndRootView(false);
			}
			
		}else if(code == 2){
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			listView.hideEndRootView(true);
		}

		// Once more than one page is loaded, pull-to-refresh is turned off, and nothing in this
		// class turns it back on.
		if (checks.size() > PAGE_SIZE) {
			listView.setCanRefresh(false);
		}
		
		// text2 is shown only when the list is empty, after either reply.
		if (checks.size() == 0) {
			text2.setVisibility(View.VISIBLE);
		} else {
			text2.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void baseHandleMessage(Message msg) {
		switch (msg.what) {
		case 1072:
			dismissProgress();
			updateView(1);
			break;
			
		case 51:
			
			updateView(2);
			break;

		default:
			break;
		}
	}

	@Override
    public void onBackPressed() {
		actZoomOut();
    }

}
