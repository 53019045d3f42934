package com.welnonex.ui.adapters;

/**
 * Told by a contacts picker each time its selection changes.
 */
public interface IOnSelectedContactsCountChangeListener {

	void onChange(int numSelected, int total);

	void SelectedAll(boolean isSelectedAll);

	void SelectedAllGroup(boolean isSelectedAll);

	void setTextSelect(String text);
}
