/*
 * A RelativeLayout that slides its content with a Scroller and reports when the slide ends,
 * keeping its children when it hides. A start/end call is accepted only when no run is active; it
 * records whether the run ends hidden and starts the Scroller. computeScroll then applies the
 * Scroller's position each frame and requests the next frame. When the Scroller finishes, it tells
 * the listener, sets the view GONE for a hiding run, and reopens the guard.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class MScrollRelativeLayout2 extends RelativeLayout {
       private Scroller mScroller;
       private boolean isScrolling;//是否正在执行动画
       private boolean isHide;//是否关闭

    public MScrollRelativeLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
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
         // Arguments go straight to Scroller.startScroll as start x, start y, distance x, distance
         // y and duration in ms; e.g. (0,0,0,-200,300) moves the content 200 px down over 300 ms.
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
            // Also true when no scroll was ever started, so only the end of a scroll that ran, not
            // an ordinary redraw, fires the listener.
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
