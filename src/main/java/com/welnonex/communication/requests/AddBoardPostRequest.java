package com.welnonex.communication.requests;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.board.PostData;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adds the user's post (the NewPost sent as the body) to a board; the server answers the stored post.
 */
public class AddBoardPostRequest extends Request {

	private final BoardType _boardType;
	private final long _boardId;

	public AddBoardPostRequest(String devid, String uid, String token, BoardType boardType, long boardId) {
		super(devid, uid, token);
		_boardType = boardType;
		_boardId = boardId;
		_methodURL = "board/addPost";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = PostData.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("boardtype", _boardType.name().toLowerCase(Locale.US)));
		params.add(new BasicNameValuePair("boardid", String.valueOf(_boardId)));
		return params;
	}
}
