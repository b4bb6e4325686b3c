/*
 * Passes task-result broadcasts from the client on to registered V3CtlObserver objects. The
 * broadcast receiver is registered with the context when the first observer is added and
 * unregistered when the last one is removed, so it listens only while the list is non-empty. For
 * each broadcast, the requestcode string and result int extras go to every observer in a snapshot
 * of the list. All three list methods synchronize on this object.
 */
package com.telsarix.v3mobileclient.interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * 리시버 observer pattern
 * 사용법
 * V3CtlReceiver 클래스와
 * observer 클래스(V3CtlObserver) 가 필요하다.
 * V3CtlObserver는 결과를 알리고 싶은 병렬부분에서 implements 해주면 된다.
 * 
 * 예제)
 * 
 * public class Observer implements V3CtlObserver {
 *		V3CtlReceiver receiver  = new V3CtlReceiver(mCtx).
 *		receiver.registerV3CtlObserver(this.obvr)
 *
 *		public void onFinishedTask(String requestCode, int result) {
 *
 *		}
 * }
 *
 * 필요 없어지면, removeV3CtlObserver 호출로 빠져주면 된다. 
 */

/**
 * 
 * Subject class
 */
public class V3CtlReceiver implements V3CtlSubject {
	/**
	 * arrayList
	 */
	private ArrayList<V3CtlObserver> observers = new ArrayList<V3CtlObserver>();
	
	/**
	 * mCtx
	 */
	private Context mCtx = null;

	/** V3Broadcast Receiver Action */
	private static final String	V3CTL_BR			= "com.telsarix.v3mobileclient.command.response";

	/** V3Broadcast Receiver Extra */
	private static final String EXTRA_REQUEST_CODE	= "requestcode";	// Result Key
	private static final String EXTRA_RESULT		= "result";			// 결과 코드
	
	/**
	 * constructor(Context)
	 * @param aCtx mCtx
	 */
	public V3CtlReceiver(Context aCtx) {
		mCtx = aCtx;
	}
	
	/**
	 * get array(observers), add observer, and register broadcast receive for the first one
	 * @param obj
	 */
	@Override
	public synchronized void registerV3CtlObserver(V3CtlObserver obj) {
		observers.add(obj);
		// Adding the same observer twice stores it twice, so it gets each result twice and needs
		// two removals; only the first add registers the receiver.
		if (observers.size() > 1) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(V3CTL_BR);
		mCtx.registerReceiver(v3CtlBR, filter);
	}
	
	/**
	 * remove observer, and unregister broadcast receive after the last one
	 * @param obj V3CtlObserver Object
	 */
	@Override
	public synchronized void removeV3CtlObserver(V3CtlObserver obj) {
		try {
			int i = observers.indexOf(obj);
			if (i >= 0) {
				observers.remove(i);
				if (observers.isEmpty()) {
					// unregisterReceiver throws IllegalArgumentException if the receiver is not
					// registered; that exception is caught and printed.
					mCtx.unregisterReceiver(v3CtlBR);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get observer, then notify to outcome result
	 * @param requestCode
	 * @param result
	 */
	@Override
	public synchronized void notifyV3CtlFinished(String requestCode, int result) {
		// The copy lets an observer add or remove observers from its own callback without
		// disturbing this loop; the lock stays held during the callbacks.
		ArrayList<V3CtlObserver> list = new ArrayList<V3CtlObserver>(observers);
		for (int i = 0; i < list.size(); i++) {
			V3CtlObserver object = list.get(i);
			
			object.onFinishedTask(requestCode, result);
		}
	}
	
	/**
	 * V3Ctl Broadcast Receiver
	 * 
	 */
	private BroadcastReceiver v3CtlBR = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String requestCode;
			int result;
			if (null != bundle) {
				requestCode = bundle.getString(EXTRA_REQUEST_CODE);
				// A missing result extra reads as 0, and a missing requestcode reads as null; both
				// are delivered as they are.
				result = bundle.getInt(EXTRA_RESULT);
				notifyV3CtlFinished(requestCode, result);
			}
		}
	};
}
