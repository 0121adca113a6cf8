/*
 * Stand-in for the GPU: a Robolectric shadow of GLSurfaceView's EglHelper whose steps succeed
 * without a device, so GLSurfaceView's GL thread runs its Renderer under Robolectric.
 */
package com.fenvovel.stubs;

import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
    private static final int EGL_SUCCESS = 0x3000;

    @Implementation
    protected void start() {
    }

    @Implementation
    protected boolean createSurface() {
        return true;
    }

    @Implementation
    protected GL createGL() {
        return null;
    }

    @Implementation
    protected int swap() {
        return EGL_SUCCESS;
    }

    @Implementation
    protected void destroySurface() {
    }

    @Implementation
    protected void finish() {
    }
}
