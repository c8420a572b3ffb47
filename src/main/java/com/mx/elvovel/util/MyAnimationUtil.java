/*
 * Builds vertical TranslateAnimations: the bottom in and out pair share slide with absolute pixel
 * offsets, while showMoreView moves by a fraction of the view's own height and calls showGrayView
 * when it ends.
 */
package com.mx.elvovel.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.mx.elvovel.view.MoreView;

/**
 * Slide-in and slide-out animations.
 */
public class MyAnimationUtil {

	/**
	 * 从底部滑入: from distance px below into place.
	 */
	public static void animationBottomIn(View v, int duration, Animation.AnimationListener l, int distance) {
		slide(v, duration, distance, 0, l);
	}

	/**
	 * 向底部滑出 by distance px. The view stays where it ends; the listener hides it.
	 */
	public static void animationBottomOut(View v, int duration, int distance, Animation.AnimationListener l) {
		slide(v, duration, 0, distance, l);
	}

	/**
	 * Slides the more sheet up from below, then shows its gray mask.
	 */
	public static void showMoreView(final MoreView moreView) {
		// Y runs from 1 to 0 relative to the view itself, meaning from one full view height below
		// to its place, whatever its size.
		TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		a.setDuration(300);
		a.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				moreView.showGrayView();
			}
		});
		moreView.startAnimation(a);
	}

	private static void slide(View v, int duration, int fromY, int toY, Animation.AnimationListener l) {
		TranslateAnimation a = new TranslateAnimation(0, 0, fromY, toY);
		a.setDuration(duration);
		// Fill-after is set only for slides that end away from place, so an out slide keeps the
		// view displaced and an in slide leaves it at its laid-out spot; the layout position
		// itself is never changed.
		a.setFillAfter(toY != 0);
		a.setAnimationListener(l);
		v.startAnimation(a);
	}
}
