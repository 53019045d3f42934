package com.welnonex.board;

import com.welnonex.communication.pojos.getmetadata.GetAllChangesResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's boards as the server last listed them, and the time of the newest change.
 */
public class BoardsManager {

	private final Map<Long, GetAllChangesResponse.Board> _boards = new LinkedHashMap<Long, GetAllChangesResponse.Board>();
	private long _lastUpdateTime = 0;

	public synchronized long getLastUpdateTime() {
		return _lastUpdateTime;
	}

	/**
	 * Keeps each board listed, replacing the one with the same id.
	 */
	public synchronized void updateBoardsListFromServer(GetAllChangesResponse.Boards boards) {
		if (boards.boards != null) {
			for (GetAllChangesResponse.Board board : boards.boards) {
				_boards.put(board.id, board);
			}
		}
		_lastUpdateTime = Math.max(_lastUpdateTime, boards.lastupdate);
	}
}
