/*
 * Each test gets a freshly started activity, drives it through its lifecycle, surface callbacks,
 * dialogs, video, vibration and input calls, and checks the results three ways: engine log lines
 * polled with a deadline, private view fields read by reflection, and Robolectric shadows. Calls
 * that block until the user answers run on a separate thread, while the test idles the main looper
 * so the dialog can be built and clicked. Because the engine thread is shared by the whole
 * process, finish must end every activity that is still alive so the next test's setup starts a
 * new thread.
 */
package com.cytelor.airplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.VideoView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the activity as the host does and drives it through the engine stand-in in stubs/,
 * reading what the engine received from its "airplay" log lines.
 */
@RunWith(AirplayTestRunner.class)
public class AirplayActivityTest {
    private ActivityController<AirplayActivity> m_Controller;
    private AirplayActivity m_Activity;

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * engine thread is already running when each test body begins.
     */
    @Before
    public void start() {
        m_Controller = Robolectric.buildActivity(AirplayActivity.class).setup();
        m_Activity = m_Controller.get();
    }

    /** The engine thread lives for the whole process, so each test ends it. */
    @After
    public void finish() {
        // Skips an activity that a test has already destroyed. After the lifecycle test calls
        // start() again, m_Activity is the new activity, so that one is still ended here.
        if (!m_Activity.isDestroyed()) {
            // This is the same finish-then-destroy sequence as
            // lifecycleReachesTheEngineAndDestroyEndsTheThread, whose expected log shows destroy
            // reaching soundStop, audioStop and quit.
            m_Activity.finish();
            m_Controller.pause().stop().destroy();
        }
    }

    /**
     * Rebuilt from the log on every call, so the polling loops in await always see the latest
     * lines.
     */
    private static List<String> engine() {
        return ShadowLog.getLogsForTag("airplay").stream().map(i -> i.msg).collect(Collectors.toList());
    }

    /** Waits for the engine thread to log a line. */
    private static void await(String line) throws InterruptedException {
        // Polls every 10 ms for at most 5 seconds. After the deadline the assert fails and prints
        // the whole log, so a line that never arrives fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!engine().contains(line)) {
            assertTrue("the engine never logged: " + line + " in " + engine(), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Robolectric's fake holder has no real surface, so the test calls surfaceCreated and then
     * surfaceChanged (format 0) on every registered callback itself.
     */
    private static void surfaceChanged(AirplayView view, int width, int height) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), 0, width, height);
        }
    }

    private static void surfaceDestroyed(AirplayView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(view.getHolder());
    }

    /** Runs a call on its own thread, as the engine does, while the main looper shows its dialog. */
    private static <T> FutureTask<T> onEngineThread(Callable<T> call) {
        // A FutureTask lets the test read the result later with a timeout, and rethrows any
        // exception from the call.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    private static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Comparing with previous keeps the loop from returning a dialog left over from an earlier
        // call in the same test. Idling the main looper each round runs the posted work that
        // builds and shows the new dialog.
        while (ShadowAlertDialog.getLatestAlertDialog() == previous
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            assertTrue("no dialog was shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startRunsTheEngineInOneFullScreenView() throws Exception {
        assertEquals(1, m_Activity.m_FrameLayout.getChildCount());
        assertSame(m_Activity.m_View, m_Activity.m_FrameLayout.getChildAt(0));
        assertTrue(m_Activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertNotEquals(0, m_Activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The "run <absolute files dir>" line shows that runNative received the path from
        // getFilesDir().
        assertTrue(m_Activity.AirplayThread().isAlive());
        await("run " + m_Activity.getFilesDir().getAbsolutePath());
    }

    @Test
    public void lifecycleReachesTheEngineAndDestroyEndsTheThread() throws Exception {
        AirplayThread thread = m_Activity.AirplayThread();
        // pause, stop, restart and resume give a second onStart. It must return the same thread,
        // rebound through a second setView.
        m_Controller.pause();
        m_Controller.stop().restart().resume();
        assertSame(thread, m_Activity.AirplayThread());
        m_Activity.finish();
        m_Controller.pause().stop().destroy();
        // The "run" line comes from the engine thread and can land anywhere in the log, so it is
        // filtered out. Cutting the list at "quit" ignores anything logged afterwards.
        List<String> lines = engine().stream().filter(l -> !l.startsWith("run ")).collect(Collectors.toList());
        assertEquals(List.of("setView", "onResume", "onPause", "setView", "onResume", "onPause", "soundStop", "audioStop", "quit"),
                lines.subList(0, lines.indexOf("quit") + 1));
        // onDestroy already joins the thread; the 5 s bound only keeps a stuck thread from hanging
        // the test.
        thread.join(5000);
        assertFalse(thread.isAlive());

        // Because onDestroy cleared the single instance, the new activity's start must create a
        // different thread.
        start();
        assertNotSame(thread, m_Activity.AirplayThread());
    }

    @Test
    public void softwareFramesAreDrawnIntoTheView() throws Exception {
        AirplayView view = m_Activity.m_View;
        // A 48x80 surface should make the view hand the engine a 48x80 buffer (setPixelsNative)
        // and then draw a 48x80 frame.
        surfaceChanged(view, 48, 80);
        await("setPixelsNative 48 80");
        await("doDraw 48x80");
        Bitmap bitmap = ReflectionHelpers.getField(view, "m_FullScreenBitmap");
        assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
        // (47, 79) is the last pixel of a 48x80 frame, so this checks the copy reached the far
        // corner.
        assertEquals(0xFF0000FF, bitmap.getPixel(47, 79));
        assertTrue(view.waitForSurface());

        surfaceDestroyed(view);
        // When the surface goes, the engine is handed a 0x0 buffer.
        await("setPixelsNative 0 0");
        FutureTask<Boolean> waiter = new FutureTask<>(view::waitForSurface);
        Thread thread = new Thread(waiter);
        thread.start();
        // The test waits until the waiter is blocked inside waitForSurface before it sends the
        // second destroy. That way the destroy is what wakes it, and the expected result is false.
        while (thread.getState() != Thread.State.WAITING)
            Thread.sleep(5);
        surfaceDestroyed(view);
        assertFalse(waiter.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void pixelBufferIsKeptWhenOnlyTheOrientationChanges() {
        AirplayView view = m_Activity.m_View;
        surfaceChanged(view, 48, 80);
        int[] pixels = ReflectionHelpers.getField(view, "m_Pixels");
        // 80x48 has the same 3840 pixels as 48x80, so the same array object must be kept. The
        // 40x40 surface needs 1600 pixels, so a new array of that length is allocated.
        surfaceChanged(view, 80, 48);
        assertSame(pixels, ReflectionHelpers.getField(view, "m_Pixels"));
        surfaceChanged(view, 40, 40);
        assertEquals(1600, ((int[])ReflectionHelpers.getField(view, "m_Pixels")).length);
    }

    @Test
    public void glViewInitialisesSwapsAndTerminates() throws Exception {
        AirplayView software = m_Activity.m_View;
        // createView(true) swaps the software view for a GL view, which stays the layout's only
        // child.
        m_Activity.createView(true);
        AirplayView view = m_Activity.m_View;
        assertNotSame(software, view);
        assertEquals(1, m_Activity.m_FrameLayout.getChildCount());
        surfaceChanged(view, 48, 80);
        await("glSwapBuffers");
        assertNotNull(view.m_GL);

        // The GL helper is static, shared by every AirplayView instance.
        AirplayGL gl = ReflectionHelpers.getStaticField(AirplayView.class, "m_AirplayGL");
        int[] value = new int[1];
        // The chosen config must have 5-bit red, 6-bit green and a 16-bit depth buffer.
        for (int[] expected : new int[][]{{EGL10.EGL_RED_SIZE, 5}, {EGL10.EGL_GREEN_SIZE, 6}, {EGL10.EGL_DEPTH_SIZE, 16}}) {
            gl.m_Egl.eglGetConfigAttrib(gl.m_EglDisplay, gl.m_EglConfig, expected[0], value);
            assertEquals(expected[1], value[0]);
        }

        AirplayThread thread = m_Activity.AirplayThread();
        // glReInit and glTerm are called while the app threads are suspended, and the threads are
        // resumed after teardown.
        thread.suspendAppThreads();
        view.glReInit();
        assertTrue(gl.started());
        assertNotNull(view.m_GL);
        view.glTerm();
        assertFalse(gl.started());
        assertNull(view.m_GL);
        thread.resumeAppThreads();
        surfaceDestroyed(view);
    }

    /**
     * showError blocks until a button is pressed, so it runs on its own thread. Each button in
     * hidden must not be shown; the click is then delivered by idling the looper, and the result
     * must arrive within 5 s.
     */
    private int showError(AirplayView view, int type, int button, int... hidden) throws Exception {
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        FutureTask<Integer> result = onEngineThread(() -> view.showError("Title", "Body", type));
        AlertDialog dialog = awaitDialog(previous);
        for (int which : hidden)
            assertFalse(dialog.getButton(which).isShown());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void errorDialogReturnsThePressedButton() throws Exception {
        // Type 2 shows all three buttons, and the neutral button returns 2. Pressing back instead
        // cancels the dialog and returns 0.
        assertEquals(2, showError(m_Activity.m_View, 2, DialogInterface.BUTTON_NEUTRAL));

        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        FutureTask<Integer> result = onEngineThread(() -> m_Activity.m_View.showError("Title", "Body", 2));
        awaitDialog(previous).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int)result.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void errorDialogButtonsFollowTheType() throws Exception {
        AirplayView view = m_Activity.m_View;
        // Type 0 shows only the positive button and returns 0. Type 1 hides only the neutral
        // button, and its negative button returns 1.
        assertEquals(0, showError(view, 0, DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL));
        assertEquals(1, showError(view, 1, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL));

        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        // Once the activity is finishing, showError returns 0 at once and no new dialog appears.
        m_Activity.finish();
        assertEquals(0, (int)onEngineThread(() -> view.showError("Title", "Body", 2)).get(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(previous, ShadowAlertDialog.getLatestAlertDialog());
    }

    private AlertDialog showInput(int flags) throws Exception {
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        // The call returns without waiting; the entered text reaches the engine later through
        // setInputText.
        m_Activity.m_View.getInputString("Name", flags);
        return awaitDialog(previous);
    }

    @Test
    public void textInputHandsTheTextToTheEngine() throws Exception {
        // Flag 1 asks for a password field, so the text is masked.
        AlertDialog dialog = showInput(1);
        EditText text = (EditText)shadowOf(dialog).getView();
        assertTrue(text.getTransformationMethod() instanceof PasswordTransformationMethod);
        text.setText("hello");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one setInputText line must appear, carrying the entered text.
        assertEquals(List.of("setInputText hello"), engine().stream().filter(l -> l.startsWith("setInputText")).collect(Collectors.toList()));
    }

    @Test
    public void cancelDismissAndBackHandTheEngineEmptyText() throws Exception {
        // Cancel, dismiss and back each hand the engine empty text, which gives three
        // "setInputText " lines.
        showInput(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        showInput(0).dismiss();
        showInput(0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed while the input dialog is up: the activity does not finish, and no key
        // event reaches the engine.
        assertTrue(m_Activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(m_Activity.isFinishing());
        List<String> lines = engine();
        assertEquals(3, lines.stream().filter("setInputText "::equals).count());
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("onKeyEvent")));
    }

    private VideoView video(AirplayView view) {
        // The overlay is created by posted work, so the looper is idled before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(view, "m_VideoView");
    }

    @Test
    public void videoPlaysInAnOverlayAndStops() {
        AirplayView view = m_Activity.m_View;
        // Arguments are the path, a repeat count of 1, then x, y, width and height of the overlay.
        // Status 1 means playing, 2 paused and 0 stopped.
        assertEquals(0, view.videoPlay("/data/intro.mp4", 1, 10, 20, 300, 200));
        assertEquals(0, view.videoGetPosition());
        VideoView video = video(view);
        assertEquals("/data/intro.mp4", shadowOf(video).getVideoPath());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)video.getLayoutParams();
        assertEquals(List.of(10, 20, 300, 200), List.of(params.x, params.y, params.width, params.height));
        assertTrue(video.isAttachedToWindow());
        assertEquals(1, view.videoGetStatus());
        view.videoPause();
        assertEquals(2, view.videoGetStatus());
        assertEquals(0, view.videoGetPosition());
        view.videoResume();
        assertEquals(1, view.videoGetStatus());
        view.videoStop();
        assertEquals(0, view.videoGetStatus());
        assertFalse(video(view).isAttachedToWindow());
    }

    @Test
    public void videoRepeatsThenStopsAndNotifiesAndIgnoresASecondPlay() {
        AirplayView view = m_Activity.m_View;
        view.videoPlay("/data/intro.mp4", 2, 0, 0, 300, 200);
        VideoView video = video(view);
        // A second videoPlay while one is already playing is ignored, so the first path stays
        // loaded.
        view.videoPlay("/data/other.mp4", 1, 0, 0, 300, 200);
        video(view);
        assertEquals("/data/intro.mp4", shadowOf(video).getVideoPath());

        // With a repeat count of 2, the first completion restarts playback without notifying the
        // engine. The second completion stops it, sends videoStoppedNotify false and detaches the
        // overlay.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(1, view.videoGetStatus());
        assertFalse(engine().contains("videoStoppedNotify false"));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(0, view.videoGetStatus());
        assertTrue(engine().contains("videoStoppedNotify false"));
        assertFalse(video(view).isAttachedToWindow());
    }

    @Test
    public void vibrationStartsAndStops() {
        Vibrator vibrator = m_Activity.getSystemService(Vibrator.class);
        m_Activity.m_View.vibrateStart(300);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        m_Activity.m_View.vibrateStop();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void deviceFactsComeFromTheConfiguration() {
        // The locale is reported as language_COUNTRY from the default locale. hasKeyboard stays
        // false until the "+qwerty" qualifier adds a hardware keyboard.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", m_Activity.m_View.getLocale());
        assertFalse(m_Activity.m_View.hasKeyboard());
        RuntimeEnvironment.setQualifiers("+qwerty");
        assertTrue(m_Activity.m_View.hasKeyboard());
    }

    @Test
    public void keysTouchesAndFocusReachTheEngine() throws Exception {
        AirplayView view = m_Activity.m_View;
        // KEYCODE_A is 29 and its unicode char is 97; action 1 means down and 0 means up.
        // onKeyDown returns false for a key other than back.
        assertFalse(m_Activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        m_Activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0)));
        view.onWindowFocusChanged(false);
        // The focus loss is passed to the engine. After setIgnoreFocusLoss(true), the following
        // focus gain must not reach it.
        m_Activity.setIgnoreFocusLoss(true);
        view.onWindowFocusChanged(true);
        List<String> lines = engine();
        assertTrue(lines.containsAll(List.of("onKeyEvent 29 1 97", "onKeyEvent 29 0 97", "onTouchEvent 0 0 12 34", "onFocusChanged false")));
        assertFalse(lines.contains("onFocusChanged true"));
    }
}
