/*
 * Connects a native engine to Android. It declares native entry points and gives the native side
 * Java methods for fonts, storage, connectivity, lock-screen state, notifications, camera and
 * sound. One shared adapter is built by create(), which caches device settings in
 * SharedPreferences, or by createFromPreferences(), which sets up the storage directories and
 * reads those settings back. Each of them calls onNativeCreate once. The on...Callback-style
 * methods can be called from any thread; they only post a Message to m_NativeCallbackHandler,
 * whose switch then calls mesActivity or the system. Glyphs are drawn by searching for the text
 * size whose "x" and "A" heights best match the requested pixel sizes, and each answer is cached
 * per size pair.
 */
package org.lorvetro;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import de.cyvadex.portray.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Code should get the adapter from create or createFromPreferences, which keep one shared instance
 * in m_instance. The helper classes below are inner (non-static) classes, so building one needs an
 * adapter instance, as getFont and the callbacks have.
 */
public class mesNativeAdapter {
	
	/*
	 * FontCache class and related functions
	 */
    class FontCacheDesc {
		/**
		 * x and y are the wanted pixel heights of a lowercase "x" and a capital "A" as used by
		 * getFont; equal pairs must map to the same fontCache entry.
		 */
		public int x, y;
		@Override
		public boolean equals(Object other) {
			// Every key of fontCache is a FontCacheDesc, so this cast holds for lookups in that
			// map.
			FontCacheDesc otherDesc = (FontCacheDesc)other;
			return (otherDesc.x == x && otherDesc.y == y);
		}

		@Override
		public int hashCode() {
			// The separator keeps pairs apart that would otherwise hash alike: (1,23) gives "1:23"
			// and (12,3) gives "12:3".
			return (x + ":" + y).hashCode();
		}
	}
	class FontCache {
		/**
		 * base is the font ascent rounded up to a whole pixel and correction is the rounding
		 * added; for example ascent 11.3 gives base 12 and correction 0.7.
		 */
		public float base, correction;
		/**
		 * typeface indexes the static typeface array, and size is the text size chosen by the
		 * search in getFont.
		 */
		public int typeface;
		public float size;
	}

	public static native void onNativeRender();    
	public static native void onNativeDisableBackgroundMode();
	public native void onNativeCreate(int dpi, float displaySize, String mDeviceUid, String deviceName, String deviceModel, String sOS, String sLanguage, int mDisplayWidth, int mDisplayHeight, boolean useSavedSettings);
	public native void onNativeBackgroundTick();
	public static native void onNativeCacheDirectoryChanged();
	/**
	 * initializeMesFolders and cacheDirChanged call this to pass the current internal and external
	 * paths to the native side.
	 */
	public static native void onNativeSetMesDirectories(String internal, String external);
	public static native void onNativeSetMesLegacyCacheDirectory(String external);
	
	/**
	 * Carries the text before, inside and after the selection in the obj field of an OPEN_KEYBOARD
	 * message.
	 */
	class TextWithSelection {
		public String m_prevText, m_selectedText, m_nextText;
	}
	/**
	 * Carries the three SEND_FEEDBACK strings from onSendNativeFeedbackCallback to the handler.
	 */
	class FeedbackEmail
	{
		public String m_recipient;
		public String m_subject;
		public String m_message;
	}	
	
    /**
     * create() writes the device settings under these keys through writePreferences, and
     * createFromPreferences() reads them back.
     */
    public static final String SHAREDPREFERENCES_FILEKEY = "org.lorvetro.mRay.sharedPrefs";
    public static final String DPI = "DPI";
    public static final String DISPLAYSIZE = "DISPLAYSIZE";
    public static final String DEVICEUID = "DEVICEUID";    
    public static final String DEVICENAME = "DEVICENAME";
    public static final String DEVICEMODEL = "DEVICEMODEL";
    public static final String DEVICEOS = "DEVICEOS";
    public static final String LANGUAGE = "LANGUAGE";
    public static final String WIDTHPIXELS = "WIDTHPIXELS";
    public static final String HEIGHTPIXELS = "HEIGHTPIXELS";
    
	/**
	 * Set by initializeMesFolders. cacheDirChanged replaces the external one, and
	 * checkCacheDirChanged compares against it, so it must run only after initialization or it
	 * reads null.
	 */
	public static String g_mesInternalPath;
	public static String g_mesExternalPath;
	
    /**
     * This is the only list of typefaces that getFont searches; with one entry, FontCache.typeface
     * is always 0.
     */
    static Typeface typeface [] = { Typeface.SANS_SERIF };
    
    //mesAndroidCamera
    private static mesAndroidCamera m_camera;
    //SystemSound
    private static MediaActionSound m_sound;
    /**
     * Set by create() or filled lazily by getContext(), and shared by all static helpers.
     */
    public static Context m_context;
    private static mesNativeAdapter m_instance;
    
    /**
     * Values for Message.what that the callback methods post and handleMessage switches on.
     */
    public static final int OPEN_KEYBOARD = 0;
    public static final int CLOSE_KEYBOARD = 1;
    public static final int OPEN_BROWSER = 2;
    public static final int SEND_FEEDBACK = 3;
    public static final int ENABLE_ROTATION = 4;
    public static final int SET_IDLE_TIMER = 5;
    public static final int RELEASE_WAKELOCK = 6;
    public static final int SHOW_MESSAGE = 7;
    public static final int ALERT_SOUND = 8;
    public static final int SHOW_SYSTEM_BARS = 9;
    public static final int HIDE_SYSTEM_BARS = 10;
    public static final int DISABLE_TIMER = 11;
    public static final int MOVE_TO_BACK = 12;

    public static final int NONE_OR_SLIDER = 0;
    public static final int PATTERN = 0;
    public static final int FACE_WITH_PATTERN = 3;
    public static final int FACE_WITH_PIN = 4;
    public static final int PIN = 11;
    public static final int PASSWORD_ALPHABETIC = 12;
    public static final int PASSWORD_ALPHANUMERIC = 13;
    public static final int SOMETHING_ELSE = 0;
    public static final int FACE_WITH_SOMETHING_ELSE = 9;
    
    /**
     * Made lazily by acquireWakelock and freed on the handler thread when a RELEASE_WAKELOCK
     * message arrives.
     */
    public PowerManager.WakeLock m_wakelock;
    
    private static final String PASSWORD_TYPE_KEY =  "lockscreen.password_type";

    
    /**
     * A fixed ID, so each notification posted by onLocalOSNotification replaces the one shown
     * before it.
     */
    private static final int NOTIFY_ME_ID = 424242;
    
    /**
     * Returns null until create or createFromPreferences has run once.
     */
    public static mesNativeAdapter getInstance()
    { 
    	return m_instance;
    }
    
    /**
     * Tries the cached context first, then the activity, then the application. The first non-null
     * one is cached, so later calls skip the lookups; null is returned only when all three are
     * missing.
     */
    public static Context getContext()
    {
    	if (m_context == null)
    	{
    		m_context = mesActivity.getContext(); 
    		if(m_context == null){    			
    			m_context = mRayApplication.getAppContext();    			
    			if(m_context == null){
    				 Log.i("MES","mesNativeAdapter cannot get app context -- !!!");
    				return null;
    			}    			
    		}    			
    	}
    	return m_context;    	   	
    }
    
    /**
     * Only the first call builds the instance, stores the context, saves the settings and starts
     * the native side. Later calls ignore every argument and return the instance already there.
     */
    public static mesNativeAdapter create(Context context, int dpi, float displaySize, String mDeviceUid, String deviceName, String deviceModel, String sOS, String sLanguage, int mDisplayWidth, int mDisplayHeight, boolean useSavedSettings)
    {
        if(m_instance == null)
        {
            m_instance = new mesNativeAdapter();
            m_context = context;
                
            // Saving before onNativeCreate means a later start through createFromPreferences can
            // pass the same values again.
            writePreferences(context, dpi, displaySize, mDeviceUid, deviceName, deviceModel, sOS, sLanguage, mDisplayWidth, mDisplayHeight);
            /**
             * the device settings are cached in the shared preferences, so that createFromPreferences()
             * can pass them to the native code later on.
             * @param useSavedSettings tells the native code whether to use the cached settings
             * */
            m_instance.onNativeCreate(dpi, displaySize, mDeviceUid, deviceName, deviceModel, sOS, sLanguage, mDisplayWidth, mDisplayHeight, useSavedSettings);
        }
        // MediaActionSound needs API level 16. The shutter click is preloaded here so the first
        // systemSound call can play it, and systemSound uses the same version check.
        if (Build.VERSION.SDK_INT >= 16) {
            if (m_sound == null){
                m_sound = new MediaActionSound();
                m_sound.load(MediaActionSound.SHUTTER_CLICK);
            }
        }
        
        return mesNativeAdapter.getInstance();
    }
    
    /**
     * Mode 0 is a private preferences file. commit() writes synchronously, so the values are on
     * disk before create() goes on to onNativeCreate.
     */
    public static void writePreferences(Context context, int dpi, float displaySize, String mDeviceUid, String deviceName, String deviceModel, String sOS, String sLanguage, int mDisplayWidth, int mDisplayHeight)
    {
    	SharedPreferences.Editor prefs_editor = context.getSharedPreferences(SHAREDPREFERENCES_FILEKEY, 0).edit();
    	prefs_editor.putInt(DPI, dpi);
    	prefs_editor.putFloat(DISPLAYSIZE, displaySize);
    	prefs_editor.putString(DEVICEUID, mDeviceUid);
    	prefs_editor.putString(DEVICENAME, deviceName);
    	prefs_editor.putString(DEVICEMODEL, deviceModel);
    	prefs_editor.putString(DEVICEOS, sOS);
    	prefs_editor.putString(LANGUAGE, sLanguage);
    	prefs_editor.putInt(WIDTHPIXELS, mDisplayWidth);
    	prefs_editor.putInt(HEIGHTPIXELS, mDisplayHeight);
    	prefs_editor.commit();
    }
    
    /**
     * creates the adapter using the cached preference settings
     * @return
     */
    public static mesNativeAdapter createFromPreferences()
    {
        // Unlike create(), this path needs getContext() to resolve a context. If the preferences
        // were never written, the native side gets 0 and empty strings for every setting.
        if(m_instance == null)
        {
            m_instance = new mesNativeAdapter();
            
            // Runs before onNativeCreate, so the native side has both directory paths before it
            // starts; it also installs the bundled resources if needed.
            initializeMesFolders();
            
            SharedPreferences prefs = getContext().getSharedPreferences(SHAREDPREFERENCES_FILEKEY, 0);
            int dpi = prefs.getInt(DPI, 0);
            float displaySize = prefs.getFloat(DISPLAYSIZE, 0);
            String mDeviceUid = prefs.getString(DEVICEUID, "");
            String deviceName = prefs.getString(DEVICENAME, "");
            String deviceModel = prefs.getString(DEVICEMODEL, "");
            String sOS = prefs.getString(DEVICEOS, "");
            String sLanguage = prefs.getString(LANGUAGE, "");
            int mDisplayWidth = prefs.getInt(WIDTHPIXELS, 0);
            int mDisplayHeight = prefs.getInt(HEIGHTPIXELS, 0);
                    
            // useSavedSettings is always true here because the values come from the cache.
            m_instance.onNativeCreate(dpi, displaySize, mDeviceUid, deviceName, deviceModel, sOS, sLanguage, mDisplayWidth, mDisplayHeight, true);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            if (m_sound == null){
                m_sound = new MediaActionSound();
                m_sound.load(MediaActionSound.SHUTTER_CLICK);
            }
        }
        return mesNativeAdapter.getInstance();
    }
    
    private void _releaseWakelock()
    {
    	// The isHeld check avoids the exception that release() throws on a wake lock that is not
    	// held, so RELEASE_WAKELOCK can arrive more than once.
    	if ((m_wakelock != null) && (m_wakelock.isHeld()))
    		m_wakelock.release();
    }
        
    // Handler for the messages (thus the handling is always in the UI thread)
    public Handler m_NativeCallbackHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// Every case that calls mesActivity first checks that an activity instance exists and
    		// drops the message otherwise. RELEASE_WAKELOCK and MOVE_TO_BACK need no activity.
    		switch(msg.what)
    		{
    		case OPEN_KEYBOARD:
    		    if(mesActivity.getInstance() != null)
    		    {
                    // arg1 holds the keyboard type passed to onOpenKeyboardNativeCallback.
                    mesActivity.getInstance()._openKeyboard(msg.arg1, ((TextWithSelection)msg.obj).m_prevText, ((TextWithSelection)msg.obj).m_selectedText, ((TextWithSelection)msg.obj).m_nextText);
    		    }
    			break;

    		case CLOSE_KEYBOARD:
    			if(mesActivity.getInstance() != null)
    			    mesActivity.getInstance()._closeKeyboard();         
    			break;

    		case OPEN_BROWSER:
    			if(mesActivity.getInstance() != null)
    			    mesActivity.getInstance()._openBrowser((String)msg.obj);
    			break;

    		case SEND_FEEDBACK:
    			if(mesActivity.getInstance() != null)
    			    mesActivity.getInstance()._sendFeedbackMail(((FeedbackEmail)msg.obj).m_recipient,
    					((FeedbackEmail)msg.obj).m_subject,
    					((FeedbackEmail)msg.obj).m_message);
    			break;

    		case ENABLE_ROTATION:
    			if(mesActivity.getInstance() != null)
    			    mesActivity.getInstance()._switchRotationMatrix(msg.arg1);
    			break;

    		case SET_IDLE_TIMER:
    			if(mesActivity.getInstance() != null)
    			    mesActivity.getInstance()._setIdleTimer(msg.arg1);
    			break;

    		case RELEASE_WAKELOCK:
    		    _releaseWakelock();
    			break;

    		case ALERT_SOUND:
    		    if(mesActivity.getInstance() != null)
    		        mesActivity.getInstance()._alertSound();
    			break;
            
            case SHOW_SYSTEM_BARS:
                if(mesActivity.getInstance() != null)
                    mesActivity.getInstance().showSystemBars(true);
               break;

            case HIDE_SYSTEM_BARS:
                if(mesActivity.getInstance() != null)
                    mesActivity.getInstance().showSystemBars(false);
               break;
            
            case DISABLE_TIMER:
                if(mesActivity.getInstance() != null)
                    mesActivity.getInstance().stopWakeUpTimer();
               break;
            case MOVE_TO_BACK:
            	// move to background by bringing up the home screen
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					// NEW_TASK is needed because the home intent is started from the application
					// context, not from an activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mRayApplication.getAppContext().startActivity(i);               
              break;
    		}
    	}
    };
    
    
    /**
     * Returns the free bytes on primary external storage as available blocks times block size, for
     * example 1000 × 4096 = 4,096,000. Both factors are long, so the product does not overflow int
     * range. It returns -1 if StatFs fails.
     */
    public long onFreeDiskSpace() {
		long freeSpace = -1; 
		try { 
		    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath()); 
		    @SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize(); 
		    @SuppressWarnings("deprecation")
			long availableBlocks = stat.getAvailableBlocks(); 
		    freeSpace = availableBlocks * blockSize; 
		} catch (Exception e) { 
		    e.printStackTrace(); 
		} 
		return freeSpace;
	}

	/**
	 * Returns the squared error between the rendered heights of "x" and "A" at this size and the
	 * targets. For example, heights 9 and 13 against x=10 and y=13 give (9-10)² + 0² = 1.
	 */
	public float getFontDistance(int x, int y, Typeface tf, float desired_px_size) {
		Paint text_paint = new Paint();
		text_paint.setTypeface(tf);
		text_paint.setTextAlign(Paint.Align.LEFT);
		text_paint.setTextSize(desired_px_size);
		text_paint.setAntiAlias(true);

		Rect bounds = new Rect();
		text_paint.getTextBounds("x", 0, 1, bounds);
		float bounds_height = bounds.height();
		Rect cap_bounds = new Rect();
		text_paint.getTextBounds("A", 0, 1, cap_bounds);
		float cap_bounds_height = cap_bounds.height();

		float ax = (bounds_height - x);
		float ay = (cap_bounds_height - y);
		return (ax * ax) + (ay * ay);
	}
	
	private Map<FontCacheDesc,FontCache> fontCache = new HashMap<FontCacheDesc,FontCache>();
	
	/**
	 * A cache hit returns at once. Otherwise every typeface is tried at 960 sizes from 4 up to
	 * just under 64 in 1/16 steps. The strict "<" keeps the first best size, so on a tie the
	 * smaller size wins, and the result is cached under the (x, y) pair.
	 */
	public FontCache getFont(int x, int y)
	{
	    FontCache result = null;
	    FontCacheDesc key = new FontCacheDesc();
	    key.x = x;
	    key.y = y;
	    if( (result=fontCache.get(key)) != null ) return result;
	    
		int best_font = -1;
		float best_size = 0.0f;
		float dist = Float.MAX_VALUE;
		for (int i = 0; i < typeface.length; ++i) {
			// 0.0625 is exact in binary floating point, so adding it repeatedly reaches each 1/16
			// step with no drift.
			for (float point_size = 4.0f; point_size < 64.0f; point_size += 0.0625f) {
				float d = getFontDistance(x, y, typeface[i], point_size);
				if (d < dist) {
					best_font = i;
					best_size = point_size;
					dist = d;
				}
			}
		}		
		// best_font stays -1 only when no distance was compared, as with an empty typeface array;
		// callers treat null as no font.
		if (best_font == -1) return null;

		Paint text_paint = new Paint();
		text_paint.setTypeface(typeface[best_font]);
		text_paint.setTextAlign(Paint.Align.LEFT);
		text_paint.setTextSize(best_size);
		text_paint.setAntiAlias(true);
		Paint.FontMetrics metrics = text_paint.getFontMetrics();

		// Ascent is negative because it lies above the baseline, so it is negated to get the pixel
		// distance from the top to the baseline.
		float base = -metrics.ascent;
		result = new FontCache();
		result.typeface = best_font;
		result.base = (float) Math.ceil(base);
		result.correction = result.base - base;
		result.size = best_size;		
        fontCache.put(key, result);
		return result;
	}

	public float getGlyphBase(int x, int y)
	{
	    FontCache f = getFont(x, y);
	    // Returns 0 when no font could be chosen, so callers get a neutral baseline instead of
	    // null.
	    return null == f ? 0.0f : f.base;
	}

	public Bitmap getGlyphBitmap(int x, int y, int cp)
	{
	    // cp is a Unicode code point, and negatives give null. Character.toChars throws for values
	    // above 0x10FFFF.
	    if (cp < 0) return null;

	    FontCache f = getFont(x, y);
		if (null == f) return null;

		Paint text_paint = new Paint();
		text_paint.setTypeface(typeface[f.typeface]);
		text_paint.setTextAlign(Paint.Align.LEFT);
		text_paint.setTextSize(f.size);
		text_paint.setColor(0xFFFFFFFF);
		text_paint.setAntiAlias(true);

		// Code points above the Basic Multilingual Plane become a surrogate pair, so s may be two
		// chars long.
		String s = new String(Character.toChars(cp));

		Rect bounds = new Rect();
		text_paint.getTextBounds(s, 0, s.length(), bounds);
		// Width comes from the advance width rather than the ink bounds, so spacing between glyphs
		// is kept.
		int width = (int) Math.ceil(text_paint.measureText(s));
		// lift is the larger of the glyph's rise and the font ascent. For example, bounds.top -12
		// and ascent -11.3 give lift 12; with bounds.bottom 3 the height is 15.
		float lift = Math.max(-bounds.top, -text_paint.ascent());
		int height = bounds.bottom + (int) Math.ceil(lift);

		// Glyphs with no ink, such as a space, can measure 0. createBitmap rejects zero sizes, so
		// both are raised to at least 1.
		if (width < 1) width = 1;
		if (height < 1) height = 1;
		
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Adding correction moves the baseline to the rounded base that getGlyphBase reports when
		// lift equals the ascent: 11.3 + 0.7 = 12.
		canvas.drawText(s, 0, lift + f.correction, text_paint);
		return result;
	}
    
    /**
     * Returns 1 only when a mobile network is connected and no Wi-Fi network is. It returns 0 in
     * every other case, including when the lookup throws.
     */
    public int onQueryMobileConnectionLine() {
    	boolean WiFi = false;
    	boolean Mobile = false;
    	try {
    		ConnectivityManager cn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    		for(NetworkInfo info: cn.getAllNetworkInfo()){
    			if ( info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected() )
    				WiFi = true;
    			if ( info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected() )
    				Mobile = true;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return WiFi == false && Mobile == true ? 1 : 0;
    }
	
	/**
	 * Creates the partial wake lock once, which keeps the CPU running with the screen off.
	 * Acquiring only when not held keeps at most one hold, so one release frees it.
	 */
	public void acquireWakelock(Context context)
	{
		if (m_wakelock == null)
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			m_wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		}
		if (!m_wakelock.isHeld())
			m_wakelock.acquire();
	}
	
	/**
	 * Starts from the "mes" folder under the primary external files directory. On platforms that
	 * have getExternalFilesDirs, found by reflection, it takes the last volume in the array
	 * instead and logs every entry.
	 */
	public static File getExternalFilesDirectory() {

		File dir = new File(mesNativeAdapter.getContext().getExternalFilesDir(null), "mes");

		try {
			// getMethod throws NoSuchMethodException where the method does not exist; the catch
			// below then returns the default folder.
			Method method = Context.class.getMethod("getExternalFilesDirs",  new Class[] {String.class } );
			if ( method != null ) {
				File[] dirs = (File[])method.invoke(mesNativeAdapter.getContext(), new Object[]{ null });
				// TODO: maybe other strategy to determine external cache dir
				dir = dirs[ dirs.length-1];
				for ( int i=0; i<dirs.length; i++)	
					Log.i("MES", "" + (dirs[i]!=null ? dirs[i].getPath():"File = null!"));
				// An array entry is null when that volume is not available, so the primary "mes"
				// folder is used instead.
				if ( dir==null ) {
					Log.i("MES", "defaulting to internal dir");
					dir = new File(mesNativeAdapter.getContext().getExternalFilesDir(null), "mes");
				}
			}
			return dir;
		}
		// if we can't get to external storage, then default to internal storage
		catch (Exception e) { Log.i("MES", "defaulting to internal dir");}
		return dir;

	}
	
	public static boolean checkCacheDirChanged() {
		File possConfiguredDir = mesNativeAdapter.getExternalFilesDirectory();
		// A fresh lookup is compared with the path stored by initializeMesFolders, so a volume
		// that was added or removed since then shows up as a change.
		if ( !g_mesExternalPath.equals(possConfiguredDir.getPath()))
				return true;
		return false;
	}
	
	public static void initializeMesFolders()
	{
		// Records both paths, passes them to the native side, creates the cache, resource and app
		// folders, and then reinstalls the bundled resources when their hash no longer matches.
		File internal_dir = new File(getContext().getFilesDir(), "mes");
		File external_dir = mesNativeAdapter.getExternalFilesDirectory();
		g_mesInternalPath = internal_dir.getPath();
		g_mesExternalPath = external_dir.getPath();
		File indexmaphashfile = new File(getContext().getFilesDir(), "mes" + "/resource/res-core/index.map.hash");
	    onNativeSetMesDirectories(g_mesInternalPath, g_mesExternalPath);
	    
	    // The legacy cache is always on the primary external volume, whatever volume
	    // getExternalFilesDirectory picked.
	    onNativeSetMesLegacyCacheDirectory(new File(mesNativeAdapter.getContext().getExternalFilesDir(null), "mes").getPath() + "/cache");
		
		
		final File cache_dir = new File(g_mesExternalPath + "/cache");
		if ( !cache_dir.exists() )
			cache_dir.mkdirs();
		final File resource_dir = new File(g_mesInternalPath + "/resource");
		if ( !resource_dir.exists() )
			resource_dir.mkdirs();		
		final File app_dir = new File(g_mesInternalPath + "/app");
		if ( !app_dir.exists() )
			app_dir.mkdirs();		
		
		Log.i("MES", "External dir:");
		Log.i("MES", g_mesExternalPath);
		Log.i("MES", "Internal dir:");
		Log.i("MES", g_mesInternalPath);
		Log.i("MES", "cache dir:");
		Log.i("MES", cache_dir.getAbsolutePath());
		Log.i("MES", "resource dir:");
		Log.i("MES", resource_dir.getAbsolutePath());
		Log.i("MES", "app dir:");
		Log.i("MES", app_dir.getAbsolutePath());		
		
		AssetManager assetManager = getContext().getResources().getAssets();
		InputStream a = null, b = null;
		try {
			a = assetManager.open("resource" + "/res-core/index.map.hash");
			// b stays null when no installed hash file exists. The "||" below then short-circuits,
			// so areIndexMapFileHashesEqual never gets a null stream.
			if(indexmaphashfile.exists()){
				b = new FileInputStream(indexmaphashfile);
			}
			// reinstall the resources when the installed index map hash is missing or differs
				if(!indexmaphashfile.exists() ||
						 !areIndexMapFileHashesEqual(a, b)){
					String resourcePath = resource_dir.getCanonicalPath();
					Log.i("MES", "deleting old resources from " + resourcePath);
					// Only direct children are removed. File.delete fails on a non-empty
					// subdirectory, so nested files are left in place.
					deleteFilesInDirectory(resource_dir);
					resourcePath = resource_dir.getCanonicalPath();
					Log.i("MES", "installing resources to " + resourcePath);						
					// index.map lists the files to copy. Its failure to open, or any error before
					// it, is caught below, logged and not rethrown, so startup goes on.
					installAssetsByIndexMap(assetManager, resourcePath);
					Log.i("MES", "installed resources");						
				}
		} catch (Exception e) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			Log.i("MES", writer.toString());
		} finally {
			// The streams may already be closed by areIndexMapFileHashesEqual; closing them again
			// here is wrapped so it cannot throw.
			if (a != null) try { a.close(); } catch (Exception e) { }
			if (b != null) try { b.close(); } catch (Exception e) { }
		}										
	}
	
	public static void cacheDirChanged() {
		// Only the external path is looked up again. The internal path from initialization is sent
		// with it, and then the native side is told to reload its cache location.
		g_mesExternalPath = getExternalFilesDirectory().getPath();
		onNativeSetMesDirectories(g_mesInternalPath, g_mesExternalPath);
	
		onNativeCacheDirectoryChanged();
	}	
	private static void deleteFilesInDirectory(File path) {
		if( path.isDirectory() )
		{
			for(File child:path.listFiles())
				child.delete();
		}
	}
	
	/**
	 * Compares only the first line of each stream. It returns false if reading fails, or if the
	 * packaged file is empty, because readLine then returns null and equals throws, which is
	 * caught.
	 */
	private static boolean areIndexMapFileHashesEqual(InputStream a, InputStream b)
	{
		BufferedReader arf = new BufferedReader(new InputStreamReader(a));
		BufferedReader brf = new BufferedReader(new InputStreamReader(b));

        
		try
        {
			String packagedHash = arf.readLine();
			String installedHash = brf.readLine();			
			return packagedHash.equals(installedHash);
        }
        catch(Exception e)
        {
        	StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			Log.i("MES", writer.toString());
        } finally {
        	// Closing the readers also closes the wrapped streams a and b.
        	if (arf != null) try { arf.close(); } catch (Exception e) { }
			if (brf != null) try { brf.close(); } catch (Exception e) { }
        }
        
		return false;
	}
	
	private static void fastChannelCopy(final InputStream resource, final OutputStream file) throws IOException {
		final ReadableByteChannel src = Channels.newChannel(resource);
		final WritableByteChannel dest = Channels.newChannel(file);
		try {
			// compact() keeps any bytes a partial write left in the buffer for the next pass.
			// After end of input, the final flip and loop write whatever is still buffered.
			ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 1024);
			while (src.read(buffer) != -1) {
				buffer.flip();
				dest.write(buffer);
				buffer.compact();
			}
			buffer.flip();
			while (buffer.hasRemaining()) {
				dest.write(buffer);
			}
		} finally {
			// Closing the channels also closes the underlying input and output streams.
			if (src != null) try { src.close(); } catch (Exception e) { }
			if (dest != null) try { dest.close(); } catch (Exception e) { }
		}
	}	
	
	private static void installAssetsByIndexMap(AssetManager assetManager, String resource_dir_str) throws IOException {
		InputStream assets = null;
		BufferedReader idxreader = null;
				
		try {
			// Each line of index.map is a path relative to the asset folder "resource". It is
			// copied to the same relative path under the resource directory, and missing parent
			// folders are created first.
			assets = assetManager.open("resource" + "/res-core/index.map");
			idxreader = new BufferedReader(new InputStreamReader(assets) );
			
			String line_read = "";
			while ((line_read = idxreader.readLine()) != null) {
				InputStream resource = null;
				OutputStream file = null;
				try
                {
					File to_create_file = new File ( resource_dir_str + "/" + line_read );
					to_create_file.getParentFile().mkdirs();	    			
	    			
			    	Log.i("MES", "copy '"+line_read+"' to '"+resource_dir_str+ "/" +line_read+"'");

					resource = assetManager.open("resource" + "/" + line_read);
					
					file = new FileOutputStream(to_create_file);
					fastChannelCopy(resource, file);
                } catch(Exception e)
                {
                	StringWriter writer = new StringWriter();
    				e.printStackTrace(new PrintWriter(writer));
    				Log.i("MES", writer.toString());
                }
                finally
                {
                	if (resource != null) try { resource.close(); } catch (Exception e) { }
    				if (file != null) try { file.close(); } catch (Exception e) { }
                }
			}
        } finally {
    		if (assets != null) try { assets.close(); } catch (Exception e) { }
    		if (idxreader != null) try { idxreader.close(); } catch (Exception e) { }
        }
		
	}
    
    @SuppressWarnings("deprecation")
	public int onIsDevicePinSecured()	//is this a trusted user session?
    {    	    	
		boolean pinsecured = false;
		
		try {
			// When the key is missing, the default PASSWORD_QUALITY_SOMETHING is returned, so an
			// absent setting falls into the first branch. Only numeric, alphabetic or alphanumeric
			// quality counts as secured here.
			long pass =  Settings.Secure.getLong(getContext().getContentResolver(), PASSWORD_TYPE_KEY, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING); 
			if( pass == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
				// try another way
				Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED, 0);
				pinsecured = false;
			}else if ( pass == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC ||
					 pass == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC ||
					 pass == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC )
				pinsecured = true;
		} catch (Exception e1) {
		}
		
		// Each later check runs only if the earlier ones found nothing, and exceptions just leave
		// the result false.
		if( !pinsecured )
		try {
			// The hidden LockPatternUtils class is reached by reflection. A quality of
			// PASSWORD_QUALITY_NUMERIC or above counts as secured, which covers all stronger
			// password qualities.
			Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
		    Object lockPatternUtils = lockPatternUtilsClass.getConstructor(Context.class).newInstance(getContext());
		    Method m =  lockPatternUtilsClass.getMethod("getActivePasswordQuality");
		    if (m != null) {
		    	// The result is converted through its string form, so any boxed integer type that
		    	// getActivePasswordQuality returns is accepted.
		    	int quality = Integer.valueOf(String.valueOf(m.invoke(lockPatternUtils)));		    	
		    	if( quality >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC )
		    		pinsecured = true;
		    }
		} catch (Exception e) {			
		}

		if( !pinsecured )
        try {
			Class<?> keyguardManagerClass = Class.forName("android.app.KeyguardManager");
		    Object keyguardManager = ((KeyguardManager)getContext().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE));
		    Method m =  keyguardManagerClass.getMethod("isKeyguardSecure");
		    if (m != null) {
		    	// isKeyguardSecure is also true for a pattern lock, so this final check can report
		    	// 1 where the first check did not.
		    	boolean secure = Boolean.valueOf(String.valueOf(m.invoke(keyguardManager)));		    	
		    	if( secure ) {
		    		pinsecured = true; 
			    }
		    }
		} catch (Exception e) {}

		return pinsecured ? 1 : 0;		
    }    
    
    /**
     * Tapping the notification opens mesActivity with extraData attached. CANCEL_CURRENT replaces
     * any earlier pending intent with request code 0, so the newest extraData is delivered;
     * ONE_SHOT allows one use, and AUTO_CANCEL removes the notification on tap.
     */
    public void onLocalOSNotification(String sTitle, String sToken, byte[] extraData) {
    	Notification notification = new Notification(R.drawable.ic_pocket, sTitle, System.currentTimeMillis());	
    	      
        // The PendingIntent to launch our activity if the user selects this notification
        Intent notIntent = new Intent(getContext(), mesActivity.class);
        notIntent.putExtra("extraData", extraData);
        
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0,
        	notIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
              
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(getContext(), sTitle, sToken, contentIntent);
	        
        NotificationManager mNM;
        mNM =  (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Send the notification.
        mNM.notify(NOTIFY_ME_ID, notification);
	}
    
    /**
     * This and the callbacks below do no UI work themselves. They post a message so handleMessage
     * does the work on the handler's thread.
     */
    public void onReleaseWakelockCallback() {
		Message msg = m_NativeCallbackHandler.obtainMessage(RELEASE_WAKELOCK);			
		m_NativeCallbackHandler.sendMessage(msg);
	}
    
    public void onOpenBrowserNativeCallback(String url) {
		// The URL goes in obj; arg1 and arg2 are not used by the OPEN_BROWSER case.
		Message msg = m_NativeCallbackHandler.obtainMessage(OPEN_BROWSER, 0, 0, url);			
		m_NativeCallbackHandler.sendMessage(msg);
    }
    
    public void onSendNativeFeedbackCallback(String recipient, String subject, String content) {
		FeedbackEmail fb = new FeedbackEmail();
		fb.m_recipient = recipient; fb.m_subject = subject; fb.m_message = content;
		Message msg = m_NativeCallbackHandler.obtainMessage(SEND_FEEDBACK, 0, 0, fb);
		m_NativeCallbackHandler.sendMessage(msg);
	}     
    
    public void onDisableWakeUpTimer()
    {
        Message msg = m_NativeCallbackHandler.obtainMessage(DISABLE_TIMER);
        m_NativeCallbackHandler.sendMessage(msg);
    }

    public void onOpenKeyboardNativeCallback(int type, String prevText, String selectedText, String nextText) {    			
		TextWithSelection sendText = new TextWithSelection();
		sendText.m_prevText = prevText;
		sendText.m_selectedText = selectedText;
		sendText.m_nextText = nextText;
		// The type goes in arg1, and the three text parts go in obj for the OPEN_KEYBOARD case to
		// unpack.
		Message msg = m_NativeCallbackHandler.obtainMessage(OPEN_KEYBOARD, type, 0, sendText);
		m_NativeCallbackHandler.sendMessage(msg);
	}    

    public void onCloseKeyboardNativeCallback() {
		Message msg = m_NativeCallbackHandler.obtainMessage(CLOSE_KEYBOARD);
		m_NativeCallbackHandler.sendMessage(msg);
	}    

    public void onEnableRotationMatrix(int flag) {
		// flag is passed as arg1 to _switchRotationMatrix.
		Message msg = m_NativeCallbackHandler.obtainMessage(ENABLE_ROTATION, flag, 0);
		m_NativeCallbackHandler.sendMessage(msg);
	}    

    public void onSetIdleTimer(int disableTimer) {
		// disableTimer is passed as arg1 to _setIdleTimer.
		Message msg = m_NativeCallbackHandler.obtainMessage(SET_IDLE_TIMER, disableTimer, 0);
		m_NativeCallbackHandler.sendMessage(msg);
	}     
    
    public void onAlertSound()
    {
        Message msg = m_NativeCallbackHandler.obtainMessage(ALERT_SOUND);
        m_NativeCallbackHandler.sendMessage(msg);
    }
    
    public void onShowSystemBars()
    {
        Message msg = m_NativeCallbackHandler.obtainMessage(SHOW_SYSTEM_BARS);
        m_NativeCallbackHandler.sendMessage(msg);
    }
    
    public void onHideSystemBars()
    {
        Message msg = m_NativeCallbackHandler.obtainMessage(HIDE_SYSTEM_BARS);
        m_NativeCallbackHandler.sendMessage(msg);
    }
    
    public void onMoveApplicationToBackground(){
    	  Message msg = m_NativeCallbackHandler.obtainMessage(MOVE_TO_BACK);			
          m_NativeCallbackHandler.sendMessage(msg);
    }
    
    /**
     * Replaces any earlier camera object. The instance methods below that use m_camera need this
     * call first; takePicture and getNumberOfCameras call static methods of mesAndroidCamera
     * instead.
     */
    public void initCamera(int cameraID, int maxWidth, int maxHeight, int orientation)
    {
        m_camera = new mesAndroidCamera(cameraID, maxWidth, maxHeight, orientation);
    }
    
    public void deinitCamera()
    {
        m_camera.deinitCamera();
    }
    
    public void takePicture()
    {
        mesAndroidCamera.takePicture();
    }
    
    public void flashMode(int mode)
    {
        m_camera.flashMode(mode);
    }
    
    public void lockExposure(boolean mode)
    {
        m_camera.lockExposure(mode);
    }
    
    public boolean hasFlash()
    {
       return m_camera.hasFlash();
    }
    
    public int getNumberOfCameras()
    {
        return mesAndroidCamera.getNumberOfCameras();
    }
    
    public boolean hasExposureLock()
    {
        return m_camera.hasExposureLock();
    }
    
    public void systemSound(int type)
    {
        // not available below jb android
        if (Build.VERSION.SDK_INT >= 16) {
            // m_sound exists only after create or createFromPreferences has run. type is a
            // MediaActionSound sound ID such as SHUTTER_CLICK, which was preloaded; other IDs are
            // loaded when first played.
            m_sound.play(type);
        }
    }
    
    public void stopCamera()
    {
        m_camera.stopCamera();
    }
    
    @SuppressLint("NewApi")
	public void startCamera()
    {
    	m_camera.startCamera();
    }
    
    @SuppressLint("NewApi")
	public int getCameraDisplayOrientation(){
    	return m_camera.getCameraDisplayOrientation();
    }

}
