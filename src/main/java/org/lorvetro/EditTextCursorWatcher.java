/*
 * Forwards cursor moves to the owning activity as three strings (text before, inside and after the
 * selection) and turns the BACK key into the activity's keyboard-close call. Both hooks stay idle
 * until m_activity is set and while the activity's m_disableTextListener flag is raised during its
 * own text edits.
 */
package org.lorvetro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextCursorWatcher extends EditText {

	/**
	 * Null until the owning activity assigns itself; both overrides check it before use.
	 */
	public mesActivity m_activity 		= null;

	
	public EditTextCursorWatcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextCursorWatcher(Context context, AttributeSet attrs) {
		super(context, attrs); 
	}

	public EditTextCursorWatcher(Context context) {
		super(context); 
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {

		if( m_activity == null || m_activity.m_disableTextListener )
			return;

		String text = getText().toString();
		int len     = text.length();
		// Selection ends can arrive reversed, so ordering them keeps the substring bounds valid;
		// for "hello" with selStart 4 and selEnd 1, prev is "h", selected "ell" and next "o".
		int start       = Math.min(selStart, selEnd);
		int end         = Math.max(selStart, selEnd);
		String prev     = text.substring(0, start);
		String selected = text.substring(start, end);
		String next     = text.substring(end, len);

		m_activity.dispatchSelection(prev, selected, next);

	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Any other key, or BACK with no listening activity, falls through to the default pre-IME
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& m_activity != null && !m_activity.m_disableTextListener) {

			if (event.getAction() == KeyEvent.ACTION_UP)
				m_activity.onBackToHideKeyboard();
			// Consuming BACK here, down and up, closes the keyboard through the activity once,
			// instead of letting the IME swallow it silently.
			return true;
		}

		return super.onKeyPreIme(keyCode, event);
	}
}
