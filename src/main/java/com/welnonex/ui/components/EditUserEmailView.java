package com.welnonex.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonex.library.R;

import java.util.List;

/**
 * One e-mail row of the "me" screen, inflated into the container. Deleting a loaded address hides
 * its row and puts its id in the deleted ids, so the rows before it keep their places; a row added
 * on the screen (id -1) just goes. The last row left cannot be deleted.
 */
public class EditUserEmailView {

	public View _contentView;
	private final LinearLayout _container;
	private final List<EditUserEmailView> _allViews;
	private final List<Integer> _deletedIds;
	private final String _addr;
	private final int _id;
	private IOnLastItemDeleteListener _onLastItemDeleteListener;

	public EditUserEmailView(Context context, LinearLayout container, List<EditUserEmailView> allViews,
			List<Integer> deletedIds, boolean unverified, String addr, int id) {
		_container = container;
		_allViews = allViews;
		_deletedIds = deletedIds;
		_addr = addr;
		_id = id;

		_contentView = LayoutInflater.from(context).inflate(R.layout.edit_user_email_row, container, false);
		((TextView) _contentView.findViewById(R.id.userEditEmailText)).setText(addr);
		_contentView.findViewById(R.id.userEditEmailUnverified).setVisibility(unverified ? View.VISIBLE : View.GONE);
		_contentView.findViewById(R.id.userEditEmailDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});
		container.addView(_contentView);
	}

	public int getId() {
		return _id;
	}

	/**
	 * True when a loaded address that is still there was edited.
	 */
	public boolean hasEmailChanged() {
		String addr = ((TextView) _contentView.findViewById(R.id.userEditEmailText)).getText().toString().trim();
		return !isDeleted() && !addr.equals(_addr);
	}

	public void setOnLastItemDeleteListener(IOnLastItemDeleteListener onLastItemDeleteListener) {
		_onLastItemDeleteListener = onLastItemDeleteListener;
	}

	private boolean isDeleted() {
		return _id != -1 && _deletedIds.contains(_id);
	}

	private void delete() {
		int rowsLeft = 0;
		for (EditUserEmailView view : _allViews) {
			if (!view.isDeleted()) {
				rowsLeft++;
			}
		}
		if (rowsLeft <= 1) {
			if (_onLastItemDeleteListener != null) {
				_onLastItemDeleteListener.onLastItemDelete();
			}
			return;
		}
		if (_id == -1) {
			_allViews.remove(this);
			_container.removeView(_contentView);
		} else {
			_deletedIds.add(_id);
			_contentView.setVisibility(View.GONE);
		}
	}
}
