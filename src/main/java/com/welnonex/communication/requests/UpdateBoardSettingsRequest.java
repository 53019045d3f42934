package com.welnonex.communication.requests;

import com.welnonex.board.Board.BoardType;
import com.welnonex.communication.pojos.board.BoardSettings;

/**
 * Saves the user's settings for a board (the BoardSettings sent as the body); the server answers them as stored.
 */
public class UpdateBoardSettingsRequest extends BoardRequest {

	public UpdateBoardSettingsRequest(String devid, String uid, String token, BoardType boardType, long boardId) {
		super(devid, uid, token, boardType, boardId);
		_methodURL = "board/updateSettings";
		_requestMethod = RequestMethod.POST;
		_classToParseJsonResponse = BoardSettings.class;
	}
}
