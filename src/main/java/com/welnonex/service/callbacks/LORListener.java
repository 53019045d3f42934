/*
 * Logs the LOR returned by the web service: its lastupdate and, when ringsMetadata is non-empty,
 * the ring count and each ring's id and lastupdate. Error responses are ignored.
 */
package com.welnonex.service.callbacks;

import android.util.Log;

import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.LOR;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.logic.infrastructure.Logger;

/**
 * The listener that handles the LOR object coming back from the web service. It logs the LOR's lastupdate and the rings it contains.
 *
 */
public class LORListener extends IOnDataObjectReady {

	@Override
	public void onDataObjectReady(Pojo dataObject) {

		try {

			// Any other pojo type throws ClassCastException here. It is caught below and logged
			// through android Log rather than Logger.
			LOR lor = (LOR) dataObject;

			if (lor != null) {
				Logger.log(Logger.LogLevel.DEBUG, "LOR: received: lor.lastupdate: " + lor.lastupdate);

				if (lor.ringsMetadata != null && lor.ringsMetadata.length > 0) {

					Logger.log(Logger.LogLevel.DEBUG, "LOR: received: Total rings: lor.ringsMetadata.length: " + lor.ringsMetadata.length);

					for (RingMetadata ringMetaData : lor.ringsMetadata) {

						Logger.log(Logger.LogLevel.DEBUG, "Ring: Sent a request for ring id ringMetaData.id: " + ringMetaData.id + " ringMetaData: " + ringMetaData.lastupdate);
					}
				}
			}


		}catch (Exception e){

			Log.e("Text", "LORListener: onDataObjectReady",e );
		}

	}

	/**
	 * Errors are not handled or logged.
	 */
	@Override
	public void onErrorResponse(ErrorData errorData) {
	}

}
