/*
 * start builds the intent with the board id, the board type and where the screen was opened from,
 * and onCreate reads them back. Once the service is bound, onServiceReady takes the Board from
 * BoardsManager and wraps it in a BoardAdapter. It then registers the update listener, shows what
 * is held and asks the manager to refresh. Each count change for this board then redraws the
 * screen through showBoard, and posting goes straight to Board.sendPost.
 */
package com.welnonex.ui.activities.board;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welnonex.board.Board;
import com.welnonex.board.Board.BoardType;
import com.welnonex.board.BoardsManager;
import com.welnonex.board.BoardsUpdateListener;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.GCMIntentService;
import com.welnonex.ui.activities.settings.ChatSettingsActivity;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

/**
 * A ring's board or a chat: its posts, newest at the bottom, and a field to post a text. The
 * posts are read from the server each time the screen opens; leaving the screen marks them read.
 */
public class BoardActivity extends BaseSherlockActivity {

	private long _boardId;
	private BoardType _boardType;
	private Board _board;
	private BoardAdapter _adapter;
	private ListView _postsListView;
	private EditText _postEditText;

	/**
	 * The manager reports changes for every board, so only a change that matches this screen's
	 * type and id redraws it, on the UI thread.
	 */
	private final BoardsUpdateListener _boardsUpdateListener = new BoardsUpdateListener() {
		@Override
		public void onBoardNewMessagesCountChanged(final BoardType boardType, final long boardId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (boardType == _boardType && boardId == _boardId) {
						showBoard();
					}
				}
			});
		}
	};

	public static void start(Context context, long boardId, BoardType boardType, String openedFrom) {
		Intent intent = new Intent(context, BoardActivity.class);
		intent.putExtra("board_id", boardId);
		intent.putExtra("board_type", boardType);
		intent.putExtra("opened_from", openedFrom);
		// Android needs NEW_TASK to start an activity from a context that is not an activity, such
		// as a service.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.board_layout);
		_boardId = getIntent().getLongExtra("board_id", 0);
		_boardType = (BoardType) getIntent().getSerializableExtra("board_type");
		setActionBarBackground();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		_postsListView = (ListView) findViewById(R.id.board_list_view);
		_postEditText = (EditText) findViewById(R.id.board_post_edit_text);
		findViewById(R.id.board_send_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = _postEditText.getText().toString().trim();
				// Blank or whitespace-only text is ignored, as is any tap before onServiceReady
				// has set _board; for example, "  hi " posts "hi".
				if (_board != null && text.length() > 0) {
					_board.sendPost(text);
					_postEditText.setText("");
				}
			}
		});
		GCMIntentService.doWhateverNeededWhenOpenedUponNotificationIfApplicable(getIntent().getExtras());
		connectToService();
	}

	@Override
	protected void onServiceReady() {
		BoardsManager boardsManager = getWelnonexService().boardsManager();
		_board = boardsManager.getBoard(_boardType, _boardId);
		_adapter = new BoardAdapter(_board, this, getWelnonexService().mediaRepository());
		_postsListView.setAdapter(_adapter);
		boardsManager.addBoardsListener(_boardsUpdateListener);
		showBoard();
		// The refresh comes after the listener is added and the held posts are shown, so its
		// result reaches showBoard.
		boardsManager.refreshBoard(_boardType, _boardId);
	}

	private void showBoard() {
		// The title stays as it was until the board has one.
		if (_board.getBoardTitle() != null) {
			getSupportActionBar().setTitle(_board.getBoardTitle());
		}
		// The adapter was built over this Board, so this redraws its rows.
		_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// Posts are marked read on every pause, not only on close. Before the service is ready
		// _board is null and nothing is marked.
		if (_board != null) {
			getWelnonexService().boardsManager().markRead(_board);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (isBoundToWelnonexService()) {
			getWelnonexService().boardsManager().removeBoardsListener(_boardsUpdateListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only a chat has settings, so other board types add no menu items of their own.
		if (_boardType == BoardType.CHAT) {
			getSupportMenuInflater().inflate(R.menu.board_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.chat_settings_item) {
			ChatSettingsActivity.start(this, _boardId);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
