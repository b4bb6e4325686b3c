/*
 * Stand-in for V3ME's CommandHandler service (V3ME is another app, not rebuilt here): the service that
 * V3Ctl binds, answering IV3Command.doTask from what it is given, under Robolectric.
 */
package com.telsarix.v3mobileclient.interfaces;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.telsarix.v3mobileenterprise.DataHandler;

public class CommandHandler extends Service {
	/** V3ME's own interface version */
	private static final String INTERFACE_VERSION = "1.0";
	/** broadcast of a finished task (V3CtlReceiver hears it) */
	private static final String ACTION_RESPONSE = "com.telsarix.v3mobileclient.command.response";

	/** request code of the last task started */
	private int lastRequestCode = 0;

	private final IV3Command.Stub binder = new IV3Command.Stub() {
		/**
		 * execute a command
		 * @return result code(0) | error code, or result code | request code
		 */
		@Override
		public String doTask(String authKey, int command, String parameter) {
			if (null == authKey || authKey.isEmpty()) {
				return "-1|" + V3Ctl.ERRNO_AUTH_INVALID_KEY;
			}
			switch (command) {
			case V3Ctl.RMCTLV3_CMD_EXCHANGE_VER:
				if (INTERFACE_VERSION.equals(parameter)) {
					return "0|" + INTERFACE_VERSION;
				}
				return "-1|" + V3Ctl.ERROR_CLIENT_VERSION_MISMATCH;
			case V3Ctl.RMCTLV3_CMD_PROFILE:
			case V3Ctl.RMCTLV3_CMD_POLICY:
			case V3Ctl.RMCTLV3_CMD_ROOTCHECK:
			case V3Ctl.RMCTLV3_CMD_UNREGISTRATION:
				return "0";
			case V3Ctl.RMCTLV3_CMD_AV_FSCAN:
			case V3Ctl.RMCTLV3_CMD_AV_DSCAN:
			case V3Ctl.RMCTLV3_CMD_DEV_SCAN:
			case V3Ctl.RMCTLV3_CMD_UPDATE:
				return "0|" + startTask(authKey, command);
			default:
				return "-1|" + V3Ctl.ERRNO_COMMAND_UNKNOWN;
			}
		}
	};

	/**
	 * hand the binder to the client that binds
	 * @param intent bind intent
	 * @return IV3Command binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * run a task: log it in the provider under a new request code, then broadcast its result
	 * @param authKey caller's authentication key
	 * @param command task command
	 * @return request code
	 */
	private synchronized String startTask(String authKey, int command) {
		String requestCode = String.valueOf(++lastRequestCode);
		ContentValues row = new ContentValues();
		row.put("authentication", authKey);
		row.put("reqcode", requestCode);
		row.put("aggregation", requestCode + ":" + command + ":" + V3Ctl.ERRNO_SUCCESS);
		getContentResolver().insert(Uri.parse(DataHandler.URI_AVLOG_MANUAL), row);
		sendBroadcast(new Intent(ACTION_RESPONSE)
				.putExtra("requestcode", requestCode)
				.putExtra("result", V3Ctl.ERRNO_SUCCESS));
		return requestCode;
	}
}
