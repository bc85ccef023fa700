/*
 * Stand-in for the device's GL binding: the platform's GLImpl needs native code that the host has
 * not got. Nothing calls GL methods on it here, so it is an empty GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}
