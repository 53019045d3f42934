package com.welnonex.communication.requests;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.board.BoardData;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks for a board or chat with its posts, as the user sees them.
 */
public class GetBoardRequest extends Request {

	private final BoardType _boardType;
	private final long _boardId;

	public GetBoardRequest(String devid, String uid, String token, BoardType boardType, long boardId) {
		super(devid, uid, token);
		_boardType = boardType;
		_boardId = boardId;
		_methodURL = "board/getBoard";
		_requestMethod = RequestMethod.GET;
		_classToParseJsonResponse = BoardData.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("boardtype", _boardType.name().toLowerCase(Locale.US)));
		params.add(new BasicNameValuePair("boardid", String.valueOf(_boardId)));
		return params;
	}
}
