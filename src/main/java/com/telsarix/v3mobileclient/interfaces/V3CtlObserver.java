/*
 * Callbacks: V3CtlReceiver delivers broadcast task results through onFinishedTask, and V3Ctl
 * reports service binding and its loss through the other two.
 */
package com.telsarix.v3mobileclient.interfaces;

/**
 * Observer to know local service
 * - Broadcast Message
 * - Bind with V3ME
 *
 */
public interface V3CtlObserver {

	/**
	 * return result code by requestcode(key)
	 * @param requestCode RequestCode
	 * @param result	result code
	 */
	public void onFinishedTask(String requestCode, int result);
	public void onClientBinded();
	public void onClientUnbinded();
}
