/*
 * Backs an expandable list of TeamInfo groups, each holding DeviceInfo children from getOtrees().
 * Group rows show the team title, and child rows show a device name and a status line chosen by
 * team type and protocol. The pair delGroupPos/delChildPos, set through the setters, marks the one
 * child whose delete button (text4) slides into view. Tapping that button opens a confirmation
 * popup, and confirming either removes a virtual device locally or sends a network request.
 * Because of that step, the context must be a BaseActivity that also implements MCallback.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.TeamInfo;
import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.network.MRequest;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.MyPopupMenu;

import java.util.List;

public class MyExpandAdapter extends BaseExpandableListAdapter {

	/**
	 * Used to inflate rows and read resources, and cast to BaseActivity and MCallback when a
	 * delete is confirmed.
	 */
	private Context context = null;
	private List<TeamInfo> team = null;
	/**
	 * -1 means no child shows the delete button; a row shows it only when both positions match its
	 * own.
	 */
	private int delGroupPos = -1;
	private int delChildPos = -1;

	public MyExpandAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setTeam(List<TeamInfo> team) {
		this.team = team;
	}

	public int getDelGroupPos() {
		return delGroupPos;
	}

	public void setDelGroupPos(int delGroupPos) {
		this.delGroupPos = delGroupPos;
	}

	public int getDelChildPos() {
		return delChildPos;
	}

	public void setDelChildPos(int delChildPos) {
		this.delChildPos = delChildPos;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolder2 vh = null;

		if (convertView == null) {

			vh = new ViewHolder2();

			convertView = LayoutInflater.from(context).inflate(R.layout.l_expand_child_item, null);

			vh.text1 = (TextView) convertView.findViewById(R.id.text1);
			vh.text2 = (TextView) convertView.findViewById(R.id.text2);
			vh.text4 = (TextView) convertView.findViewById(R.id.text4);

			// The listener is attached once per inflated view and reads the device from the view's
			// tag at click time, so a recycled row acts on the device it was last bound to.
			vh.text4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//等待确认删除列
					if(v.getTag() != null) {
						showDeleteTip((DeviceInfo) v.getTag(), v);
					}
				}
			});

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder2) convertView.getTag();
		}

		// 每个 分组里面的子项元素
		DeviceInfo info = null;

		// Assumes team is set, which holds whenever getChildrenCount reported children for this
		// group.
		TeamInfo tInfo = team.get(groupPosition);
		if(tInfo != null) {
			// Every team type binds its device, so a recycled row never keeps another device's tag.
			info = tInfo.getOtrees().get(childPosition);
			if(info != null) {

				vh.text4.setTag(info);

				// The button replays its slide-in animation every time the marked row is bound
				// again, not only when it is first marked.
				if(delGroupPos == groupPosition && delChildPos == childPosition) {
					vh.text4.setVisibility(View.VISIBLE);
					showDeleteBtn(vh.text4);
				} else {
					vh.text4.setVisibility(View.GONE);
				}

				// Type 1 rows show fixed texts, whatever the device holds.
				if(tInfo.getType() == 1) {
					vh.text1.setText("文一社区");
					vh.text2.setText("26℃");
				} else if(tInfo.getType() == 2) {
					// Name fallback runs nickname, then Chinese product name, then serial number;
					// with an empty nickname and product name "X", the row shows "X".
					if(!StringUtil.isStringEmpty(info.getNickName())) {
						vh.text1.setText(info.getNickName());
					} else if(!StringUtil.isStringEmpty(info.getProductNameCn())) {
						vh.text1.setText(info.getProductNameCn());
					} else {
						vh.text1.setText(info.getSn());
					}
					// Offline devices get grey status text; online ones show the pm25 value
					// followed by the unit string, e.g. 35 plus the unit.
					if(!info.isOnline()) {
						vh.text2.setTextColor(Color.parseColor("#cccccc"));
						vh.text2.setText(R.string.lixian);
					} else {
						vh.text2.setTextColor(Color.parseColor("#4d4d4d"));
						vh.text2.setText(info.getPm25() + context.getString(R.string.unit_pm));
					}
				} else {
					if(!StringUtil.isStringEmpty(info.getNickName())) {
						vh.text1.setText(info.getNickName());
					} else if(!StringUtil.isStringEmpty(info.getProductNameCn())) {
						vh.text1.setText(info.getProductNameCn());
					} else {
						vh.text1.setText(info.getSn());
					}

					// An empty protocol always shows the power-off text in grey, without checking
					// online or power.
					if(!StringUtil.isStringEmpty(info.getProtocol())) {
						//dm协议只显示开关状态
						if(info.getProtocol().contains("dm_")) {
							if(info.getPower() == 1) {
								vh.text2.setTextColor(Color.parseColor("#4d4d4d"));
								vh.text2.setText(R.string.kaiji);
							} else {
								vh.text2.setTextColor(Color.parseColor("#cccccc"));
								vh.text2.setText(R.string.guanji);
							}
						} else {
							if(!info.isOnline()) {
								vh.text2.setTextColor(Color.parseColor("#cccccc"));
								vh.text2.setText(R.string.lixian);
							} else {
								if(info.getPower() == 1) {
									vh.text2.setTextColor(Color.parseColor("#4d4d4d"));
									vh.text2.setText(R.string.kaiji);
								} else {
									vh.text2.setTextColor(Color.parseColor("#cccccc"));
									vh.text2.setText(R.string.guanji);
								}
							}
						}
					} else {
						vh.text2.setTextColor(Color.parseColor("#cccccc"));
						vh.text2.setText(R.string.guanji);
					}
				}

				// Records the bound group and child positions on the row under two separate tag
				// keys, leaving the ViewHolder tag untouched.
				convertView.setTag(R.id.home_left_text_id1, groupPosition);
				convertView.setTag(R.id.home_left_text_id2, childPosition);
			}
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each link in the chain is checked, so a null list, null group or null child list yields
		// 0 rather than an exception.
		return team != null && team.get(groupPosition) != null && team.get(groupPosition).getOtrees() != null ?
				team.get(groupPosition).getOtrees().size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return team != null ? team.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolder vh = null;

		if (convertView == null) {

			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.l_expand_group_item, null);

			vh.text = (TextView) convertView.findViewById(R.id.text);

			convertView.setTag(vh);
		}
		else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Unlike the child count, this has no null check on team or the group entry.
		vh.text.setText(team.get(groupPosition).getTitle());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


	/**
	 * Builds a confirmation popup anchored to the tapped button; the OK handler captures the
	 * device that was tagged on it at click time.
	 */
	private void showDeleteTip(final DeviceInfo info, View view) {

		final MyPopupMenu popup = new MyPopupMenu(context, MyPopupMenu.TYPE_FROM_DELETE_DEVICE, view);
		popup.setTitle(context.getString(R.string.quedingshanchuma));
		popup.setOkText(context.getString(R.string.shanchu));
		popup.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				popup.dismiss();

				// The marker is cleared and the list refreshed before the delete starts, so the
				// button disappears whatever the outcome.
				delChildPos = -1;
				delGroupPos = -1;
				notifyDataSetChanged();

				// Virtual devices are removed from local data only, after which the activity is
				// sent message code 1020 and no progress dialog is shown.
				if(info.isXuNi()) {
					DataHandle.deleteXuNiDevice(info.getDeviceId(), info.getProductId());
					((BaseActivity)context).sendHandlerMessage(1020, null);
				} else {

					//guest的分享设备单独取消
					if("guest".equals(info.getUserRole())) {
						MRequestUtil.reqGuestCancel(info.getProductId(), info.getDeviceId(), (MCallback)context);
					} else {
						String params = "product/" + info.getProductId() + "/device/" + info.getDeviceId();
						MRequest.getInstance().doDelete("http://api.example:8081/APIServer/v1/auth/" + params, 1024, (MCallback)context, ConfigApp.getAppKey());
					}

					((BaseActivity)context).showProgressDialog(null);
				}
			}
		});
		popup.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}

	/**
	 * Slides the view horizontally from an offset equal to the right_head_layout_h dimension back
	 * to 0 over 200 ms.
	 */
	private void showDeleteBtn(View view) {
		TranslateAnimation ta = new TranslateAnimation(context.getResources().getDimension(R.dimen.right_head_layout_h), 0, 0, 0);
		ta.setDuration(200);
		view.startAnimation(ta);
		// The listener is set after startAnimation and all of its callbacks are empty, so nothing
		// runs when the slide ends.
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	//group: 1
	static class ViewHolder {
		private TextView text;
	}

	//child:2
	static class ViewHolder2 {
		private TextView text1;
		private TextView text2;
		private TextView text4;
	}
}
