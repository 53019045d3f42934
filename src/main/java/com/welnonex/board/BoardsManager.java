package com.welnonex.board;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.welnonex.board.Board.BoardType;
import com.welnonex.board.media.MediaRepository;
import com.welnonex.board.media.MediaRepository.MediaSize;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.EntityUser;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.pojos.board.BoardData;
import com.welnonex.communication.pojos.board.BoardSettings;
import com.welnonex.communication.pojos.board.NewPost;
import com.welnonex.communication.pojos.board.PostData;
import com.welnonex.communication.pojos.getmetadata.GetAllChangesResponse;
import com.welnonex.communication.requests.AddBoardPostRequest;
import com.welnonex.communication.requests.GetBoardPostContentRequest;
import com.welnonex.communication.requests.GetBoardRequest;
import com.welnonex.communication.requests.MarkBoardReadRequest;
import com.welnonex.communication.requests.UpdateBoardSettingsRequest;
import com.welnonex.logic.controllers.AsynchController;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.recents.RecentItem.RecentEventType;
import com.welnonex.recents.RecentsManager;
import com.welnonex.service.WelnonexBackgroundTask;
import com.welnonex.user.UserManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's boards and chats, and the listeners told of their new messages. Boards are read
 * from and posted to the server; the replies change the boards on the main thread, where the
 * listeners hear of them.
 */
public class BoardsManager {

	private final Map<String, Board> _boards = new HashMap<String, Board>();
	private final List<BoardsUpdateListener> _listeners = new CopyOnWriteArrayList<BoardsUpdateListener>();
	private final UserManager _userManager;
	private final MediaRepository _mediaRepository;
	private final RecentsManager _recentsManager;
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	/** Images being fetched, by key; touched on the main thread only. */
	private final Set<String> _fetching = new HashSet<String>();
	private long _lastUpdateTime = 0;

	public BoardsManager(UserManager userManager, MediaRepository mediaRepository, RecentsManager recentsManager) {
		_userManager = userManager;
		_mediaRepository = mediaRepository;
		_recentsManager = recentsManager;
	}

	/**
	 * The board, empty until its posts are known.
	 */
	public synchronized Board getBoard(BoardType boardType, long boardId) {
		String key = boardType + ":" + boardId;
		Board board = _boards.get(key);
		if (board == null) {
			board = new Board(boardType, boardId, this);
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

	/**
	 * The time of the newest change in the boards the server listed.
	 */
	public synchronized long getLastUpdateTime() {
		return _lastUpdateTime;
	}

	/**
	 * The boards the server lists as changed: each is read again when it changed after the posts
	 * held here.
	 */
	public synchronized void updateBoardsListFromServer(GetAllChangesResponse.Boards boards) {
		if (boards.boards != null) {
			for (GetAllChangesResponse.Board listed : boards.boards) {
				BoardType boardType = "chat".equals(listed.type) ? BoardType.CHAT : BoardType.RING;
				if (getBoard(boardType, listed.id).getLastUpdateTime() < listed.lastupdate) {
					refreshBoard(boardType, listed.id);
				}
			}
		}
		_lastUpdateTime = Math.max(_lastUpdateTime, boards.lastupdate);
	}

	/**
	 * Reads the board from the server; its images that are not here yet are fetched after.
	 */
	public void refreshBoard(final BoardType boardType, final long boardId) {
		User user = _userManager.getUser();
		if (user == null) {
			return;
		}
		RequestsQueue.sendAsynchPojoRequest(new GetBoardRequest(user.devID, user.uid, user.devToken, boardType, boardId), null,
				new ReplyOnMainThread() {
					@Override
					void onReply(Pojo pojo) {
						Board board = getBoard(boardType, boardId);
						board.update((BoardData) pojo);
						fetchImages(board);
						boardChanged(board);
					}

					@Override
					void onError(ErrorData errorData) {
						Logger.e("Board update failed", errorData);
					}
				});
	}

	/**
	 * The user as the sender of their posts.
	 */
	EntityUser me() {
		User user = _userManager.getUser();
		EntityUser me = new EntityUser();
		if (user != null) {
			me.userId = user.userId;
			me.userNameFirst = ((user.firstName == null ? "" : user.firstName) + " " + (user.lastName == null ? "" : user.lastName)).trim();
		}
		return me;
	}

	/**
	 * Before the device is signed in, the post fails at once.
	 */
	void sendPost(final Board board, final Post post) {
		User user = _userManager.getUser();
		if (user == null) {
			post.failed();
		}
		boardChanged(board);
		if (user == null) {
			return;
		}
		NewPost newPost = new NewPost();
		newPost.text = post.getText();
		RequestsQueue.sendAsynchPojoRequest(
				new AddBoardPostRequest(user.devID, user.uid, user.devToken, board.getBoardType(), board.getBoardId()), newPost,
				new ReplyOnMainThread() {
					@Override
					void onReply(Pojo pojo) {
						board.postSent(post, (PostData) pojo);
						boardChanged(board);
					}

					@Override
					void onError(ErrorData errorData) {
						post.failed();
						boardChanged(board);
					}
				});
	}

	/**
	 * The board's posts are read: here at once, on the server up to its last post.
	 */
	public void markRead(Board board) {
		Post last = board.getLastServerPost();
		if (board.getUnreadCount() == 0 || last == null) {
			return;
		}
		board.markAllRead();
		boardChanged(board);
		User user = _userManager.getUser();
		RequestsQueue.sendAsynchPojoRequest(new MarkBoardReadRequest(user.devID, user.uid, user.devToken, board.getBoardType(),
				board.getBoardId(), last.getId()), null, new ReplyOnMainThread() {
			@Override
			void onReply(Pojo pojo) {
			}

			@Override
			void onError(ErrorData errorData) {
				Logger.e("Marking board read failed", errorData);
			}
		});
	}

	/**
	 * Saves the setting on the server; the board takes it as the server stored it.
	 */
	void updateSettings(final Board board, boolean notificationsOn) {
		User user = _userManager.getUser();
		BoardSettings settings = new BoardSettings();
		settings.notifications = notificationsOn;
		RequestsQueue.sendAsynchPojoRequest(new UpdateBoardSettingsRequest(user.devID, user.uid, user.devToken,
				board.getBoardType(), board.getBoardId()), settings, new ReplyOnMainThread() {
			@Override
			void onReply(Pojo pojo) {
				board.setSettings((BoardSettings) pojo);
				boardChanged(board);
			}

			@Override
			void onError(ErrorData errorData) {
				Logger.e("Saving board settings failed", errorData);
				boardChanged(board);
			}
		});
	}

	/**
	 * Fetches each image of the board that is not here yet, off the main thread.
	 */
	private void fetchImages(final Board board) {
		final User user = _userManager.getUser();
		for (int i = 0; i < board.getPostsCount(); i++) {
			final Post post = board.getPostAt(i);
			if (!post.hasMedia() || _mediaRepository.hasImage(post.getMedia(), MediaSize.THUMBNAIL)
					|| !_fetching.add(post.getMedia().key())) {
				continue;
			}
			new WelnonexBackgroundTask(new Runnable() {
				@Override
				public void run() {
					Bitmap image = new GetBoardPostContentRequest().doRequest(user.devID, user.uid, user.devToken, post.getMedia().key());
					if (image != null) {
						_mediaRepository.saveImage(post.getMedia(), image);
					}
					_mainHandler.post(new Runnable() {
						@Override
						public void run() {
							_fetching.remove(post.getMedia().key());
							boardChanged(board);
						}
					});
				}
			}, "Get Post Content").start();
		}
	}

	/**
	 * The board's row in the recents shows how it is now.
	 */
	void boardChanged(Board board) {
		Post last = board.getLastServerPost();
		if (_recentsManager != null && last != null) {
			_recentsManager.setBoardEvent(board.getBoardType() == BoardType.CHAT ? RecentEventType.CHAT : RecentEventType.BOARD,
					board.getBoardTitle(), last.getText(), board.getBoardId(), last.getTimestamp(), board.getUnreadCount());
		}
		for (BoardsUpdateListener listener : _listeners) {
			listener.onBoardNewMessagesCountChanged(board.getBoardType(), board.getBoardId());
		}
	}

	/**
	 * Hands a request's reply or error to the main thread.
	 */
	private abstract class ReplyOnMainThread extends AsynchController {
		abstract void onReply(Pojo pojo);

		abstract void onError(ErrorData errorData);

		@Override
		public void dataReady(final Pojo pojo) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onReply(pojo);
				}
			});
		}

		@Override
		public void onErrorResponse(final ErrorData errorData) {
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onError(errorData);
				}
			});
		}
	}
}
