/*
 * Drives a device home screen: it looks up its widgets once, then repaints them from the device
 * info and status shared through MainLogic. The repaint picks one of two metric menus and
 * role-dependent buttons, and chooses one of three backgrounds from the app color. Clicks either
 * open detail activities with extras, send requests through MRequestUtil, or start and stop a
 * timed check. A check runs as toCheck, then checkStart, which starts the counting thread in mRun;
 * that thread reports ticks as handler messages on act, and checkUpdate turns count into progress
 * text. checkOk or cancelCheck end the check and repaint, and isChecking, count, sleep_mills and
 * the stored check ids carry state between all of these calls.
 */
package com.mx.elvovel.slidemenu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.AirMadeAct;
import com.mx.elvovel.CardActivity;
import com.mx.elvovel.CommentActivity;
import com.mx.elvovel.CurveActivity;
import com.mx.elvovel.ImproveActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.V2ModeActivity;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.ElvovelStatusInfo;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.FileUtils;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.AndPermission;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("NewApi")
public class OMainFragment extends BaseFragment {

	/**
	 * Update kinds for updateView and checkUpdate: updateView reacts to TYPE_HEAD by reloading the
	 * head image and treats any other value as a plain refresh, while checkUpdate acts only on
	 * TYPE_CHECK_ING and TYPE_CHECK_OK.
	 */
	public static final int TYPE_STATUS = 1;
	public static final int TYPE_HEAD = 2;
	public static final int TYPE_CHECK_ING = 3;
	public static final int TYPE_CHECK_OK = 4;

	private RoundImageView headImg;

	/**
	 * Two alternative metric menus; when device info exists updateView shows exactly one of them,
	 * so the paired m and mx labels are always written together.
	 */
	private RelativeLayout mMenu;
	private RelativeLayout mxMenu;

	/**
	 * Side menu set through setMenu; onClick dereferences it for the two top buttons and the
	 * m_text_youhua label, so it must be set before those can be clicked.
	 */
	private SlidingMenu menu;

	private View rootView;
	private ImageView rooViewImg;
	private ImageView mbImg1;
	private ImageView mbImg2;
	private ImageView mbImg3;

	/**
	 * Loaded once in initViews and reused by updateView for app-color levels 1 to 3, the Bg
	 * drawables going on rootView and the Img drawables on rooViewImg.
	 */
	private Drawable drawableBg1;
	private Drawable drawableBg2;
	private Drawable drawableBg3;

	private Drawable drawableImg1;
	private Drawable drawableImg2;
	private Drawable drawableImg3;

	private TextView title;
	private TextView textYouHua;
	private TextView textAddr;
	private TextView textScore;
	private TextView textRank;
	private TextView textDesc;
	private TextView textTime;

	/**
	 * Hidden at the start of every updateView and shown again only through resetView(true), which
	 * updateView reaches when there is no device info and no check is running.
	 */
	private ImageView oGrayView;

	/**
	 * Outdoor PM2.5 labels of the two menus; updateView hides both when the outdoor value is 0 and
	 * otherwise fills both with the same styled text.
	 */
	private TextView txtPmOut;
	private TextView txtxPmOut;

	/**
	 * Last app-color level drawn, 0 for none; updateView rewrites the description and backgrounds
	 * only when the level differs from it, so a steady level does not reset drawables on every
	 * refresh.
	 */
	private int mScoreLevel = 0;

	private ImageView mImg1;
	private ImageView mImg2;
	private ImageView mImg3;
	private ImageView mImg4;
	private ImageView mImg5;
	private TextView mText1_1;
	private TextView mText1_2;
	private TextView mText2_1;
	private TextView mText2_2;
	private TextView mText3_1;
	private TextView mText3_2;
	private TextView mText4_1;
	private TextView mText4_2;
	private TextView mText5_3;

	private ImageView mxImg1;
	private ImageView mxImg2;
	private ImageView mxImg3;
	private ImageView mxImg4;
	private ImageView mxImg5;
	private TextView mxText1_1;
	private TextView mxText1_2;
	private TextView mxText2_1;
	private TextView mxText2_2;
	private TextView mxText3_1;
	private TextView mxText3_2;
	private TextView mxText4_1;
	private TextView mxText4_2;
	private TextView mxText5_3;

	private TextView checkProgress;
	private TextView checkProgressTip;
	/**
	 * True from checkStart until checkOk; it keeps the loop in mRun running and makes updateView
	 * leave the metric labels alone so status values do not overwrite the check display.
	 */
	private boolean isChecking;
	/**
	 * Tick counter of the current check, raised by the background thread and read by checkUpdate;
	 * values 0 to 100 are shown as a percentage, and above 100 the thread asks for the finish
	 * message.
	 */
	private int count;
	/** The check loop last started; a new start ends it, so only one loop counts. */
	private Thread checkThread;
	/**
	 * Pause between ticks: 700 ms normally, 80 ms after TYPE_CHECK_OK arrives, and at count 80 one
	 * 2000 ms pause followed by 150 ms ticks.
	 */
	private int sleep_mills = 700;

	/**
	 * Normal tick interval; checkUpdate polls for a result only while sleep_mills still equals it,
	 * so polling stops once TYPE_CHECK_OK has sped the loop up.
	 */
	private static final int TIME_SLEEP_MILLS = 700;

	/**
	 * Device and product the check was started for, set by toCheck and cleared by checkOk;
	 * checkUpdate cancels when both are empty or when they no longer match the current device.
	 */
	private String checkDeviceId;
	private String checkProductId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates without a parent; the widgets are found later in initViews, once getView
		// returns this tree.
		return inflater.inflate(R.layout.fragment_main, null);
	}

	/**
	 * On Android 6.0 and later asks for external storage write permission through AndPermission
	 * with request code 111; earlier versions grant it at install.
	 */
	private void initPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AndPermission.with(getActivity()).requestCode(111)
					.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.send();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Widgets are wired here because initViews reads them through getView, which is only
		// available after onCreateView has returned.
		initViews();
	}

	/**
	 * Caches the background drawables, finds every widget of both metric menus and the bottom bar,
	 * routes their clicks to onClick, then paints the first state.
	 */
	private void initViews() {
		drawableBg1 = getResources().getDrawable(R.drawable.m_bg_1);
		drawableBg2 = getResources().getDrawable(R.drawable.m_bg_2);
		drawableBg3 = getResources().getDrawable(R.drawable.m_bg_3);

		drawableImg1 = getResources().getDrawable(R.drawable.m_bg_1_img);
		drawableImg2 = getResources().getDrawable(R.drawable.m_bg_2_img);
		drawableImg3 = getResources().getDrawable(R.drawable.m_bg_3_img);
		View parent = getView();
		oGrayView = (ImageView) parent.findViewById(R.id.o_gray_view);
		oGrayView.setOnClickListener(this);
		rootView = parent.findViewById(R.id.root_view_id);
		headImg = (RoundImageView) getView().findViewById(
				R.id.m_top_img_r);

		rooViewImg = (ImageView) parent.findViewById(R.id.root_view_img_id);
		mbImg1 = (ImageView) parent.findViewById(R.id.m_b_menu_1);
		mbImg2 = (ImageView) parent.findViewById(R.id.m_b_menu_2);
		mbImg3 = (ImageView) parent.findViewById(R.id.m_b_menu_3);

		title = (TextView) parent.findViewById(R.id.title);
		parent.findViewById(R.id.m_top_img_l).setOnClickListener(this);
		parent.findViewById(R.id.m_top_img_r).setOnClickListener(this);

		textYouHua = (TextView) parent.findViewById(R.id.m_text_youhua);
		textAddr = (TextView) parent.findViewById(R.id.m_location_text);
		textScore = (TextView) parent.findViewById(R.id.m_score_text);
		textRank = (TextView) parent.findViewById(R.id.m_text_envir_rank);
		textDesc = (TextView) parent.findViewById(R.id.m_text_envir_tip);
		textTime = (TextView) parent.findViewById(R.id.m_text_publish_time);

		checkProgress = (TextView) parent.findViewById(R.id.m_check_progress);
		checkProgressTip = (TextView) parent
				.findViewById(R.id.m_check_progress_tip);

		textYouHua.setOnClickListener(this);
		textDesc.setOnClickListener(this);

		mMenu = (RelativeLayout) parent.findViewById(R.id.m_menu);
		mImg1 = (ImageView) parent.findViewById(R.id.m_menu_1);
		mImg2 = (ImageView) parent.findViewById(R.id.m_menu_2);
		mImg3 = (ImageView) parent.findViewById(R.id.m_menu_3);
		mImg4 = (ImageView) parent.findViewById(R.id.m_menu_4);
		mImg5 = (ImageView) parent.findViewById(R.id.m_menu_5);

		mxMenu = (RelativeLayout) parent.findViewById(R.id.m_menux);
		mxImg1 = (ImageView) parent.findViewById(R.id.m_menux_1);
		mxImg2 = (ImageView) parent.findViewById(R.id.m_menux_2);
		mxImg3 = (ImageView) parent.findViewById(R.id.m_menux_3);
		mxImg4 = (ImageView) parent.findViewById(R.id.m_menux_4);
		mxImg5 = (ImageView) parent.findViewById(R.id.m_menux_5);

		mImg1.setOnClickListener(this);
		mImg2.setOnClickListener(this);
		mImg3.setOnClickListener(this);
		mImg4.setOnClickListener(this);
		mImg5.setOnClickListener(this);

		mxImg1.setOnClickListener(this);
		mxImg2.setOnClickListener(this);
		mxImg3.setOnClickListener(this);
		mxImg4.setOnClickListener(this);
		mxImg5.setOnClickListener(this);

		parent.findViewById(R.id.m_menu_share).setOnClickListener(this);

		parent.findViewById(R.id.m_b_menu_1).setOnClickListener(this);
		parent.findViewById(R.id.m_b_menu_2).setOnClickListener(this);
		parent.findViewById(R.id.m_b_menu_3).setOnClickListener(this);
		parent.findViewById(R.id.m_b_menu_4).setOnClickListener(this);

		mText1_1 = (TextView) parent.findViewById(R.id.m_menu_1_t1);
		mText2_1 = (TextView) parent.findViewById(R.id.m_menu_2_t1);
		mText3_1 = (TextView) parent.findViewById(R.id.m_menu_3_t1);
		mText4_1 = (TextView) parent.findViewById(R.id.m_menu_4_t1);

		mText1_2 = (TextView) parent.findViewById(R.id.m_menu_1_t2);
		mText2_2 = (TextView) parent.findViewById(R.id.m_menu_2_t2);
		mText3_2 = (TextView) parent.findViewById(R.id.m_menu_3_t2);
		mText4_2 = (TextView) parent.findViewById(R.id.m_menu_4_t2);

		mText5_3 = (TextView) parent.findViewById(R.id.m_menu_5_t1);

		txtPmOut = (TextView) parent.findViewById(R.id.m_menu_1_t3);

		mxText1_1 = (TextView) parent.findViewById(R.id.m_menux_1_t1);
		mxText2_1 = (TextView) parent.findViewById(R.id.m_menux_2_t1);
		mxText3_1 = (TextView) parent.findViewById(R.id.m_menux_3_t1);
		mxText4_1 = (TextView) parent.findViewById(R.id.m_menux_4_t1);

		mxText1_2 = (TextView) parent.findViewById(R.id.m_menux_1_t2);
		mxText2_2 = (TextView) parent.findViewById(R.id.m_menux_2_t2);
		mxText3_2 = (TextView) parent.findViewById(R.id.m_menux_3_t2);
		mxText4_2 = (TextView) parent.findViewById(R.id.m_menux_4_t2);

		mxText5_3 = (TextView) parent.findViewById(R.id.m_menux_5_t1);

		txtxPmOut = (TextView) parent.findViewById(R.id.m_menux_1_t3);

		// Type 0 is a plain refresh; with no device info yet this falls through to
		// resetView(true).
		updateView(0);
	}

	/**
	 * Must be called before the top buttons or the m_text_youhua label are clicked, since onClick
	 * uses menu without a null check.
	 */
	public void setMenu(SlidingMenu menu) {
		this.menu = menu;
	}

	/**
	 * Puts every label back to placeholders: zeros for values, default captions for the third and
	 * fourth metrics, and the first background pair.
	 */
	private void resetView(boolean showGrayView) {
		title.setText(R.string.kongqishu);

		mText1_2.setText("0");
		mText2_2.setText("0");
		mText3_2.setText("0");
		mText4_2.setText("0");

		mText1_1.setText("");
		mText2_1.setText("");
		mText3_1.setText(R.string.temperature);
		mText4_1.setText(R.string.humidity);

		mxText1_2.setText("0");
		mxText2_2.setText("0");
		mxText3_2.setText("0");
		mxText4_2.setText("0");

		mxText1_1.setText("");
		mxText2_1.setText("");
		mxText3_1.setText(R.string.pm1);
		mxText4_1.setText(R.string.pm10);

		textScore.setText("0");
		textRank.setText("0");
		textYouHua.setText(R.string.qidongkongqidingzhi);

		textDesc.setText("");
		textTime.setText("");
		textAddr.setText("");
		textRank.setText("");
		// The overlay is only shown here, never hidden; hiding is left to the next updateView.
		if (showGrayView) {
			oGrayView.setVisibility(View.VISIBLE);
		}
		// Marks no level as drawn, so the next update sets the description cleared above and its
		// backgrounds again.
		mScoreLevel = 0;
		rootView.setBackgroundResource(R.drawable.m_bg_1);
		rooViewImg.setBackgroundResource(R.drawable.m_bg_1_img);
	}

	/**
	 * Repaints from MainLogic's device info and status; without device info it resets the screen
	 * unless a check is running, and with it the title, menus and role buttons are always set
	 * while the metric values are written only when not checking and a status exists.
	 */
	public void updateView(int type) {
		oGrayView.setVisibility(View.GONE);
		if (type == TYPE_HEAD) {
			// TYPE_HEAD reloads the head picture from a file on storage and falls back to the
			// default icon when no bitmap is returned.
			Bitmap bmp = FileUtils.getBitmapFromSdcard(getActivity(),
					"elvovel_temp.mx");
			if (bmp == null) {
				headImg.setImageResource(R.drawable.home_right_icon_bg);
			} else {
				headImg.setImageBitmap(bmp);
			}
		}
		DeviceInfo info = MainLogic.getIns().getDeviceInfo();
		if (info != null) {
			// Title falls back from nickname to Chinese product name to serial number, taking the
			// first that is not empty.
			if (!StringUtil.isStringEmpty(info.getNickName())) {
				title.setText(info.getNickName());
			} else if (!StringUtil.isStringEmpty(info.getProductNameCn())) {
				title.setText(info.getProductNameCn());
			} else {
				title.setText(info.getSn());
			}
			textAddr.setText(info.getStreet());
			// An exact product-name match switches to the mx menu and disables the third bottom
			// button; any other product shows the m menu and re-enables it, with the mode icon for
			// model v2.
			if ("dreammaker remote control".equals(info.getProductName())) {
				mMenu.setVisibility(View.GONE);
				mxMenu.setVisibility(View.VISIBLE);
				mbImg3.setEnabled(false);
				mbImg3.setImageResource(R.drawable.m_menu_img_11);
			} else {
				mMenu.setVisibility(View.VISIBLE);
				mxMenu.setVisibility(View.GONE);
				mbImg3.setEnabled(true);
				if ("v2".equals(info.getProductModel())) {
					mbImg3.setImageResource(R.drawable.m_menu_img_mode);
				} else {
					mbImg3.setImageResource(R.drawable.m_menu_img_9);
				}
			}
			// The master and user roles get the same layout; the fifth menu item reads as cancel
			// while checking and as start otherwise.
			if ("master".equals(info.getUserRole())) {
				mbImg1.setVisibility(View.VISIBLE);
				mbImg3.setVisibility(View.VISIBLE);
				mImg5.setImageResource(R.drawable.m_menu_img_5);
				if (isChecking) {
					mText5_3.setText(R.string.quxiaojiance);
				} else {
					mText5_3.setText(R.string.lijijiance);
				}

				mxImg5.setImageResource(R.drawable.m_menu_img_5);
				if (isChecking) {
					mxText5_3.setText(R.string.quxiaojiance);
				} else {
					mxText5_3.setText(R.string.lijijiance);
				}
				textYouHua.setTextColor(Color.parseColor("#09ACF7"));
			} else if ("user".equals(info.getUserRole())) {
				mbImg1.setVisibility(View.VISIBLE);
				mbImg3.setVisibility(View.VISIBLE);
				mImg5.setImageResource(R.drawable.m_menu_img_5);
				if (isChecking) {
					mText5_3.setText(R.string.quxiaojiance);
				} else {
					mText5_3.setText(R.string.lijijiance);
				}
				textYouHua.setTextColor(Color.parseColor("#09ACF7"));
				mxImg5.setImageResource(R.drawable.m_menu_img_5);
				if (isChecking) {
					mxText5_3.setText(R.string.quxiaojiance);
				} else {
					mxText5_3.setText(R.string.lijijiance);
				}
				textYouHua.setTextColor(Color.parseColor("#09ACF7"));
			} else {
				// Any other role, including a missing one, hides the first and third bottom
				// buttons and turns the fifth item into a refresh, whatever isChecking holds.
				textYouHua.setTextColor(Color.parseColor("#AAAAAA"));
				mbImg1.setVisibility(View.GONE);
				mbImg3.setVisibility(View.GONE);
				mImg5.setImageResource(R.drawable.m_menu_img_6);
				mText5_3.setText(R.string.shuaxin);

				mxImg5.setImageResource(R.drawable.m_menu_img_6);
				mxText5_3.setText(R.string.shuaxin);
			}

			// 配置推荐文字
			if (info.isScenario_id_enable() && !StringUtil.isStringEmpty(info.getScenario_name())
					&& info.isHasBindDev()) {
				textYouHua.setText(info.getScenario_name());
			} else {
				textYouHua.setText(R.string.qidongkongqidingzhi);
			}

			// Metric values are skipped during a check so the progress captions set by checkStart
			// and checkUpdate stay visible.
			if (!isChecking) {
				ElvovelStatusInfo status = MainLogic.getIns().getStatus();
				if (status != null) {
					// Copies the status PM2.5 into the device info and sends message 59 only when
					// the two differ, so an unchanged reading does not resend it on each refresh.
					if (MainLogic.getIns().getDeviceInfo() != null && MainLogic.getIns().getDeviceInfo().getPm25() != status.getPm25()) {
						MainLogic.getIns().getDeviceInfo().setPm25(status.getPm25());
						act.sendHandlerMessage(59, null);
					}
					mText1_2.setText(String.valueOf(status.getPm25()));
					mxText1_2.setText(String.valueOf(status.getPm25()));

					// An outdoor value of 0 hides the outdoor labels instead of showing a zero.
					if (status.getOutPm25() == 0) {
						txtPmOut.setVisibility(View.GONE);
						txtxPmOut.setVisibility(View.GONE);
					} else {
						int outPm = status.getOutPm25();
						String strOutPm = String.format(new Locale("zh", "CN"),
								"室内/%d室外", outPm);
						// The two leading and two trailing characters get an absolute size of 40
						// px while the slash and number keep the view's size; for an outdoor value
						// of 35 the text is 7 characters long, so the spans cover 0 to 2 and 5 to
						// 7.
						int length = strOutPm.length();

						SpannableString styledText = new SpannableString(
								strOutPm);
						styledText.setSpan(new AbsoluteSizeSpan(40), 0, 2,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						styledText.setSpan(
								new AbsoluteSizeSpan(40),
								length - 2,
								length,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						txtPmOut.setText(styledText, TextView.BufferType.SPANNABLE);
						txtPmOut.setVisibility(View.VISIBLE);

						txtxPmOut.setText(styledText, TextView.BufferType.SPANNABLE);
						txtxPmOut.setVisibility(View.VISIBLE);
					}

					mxText2_2.setText(String.valueOf(status.getCo2()));
					mxText2_1.setText(status.getDescCo2());

					mxText1_1.setText(status.getDescPm25());
					mxText3_1.setText(R.string.pm1);
					mxText3_2.setText(String.valueOf(status.getPm1()));
					mxText4_1.setText(R.string.pm10);
					mxText4_2.setText(String.valueOf(status.getPm10()));

					mText2_2.setText(String.valueOf(status.getCo2()));
					// Temperature and humidity are truncated, not rounded, so 23.7 shows as 23.
					mText3_2.setText(String.valueOf((int) status.getTemp()));
					mText4_2.setText(String.valueOf((int) status.getHumidty()));

					mText1_1.setText(status.getDescPm25());
					mText2_1.setText(status.getDescCo2());
					mText3_1.setText(R.string.temperature);
					mText4_1.setText(R.string.humidity);

					textScore.setText(String.valueOf(status.getScore()));
					textRank.setText(
							act.getString(R.string.rank_tip) + status.getRank() + "%"
									+ act.getString(R.string.rank_tip_2));
					// The status time is in seconds and is scaled to milliseconds to compare with
					// the current clock.
					long time = status.getTime() * 1000L;
					long cTime = System.currentTimeMillis();
					// Age buckets from oldest down: more than 2 hours shows the formatted publish
					// time, more than 1 hour, 5 minutes and 2 minutes each show a fixed tip, and
					// anything newer shows ml_text_tip_0; for example a 90-minute-old reading
					// falls in the 1-hour bucket. A time of 0 counts as older than 2 hours and
					// leaves the text as it was.
					if ((cTime - time) > 2 * 60 * 60 * 1000) {
						if (time != 0L) {
							textTime.setText(String.format(act.getString(R.string.fabu),
									StringUtil.getTimeStrByLong(time)));
						}
					} else if ((cTime - time) > 1 * 60 * 60 * 1000) {
						textTime.setText(act.getString(R.string.ml_text_tip_3));
					} else if ((cTime - time) > 5 * 60 * 1000) {
						textTime.setText(R.string.ml_text_tip_2);
					} else if ((cTime - time) > 2 * 60 * 1000) {
						textTime.setText(R.string.ml_text_tip_1);
					} else {
						textTime.setText(R.string.ml_text_tip_0);
					}

					MainLogic.getIns().getAppColor();
					// App color levels 1 to 3 pick a description and background pair; any other
					// value keeps the previous level and backgrounds.
					if (MainLogic.getIns().getAppColor() == 1) {
						if (mScoreLevel != 1) {
							textDesc.setText(R.string.ml_score_desc_1);
							setBg(rootView, drawableBg1);
							setBg(rooViewImg, drawableImg1);
						}
						mScoreLevel = 1;
					} else if (MainLogic.getIns().getAppColor() == 2) {
						if (mScoreLevel != 2) {
							textDesc.setText(R.string.ml_score_desc_2);
							setBg(rootView, drawableBg2);
							setBg(rooViewImg, drawableImg2);
						}
						mScoreLevel = 2;
					} else if (MainLogic.getIns().getAppColor() == 3) {
						if (mScoreLevel != 3) {
							textDesc.setText(R.string.ml_score_desc_3);
							setBg(rootView, drawableBg3);
							setBg(rooViewImg, drawableImg3);
						}
						mScoreLevel = 3;
					}

				}
			}
		} else {
			// With no device, a running check is left undisturbed; otherwise the screen resets and
			// the overlay is shown.
			if (!isChecking) {
				resetView(true);
			}
		}
	}

	/**
	 * setBackground exists from API 16; older versions need the deprecated setBackgroundDrawable.
	 */
	private void setBg(View v, Drawable d) {
		if (Build.VERSION.SDK_INT >= 16) {
			v.setBackground(d);
		} else {
			v.setBackgroundDrawable(d);
		}
	}

	public void hideInView() {
	}

	/**
	 * Branches that return skip the super.onClick call at the end; only branches that break reach
	 * it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left button closes any open side menu, otherwise opens the primary menu; the right
		// button does the same with the secondary menu.
		case R.id.m_top_img_l:
			if (menu.isMenuShowing()) {
				menu.showContent();
			} else {
				menu.showMenu();
			}
			break;
		case R.id.m_top_img_r:
			if (menu.isMenuShowing()) {
				menu.showContent();
			} else {
				menu.showSecondaryMenu();
			}
			break;
		// The share card is refused with a toast for a device flagged isXuNi; otherwise it opens
		// with the guest role, a tip and the device info as extras.
		case R.id.m_menu_share:
            if (MainLogic.getIns().getDeviceInfo() != null) {
                if (MainLogic.getIns().getDeviceInfo().isXuNi()) {
                    act.showMToast(act.getString(R.string.xuni_tip));
                    return;
                }
				Intent intentCard = new Intent(act, CardActivity.class);
				intentCard.putExtra("role", "guest");
				intentCard.putExtra("tip", getString(R.string.card_tip_2));
				intentCard.putExtra("deviceinfo",
						MainLogic.getIns().getDeviceInfo());
				act.startActivity(intentCard);
				actZoomIn();
			} else {
				return;
			}
			break;
		// Each metric item opens the curve screen with a title, a type key and a unit; the m menu
		// covers pm25, co2, temp and rh.
		case R.id.m_menu_1:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				Intent intentM1 = new Intent(act, CurveActivity.class);
				intentM1.putExtra("title", act.getString(R.string.pm25));
				intentM1.putExtra("type", "pm25");
				intentM1.putExtra("unit", getString(R.string.unit_pm));
				act.startActivity(intentM1);
				actZoomIn();
			} else {
				return;
			}
			break;
		case R.id.m_menu_2:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				Intent intentM2 = new Intent(act, CurveActivity.class);
				intentM2.putExtra("title", act.getString(R.string.co2));
				intentM2.putExtra("type", "co2");
				intentM2.putExtra("unit", getString(R.string.unit_co2));
				act.startActivity(intentM2);
				actZoomIn();
			} else {
				return;
			}
			break;
		case R.id.m_menu_3:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				Intent intentM3 = new Intent(act, CurveActivity.class);
				intentM3.putExtra("title", act.getString(R.string.wendu));
				intentM3.putExtra("type", "temp");
				intentM3.putExtra("unit", getString(R.string.unit_temp));
				act.startActivity(intentM3);
				actZoomIn();
			} else {
				return;
			}
			break;
		case R.id.m_menu_4:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				Intent intentM4 = new Intent(act, CurveActivity.class);
				intentM4.putExtra("title", act.getString(R.string.shidu));
				intentM4.putExtra("type", "rh");
				intentM4.putExtra("unit", getString(R.string.unit_rh));
				act.startActivity(intentM4);
				actZoomIn();
			} else {
				return;
			}
			break;

		// An offline device gets a toast; a guest only requests a manual status refresh; any other
		// role toggles the check, ending it with checkOk when one is running.
		case R.id.m_menu_5:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				if (!MainLogic.getIns().getDeviceInfo().isOnline()) {
					act.showMToast(act.getString(R.string.offline_tip));
					return;
				}
				if ("guest".equals(MainLogic.getIns().getDeviceInfo()
						.getUserRole())) {
					act.showProgressDialog(null);
					MRequestUtil.reqDeviceStatusByHand(act);
					return;
				} else {
					if (isChecking) {
						checkOk();
					} else {
						toCheck(MainLogic.getIns().getDeviceInfo()
								.getDeviceId(), MainLogic.getIns()
								.getDeviceInfo().getProductId());
						// A device flagged isXuNi starts the progress loop at once; for other
						// devices toCheck only sends the request and does not start the loop
						// itself.
						if (MainLogic.getIns().getDeviceInfo().isXuNi()) {
							checkStart();
						}
					}
				}
			} else {
				return;
			}
			break;

		// The mx menu opens the same curve screen but for pm25, co2, pm1 and pm10, and its fifth
		// item mirrors m_menu_5.
		case R.id.m_menux_1:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				Intent intentMx1 = new Intent(act, CurveActivity.class);
				intentMx1.putExtra("title", act.getString(R.string.pm25));
				intentMx1.putExtra("type", "pm25");
				intentMx1.putExtra("unit", getString(R.string.unit_pm));
				act.startActivity(intentMx1);
				actZoomIn();
			} else {
				return;
			}
			break;
		case R.id.m_menux_2:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				Intent intentMx2 = new Intent(act, CurveActivity.class);
				intentMx2.putExtra("title", act.getString(R.string.co2));
				intentMx2.putExtra("type", "co2");
				intentMx2.putExtra("unit", getString(R.string.unit_co2));
				act.startActivity(intentMx2);
				actZoomIn();
			} else {
				return;
			}
			break;
		case R.id.m_menux_3:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				Intent intentMx3 = new Intent(act, CurveActivity.class);
				intentMx3.putExtra("title", act.getString(R.string.pm1));
				intentMx3.putExtra("type", "pm1");
				intentMx3.putExtra("unit", getString(R.string.unit_pm1));
				act.startActivity(intentMx3);
				actZoomIn();
			} else {
				return;
			}
			break;
		case R.id.m_menux_4:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				Intent intentMx4 = new Intent(act, CurveActivity.class);
				intentMx4.putExtra("title", act.getString(R.string.pm10));
				intentMx4.putExtra("type", "pm10");
				intentMx4.putExtra("unit", getString(R.string.unit_pm10));
				act.startActivity(intentMx4);
				actZoomIn();
			} else {
				return;
			}
			break;

		case R.id.m_menux_5:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				if (!MainLogic.getIns().getDeviceInfo().isOnline()) {
					act.showMToast(act.getString(R.string.offline_tip));
					return;
				}
				if ("guest".equals(MainLogic.getIns().getDeviceInfo()
						.getUserRole())) {
					act.showProgressDialog(null);
					MRequestUtil.reqDeviceStatusByHand(act);
					return;
				} else {
					if (isChecking) {
						checkOk();
					} else {
						toCheck(MainLogic.getIns().getDeviceInfo()
								.getDeviceId(), MainLogic.getIns()
								.getDeviceInfo().getProductId());
						if (MainLogic.getIns().getDeviceInfo().isXuNi()) {
							checkStart();
						}
					}
				}
			} else {
				return;
			}
			break;

		// Ignored while the side menu is showing; a guest gets no action, and any other role logs
		// an analytics event and opens AirMadeAct.
		case R.id.m_text_youhua:
			if (menu.isMenuShowing()) {
				return;
			}
			if (MainLogic.getIns().getDeviceInfo() != null) {
				if (!"guest".equals(MainLogic.getIns().getDeviceInfo().getUserRole())) {
					Map<String, String> map1 = new HashMap<String, String>();
					map1.put("type", "空气定制");
					MobclickAgent.onEventValue(getActivity(),
							"custom", map1, 1);
					Intent intentToAm = new Intent(act, AirMadeAct.class);
					startActivity(intentToAm);
					act.actZoomIn();
				}
			} else {
				return;
			}

			break;

		// The improvement screen opens only when device info exists.
		case R.id.m_text_envir_tip:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				Intent intentImprove = new Intent(act, ImproveActivity.class);
				act.startActivity(intentImprove);
				actZoomIn();
			}
			break;
		// Requests the bound device list with no device check, and logs the click1 analytics
		// event.
		case R.id.m_b_menu_1:
			act.showProgressDialog(null);
			MRequestUtil.reqDevicesBind(act);
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", "click1");
			MobclickAgent
					.onEventValue(getActivity(), "click1", map, 1);
			break;

		case R.id.m_b_menu_2:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				if (MainLogic.getIns().getDeviceInfo().isXuNi()) {
                    act.showMToast(act.getString(R.string.xuni_tip));
                    return;
                }
				Intent intentComment = new Intent(act, CommentActivity.class);
				act.startActivity(intentComment);
				actZoomIn();
			} else {
				return;
			}
			break;

		// Needs an online device; model v2 opens V2ModeActivity for result with request code 1006,
		// and other models send a voice request behind a progress dialog.
		case R.id.m_b_menu_3:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				if (!MainLogic.getIns().getDeviceInfo().isOnline()) {
					act.showMToast(act.getString(R.string.offline_tip));
					return;
				}
				if ("v2".equals(MainLogic.getIns().getDeviceInfo().getProductModel())) {
					Intent intentV2 = new Intent(act, V2ModeActivity.class);
					intentV2.putExtra("v2_mode", "1");
					act.startActivityForResult(intentV2, 1006);
					actZoomIn();
				} else {
					act.showProgressDialog(null);
					MRequestUtil.reqVoice(act);
				}
			} else {
				return;
			}
			break;

		// A device flagged isXuNi gets a toast; otherwise the action is sent as handler message 50
		// on act.
		case R.id.m_b_menu_4:
			if (MainLogic.getIns().getDeviceInfo() != null) {
				if (MainLogic.getIns().getDeviceInfo().isXuNi()) {
					act.showMToast(act.getString(R.string.xuni_tip));
					return;
				}
				act.sendHandlerMessage(50, null);
			} else {
				return;
			}
			break;

		}
		super.onClick(v);
	}

	/**
	 * Sends the check request and remembers the device and product ids; it does nothing while a
	 * check runs, and a new call resets count to 0 and shows 0%.
	 */
	public void toCheck(String dId, String pId) {
		if (!isChecking) {
			count = 0;
			checkProgress.setText(count + "%");

			act.showProgressDialog(null);
			MRequestUtil.reqToCheck(act, dId, pId);

			checkProductId = pId;
			checkDeviceId = dId;
		}
	}

	/**
	 * Renders one tick of the check; it first cancels with the overlay when there is no device
	 * info, when both stored ids are empty, or, if MainLogic has no device id, when the current
	 * device's product or device id differs from the stored ones.
	 */
	public void checkUpdate(int type) {
		if (MainLogic.getIns().getDeviceInfo() == null
				|| (StringUtil.isStringEmpty(checkDeviceId) && StringUtil
						.isStringEmpty(checkProductId))) {
			cancelCheck(true);
			return;
		}
		if (StringUtil.isStringEmpty(MainLogic.getIns().getDeviceId())) {
			if (MainLogic.getIns().getDeviceInfo() != null
					&& (!MainLogic.getIns().getDeviceInfo().getProductId()
							.equals(checkProductId) || !MainLogic.getIns()
							.getDeviceInfo().getDeviceId()
							.equals(checkDeviceId))) {
				cancelCheck(true);
				return;
			}
		}
		if (type == TYPE_CHECK_ING) {
			if (count <= 100) {
				checkProgress.setText(count + "%");

				// Below 80 a result request goes out every third tick, so counts 0, 3, 6 up to 78
				// poll, but only while ticks still run at the 700 ms pace.
				if (count < 80) {
					if (sleep_mills == TIME_SLEEP_MILLS) {
						if (count % 3 == 0) {
							MRequestUtil.reqCheckResult(act,
									MainLogic.getIns().getDeviceInfo()
											.getProductId(), MainLogic
											.getIns().getDeviceInfo()
											.getDeviceId());
						}
					}

					// Fixed counts mark stages: 1 sets the first tip, and 20, 40, 60 and 80 mark
					// the first to fourth metric done and set the next tip, while 100 sets the
					// finished tip.
					if (count == 1) {
						checkProgressTip.setText(R.string.check_tip_1);
					} else if (count == 20) {
						mText1_1.setText(act.getString(R.string.jiancewancheng_2));

						mxText1_1.setText(act.getString(R.string.jiancewancheng));
						checkProgressTip.setText(R.string.check_tip_2);
					} else if (count == 40) {

						mText2_1.setText(act.getString(R.string.jiancewancheng_2));

						mxText2_1.setText(act.getString(R.string.jiancewancheng));
						checkProgressTip.setText(R.string.check_tip_3);
					} else if (count == 60) {

						mText3_1.setText(act.getString(R.string.jiancewancheng_2));

						mxText3_1.setText(act.getString(R.string.jiancewancheng));
						checkProgressTip.setText(R.string.check_tip_4);
					}
				} else {
					if (count == 80) {
						mText4_1.setText(act.getString(R.string.jiancewancheng_2));

						mxText4_1.setText(act.getString(R.string.jiancewancheng));
						checkProgressTip.setText(R.string.check_tip_5);
					} else if (count == 100) {
						checkProgressTip.setText(R.string.jiancewancheng);
					}
				}
			}
		} else if (type == TYPE_CHECK_OK) {
			// The check result arrived, so the remaining ticks run at 80 ms and polling stops.
			sleep_mills = 80;
		}
	}

	/**
	 * Switches the screen to check mode by showing the progress views, hiding the score,
	 * description, rank, time and outdoor labels and the m menu values, and then starts the tick
	 * loop.
	 */
	public void checkStart() {
		checkProgress.setVisibility(View.VISIBLE);
		checkProgressTip.setVisibility(View.VISIBLE);

		textYouHua.setVisibility(View.INVISIBLE);
		textScore.setVisibility(View.INVISIBLE);
		textDesc.setVisibility(View.INVISIBLE);
		textRank.setVisibility(View.INVISIBLE);
		textTime.setVisibility(View.INVISIBLE);
		txtPmOut.setVisibility(View.INVISIBLE);

		mText1_1.setText(act.getString(R.string.zhengzaijiance));
		mText2_1.setText(act.getString(R.string.zhengzaijiance));
		mText3_1.setText(act.getString(R.string.zhengzaijiance));
		mText4_1.setText(act.getString(R.string.zhengzaijiance));
		mText5_3.setText(act.getString(R.string.quxiaojiance));

		mText1_2.setVisibility(View.INVISIBLE);
		mText2_2.setVisibility(View.INVISIBLE);
		mText3_2.setVisibility(View.INVISIBLE);
		mText4_2.setVisibility(View.INVISIBLE);

		// These must be set before mRun, because the new thread loops only while isChecking is
		// true and reads sleep_mills and count from its first pass.
		isChecking = true;
		sleep_mills = TIME_SLEEP_MILLS;
		count = 0;

		mRun();
	}

	/**
	 * Ends a check: clearing isChecking also stops the tick loop at its next test, the stored ids
	 * are emptied so checkUpdate cancels any late tick, and the normal views come back.
	 */
	public void checkOk() {
		isChecking = false;
		count = 0;
		checkProductId = "";
		checkDeviceId = "";
		checkProgress.setVisibility(View.INVISIBLE);
		checkProgressTip.setVisibility(View.INVISIBLE);

		textYouHua.setVisibility(View.VISIBLE);
		textScore.setVisibility(View.VISIBLE);
		textDesc.setVisibility(View.VISIBLE);
		textRank.setVisibility(View.VISIBLE);
		textTime.setVisibility(View.VISIBLE);
		txtPmOut.setVisibility(View.VISIBLE);

		mText1_2.setVisibility(View.VISIBLE);
		mText2_2.setVisibility(View.VISIBLE);
		mText3_2.setVisibility(View.VISIBLE);
		mText4_2.setVisibility(View.VISIBLE);
		// Repaints with current status now that isChecking is false, restoring the values hidden
		// during the check.
		updateView(0);
	}

	// Advances the check progress on a background thread while checking.
	private void mRun() {
		// Interrupting the earlier thread wakes its sleep with an exception, which the catch below
		// absorbs, so the old loop ends and only the new one advances count.
		if (checkThread != null) {
			checkThread.interrupt();
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (isChecking) {
						// At count 80 one 2000 ms pause is taken, after which ticks drop to 150
						// ms; with no TYPE_CHECK_OK, reaching 80 takes 80 ticks of 700 ms, about
						// 56 seconds.
						if (count == 80) {
							sleep_mills = 2000;
						}
						Thread.sleep(sleep_mills);
						if (sleep_mills == 2000) {
							sleep_mills = 150;
						}
						count++;
						act.sendHandlerMessage(56, null);
						// Past 100 every further tick queues message 57 after one second, until
						// isChecking turns false.
						if (count > 100) {
							act.sendHandlerMessageDelayed(57, 1000L);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		t.start();
		checkThread = t;
	}

	/**
	 * Does nothing unless a check is running; it resets the labels, optionally shows the overlay,
	 * and then ends the check through checkOk.
	 */
	public void cancelCheck(boolean showGrayView) {
		if (isChecking) {
			resetView(showGrayView);
			checkOk();
		}
	}

	/**
	 * Plays the zoom-in animation on the activity just started, with no exit animation.
	 */
	private void actZoomIn() {
		act.overridePendingTransition(R.anim.zoomin, 0);
	}

	/**
	 * Restores the default head icon and forgets the drawn level, so the next updateView reapplies
	 * the description and backgrounds.
	 */
	public void resetView() {
		headImg.setImageResource(R.drawable.home_right_icon_bg);
		mScoreLevel = 0;
	}
}
