/*
 * Settings tab for a ring inside RingSettingsTabActivity. It inflates or reuses an empty settings
 * layout, clears its container and lets the host's board and ring settings editors add their views
 * to it. On each start, outside contact-box builds, the board settings editor refreshes its
 * on-screen values.
 */
package com.welnonex.ui.activities.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.welnonex.WelnonexApplication;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.ui.components.settings.BoardSettingsEditor;
import com.welnonex.ui.components.settings.RingSettingsEditor;

public class RingSettingsFragment extends SherlockFragment
{
	/**
	 * A new dialog is created on each onCreateView call.
	 */
	protected ProgressDialog _progressDialog;
	private RingSettingsTabActivity _settingsTabActivity;
	private ViewGroup _contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		_settingsTabActivity = (RingSettingsTabActivity) getActivity();
		_progressDialog = new ProgressDialog(getActivity());
		
		// On reuse the kept view is detached from its old parent before being returned again,
		// since a view that still has a parent cannot be added elsewhere.
		if (_contentView == null)
		{
			_contentView = (ViewGroup) inflater.inflate(R.layout.empty_settings_fragment_layout, container, false);
		}
		else
		{
			ViewGroup parent = (ViewGroup) _contentView.getParent();
			parent.removeView(_contentView);
		}
		
		LinearLayout settingsContainer = (LinearLayout) _contentView.findViewById(R.id.settings_container);
		// Cleared so that the editors' rows are not added twice when the view is reused.
		settingsContainer.removeAllViews();
		
		// Each editor is skipped when the host has none; board settings are added before ring
		// settings.
		BoardSettingsEditor boardSettingsEditor = ((RingSettingsTabActivity)getActivity())._boardSettingsEditor;
		if (boardSettingsEditor != null)
			boardSettingsEditor.createSettings(_contentView);
		
		RingSettingsEditor ringSettingsEditor = ((RingSettingsTabActivity)getActivity())._ringSettingsEditor;
		if (ringSettingsEditor != null)
			ringSettingsEditor.createSettings(_contentView);
		
		Stats.reportStatisticsEvent("Ring Settings", "RingId", _settingsTabActivity.getRingInfo().id);
		
		return _contentView;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Refreshes the board settings on every start so the screen shows current values;
		// contact-box builds skip this step.
		if (!WelnonexApplication.isContactBox())
		{
			((RingSettingsTabActivity)getActivity())._boardSettingsEditor.updateSettingsOnScreen();
		}
	}
}
