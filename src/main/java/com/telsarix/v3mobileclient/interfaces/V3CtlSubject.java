package com.telsarix.v3mobileclient.interfaces;

/**
 * 
 * Description
 * 관리 대상
 *
 */
public interface V3CtlSubject {
	/**
	 * register V3-Me Observer
	 * @param obj object
	 */
	public void registerV3CtlObserver(V3CtlObserver obj);
	
	/**
	 * remove V3-Me Observer
	 * @param obj object
	 */
	public void removeV3CtlObserver(V3CtlObserver obj);
	
	/**
	 * notify V3-Me Finished
	 * @param requestCode remote request code
	 * @param result	actually process result
	 */
	public void notifyV3CtlFinished(String requestCode, int result);
}
