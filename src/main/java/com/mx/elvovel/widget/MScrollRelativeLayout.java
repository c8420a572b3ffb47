/*
 * A RelativeLayout that animates its content offset with a Scroller and reports when the animation
 * ends. Each start/end method begins a Scroller run only when none is in progress, and records
 * whether that run ends in hiding. computeScroll then scrolls the content frame by frame. Once the
 * Scroller finishes, it notifies the listener; for a hiding run it also removes every child and
 * sets the view GONE.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class MScrollRelativeLayout extends RelativeLayout {
	   private Scroller mScroller;
	   private boolean isScrolling;//是否正在执行动画
	   private boolean isHide;//是否关闭

	public MScrollRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	/**
	 * Code-only constructor; both constructors create the Scroller that the start/end methods and
	 * computeScroll use.
	 */
	public MScrollRelativeLayout(Context context) {
		super(context);
		mScroller = new Scroller(context);
	}
    /**
     * 设置正在滚动的状态
     * @param isScrolling
     */
    public void setScrolling(boolean isScrolling) {
		this.isScrolling = isScrolling;
	}

    /**
     * 开始向右滚动
     */
     public void startSrcollRight(int x,int y,int h,int v,int time){
    	 // Ignored while a run is active; the start offset, distance and duration come straight
    	 // from the arguments.
    	 if(!isScrolling){
        	 isScrolling=true;
        	 isHide=false;
             mScroller.startScroll(x, y, h, v, time);
             invalidate();
    	 }
     }

    /**
     * 结束向右的滚动
     */
     public void endScrollRight(int x,int y,int h,int v,int time){
    	 if(!isScrolling){
        	 isScrolling=true;
        	 isHide=true;
             mScroller.startScroll(x, y, h, v, time);
             invalidate();
    	 }
     }

    /**
     * 开始向下滚动
     */
     public void startSrcollBottom(int x,int y,int h,int v,int time){
    	 if(!isScrolling){
        	 isScrolling=true;
        	 isHide=false;
             mScroller.startScroll(x, y, h, v, time);
             invalidate();
    	 }
     }

    /**
     * 结束向下的滚动
     */
     public void endScrollBottom(int x,int y,int h,int v,int time){
    	 if(!isScrolling){
        	 isScrolling=true;
        	 isHide=true;
             mScroller.startScroll(x, y, h, v, time);
             invalidate();
    	 }
     }

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// 逐步平移
			 scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
             postInvalidate();
		}

		//停止滚动
		if(mScroller.isFinished() && isScrolling){
			// isFinished is true before any scroll too, so only the end of a scroll that ran, not an
			// idle redraw, calls back.
			if(mScrollListener!=null){
				mScrollListener.mScroll(isHide);//停止滚动了
			}
			if(isHide){
				// The listener runs before this, so it can still read the children; afterwards the
				// layout is empty, and showing it again requires adding views back.
				removeAllViews();
				setVisibility(View.GONE);
			}
			isScrolling=false;
		}
	}

	  private MScrollListener mScrollListener;

	    public interface MScrollListener {
	        /**
	         *
	         * @param isHide true关闭 false不关闭
	         */
		    void mScroll(boolean isHide);
	    }

	public void setmScrollListener(MScrollListener mScrollListener) {
		this.mScrollListener = mScrollListener;
	}
}
