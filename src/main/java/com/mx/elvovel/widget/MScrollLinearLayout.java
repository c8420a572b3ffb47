/*
 * A LinearLayout that animates its content offset with a Scroller and reports when the animation
 * ends. One of the four start/end methods records whether the run should hide the view and starts
 * the Scroller. Each frame, computeScroll moves the content to the Scroller's current position and
 * asks for another draw until the run finishes. At the end it calls the listener with the hide
 * flag, sets the view GONE when hiding, and clears isScrolling so the next call is accepted.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class MScrollLinearLayout extends LinearLayout {
	   private Scroller mScroller;
	   /**
	    * Guards the start and end methods: while true, further calls are ignored rather than
	    * queued.
	    */
	   private boolean isScrolling;//是否正在执行动画
	   private boolean isHide;//是否关闭

	public MScrollLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

    /**
     * 设置正在滚动的状态
     * @param isScrolling
     */
    public void setScrolling(boolean isScrolling) {
		// Setting true while no scroll runs makes the next computeScroll report an end with the
		// last hide flag; setting false lets a new call restart the Scroller mid-run.
		this.isScrolling = isScrolling;
	}

    /**
     * 开始向右滚动
     */
     public void startSrcollRight(int x,int y,int h,int v,int time){
    	 // The arguments pass straight to Scroller.startScroll as start offset, distance and
    	 // duration in ms, so the direction comes only from their signs; e.g. (0,0,-300,0,250)
    	 // shifts the content 300 px to the right over 250 ms.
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
			// isFinished is also true while idle, so only the end of a scroll that ran, not a later
			// redraw, calls the listener.
			if(mScrollListener!=null){
				mScrollListener.mScroll(isHide);//停止滚动了
			}
			if(isHide){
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
