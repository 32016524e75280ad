/*
 * Builds the org.json reply objects that report an operation's outcome, and holds the string keys
 * and values they use. Each builder creates a fresh JSONObject and fills message, method and
 * severity from the nested constant interfaces. Error variants add a stacktrace text built from a
 * non-null exception, and sign-on success adds the session id. merge copies every key of one
 * object onto another in place. All methods are static and keep no shared state.
 */
package com.calnemex.jackson.core;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	

	/**
	 * Field names for reply objects; REQUESTUMBER and REQUESTNUMBER share one string, as do
	 * RATIFICATION_COUNT and ACCORDANCE_COUNT, so each pair reads and writes the same field.
	 */
	public interface KEY {
		public static final String DISABLED = "DISI";
		public static final String SESSION_KEY = "session";
		public static final String RESULT = "result";
		public static final String USERNAME = "username";
		public static final String HOST = "HOST";
		public static final String PRODUCT_ID = "product_id";
		public static final String URL_TO_PRODUCT = "URL2";
		
		public static final String URL_TO_ITEM = "itemurl";
		public static final String UUID = "UUID";
		public static final String PATH_CODE = "PATH";
		public static final String USER_ADDRESS_DISTRIBUTION = "ADDR";
		public static final String TELEPHONE_NUMBER = "TEL_";
		public static final String ENVIRONMENT_CODE = "PDLC";

		public static final String FREE_USER_SPACE = "FREE";
		public static final String DISTRIBUTED_USERID = "USRI";
		public static final String REJECTED_INDICATOR = "REJI";
		public static final String CHANGE_TIME = "CHGT";
		public static final String CHANGE_DATE = "CHGD";
		public static final String INCOME_TIME = "INTM";
		public static final String INCOME_DATE = "INDT";
		public static final String SHORT_REQUEST_DESCRIPTION = "SHED";
		public static final String DESCRIPTION = "SORD";
		public static final String APPLICATION = "APPC";
		public static final String REASON_CODE = "REAC";
		public static final String RELEASE = "RLS_";
		public static final String REQUEST_TYPE = "ERRT";
		public static final String REQUESTUMBER = "ERR_";
		public static final String REQUESTNUMBER = "ERR_";
		
		public static final String FIX_STATUS = "FIXS";
		public static final String FIX_TYPE = "FIXT";
		public static final String FIXNUMBER = "FIX_";
		public static final String SHORT_FIX_DESCRIPTION = "SHFD";
		public static final String PRIORITY_NUMERIC = "PRIN";
		public static final String PROGRAMMER = "PGMR";
		
		public static final String EXPECTED_NUMBER_OF_HOURS = "EPH_";
		
		public static final String REQUESTED_COMPLETION_DATE = "WCDT";
		public static final String USER2 = "USI2";
		public static final String EXPECTED_START_DATE = "ESDT";
		public static final String EXPECTED_COMPLETION_DATE = "ECDT";
		public static final String EXPECTED_DEV_END_DATE = "EDDT";
		public static final String USER = "USID";
		
		public static final String REALIZED_START_DATE = "RSDT";
		public static final String REALIZED_NUMBER_OF_HOURS = "ERH_";
		public static final String REALIZED_DEV_END_DATE = "RDDT";
		public static final String REALIZED_COMPLETION_DATE = "RCDT";

		public static final String RATIFICATION_COUNT = "ACC_";
		public static final String NUMBER_OF_RATIFICATION_GRPS = "NAC_";
		public static final String DEVELOPMENT_EXIT_COUNT = "DEX_";
		public static final String ACCORDANCE_COUNT = "ACC_";
		public static final String SEQUENCE = "SEQ_";

		public static final String METHOD = "method";
		public static final String SEVERITY = "severity";
		public static final String MESSAGE = "message";
		public static final String STACKTRACE = "stacktrace";
		public static final String PASSWORD = "password";
		

	}

	/**
	 * Values stored under KEY.METHOD to name the action a reply answers.
	 */
	public interface METHOD {

		public static final String LOGIN = "login";
		public static final String LOGOUT = "logout";
	}

	/**
	 * Values stored under KEY.SEVERITY; the builders below use only OK and ERROR.
	 */
	public interface SEVERITY {

		public static final String OK = "OK";
		public static final String ERROR = "ERROR";
		public static final String INFO = "INFO";
		public static final String WARNING = "WARNING";
	}
	
	public interface SERVICE {
		public static final String LOGINSERVICE = "loginservice";
		public static final String TASK = "taskservice";
		public static final String WORKMANAGEMENTSERVICE = "workmanagementservice";
	}


	/**
	 * Replaces a null exception with one whose message is "unknown exception", so callers can read
	 * getMessage and getStackTrace without a null check.
	 */
	private static Exception checkException(Exception pException) {
		if (pException == null) {
			return new Exception("unknown exception");
		} else {
			return pException;
		}
	}

	public static JSONObject getErrorResult(String pMessage, String pAction) {

		JSONObject result = new JSONObject();
		// The puts share one try, so a JSONException leaves the object holding only the keys set
		// before it, and it is returned anyway.
		try {
			result.put(KEY.MESSAGE, pMessage);
			result.put(JSONUtil.KEY.METHOD, pAction);
			result.put(KEY.SEVERITY, SEVERITY.ERROR);
		} catch (JSONException je) {
		}
		return result;

	}

	public static JSONObject getExceptionResult(String pMessage, String pAction, Exception pException) {
		pException = checkException(pException);
		JSONObject result = new JSONObject();
		try {
			result.put(KEY.MESSAGE, pMessage);
			result.put(JSONUtil.KEY.METHOD, pAction);
			result.put(KEY.SEVERITY, SEVERITY.ERROR);
			// The stack text is the message, then "\n\r", then the frames as Arrays.toString
			// renders them, e.g. "boom\n\r[A.f(A.java:3), B.g(B.java:9)]".
			result.put(KEY.STACKTRACE, pException.getMessage() + "\n\r" + Arrays.toString(pException.getStackTrace()));
		} catch (JSONException je) {
		}
		return result;

	}

	public static JSONObject getOkResult(String pMessage, String pAction) {
		JSONObject resultOK = new JSONObject();
		try {
			resultOK.put(KEY.MESSAGE, pMessage);
			resultOK.put(JSONUtil.KEY.METHOD, pAction);
			resultOK.put(KEY.SEVERITY, SEVERITY.OK);
		} catch (JSONException je) {
		}
		return resultOK;
	}

	/**
	 * Copies each key of updateNode into mainNode, replacing values already there, and returns the
	 * same mainNode, changed in place; e.g. {a:1,b:2} merged with {b:3,c:4} gives {a:1,b:3,c:4}.
	 */
	public static JSONObject merge(JSONObject mainNode, JSONObject updateNode) {
		
		Iterator<?> fieldNames = updateNode.keys();

		while (fieldNames.hasNext()) {

			String fieldName = fieldNames.next().toString();
			try {
				mainNode.put(fieldName, updateNode.get(fieldName));
			} catch (JSONException je) {
				// On a failed put the loop stops, so mainNode keeps only the keys copied before
				// the failure.
				return mainNode;
			}
		}

		return mainNode;
	}

	public static JSONObject signoffSuccess() {
		return getOkResult("Signoff success", METHOD.LOGOUT);
	}

	/**
	 * Unlike getExceptionResult, the message field carries the exception's own message rather than
	 * a caller text, and the method is fixed to login.
	 */
	public static JSONObject signonError(Exception pException) {
		pException = checkException(pException);
		JSONObject SignonError = new JSONObject();
		try {
			SignonError.put(KEY.MESSAGE, pException.getMessage());
			SignonError.put(JSONUtil.KEY.METHOD, METHOD.LOGIN);
			SignonError.put(KEY.SEVERITY, SEVERITY.ERROR);
			SignonError.put(KEY.STACKTRACE,
					pException.getMessage() + "\n\r" + Arrays.toString(pException.getStackTrace()));
		} catch (JSONException je) {
		}
		return SignonError;
	}

	/**
	 * Starts from the standard login OK reply and adds the session id under KEY.SESSION_KEY.
	 */
	public static JSONObject signonSuccess(String pSessionID) {
		JSONObject result = getOkResult("Signon success", METHOD.LOGIN);
		try {
			result.put(KEY.SESSION_KEY, pSessionID);
		} catch (JSONException je) {
			// Here a failed put is printed, while the other builders drop it silently.
			je.printStackTrace();
		}
		return result;
	}
}
