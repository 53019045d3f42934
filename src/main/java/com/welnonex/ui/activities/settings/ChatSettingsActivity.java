/*
 * Shows the settings screen for one chat board. start() passes the chat id in the "board_id"
 * extra, and onCreate reads it back and connects to the service. Once onServiceReady fires, the
 * chat board is looked up, its BoardSettingsEditor is built into the window content, and the
 * action bar takes the board title.
 */
package com.welnonex.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.welnonex.board.Board;
import com.welnonex.board.BoardsManager;
import com.welnonex.library.R;
import com.welnonex.ui.components.settings.BoardSettingsEditor;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

public class ChatSettingsActivity extends BaseSherlockActivity
{		
	/**
	 * Read from the "board_id" extra; stays 0 when the activity is started without extras.
	 */
	private long _chatId;
	/**
	 * Built once in onServiceReady; because it stays non-null, later service-ready calls do not
	 * add the settings views a second time.
	 */
	private BoardSettingsEditor _settingsEditor;
	
	public static void start(Context context, long chatId)
	{
		Intent boardIntent = new Intent(context, ChatSettingsActivity.class);
		boardIntent.putExtra("board_id", chatId);
		
		context.startActivity(boardIntent);
	}
			
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The theme is set before super.onCreate and setContentView so that the inflated views use
		// it.
		setTheme(R.style.WelnonexTheme);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty_settings_fragment_layout);

		// Get incoming arguments
		Bundle b = getIntent().getExtras();
		if (null != b)
		{
			_chatId = b.getLong("board_id");
		}
		
		// The board lookup waits for onServiceReady, since the boards manager is reached through
		// the service.
		connectToService();
		
		setActionBarBackground();
        
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		if (null == item)
		{ 
			return true; 
		}

		switch (item.getItemId()) 
		{
			// The Up button closes this activity, and the event is still passed on to super
			// afterwards.
			case android.R.id.home:
				finish();
	            break;
	    }

		return super.onMenuItemSelected(featureId, item);
	}	
	
	@Override
	protected void onServiceReady()
	{
		BoardsManager bm = getWelnonexService().boardsManager();
		Board board = bm.getBoard(Board.BoardType.CHAT, _chatId);

		if (_settingsEditor == null)
		{
			_settingsEditor = new BoardSettingsEditor(this, board, true);
			// The settings views go under the window's android.R.id.content view.
			_settingsEditor.createSettings((ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content));		
		}
		
		// The title is refreshed on every service-ready call, not only when the editor is first
		// built.
		getSupportActionBar().setTitle(board.getBoardTitle());
		
		super.onServiceReady();
	}
}
