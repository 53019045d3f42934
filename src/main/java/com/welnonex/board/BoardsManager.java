package com.welnonex.board;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.pojos.getmetadata.GetAllChangesResponse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's boards and chats: as the server last listed them, with the time of the newest
 * change, and the listeners told of their new messages.
 */
public class BoardsManager {

	private final Map<String, Board> _boards = new HashMap<String, Board>();
	private final Map<Long, GetAllChangesResponse.Board> _serverBoards = new LinkedHashMap<Long, GetAllChangesResponse.Board>();
	private final List<BoardsUpdateListener> _listeners = new CopyOnWriteArrayList<BoardsUpdateListener>();
	private long _lastUpdateTime = 0;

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

	public synchronized long getLastUpdateTime() {
		return _lastUpdateTime;
	}

	/**
	 * Keeps each board listed, replacing the one with the same id.
	 */
	public synchronized void updateBoardsListFromServer(GetAllChangesResponse.Boards boards) {
		if (boards.boards != null) {
			for (GetAllChangesResponse.Board board : boards.boards) {
				_serverBoards.put(board.id, board);
			}
		}
		_lastUpdateTime = Math.max(_lastUpdateTime, boards.lastupdate);
	}
}
