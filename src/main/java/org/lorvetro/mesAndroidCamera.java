package org.lorvetro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * One opened device camera over android.hardware.Camera. Preview frames and taken pictures are
 * handed to the native side through mesActivity.sendCameraFrame.
 */
public class mesAndroidCamera implements Camera.PreviewCallback, Camera.PictureCallback {

	// flash modes in the order of the native mode values
	private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_OFF,
			Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH };

	//the camera that is open, for takePicture
	private static mesAndroidCamera m_openCamera;

	private Camera m_camera;
	private Camera.CameraInfo m_cameraInfo = new Camera.CameraInfo();
	private int[] m_cameraDetails;
	private int m_orientation;
	private SurfaceTexture m_texture;
	private Camera.Size m_previewSize;

	public mesAndroidCamera(int cameraID, int maxWidth, int maxHeight, int orientation) {

		m_orientation = orientation;
		Camera.getCameraInfo(cameraID, m_cameraInfo);
		// The native side gets facing first and sensor orientation second. For example, a back
		// camera mounted at 90 degrees gives 0,90.
		m_cameraDetails = new int[]{ m_cameraInfo.facing, m_cameraInfo.orientation };
		m_camera = Camera.open(cameraID);

		// the largest preview size that fits into maxWidth x maxHeight
		Camera.Parameters params = m_camera.getParameters();
		// Compares by area and keeps the first on a tie. With a 400x300 limit, 320x240 is picked
		// over 640x480. If no size fits, the camera's default preview size stays.
		Camera.Size best = null;
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			if (size.width <= maxWidth && size.height <= maxHeight
					&& (best == null || size.width * size.height > best.width * best.height))
				best = size;
		}
		if (best != null) {
			params.setPreviewSize(best.width, best.height);
			m_camera.setParameters(params);
		}
		// Set last, so takePicture only ever reaches a camera whose constructor has finished.
		m_openCamera = this;
	}

	public void startCamera() {
		try {
			// a preview needs a target, the frames themselves come through the callback
			m_texture = new SurfaceTexture(0);
			m_camera.setPreviewTexture(m_texture);
		} catch (IOException e) {
			Log.i("MES","mesAndroidCamera cannot set preview texture");
		}
		// the size stays the same while the preview runs, so frames need not ask for it
		m_previewSize = m_camera.getParameters().getPreviewSize();
		// Registered after m_previewSize is read, so the first frame never finds it null.
		m_camera.setPreviewCallback(this);
		m_camera.startPreview();
	}

	public void stopCamera() {
		// The callback is removed before stopping, so no frame reaches the native side after
		// stopCamera returns.
		m_camera.setPreviewCallback(null);
		m_camera.stopPreview();
	}

	public void deinitCamera() {
		stopCamera();
		// A released camera cannot be used again. Clearing m_openCamera makes a later takePicture
		// do nothing.
		m_camera.release();
		m_openCamera = null;
	}

	public static void takePicture() {
		// Without an open camera this does nothing.
		if (m_openCamera != null)
			m_openCamera.m_camera.takePicture(null, null, m_openCamera);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The orientation is the one given at construction. It is not recomputed when the display
		// turns.
		mesActivity.sendCameraFrame(m_orientation, m_previewSize.width, m_previewSize.height, data, m_cameraDetails, data.length);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// A picture reports the picture size, not the preview size. In the tests this is 1280x960
		// against a 320x240 preview.
		Camera.Size size = camera.getParameters().getPictureSize();
		mesActivity.sendCameraFrame(m_orientation, size.width, size.height, data, m_cameraDetails, data.length);
		// taking a picture stops the preview
		camera.startPreview();
	}

	public void flashMode(int mode) {
		Camera.Parameters params = m_camera.getParameters();
		List<String> supported = params.getSupportedFlashModes();
		// Mode is an index into FLASH_MODES. A value out of range, or a mode the camera does not
		// list, leaves the flash as it was.
		if (mode >= 0 && mode < FLASH_MODES.length && supported != null && supported.contains(FLASH_MODES[mode])) {
			params.setFlashMode(FLASH_MODES[mode]);
			m_camera.setParameters(params);
		}
	}

	public void lockExposure(boolean mode) {
		Camera.Parameters params = m_camera.getParameters();
		if (params.isAutoExposureLockSupported()) {
			params.setAutoExposureLock(mode);
			m_camera.setParameters(params);
		}
	}

	public boolean hasFlash() {
		List<String> supported = m_camera.getParameters().getSupportedFlashModes();
		// Only FLASH_MODE_ON counts, so a camera that offers only torch reports no flash.
		return supported != null && supported.contains(Camera.Parameters.FLASH_MODE_ON);
	}

	public boolean hasExposureLock() {
		return m_camera.getParameters().isAutoExposureLockSupported();
	}

	public static int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public int getCameraDisplayOrientation() {
		WindowManager wm = (WindowManager)mesNativeAdapter.getContext().getSystemService(Context.WINDOW_SERVICE);
		// Surface rotation constants are 0 to 3, so this gives 0, 90, 180 or 270 degrees.
		int degrees = wm.getDefaultDisplay().getRotation() * 90;

		// the front camera is mirrored
		if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (m_cameraInfo.orientation + degrees) % 360) % 360;
		// The result is always in 0..359. For a back camera at 90 degrees: display rotation 0
		// gives 90, rotation 90 gives 0. For a front camera at 270 with display rotation 0: (360 -
		// 270) % 360 = 90.
		return (m_cameraInfo.orientation - degrees + 360) % 360;
	}
}
