package com.welnonex.board;

import com.welnonex.board.Board.BoardType;

/**
 * Told when a board's count of new messages changes, possibly off the main thread.
 */
public interface BoardsUpdateListener {
	void onBoardNewMessagesCountChanged(BoardType boardType, long boardId);
}
