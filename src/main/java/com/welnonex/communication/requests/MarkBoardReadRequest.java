package com.welnonex.communication.requests;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.ServerResponseResponse;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tells the server the user has read a board's posts up to the given one.
 */
public class MarkBoardReadRequest extends Request {

	private final BoardType _boardType;
	private final long _boardId;
	private final long _postId;

	public MarkBoardReadRequest(String devid, String uid, String token, BoardType boardType, long boardId, long postId) {
		super(devid, uid, token);
		_boardType = boardType;
		_boardId = boardId;
		_postId = postId;
		_methodURL = "board/markRead";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = ServerResponseResponse.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("boardtype", _boardType.name().toLowerCase(Locale.US)));
		params.add(new BasicNameValuePair("boardid", String.valueOf(_boardId)));
		params.add(new BasicNameValuePair("postid", String.valueOf(_postId)));
		return params;
	}
}
