package com.welnonex.ui.activities.board;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welnonex.board.Board.BoardType;
import com.welnonex.library.R;
import com.welnonex.ring.Ring;
import com.welnonex.ring.RingsManager;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

/**
 * A ring's board or a chat. For now it shows only which board it is: its title.
 */
public class BoardActivity extends BaseSherlockActivity {

	public static final String BOARD_ID = "board_id";
	public static final String BOARD_TYPE = "board_type";
	public static final String OPENED_FROM = "opened_from";

	public static void start(Context context, long boardId, BoardType boardType, String openedFrom) {
		Intent intent = new Intent(context, BoardActivity.class);
		intent.putExtra(BOARD_ID, boardId);
		intent.putExtra(BOARD_TYPE, boardType);
		intent.putExtra(OPENED_FROM, openedFrom);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long boardId = getIntent().getLongExtra(BOARD_ID, 0);
		BoardType boardType = (BoardType) getIntent().getSerializableExtra(BOARD_TYPE);
		Ring ring = boardType == BoardType.RING && RingsManager.getInstance() != null
				? RingsManager.getInstance().getRing((int) boardId) : null;
		getSupportActionBar().setTitle(ring != null ? ring.ringInfo().getTitleForUser() : getString(R.string.board_chat_title));
		getActionBarBackground();
	}
}
