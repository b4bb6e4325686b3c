package com.telsarix.v3mobileclient.interfaces;

/**
 * Command interface of V3ME's CommandHandler service
 */
interface IV3Command {
	/**
	 * execute a command in V3ME
	 * @param authKey authentication key (AuthManager)
	 * @param command command (V3Ctl.RMCTLV3_CMD_XXX)
	 * @param parameter parameter of the command (may be null)
	 * @return result code(0) | error code, or result code | key
	 */
	String doTask(String authKey, int command, String parameter);
}
