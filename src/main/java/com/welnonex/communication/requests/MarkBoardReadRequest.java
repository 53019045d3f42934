/*
 * Posts to board/markRead with the boardtype and boardid from BoardRequest plus the id of the last
 * post read.
 */
package com.welnonex.communication.requests;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.pojos.ServerResponseResponse;

import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * Tells the server the user has read a board's posts up to the given one.
 */
public class MarkBoardReadRequest extends BoardRequest {

	private final long _postId;

	public MarkBoardReadRequest(String devid, String uid, String token, BoardType boardType, long boardId, long postId) {
		super(devid, uid, token, boardType, boardId);
		_postId = postId;
		_methodURL = "board/markRead";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		// Starting from the parent's list puts the board parameters first. The parent builds a new
		// ArrayList on each call, so appending here never piles up entries across calls.
		List<BasicNameValuePair> params = super.getAdditionalGetParams();
		params.add(new BasicNameValuePair("postid", String.valueOf(_postId)));
		return params;
	}
}
