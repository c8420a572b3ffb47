/*
 * Shows a list of User contacts with a name, a phone number and an add button, and reports the
 * contact of a tapped button to the listener set through setOnAddClickListener. The click handler
 * is attached once per inflated row. Each getView call moves the current User into the button's
 * tag, which keeps the handler and the displayed row in step.
 */
package com.mx.elvovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.util.StringUtil;

import java.util.List;

/**
 * Phone contacts on the member screen. Each row has an add button that hands its contact to
 * the onAddClickListener.
 */
public class PhoneAdapter extends BaseAdapter {

	/**
	 * Callback for the add button; info is the User whose row was tapped.
	 */
	public interface onAddClickListener {
		void onAddClick(User info);
	}

	private Context context;
	private List<User> users;
	private onAddClickListener addListener;

	public PhoneAdapter(Context context) {
		this.context = context;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public void setOnAddClickListener(onAddClickListener listener) {
		this.addListener = listener;
	}

	@Override
	public int getCount() {
		return null == users ? 0 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with no parent, so the list view gives the row its default layout params.
			convertView = LayoutInflater.from(context).inflate(R.layout.phone_layout_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.text1);
			holder.phone = (TextView) convertView.findViewById(R.id.text2);
			holder.add = (TextView) convertView.findViewById(R.id.text3);
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the row's current contact, so recycled rows add the right one.
					if (addListener != null) {
						// The listener is read when the tap happens, so a listener set after the
						// rows were built still receives the click.
						addListener.onAddClick((User) v.getTag());
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = users.get(position);
		// Contacts from the phone book have a name; registered users may only have a nickname.
		holder.name.setText(StringUtil.isStringEmpty(user.getName()) ? user.getNickName() : user.getName());
		holder.phone.setText(user.getTelePhone());
		// Must run on every bind, including recycled rows, because the click handler relies on
		// this tag.
		holder.add.setTag(user);
		return convertView;
	}

	static class ViewHolder {
		private TextView name;
		private TextView phone;
		private TextView add;
	}
}
