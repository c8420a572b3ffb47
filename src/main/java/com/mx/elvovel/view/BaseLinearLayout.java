/*
 * Gives a LinearLayout slide-in and slide-out moves, built as TranslateAnimations over the full
 * screen width or height from AppApplication, or over a given height. Each move checks
 * isAnimationing. While a slide runs, a new request only changes visibility or sets isHide.
 * onAnimationEnd is reached because the view registers itself as the listener: it clears the flag
 * and makes the view GONE if a hide was requested. onClick does nothing here, so subclasses supply
 * the behaviour.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.mx.elvovel.AppApplication;

public class BaseLinearLayout extends LinearLayout implements
		Animation.AnimationListener, View.OnClickListener {
	/**
	 * Stays true from the start of a slide until onAnimationEnd, and any slide request made in
	 * between is skipped.
	 */
	private boolean isAnimationing;
	/**
	 * Every out move sets this, even one skipped because another slide is running, so the view
	 * still goes GONE when the running slide ends. It is reset in onAnimationEnd.
	 */
	private boolean isHide;
	/**
	 * Default durations in milliseconds: 200 for mRightOut() and 400 for mRightIn().
	 */
	private static final int TIME_OUT = 200;
	private static final int TIME_IN = 400;

	public BaseLinearLayout(Context context) {
		super(context);
	}

	public BaseLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onClick(View v) {
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Runs when a slide ends. It frees the guard and, if an out move was requested, hides the
	 * view. A TranslateAnimation without fill-after would otherwise leave the view drawn back at
	 * its laid-out place.
	 */
	public void onAnimationEnd(Animation animation) {
		isAnimationing = false;
		if (isHide) {
			this.setVisibility(View.GONE);
		}
		isHide = false;
	}

	public void mRightIn() {
		// Visibility is set before the guard, so an in request shows the view even when its slide
		// is skipped.
		this.setVisibility(View.VISIBLE);
		if (!isAnimationing) {
			isAnimationing = true;

			// Starts one screen width to the right (the deltas are in pixels) and ends at the
			// laid-out position.
			TranslateAnimation ta = new TranslateAnimation(
					AppApplication.getIns().getScreen_w(), 0, 0, 0);
			ta.setDuration(TIME_IN);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}

	public void mRightIn(long time) {
		this.setVisibility(View.VISIBLE);
		if (!isAnimationing) {
			isAnimationing = true;

			TranslateAnimation ta = new TranslateAnimation(
					AppApplication.getIns().getScreen_w(), 0, 0, 0);
			ta.setDuration(time);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}

	public void mRightOut(long time) {
		isHide = true;
		if (!isAnimationing) {
			isAnimationing = true;

			TranslateAnimation ta = new TranslateAnimation(0, AppApplication
					.getIns().getScreen_w(), 0, 0);
			ta.setDuration(time);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}

	public void mRightOut() {
		isHide = true;
		if (!isAnimationing) {
			isAnimationing = true;

			TranslateAnimation ta = new TranslateAnimation(0, AppApplication
					.getIns().getScreen_w(), 0, 0);
			ta.setDuration(TIME_OUT);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}

	public void mLeftIn(long time) {
		this.setVisibility(View.VISIBLE);
		if (!isAnimationing) {
			isAnimationing = true;

			// A negative start delta makes the view enter from the left.
			TranslateAnimation ta = new TranslateAnimation(
					-AppApplication.getIns().getScreen_w(), 0, 0, 0);
			ta.setDuration(time);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}

	public void mLeftOut(long time) {
		isHide = true;
		if (!isAnimationing) {
			isAnimationing = true;

			TranslateAnimation ta = new TranslateAnimation(0, -AppApplication
					.getIns().getScreen_w(), 0, 0);
			ta.setDuration(time);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}

	public void mBottomIn(long time) {
		this.setVisibility(View.VISIBLE);
		if (!isAnimationing) {
			isAnimationing = true;

			// The vertical form of the slide-in, starting one full screen height below.
			TranslateAnimation ta = new TranslateAnimation(0, 0,
					AppApplication.getIns().getScreen_h(), 0);
			ta.setDuration(time);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}

	public void mBottomOut(long time) {
		isHide = true;
		if (!isAnimationing) {
			isAnimationing = true;

			TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
					AppApplication.getIns().getScreen_h());
			ta.setDuration(time);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}

	public void mBottomIn(long time, int h) {
		this.setVisibility(View.VISIBLE);
		if (!isAnimationing) {
			isAnimationing = true;

			// h is the pixel offset to start from, for views shorter than the screen.
			TranslateAnimation ta = new TranslateAnimation(0, 0, h, 0);
			ta.setDuration(time);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}

	public void mBottomOut(long time, int h) {
		isHide = true;
		if (!isAnimationing) {
			isAnimationing = true;

			TranslateAnimation ta = new TranslateAnimation(0, 0, 0, h);
			ta.setDuration(time);
			this.startAnimation(ta);
			ta.setAnimationListener(this);
		}
	}
}
