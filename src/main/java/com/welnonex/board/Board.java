package com.welnonex.board;

import com.welnonex.board.Post.PostStatus;
import com.welnonex.communication.pojos.board.BoardData;
import com.welnonex.communication.pojos.board.BoardSettings;
import com.welnonex.communication.pojos.board.PostData;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring's board or a chat: its posts and how many of them are unread. Its posts change on the
 * main thread only; sending goes through the BoardsManager it belongs to.
 */
public class Board {

	public enum BoardType {
		RING, CHAT
	}

	private final BoardType _boardType;
	private final long _boardId;
	private final BoardsManager _boardsManager;
	private String _title;
	private long _lastUpdate;
	private BoardSettings _settings = new BoardSettings();
	private final List<Post> _posts = new ArrayList<Post>();

	public Board(BoardType boardType, long boardId, BoardsManager boardsManager) {
		_boardType = boardType;
		_boardId = boardId;
		_boardsManager = boardsManager;
	}

	public BoardType getBoardType() {
		return _boardType;
	}

	public long getBoardId() {
		return _boardId;
	}

	/**
	 * Null until the board is read from the server.
	 */
	public String getBoardTitle() {
		return _title;
	}

	public long getLastUpdateTime() {
		return _lastUpdate;
	}

	public int getPostsCount() {
		return _posts.size();
	}

	/**
	 * Oldest first; null out of range.
	 */
	public Post getPostAt(int position) {
		return position >= 0 && position < _posts.size() ? _posts.get(position) : null;
	}

	public int getUnreadCount() {
		int unread = 0;
		for (Post post : _posts) {
			if (post.getStatus() == PostStatus.UNREAD) {
				unread++;
			}
		}
		return unread;
	}

	/**
	 * Whether new posts on this board notify the user.
	 */
	public boolean isNotificationsOn() {
		return _settings.notifications;
	}

	public void setNotificationsOn(boolean on) {
		_boardsManager.updateSettings(this, on);
	}

	/**
	 * Adds the user's text post, shown as sending, and sends it.
	 */
	public void sendPost(String text) {
		Post post = new Post(_boardsManager.me(), text);
		_posts.add(post);
		_boardsManager.sendPost(this, post);
	}

	/**
	 * Sends a failed post again.
	 */
	public void retryPost(Post post) {
		if (post.resend()) {
			_boardsManager.sendPost(this, post);
		}
	}

	/**
	 * Drops a failed post; posts the server has stay.
	 */
	public void deletePost(Post post) {
		if (post.getStatus() == PostStatus.FAILED && _posts.remove(post)) {
			_boardsManager.boardChanged(this);
		}
	}

	/**
	 * The last post the server has, or null.
	 */
	Post getLastServerPost() {
		for (int i = _posts.size() - 1; i >= 0; i--) {
			if (_posts.get(i).getId() != 0) {
				return _posts.get(i);
			}
		}
		return null;
	}

	/**
	 * The server has the post; if the board already shows the server's copy, the user's copy goes.
	 */
	void postSent(Post post, PostData data) {
		for (Post other : _posts) {
			if (other.getId() == data.id) {
				_posts.remove(post);
				return;
			}
		}
		post.sent(data);
	}

	void markAllRead() {
		for (Post post : _posts) {
			post.read();
		}
	}

	void setSettings(BoardSettings settings) {
		_settings = settings;
	}

	/**
	 * The board as the server sent it; the user's posts that the server does not have yet stay
	 * after its posts.
	 */
	void update(BoardData data) {
		List<Post> unsent = new ArrayList<Post>();
		for (Post post : _posts) {
			if (post.getId() == 0) {
				unsent.add(post);
			}
		}
		_posts.clear();
		for (PostData postData : data.posts == null ? new PostData[0] : data.posts) {
			_posts.add(new Post(postData));
		}
		_posts.addAll(unsent);
		_title = data.title;
		_lastUpdate = data.lastupdate;
		if (data.settings != null) {
			_settings = data.settings;
		}
	}
}
