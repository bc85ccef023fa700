/*
 * Wraps one EGL display, config, context and window surface for rendering into a SurfaceHolder.
 * startGL sets up the display, config and context once, then creates and binds a window surface.
 * restartGL drops only the surface and binds a new one, while stopGL also destroys the context and
 * terminates the display, so the next startGL starts from scratch. A GL version of 2 adds the ES2
 * renderable bit to config selection and a client version attribute to context creation; any other
 * version leaves both out.
 */
package com.cytelor.airplay;

import android.opengl.EGL14;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

class AirplayGL {
	private final static String TAG = "AirplayGL";
	EGL10 m_Egl;
	EGLDisplay m_EglDisplay;
	EGLSurface m_EglSurface;
	EGLConfig m_EglConfig;
	EGLContext m_EglContext;
	private boolean m_DoneInit;
    private boolean m_Started;
    private int m_GLVersion;

	private final static int RED = 5;
	private final static int GREEN = 6;
	private final static int BLUE = 5;
	private final static int DEPTH = 16;
	/**
	 * Scratch slot for findConfigAttrib; it is allocated in chooseConfig, so attributes can only
	 * be read after that.
	 */
	private int[] mValue;

    public boolean started() { return m_Started; }

	private void init()
	{
		m_Egl = (EGL10)EGLContext.getEGL();
	    m_EglDisplay = m_Egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	    int   version[] = new int[2];
	    m_Egl.eglInitialize(m_EglDisplay, version);
	    
		chooseConfig();

	    int []contextAttrs = null;
	    // Null attributes give the EGL default context; only version 2 asks for an ES 2 client
	    // explicitly.
	    if(m_GLVersion == 2)
	    	contextAttrs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};

        m_EglContext = m_Egl.eglCreateContext(m_EglDisplay, m_EglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
	    m_DoneInit = true;
	}

	public GL startGL(SurfaceHolder holder, int GLVersion) {
        // A version of 0 keeps the one from an earlier call.
        if (GLVersion != 0)
            m_GLVersion = GLVersion;
		// Display, config and context survive stop(), so only the first start after construction
		// or term() creates them.
		if (!m_DoneInit)
			init();
	    m_EglSurface = m_Egl.eglCreateWindowSurface(
	    		m_EglDisplay, m_EglConfig, holder, null);
		m_Egl.eglMakeCurrent(m_EglDisplay, m_EglSurface, m_EglSurface, m_EglContext);
        m_Started = true;
		return m_EglContext.getGL();
	}

    private void chooseConfig() {
        int [] numConfig = new int[1];

        // Get number of matching configurations
        int attribs[] = {EGL14.EGL_DEPTH_SIZE, DEPTH, EGL14.EGL_NONE};
        if (m_GLVersion == 2) {
            attribs = new int[]{EGL14.EGL_DEPTH_SIZE, DEPTH,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE};
        }
        // This first call passes no array, only to learn how many configs match; the second call
        // uses that count to size the array.
        m_Egl.eglChooseConfig(m_EglDisplay, attribs, null, 0, numConfig);
        int nAllConfigsCount = numConfig[0];

        // Get the configurations
        EGLConfig[] allConfigs = new EGLConfig[nAllConfigsCount];
        m_Egl.eglChooseConfig(m_EglDisplay, attribs, allConfigs, nAllConfigsCount, numConfig);
        mValue = new int[1];

        // Pick the most suitable configuration from those available
        double bestEquality = 1000;
        EGLConfig bestConfig = null;

        for (EGLConfig config: allConfigs)
        {
            int r = findConfigAttrib(m_Egl, m_EglDisplay, config, EGL10.EGL_RED_SIZE, 0);
            int g = findConfigAttrib(m_Egl, m_EglDisplay, config, EGL10.EGL_GREEN_SIZE, 0);
            int b = findConfigAttrib(m_Egl, m_EglDisplay, config, EGL10.EGL_BLUE_SIZE, 0);
            int a = findConfigAttrib(m_Egl, m_EglDisplay, config, EGL10.EGL_ALPHA_SIZE, 0);
            int d = findConfigAttrib(m_Egl, m_EglDisplay, config, EGL10.EGL_DEPTH_SIZE, 0);
            int type = findConfigAttrib(m_Egl, m_EglDisplay, config, EGL10.EGL_RENDERABLE_TYPE, 0);

            int caveat = findConfigAttrib(m_Egl, m_EglDisplay, config, EGL14.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE);

            // Lower is better: sizes near 5-6-5 and deeper depth buffers score lower. For example,
            // 5/6/5 with depth 24 scores sqrt(104)≈10.2, depth 16 scores sqrt(112)≈10.6, and 8/8/8
            // with depth 24 scores about 15.1. A depth above 128 gives NaN, which never compares
            // below the best.
            double equality = Math.sqrt(Math.abs(r - RED)) + Math.sqrt(Math.abs(g - GREEN)) + Math.sqrt(Math.abs(b - BLUE)) + Math.sqrt(128 - d);

            // A config is dropped only when its depth is under 16 and its caveat also reads other
            // than EGL_NONE.
            if ((d < DEPTH) && (caveat != EGL10.EGL_NONE))
            {
                continue;
            }

            // The starting best of 1000 lets any finite score win; if none does, the config stays
            // null.
            if(equality < bestEquality)
            {
                bestEquality = equality;
                bestConfig = config;
            }
        }
        m_EglConfig=bestConfig ;
    }

	private int findConfigAttrib( EGL10 egl, EGLDisplay display, EGLConfig config, 
            int nAttribute, int nDefault)
    {
		// Returns nDefault when the query fails.
		if (egl.eglGetConfigAttrib(display, config, nAttribute, mValue)) {
            return mValue[0];
        }
        return nDefault;
    }

	public void swap() {
		m_Egl.eglSwapBuffers(m_EglDisplay, m_EglSurface);
	}
	
	public GL restartGL(SurfaceHolder holder) {
		stop();
		return startGL(holder, m_GLVersion);
	}

	public void stopGL() {
		stop();
		term();
	}

	/**
	 * Unbinds before destroying the surface; the context is kept so restartGL can reuse it.
	 */
	private void stop() {
        m_Started = false;
        if (m_EglSurface != null)
        {
            m_Egl.eglMakeCurrent(m_EglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            m_Egl.eglDestroySurface(m_EglDisplay, m_EglSurface);
            m_EglSurface = null;
        }
	}
	
	/**
	 * Call stop first, as stopGL does, so no surface is still bound to the context being
	 * destroyed.
	 */
	public void term() {		                        
        if (m_EglContext != null)
        {
            m_Egl.eglDestroyContext(m_EglDisplay, m_EglContext);
            m_EglContext = null;
        }
        if (m_EglDisplay != null)
        {
            m_Egl.eglTerminate(m_EglDisplay);
            m_EglDisplay = null;
        }
        m_DoneInit = false;
	}
}
