/*
 * Declares nine distinct int constants, 101 through 109, named for focus, decode, encode, preview,
 * quit and scan-result events.
 */
package com.mx.elvovel.zxing.decoding;

public interface QRConstants {

	static final int AUTO_FOCUS = 101;
	static final int DECODE = 102;
	static final int DECODE_FAILED = 103;
	static final int DECODE_SUCCEEDED = 104;
	static final int ENCODE_FAILED = 105;
	static final int LAUNCH_PRODUCT_QUERY = 106;
	static final int QUIT = 107;
	static final int RESTART_PREVIEW = 108;
	static final int RETURN_SCAN_RESULT = 109;

}
