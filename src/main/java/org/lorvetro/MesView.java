package org.lorvetro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Surface the native engine renders into. Frames are drawn when the render timer requests them,
 * and touches are passed on per pointer.
 */
public class MesView extends GLSurfaceView implements GLSurfaceView.Renderer {

	public boolean turn = false;

	/**
	 * setRenderer has to come before setRenderMode, since GLSurfaceView has no render thread to
	 * take the mode until a renderer is set.
	 */
	public MesView(Context context, int widthPixels, double widthInches) {
		super(context);
		setRenderer(this);
		// the render timer of mesActivity decides when a frame is drawn
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) { }

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		mesActivity.resize(w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mesNativeAdapter.onNativeRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every pointer is sent with the same masked action and its pointer index, not its pointer
		// id. For a two-finger move this gives two calls, with indexes 0 and 1.
		for (int i = 0; i < event.getPointerCount(); ++i) {
			mesActivity.dispatchTouchEvent(event.getActionMasked(), event.getX(i), event.getY(i), i);
		}
		// Returning true claims the gesture, so the later moves and the up arrive here too.
		return true;
	}
}
