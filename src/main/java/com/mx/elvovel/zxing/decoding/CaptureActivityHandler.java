/*
 * Runs continuous camera decoding on two threads. The constructor builds the zxing hints, starts a
 * decode HandlerThread whose handler turns each preview frame into a luminance source for
 * MultiFormatReader, and asks the camera for the first frame and the first autofocus. Each frame's
 * outcome is posted back to this main-looper handler. A miss requests another frame; a hit clears
 * running and hands the Result to the activity. The running flag gates every main-thread message,
 * and quitSynchronously stops the preview and the decode thread before the activity goes away.
 */
package com.mx.elvovel.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mx.elvovel.CaptureActivity;
import com.mx.elvovel.zxing.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the live scan of CaptureActivity. Preview frames are decoded one at a time on a
 * background thread; a frame with no code asks for the next one, and the first code found goes
 * to CaptureActivity.handleDecode, after which scanning stops.
 */
public final class CaptureActivityHandler extends Handler implements QRConstants {

	private final CaptureActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	/**
	 * Turned false by the first decoded code or by quitSynchronously, after which handleMessage
	 * ignores everything, so late frame results and autofocus callbacks have no effect.
	 */
	private boolean running;

	/** Null formats mean QR codes only; a null character set leaves zxing's own guess. */
	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		// Bound to the main looper so that handleDecode, drawViewfinder and camera requests run on
		// the UI thread, whichever thread builds the handler.
		super(Looper.getMainLooper());
		this.activity = activity;
		// Final so the decode handler's instance initializer can capture it.
		final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		Collection<BarcodeFormat> formats = decodeFormats;
		// An empty Vector is treated like null, so an empty list also decodes QR_CODE only.
		if (formats == null || formats.isEmpty()) {
			formats = EnumSet.of(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			// Created and used only on the decode thread, so the reader's state never crosses
			// threads.
			private final MultiFormatReader reader = new MultiFormatReader();
			{
				reader.setHints(hints);
			}

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DECODE) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				} else if (msg.what == QUIT) {
					// Ends the decode thread's loop, which lets the join in quitSynchronously
					// return.
					Looper.myLooper().quit();
				}
			}

			private void decode(byte[] data, int width, int height) {
				Result result = null;
				try {
					// The whole width×height frame is read with no crop, and only its leading
					// luminance plane is used; false means the image is not mirrored horizontally.
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
					result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
				} catch (ReaderException e) {
					// no code in this frame
				} catch (RuntimeException e) {
					// a frame that does not match its size is skipped
				} finally {
					// Resets the reader after every frame so nothing from decodeWithState carries
					// into the next frame.
					reader.reset();
				}
				// Exactly one message goes back per frame, so the loop either continues with a new
				// frame or ends.
				if (result != null) {
					CaptureActivityHandler.this.obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
				} else {
					CaptureActivityHandler.this.sendEmptyMessage(DECODE_FAILED);
				}
			}
		};
		running = true;
		// The preview must be running before a frame can be requested.
		CameraManager.get().startPreview();
		// The frame arrives at decodeHandler as DECODE, with the frame width and height in arg1
		// and arg2, as handleMessage reads them.
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message msg) {
		if (!running) {
			return;
		}
		switch (msg.what) {
		case AUTO_FOCUS:
			// Each finished focus cycle asks for the next one, so autofocus repeats for as long as
			// running is true.
			CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
			break;
		case DECODE_SUCCEEDED:
			// Cleared before handleDecode, so a later DECODE_FAILED or AUTO_FOCUS is ignored and
			// no new frame is requested.
			running = false;
			activity.handleDecode((Result) msg.obj, null);
			break;
		case DECODE_FAILED:
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
			break;
		default:
			break;
		}
	}

	/** Stops the preview and the decode thread, and drops any result still queued. */
	public void quitSynchronously() {
		running = false;
		CameraManager.get().stopPreview();
		// QUIT is queued behind any pending DECODE, so that frame finishes first.
		decodeHandler.obtainMessage(QUIT).sendToTarget();
		try {
			// Waits at most 500 ms. A thread still decoding after that can still post a result,
			// but running is already false, so it is ignored.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// leave the thread to finish on its own
		}
		// Drops results and focus callbacks already queued, so none reaches a handler that is
		// being discarded.
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
		removeMessages(AUTO_FOCUS);
	}
}
