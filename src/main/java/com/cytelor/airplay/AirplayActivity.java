/*
 * Hosts the full-screen player: it loads the native library, puts one AirplayView in a frame
 * layout, and links that view with the AirplayThread obtained in onStart. Pause and resume are
 * always forwarded to the thread, but teardown only when the activity is finishing. Key presses go
 * to the view first, then the thread, then the platform default.
 */
package com.cytelor.airplay;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class AirplayActivity extends Activity implements View.OnFocusChangeListener
{
    final private static String TAG = "AirplayActivity";
    protected AirplayView m_View;
    protected FrameLayout m_FrameLayout;
    private AirplayThread m_AirplayThread;
    public boolean m_ActivityPaused = false;
    /**
     * When true, AirplayView stops forwarding window focus changes to the thread.
     */
    public boolean m_IgnoreFocusLoss = false;

    public AirplayThread AirplayThread() {
        return m_AirplayThread;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The native library is named after the last package segment, so a package
        // com.example.airplay loads libairplay; a name with no dot is used whole.
        String package_name = getPackageName();
        int pos = package_name.lastIndexOf('.');
        if (pos >= 0) {
            package_name = package_name.substring(pos + 1);
        }
        System.loadLibrary(package_name);

        // Must be requested before setContentView, which comes at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
	    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout layout = new LinearLayout(this);

        // Application view
        m_FrameLayout = new FrameLayout(this);
        layout.addView(m_FrameLayout);

	    createView(false);

        setContentView(layout);
    }

    /**
     * Removes any existing view, inserts the new one at index 0 beneath other children, and points
     * the thread at it; before onStart the thread is null and the view is passed to getInstance
     * instead.
     */
    public void createView(boolean use_gles) {
        if (m_View != null) {
            m_FrameLayout.removeView(m_View);
            m_View = null;
            System.gc();
        }
        m_View = new AirplayView(this, use_gles);
        m_FrameLayout.addView(m_View, 0);
        if (m_AirplayThread != null)
            m_AirplayThread.setView(m_View);
    }

    public void onFocusChange(View v, boolean hasFocus) {
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart()
    {
	    super.onStart();
        startAirplay();
    }

	@Override
    protected void onRestart()
    {
        super.onRestart();
    }

	@Override
	protected void onResume()
    {
        super.onResume();
        m_ActivityPaused = false;
        if (m_AirplayThread != null)
            m_AirplayThread.onResume();            
	}

	@Override
	protected void onPause()
    {
        if (m_AirplayThread != null) {
            m_AirplayThread.onPause();
        }

		m_ActivityPaused = true;
		super.onPause();
	}

	@Override
	protected void onStop()
    {
	    super.onStop();
    }

	@Override
	protected void onDestroy()
    {
		// A destroy that is not a finish, such as a recreation, leaves the thread running; only a
		// finishing activity stops sound and audio and releases it.
		if (isFinishing() && m_AirplayThread != null) {
            m_AirplayThread.soundStop();
		    m_AirplayThread.audioStop();
		    m_AirplayThread.onDestroy();
			m_AirplayThread = null;
		}

		super.onDestroy();
    }

    /**
     * Reports a user interaction to the power manager, which keeps the screen on or wakes it.
     */
    public void backlightOn() {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        pm.userActivity(SystemClock.uptimeMillis(), false);
    }

    private void startAirplay()
    {
        m_AirplayThread = AirplayThread.getInstance(this, getAssets(), getFilesDir(), m_View);
    }

    /**
     * The view handles the key first and consumes Back while a text prompt is open; only if it
     * declines does the thread get the key. Returns true when either consumed it.
     */
    private boolean onKeyEvent(int nKeyCode, int action, KeyEvent keyEvent) {
        boolean rtn = false;
        if (m_View != null) {
            rtn = m_View.onKeyEvent(nKeyCode, action);
        }
        if (rtn != true) {
            if (m_AirplayThread != null) {
                rtn = m_AirplayThread.onKeyEvent(nKeyCode, action, keyEvent);
            }
        }
        return rtn;
    }

    // action: 1 = key down, 0 = key up
    public boolean onKeyDown(int nKeyCode, KeyEvent keyEvent) {
        if (onKeyEvent(nKeyCode, 1, keyEvent)) {
            return true;
        }
        return super.onKeyDown(nKeyCode, keyEvent);
    }

    public boolean onKeyUp(int nKeyCode, KeyEvent keyEvent) {
        if (onKeyEvent(nKeyCode, 0, keyEvent)) {
            return true;
        }
        return super.onKeyUp(nKeyCode, keyEvent);
    }

    public void setIgnoreFocusLoss(boolean i) { m_IgnoreFocusLoss = i; }
}
