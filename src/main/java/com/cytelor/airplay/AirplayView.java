/*
 * Shows a pixel buffer shared with native code on a SurfaceView, either by copying it into an
 * RGB_565 bitmap or through an EGL surface shared by every view instance. It also hosts the
 * dialogs and video overlay that native code requests. surfaceChanged allocates the buffer and
 * hands it to native code while the app threads are suspended, surfaceDestroyed takes it back, and
 * waitForSurface blocks on the view's monitor until a buffer exists. Requests are posted to a
 * Handler created with the view; showError then blocks its caller until a button or cancel
 * notifies it.
 */
package com.cytelor.airplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.VideoView;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL;

class AirplayView extends SurfaceView implements SurfaceHolder.Callback, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener
{
	final static String TAG = "AirplayView";
	private SurfaceHolder m_SurfaceHolder;
	AirplayActivity m_AirplayActivity;
	private Paint m_Paint = new Paint();
	private int[] m_Pixels;
	private Bitmap m_FullScreenBitmap;
	private int m_Width, m_Height;
	private Handler m_Handler = new Handler();	
	private Vibrator m_Vibrator;
	/**
	 * Static, so GL state outlives a view replaced through createView, and the new view finds it
	 * already started.
	 */
	private static AirplayGL m_AirplayGL = new AirplayGL();
    /**
     * Last allocated pixel array, kept across views so a surface with the same pixel count reuses
     * it instead of allocating.
     */
    private static int[] g_PixelsLast;

	public GL m_GL;

	// For Error handling	
	String m_ErrorTitle;
	String m_ErrorBody;
	/**
	 * 0 shows only Continue, 1 adds Stop, 2 or more adds Ignore; m_ErrorRtn gets 0, 1 or 2 for
	 * those buttons.
	 */
	int    m_ErrorType;
	int	   m_ErrorRtn;
	public boolean m_ErrorRunning = false;

    private boolean m_UseGL = false;

    // For InputText dialog
    private String m_InputTextTitle;
    private String m_InputTextBody = "";
    private int m_InputTextFlags;
    public boolean m_InputTextRunning = false;
    private EditText m_EditText;

    private VideoView m_VideoView = null;

    private boolean m_VideoInit = false;
    private String m_VideoPath;
    private int[] m_VideoRect = new int[]{0, 0, 0, 0};
    /**
     * 0 stopped, 1 playing, 2 paused; changed on the calling thread, while the overlay itself
     * changes later on the handler.
     */
    private int m_VideoState = 0;
    private int m_VideoRepeats;
    private int m_VideoReturn;
	
	public AirplayView(final AirplayActivity context, boolean use_gles)
	{
		super(context);
        m_UseGL = use_gles;
		m_AirplayActivity = context;
        m_Vibrator = (Vibrator)m_AirplayActivity.getSystemService(Context.VIBRATOR_SERVICE);

		m_SurfaceHolder = getHolder();
	    m_SurfaceHolder.addCallback(this);

	    if (use_gles) {
	        m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        }
        else {
            m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
        }

	    m_SurfaceHolder.setFormat(PixelFormat.OPAQUE);

	    setFocusable(true);
	}

    private void backlightOn() {
        m_Handler.post(m_BacklightOn);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Focus changes are dropped while the activity's m_IgnoreFocusLoss is set.
        if ((m_AirplayActivity.AirplayThread() != null) && (m_AirplayActivity.m_IgnoreFocusLoss == false))
            m_AirplayActivity.AirplayThread().onFocusChanged(hasWindowFocus);

        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * A dismiss caused by a button finds m_InputTextRunning already cleared by doneInputText, so
     * only a dismissal with no button, such as a touch outside, reports an empty input here.
     */
    public void onDismiss(DialogInterface dlg)
    {
        if (m_InputTextRunning) {
            doneInputText(dlg, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    public void onClick(DialogInterface dlg, int which)
    {
        if (m_InputTextRunning) {
            doneInputText(dlg, which);
        }
        else {
            // An error dialog click: store the result, then wake the thread waiting in showError,
            // which uses m_ShowError as its lock.
            switch(which) {
                case Dialog.BUTTON_POSITIVE:
                    m_ErrorRtn = 0;
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    m_ErrorRtn = 1;
                    break;
                case Dialog.BUTTON_NEUTRAL:
                    m_ErrorRtn = 2;
                    break;
            }

            dlg.dismiss();
            synchronized(m_ShowError) {
                m_ShowError.notify();
            }
        }
    }

    public boolean onKeyEvent(int nKeyCode, int action) {
        if (m_InputTextRunning) {
            // Back cancels the pending input, handing native code an empty text, and is consumed,
            // so the activity does not act on it.
            if (nKeyCode == KeyEvent.KEYCODE_BACK) {
                m_InputTextRunning = false;
                m_InputTextBody = "";
                setInputText(m_InputTextBody);
                return true; // consumed
            }
        }
        return false;
    }

    private final Runnable m_ShowVideo = new Runnable() {
        public void run() {
            showVideoReal();
        }
    };

    private void showVideoReal() {
        if (m_VideoInit) {
            // The overlay view is made on the handler's thread at the first play and reused
            // afterwards; until then pause and resume do nothing.
            if (m_VideoView == null)
                m_VideoView = new VideoView(m_AirplayActivity);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Added as its own window at the requested rect measured from the top left and not
            // focusable, so keys and focus stay with the activity.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = m_VideoRect[0];
            params.y = m_VideoRect[1];
            params.width = m_VideoRect[2];
            params.height = m_VideoRect[3];

            m_VideoView.setVideoPath(m_VideoPath);
            m_VideoView.setOnCompletionListener(this);
            m_AirplayActivity.getWindow().getWindowManager().addView(m_VideoView, params);
            m_VideoView.start();
        }
        else {
            if (m_VideoView != null) {
                m_VideoView.stopPlayback();
                m_AirplayActivity.getWindow().getWindowManager().removeViewImmediate(m_VideoView);
            }
        }
    }

    /**
     * Ignored unless stopped. It only records the request and posts it, so it returns 0 before
     * anything plays, whether or not a new play began.
     */
    public int videoPlay(String path, int repeats, int left, int top, int width, int height) {
        if (m_VideoState != 0)
            return 0;

        m_VideoState = 1;
        m_VideoRepeats = repeats;
        m_VideoInit = true;
        m_VideoPath = path;
        m_VideoRect[0] = left;
        m_VideoRect[1] = top;
        m_VideoRect[2] = width;
        m_VideoRect[3] = height;
        m_VideoReturn = 0;

        m_Handler.post(m_ShowVideo);

        return m_VideoReturn;
    }

    public int videoPause() {
        if ((m_VideoView != null) && (m_VideoState == 1)) {
            m_VideoView.pause();
            m_VideoState = 2;
        }
        return 0;
    }
    public int videoResume() {
        if ((m_VideoView != null) && (m_VideoState == 2)) {
            m_VideoView.start();
            m_VideoState = 1;
        }
        return 0;
    }

    public void videoStop() {
        if (m_VideoState != 0) {
            m_VideoState = 0;
            m_VideoInit = false;
            m_Handler.post(m_ShowVideo);
        }
    }

    public void onCompletion(MediaPlayer mp) {
        // With repeats 3 the clip plays three times: completions leave 2, 1, then 0, which stops;
        // 0 or 1 plays once.
        m_VideoRepeats--;
        if (m_VideoRepeats <= 0) {
            videoStop();
            // Tells native code whether this callback runs on the AirplayThread itself.
            videoStoppedNotify((Thread.currentThread() == m_AirplayActivity.AirplayThread()));
        }
        else {
            m_VideoView.stopPlayback();
            m_VideoView.setVideoPath(m_VideoPath);
            m_VideoView.start();
        }
    }

    public int videoGetStatus() {
        return m_VideoState;
    }

    public int videoGetPosition() {
        if ((m_VideoState != 1) || (m_VideoView == null))
            return 0;
        // Position in milliseconds; it is 0 unless playing, and until the handler has made the view.
        return m_VideoView.getCurrentPosition();
    }

    private final Runnable m_ShowError = new Runnable() {
		public void run() {
			showErrorReal();
		}			
	};

	private void showErrorReal() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(m_AirplayActivity);
	    m_ErrorRtn = 0;
	    alert.setTitle(m_ErrorTitle);
	    alert.setMessage(m_ErrorBody);
	    alert.setPositiveButton("Continue",this);
	    if (m_ErrorType > 0) alert.setNegativeButton("Stop",this);	    
	    if (m_ErrorType > 1) alert.setNeutralButton("Ignore",this);
	    // Back or a touch outside closes the dialog with no button; that counts as Continue.
	    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dlg) {
	            synchronized(m_ShowError) {
	                m_ShowError.notify();
	            }
	        }
	    });
	    alert.create().show();
	}	

	/**
	 * Blocks the caller until a button is pressed or the dialog is cancelled. Calling it on the
	 * handler's own thread would wait forever, because the posted dialog could never run. It
	 * returns 0 without showing anything once the activity is finishing.
	 */
	public int showError(String title, String body, int type)
	{
        if (m_AirplayActivity.isFinishing())
            return 0;

        synchronized(m_ShowError) {
            m_ErrorTitle = title;
            m_ErrorBody = body;
            m_ErrorType = type;
            m_ErrorRtn = 0;
            m_ErrorRunning = true;
            m_Handler.post(m_ShowError);        
            try {
            	// wait releases the lock so onClick or onCancel can take it to notify. Posting
            	// before waiting cannot miss the wake-up, because no notify can run until this
            	// thread is waiting.
            	m_ShowError.wait();
            } catch (InterruptedException e) {
            	// return whatever result is currently set
            }
            m_ErrorRunning = false;
            return m_ErrorRtn;        
        }
	}

	public void doneInputText(DialogInterface dlg, int which) {
        String body = "";
        // Cleared before dismiss, so the dismiss listener that dismiss triggers does not report a
        // second time.
        m_InputTextRunning = false;

	    // Only OK returns the typed text; Cancel and a dismissal without a button return an empty
	    // string.
	    switch(which) {
	    case Dialog.BUTTON_POSITIVE:
	        // The user clicked OK
	        body = m_EditText.getText().toString();
	        break;
	    }
	    dlg.dismiss();
	    setInputText(body);
    }

    public void showInputTextReal() {
		m_EditText = new EditText(m_AirplayActivity);
		m_EditText.setText("");
		// Bit 0 of flags masks the input as a password; other bits are not read here.
		if ((m_InputTextFlags & 1) != 0) {
            m_EditText.setTransformationMethod(new PasswordTransformationMethod());
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(m_AirplayActivity);
        alert.setTitle(m_InputTextTitle);
        alert.setView(m_EditText);
        alert.setPositiveButton("OK", this);
        alert.setNegativeButton("Cancel", this);
        Dialog d = alert.create();
        // Set before show, so Back pressed right away is caught by onKeyEvent.
        m_InputTextRunning = true;
        d.setOnDismissListener(this);
        d.show();
    }

    private final Runnable m_ShowInputText = new Runnable() {
        public void run() {
            showInputTextReal();
        }
    };

    private final Runnable m_BacklightOn = new Runnable() {
        public void run() {
            m_AirplayActivity.backlightOn();
        }
    };

    public void getInputString(String title, int flags) {
        m_InputTextTitle = title;
        m_InputTextFlags = flags;
        m_Handler.post(m_ShowInputText);
    }

	public void vibrateStart(long duration) {
		m_Vibrator.vibrate(duration);
	}
	
	public void vibrateStop() {
		m_Vibrator.cancel();
	}
	
	public String getLocale()
	{
	    return Locale.getDefault().toString();
	}
	
	public boolean hasKeyboard()
	{
	    // Values above KEYBOARD_NOKEYS are qwerty or 12-key keyboards; undefined counts as no
	    // keyboard.
	    if (getResources().getConfiguration().keyboard > Configuration.KEYBOARD_NOKEYS)
	        return true;
	    return false;
	}

	public boolean glInit(int GLVersion) {
    	// Returns whether this view uses GL, so a software view returns false without touching
    	// EGL; an already started GL view is left as it is.
    	if (m_UseGL && !m_AirplayGL.started()) {
            m_GL = m_AirplayGL.startGL(m_SurfaceHolder, GLVersion);
        }
		return m_UseGL;
	}

    public void glReInit() {
        if (m_UseGL && m_AirplayGL.started()) {
            m_GL = m_AirplayGL.restartGL(m_SurfaceHolder);
        }
    }

    public void glTerm() {
    	if (m_UseGL && m_AirplayGL.started()) {
            m_AirplayGL.stopGL();
            m_GL = null;
    	}
    }

    public void glSwapBuffers() {
        // Checks only that GL is started, not this view's mode.
        if (m_AirplayGL.started()) {
			m_AirplayGL.swap();
        }
    }

	public boolean onTouchEvent(MotionEvent e)
	{
		return m_AirplayActivity.AirplayThread() != null ?
			   m_AirplayActivity.AirplayThread().onTouchEvent(e) : false;
	}        	
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}		

	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		AirplayThread thread = m_AirplayActivity.AirplayThread();
		// The app threads are suspended while GL and the buffer are torn down. Native code then
		// gets a 0x0 null buffer, and the notify wakes waitForSurface, which returns false.
		if (thread != null) {
			thread.suspendAppThreads();
	    	m_Width = m_Height = 0;
	    	if (m_AirplayGL.started()) {
                m_AirplayGL.stopGL();
                m_GL = null;
           	}
            m_FullScreenBitmap = null;
	        setPixelsNative(m_Width, m_Height, null);
	        m_Pixels = null;
			thread.resumeAppThreads();
			notify();
	   	}
	}

	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AirplayThread thread = m_AirplayActivity.AirplayThread();
        // When a buffer exists and the thread asks to skip, the size and buffer stay as they are
        // and waiters are just woken.
        if ((m_Pixels != null) && (thread.skipSurfaceChange() == true)) {
            notify();
        } else {
            thread.suspendAppThreads();
            m_Width = width;
            m_Height = height;

            m_FullScreenBitmap = Bitmap.createBitmap(m_Width,
                    m_Height, Bitmap.Config.RGB_565);

            // If the old dimensions don't match, and are not from the last 1 (portrait to landscape)
            // then re-create the pixels array.
            if ((m_Pixels == null) || (m_Pixels.length != (m_Width * m_Height))) {
                // Example: 800x480 needs 384000 ints, and a later 480x800 has the same length, so
                // the array is kept. A 1024x600 surface allocates 614400 ints and replaces the
                // shared array.
                if ((g_PixelsLast == null) || (g_PixelsLast.length != (m_Width * m_Height))) {
                    m_Pixels = new int[m_Width * m_Height];
                    g_PixelsLast = m_Pixels;
                } else {
                    m_Pixels = g_PixelsLast;
                }
            }

            setPixelsNative(m_Width, m_Height, m_Pixels);
            thread.resumeAppThreads();
            notify();
        }
	}

	public boolean waitForSurface() {
		synchronized (this) {
			// Waits for at most one notify, then reports whether a buffer exists; an interrupt
			// gives false.
			if (m_Pixels == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					return false;
				}
			}
			return m_Pixels != null;
		}
	}
	
	public void doDraw()
	{
	    if ((m_FullScreenBitmap != null) && m_UseGL == false) {
            // Fill our bitmap, ready to be drawn
            m_FullScreenBitmap.setPixels(m_Pixels, 0, m_Width, 0, 0, m_Width, m_Height);

            // lockCanvas returns null when the surface is not available, and then this frame is
            // skipped.
            Canvas canvas = m_SurfaceHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawBitmap(m_FullScreenBitmap, 0.0f, 0.0f, m_Paint);
                // And show it!
                m_SurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
	}

	private native void setInputText(String text);
	private native void videoStoppedNotify(boolean apthread);

	private native void setPixelsNative(int width, int height, int[] pixels);
}
