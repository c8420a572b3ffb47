/*
 * Draws a line chart of ChartItemInfo points: each item gets a fixed-width column, some columns
 * get an x label underneath, and each y value is scaled between min and max into a fixed vertical
 * band. Neighbouring points are joined by cubic curves, with dots, value texts and vertical guides
 * down to a baseline. Sizes and colours are read once from resources through AppApplication when
 * the class loads, and one static Paint is shared by every instance. setData only stores values
 * and calls no invalidate; NextLogic's isSuoLueTu() switches to narrower columns and marks every
 * tenth point instead of every third.
 */
package com.mx.elvovel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.mx.elvovel.AppApplication;
import com.mx.elvovel.R;
import com.mx.elvovel.bean.ChartItemInfo;
import com.mx.elvovel.logic.NextLogic;

import java.util.ArrayList;

/**
 * 自定义图表
 */
@SuppressLint("ViewConstructor")
public class MyChartView extends View {

	private Context context;
	private ArrayList<ChartItemInfo> items;
	/**
	 * 格式
	 */
	private String yFormat = "0.#";
	/**
	 * Only the three-argument setData sets max and min; after the one-argument form they keep
	 * earlier values, or 0 on a new view, which puts every point at the bottom.
	 */
	private float max;
	private float min;
	/**
	 * 曲线图顶部的空白
	 */
	private static final int lineMarginTop = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_line_margin_t);
	/**
	 * Reads the same dimension as circle_out_radius; the lowest point sits 2 * split above the
	 * baseline.
	 */
	private static final int split = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_circle_point_out);
	private static final int marginl = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_view_margin_left_line);
	private static final int lineW = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_line_width);
	private static final int viewLineW = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_view_line_width);
	private static final int lineColor = AppApplication.getIns().getResources().getColor(R.color.chart_line_color);
	/**
	 * Shared and changed during every onDraw, so colour, style and stroke are set again before
	 * each use.
	 */
	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final int piontTextSize = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_view_piont_textsize);
	private static final int piontTextMarginTop = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_item_x_kedu_margintop);
	private static final int chartViewMarginTop = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_view_margin_top_line);
	private static final int circle_in_radius = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_circle_point_in);
	private static final int circle_out_radius = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_circle_point_out);
	private static final int keDuTextSize = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_view_kedu_textsize);
	private static final int yH = (int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_item_y_h);

	public MyChartView(Context context) {
		super(context);
		this.context = context;
	}

	public MyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setData(ArrayList<ChartItemInfo> items) {
		this.items = items;
	}

	public void setData(ArrayList<ChartItemInfo> items, float max, float min) {
		this.items = items;
		this.max = max;
		this.min = min;
	}

	private String dataType;

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Sets antialiasing and bitmap filtering for everything drawn here, including text whose
		// Paint lacks those flags.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		if (items == null) {
			return;
		}

		int height = getHeight();
		// Column width is read from resources on every draw.
		int item_w = (int) context.getResources().getDimension(R.dimen.chart_item_w);
		
		if(NextLogic.getIns().isSuoLueTu()){
			item_w = (int) context.getResources().getDimension(R.dimen.chart_item_w_suolue);
		}

		paint.setColor(lineColor);
		paint.setStrokeWidth(lineW);
		paint.setStyle(Paint.Style.STROKE);

		ArrayList<Float> xlist = new ArrayList<Float>();
		/*
		 * 画x坐标
		 */
		int size1 = items.size();
		for (int i = 0; i < size1 ; i++) {
			// x is the column centre, e.g. with marginl 20 and item_w 40, i = 2 gives 20 + 20 + 80
			// = 120; item_w / 2 is integer division.
			float x = marginl + (item_w / 2) + (item_w * i);
			xlist.add(x);

			// 如果是缩略图
			if (NextLogic.getIns().isSuoLueTu()) {
				if (i % 10 == 0) {
					if(i == 0){
						// Only the first label moves right; xlist already holds the unshifted x,
						// so the point itself stays put.
						x += 10;
					}
					
					drawText(items.get(i).getX(), (int)x, height - piontTextMarginTop, canvas, keDuTextSize);
				}
			}else{
				if (i % 3 == 0) {
					drawText(items.get(i).getX(), (int)x, height - piontTextMarginTop, canvas, keDuTextSize);
				}
			}
		}
		
		/*
		 * 画曲线图
		 */
		int yPointMaxY = yH + lineMarginTop - split*2;
		// The band runs from lineMarginTop for max down to yH + lineMarginTop - 2 * split for min,
		// since canvas y grows downwards.
		int yPointMinY = lineMarginTop;
		int viewH = yPointMaxY - yPointMinY;

		PointF[] mPoints = getPoints(xlist, max, min, viewH, yPointMinY, yPointMaxY);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(viewLineW);
		drawLine(mPoints, canvas, paint);

		paint.setColor(lineColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineW);

		// A new Paint fills by default, so these dots are solid white.
		Paint paint1 = new Paint();
		paint1.setColor(Color.WHITE);
		paint.setStrokeWidth(viewLineW);
		int len = mPoints.length;
		// Normal mode dots every point and also draws the value text and outer ring on every
		// third; isSuoLueTu mode draws only small dots.
		if(!NextLogic.getIns().isSuoLueTu()){
			for (int i = 0; i < len; i++) {
				canvas.drawCircle(mPoints[i].x, mPoints[i].y, circle_in_radius, paint1);
				
				if (i % 3 == 0) {
					if("co2".equals(dataType) || "pm25".equals(dataType)){
						drawText2(items.get(i).getY() + "", mPoints[i].x + circle_out_radius, mPoints[i].y - (circle_out_radius * 2), canvas, piontTextSize);
					}else{
						drawText2(items.get(i).getY() + "", mPoints[i].x + circle_out_radius, mPoints[i].y - (circle_out_radius * 2), canvas, piontTextSize);
					}
					
					canvas.drawCircle(mPoints[i].x, mPoints[i].y, circle_out_radius, paint);
				}
			}
		}else{
			for (int i = 0; i < len; i++) {
				canvas.drawCircle(mPoints[i].x, mPoints[i].y, viewLineW , paint1);
			}
		}
		
		paint.setColor(lineColor);
		paint.setStrokeWidth(2);
		
		// Baseline y, which lies 2 * split below the lowest plotted point.
		int x_y = yH + lineMarginTop;
		
		if (NextLogic.getIns().isSuoLueTu()) {
			for (int i = 0; i < len; i++) {
				if (i % 10 == 0) {
					PointF po = mPoints[i];
					// xy
					canvas.drawLine(po.x, po.y, po.x, x_y, paint);
					canvas.drawCircle(mPoints[i].x, x_y, viewLineW, paint1);
				}
			}
		} else {
			for (int i = 0; i < len; i++) {
				PointF po = mPoints[i];
				// xy
				canvas.drawLine(po.x, po.y, po.x, x_y, paint);

				if (i % 3 == 0) {
					canvas.drawCircle(mPoints[i].x, x_y, viewLineW, paint1);
				}
			}
		}
	}

	/**
	 * 获取要绘制的点
	 */
	private PointF[] getPoints(ArrayList<Float> xlist, float max, float min, int h, int top, int yPointMax) {
		// Computes s = top + h - (y - min) / (max - min) * h, e.g. top 10, h 100, min 0, max 50, y
		// 25 gives 10 + 100 - 50 = 60. Values outside min and max fall outside the band, and equal
		// bounds send every point to yPointMax rather than dividing by zero.
		PointF[] points = new PointF[items.size()];
		float s;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if(max == min){//所有值相等时
				s = yPointMax;
			}else{
				s = top + h - ((items.get(i).getY()- min) / (max - min) )*h ;
			}
			
			points[i] = new PointF(xlist.get(i), s);
		}

		return points;
	}

	/**
	 * Each segment is one cubic curve whose control points share the horizontal midpoint, one at
	 * the start y and one at the end y, so from (0,10) to (40,30) they are (20,10) and (20,30);
	 * fewer than two points draw nothing.
	 */
	private void drawLine(PointF[] ps, Canvas canvas, Paint paint) {
		PointF startp = new PointF();
		PointF endp = new PointF();
		int len = ps.length - 1;
		for (int i = 0; i < len; i++) {
			startp = ps[i];
			endp = ps[i + 1];
			int wt = (int) ((startp.x + endp.x) / 2);
			Point p3 = new Point();
			Point p4 = new Point();
			p3.y = (int) startp.y;
			p3.x = wt;
			p4.y = (int) endp.y;
			p4.x = wt;

			Path path = new Path();
			path.moveTo(startp.x, startp.y);
			path.cubicTo(p3.x, p3.y, p4.x, p4.y, endp.x, endp.y);// 画贝塞尔曲线

			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Builds a fresh white Paint per call; x is the text centre and y its baseline.
	 */
	private void drawText(String text, float x, float y, Canvas canvas, int textSize) {
		Paint p = new Paint();
		p.setAlpha(255);
		p.setTextSize(textSize);
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(Color.WHITE);
		canvas.drawText(text, x, y, p);
	}

	private void drawText2(String text, float x, float y, Canvas canvas, int textSize) {
		Paint p = new Paint();
		p.setAlpha(255);
		p.setTextSize(textSize);
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(Color.WHITE);
		canvas.drawText(text, x, y, p);
	}

	public ArrayList<ChartItemInfo> getItems() {
		return items;
	}

	public void setItems(ArrayList<ChartItemInfo> items) {
		this.items = items;
	}

	public String getyFormat() {
		return yFormat;
	}

	public void setyFormat(String yFormat) {
		this.yFormat = yFormat;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
