package org.lorvetro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Locale;

public class mesActivity 
extends 	Activity 
implements SensorEventListener {

	public static final String MED_TAB_CALCON_APP_PACKAGE_NAME = "com.example.calispector";
	public static final String MED_TAB_MODEL = "MED-TAB";
	public static final String MED_TAB_V1_MODEL = "rk3188";
	public static final String MED_TAB_V1 = "MED-TAB v.1";

	public static final int SYSTEM_UI_FLAG_IMMERSIVE = 2048;
	public static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 4096;
	public static final int SYSTEM_UI_FLAG_FULLSCREEN = 4;
	public static final int SYSTEM_UI_FLAG_HIDE_NAVIGATION = 2;
	public static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 1024;
	public static final int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = 512;
	public static final int SYSTEM_UI_FLAG_LAYOUT_STABLE = 256;
	public static final int SYSTEM_UI_FLAG_LOW_PROFILE = 1;

	//store instance
	private static mesActivity m_Activity;

	//instance getter
	public static mesActivity getInstance() {
		return m_Activity;
	}

	public static Context m_context;

	//application context getter
	public static Context getContext() {
		return m_context;
	}

	//whether rotation sensor updates are enabled
	private boolean m_IsSensorEnabled = false;

	//display rotation listener, enabled from create to destroy
	private OrientationEventListener orientationEventListener;

	//rotation sensor
	private Sensor    m_RotationSensor;
	private SensorManager  		m_SensorManager;
	private static float[] m_RotationMatrix	= new float[]{ 1,0,0, 0,1,0, 0,0,1 };

	//keyboard settings
	public int m_KeyboardOpenViewHeight 	= 0;
	public boolean isKeyboardEnabled = false;

	//rest
	public Handler m_NativeCallbackHandler;
	public boolean m_isTablet 				= false;
	public boolean m_disableTextListener	= false;

	private String m_DeviceUID				= "";
	private String m_DeviceName 			= "";
	private String m_DeviceModel 			= "";
	private String m_DeviceOS 				= "";
	private String m_Lang 					= "";

	//load native library
	static {
		System.loadLibrary("mitkPocket");
	}

	//onCreate Lifecycle Event
	private boolean m_started = false;
	private boolean m_wakeUpTimerStarted;
	private PendingIntent m_alarmPendingIntent;
	
	
	//rendering values
	public volatile boolean m_renderingEnabled = true;
	private int m_maxFps = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		Log.i("MES","mesActivity onCreate -- !!!");
		
		m_context = getApplicationContext();

		// App is already started but for some reason the OS restarts
		// the app ...
		if( m_started ){
			Log.i("MES","Android DOUBLESTART BUG");
			onResume();
			return;
		} else {
			m_started = true;
		}


		//call super
		super.onCreate(savedInstanceState);

		//set up MES folders
		mesNativeAdapter.initializeMesFolders();

		//handle a URL the app was opened with
		if(Intent.ACTION_VIEW.equals(getIntent().getAction())){

			Uri uri = getIntent().getData();
			if(uri != null) {
				onNativeHandleUrl(uri.toString());
			}
		}

		//save instance
		m_Activity = this;

		//setup sensor manager
		m_SensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		m_RotationSensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		//setup screen
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// The screen size is taken in inches from pixels and dpi. For example, 1080 px at 400 dpi
		// gives 2.7 in, and with 1920 px at 400 dpi gives 4.8 in, for a diagonal of about 5.5.
		double x = displayMetrics.widthPixels/displayMetrics.xdpi;
		double y = displayMetrics.heightPixels/displayMetrics.ydpi;
		float diag  = (float)Math.sqrt(x * x + y * y);

		determineDevice();

		//create native adapter and save scaling information from device
		m_nativeAdapter = mesNativeAdapter.create(m_context, (int)(0.5 + 0.5 * (displayMetrics.xdpi + displayMetrics.ydpi)),
				diag, m_DeviceUID, m_DeviceName, m_DeviceModel, m_DeviceOS, m_Lang, displayMetrics.widthPixels, displayMetrics.heightPixels, false);

		//set layout according to orientation
		mesNativeAdapter.onNativeDisableBackgroundMode();
		onNativeOrientationChange(getResources().getConfiguration().orientation);

		//register rotation listener
		m_LastRotation = -1;
		orientationEventListener = new OrientationEventListener(m_context, SensorManager.SENSOR_DELAY_NORMAL) { 
			@Override
			public void onOrientationChanged(int orientation) 
			{
				if(orientation == ORIENTATION_UNKNOWN)
				{
					return;
				}

				// Only a change of display rotation is forwarded, not every change in the raw
				// angle reported by the sensor.
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if(rotation != m_LastRotation)
				{
					m_LastRotation = rotation;
					setDeviceOrientation(getResources().getConfiguration(),rotation);
				}
			}
		};

		//check if orientation listener can work here and enable
		if(orientationEventListener.canDetectOrientation()) {
			orientationEventListener.enable();
		}

		//create MES view
		m_View = new MesView(getApplication(), displayMetrics.widthPixels, x);
		m_View.setFocusable(true);
		m_View.setFocusableInTouchMode(true);
		setContentView(m_View);				

		//check if device is tablet
		m_isTablet = nativeIsTablet();

		m_iMM	   = (InputMethodManager)getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		m_EditText = new EditTextCursorWatcher(getApplication());
		m_EditText.m_activity = this;
		m_EditText.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI );
		m_EditText.setInputType(
				InputType.TYPE_CLASS_TEXT				//text
				|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD //visible password
				|InputType.TYPE_TEXT_FLAG_MULTI_LINE    //multi line
				);

		//focusable is a must
		m_EditText.setFocusable(true);
		m_EditText.setFocusableInTouchMode(true);
		m_EditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Text that the activity sets itself is not reported back to native code.
				if( m_disableTextListener )
					return;

				String text = m_EditText.getText().toString();
				int len     = text.length();
				int selStart    = Math.min(m_EditText.getSelectionStart(), m_EditText.getSelectionEnd());
				int selEnd      = Math.max(m_EditText.getSelectionStart(), m_EditText.getSelectionEnd());
				String prev     = text.substring(0, selStart);
				String selected = text.substring(selStart, selEnd);
				String next     = text.substring(selEnd, len);

				dispatchText(prev, selected, next);
			}
		});

		m_EditText.setBackgroundColor(Color.BLACK);
		// The field is added at one by one pixel so it can hold focus and receive IME input
		// without being visible.
		addContentView(m_EditText, new ViewGroup.LayoutParams(1, 1));

		//create instance
		m_NativeCallbackHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) {
				default:
					break;
				}

			}
		};

		// tablets keep the status bar visible
		if (m_isTablet) {
			// These constants are SYSTEM_UI values but are passed as window flags, so they act as
			// whatever window flags share their bit values.
			getWindow().addFlags(SYSTEM_UI_FLAG_IMMERSIVE);
			getWindow().clearFlags(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		//switch to corrext rotation
		setDeviceOrientation(getResources().getConfiguration(),getCurrentRotation());		

		// Create pending intent for wake up timer (wake up every 60 seconds)
		m_alarmPendingIntent = PendingIntent.getBroadcast(this, 0, 
				new Intent(this, mesWakeUpAlarmReceiver.class), 0);
		// Marked as started so that the first stopWakeUpTimer call in onResume cancels any alarm
		// already registered with this intent.
		m_wakeUpTimerStarted = true;

	}

	//onStart Lifecycle Event
	@Override
	protected void onStart() {

		//call super
		super.onStart();		
	}

	//onResume Lifecycle Event
	@Override
	protected void onResume() {
		
		Log.i("MES","mesActivity onResume()");
		
		// stop wake up
		stopWakeUpTimer();
		
		// call super
		super.onResume();

		// check wether cache directory has changed
		if( mesNativeAdapter.checkCacheDirChanged() ) {

			Log.i("MES","directories changed");
			mesNativeAdapter.cacheDirChanged();
		}

		// lock sensor if available
		if(m_IsSensorEnabled) {
			m_SensorManager.registerListener(this, m_RotationSensor, SensorManager.SENSOR_DELAY_GAME);
			lockOrientationChange();
		}

		//set correct orientation
		setDeviceOrientation(getResources().getConfiguration(),getCurrentRotation());
		onNativeResume();

		// check if we got started with a local notification
		byte[] extra = getIntent().getByteArrayExtra("extraData");
		if(extra != null) {
			getIntent().removeExtra("extraData");
			onNativeDidReceiveNotification(extra);
		}

		// start Tick Timer
		startTickTimer();
	}

	//onRestart Lifecycle Event
	@Override
	protected void onRestart() {

		Log.i("MES","mesActivity onRestart()");
		onNativeRestart();
		super.onRestart();
	}

	//onStop Lifecycle Event
	@Override
	protected void onStop() {

		Log.i("MES","mesActivity onStop()");
		super.onStop();
	}

	//newIntent Lifecycle Event
	@Override
	protected void onNewIntent(Intent intent) 
	{
		Log.i("MES","mesActivity onNewIntent()");

		Log.i("MES", "newIntent.getAction()");
		// The new intent only replaces the stored one. Its extraData is picked up in the next
		// onResume.
		setIntent(intent);
	}

	//onPause Lifecycle Event
	@Override
	protected void onPause() {

		stopTickTimer();

		Log.i("MES","mesActivity onPause()");

		// notify native side; the result decides whether the wake up timer is started
		boolean appClosedProcess = onNativePause();

		// disable sensor
		if(m_IsSensorEnabled) {
			m_SensorManager.unregisterListener(this);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		super.onPause();
		
		if( appClosedProcess ) {
			startWakeUpTimer();
		}
	}

	//onDestroy Lifecycle Event
	@Override
	protected void onDestroy() {

		Log.i("MES","mesActivity onDestroy()");
		onNativeDestroy();
		orientationEventListener.disable();
		super.onDestroy();
	}

	//low memory event
	@Override
	public void onLowMemory() {

		onNativeLowMemory();		
	}

	//onBackPressed
	@Override
	public void onBackPressed() {

		onNativeBackPressed();
	}

	//switch between layouts if device orientation has changed
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		int rotation = getCurrentRotation();

		Log.i("MES","Configuration change: Rotation: " + rotation );

		setDeviceOrientation(newConfig,rotation);		
	}

	// Timer that requests rendering at a fixed rate
	public class RenderTimer implements Runnable {

		// Max fps
		public int m_maxFps;
		protected int m_fps;
		protected double m_tickTime;
		public mesActivity m_activity;

		public RenderTimer( mesActivity activity, int maxFps ) {
			m_activity = activity;
			m_maxFps = maxFps;
			setFps(m_maxFps);
		}

		// Set the fps of the timer
		public void setFps(int fps) {

			// The requested fps is clamped to the maximum given at construction and never raised
			// above it.
			if (fps > m_maxFps) {
				m_fps = m_maxFps;
			} else {
				m_fps = fps;
			}

			// The tick length is in milliseconds. For example, 1000 / 30 gives about 33.3. A zero
			// fps would give an infinite tick.
			m_tickTime = 1000.0 / m_fps;

		}

		@Override
		public void run() {
			double pauseTime = 0;
			long lastTimePaint = System.currentTimeMillis();
			long lastTimePause = System.currentTimeMillis();
			long time;
			// Paces frames by carrying a running pause budget: each pass adds one tick and
			// subtracts the real time elapsed, so a slow frame shortens the next sleep. At 60 fps
			// a tick is about 16.67 ms, and at 30 fps it is about 33.3 ms.
			while( m_activity.m_renderingEnabled ) {
				time = System.currentTimeMillis();
				long elapsed = time - lastTimePause;
				if ( elapsed > 0 ) {
					pauseTime -= elapsed;
				}
				if ( pauseTime > 0 ) try {
					Thread.sleep( (int)pauseTime );
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				pauseTime += m_tickTime;

				// In low power mode at most one frame per second is rendered, and the passes in
				// between only process events.
				if( m_activity.onNativeIsLowPowerModeApplicable() ) {
					// perform a render one time per second
					if( (System.currentTimeMillis() - lastTimePaint) > 1000 ) {
						lastTimePaint = System.currentTimeMillis();
						m_activity.m_View.requestRender();
					} else {
						m_activity.onNativeRenderLessProcessEvents();
					}
				} else {
					// normal render
					m_activity.m_View.requestRender();
				}

				lastTimePause = time;
			}

		}

	}

	protected Thread m_tickThread;
	// Start tick timer
	protected void startTickTimer() {
		m_renderingEnabled = true;
		m_tickThread = new Thread(new RenderTimer(this, m_maxFps));
		m_tickThread.start();
	}

	// Stop tick timer
	protected void stopTickTimer() {
		// Clearing the flag ends the render loop, and join waits for the thread, so no render is
		// requested after the pause continues. startTickTimer must have run first, otherwise the
		// thread is null, and the catch swallows the resulting exception.
		m_renderingEnabled = false;
		try {
			m_tickThread.join();
		} catch( Exception e ) { }
	}

	private void setDeviceOrientation(Configuration config, int rotation) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		//screen is in landscape mode?
		boolean isLandscape = metrics.widthPixels > metrics.heightPixels;

		// Raw rotation values are remapped using whether the screen is currently wider than it is
		// tall. In landscape they map to 90 or 270, and in portrait they map to 0 or 180.
		if(rotation == Surface.ROTATION_0) {

			//seems here we cant rely on rotation anymore, need to recheck for landscape flag!
			onNativeOrientationChange(isLandscape ? Surface.ROTATION_270 : Surface.ROTATION_0);

		} else if(rotation == Surface.ROTATION_270) {

			//seems here we cant rely on rotation anymore, need to recheck for landscape flag!
			onNativeOrientationChange(isLandscape ? Surface.ROTATION_90 : Surface.ROTATION_0);

		} else if(rotation == Surface.ROTATION_180) { 

			//seems here we cant rely on rotation anymore, need to recheck for landscape flag!
			onNativeOrientationChange(isLandscape ? Surface.ROTATION_90 : Surface.ROTATION_180);

		} else if(rotation == Surface.ROTATION_90) {

			//seems here we cant rely on rotation anymore, need to recheck for landscape flag!				
			onNativeOrientationChange(isLandscape ? Surface.ROTATION_270 : Surface.ROTATION_180);
		}		
	}

	protected void determineDevice() {

		// get device UID
		m_DeviceUID = "android:" + android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		// get device name
		m_DeviceName = "Android: " + android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL
				+ "/" + android.os.Build.DEVICE;

		// get android device model
		m_DeviceModel = android.os.Build.MODEL;

		// get android os version
		m_DeviceOS = android.os.Build.VERSION.RELEASE;

		// get android language
		Locale locale = Locale.getDefault();
		m_Lang = locale.getLanguage();

		// report MED-TAB v.1 devices as such and limit them to 30 fps
		boolean calconAppInstalled 
			= isPackageInstalled(MED_TAB_CALCON_APP_PACKAGE_NAME, this);
		boolean medTabV1Model = android.os.Build.MODEL.equals(MED_TAB_V1_MODEL);
		boolean medTab = android.os.Build.MODEL.equals(MED_TAB_MODEL);

		// A MED-TAB model, or an rk3188 device that has the named package installed, is reported
		// as MED-TAB v.1 and capped at 30 fps. This has to run before the render timer is created,
		// because the timer reads m_maxFps.
		if( (calconAppInstalled && medTabV1Model) ||
				medTab ) {
			m_DeviceModel = MED_TAB_V1;
			m_maxFps = 30;
		}
	}
	
	protected boolean isPackageInstalled(String packagename, Context context) {
		    PackageManager pm = context.getPackageManager();
		    try {
		        // The package is treated as installed only when the lookup does not throw. Any
		        // exception counts as not installed.
		        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		        return true;
		    } catch (Exception e) {
		        return false;
		    }
	}

	/*
	 *  redirect methods
	 */

	public void showToastMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void onBackToHideKeyboard() {
		_closeKeyboard();
		onNativeKeyboardHidden();
	}

	public void showSystemBars(boolean enabled) {

		try {
			View decorView = getWindow().getDecorView();
			// setSystemUiVisibility is called through reflection, so a failure is only logged, and
			// the window flags below are still applied.
			Method setSystemUiVisibility
			= decorView.getClass().getMethod("setSystemUiVisibility",
					int.class);

			int HIDDEN_FLAGS = SYSTEM_UI_FLAG_IMMERSIVE_STICKY |SYSTEM_UI_FLAG_FULLSCREEN |SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			int VISIBLE_FLAGS = 0;
			int flags = enabled ? VISIBLE_FLAGS : HIDDEN_FLAGS;
			setSystemUiVisibility.invoke(
					decorView, flags);

		} catch (Exception e) {
			e.printStackTrace();

			Log.i("MES","Cannot access View to call setSystemUiVisibility");
		}
		
		if( !enabled ) {
			getWindow().addFlags(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().clearFlags(SYSTEM_UI_FLAG_IMMERSIVE);
		} else {
			getWindow().clearFlags(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().addFlags(SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	public void _openKeyboard(int keyboardType, String prevText, String selectedText, String nextText) {

		// Listeners are muted while the text and selection are rebuilt, so the intermediate states
		// are not sent to native code.
		m_disableTextListener = true;

		int cursorStart, cursorEnd;
		String text, tmp;

		// The selection covers the selected part inside prev + selected + next. For example, "ab",
		// "cd" and "e" give the text "abcde" with a selection of 2 to 4.
		cursorStart  = prevText.length(); 
		tmp          = prevText + selectedText;
		cursorEnd    = tmp.length();
		text         = tmp + nextText;

		//clear edit text
		m_EditText.getText().clear();

		//set input text
		m_EditText.setText(text);
		m_EditText.requestFocusFromTouch();

		// set inputtype based on type parameter
		switch( keyboardType ) {
		case 0 :
			m_EditText.setInputType(
					InputType.TYPE_CLASS_TEXT				//text
					|InputType.TYPE_TEXT_FLAG_MULTI_LINE    //multi line
					);
			break;
		case 1:
		case 2:
			m_EditText.setInputType(InputType.TYPE_CLASS_TEXT
					|InputType.TYPE_TEXT_VARIATION_PASSWORD
					);
			break;
		case 3:
			m_EditText.setInputType(InputType.TYPE_CLASS_NUMBER
					|InputType.TYPE_NUMBER_FLAG_SIGNED
					|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		case 4:
			m_EditText.setInputType(InputType.TYPE_CLASS_TEXT
					|InputType.TYPE_TEXT_VARIATION_URI);
			break;
		case 5:
			m_EditText.setInputType(InputType.TYPE_CLASS_TEXT
					|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		case 6:
			m_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case 7:
			m_EditText.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case 8:
		default:
			m_EditText.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		}

		//set selection
		m_EditText.setSelection(cursorStart, cursorEnd);

		//show the keyboard
		m_iMM.showSoftInput(m_EditText, InputMethodManager.SHOW_FORCED);
		
		//show system bars while the keyboard is open
		if( !m_isTablet ) {			
			getWindow().addFlags(SYSTEM_UI_FLAG_IMMERSIVE);
			getWindow().clearFlags(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		//register keyboard height
		m_KeyboardOpenViewHeight = m_View.getHeight();

		//mark keyboard as open
		isKeyboardEnabled   = true;

		m_disableTextListener = false;
	}

	public void _closeKeyboard() {

		m_disableTextListener = true;

		isKeyboardEnabled   = false;
		m_View.turn = false; 

		m_EditText.getText().clear();
		m_EditText.clearFocus();
		m_iMM.hideSoftInputFromWindow(m_EditText.getWindowToken(), 0);

		//hide system bars now
		if( !m_isTablet ) {
			getWindow().addFlags(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().clearFlags(SYSTEM_UI_FLAG_IMMERSIVE);
		}

		m_disableTextListener = false;
	}

	public void _sendFeedbackMail(String to, String subject, String message) {

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(emailIntent, subject));
	}

	public void _openBrowser(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	public void _switchRotationMatrix(int useMes)
	{
		// A value of 1 turns on rotation sensor updates and locks the current orientation. Any
		// other value stops the sensor and hands orientation back to the system.
		if(useMes == 1 )
		{
			m_SensorManager.registerListener(this,m_RotationSensor,SensorManager.SENSOR_DELAY_GAME);
			m_IsSensorEnabled = true;
			lockOrientationChange();
		}
		else
		{
			m_SensorManager.unregisterListener(this);
			m_IsSensorEnabled = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	public void _setIdleTimer(int disableTimer) {

		// A value of 1 lets the screen turn off. Any other value keeps it on while the view is
		// shown.
		if( disableTimer == 1 ) {
			m_View.setKeepScreenOn(false);
		} else {
			m_View.setKeepScreenOn(true);
		}		
	}

	public int getCurrentRotation() {

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		//use deprecated getOrientation()
		return display.getOrientation();
	}

	public void lockOrientationChange() {

		int rotation = getCurrentRotation();

		// This locks to the current orientation using the reported rotation. Combinations not
		// covered here leave the requested orientation unchanged.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			if(rotation == Surface.ROTATION_0)  {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (rotation == Surface.ROTATION_180) { 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}

		} else {

			if(rotation == Surface.ROTATION_90) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if (rotation == Surface.ROTATION_270) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}	
		}
	}

	//sensor changed
	@Override
	public void  onAccuracyChanged (Sensor sensor, int accuracy)
	{
		Log.i("MES","Sensor accuracy change");
	}

	private int m_LastRotation = Surface.ROTATION_0;
	@Override
	public void  onSensorChanged (SensorEvent event)
	{
		// The rotation matrix array is static and reused on every event. Nine floats give a 3x3
		// matrix, and that is the length passed to native code.
		SensorManager.getRotationMatrixFromVector(m_RotationMatrix, event.values);

		processRotationMatrix(m_RotationMatrix, m_RotationMatrix.length);
	}	

	public void _alertSound() {

		//try to play alert sound
		try {			
			// Failure to play is ignored, including a null ringtone.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();

		} catch (Exception e) {}
	}

	/**
	 * Starts the wake up timer
	 */
	public void startWakeUpTimer() {

		// do not start the timer again if it is already running
		if( !m_wakeUpTimerStarted  ) {
			AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

			// start timer, repeating every 60 seconds
			manager.setRepeating(
					AlarmManager.RTC_WAKEUP, 
					System.currentTimeMillis() + 1000, 
					60000L, 
					m_alarmPendingIntent);
			
			m_wakeUpTimerStarted = true;
			Log.i("MES","mesActivity wakeUpTimer started");
		}
	}

	/**
	 * Stops the wake up timer
	 */
	public void stopWakeUpTimer() {

		// check if the wake up timer is
		// already stopped. In this case the timer
		// must not be stopped again.
		if( m_wakeUpTimerStarted ) {
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(m_alarmPendingIntent);

			m_wakeUpTimerStarted = false;
		}
	}

	/*
	 * all here native methods
	 */

	public native void handleIncomingPhoneCall();

	//resize MES within Intent
	public static native void resize(int w, int h);

	//associate jni
	public static native void associateStart();
	public static native void associateEnd();

	//receive sensor data
	public native void processRotationMatrix(float[] matrix, int size);

	//pass events
	public static native void dispatchTouchEvent(int action, float x, float y, int index);

	//pass camera data
	public static native void sendCameraFrame(int orientation, int width, int height, byte[] data, int[] cameraDetails, int dataSize);

	//callbacks
	public native void dispatchText(String prev, String selected, String next);
	public native void dispatchSelection(String prev, String selected, String next);

	//set paths
	public native void setMesDirectories(String resourcePath, String resourceDebugPath);

	//native lifecycle callbacks
	public native boolean onNativePause();
	public native void onNativeResume();
	public native void onNativeRestart();
	public native void onNativeDestroy();
	public native void onNativeHandleUrl(String url);

	//events
	public native void onNativeBackPressed();
	public native void onNativeLowMemory();
	public native void onNativeOrientationChange(int rotation);
	public native void onNativeKeyboardHidden();
	
	// Low power mode
	public native boolean onNativeIsLowPowerModeApplicable();
	public native void onNativeRenderLessProcessEvents();
	public native void onNativeDisableLowPowerModeShortly();
	
	//force rendering
	public native void onNativeEnableForceRender();

	//tablet?
	public native boolean nativeIsTablet();
	
	//Events from push notifications
	public native void onNativeDidReceiveNotification( byte[] data );
	
	//get translation
	public native String getTranslation(String key);
		
	//main view instance
	public MesView m_View;

	//Hidden EditText
	public EditTextCursorWatcher m_EditText;

	//InputMethodManager m_iMM
	public InputMethodManager m_iMM;

	//nativeAdapter for Android
	public mesNativeAdapter m_nativeAdapter;
	
}
