package com.cytelor.airplay;

import android.content.res.AssetManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;

/**
 * Runs the game's native code on its own thread and hands the activity's and the view's events to
 * it. There is one per process: every onStart gets the same thread, bound to the current view,
 * until onDestroy ends it.
 */
class AirplayThread extends Thread
{
    final private static String TAG = "AirplayThread";
    private static AirplayThread g_Instance;
    private AirplayActivity m_AirplayActivity;
    private AssetManager m_AssetManager;
    private String m_FilesDir;

    private AirplayThread(AirplayActivity activity, AssetManager assets, File filesDir) {
        super(TAG);
        m_AirplayActivity = activity;
        m_AssetManager = assets;
        m_FilesDir = filesDir.getAbsolutePath();
    }

    /**
     * The first call creates and starts the thread; later calls bind it to the given view.
     */
    static synchronized AirplayThread getInstance(AirplayActivity activity, AssetManager assets, File filesDir, AirplayView view) {
        if (g_Instance == null) {
            g_Instance = new AirplayThread(activity, assets, filesDir);
            g_Instance.setView(view);
            g_Instance.start();
        } else {
            g_Instance.setView(view);
        }
        return g_Instance;
    }

    @Override
    public void run() {
        // Returns once the engine has quit.
        runNative(m_AirplayActivity, m_AssetManager, m_FilesDir);
    }

    /**
     * The engine draws into, and calls back on, the view given last.
     */
    public void setView(AirplayView view) {
        setViewNative(view);
    }

    public void onPause() { onPauseNative(); }
    public void onResume() { onResumeNative(); }
    public void soundStop() { soundStopNative(); }
    public void audioStop() { audioStopNative(); }

    /**
     * The engine quits, the thread ends, and the next start makes a new thread.
     */
    public void onDestroy() {
        quitNative();
        try {
            join();
        } catch (InterruptedException e) {
            // the thread is dropped all the same
        }
        synchronized (AirplayThread.class) {
            g_Instance = null;
        }
    }

    // action: 1 = key down, 0 = key up
    public boolean onKeyEvent(int keyCode, int action, KeyEvent keyEvent) {
        return onKeyEventNative(keyCode, action, keyEvent.getUnicodeChar());
    }

    /**
     * Only the pointer that changed is handed on.
     */
    public boolean onTouchEvent(MotionEvent e) {
        int index = e.getActionIndex();
        return onTouchEventNative(e.getActionMasked(), e.getPointerId(index), (int)e.getX(index), (int)e.getY(index));
    }

    public void onFocusChanged(boolean hasFocus) { onFocusChangedNative(hasFocus); }
    public void suspendAppThreads() { suspendAppThreadsNative(); }
    public void resumeAppThreads() { resumeAppThreadsNative(); }
    public boolean skipSurfaceChange() { return skipSurfaceChangeNative(); }

    private native void runNative(AirplayActivity activity, AssetManager assets, String filesDir);
    private native void setViewNative(AirplayView view);
    private native void onPauseNative();
    private native void onResumeNative();
    private native void soundStopNative();
    private native void audioStopNative();
    private native void quitNative();
    private native boolean onKeyEventNative(int keyCode, int action, int unicodeChar);
    private native boolean onTouchEventNative(int action, int pointerId, int x, int y);
    private native void onFocusChangedNative(boolean hasFocus);
    private native void suspendAppThreadsNative();
    private native void resumeAppThreadsNative();
    private native boolean skipSurfaceChangeNative();
}
