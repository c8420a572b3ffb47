/*
 * Draws the left axis and value scale behind a chart: a vertical axis line, a unit label above it,
 * and either one or three horizontal guide lines with integer labels for the minimum, maximum and
 * midpoint. Callers set the unit and range through setData, and onDraw reads them on its next
 * pass. Sizes and the axis color are read from resources once, when the class loads, through
 * AppApplication.getIns(), so the application object must exist before this class is first used.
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
import com.mx.elvovel.util.StringUtil;

/**
 * 图标的父类   标注刻度和左边的图标表示
 * @ClassName: MyChartViewParent 
 *        
 */
@SuppressLint("DrawAllocation")
public class MyChartViewParent extends View {
	/** 原点半径*/
	private final static int split=(int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_circle_point_out);
	/** 每个图的Y轴的上边距*/
	private final static int lineMarginTop=(int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_line_margin_t);
	/**view的上边距 */
	private final static int viewMarginTop=(int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_view_margin_top_line);
	/** 刻度标记偏移X值*/
	private final static int yOffsetX=(int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_y_offset_x);
	/** 画笔线宽*/
	private final static int lineW=(int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_line_width);
	/** 画笔颜色*/
	private final static int lineColor=AppApplication.getIns().getResources().getColor(R.color.chart_line_color);
	/** 刻度字大小*/
	private final static int keDuTextSize=(int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_view_kedu_textsize);
	/**
	 * One paint shared by every instance. onDraw sets its color and width again before each use,
	 * because an earlier pass may have left the width at 2.
	 */
	private final static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 背景距左边距离*/
	private final static float marginLeft=(int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_parent_margin_left);
	/** 每个图的Y轴的上下距离之和*/
	private final static int yH=(int) AppApplication.getIns().getResources().getDimension(R.dimen.chart_item_y_h);
	
	private Context context;
	/**
	 * Both stay 0 until the three-argument setData runs, and that sends onDraw down the
	 * single-guide branch.
	 */
	private float max,min;
	private String unit = "#";
	
	public MyChartViewParent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
	
	/**
	 * 设置刻度单位
	 * @param unit
	 */
	public void setData(String unit){
		// Changes only the unit; max and min keep their earlier values. Neither setter asks for a
		// redraw, so a change shows on the next onDraw.
		this.unit=unit;
	}
	
	/**
	 *  设置最大值最小值  和  刻度单位
	 * @param unit
	 * @param max
	 * @param min
	 */
	public void setData(String unit,float max,float min){
		this.unit=unit;
		this.max=max;
		this.min=min;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With clear bits 0 and these set bits, everything drawn on this canvas gets anti-aliasing
		// and bitmap filtering, whatever the flags of each paint.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));  

		int yViewH=getHeight();////view的实际高度
		int yViewWR=getWidth();////view的实际宽度
		
		//画线
		paint.setColor(lineColor);
		paint.setStrokeWidth(lineW);
		paint.setStyle(Paint.Style.STROKE);
		
		canvas.drawLine(marginLeft+split, lineMarginTop, marginLeft+split, lineMarginTop+yH, paint);
		
		
		Paint p = new Paint();
		p.setAlpha(255);
		p.setColor(Color.WHITE);
		p.setTextSize(context.getResources().getDimension(R.dimen.text_size_14));
		
		canvas.drawText(unit, marginLeft+split, context.getResources().getDimension(R.dimen.chart_unit_y), p);
		
		p.setTextSize(keDuTextSize);

		paint.setColor(lineColor);
		paint.setStrokeWidth(lineW);
		
		int yPointMinY=lineMarginTop;
		// The bottom guide sits 2*split above the end of the axis. Labels are drawn split pixels
		// below each guide, so the text baseline falls under its line.
		int yPointMaxY=lineMarginTop+yH-(2*split);
		int yPointCenterY=yPointMinY+(yPointMaxY-yPointMinY)/2;
		
		// A zero max or an empty range gives one guide at the bottom, labelled with min. Labels
		// truncate, so a min of 2.9 shows 2.
		if(max==0.0f||max==min){
			paint.setColor(Color.WHITE);
			drawText(new StringBuilder().append((int)min).toString(), split+yOffsetX, yPointMaxY, canvas, keDuTextSize);
			paint.setColor(lineColor);
			paint.setStrokeWidth(2);
			canvas.drawLine(marginLeft+split, yPointMaxY, yViewWR, yPointMaxY, paint);
		} else{
			paint.setColor(Color.WHITE);
			if(max!=min){
				drawText(new StringBuilder().append((int)max).toString(), split+yOffsetX, yPointMinY+split, canvas, keDuTextSize);
			}
			// A range of exactly 1, e.g. max 3 and min 2, gets no middle label. For max 10 and min
			// 2 the middle value is (10+2)/2 = 6, drawn halfway between the top and bottom guides.
			if(max-min!=1.0f && max-min!=0.0f){
				int centerF=(int) StringUtil.getTwoPoint((max+min)/2.0f);
				drawText(new StringBuilder().append(centerF).toString(), split+yOffsetX, yPointCenterY+split, canvas, keDuTextSize);
			}
			drawText(new StringBuilder().append((int)min).toString(), split+yOffsetX, yPointMaxY+split, canvas, keDuTextSize);
			paint.setColor(lineColor);
			paint.setStrokeWidth(2);
			canvas.drawLine(marginLeft+split, yPointMinY, yViewWR, yPointMinY, paint);
			canvas.drawLine(marginLeft+split, yPointMaxY, yViewWR, yPointMaxY, paint);
			canvas.drawLine(marginLeft+split, yPointCenterY, yViewWR, yPointCenterY, paint);
		}
	}
	
	/**
	 * Uses its own white, centered paint at the given size, so color changes on the shared paint
	 * do not reach the labels. x is the center of the label.
	 */
	private void drawText(String str, int x, int y, Canvas canvas, int size){
		Paint p = new Paint();
		p.setAlpha(255);
		p.setTextSize(size);
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(Color.WHITE);
		canvas.drawText(str, x, y, p);
	}
	
}
