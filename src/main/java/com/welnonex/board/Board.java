package com.welnonex.board;

/**
 * A ring's board or a chat: its posts and how many of them are unread.
 */
public class Board {

	public enum BoardType {
		RING, CHAT
	}

	private final BoardType _boardType;
	private final long _boardId;
	private int _postsCount;
	private int _unreadCount;

	public Board(BoardType boardType, long boardId) {
		_boardType = boardType;
		_boardId = boardId;
	}

	public BoardType getBoardType() {
		return _boardType;
	}

	public long getBoardId() {
		return _boardId;
	}

	public int getPostsCount() {
		return _postsCount;
	}

	public int getUnreadCount() {
		return _unreadCount;
	}
}
