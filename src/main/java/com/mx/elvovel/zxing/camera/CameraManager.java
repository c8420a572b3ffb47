/*
 * Keeps one process-wide instance that must be created by init before get is used. openDriver
 * opens the camera, picks the largest supported preview size that fits the screen and rotates the
 * display for portrait; startPreview and stopPreview track a previewing flag that guards the frame
 * and focus requests, which do nothing unless a preview is running. Each frame request installs a
 * one-shot callback that posts the frame data and size to the given Handler, and each focus
 * request posts a message after a fixed delay. closeDriver stops the preview and releases the
 * camera.
 */
package com.mx.elvovel.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for the scan screen: opens it onto the preview surface, hands single
 * preview frames and auto-focus results to a Handler, and releases it again.
 */
public final class CameraManager {

	/**
	 * Stays null until init runs, so get returns null before then.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private boolean previewing;
	private Camera.Size previewSize;

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call creates the instance; later calls, even with another Context, are
	 * ignored.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		// A second call while the camera is open does nothing.
		if (camera == null) {
			// Camera.open() opens the first back-facing camera and returns null when the device
			// has none.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			// The preview surface must be attached before startPreview is called.
			camera.setPreviewDisplay(holder);
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = bestPreviewSize(parameters);
			if (size != null) {
				parameters.setPreviewSize(size.width, size.height);
			}
			try {
				camera.setParameters(parameters);
			} catch (RuntimeException e) {
				// Some devices reject the chosen size; their default size is kept.
			}
			// Read back from the camera, because setParameters may have been rejected and the
			// default size kept.
			previewSize = camera.getParameters().getPreviewSize();
			// The scan screen is portrait while camera frames are landscape.
			camera.setDisplayOrientation(90);
		}
	}

	/** Does nothing when no camera is open. */
	public void closeDriver() {
		if (camera != null) {
			// The preview is stopped before release, which also clears any pending frame callback.
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		// The flag keeps repeated calls from restarting a running preview.
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Clears a pending one-shot callback so no frame is posted after the preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Sends the next preview frame to handler as message what: obj is the YUV data, arg1 and
	 * arg2 the frame width and height.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					// Uses the stored preview size, so the receiver gets landscape width and
					// height matching the data.
					handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget();
				}
			});
		}
	}

	/** Focuses once and then sends message what to handler, 1.5 s later. */
	public void requestAutoFocus(final Handler handler, final int what) {
		if (camera != null && previewing) {
			try {
				camera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						// The same message is sent whether or not focusing succeeded.
						handler.sendEmptyMessageDelayed(what, 1500L);
					}
				});
			} catch (RuntimeException e) {
				// Cameras without auto focus keep their fixed focus.
			}
		}
	}

	/** The supported size closest to the screen (in landscape order), no larger than it. */
	private Camera.Size bestPreviewSize(Camera.Parameters parameters) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null) {
			// With no list, null is returned and openDriver keeps the camera's default size.
			return null;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Preview sizes are listed landscape, so the screen is compared as long side by short
		// side; a 1080x1920 screen gives 1920 by 1080.
		int screenW = Math.max(dm.widthPixels, dm.heightPixels);
		int screenH = Math.min(dm.widthPixels, dm.heightPixels);
		Camera.Size best = null;
		for (Camera.Size s : sizes) {
			if (s.width <= screenW && s.height <= screenH
					&& (best == null || s.width * s.height > best.width * best.height)) {
				best = s;
			}
		}
		return best;
	}
}
