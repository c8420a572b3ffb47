/*
 * Draws a seven-day bar chart of float values on a software layer. It draws a baseline and a top
 * line, then seven date labels ending with today, then a y axis with six ticks labelled in fifths
 * of the largest value, then one bar and one value label per day, and finally a fixed caption.
 * Values arrive through setYlist and are scaled by countMax's max, so the largest bar reaches the
 * top line. Sizes are resource dimensions read into static fields when the class loads, so
 * AppApplication must be set up before the view is first used.
 */
package com.mx.elvovel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.mx.elvovel.AppApplication;
import com.mx.elvovel.R;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("DrawAllocation")
public class ElectricityChartView extends View {
	private ArrayList<Float> xlist = new ArrayList<Float>();
	private ArrayList<Float> ylist = new ArrayList<Float>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The largest of the seven values, recomputed on each draw. Bar heights and y labels are
	 * fractions of it.
	 */
	private float max;
	private float min;
	/**
	 * One day in milliseconds, 86,400,000. Because it is a long, i * DAY_MILLS is computed in long
	 * arithmetic.
	 */
	private static final long DAY_MILLS = 24 * 3600 * 1000;

	private static final float PADDING_15 = AppApplication.getIns()
			.getResources().getDimension(R.dimen.padding_15);
	private static final float PADDING_5 = AppApplication.getIns()
			.getResources().getDimension(R.dimen.padding_5);
	private static final float ELEC_CHART_X_H = AppApplication.getIns()
			.getResources().getDimension(R.dimen.elec_chart_x_h);
	private static final float ELEC_CHART_X_W = AppApplication.getIns()
			.getResources().getDimension(R.dimen.elec_chart_x_w);
	private static final float ELEC_CHART_Y_M_T = AppApplication.getIns()
			.getResources().getDimension(R.dimen.elec_chart_y_m_t);
	private static final float ELEC_CHART_X_M_L = AppApplication.getIns()
			.getResources().getDimension(R.dimen.elec_chart_x_m_l);
	private static final float ELEC_CHART_Y_H = AppApplication.getIns()
			.getResources().getDimension(R.dimen.elec_chart_y_h);
	private static final float ELEC_CHART_ITEM_X_W = AppApplication.getIns()
			.getResources().getDimension(R.dimen.elec_chart_item_x_w);
	private static final float ELEC_CHART_ITEM_Y_H = AppApplication.getIns()
			.getResources().getDimension(R.dimen.elec_chart_item_y_h);
	private static final float ELEC_CHART_ITEM_X_KEDU_W = AppApplication
			.getIns().getResources()
			.getDimension(R.dimen.elec_chart_item_x_kedu_w);
	private static final float ELEC_CHART_X_KEDU_SIZE = AppApplication.getIns()
			.getResources().getDimension(R.dimen.elec_chart_x_kedu_size);
	private static final float ELEC_CHART_X_KEDU_M_T = AppApplication.getIns()
			.getResources().getDimension(R.dimen.elec_chart_x_kedu_m_t);

	public ElectricityChartView(Context context) {
		super(context);
		// A software layer, so the draw filter set on the canvas in onDraw takes effect.
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public ElectricityChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The seven fixed values stand in only while no data was given, once, not on every draw.
		if (ylist.isEmpty()) {
			ylist.add(15f);
			ylist.add(12f);
			ylist.add(14f);
			ylist.add(10f);
			ylist.add(10f);
			ylist.add(8f);
			ylist.add(9f);
		}
		countMax();
		String[] yArr = getYArr(max);
		String[] arr = getXArr();
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		// ①底线
		paint.setColor(Color.parseColor("#A09E9F"));// 灰色
		paint.setStrokeWidth(ELEC_CHART_X_H);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(ELEC_CHART_X_M_L, ELEC_CHART_Y_M_T + ELEC_CHART_Y_H,
				ELEC_CHART_X_M_L + ELEC_CHART_X_W, ELEC_CHART_Y_M_T
						+ ELEC_CHART_Y_H, paint);
		// ①顶层线
		paint.setColor(Color.parseColor("#99A09E9F"));// 灰色
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(ELEC_CHART_X_M_L, ELEC_CHART_Y_M_T
				+ ELEC_CHART_ITEM_X_KEDU_W, ELEC_CHART_X_M_L
				+ ELEC_CHART_X_W, ELEC_CHART_Y_M_T
				+ ELEC_CHART_ITEM_X_KEDU_W, paint);
		// ②x轴刻度线
		paint.setColor(Color.parseColor("#A09E9F"));
		paint.setStrokeWidth(ELEC_CHART_X_H);
		paint.setStyle(Paint.Style.STROKE);
		// The width to the right of the ITEM_X_KEDU_W offset is split into seven equal day
		// columns. Each day's label, bar and value are placed from its column start.
		float x_item_w = (ELEC_CHART_X_W - ELEC_CHART_ITEM_X_KEDU_W)
				/ 7.0F;

		paint.setTextSize(ELEC_CHART_X_KEDU_SIZE);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		int i;
		for (i = 0; i < 7; i++) {
			float x_x = ELEC_CHART_X_M_L + i * x_item_w
					+ ELEC_CHART_ITEM_X_KEDU_W;
			canvas.drawText(arr[i], x_x,
					ELEC_CHART_Y_M_T + ELEC_CHART_Y_H + ELEC_CHART_X_KEDU_M_T, paint);
		}
		
		// ③y轴刻度线
		paint.setColor(Color.parseColor("#A09E9F"));
		paint.setStrokeWidth(ELEC_CHART_X_H);
		paint.setStyle(Paint.Style.STROKE);

		// 画y轴
		canvas.drawLine(ELEC_CHART_X_M_L, ELEC_CHART_Y_M_T, ELEC_CHART_X_M_L,
				ELEC_CHART_Y_M_T + ELEC_CHART_Y_H, paint);

		float y_h = ELEC_CHART_Y_H - ELEC_CHART_ITEM_X_KEDU_W;
		// Five equal steps give six tick positions. i=0 lands on the top line (Y_M_T +
		// ITEM_X_KEDU_W) and i=5 lands on the baseline (Y_M_T + Y_H).
		float y_item_w = y_h / 5.0F;
		float y_y;
		// 画x形刻度线
		for (i = 0; i < 6; i++) {
			y_y = ELEC_CHART_Y_H - (5 - i) * y_item_w
					+ ELEC_CHART_Y_M_T;
			canvas.drawLine(ELEC_CHART_X_M_L, y_y, ELEC_CHART_X_M_L
					+ PADDING_15, y_y, paint);
		}
		// 以下为写文字
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		for (i = 0; i < 6; i++) {
			y_y = ELEC_CHART_Y_H - (5 - i) * y_item_w
					+ ELEC_CHART_Y_M_T;
			// Each label's text baseline sits on its tick. The leading spaces from getYArr push
			// shorter labels to the right.
			canvas.drawText(yArr[i], ELEC_CHART_ITEM_X_KEDU_W - PADDING_15,
					y_y, paint);
		}

		// ④柱状图
		paint.setColor(Color.parseColor("#1BADE9"));
		// The stroke width makes each bar ITEM_X_KEDU_W thick, drawn as a vertical line from its
		// top down to the baseline.
		paint.setStrokeWidth(ELEC_CHART_ITEM_X_KEDU_W);
		paint.setTextSize(12);

		float y_1;
		float x_x;
		for (i = 0; i < 7; i++) {
			// A value equal to max reaches the top line and 0 reaches the baseline. Example with
			// max 15: a value of 15 gives top + ITEM_X_KEDU_W, the top line, and 7.5 ends half of
			// y_h below it.
			y_1 = y_h - ylist.get(i) / max * y_h + ELEC_CHART_Y_M_T
					+ ELEC_CHART_ITEM_X_KEDU_W;
			// Each bar sits PADDING_15 to the right of its column start.
			x_x = ELEC_CHART_X_M_L + ELEC_CHART_ITEM_X_KEDU_W + i * x_item_w
					+ PADDING_15;
			canvas.drawLine(x_x, y_1, x_x,
					ELEC_CHART_Y_M_T + ELEC_CHART_Y_H, paint);
		}
		paint.setColor(Color.parseColor("#A09E9F"));
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(ELEC_CHART_X_KEDU_SIZE - 2);
		for (i = 0; i < 7; i++) {
			// The value text sits PADDING_5 above its bar top, at the column's left edge.
			y_1 = y_h - ylist.get(i) / max * y_h + ELEC_CHART_Y_M_T
					+ ELEC_CHART_ITEM_X_KEDU_W - PADDING_5;
			x_x = ELEC_CHART_X_M_L + ELEC_CHART_ITEM_X_KEDU_W + i * x_item_w;
			canvas.drawText("" + String.valueOf(ylist.get(i)), x_x, y_1, paint);
		}

		// A fixed caption, left-aligned with the first column, with its baseline on the top
		// margin.
		canvas.drawText("\u9422\u3127\u6578\u95b2\ufffd(\u6434\ufffd)  7\u6fb6\u2544\u7e5b\u7f01\ue160\u6564\u9422\u7538\u567a", ELEC_CHART_X_M_L + ELEC_CHART_ITEM_X_KEDU_W,
				ELEC_CHART_Y_M_T, paint);
	}

	/**
	 * min is reset from the first entry, and max starts again from 0 on each count, so it is the
	 * largest of the current values. Reads indices 0 to 6, so ylist needs at least seven entries.
	 */
	private void countMax() {
		Float f;
		max = 0;
		for (int i = 0; i < 7; i++) {
			f = ylist.get(i);
			if (i == 0) {
				min = f;
			}
			if (f > max) {
				max = f;
			}
			if (f < min) {
				min = f;
			}
		}
	}

	/**
	 * Keeps the given list object and does not invalidate, so new values appear only on the next
	 * draw. An empty list gets the fixed values added by onDraw.
	 */
	public void setYlist(ArrayList<Float> ylist) {
		this.ylist = ylist;
	}

	/**
	 * 最近7天的日期 MM-dd
	 */
	private String[] getXArr() {
		// Timestamp.toString begins with yyyy-mm-dd in the default time zone, so substring(5, 10)
		// keeps MM-dd. arr[6 - i] puts today last: i=0 fills arr[6], and i=6, six days back, fills
		// arr[0].
		long curL = System.currentTimeMillis();
		String[] arr = new String[7];
		for (int i = 0; i < 7; i++) {
			arr[6 - i] = String.valueOf(new Timestamp(
					curL - i * DAY_MILLS)).substring(5, 10);
		}
		return arr;
	}

	private String[] getYArr(float max) {
		String[] arr = new String[6];
		for (int i = 0; i < 6; i++) {
			// Labels step down from max to 0 in fifths. Example with max 15: "15.0", "12.0", then
			// "  9.0", "  6.0" and "  3.0" with two spaces because they are under 10, and "     0"
			// with five spaces.
			float temp = max / 5.0F * (5 - i);

			if (i == 5) {
				arr[i] = "0";
			} else {
				arr[i] = "" + max / 5.0F * (5 - i);
			}

			if (temp == 0) {
				arr[i] = "     " + arr[i];
			} else if (temp < 10) {
				arr[i] = "  " + arr[i];
			}
		}
		return arr;
	}

	public float getOnePoint(float f) {
		// US symbols keep "." as the decimal separator, so Float.valueOf can parse the text in any
		// locale. The pattern rounds to one decimal with DecimalFormat's default half-even mode,
		// so 3.14159 gives 3.1.
		DecimalFormat fnum = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
		String dd = fnum.format(f);
		return Float.valueOf(dd);
	}
}
