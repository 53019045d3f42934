package com.welnonex.board;

import com.welnonex.board.media.item.PostImage;
import com.welnonex.communication.pojos.EntityUser;
import com.welnonex.communication.pojos.board.PostData;
import com.welnonex.ring.EntityUsers;

/**
 * One message on a board: a text or an image, who sent it, when, and where it stands for this
 * user.
 */
public class Post {

	/**
	 * A post from the server is READ or UNREAD; the user's own post is SENDING until the server
	 * has it (READ) or it fails (FAILED), and a failed post is SENDING again when retried.
	 */
	public enum PostStatus {
		READ, UNREAD, SENDING, FAILED, SENDING_MEDIA
	}

	private long _id;
	private final EntityUser _sender;
	private final String _text;
	private final PostImage _media;
	private long _timestamp;
	private PostStatus _status;

	/**
	 * A post as the server sent it; one with no sender is the system's.
	 */
	public Post(PostData data) {
		_id = data.id;
		_sender = data.sender == null ? EntityUsers.SYSTEM : data.sender;
		_text = data.text;
		_media = data.hasmedia ? new PostImage(String.valueOf(data.id)) : null;
		_timestamp = data.timestamp;
		_status = data.read ? PostStatus.READ : PostStatus.UNREAD;
	}

	/**
	 * The user's text post, not yet sent.
	 */
	public Post(EntityUser sender, String text) {
		_sender = sender;
		_text = text;
		_media = null;
		_timestamp = System.currentTimeMillis();
		_status = PostStatus.SENDING;
	}

	/**
	 * The post's id on the server; 0 while the server does not have it.
	 */
	public long getId() {
		return _id;
	}

	public EntityUser getSender() {
		return _sender;
	}

	public String getText() {
		return _text;
	}

	public boolean hasMedia() {
		return _media != null;
	}

	public PostImage getMedia() {
		return _media;
	}

	public long getTimestamp() {
		return _timestamp;
	}

	public PostStatus getStatus() {
		return _status;
	}

	/**
	 * The server has the post: it takes the server's id and time and is read.
	 */
	void sent(PostData data) {
		if (_status == PostStatus.SENDING) {
			_id = data.id;
			_timestamp = data.timestamp;
			_status = PostStatus.READ;
		}
	}

	void failed() {
		if (_status == PostStatus.SENDING) {
			_status = PostStatus.FAILED;
		}
	}

	/**
	 * True when the failed post is being sent again.
	 */
	boolean resend() {
		if (_status != PostStatus.FAILED) {
			return false;
		}
		_status = PostStatus.SENDING;
		return true;
	}

	void read() {
		if (_status == PostStatus.UNREAD) {
			_status = PostStatus.READ;
		}
	}
}
