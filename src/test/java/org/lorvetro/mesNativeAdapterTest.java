/*
 * Checks mesNativeAdapter services with the engine shadowed by EngineShadows: the background alarm
 * tick, glyph rendering and caching, disk, network and keyguard queries, the camera bridge through
 * mesAndroidCamera, and system sounds. Most tests get the adapter by creating mesActivity, which
 * builds it, and then call adapter methods directly. The results are checked against Robolectric
 * shadows and the recorded engine lines.
 */
package org.lorvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.lorvetro.EngineShadows.calls;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EngineShadows.Activity.class, EngineShadows.Adapter.class })
public class mesNativeAdapterTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		EngineShadows.reset();
	}

	// creates the activity, which creates the adapter
	private mesNativeAdapter create() {
		return Robolectric.buildActivity(mesActivity.class).create().get().m_nativeAdapter;
	}

	// job 15
	@Test
	public void alarmTicksTheEngineUnderAWakeLockUntilItIsReleased() {
		// The first create stores the device identity in the preferences, which the receiver reads
		// once reset has cleared the adapter.
		create();
		// a new process: no adapter, no activity
		EngineShadows.reset();
		new mesWakeUpAlarmReceiver().onReceive(app, new Intent(app, mesWakeUpAlarmReceiver.class));

		SharedPreferences prefs = app.getSharedPreferences(mesNativeAdapter.SHAREDPREFERENCES_FILEKEY, 0);
		// The adapter built from the preferences passes the stored identity with saved set to
		// true.
		assertTrue(calls.contains("create " + prefs.getString(mesNativeAdapter.DEVICEUID, null) + "|" + prefs.getString(mesNativeAdapter.DEVICENAME, null)
				+ "|" + prefs.getString(mesNativeAdapter.DEVICEMODEL, null) + "|" + prefs.getString(mesNativeAdapter.DEVICEOS, null)
				+ "|" + prefs.getString(mesNativeAdapter.LANGUAGE, null) + "|true"));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The lock stays held after the tick, until the engine releases it.
		assertTrue(lock.isHeld());
		assertTrue(calls.contains("tick"));

		mesNativeAdapter.getInstance().onReleaseWakelockCallback();
		// The looper is idled so that any release posted to the main thread has run before the
		// check.
		idleMainLooper();
		assertFalse(lock.isHeld());
	}

	// job 18
	@Test
	public void glyphsAreFittedCachedAndDrawn() {
		mesNativeAdapter adapter = create();
		mesNativeAdapter.FontCache font = adapter.getFont(7, 10);
		// The same font and size return the cached object.
		assertSame(font, adapter.getFont(7, 10));
		assertEquals(font.base, adapter.getGlyphBase(7, 10), 0);

		Paint paint = new Paint();
		paint.setTypeface(mesNativeAdapter.typeface[font.typeface]);
		paint.setTextSize(font.size);
		Rect cap = new Rect();
		paint.getTextBounds("A", 0, 1, cap);
		// The fitted text size is expected to give a capital A about 10 pixels tall, within 1.
		assertEquals(10, cap.height(), 1);

		Bitmap glyph = adapter.getGlyphBitmap(7, 10, 'A');
		boolean drawn = false;
		for (int x = 0; x < glyph.getWidth(); ++x)
			for (int y = 0; y < glyph.getHeight(); ++y)
				drawn |= Color.alpha(glyph.getPixel(x, y)) > 0;
		// At least one pixel of the glyph bitmap must have nonzero alpha.
		assertTrue(drawn);
		// Code point -1 yields no bitmap.
		assertNull(adapter.getGlyphBitmap(7, 10, -1));
	}

	// job 19
	@Test
	public void freeDiskSpaceIsAvailableBlocksTimesBlockSize() {
		mesNativeAdapter adapter = create();
		// Arguments are total, free and available blocks; the expected result uses the 25
		// available blocks, not the 50 free ones.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 25);
		assertEquals(25L * ShadowStatFs.BLOCK_SIZE, adapter.onFreeDiskSpace());
	}

	@Test
	public void mobileConnectionLineOnlyWithoutWifi() {
		mesNativeAdapter adapter = create();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// While Wi-Fi is connected the answer is 0 even though mobile is up.
		assertEquals(0, adapter.onQueryMobileConnectionLine());
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// With Wi-Fi disconnected and mobile still connected the answer is 1.
		assertEquals(1, adapter.onQueryMobileConnectionLine());
	}

	@Test
	public void pinSecuredOnlyForASecureKeyguard() {
		mesNativeAdapter adapter = create();
		// 0 with the default keyguard, 1 once the keyguard reports secure.
		assertEquals(0, adapter.onIsDevicePinSecured());
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		assertEquals(1, adapter.onIsDevicePinSecured());
	}

	// job 20
	@Test
	public void cameraHandsPreviewFramesAndPicturesToTheEngine() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		mesNativeAdapter adapter = create();

		// The camera is created with orientation 1 and a limit of 400x300; the preview line later
		// shows 320x240 as the size chosen within it.
		adapter.initCamera(0, 400, 300, 1);
		// The adapter keeps the mesAndroidCamera in a static field whose own field holds the
		// Android camera.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(mesNativeAdapter.class, "m_camera"), "m_camera");
		assertEquals(1, adapter.getNumberOfCameras());
		// Back camera at 90 with the display at rotation 0: (90 - 0 + 360) % 360 = 90.
		assertEquals(90, adapter.getCameraDisplayOrientation());
		assertTrue(adapter.hasFlash());
		adapter.flashMode(0);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		adapter.flashMode(3);
		// Mode 3 is torch; the shadow parameters do not list it, so flashMode leaves the mode off.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertFalse(adapter.hasExposureLock());
		// The test relies on later getParameters calls seeing this setting, so lockExposure now
		// finds the lock supported.
		camera.getParameters().set("auto-exposure-lock-supported", "true");
		adapter.lockExposure(true);
		assertTrue(camera.getParameters().getAutoExposureLock());

		adapter.startCamera();
		assertTrue(shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(new byte[12]);
		// 12 is the byte count of the preview buffer; 0,90 are facing back and the sensor
		// orientation.
		assertTrue(calls.contains("frame 1 320x240 12 0,90"));
		adapter.takePicture();
		// The picture is sent at the picture size with an empty buffer, and onPictureTaken
		// restarts the preview.
		assertTrue(calls.contains("frame 1 1280x960 0 0,90"));
		assertTrue(shadowOf(camera).isPreviewing());

		adapter.stopCamera();
		assertFalse(shadowOf(camera).isPreviewing());
		adapter.deinitCamera();
		// deinitCamera stops the preview and releases the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	// job 21
	@Test
	public void systemSoundIsPlayed() {
		mesNativeAdapter adapter = create();
		adapter.systemSound(MediaActionSound.SHUTTER_CLICK);
		// The sound is played exactly once.
		assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
	}
}
