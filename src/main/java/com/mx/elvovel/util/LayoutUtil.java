/*
 * Stateless view helpers: the keyboard methods get InputMethodManager from the activity,
 * setInputFilter caps an EditText's length, setListViewHeightBasedOnChildren measures every row to
 * size a ListView, and takeScreenShot renders a view into a fresh bitmap.
 */
package com.mx.elvovel.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Soft keyboard, input and layout helpers.
 */
public class LayoutUtil {

	/**
	 * 隐藏软键盘. view may be any view in the activity's window.
	 */
	public static void hideSoftInputBoard(Activity act, View view) {
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the window token is used, which is why any view of the window works.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 显示软键盘, for an EditText that already has focus.
	 */
	public static void showSoftInputBoard(Activity act, EditText edit) {
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 限制输入长度
	 */
	public static void setInputFilter(EditText edit, int maxLen) {
		// Replaces all filters already on the field, so any earlier filter is lost.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
	}

	/**
	 * Sets the ListView height to the sum of its rows and dividers, so that inside a ScrollView it
	 * shows every row.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// UNSPECIFIED lets each row take its natural height; getView gets no recycled view, so
			// every row is inflated anew.
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n-1 dividers: three 50 px rows with 2 px dividers give 150 + 4 = 154 px, and
		// an empty adapter gives 0.
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	/**
	 * 截取view为新的Bitmap (not a drawing cache, so the caller owns it).
	 */
	public static Bitmap takeScreenShot(Activity act, View view) {
		// Uses the view's laid-out size, so the view must already be laid out; a zero width or
		// height makes createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}
}
