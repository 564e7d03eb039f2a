/*
 * Drives mesActivity through Robolectric with the engine shadowed by EngineShadows, and checks
 * each behaviour by the lines the shadows record, by Android shadow state, or by files and
 * preferences. Most tests build a resumed activity with start, call an engine callback on the
 * adapter, and idle the main looper so that any work posted to the UI thread has run before the
 * assertions. Static state is cleared before each test, and tearDown stops a render timer left
 * running.
 */
package org.lorvetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.lorvetro.EngineShadows.calls;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EngineShadows.Activity.class, EngineShadows.Adapter.class })
public class mesActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<mesActivity> controller;
	private mesActivity activity;
	private mesNativeAdapter engine;

	@Before
	public void setUp() {
		EngineShadows.reset();
	}

	@After
	public void tearDown() {
		// ends the render timer of a test that left the activity resumed
		if (activity != null)
			activity.m_renderingEnabled = false;
	}

	private void start(Intent intent) {
		// setup runs create, start, resume and makes the activity visible, so the view, the edit
		// field and the timers exist afterwards.
		controller = Robolectric.buildActivity(mesActivity.class, intent).setup();
		activity = controller.get();
		engine = activity.m_nativeAdapter;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(mesNativeAdapter.SHAREDPREFERENCES_FILEKEY, 0);
	}

	// Returns the newest line starting with prefix, or null. toArray takes a copy under the list's
	// lock, so the loop never meets lines being added by timer threads.
	private String last(String prefix) {
		String found = null;
		for (String call : calls.toArray(new String[0]))
			if (call.startsWith(prefix))
				found = call;
		return found;
	}

	// job 1
	@Test
	public void startCreatesFoldersInstallsResourcesAndShowsTheView() {
		start(null);
		// The resource folder is expected to hold the bundled index map together with its hash
		// file.
		File mes = new File(activity.getFilesDir(), "mes");
		assertTrue(new File(mes, "app").isDirectory());
		assertTrue(new File(mes, "resource/res-core/index.map").isFile());
		assertTrue(new File(mes, "resource/res-core/index.map.hash").isFile());
		assertTrue(new File(mesNativeAdapter.g_mesExternalPath, "cache").isDirectory());
		assertEquals(Build.MODEL, prefs().getString(mesNativeAdapter.DEVICEMODEL, null));
		assertSame(activity.m_View, shadowOf(activity).getContentView());
		assertTrue(activity.m_EditText.isAttachedToWindow());
		// The edit field is attached but only one pixel wide.
		assertEquals(1, activity.m_EditText.getLayoutParams().width);
	}

	// job 2
	@Test
	public void resourcesAreInstalledAgainOnlyWhenTheHashDiffersOrIsMissing() throws Exception {
		start(null);
		File resource = new File(activity.getFilesDir(), "mes/resource");
		File hash = new File(resource, "res-core/index.map.hash");
		File marker = new File(resource, "marker");
		// The bundled hash is kept so the test can check that a reinstall writes it back
		// unchanged.
		byte[] bundled = Files.readAllBytes(hash.toPath());

		marker.createNewFile();
		// With a matching hash, creating again leaves the marker, so nothing was reinstalled.
		Robolectric.buildActivity(mesActivity.class).create();
		assertTrue(marker.exists());

		// A differing hash makes create reinstall the resource folder, which deletes the marker
		// and restores the bundled hash.
		Files.write(hash.toPath(), "old\n".getBytes());
		Robolectric.buildActivity(mesActivity.class).create();
		assertFalse(marker.exists());
		assertArrayEquals(bundled, Files.readAllBytes(hash.toPath()));

		marker.createNewFile();
		// A missing hash is treated like a differing one.
		hash.delete();
		Robolectric.buildActivity(mesActivity.class).create();
		assertFalse(marker.exists());
		assertTrue(hash.exists());
	}

	// job 3
	@Test
	public void viewIntentHandsItsUrlToTheEngine() {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("mes://open/1")));
		assertTrue(calls.contains("url mes://open/1"));
	}

	// job 4
	@Test
	public void openKeyboardSelectsTheTextWithoutSendingItBack() {
		start(null);
		// The field shows prev + selected + next, "abcde", and the selection covers the middle
		// part: from 2, the length of "ab", to 4.
		engine.onOpenKeyboardNativeCallback(0, "ab", "cd", "e");
		idleMainLooper();
		assertEquals("abcde", activity.m_EditText.getText().toString());
		assertEquals(2, activity.m_EditText.getSelectionStart());
		assertEquals(4, activity.m_EditText.getSelectionEnd());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, activity.m_EditText.getInputType());
		assertTrue(shadowOf(activity.m_iMM).isSoftInputVisible());
		assertTrue(activity.isKeyboardEnabled);
		// Text set by the engine must not be echoed back as text or selection lines.
		assertNull(last("text"));
		assertNull(last("selection"));
	}

	@Test
	public void keyboardTypeChoosesTheInputType() {
		start(null);
		// Pairs of keyboard type and expected input type; 42 is not a known type and falls back to
		// plain text.
		int[][] expected = {
				{ 1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD },
				{ 3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL },
				{ 42, InputType.TYPE_CLASS_TEXT } };
		for (int[] type : expected) {
			engine.onOpenKeyboardNativeCallback(type[0], "", "", "");
			idleMainLooper();
			assertEquals(type[1], activity.m_EditText.getInputType());
		}
	}

	// job 5
	@Test
	public void typingSendsTextAndSelection() {
		start(null);
		engine.onOpenKeyboardNativeCallback(0, "ab", "", "");
		idleMainLooper();
		activity.m_EditText.getText().append("c");
		// The bars are stripped because the test checks only the whole text here, not how it is
		// split.
		assertEquals("text abc", last("text").replace("|", ""));
		activity.m_EditText.setSelection(1, 2);
		assertEquals("selection a|b|c", last("selection"));
		activity.m_EditText.setSelection(3, 1);
		// A reversed selection from 3 to 1 is reported in order, as prev "a", selected "bc" and an
		// empty next.
		assertEquals("selection a|bc|", last("selection"));
		activity.m_EditText.getText().append("d");
		// The test expects the selection 1..3 to grow over the appended d, giving "a|bcd|".
		assertEquals("text a|bcd|", last("text"));
	}

	// job 6
	@Test
	public void closeKeyboardClearsTheFieldAndBackAlsoTellsTheEngine() {
		start(null);
		engine.onOpenKeyboardNativeCallback(0, "ab", "", "");
		idleMainLooper();
		engine.onCloseKeyboardNativeCallback();
		idleMainLooper();
		assertEquals("", activity.m_EditText.getText().toString());
		assertFalse(shadowOf(activity.m_iMM).isSoftInputVisible());
		assertFalse(activity.isKeyboardEnabled);
		// Closing at the engine's request does not send keyboardHidden back.
		assertFalse(calls.contains("keyboardHidden"));

		engine.onOpenKeyboardNativeCallback(0, "ab", "", "");
		idleMainLooper();
		// Keys other than back pass through the pre-IME hook and leave the text alone.
		assertFalse(activity.m_EditText.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals("ab", activity.m_EditText.getText().toString());
		// Back is consumed on both down and up; it clears the field, drops the keyboard flag and
		// tells the engine.
		assertTrue(activity.m_EditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.m_EditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals("", activity.m_EditText.getText().toString());
		assertFalse(activity.isKeyboardEnabled);
		assertTrue(calls.contains("keyboardHidden"));
	}

	// job 7
	@Test
	public void openBrowserStartsAViewActivity() {
		start(null);
		engine.onOpenBrowserNativeCallback("https://example.org/");
		idleMainLooper();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/", browser.getDataString());
	}

	// job 8
	@Test
	public void feedbackMailOpensAChooserOverSend() {
		start(null);
		engine.onSendNativeFeedbackCallback("to@example.org", "subject", "text");
		idleMainLooper();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent is carried inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "to@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// job 9
	@Test
	public void rotationSensorLocksTheOrientationAndSendsEachMatrix() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		// The sensor must be registered before start so the activity can find a rotation vector
		// sensor.
		sensors.addSensor(rotation);
		start(null);
		// With the display at 90 degrees, enabling the matrix is expected to lock the screen to
		// reverse portrait.
		shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);

		engine.onEnableRotationMatrix(1);
		idleMainLooper();
		assertTrue(sensors.hasListener(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] { 0, 0, 0, 1 }).build());
		// 9 is the size argument passed with the matrix, matching a 3x3 rotation matrix.
		assertTrue(calls.contains("rotation 9"));

		engine.onEnableRotationMatrix(0);
		idleMainLooper();
		assertFalse(sensors.hasListener(activity));
		// Disabling unregisters the listener and hands the orientation back to the sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}

	// job 10
	@Test
	public void configurationChangeSendsTheMappedOrientation() {
		start(null);
		// Cleared so that last finds only lines from the configuration changes.
		calls.clear();
		controller.configurationChange(activity.getResources().getConfiguration());
		assertEquals("orientation " + Surface.ROTATION_0, last("orientation"));
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// A landscape configuration is expected to map to ROTATION_270, and the portrait one to
		// ROTATION_0.
		assertEquals("orientation " + Surface.ROTATION_270, last("orientation"));
	}

	// job 11
	@Test
	public void idleTimerSwitchesKeepScreenOn() {
		start(null);
		// An idle timer value of 0 keeps the screen on; 1 lets it turn off.
		engine.onSetIdleTimer(0);
		idleMainLooper();
		assertTrue(activity.m_View.getKeepScreenOn());
		engine.onSetIdleTimer(1);
		idleMainLooper();
		assertFalse(activity.m_View.getKeepScreenOn());
	}

	// job 12
	@Test
	public void alertSoundPlaysTheNotificationRingtone() {
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Robolectric's player can only prepare sources registered with media info, so the
		// notification ringtone is registered first.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		MediaPlayer[] player = new MediaPlayer[1];
		// The create listener captures the player the activity makes, since the test has no other
		// reference to it.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		start(null);
		engine.onAlertSound();
		idleMainLooper();
		assertEquals(DataSource.toDataSource(app, sound), shadowOf(player[0]).getDataSource());
		assertTrue(player[0].isPlaying());
	}

	// job 13
	@Test
	public void systemBarsSetVisibilityAndWindowFlags() {
		start(null);
		View decor = activity.getWindow().getDecorView();
		engine.onHideSystemBars();
		idleMainLooper();
		assertEquals(4096 | 4 | 2, decor.getSystemUiVisibility());
		// The mask keeps just these two window flags; hiding leaves only the first, showing only
		// the second.
		assertEquals(1024, activity.getWindow().getAttributes().flags & (1024 | 2048));
		engine.onShowSystemBars();
		idleMainLooper();
		assertEquals(0, decor.getSystemUiVisibility());
		assertEquals(2048, activity.getWindow().getAttributes().flags & (1024 | 2048));
	}

	// job 14
	@Test
	public void pauseStartsTheWakeUpTimerUntilResumeOrTheEngineStopsIt() {
		start(null);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		controller.pause();
		// With pauseAnswer false, pausing schedules no alarm.
		assertNull(alarms.peekNextScheduledAlarm());
		controller.resume();

		EngineShadows.pauseAnswer = true;
		controller.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(60000L, alarm.getIntervalMs());
		// The alarm repeats every 60000 ms and targets mesWakeUpAlarmReceiver.
		assertEquals(mesWakeUpAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		controller.resume();
		// Resuming cancels the alarm.
		assertNull(alarms.peekNextScheduledAlarm());

		controller.pause();
		// The engine can stop the timer while the activity is still paused.
		engine.onDisableWakeUpTimer();
		idleMainLooper();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void wakeUpTimerIsStartedAndStoppedOnlyOnce() {
		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(manager);
		PendingIntent earlier = PendingIntent.getBroadcast(app, 0, new Intent(app, mesWakeUpAlarmReceiver.class), 0);
		// an alarm left by an earlier process is cancelled on the first resume
		manager.setRepeating(AlarmManager.RTC_WAKEUP, 0, 60000L, earlier);
		start(null);
		assertNull(alarms.peekNextScheduledAlarm());

		activity.startWakeUpTimer();
		long trigger = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		// A second start 500 ms later keeps the first trigger time, so the timer is not scheduled
		// again while it runs.
		activity.startWakeUpTimer();
		assertEquals(trigger, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		activity.stopWakeUpTimer();
		manager.setRepeating(AlarmManager.RTC_WAKEUP, 0, 60000L, earlier);
		// The alarm set by hand survives a second stop, so stop only cancels when the timer counts
		// itself as running.
		activity.stopWakeUpTimer();
		assertNotNull(alarms.peekNextScheduledAlarm());
	}

	// job 16
	@Test
	public void moveToBackgroundStartsHome() {
		start(null);
		engine.onMoveApplicationToBackground();
		idleMainLooper();
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	// job 17
	@Test
	public void notificationOpensTheActivityWhichHandsItsDataOnce() {
		start(null);
		engine.onLocalOSNotification("title", "text", "data".getBytes());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(424242);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(mesActivity.class.getName(), open.getComponent().getClassName());

		// The notification intent is delivered as a new intent; its data must reach the engine on
		// this resume only, and not again on the next pause and resume.
		controller.pause().newIntent(open).resume();
		controller.pause().resume();
		assertEquals(1, EngineShadows.count("notification data"));
	}

	// job 22
	@Test
	public void lifecycleEventsReachTheEngine() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// An accelerometer is added before start so the activity registers a listener.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start(null);
		assertFalse(sensors.getListeners().isEmpty());
		Thread timer = activity.m_tickThread;
		controller.pause();
		// Pausing is expected to end the tick thread.
		assertFalse(timer.isAlive());
		controller.stop().restart().start().resume();
		activity.onLowMemory();
		activity.onBackPressed();
		controller.pause().stop().destroy();
		assertTrue(calls.containsAll(Arrays.asList("pause", "restart", "lowMemory", "back", "destroy")));
		// After destroy no sensor listener is left.
		assertTrue(sensors.getListeners().isEmpty());
	}

	// job 23
	@Test
	public void movedCacheFolderIsSentAgainOnResume() {
		start(null);
		String current = mesNativeAdapter.g_mesExternalPath;
		// The path is changed to a fake folder to see whether resume restores it.
		mesNativeAdapter.g_mesExternalPath = "/moved";
		calls.clear();
		controller.pause().resume();
		assertEquals(current, mesNativeAdapter.g_mesExternalPath);
		// On resume the real external path is set again and sent to the engine together with a
		// cache change.
		assertTrue(calls.containsAll(Arrays.asList("dirs " + current, "cacheChanged")));
	}

	// job 24
	@Test
	public void touchesAreSentPerPointer() {
		start(null);
		MotionEvent.PointerCoords first = new MotionEvent.PointerCoords();
		first.x = 10;
		first.y = 20;
		MotionEvent.PointerCoords second = new MotionEvent.PointerCoords();
		second.x = 30;
		second.y = 40;
		activity.m_View.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, new int[] { 0, 1 },
				new MotionEvent.PointerCoords[] { first, second }, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
		// One call per pointer, each with the masked action (ACTION_MOVE is 2), that pointer's
		// coordinates and its index.
		assertTrue(calls.containsAll(Arrays.asList("touch 2 10.0,20.0 0", "touch 2 30.0,40.0 1")));
	}

	// job 25
	@Test
	public void viewResizesAndRendersThroughTheEngine() {
		start(null);
		activity.m_View.onSurfaceChanged(null, 320, 240);
		activity.m_View.onDrawFrame(null);
		assertTrue(calls.containsAll(Arrays.asList("resize 320x240", "render")));
	}

	@Test
	public void renderTimerRequestsFramesAndOnlyOneASecondInLowPowerMode() throws Exception {
		start(null);
		// Paused first so no render timer is running while the view is replaced.
		controller.pause();
		int[] requests = { 0 };
		// The subclass counts requestRender calls instead of drawing.
		activity.m_View = new MesView(activity, 100, 1) {
			@Override
			public void requestRender() {
				requests[0]++;
			}
		};
		controller.resume();
		// Real sleeps are needed because the render timer runs on its own thread.
		Thread.sleep(500);
		controller.pause();
		// In half a second at normal speed more than five frames are expected.
		assertTrue(requests[0] > 5);

		requests[0] = 0;
		EngineShadows.lowPower = true;
		controller.resume();
		Thread.sleep(1500);
		controller.pause();
		// In low power mode 1.5 s allows at most two frame requests, while the engine still gets
		// more than ten event calls.
		assertTrue(requests[0] <= 2);
		assertTrue(EngineShadows.count("events") > 10);
	}

	@Test
	public void renderTimerHoldsFpsAtItsMaximum() {
		start(null);
		mesActivity.RenderTimer timer = activity.new RenderTimer(activity, 30);
		// A rate above the timer's maximum of 30 is held at 30, so the tick time is 1000/30, about
		// 33.3 ms.
		timer.setFps(120);
		assertEquals(1000.0 / 30, timer.m_tickTime, 1e-9);
	}

	// jobs 25 and 26
	@Test
	public void medTabIsReportedAsVersionOneAndRendersAt30Fps() {
		// On this model the stored device model becomes MED_TAB_V1 and the frame maximum 30.
		ShadowBuild.setModel(mesActivity.MED_TAB_MODEL);
		start(null);
		assertEquals(mesActivity.MED_TAB_V1, prefs().getString(mesNativeAdapter.DEVICEMODEL, null));
		assertEquals(30, (int) ReflectionHelpers.getField(activity, "m_maxFps"));
	}

	// job 26
	@Test
	public void deviceIdentityGoesToTheEngineAndThePreferences() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "42");
		start(null);
		// ANDROID_ID "42" becomes the uid "android:42"; the name joins manufacturer, model and
		// device; saved is false because the activity, not the stored preferences, created the
		// adapter.
		assertEquals("create android:42|Android: " + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE
				+ "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + Locale.getDefault().getLanguage() + "|false", last("create"));
		assertEquals("android:42", prefs().getString(mesNativeAdapter.DEVICEUID, null));
	}

	// job 27
	@Test
	public void toastShowsTheMessageShortly() {
		start(null);
		activity.showToastMessage("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}
}
