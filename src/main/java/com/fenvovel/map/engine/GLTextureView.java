/*
 * Runs a Renderer on a thread of its own that owns the EGL14 display, config, context and window
 * surface, so every GL call for the view happens there. The view talks to that thread only under
 * the thread's monitor: setRenderer starts it, the SurfaceTextureListener callbacks hand over the
 * texture and size, onPause and onResume toggle pausing, queueEvent appends work, and each change
 * wakes it with notifyAll. Each turn of the thread either runs one queued event or, when unpaused
 * with a texture, draws one frame, creating the context and surface on first need. Frames are
 * drawn back to back with no wait while those conditions last. setRenderer must come before
 * queueEvent, onPause, onResume and the surface callbacks, which all use glThread directly.
 */
package com.fenvovel.map.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that runs a Renderer on its own GL thread with EGL14, as GLSurfaceView does for a
 * SurfaceView: the context is made on the SurfaceTexture once it is available, queued events run
 * on that thread between frames, and the thread ends when the view is detached.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	/**
	 * The thread passes null for every GL10 and EGLConfig argument, so implementations cannot use
	 * them.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		/** @return whether a frame was drawn, so the buffers are swapped */
		boolean onDrawFrame(GL10 gl);

		/**
		 * Called on the GL thread while the surface is still current, just before it is unbound
		 * and destroyed.
		 */
		void onSurfaceDestroyed();
	}

	/**
	 * Read when the context is created: 2 or more asks for an OpenGL ES 2 config, anything lower
	 * for ES 1.
	 */
	private int eglContextClientVersion = 1;
	/**
	 * When false, pausing destroys the surface and context, so onSurfaceCreated runs again after
	 * resume.
	 */
	private boolean preserveEGLContextOnPause;
	private GLThread glThread;

	public GLTextureView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public GLTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setEGLContextClientVersion(int version) {
		eglContextClientVersion = version;
	}

	public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
		preserveEGLContextOnPause = preserveOnPause;
	}

	/**
	 * Starts the GL thread for this renderer; a renderer set before replaces its thread.
	 */
	public void setRenderer(Renderer renderer) {
		// The old thread's texture is carried over so the new thread can draw without waiting for
		// another availability callback; the old thread frees its own EGL objects as it exits.
		SurfaceTexture texture = null;
		if (glThread != null) {
			texture = glThread.surfaceTexture;
			glThread.finish();
		}
		glThread = new GLThread(renderer);
		glThread.surfaceTexture = texture;
		glThread.width = getWidth();
		glThread.height = getHeight();
		glThread.start();
	}

	/**
	 * Events run on the GL thread one per turn in the order queued, ahead of any drawing, even
	 * while paused or with no surface.
	 */
	public void queueEvent(Runnable r) {
		synchronized (glThread) {
			glThread.events.add(r);
			glThread.notifyAll();
		}
	}

	public void onPause() {
		glThread.setPaused(true);
	}

	public void onResume() {
		glThread.setPaused(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (glThread != null) {
			glThread.finish();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		synchronized (glThread) {
			glThread.surfaceTexture = surface;
			glThread.width = width;
			glThread.height = height;
			glThread.sizeChanged = true;
			glThread.notifyAll();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		onSurfaceTextureAvailable(surface, width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// With the texture null and a surface still current, the wait loop destroys the EGL
		// surface and then waits; returning true lets the view release the SurfaceTexture.
		synchronized (glThread) {
			glThread.surfaceTexture = null;
			glThread.notifyAll();
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Fields without private are shared with the view and touched under this thread's monitor; the
	 * private EGL fields are touched only on this thread.
	 */
	private class GLThread extends Thread {
		final ArrayList<Runnable> events = new ArrayList<Runnable>();
		final Renderer renderer;
		SurfaceTexture surfaceTexture;
		int width;
		int height;
		/**
		 * Starts true so the first frame reports the size, though creating the context forces that
		 * anyway.
		 */
		boolean sizeChanged = true;
		boolean paused;
		boolean exited;

		private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
		private EGLConfig config;
		private EGLContext context = EGL14.EGL_NO_CONTEXT;
		private EGLSurface surface = EGL14.EGL_NO_SURFACE;
		/**
		 * Records which SurfaceTexture the current EGL surface was made for, so a replaced or
		 * removed texture is noticed.
		 */
		private SurfaceTexture surfaceOf;

		GLThread(Renderer renderer) {
			super("GLTextureView GL Thread");
			this.renderer = renderer;
		}

		synchronized void setPaused(boolean paused) {
			this.paused = paused;
			notifyAll();
		}

		synchronized void finish() {
			exited = true;
			notifyAll();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Runnable event = null;
					boolean changed = false;
					int w, h;
					// The checks run in this order: exit, queued events, a stale surface, pausing,
					// then drawing; a steady stream of events therefore delays frames.
					synchronized (this) {
						while (true) {
							if (exited) {
								return;
							}
							if (!events.isEmpty()) {
								event = events.remove(0);
								break;
							}
							if (surface != EGL14.EGL_NO_SURFACE && surfaceOf != surfaceTexture) {
								destroySurface();
							}
							// Releasing the context here means the renderer's GL objects are lost
							// and are rebuilt through onSurfaceCreated.
							if (paused && !preserveEGLContextOnPause && context != EGL14.EGL_NO_CONTEXT) {
								destroySurface();
								destroyContext();
							}
							if (!paused && surfaceTexture != null) {
								changed = sizeChanged;
								sizeChanged = false;
								break;
							}
							wait();
						}
						// The size is copied under the lock so a frame never uses a width from one
						// callback and a height from another.
						w = width;
						h = height;
					}
					if (event != null) {
						// Runs outside the lock, so the view can queue more events while it runs.
						event.run();
						continue;
					}
					if (context == EGL14.EGL_NO_CONTEXT) {
						createContext();
						renderer.onSurfaceCreated(null, null);
						// A new context always gets the size before its first frame.
						changed = true;
					}
					if (surface == EGL14.EGL_NO_SURFACE) {
						surfaceOf = surfaceTexture;
						surface = EGL14.eglCreateWindowSurface(display, config, surfaceOf, new int[] { EGL14.EGL_NONE }, 0);
						EGL14.eglMakeCurrent(display, surface, surface, context);
						changed = true;
					}
					if (changed) {
						renderer.onSurfaceChanged(null, w, h);
					}
					// Buffers are swapped only when the renderer reports that it drew.
					if (renderer.onDrawFrame(null)) {
						EGL14.eglSwapBuffers(display, surface);
					}
				}
			} catch (InterruptedException e) {
				// the view is gone
			} finally {
				// Reached on every exit, including finish, an interrupt or an exception from the
				// renderer or createContext.
				destroySurface();
				destroyContext();
			}
		}

		private void createContext() {
			display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			EGL14.eglInitialize(display, version, 0, version, 1);
			int[] attributes = { EGL14.EGL_RENDERABLE_TYPE,
					eglContextClientVersion >= 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT,
					EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			// Asks for 8-bit red, green and blue with a 16-bit depth buffer and keeps the first
			// matching config.
			EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, numConfigs, 0);
			config = configs[0];
			context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
					new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, eglContextClientVersion, EGL14.EGL_NONE }, 0);
			if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
				context = EGL14.EGL_NO_CONTEXT;
				// The exception ends the thread, and the finally block still runs.
				throw new RuntimeException("eglCreateContext failed");
			}
		}

		private void destroySurface() {
			if (surface != EGL14.EGL_NO_SURFACE) {
				renderer.onSurfaceDestroyed();
				// Unbinds the context as well as the surface before destroying the surface.
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
				EGL14.eglDestroySurface(display, surface);
				surface = EGL14.EGL_NO_SURFACE;
			}
		}

		private void destroyContext() {
			if (context != EGL14.EGL_NO_CONTEXT) {
				EGL14.eglDestroyContext(display, context);
				context = EGL14.EGL_NO_CONTEXT;
			}
		}
	}
}
