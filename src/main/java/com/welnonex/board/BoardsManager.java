package com.welnonex.board;

import com.welnonex.board.Board.BoardType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's boards and chats, and the listeners told of their new messages.
 */
public class BoardsManager {

	private final Map<String, Board> _boards = new HashMap<String, Board>();
	private final List<BoardsUpdateListener> _listeners = new CopyOnWriteArrayList<BoardsUpdateListener>();

	/**
	 * The board, empty until its posts are known.
	 */
	public synchronized Board getBoard(BoardType boardType, long boardId) {
		String key = boardType + ":" + boardId;
		Board board = _boards.get(key);
		if (board == null) {
			board = new Board(boardType, boardId);
			_boards.put(key, board);
		}
		return board;
	}

	public void addBoardsListener(BoardsUpdateListener listener) {
		_listeners.add(listener);
	}

	public void removeBoardsListener(BoardsUpdateListener listener) {
		_listeners.remove(listener);
	}
}
