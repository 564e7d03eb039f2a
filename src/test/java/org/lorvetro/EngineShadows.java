/*
 * Stands in for the native engine in Robolectric tests by shadowing the native methods of
 * mesActivity and mesNativeAdapter. Each shadowed call appends a short text line to the shared
 * calls list, and tests search or count those lines. pauseAnswer and lowPower are the answers
 * handed back to the activity. Tests call reset before each case so that the lines and the app's
 * static objects start empty.
 */
package org.lorvetro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the native engine libmitkPocket in tests: records the native calls it receives and gives
 * the answers a test sets.
 */
public class EngineShadows {

	/**
	 * Synchronized because the activity's timer threads can add lines while the test thread reads
	 * them.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Answer of onNativePause; the tests expect a true answer to schedule the wake up alarm.
	 */
	public static boolean pauseAnswer;
	/**
	 * The render timer test expects true to cut frame requests to about one a second.
	 */
	public static boolean lowPower;

	/** Forgets the calls and the app's static state, which outlives a test inside one JVM. */
	public static void reset() {
		calls.clear();
		pauseAnswer = false;
		lowPower = false;
		// With the singletons nulled, the next activity or alarm receiver builds new ones, as in a
		// fresh process.
		ReflectionHelpers.setStaticField(mesNativeAdapter.class, "m_instance", null);
		mesNativeAdapter.m_context = null;
		ReflectionHelpers.setStaticField(mesActivity.class, "m_Activity", null);
		mesActivity.m_context = null;
	}

	/**
	 * Counts exact matches only, so count("notification data") skips lines carrying other data.
	 */
	public static int count(String call) {
		return Collections.frequency(calls, call);
	}

	@Implements(mesActivity.class)
	public static class Activity extends ShadowActivity {
		@Implementation protected boolean onNativePause() { calls.add("pause"); return pauseAnswer; }
		@Implementation protected boolean onNativeIsLowPowerModeApplicable() { return lowPower; }
		@Implementation protected void onNativeRenderLessProcessEvents() { calls.add("events"); }
		@Implementation protected void onNativeHandleUrl(String url) { calls.add("url " + url); }
		@Implementation protected void dispatchText(String prev, String selected, String next) { calls.add("text " + prev + "|" + selected + "|" + next); }
		@Implementation protected void dispatchSelection(String prev, String selected, String next) { calls.add("selection " + prev + "|" + selected + "|" + next); }
		@Implementation protected void onNativeKeyboardHidden() { calls.add("keyboardHidden"); }
		@Implementation protected void processRotationMatrix(float[] matrix, int size) { calls.add("rotation " + size); }
		@Implementation protected void onNativeOrientationChange(int rotation) { calls.add("orientation " + rotation); }
		@Implementation protected void onNativeDidReceiveNotification(byte[] data) { calls.add("notification " + new String(data)); }
		@Implementation protected void onNativeRestart() { calls.add("restart"); }
		@Implementation protected void onNativeDestroy() { calls.add("destroy"); }
		@Implementation protected void onNativeLowMemory() { calls.add("lowMemory"); }
		@Implementation protected void onNativeBackPressed() { calls.add("back"); }
		@Implementation protected static void resize(int w, int h) { calls.add("resize " + w + "x" + h); }
		/**
		 * For the first pointer of a move at 10,20 the line is "touch 2 10.0,20.0 0".
		 */
		@Implementation protected static void dispatchTouchEvent(int action, float x, float y, int index) { calls.add("touch " + action + " " + x + "," + y + " " + index); }
		@Implementation protected static void sendCameraFrame(int orientation, int width, int height, byte[] data, int[] cameraDetails, int dataSize) {
			// The two details are facing, then sensor orientation, e.g. "frame 1 320x240 12 0,90".
			calls.add("frame " + orientation + " " + width + "x" + height + " " + dataSize + " " + cameraDetails[0] + "," + cameraDetails[1]);
		}
	}

	@Implements(mesNativeAdapter.class)
	public static class Adapter {
		@Implementation protected static void onNativeRender() { calls.add("render"); }
		/**
		 * dpi, width and the screen sizes are not recorded, so tests compare only the identity
		 * strings and the saved flag.
		 */
		@Implementation protected void onNativeCreate(int dpi, float width, String uid, String name, String model, String os, String language, int w, int h, boolean saved) {
			calls.add("create " + uid + "|" + name + "|" + model + "|" + os + "|" + language + "|" + saved);
		}
		@Implementation protected void onNativeBackgroundTick() { calls.add("tick"); }
		@Implementation protected static void onNativeCacheDirectoryChanged() { calls.add("cacheChanged"); }
		@Implementation protected static void onNativeSetMesDirectories(String internal, String external) { calls.add("dirs " + external); }
	}
}
