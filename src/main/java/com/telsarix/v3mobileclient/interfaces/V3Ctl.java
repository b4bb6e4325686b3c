/*
 * Drives the separately installed client package from this app through two channels: a bound AIDL
 * service for commands that make the client act (scans, update, profile, policy, root check,
 * unregistration) and the client's content provider for writes (auth result, email, policy,
 * profile file) and reads (AV logs, version). The constructor starts binding, and every RmCtlV3
 * call first runs tryBind, so nothing runs until onServiceConnected has fired. tryBind, close and
 * the ServiceConnection callbacks share mConnState and v3cmd. Results are strings: "0" or "0|data"
 * on success and "-1|errno" on failure.
 */
package com.telsarix.v3mobileclient.interfaces;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.FileInputStream;

public class V3Ctl {
	//	V3 호출 Version
	private static final String INTERFACE_VERSION = "1.0";
	// Context
	 private Context mCtx;
	 // Interface 
	 private IV3Command v3cmd = null;
	 
	 // Log assistance
	 private static final String TAG = "V3Ctl"; 
	 private final boolean DBG = false;
	 
	//V3ME Interface Command
	 public static final int RMCTLV3_CMD_INIT				= 0;
	 /**
	  * Command codes for RmCtlV3. checkCommand accepts every code here except
	  * RMCTLV3_CMD_EXCHANGE_VER, which only the service connection sends; any other int yields
	  * "-1|303".
	  */
	 public static final int RMCTLV3_CMD_PROFILE			= 1;
	 public static final int RMCTLV3_CMD_POLICY				= 2;
	 public static final int RMCTLV3_CMD_AV_FSCAN			= 7;
	 public static final int RMCTLV3_CMD_AV_DSCAN			= 8;
	 public static final int RMCTLV3_CMD_UPDATE				= 9;
	 public static final int RMCTLV3_CMD_W_POLICY			= 12;	// Policy 설정
	 public static final int RMCTLV3_CMD_W_AUTH				= 13;
	 public static final int RMCTLV3_CMD_R_AVLOG			= 14;
	 public static final int RMCTLV3_CMD_R_VER				= 15;
	 public static final int RMCTLV3_CMD_R_AVLOG_EVENT		= 16;
	 public static final int RMCTLV3_CMD_ROOTCHECK			= 17;
	 public static final int RMCTLV3_CMD_W_EMAIL			= 18;
	 public static final int RMCTLV3_CMD_W_PROFILE			= 19;	// Profile 설정
	 public static final int RMCTLV3_CMD_UNREGISTRATION		= 20;
	 public static final int RMCTLV3_CMD_EXCHANGE_VER		= 21;
	 public static final int RMCTLV3_CMD_EXECUTE_V3ME		= 22;	// V3ME 실행
	 public static final int RMCTLV3_CMD_DEV_SCAN			= 23;	// 기기 스캔
	 
	 
	 //Error
	 public static final int ERROR_FAILURE							= -1;
	 /**
	  * Error numbers travel in result strings after "-1|". The provider reports them as the text
	  * after '=' in an IllegalArgumentException message, and insertCP and queryCP pass on only
	  * 200, 202, 408, 701 and 801.
	  */
	 public static final int ERROR_SUCCESS							= 0;	// 성공
	 // internal error
	 public static final int ERRNO_INTERNAL_NOT_INIT = 101;
	 public static final int ERRNO_INTERNAL_ETC = 199;	// db error 포함
	 
	 // authentication error
	 public static final int ERROR_AUTH_FAILED				= 200;
	 public static final int ERRNO_AUTH_INVALID_KEY			= 201;
	 public static final int ERRNO_AUTH_NO_PROFILE			= 202;
	 
	 // command error
	 public static final int ERROR_INVALID_COMMAND					= 301;
	 public static final int ERROR_DUPLICATION_COMMAND				= 302;
	 
	 public static final int ERRNO_COMMAND_UNKNOWN = 303;
	 public static final int ERRNO_COMMAND_DUPLICATE = 304;
	 
	 public static final int ERROR_EXECUTE_FAILURE					= 399;

	 // parameter error
	 public static final int ERRNO_PARAMETER_UNAVAILABLE			= 401;
	 public static final int ERROR_CONFIG_DEVICE_NOT_SUPPORT		= 402;
	 public static final int ERROR_CONFIG_DEVICE_NOT_REGISTERED_DEVICEMANAGER	= 403;
	 
	 // framework error
	 public static final int ERRNO_CLIENT_NOT_INSTALLED			= 404;
	 public static final int ERRNO_CLIENT_NOT_CONNECTABLE			= 405;
	 public static final int ERRNO_CLIENT_CONNECTING				= 406;
	 public static final int ERRNO_CLIENT_SERVICE_CALL_FAILED		= 407;
	 public static final int ERROR_CLIENT_VERSION_MISMATCH			= 408;
	 
	 // sql error
	 public static final int ERROR_INSERT_FAILED					= 501;		// DB Insert 실패
	 public static final int ERROR_QUERY_FAILED						= 502;		// DB Query 실패
	 public static final int ERROR_JSONPARSING_FAILED				= 503;		// DB Query 결과 JSON Parsing 실패
	 
	 // device manager error
	 public static final int ERRNO_UNREGISTERED_DEVADMIN			= 601;
	 public static final int ERRNO_UNREGISTERED_DEVICE				= 701;
	 
	 // fail signature check
	 public static final int ERRNO_PERMISSION_NOT_GRANTED			= 801;


	 /**
	  * Same value as ERROR_SUCCESS; tryBind, checkCommand and getInquiryLogUri return it to mean
	  * carry on.
	  */
	 public static final int ERRNO_SUCCESS = 0;

	 
	 // Content provider
	 private static final String URI						= "content://com.telsarix.v3mobileclient/datahandler";
	 /**
	  * insertCP writes a row to the write URIs (auth, policy, profile, email); queryCP reads the
	  * log and version URIs and keeps only the first column of the first row.
	  */
	 private static final String URI_W_POLICY			    = URI + "/mdm_policy";
	 private static final String URI_W_PROFILE				= URI + "/mdm_profile";
	 private static final String URI_W_AUTH					= URI + "/mdm_auth";
	 private static final String URI_W_EMAIL				= URI + "/mdm_wifionly_id";
	 private static final String URI_R_AVLOG_MANUAL			= URI + "/av_manual_log";
	 private static final String URI_R_AVLOG_RESERVE		= URI + "/av_reserved_log";
	 private static final String URI_R_AVLOG_EVENT			= URI + "/av_manual_eventlog";
	 private static final String URI_R_VER					= URI + "/av_version";
	 private static final String URI_R_AVLOG_SCANALL		= URI + "/av_scanall_log";
	 private static final String URI_R_AVLOG_SCANLAST		= URI + "/av_scanlast_log";
	 private static final String URI_R_AVLOG_EVENTALL		= URI + "/av_eventall_log";
	 private static final String URI_R_AVLOG_EVENTLAST		= URI + "/av_eventlast_log";
	 
	 //AVLOG type
	 private static final int TYPE_AVLOG_MANUAL				= 1;
	 /**
	  * Inquiry codes are the first '|'-separated field of an R_AVLOG parameter; getInquiryLogUri
	  * maps each of 1 to 7 to one log URI.
	  */
	 private static final int TYPE_AVLOG_RESERVE			= 2;
	 private static final int TYPE_AVLOG_EVENT				= 3;
	 private static final int TYPE_AVLOG_SCANALL			= 4;
	 private static final int TYPE_AVLOG_SCANLAST			= 5;
	 private static final int TYPE_AVLOG_EVENTALL			= 6;
	 private static final int TYPE_AVLOG_EVENTLAST			= 7;
	 
	 /**
	  * Every result string starts with one of these: "0" alone or "0|data" on success, "-1|errno"
	  * on failure.
	  */
	 private static final String RESPONSE_SUCCESS		= "0";
	 private static final String RESPONSE_FAILURE		= "-1";
	 
	 // AIDL
	 private static final String ACTION_V3MOBILE_AIDL = "com.telsarix.v3mobileclient.command";
	 /**
	  * checkClientInstalled tests for this package, tryBind binds to its service, and
	  * RMCTLV3_CMD_EXECUTE_V3ME starts its launch activity.
	  */
	 private static final String CLIENT_PACKAGENAME =  "com.telsarix.v3mobileenterprise";
		 
	
	 // Observer
	private V3CtlObserver m_observer = null;
	
	//V3ME Interface Internal Task State
	private static final int STATE_NOTCONNECTED 	= 0;
	/**
	 * tryBind moves the state from NOTCONNECTED to CONNECTING once bindService accepts.
	 * onServiceConnected moves it to CONNECTED, and close or onServiceDisconnected moves it back
	 * to NOTCONNECTED.
	 */
	private static final int STATE_CONNECTING		= 1;
	private static final int STATE_CONNECTED		= 2;
	 
	private int mConnState = STATE_NOTCONNECTED;
	private void setState(int aState) {
		mConnState = aState;
	}
	/**
	 * Only NOTCONNECTED permits a new bindService, so calls made while a bind is pending do not
	 * bind a second time.
	 */
	private boolean canTryBind() { 
		return mConnState == STATE_NOTCONNECTED; }
	

	/**
	 * Constructor
	 * @param aCtx - Application's Context
	 * @param obvr - V3CtlObserver
	 */
	public V3Ctl(Context aCtx, V3CtlObserver obvr) {
		// The observer is stored before binding starts so onServiceConnected can notify it; the
		// bind result is dropped here because RmCtlV3 calls tryBind again.
		mCtx = aCtx;
		m_observer = obvr;
		tryBind();
	}
	
	/**
	 * try to bind to V3ME client
	 * @return int : 0 if success. else error code
	 */
	private int tryBind() {
		
		if (this.v3cmd != null)
			return ERRNO_SUCCESS;
		
		// This is checked before the state, so an uninstalled client reports 404 even while a bind
		// is pending.
		if (!checkClientInstalled())
			return ERRNO_CLIENT_NOT_INSTALLED;
		
		if (!canTryBind()) {
			if (STATE_CONNECTING == mConnState) {
				return ERRNO_CLIENT_CONNECTING;
			} 
			
			return ERRNO_SUCCESS;
		}
		
		Intent intent = new Intent();
		ComponentName name = new ComponentName(
				CLIENT_PACKAGENAME,
				"com.telsarix.v3mobileclient.interfaces.CommandHandler");	
		intent.setComponent(name);
		// On refusal the state stays NOTCONNECTED, so the next call tries again.
		if (false == mCtx.bindService(intent, srvConn, Context.BIND_AUTO_CREATE)) {
			return ERRNO_CLIENT_NOT_CONNECTABLE;
		}
		setState(STATE_CONNECTING);
		
		// A started bind still reports 406. The constructor's bind leaves the state CONNECTING, so
		// RmCtlV3 called before onServiceConnected returns "-1|406", and the caller retries after
		// onClientBinded.
		return ERRNO_CLIENT_CONNECTING;
	}
	
	/**
	 * check whether V3ME is installed or not
	 * @return boolean - true if installed. else false
	 */
	private boolean checkClientInstalled() {
		boolean ret = false;
		PackageManager packMgr = mCtx.getPackageManager();
		try {
			packMgr.getPackageInfo(CLIENT_PACKAGENAME, PackageManager.GET_CONFIGURATIONS);
			ret = true;
		} catch (PackageManager.NameNotFoundException e) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * close the connection to V3Me Client
	 */
	public void close() {
		
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound.
			// That exception is swallowed, and the two resets below are then skipped.
			mCtx.unbindService(srvConn);
			// The reset happens here because the platform does not call onServiceDisconnected for
			// an explicit unbind; without it tryBind would keep seeing the old interface.
			v3cmd = null;
			setState(STATE_NOTCONNECTED);
		} catch (Exception e) {
			// ignore
		}

	}
	
	/**
	 * request to execute command to V3Me Client
	 * @param aCommand - command to execute in V3ME(V3Ctl.RMCTLV3_CMD_XXX)
	 * @return String - result code( + key | error code)
	 */
	public String RmCtlV3(int aCommand) {
		// Through this overload, commands that need a parameter get "-1|401" from checkCommand.
		return RmCtlV3(aCommand, null);
	}
	
	/**
	 * return read byte array from file
	 * @param fname	: file path
	 * @return byte[]
	 */
	private byte[] readProfile( String fname )
	{
		byte[] dataProfile = null;
		
	    try (FileInputStream fis = new FileInputStream( fname )) {
	        // available() serves as the file length, so the whole profile is read in one call. A
	        // short read or any exception gives null, which RmCtlV3 reports as "-1|401".
	        int size = fis.available();
	        if( size <= 0 ) fis.close();
	        
	        dataProfile = new byte[size];
	        if( fis.read( dataProfile,0,size) != size )
	        {
	        	dataProfile = null;
	        }
	    } catch (Exception e) {
	    	dataProfile = null;
	    }
	    
	    return dataProfile;
	}
	
	/**
	 * make error message for returning
	 * @param errno	: error code
	 * @return string in webconsole format
	 */
	private String makeErrString(int errno) {
		// For example, makeErrString(405) returns "-1|405"; the char is appended as text because
		// the left operand is a String.
		return RESPONSE_FAILURE + '|' + errno;
	}
	
	/**
	 * convert command into uri string (_AUTH, _POLICY, _EMAIL)
	 * @param command
	 * @return uri string
	 */
	private String getUri(int command) {
		// Only the three string-write commands have a URI here; RMCTLV3_CMD_W_PROFILE uses
		// URI_W_PROFILE directly.
		switch (command) {
		case RMCTLV3_CMD_W_AUTH:
			return URI_W_AUTH;
		case RMCTLV3_CMD_W_POLICY:
			return URI_W_POLICY;
		case RMCTLV3_CMD_W_EMAIL:
			return URI_W_EMAIL;
		default:
			return null;
		}
	}
	
	/**
	 * get the appropriate parameter value for command 
	 * @param command	: command to changed parameter
	 * @param parameter	: src parameter
	 * @return dest parameter(null) if failed
	 */
	private String getParameter(int command, String parameter) {
		// Turns the caller's parameter into the JSON body stored in the provider row; checkCommand
		// has already made sure it is non-null and non-empty.
		final String AUTH_SUCCESS = "0";
		final String PARA_AUTH_SUCCESS = "{\n\"device_auth\":\n{\n\"auth_success\":\"yes\"\n}\n}";
		final String PARA_AUTH_FAILURE = "{\n\"device_auth\":\n{\n\"auth_success\":\"no\"\n}\n}";
		final String PARA_EMAIL_ADDRESS = "{\n\"mdm_wifionly_id\":\n{\n\"email_address\":\"_EMAIL_\"\n}\n}";
		switch (command) {
		case RMCTLV3_CMD_W_AUTH:
			// Only the exact string "0" counts as success; "1", "yes" or any other text produces
			// the auth_success "no" body.
			if (parameter.equals(AUTH_SUCCESS)) {
				return PARA_AUTH_SUCCESS;
			} else {
				return PARA_AUTH_FAILURE;		
			}
		case RMCTLV3_CMD_W_EMAIL:
			// Backslashes are doubled before quotes are escaped; in the other order the
			// backslashes added for quotes would be doubled too. For example, a"b\c becomes
			// a\"b\\c inside the JSON string.
			return PARA_EMAIL_ADDRESS.replace("_EMAIL_", parameter.replace("\\", "\\\\").replace("\"", "\\\""));
		case RMCTLV3_CMD_W_POLICY:
			return parameter;
		default:
			return null;
		}
	}
	
	/**
	 * request to execute command to V3Me Client
	 * @param aCommand - command to execute in V3ME(V3Ctl.RMCTLV3_CMD_XXX)
	 * @param aParameter(option) 
	 * @return String - result code(0) | error code
	 * 			or, result code( + key | error code)
	 */
	public String RmCtlV3(int aCommand, String aParameter) {
		String retStr;
		int check;
		// Binding comes first for every command, so even INIT, R_VER and the provider writes
		// return the bind error while the service is not connected.
		int ret = tryBind();
		
		if (ERRNO_SUCCESS != ret) {
			return makeErrString(ret);
		}
		
		// Validation runs only after a successful bind, so an unknown command on an unbound client
		// reports the bind error, not 303.
		if ((check = checkCommand(aCommand, aParameter)) != ERRNO_SUCCESS) {
			return makeErrString(check);
		}
		
		switch (aCommand) {
		// No Parameter & Need Communication
		case RMCTLV3_CMD_PROFILE: 
		case RMCTLV3_CMD_POLICY: 		
		case RMCTLV3_CMD_ROOTCHECK:
		case RMCTLV3_CMD_UNREGISTRATION:
			// requestWork returns null only if the service's doTask did; that case becomes
			// "-1|399".
			if (null == (retStr = sendCommand(aCommand))) {
				retStr = makeErrString(ERROR_EXECUTE_FAILURE);
			}
			break;
			
			// No Parameter && No Response & No Comm
		case RMCTLV3_CMD_INIT:
			retStr =  RESPONSE_SUCCESS;
			break;
			
			// No Parameter & Response
		case RMCTLV3_CMD_AV_DSCAN:
		case RMCTLV3_CMD_AV_FSCAN:
		case RMCTLV3_CMD_DEV_SCAN:
		case RMCTLV3_CMD_UPDATE:
			// The service's reply is returned unchanged, and aParameter is forwarded even though
			// checkCommand requires none for these commands.
			retStr =  requestWork(aCommand, aParameter);	
			break;
			
			// Parameter & No Response
		case RMCTLV3_CMD_W_AUTH:
		case RMCTLV3_CMD_W_EMAIL:
		case RMCTLV3_CMD_W_POLICY:
			// getParameter returns a String, so the String overload of insertCP is used, with its
			// narrower error mapping.
			retStr = insertCP(getUri(aCommand), getParameter(aCommand, aParameter));
			break;
			
			// Parameter & Response
		case RMCTLV3_CMD_R_AVLOG:
		{
			StringBuilder uriString = new StringBuilder(); 
			StringBuilder requestCode = new StringBuilder();
			
			// For aParameter "4|abc" this sets the scan-all log URI and the request code "abc",
			// which queryCP appends as a reqcode query. For "4" the request code is empty and no
			// query is added.
			if ((check = getInquiryLogUri(aParameter, uriString, requestCode)) != ERRNO_SUCCESS) {
				retStr = makeErrString(check);
				break;
			}
			
			retStr = queryCP(uriString.toString(), 
							requestCode.length() == 0 ? null : requestCode.toString());// requestcode 생략시 null로 
			if (null == retStr) {
				retStr =  makeErrString(ERRNO_INTERNAL_ETC);
			}
		}
			break;
			
		case RMCTLV3_CMD_R_VER:			
			retStr = queryCP(URI_R_VER, null);
			
			if (null == retStr) {
				retStr = makeErrString(ERRNO_INTERNAL_ETC);
			}
			break;
			
			// Special Parameter Processing
		case RMCTLV3_CMD_W_PROFILE:	
			// aParameter must be a path this process can read; the provider receives the file's
			// bytes, not the path.
			byte[] dataProfile = readProfile(aParameter);
			if (null == dataProfile) {
				retStr = makeErrString(ERRNO_PARAMETER_UNAVAILABLE);
			} else {
				retStr = insertCP(URI_W_PROFILE, dataProfile);
			}
			break;
		
		case RMCTLV3_CMD_EXECUTE_V3ME:
			Intent intent = mCtx.getPackageManager().getLaunchIntentForPackage(CLIENT_PACKAGENAME);
			if (null == intent) {
				retStr = makeErrString(ERROR_EXECUTE_FAILURE);
				break;
			}
			mCtx.startActivity(intent);
			// Success only means the start request was issued; the outcome of the launch is not
			// observed.
			retStr = RESPONSE_SUCCESS;
			break;
			
			
			// not included command
		default:
			retStr = makeErrString(ERRNO_COMMAND_UNKNOWN);
		}
		
		
		return retStr;
	}
	
	/**
	 * translate request code to uri string
	 * @param parameter(InquiryCode|RequestCode)
	 * @param uri - out parameter
	 * @param requestcode	- out parameter
	 * @return error code
	 */
	private int getInquiryLogUri(String parameter, StringBuilder uri, StringBuilder requestCode) {
		// Both out-parameters are cleared first so text from an earlier use of the same builders
		// cannot carry into this result.
		uri.setLength(0);
		requestCode.setLength(0);
		int cmd;
		// The pipe is escaped because split takes a regex. split drops trailing empty fields, so
		// "2|" yields one token and an empty request code, and any fields after the second are
		// ignored.
		String[] token = parameter.split("\\|");	//param:  inquiryTableCode|
		
		try {
			// A non-numeric or empty first field, as in "x|1" or "|1", yields 401.
			cmd = Integer.parseInt(token[0]);
		} catch (Exception e) {
			return ERRNO_PARAMETER_UNAVAILABLE;
		}
		
		if (token.length > 1)
			requestCode.append(token[1]);
				
		switch (cmd) {
		case TYPE_AVLOG_MANUAL:
			uri.append(URI_R_AVLOG_MANUAL);
			break;
		case TYPE_AVLOG_RESERVE:
			uri.append(URI_R_AVLOG_RESERVE);
			break;
		case TYPE_AVLOG_EVENT:
			uri.append(URI_R_AVLOG_EVENT);
			break;
		case TYPE_AVLOG_SCANALL:
			uri.append(URI_R_AVLOG_SCANALL);
			break;
		case TYPE_AVLOG_SCANLAST:
			uri.append(URI_R_AVLOG_SCANLAST);
			break;
		case TYPE_AVLOG_EVENTALL:
			uri.append(URI_R_AVLOG_EVENTALL);
			break;
		case TYPE_AVLOG_EVENTLAST:
			uri.append(URI_R_AVLOG_EVENTLAST);
			break;
		default:
			// Any inquiry code outside 1 to 7 yields 303 and leaves uri empty.
			return ERRNO_COMMAND_UNKNOWN;
		}
		
		return ERRNO_SUCCESS;
	}
	
	/**
	 * check if parameter and command is valid
	 * @param aCommand
	 * @param aParameter
	 * @return 0 if valid
	 */
	private int checkCommand(int aCommand, String aParameter) {
		// Commands fall into two groups: those that ignore the parameter and those that need a
		// non-empty one. Every command RmCtlV3 handles is listed, so 303 covers all others.
		switch (aCommand) {
			case RMCTLV3_CMD_INIT:				// no parameter		
			case RMCTLV3_CMD_AV_FSCAN:			// no parameter
			case RMCTLV3_CMD_AV_DSCAN:			// no parameter
			case RMCTLV3_CMD_DEV_SCAN:			// no parameter
			case RMCTLV3_CMD_UPDATE:			// no parameter
			case RMCTLV3_CMD_R_VER:				// no parameter
			case RMCTLV3_CMD_EXECUTE_V3ME:		// no parameter
			case RMCTLV3_CMD_PROFILE:			// no parameter
			case RMCTLV3_CMD_POLICY:			// no parameter
			case RMCTLV3_CMD_ROOTCHECK:			// no parameter
			case RMCTLV3_CMD_UNREGISTRATION:	// no parameter
				break;
			case RMCTLV3_CMD_R_AVLOG:			// parameter is [InquiryCode]|[RequestCode]
			case RMCTLV3_CMD_W_PROFILE:			// file-path
			case RMCTLV3_CMD_W_POLICY:			// JSON
			case RMCTLV3_CMD_W_AUTH:			// auth result
			case RMCTLV3_CMD_W_EMAIL:			// email address
				// An empty string is rejected like null, so W_AUTH with "" returns "-1|401".
				if ((null == aParameter) || (0 == aParameter.length())) {
					return ERRNO_PARAMETER_UNAVAILABLE;
				}
				break;
				
			default:
				return ERRNO_COMMAND_UNKNOWN;
		}
		return ERRNO_SUCCESS;
	}
	
	/**
	 * request to insert a row in content privider
	 * @param uriString - uri to insert
	 * @param data - data to update
	 */
	private String insertCP(String uriString, String data) {
		
		// Provider codes the caller can act on are passed on; any other failure, including -1,
		// becomes "-1|401".
		int ret = insertCP(uriString, data, null);
		String retStr;
		switch (ret) {
		case ERRNO_SUCCESS:
			retStr =  RESPONSE_SUCCESS;
			break;
		case ERROR_AUTH_FAILED:
		case ERRNO_AUTH_NO_PROFILE:
		case ERROR_CLIENT_VERSION_MISMATCH:
		case ERRNO_UNREGISTERED_DEVICE:
		case ERRNO_PERMISSION_NOT_GRANTED:
			retStr =  makeErrString(ret);
			break;
		default:
			retStr =  makeErrString(ERRNO_PARAMETER_UNAVAILABLE);
			break;
		}
		
		return retStr;
	}
	
	/**
	 * request to insert a row in content privider
	 * @param uriString - uri to update
	 * @param bData - data(BLOB data) to update
	 */
	private String insertCP(String uriString, byte[] bData) {
		
		// Unlike the String overload, this one does not pass on 200 and 701; they become "-1|401".
		int ret = insertCP(uriString, null, bData);
		String retStr;
		switch (ret) {
		case ERRNO_SUCCESS:
			retStr =  RESPONSE_SUCCESS;
			break;
		case ERRNO_AUTH_NO_PROFILE:
		case ERROR_CLIENT_VERSION_MISMATCH:
		case ERRNO_PERMISSION_NOT_GRANTED:
			retStr =  makeErrString(ret);
			break;
		default:
			retStr =  makeErrString(ERRNO_PARAMETER_UNAVAILABLE);
			break;
		}
		
		return retStr;
	}
	
	/**
	 * 
	 * request to insert a row in content privider
	 * @param uriString - uri to update
	 * @param data - data(String) to update
	 * @param bData - data(BLOB data) to update
	 * @return error code(0 if success)	errno in CP
	 */
	private int insertCP(String uriString, String data, byte[] bData) {
		
		int ret = 0;
		
		try {
			// Each row carries the current auth key under "authentication" and the payload under
			// "aggregation", as text when data is given and as a blob otherwise.
			ContentValues row = new ContentValues();
			// A null AuthManager makes the next line throw, and the final catch turns that into
			// ERROR_FAILURE.
			AuthManager auth = AuthManager.getInstance(mCtx);
			String authKey = auth.getAuthKey();
			
			row.put("authentication", authKey);
			if (null != data)
				row.put("aggregation", data);
			else	
				row.put("aggregation", bData);
			
			// The returned Uri is ignored; success means insert returned without an exception.
			mCtx.getContentResolver().insert(Uri.parse(uriString), row);
			
			ret = ERRNO_SUCCESS;
		
		} catch (IllegalArgumentException e) {
			// The provider puts its errno in the exception message after '='. A message such as
			// "x=202" gives 202; an unlisted code, no '=' or a non-numeric field gives
			// ERROR_FAILURE.
			String[] errString = e.getMessage().split("=");
			try {
				ret = Integer.valueOf(errString[1]);
				switch (ret) {
				case ERRNO_AUTH_NO_PROFILE:
				case ERROR_AUTH_FAILED:
				case ERRNO_UNREGISTERED_DEVICE:
				case ERROR_CLIENT_VERSION_MISMATCH:
				case ERRNO_PERMISSION_NOT_GRANTED:
					break;
				default:
					ret = ERROR_FAILURE;
					break;
				}
			} catch (Exception _e) {
				ret = ERROR_FAILURE;
			}
		} catch (Exception e) {
			ret = ERROR_FAILURE;
		}
		
		return ret;
	}
	
	/**
	 * request to query a special data in content provider
	 * @param uriString	- uri to update
	 * @param data	- data to update
	 * @return result if success(return format is result code [error code...])
	 */
	private String queryCP(String uriString, String data) {
		String ret = null;
		if (null != data)
			uriString += "?reqcode=" + data; 
		Cursor cursor = null;
		
		try {
			// No projection or selection is given, so the provider decides the row, and only its
			// first column is used.
			cursor =  mCtx.getContentResolver().query(Uri.parse(uriString), null, null, null, null);
		} catch (IllegalArgumentException e) {
			// Parses the errno as insertCP does but builds the string here: a listed code gives
			// "-1|errno", anything else "-1|199".
			String[] errString = e.getMessage().split("=");
			try {
				int errno = Integer.valueOf(errString[1]);
				switch (errno) {
				case ERRNO_AUTH_NO_PROFILE:
				case ERROR_AUTH_FAILED:
				case ERRNO_UNREGISTERED_DEVICE:
				case ERROR_CLIENT_VERSION_MISMATCH:
				case ERRNO_PERMISSION_NOT_GRANTED:
					ret = RESPONSE_FAILURE + '|' + errno;
					break;
				default:
					ret = RESPONSE_FAILURE + '|' + ERRNO_INTERNAL_ETC;
					break;
				}
			} catch (Exception _e) {
				ret = RESPONSE_FAILURE + '|' + ERRNO_INTERNAL_ETC;
			}
			return ret;
		}
		
		// A row whose first column is "abc" gives "0|abc"; a null or empty cursor gives "-1|199".
		if (cursor != null && cursor.moveToNext()) {
				ret = RESPONSE_SUCCESS + '|' + cursor.getString(0);
		} else {
			ret = RESPONSE_FAILURE + '|' + ERRNO_INTERNAL_ETC;
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return ret;
	}
	 
	 /**
	 * ServiceConnection 클래스
	 * service connection
	 */
	ServiceConnection srvConn = new ServiceConnection() {
		 
		// v3cmd is set before the observer is told, so RmCtlV3 calls made inside onClientBinded
		// already pass tryBind, even though the state becomes CONNECTED only afterwards.
		public void onServiceConnected(ComponentName className, IBinder binder) {	
			v3cmd = IV3Command.Stub.asInterface(binder);
			if (null != m_observer) {
				m_observer.onClientBinded();
			}
			
			setState(STATE_CONNECTED);
			// Sends INTERFACE_VERSION through the same requestWork path that commands use; a
			// success reply has the form "0|key".
			String[] resVer = requestWork(RMCTLV3_CMD_EXCHANGE_VER, INTERFACE_VERSION).split("\\|");
			if (null == resVer || 
				resVer.length <= 1 ||
				0 != resVer[0].compareTo(RESPONSE_SUCCESS))
			{
				
			} else {
				String key = resVer[1];
			}
		}

		// Runs when the binding is lost without close; clearing v3cmd and the state makes the next
		// tryBind bind again.
		public void onServiceDisconnected(ComponentName className) {
			v3cmd = null;
			if (null != m_observer) {
				m_observer.onClientUnbinded();
			}
			setState(STATE_NOTCONNECTED);
		}		
	};

	/**
	 * (private method) (no parameter. short-key)
	 * @param aCommand
	 * @return 
	 */
	private String sendCommand(int aCommand) {
		// no parameter
		return requestWork(aCommand, null);
	}

	/**
	 * request work V3Me Client via AIDL
	 * @param aCommand
	 * @param aParameter
	 * @return result(result code|error code or result code|key|error code)
	 */
	private String requestWork(int aCommand, String aParameter) {
		// Shared by RmCtlV3 and the version exchange. A RemoteException from the remote call and a
		// NullPointerException, such as one from a null AuthManager, both become "-1|407".
		String retString = null;
		
		try {
			AuthManager auth = AuthManager.getInstance(mCtx);
			String authKey = auth.getAuthKey();
			int ret;
			
			// Binding is checked again here because onServiceConnected calls this directly; a bind
			// error is returned as "-1|errno".
			if (ERRNO_SUCCESS != (ret = tryBind())) {
				return RESPONSE_FAILURE + '|' + ret;
			}
			
			// Command Process
			retString = v3cmd.doTask(authKey, aCommand, aParameter);
		} catch (RemoteException e) {
			retString = RESPONSE_FAILURE + '|' + ERRNO_CLIENT_SERVICE_CALL_FAILED;
		} catch (NullPointerException e) {
			retString = RESPONSE_FAILURE + '|' + ERRNO_CLIENT_SERVICE_CALL_FAILED;
		}
		return retString;
	}
}
