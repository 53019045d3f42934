/*
 * Robolectric tests of how Board and Post follow server data: the unread count, the steps a post's
 * status may take, and local posts that are kept when the board updates from the server.
 */
package com.welnonex.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welnonex.WelnonexApplication;
import com.welnonex.board.Board.BoardType;
import com.welnonex.board.Post.PostStatus;
import com.welnonex.communication.pojos.EntityUser;
import com.welnonex.communication.pojos.board.BoardData;
import com.welnonex.communication.pojos.board.PostData;
import com.welnonex.ring.EntityUsers;
import com.welnonex.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

	/**
	 * A null sender lets a test see what the board puts in place of a missing sender.
	 */
	private static PostData postData(long id, boolean read, EntityUser sender) {
		PostData data = new PostData();
		data.id = id;
		data.read = read;
		data.sender = sender;
		data.text = "post " + id;
		return data;
	}

	private static BoardData boardData(PostData... posts) {
		BoardData data = new BoardData();
		data.title = "Chat";
		data.posts = posts;
		return data;
	}

	@Test
	public void unreadCountFollowsTheServerAndMarkingRead() {
		// The manager gets no collaborators here; this test only calls update, the counts,
		// getPostAt and markAllRead.
		Board board = new Board(BoardType.CHAT, 7, new BoardsManager(null, null, null));
		// Posts 2 and 3 are unread, so the count is 2; post 1 has no sender and must read back as
		// EntityUsers.SYSTEM.
		board.update(boardData(postData(1, true, null), postData(2, false, new EntityUser()), postData(3, false, new EntityUser())));
		assertEquals(3, board.getPostsCount());
		assertEquals(2, board.getUnreadCount());
		assertSame(EntityUsers.SYSTEM, board.getPostAt(0).getSender());
		// Index 3 is past the last of three posts, and getPostAt must return null for it.
		assertNull(board.getPostAt(3));

		board.markAllRead();
		assertEquals(0, board.getUnreadCount());
		// After marking all read, the last post from the server is still id 3.
		assertEquals(3, board.getLastServerPost().getId());
	}

	@Test
	public void postStatusMovesOnlyAlongItsTransitions() {
		Post post = new Post(new EntityUser(), "hello");
		// A new local post starts as SENDING, and resend is refused while it is in that state.
		assertEquals(PostStatus.SENDING, post.getStatus());
		assertFalse(post.resend());
		post.failed();
		assertEquals(PostStatus.FAILED, post.getStatus());
		// While FAILED, a reply from the server must not change the status until resend is called.
		post.sent(postData(9, true, null));
		assertEquals(PostStatus.FAILED, post.getStatus());
		assertTrue(post.resend());
		post.sent(postData(9, true, null));
		// After resend, the reply moves the post to READ and gives it the server id 9; a later
		// failure leaves it READ.
		assertEquals(PostStatus.READ, post.getStatus());
		assertEquals(9, post.getId());
		post.failed();
		assertEquals(PostStatus.READ, post.getStatus());

		Post unread = new Post(postData(4, false, null));
		unread.read();
		assertEquals(PostStatus.READ, unread.getStatus());
	}

	@Test
	public void unsentPostsOutliveAnUpdateAndOnlyFailedOnesCanBeDeleted() {
		// not signed in: a post fails at once
		Board board = new Board(BoardType.CHAT, 7, new BoardsManager(new UserManager(WelnonexApplication.getPreferneces()), null, null));
		// With nobody signed in, the local post placed after the single server post fails at once,
		// and retrying it fails again.
		board.update(boardData(postData(1, true, null)));
		board.sendPost("unsent");
		Post unsent = board.getPostAt(1);
		assertEquals(PostStatus.FAILED, unsent.getStatus());
		board.retryPost(unsent);
		assertEquals(PostStatus.FAILED, unsent.getStatus());

		// The update brings two server posts; the failed local post is kept after them, giving
		// three posts with it at index 2.
		board.update(boardData(postData(1, true, null), postData(2, false, null)));
		assertEquals(3, board.getPostsCount());
		assertSame(unsent, board.getPostAt(2));
		assertEquals(2, board.getLastServerPost().getId());

		// Only the failed post is removed: posts 1 and 2 remain, and post 2 is the one still
		// unread.
		board.deletePost(board.getPostAt(0));
		board.deletePost(unsent);
		assertEquals(2, board.getPostsCount());
		assertEquals(1, board.getUnreadCount());
	}
}
