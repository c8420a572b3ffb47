package com.mx.elvovel;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.adapter.CommentAdapter;
import com.mx.elvovel.bean.CommentInfo;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.ElvovelStatusInfo;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.logic.NextLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.mx.elvovel.widget.CustomListView;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends BaseActivity {
	private static final int PAGE_SIZE = 5;
	private BaseRelativeLayout rlayoutComments;
	private BaseRelativeLayout rlayoutWrite;
	private BaseRelativeLayout rlayoutUnread;
	private TextView title;
	private String nickName;
	private TextView rightBtn;
	private CustomListView listView;
	private CustomListView listView2;
	private EditText edit;
	private RelativeLayout plL1L1;
	private TextView plL2Text1;
	private TextView plL2Text2;
	private TextView plL2Text3;
	private TextView plL2Text4;
	private LinearLayout plL2L1;
	private CommentAdapter adapter;
	private CommentAdapter adapter2;
	private String pId;
	private String dId;
	private boolean forceShowBoot;
	private boolean isUnread;
	private boolean isUnreadClick;
	private CommentInfo tempCommentInfo;
	private List<CommentInfo> comments = new ArrayList<CommentInfo>();
	private List<CommentInfo> commentsUnread = new ArrayList<CommentInfo>();
	private int replyType;
	// =0自评
	// =1他人

	@Override
	public void init() {
		setContentView(R.layout.comment);
		initData();
		initComp();
	}

	@Override
	public void baseHandleMessage(Message msg) {
		switch (msg.what) {
		case 1153:
			dismissProgress();
			updateView(1);
			break;
		case 1151:
			dismissProgress();
			doBack();
			// msg.obj becomes the id of the comment built when send was pressed, and that comment
			// goes to the head of the shared list without a reload.
			tempCommentInfo.setId(msg.obj + "");
			NextLogic.getIns().getComments().add(0, tempCommentInfo);
			// The insert leaves the count off a multiple of PAGE_SIZE, so this keeps the load-more
			// footer visible for the next refresh.
			forceShowBoot = true;
			updateView(2);
			break;
		case 1152:
			dismissProgress();
			doBack();
			tempCommentInfo.setId(msg.obj + "");
			NextLogic.getIns().getComments().add(0, tempCommentInfo);
			forceShowBoot = true;
			updateView(2);
			break;
		case 1150:
			dismissProgress();
			// A non-null obj only closes the load-more footer. Otherwise the list is rebuilt.
			// updateView(2) reads forceShowBoot before it is cleared here.
			if (msg.obj != null) {
				updateView(4);
			} else {
				updateView(2);
				forceShowBoot = false;
			}

			break;
		case 2000:
			// In unread mode this delayed reload runs only after a comment's reply was opened from
			// the top list.
			if (isUnread && !isUnreadClick) {
				break;
			}
			MRequestUtil.reqComments(this, false, 1, PAGE_SIZE, pId, dId);
			break;
		case 2001:
			showProgressDialog(null);
			MRequestUtil.reqComments(this, false, 1, PAGE_SIZE, pId, dId);
			break;
		default:
			break;
		}
	}

	private void initData() {
		// Shared lists are reset before the first request, so entries from an earlier screen never
		// appear.
		NextLogic.getIns().setComments(new ArrayList<CommentInfo>());
		NextLogic.getIns().setCommentsMe(new ArrayList<CommentInfo>());
		showProgressDialog(null);
		if (getIntent().getBooleanExtra("unread", false)) {
			isUnread = true;
			MRequestUtil.reqCommentsUnread(this, false, PAGE_SIZE);
		} else {
			isUnread = false;
			pId = MainLogic.getIns().getDeviceInfo().getProductId();
			dId = MainLogic.getIns().getDeviceInfo().getDeviceId();
			MRequestUtil.reqComments(this, false, 1, PAGE_SIZE, pId, dId);
		}
	}

	private void initComp() {
		findViewById(R.id.back_id).setOnClickListener(this);
		rightBtn = (TextView) findViewById(R.id.ok_id);
		rightBtn.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		listView = (CustomListView) findViewById(R.id.pl_listview_id);
		adapter = new CommentAdapter(this);
		adapter.setList(comments);
		listView.setAdapter(adapter);
		adapter.setListener(new CommentAdapter.CommentListener() {

			@Override
			public void toReply(CommentInfo commentInfo) {
				// isUnreadClick marks that the reply came from a device opened out of the unread
				// list, which enables reload message 2000 and the title restore in doBack.
				if (isUnread) {
					isUnreadClick = true;

				} else {
					isUnreadClick = false;
				}
				curComment = commentInfo;
				title.setText(getString(R.string.huifu)
						+ commentInfo.getNickName());
				rightBtn.setVisibility(View.VISIBLE);
				rightBtn.setText(R.string.fasong);
				rlayoutWrite.mRightIn();
				edit.setText("");
				edit.setHint(getString(R.string.huifu)
						+ commentInfo.getNickName());
				edit.requestFocus();
				LayoutUtil.showSoftInputBoard(CommentActivity.this, edit);
				replyType = 1;
			}
		});

		plL1L1 = (RelativeLayout) findViewById(R.id.pl_l1);
		plL2L1 = (LinearLayout) findViewById(R.id.pl_l2_layout1);
		plL2Text1 = (TextView) findViewById(R.id.pl_l2_text1);
		plL2Text2 = (TextView) findViewById(R.id.pl_l2_text2);
		plL2Text3 = (TextView) findViewById(R.id.pl_l2_text3);
		plL2Text4 = (TextView) findViewById(R.id.pl_l2_text4);
		plL1L1.setOnClickListener(this);

		rlayoutComments = (BaseRelativeLayout) findViewById(R.id.pl_rlayout_1);
		rlayoutComments.setOnClickListener(this);

		rlayoutUnread = (BaseRelativeLayout) findViewById(R.id.pl_rlayout_3);

		listView2 = (CustomListView) findViewById(R.id.pl_listview_id_2);

		adapter2 = new CommentAdapter(this);
		adapter2.setList(commentsUnread);
		listView2.setAdapter(adapter2);
		listView2
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The adapter index is the click position minus one, so position 3 reads
						// commentsUnread.get(2).
						CommentInfo info = commentsUnread.get(position - 1);
						pId = info.getProductId();
						dId = info.getDeviceId();
						// && binds tighter than ||, so the toast shows when both ids are empty, or
						// when DataHandle.getDeviceById returns false for the pair.
						if (StringUtil.isStringEmpty(pId)
								&& StringUtil.isStringEmpty(dId)
								|| !DataHandle.getDeviceById(dId, pId)) {
							showMToast(getString(R.string.comment_device_not_exist));
						} else {
							getNickNameById(pId, dId);
							rightBtn.setVisibility(View.VISIBLE);
							title.setText(nickName);
							rlayoutComments.mRightIn();
							NextLogic.getIns().getComments().clear();
							forceShowBoot = false;
							updateView(2);
							// The first page loads 300 ms after the comments panel slides in,
							// under a progress dialog.
							sendHandlerMessageDelayed(2001, 300L);
						}
					}
				});
		adapter2.setListener(new CommentAdapter.CommentListener() {

			@Override
			public void toReply(CommentInfo commentInfo) {
				// Replies from the unread list target the comment's own device, so pId and dId are
				// replaced before sending.
				isUnreadClick = false;
				curComment = commentInfo;
				pId = commentInfo.getProductId();
				dId = commentInfo.getDeviceId();
				if (!DataHandle.getDeviceById(dId, pId)) {
					showMToast(getString(R.string.comment_device_not_exist));
				} else {
					title.setText(getString(R.string.huifu)
							+ commentInfo.getNickName());
					rightBtn.setText(R.string.fasong);
					rightBtn.setVisibility(View.VISIBLE);
					rlayoutWrite.mRightIn();
					edit.setText("");
					edit.setHint(getString(R.string.huifu)
							+ commentInfo.getNickName());
					edit.requestFocus();
					LayoutUtil.showSoftInputBoard(CommentActivity.this, edit);
					replyType = 1;
				}
			}
		});
		rlayoutUnread.setOnClickListener(this);

		// rlayoutWrite and edit are assigned after the reply listeners that use them, which is
		// safe only because those listeners run on later clicks.
		rlayoutWrite = (BaseRelativeLayout) findViewById(R.id.pl_rlayout_2);
		edit = (EditText) findViewById(R.id.pl_rlayout2_edit);
		rlayoutWrite.setOnClickListener(this);
		updateView(0);
		listView.setCanLoadMore(true);
		listView2.setCanLoadMore(true);
		listView.hideEndRootView(true);
		listView2.hideEndRootView(true);
		initListView();
		if (isUnread) {
			rightBtn.setVisibility(View.GONE);
			title.setText(R.string.wodexiaoxi);
			rlayoutUnread.setVisibility(View.VISIBLE);
			rlayoutComments.setVisibility(View.GONE);
			findViewById(R.id.pl_l2).setVisibility(View.GONE);
		} else {
			rightBtn.setVisibility(View.VISIBLE);
			title.setText(R.string.pinglunliebiao);
			rlayoutUnread.setVisibility(View.GONE);
			rlayoutComments.setVisibility(View.VISIBLE);
		}

	}

	private void initListView() {
		listView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (listView.isEndRootViewVisible()) {
					int size = comments.size();
					// A full last page (size a nonzero multiple of PAGE_SIZE) means more may
					// exist. The next page is size / PAGE_SIZE + 1, so 10 loaded rows request page
					// 3.
					if (size == 0 || size % PAGE_SIZE != 0) {
						// A locally inserted comment breaks the multiple-of-PAGE_SIZE rule, so
						// forceShowBoot still asks for more. For example, 11 rows request page 3.
						if (forceShowBoot) {
							int page = size / PAGE_SIZE + 1;
							showProgressDialog(null);
							MRequestUtil.reqComments(CommentActivity.this,
									true, page, PAGE_SIZE, pId, dId);
						} else {
							listView.onLoadMoreComplete();
							listView.hideEndRootView(true);
						}
					} else {
						int page = size / PAGE_SIZE + 1;
						showProgressDialog(null);
						MRequestUtil.reqComments(CommentActivity.this, true,
								page, PAGE_SIZE, pId, dId);
					}
				}
			}
		});
		listView2.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (listView2.isEndRootViewVisible()) {
					int size = commentsUnread.size();
					// Unread paging sends no page number; it asks again only while the count is a
					// nonzero multiple of PAGE_SIZE.
					if (size == 0 || size % PAGE_SIZE != 0) {
						listView2.onLoadMoreComplete();
						listView2.hideEndRootView(true);
					} else {
						showProgressDialog(null);
						MRequestUtil.reqCommentsUnread(CommentActivity.this,
								true, PAGE_SIZE);
					}
				}
			}
		});

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.pl_l1:
			title.setText(R.string.wodexiaoxi);
			rightBtn.setVisibility(View.INVISIBLE);
			rlayoutUnread.mRightIn();
			break;
		case R.id.back_id:
			doBack();
			break;
		case R.id.ok_id:
			// The right button sends while the write panel is open and otherwise opens it for a
			// new comment. Blank text sends nothing.
			if (rlayoutWrite.getVisibility() == View.VISIBLE) {
				if (!StringUtil.isStringEmpty(edit.getText().toString())) {
					if (!isUnread) {
						if (replyType == 0) {
							showProgressDialog(null);
							MRequestUtil.reqCommentSend(this, edit.getText()
									.toString(), pId, dId);
						} else {
							showProgressDialog(null);
							MRequestUtil.reqCommentReply(this, edit.getText()
									.toString(), curComment.getUserId(), pId,
									dId);
						}
					} else {
						if (replyType == 0) {
							showProgressDialog(null);
							MRequestUtil.reqCommentSend(this, edit.getText()
									.toString(), pId, dId);
						} else {
							showProgressDialog(null);
							MRequestUtil.reqCommentReply(this, edit.getText()
									.toString(), curComment.getUserId(), pId,
									dId);
						}
					}
					CommentInfo info = new CommentInfo();
					// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff"; the first 16
					// characters keep the value up to the minutes.
					info.setShowTime(String.valueOf(
							new Timestamp(System.currentTimeMillis()))
							.substring(0, 16));
					info.setComment(edit.getText().toString());
					info.setNickName(ConfigApp.getNickName());
					info.setUserId(ConfigApp.getUid());
					info.setTel(ConfigApp.getTelephone());
					info.setHead_sign(null);
					// curComment is null for a new comment. For a reply, the display time is
					// followed by the reply label and the target's nickname.
					if (curComment != null) {
						info.setAtNickName(curComment.getNickName());
						info.setAtTel(curComment.getTel());
						info.setAtUserId(curComment.getUserId());
						StringBuffer sb = new StringBuffer();
						sb.append(String.valueOf(
								new Timestamp(System.currentTimeMillis()))
								.substring(0, 16));
						sb.append("   "
								+ AppApplication.getIns().getResources()
										.getString(R.string.huifu));
						sb.append(" " + info.getAtNickName());
						info.setShowTime(sb.toString());
					}
					forceShowBoot = false;
					// Kept until the send or reply result arrives, when it receives its id.
					tempCommentInfo = info;
				}
			} else {
				title.setText(R.string.fabiaopinglun);
				rightBtn.setText(R.string.fasong);
				rlayoutWrite.mRightIn();
				if (isUnread) {
					isUnreadClick = true;
				}
				curComment = null;
				edit.setHint(R.string.comment_edit_hint);
				edit.requestFocus();
				LayoutUtil.showSoftInputBoard(this, edit);
				replyType = 0;
			}
			break;
		default:
			break;
		}
	}

	// 如果为2是更新评论列表，为1时是未读评论列表
	private void updateView(int type) {
		if (type == 0) {
			DeviceInfo info = MainLogic.getIns().getDeviceInfo();
			if (info != null) {
				if (!StringUtil.isStringEmpty(info.getNickName())) {
					plL2Text3.setText(info.getNickName());
				} else if (!StringUtil.isStringEmpty(info.getProductNameCn())) {
					plL2Text3.setText(info.getProductNameCn());
				} else {
					plL2Text3.setText(info.getSn());
				}
			}
			if (MainLogic.getIns().getStatus() != null) {
				ElvovelStatusInfo status = MainLogic.getIns().getStatus();
				plL2Text2.setText(String.valueOf(status.getScore()));
				// Score bands: 80 and above, 60 to 79, below 60.
				if (status.getScore() >= 80) {
					plL2Text1.setText(R.string.you);
					plL2L1.setBackgroundResource(R.drawable.pl_img_13);
				} else if (status.getScore() >= 60) {
					plL2Text1.setText(R.string.liang);
					plL2L1.setBackgroundResource(R.drawable.pl_img_12);
				} else {
					plL2Text1.setText(R.string.cha);
					plL2L1.setBackgroundResource(R.drawable.pl_img_11);
				}
				// status.getTime() is in seconds. Thresholds: over 2 h shows the absolute time
				// (none when time is 0), over 1 h, over 5 min, over 2 min, else the newest text.
				// 90 minutes shows ml_text_tip_3.
				long time = status.getTime() * 1000L;
				long cTime = System.currentTimeMillis();
				if (cTime - time > 2 * 3600 * 1000) {
				if (time != 0) {
					plL2Text4.setText(String
							.format(getString(R.string.fabu),
									StringUtil
											.getTimeStrByLong(time ))
									);
				}
				} else if (cTime - time > 1 * 3600 * 1000) {
					plL2Text4.setText(getString(R.string.ml_text_tip_3));
				} else if (cTime - time > 5 * 60 * 1000) {
					plL2Text4.setText(R.string.ml_text_tip_2);
				} else if (cTime - time > 2 * 60 * 1000) {
					plL2Text4.setText(R.string.ml_text_tip_1);
				} else {
					plL2Text4.setText(R.string.ml_text_tip_0);
				}
			}
		} else if (type == 1) {// 未读
			if (NextLogic.getIns().getCommentsMe() != null) {
				commentsUnread.clear();
				commentsUnread.addAll(NextLogic.getIns().getCommentsMe());
			}
			listView2.setVisibility(View.GONE);
			listView2.onLoadMoreComplete();
			adapter2.notifyDataSetChanged();
			listView2.setVisibility(View.VISIBLE);

			if (commentsUnread.size() != 0) {
				findViewById(R.id.pl_listview_text).setVisibility(View.GONE);
			}
			// The footer shows only when the count is a nonzero multiple of PAGE_SIZE: 10 shows
			// it, 0, 3 and 7 hide it.
			if (commentsUnread.size() < PAGE_SIZE
					|| commentsUnread.size() % PAGE_SIZE != 0) {
				listView2.hideEndRootView(true);
			} else {
				listView2.hideEndRootView(false);
			}
		} else if (type == 2) {
			if (NextLogic.getIns().getComments() != null) {
				comments.clear();
				comments.addAll(NextLogic.getIns().getComments());
			}
			listView.setVisibility(View.GONE);
			listView.onLoadMoreComplete();
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
			// forceShowBoot is one-shot: it shows the footer for this refresh only and is reset.
			if (forceShowBoot) {
				forceShowBoot = false;
				listView.hideEndRootView(false);
			} else {
				if (comments.size() < PAGE_SIZE
						|| comments.size() % PAGE_SIZE != 0) {
					listView.hideEndRootView(true);
				} else {
					listView.hideEndRootView(false);
				}
			}
		} else if (type == 4) {
			listView.onLoadMoreComplete();
			listView.hideEndRootView(true);
		}
	}

	/**
	 * Back closes the topmost panel and returns. Only with no panel open does the activity leave
	 * through actZoomOut.
	 */
	private void doBack() {
		if (!isUnread) {// 从评论列表发信息
			if (rlayoutWrite.getVisibility() == View.VISIBLE) {
				LayoutUtil.hideSoftInputBoard(this, edit);
				rlayoutWrite.setVisibility(View.GONE);
				rightBtn.setText(R.string.pinglun);
				title.setText(R.string.pinglunliebiao);
				edit.setText("");
				return;
			}
		} else {// 从未读评论
			if (rlayoutWrite.getVisibility() == View.VISIBLE) {
				LayoutUtil.hideSoftInputBoard(this, edit);
				rlayoutWrite.setVisibility(View.GONE);
				title.setText(R.string.wodexiaoxi);
				rightBtn.setText(R.string.pinglun);
				edit.setText("");
				// When writing was opened from a device's comment list, back returns to that
				// device's title and button.
				if (isUnreadClick) {
					title.setText(nickName);
					rightBtn.setVisibility(View.VISIBLE);
				} else {
					title.setText(R.string.wodexiaoxi);
					rightBtn.setVisibility(View.GONE);
				}
				return;
			} else if (rlayoutComments.getVisibility() == View.VISIBLE) {
				rlayoutComments.setVisibility(View.GONE);
				title.setText(R.string.wodexiaoxi);
				rightBtn.setText(R.string.pinglun);
				rightBtn.setVisibility(View.GONE);
				return;
			}

		}

		actZoomOut();
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	@Override
	public void clearData() {
		NextLogic.detroy();
		if (comments == null) {
			comments.clear();
			comments = null;
		}
		if (commentsUnread == null) {
			commentsUnread.clear();
			commentsUnread = null;
		}
		adapter.releaseBitmapCache();
	}

	private CommentInfo curComment;

	private void getNickNameById(String pId, String dId) {
		// Locks the shared device list while scanning it. The first matching device wins; if none
		// matches, nickName keeps its previous value.
		synchronized (MainLogic.getIns().getOtrees()) {

			int size = MainLogic.getIns().getOtrees().size();
			for (int i = 0; i < size; ++i) {
				DeviceInfo info = MainLogic.getIns().getOtrees().get(i);
				// pId must be non-null here, since equals is called on it.
				if (pId.equals(info.getProductId())
						&& dId.equals(info.getDeviceId())) {
					if (!StringUtil.isStringEmpty(info.getNickName())) {
						nickName = info.getNickName();
					} else if (!StringUtil.isStringEmpty(info.getProductNameCn())) {
						nickName = info.getProductNameCn();
					} else {
						nickName = info.getSn();
					}
					return;
				}
			}
		}
	}
}
