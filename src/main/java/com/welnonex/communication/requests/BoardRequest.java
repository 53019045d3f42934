/*
 * Base for requests about one board. It keeps the board type and id and sends them as two query
 * parameters, while subclasses set the URL, method and response class.
 */
package com.welnonex.communication.requests;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.Request;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A request about one board or chat, named by the "boardtype" and "boardid" parameters.
 */
public abstract class BoardRequest extends Request {

	private final BoardType _boardType;
	private final long _boardId;

	protected BoardRequest(String devid, String uid, String token, BoardType boardType, long boardId) {
		super(devid, uid, token);
		_boardType = boardType;
		_boardId = boardId;
	}

	@Override
	protected List<BasicNameValuePair> getAdditionalGetParams() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Locale.US keeps the lower-cased enum name the same on every device locale, such as one
		// with a dotless i.
		params.add(new BasicNameValuePair("boardtype", _boardType.name().toLowerCase(Locale.US)));
		params.add(new BasicNameValuePair("boardid", String.valueOf(_boardId)));
		return params;
	}
}
