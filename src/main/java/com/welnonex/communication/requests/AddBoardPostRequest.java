package com.welnonex.communication.requests;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.pojos.board.PostData;

/**
 * Adds the user's post (the NewPost sent as the body) to a board; the server answers the stored post.
 */
public class AddBoardPostRequest extends BoardRequest {

	public AddBoardPostRequest(String devid, String uid, String token, BoardType boardType, long boardId) {
		super(devid, uid, token, boardType, boardId);
		_methodURL = "board/addPost";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = PostData.class;
	}
}
