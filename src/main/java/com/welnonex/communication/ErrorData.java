/*
 * Defines the error codes the communication layer reports and pairs each with a readable message.
 * ErrorCode.getErrorCode turns a code string into a constant, and the one-argument ErrorData
 * constructor looks that constant up in a switch to pick one of the message constants below. The
 * two-argument constructor skips that lookup and stores whatever message the caller supplies. An
 * ErrorData holds only a code and a message, and getMessage, getErrorCode, isConnectionError and
 * toString read them back.
 */
package com.welnonex.communication;

public class ErrorData {
	/**
	 * Constants built with a string keep it in _errorCodeId, and those built without one leave it
	 * null. getErrorCode does not read _errorCodeId, so a new server code needs both a constant
	 * here and a matching branch in getErrorCode.
	 */
	public enum ErrorCode {
		SEND_CLIENT_DETAILS_110_CODE("110"),
		SEND_CLIENT_DETAILS_111_CODE("111"),
		UPDATE_USER_INFORMATION_130_CODE("130"),
		UPDATE_USER_INFORMATION_1060_CODE("160"),
		GOT_NULL_OBJECT_CODE,
		UPDATE_ENTITY_1040_CODE("1040"), //no permission 
		UPDATE_ENTITY_1041_CODE("1041"), // read only
		UPDATE_ENTITY_1042_CODE("1042"), // invalid data 
		UPDATE_ENTITY_1043_CODE("1043"), // unmatched data
		UPDATE_ENTITY_1044_CODE("1044"), // oops..server failed to save the contact. Please try again later
		UPDATE_ENTITY_1045_CODE("1045"), // data modified
		UPDATE_ENTITY_1046_CODE("1046"), // missing data
		VALIDATE_PIN_120_CODE("120"),
		VALIDATE_PIN_121_CODE("121"),
		MISSING_PARAM_100_CODE("100"),
		INVALID_SHARE_LINK("101"),
		NO_PERMISSION("1031"), 
		CONNECTION_ERROR,
		JSON_PARSING_ERROR,
		RINGIMAGE_CONNECTION_ERROR,
		RINGIMAGE_SAVING_TO_FS_ERROR,
		RINGIMAGE_NOT_IN_FS,
		DELETE_RING_FAILED_SAVING_TO_DB_CACHE,
		DELETE_RING_NO_PERMISSION,
		UPDATE_RING_ENTRY_USER_REMOVED,
		NO_USER,
		FAILED_ADDING_REPORT_JOB,
		DEACTIVATE_USER,
		INVALID_GENERAL_INTERNAL_ERROR,
		INTERNAL_ERROR_RINGIFY_UPLOAD_RING_ERROR;

		String _errorCodeId;
		private ErrorCode() {
		}
		private ErrorCode(String errorCodeId) {
			_errorCodeId = errorCodeId;
		}
		
		/**
		 * Compares the string against each literal in turn and returns the first match. A null
		 * string gives null rather than a constant. For example "1043" returns
		 * UPDATE_ENTITY_1043_CODE, while "999" matches nothing and falls through to
		 * INVALID_GENERAL_INTERNAL_ERROR.
		 */
		public static ErrorCode getErrorCode(String errorCodeId)	{
			if (errorCodeId == null) {
				return null;
			}
			else if (errorCodeId.equals("110")) {
				return SEND_CLIENT_DETAILS_110_CODE;
			}
			else if (errorCodeId.equals("111")) {
				return SEND_CLIENT_DETAILS_111_CODE;
			}
			else if (errorCodeId.equals("100")) {
				return MISSING_PARAM_100_CODE;
			}
			else if (errorCodeId.equals("101")) {
				return INVALID_SHARE_LINK;				
			}
			else if (errorCodeId.equals("120")) {
				return VALIDATE_PIN_120_CODE;				
			}
			else if (errorCodeId.equals("121")) {
				return VALIDATE_PIN_121_CODE;
			}
			else if (errorCodeId.equals("130")) {
				return UPDATE_USER_INFORMATION_130_CODE;
			}
			else if (errorCodeId.equals("160")) {
				return UPDATE_USER_INFORMATION_1060_CODE;
			}
			else if (errorCodeId.equals("1031")) {
				return NO_PERMISSION;				
			}
			else if (errorCodeId.equals("1040")) {
				return UPDATE_ENTITY_1040_CODE;
			}
			else if (errorCodeId.equals("1041")) {
				return UPDATE_ENTITY_1041_CODE;
			}
			else if (errorCodeId.equals("1042")) {
				return UPDATE_ENTITY_1042_CODE;
			}
			else if (errorCodeId.equals("1043")) {
				return UPDATE_ENTITY_1043_CODE;
			}
			else if (errorCodeId.equals("1044")) {
				return UPDATE_ENTITY_1044_CODE;
			}
			else if (errorCodeId.equals("1045")) {
				return UPDATE_ENTITY_1045_CODE;
			}
			else if (errorCodeId.equals("1046")) {
				return UPDATE_ENTITY_1046_CODE;
			}
			else if (errorCodeId.equals("2")) {
				return DEACTIVATE_USER;
			}
			else {
				return INVALID_GENERAL_INTERNAL_ERROR;
			}
				
		}		
	}

	/**
	 * Null when the constructor was given a null code.
	 */
	private ErrorCode _errorCode;
	/**
	 * Stays null when the one-argument constructor gets a code that has no case in its switch.
	 */
	private String _message;


	
	/**
	 * Message constants are protected so that subclasses in this package can reuse the same
	 * wording.
	 */
	protected static final String GOT_NULL_OBJECT_MESSAGE = "Got null object";
	
	protected static final String JSON_PARSING_ERROR_STRING = "Json parsing Error";

	// -----------------------------------  PIN validation  -------------------------------
	protected static final String VALIDATE_PIN_INVALID_USER_STRING = "Invalid user";
	protected static final String USER_BLOCKED = "11";
	protected static final String VALIDATE_PIN_120_STRING = "Missing informaiton";
	protected static final String VALIDATE_PIN_121_STRING = "There were too many failed attempts to enter this PIN. The PIN was removed.";
	
	// -----------------------------------  send client details ---------------------
	protected static final String SEND_CLIENT_DETAILS_110_STRING = "Missing informaiton";
	protected static final String SEND_CLIENT_DETAILS_111_STRING = "Error Message 111";
	
	// -----------------------------------  update user information ----------------
	protected static final String UPDATE_USER_INFORMATION_130_STRING = "Invalid Data";
	protected static final String UPDATE_USER_INFORMATION_1060_STRING = "No permission";

	// -----------------------------------  update entity ----------------
	protected static final String UPDATE_ENTITY_1040_STRING = "No permission";
	protected static final String UPDATE_ENTITY_1041_STRING = "Read only";
	protected static final String UPDATE_ENTITY_1042_STRING = "Invalid data";
	protected static final String UPDATE_ENTITY_1043_STRING = "Unmatched data";
	protected static final String UPDATE_ENTITY_1044_STRING = "Oops...looks like the server failed to save this contact.Please try again later.";
	protected static final String UPDATE_ENTITY_1045_STRING = "Data modified";
	protected static final String UPDATE_ENTITY_1046_STRING = "MIssing Data";

	// ----------------------------------- connection error -----------------
	protected static final String CONNECTION_ERROR_STRING = "Connection Error";

	// ----------------------------------- ring image connection error -----------------
	protected static final String RINGIMAGE_CONNECTION_ERROR_STRING = "Ring image connection error";
	protected static final String RINGIMAGE_SAVING_TO_FS_ERROR_STRING = "Ring image saving to FS Error";
		
	// ----------------------------------- delete ring Error -----------------
	protected static final String DELETE_RING_FAILED_SAVING_TO_DB_CACHE_STRING = "Failed single transaction to update cache and DB";		
	protected static final String DELETE_RING_NO_PERMISSION_STRING = "No Permission";	
	
	// -----------------------------------  update entry  ----------------
	protected static final String UPDATE_RING_ENTRY_USER_REMOVED_STRING = "User was removed from ring";

	/**
	 * Stores both values as given with no lookup, so the message need not match the code.
	 */
	public ErrorData(ErrorCode errorCode, String errorMessage) {
		_errorCode = errorCode;
		_message = errorMessage;
	}
	
	/**
	 * Picks the message from the code. A null code skips the switch and leaves both fields null.
	 */
	public ErrorData(ErrorCode errorCode) {
		_errorCode = errorCode;
		
		if (_errorCode != null) {
			switch (_errorCode) {
			case SEND_CLIENT_DETAILS_110_CODE:
				_message = SEND_CLIENT_DETAILS_110_STRING;
				break;

			case SEND_CLIENT_DETAILS_111_CODE:
				_message = SEND_CLIENT_DETAILS_111_STRING;
				break;

			case UPDATE_USER_INFORMATION_130_CODE:
				_message = UPDATE_USER_INFORMATION_130_STRING;
				break;

			case UPDATE_USER_INFORMATION_1060_CODE:
				_message = UPDATE_USER_INFORMATION_1060_STRING;
				break;

			case GOT_NULL_OBJECT_CODE:
				_message = GOT_NULL_OBJECT_MESSAGE;
				break;

			case UPDATE_ENTITY_1040_CODE:
				_message = UPDATE_ENTITY_1040_STRING;
				break;

			case UPDATE_ENTITY_1041_CODE:
				_message = UPDATE_ENTITY_1041_STRING;
				break;

			case UPDATE_ENTITY_1042_CODE:
				_message = UPDATE_ENTITY_1042_STRING;
				break;

			case UPDATE_ENTITY_1043_CODE:
				_message = UPDATE_ENTITY_1043_STRING;
				break;
			case UPDATE_ENTITY_1044_CODE:
				_message = UPDATE_ENTITY_1044_STRING;
				break;
			case UPDATE_ENTITY_1045_CODE:
				_message = UPDATE_ENTITY_1045_STRING;
				break;
			case UPDATE_ENTITY_1046_CODE:
				_message = UPDATE_ENTITY_1046_STRING;
				break;
			case VALIDATE_PIN_120_CODE:
				_message = VALIDATE_PIN_120_STRING;
				break;

			case VALIDATE_PIN_121_CODE:
				_message = VALIDATE_PIN_121_STRING;
				break;

			case CONNECTION_ERROR:
				_message = CONNECTION_ERROR_STRING;
				break;
				
			case JSON_PARSING_ERROR:
				_message = JSON_PARSING_ERROR_STRING;
				break;
				
			case RINGIMAGE_CONNECTION_ERROR:
				_message = RINGIMAGE_CONNECTION_ERROR_STRING;
				break;
				
			case RINGIMAGE_SAVING_TO_FS_ERROR:
				_message = RINGIMAGE_SAVING_TO_FS_ERROR_STRING;
				break;
				
			case DELETE_RING_FAILED_SAVING_TO_DB_CACHE:
				_message = DELETE_RING_FAILED_SAVING_TO_DB_CACHE_STRING;
				break;
				
			case DELETE_RING_NO_PERMISSION:
				_message = DELETE_RING_NO_PERMISSION_STRING;
				break;		
				
			case UPDATE_RING_ENTRY_USER_REMOVED:
				_message = UPDATE_RING_ENTRY_USER_REMOVED_STRING;
				break;								
			// Codes without a case fall here and leave _message null. These include
			// MISSING_PARAM_100_CODE, INVALID_SHARE_LINK, NO_PERMISSION, RINGIMAGE_NOT_IN_FS,
			// NO_USER, FAILED_ADDING_REPORT_JOB, DEACTIVATE_USER, INVALID_GENERAL_INTERNAL_ERROR
			// and INTERNAL_ERROR_RINGIFY_UPLOAD_RING_ERROR.
			default:
				break;
			}			
		}
	}

	/**
	 * May return null, so callers that display it need a fallback.
	 */
	public String getMessage() {
		return _message;
	}
	
	public ErrorCode getErrorCode() {
		return _errorCode;
	}
	
	/**
	 * Identity comparison is enough because enum constants are singletons. The result is false
	 * when the code is null.
	 */
	public boolean isConnectionError() {
		return (ErrorCode.CONNECTION_ERROR == _errorCode);
	}
	
	/**
	 * Returns the bare message with no code, so a null message makes string concatenation print
	 * "null".
	 */
	@Override
	public String toString() {
		return _message;
	}
}
