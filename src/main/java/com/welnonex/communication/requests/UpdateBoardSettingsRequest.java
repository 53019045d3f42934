package com.welnonex.communication.requests;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.Request;
import com.welnonex.communication.pojos.board.BoardSettings;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Saves the user's settings for a board (the BoardSettings sent as the body); the server answers them as stored.
 */
public class UpdateBoardSettingsRequest extends Request {

	private final BoardType _boardType;
	private final long _boardId;

	public UpdateBoardSettingsRequest(String devid, String uid, String token, BoardType boardType, long boardId) {
		super(devid, uid, token);
		_boardType = boardType;
		_boardId = boardId;
		_methodURL = "board/updateSettings";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = BoardSettings.class;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("boardtype", _boardType.name().toLowerCase(Locale.US)));
		params.add(new BasicNameValuePair("boardid", String.valueOf(_boardId)));
		return params;
	}
}
