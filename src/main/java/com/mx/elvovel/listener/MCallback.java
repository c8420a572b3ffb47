/*
 * Single callback through which a request reports its outcome, tagged with reqType.
 */
package com.mx.elvovel.listener;

public interface MCallback {

	/**
	 * rspType: 0 handled reply, 2 server code not 0, -2 HTTP failure, 3 offline, 4 parse exception.
	 */
	void mCallback(int rspType, int reqType, int code, Object msg);
}
