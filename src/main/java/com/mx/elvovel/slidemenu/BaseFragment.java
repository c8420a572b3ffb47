package com.mx.elvovel.slidemenu;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.mx.elvovel.BaseActivity;

/**
 * Base of the main screen's fragments: holds the hosting screen as act, set when the fragment
 * is attached, so it is ready before onCreateView and onActivityCreated run.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	protected BaseActivity act;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		act = (BaseActivity) context;
	}

	/**
	 * Subclasses handle their own views and call this last; nothing is left to do here.
	 */
	@Override
	public void onClick(View v) {
	}
}
