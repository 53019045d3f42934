package com.welnonex.communication.requests;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.pojos.board.BoardData;

/**
 * Asks for a board or chat with its posts, as the user sees them.
 */
public class GetBoardRequest extends BoardRequest {

	public GetBoardRequest(String devid, String uid, String token, BoardType boardType, long boardId) {
		super(devid, uid, token, boardType, boardId);
		_methodURL = "board/getBoard";
		_requestMethod = RequestMethod.GET;
		_classToParseJsonResponse = BoardData.class;
	}
}
