/*
 * Stand-in for the device's EGL: the platform's EGLImpl needs native code that the host has not
 * got. It answers from a short fixed list of configs, as a device reports them, and hands out the
 * platform's plain display, config, context and surface objects. Calls that AirplayGL never makes
 * throw UnsupportedOperationException.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int EGL_OPENGL_ES_BITS = 0x1 | 0x4; // ES 1 and ES 2
    private static final int EGL_SLOW_CONFIG = 0x3050;
    private static final int EGL_CONFIG_CAVEAT = 0x3027;
    private static final int[] ATTRIBUTES = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE,
            EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_RENDERABLE_TYPE, EGL_CONFIG_CAVEAT};
    /** One row a config, in the order of ATTRIBUTES. */
    private static final int[][] CONFIGS = {
            {8, 8, 8, 8, 24, EGL_OPENGL_ES_BITS, EGL_NONE},
            {5, 6, 5, 0, 16, EGL_OPENGL_ES_BITS, EGL_NONE},
            {5, 6, 5, 0, 0, EGL_OPENGL_ES_BITS, EGL_SLOW_CONFIG},
    };

    private static int column(int attribute) {
        for (int i = 0; i < ATTRIBUTES.length; i++)
            if (ATTRIBUTES[i] == attribute)
                return i;
        return -1;
    }

    private static boolean matches(int[] config, int[] attribs) {
        // This stub treats every attribute except EGL_RENDERABLE_TYPE as a minimum,
        // EGL_CONFIG_CAVEAT included, although EGL matches that one exactly. An attribute missing
        // from ATTRIBUTES gets column -1 and throws, where EGL would fail with EGL_BAD_ATTRIBUTE.
        for (int i = 0; attribs != null && attribs[i] != EGL_NONE; i += 2) {
            int c = column(attribs[i]);
            boolean ok = attribs[i] == EGL_RENDERABLE_TYPE ? (config[c] & attribs[i + 1]) == attribs[i + 1]
                    : config[c] >= attribs[i + 1];
            if (!ok)
                return false;
        }
        return true;
    }

    /**
     * Matches come back in the order of CONFIGS, while EGL sorts them by its caveat and size
     * rules.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        int n = 0;
        for (int i = 0; i < CONFIGS.length; i++) {
            if (!matches(CONFIGS[i], attrib_list))
                continue;
            if (configs == null)
                n++;
            else if (n < config_size)
                configs[n++] = new EGLConfigImpl(i);
        }
        num_config[0] = n;
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        int c = column(attribute);
        if (c < 0)
            return false;
        value[0] = CONFIGS[(int)((EGLConfigImpl)config).get()][c];
        return true;
    }

    public EGLDisplay eglGetDisplay(Object native_display) { return new EGLDisplayImpl(1); }
    /**
     * major_minor is left untouched, while the platform's eglInitialize writes the EGL version
     * into it.
     */
    public boolean eglInitialize(EGLDisplay display, int[] major_minor) { return true; }
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) { return new EGLContextImpl(1); }
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) { return new EGLSurfaceImpl(1); }
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
    public boolean eglTerminate(EGLDisplay display) { return true; }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) { throw new UnsupportedOperationException(); }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) { throw new UnsupportedOperationException(); }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) { throw new UnsupportedOperationException(); }
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) { throw new UnsupportedOperationException(); }
    public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
    public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
    public EGLSurface eglGetCurrentSurface(int readdraw) { throw new UnsupportedOperationException(); }
    public int eglGetError() { throw new UnsupportedOperationException(); }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { throw new UnsupportedOperationException(); }
    public String eglQueryString(EGLDisplay display, int name) { throw new UnsupportedOperationException(); }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { throw new UnsupportedOperationException(); }
    public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
    public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
    public boolean eglWaitNative(int engine, Object bindTarget) { throw new UnsupportedOperationException(); }
}
