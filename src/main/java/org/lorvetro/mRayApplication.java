package org.lorvetro;

import android.app.Application;
import android.content.Context;

/**
 * Application of the app; keeps its context for code that runs without an activity, such as the
 * wake up alarm receiver.
 */
public class mRayApplication extends Application {

	private static Context m_context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Android runs this before any activity or receiver of the process is created, so
		// getAppContext is null only outside a running app.
		m_context = getApplicationContext();
	}

	//application context getter
	public static Context getAppContext() {
		return m_context;
	}
}
