/*
 * Drives a map engine from GLTextureView renderer callbacks, with a separate build thread and a
 * fixed-rate timer working alongside the GL thread. onSurfaceCreated creates and initialises the
 * engine, onSurfaceChanged creates its view at the surface size, and each onDrawFrame advances the
 * engine by the elapsed time, refreshes traffic every five minutes, repositions any registered
 * popup and paces the frame. The build thread calls build() under buildMutex and stays paused
 * until resume() runs or onDrawFrame feeds in new server URLs. pause() and cancel() change the
 * shared flags under the same mutex, and a blank overlay view covers the map from pause until the
 * next drawn frame.
 */
package com.fenvovel.map.engine;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.mapkit.MapViewEventListener;
import com.fenvovel.mapkit.Popup;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class TextureRenderer implements GLTextureView.Renderer {

    /**
     * Setting this ends the build thread's loop and makes onDrawFrame return false from then on.
     */
    private boolean isBuildThreadCancelled = false;
    /**
     * Starts true, so the build thread only waits until resume() or a server URL reset clears it.
     */
    private boolean isBuildThreadPaused = true;

    private final Object buildMutex = new Object();
    /**
     * Set after the first drawn frame and cleared by pause(); the build thread picks its wait
     * length from it.
     */
    private boolean isOpenGLLoadFinished;
    private long startTime = System.currentTimeMillis();
    private long lastTrafficRefresh = SystemClock.uptimeMillis();
    /**
     * 5 * 60 * 1000 = 300000 ms between traffic reloads.
     */
    private long trafficRenewalInterval = 5 * 60 * 1000L/*ms*/;
    private GLMapTextureView textureView;
    private TextureMapEngineDelegate mapEngineDelegate;
    private TextureMapUiEventDelegate mapUiEventDelegate;
    private long lastFinishTime;
    /**
     * Minimum gap kept by waitForVSync; setMaxFps(30) makes it 1000 / 30 = 33 ms.
     */
    private long minIntervalPerFrame;
    private boolean isGLE2;
    public static final int MAX_FPS = 30;
    boolean isMapViewFirstTimeCreate;
    private final long millisecondsInSecond = 1000;
    public final long activeFPS = 30;
    public final long idleFPS = 10;
    public final long followVehicleFPS = 5;
    /**
     * Written by the timer thread and by setFrameRate, and read on the GL thread to set the
     * per-frame sleep.
     */
    private long framesPerSecond = activeFPS;
    Timer fpsStrategyTimer = new Timer();

    /**
     * Runs every 2 s on the Timer thread and picks the frame rate onDrawFrame paces to.
     * Following the vehicle gives 5 fps; otherwise 30 while the engine is active and 10 when idle.
     */
    TimerTask fpsStrategyTask = new TimerTask() {

        @Override
        public void run() {
            if (mapEngineDelegate != null) {
                if (mapEngineDelegate.getInteractionMode() == GLEngineJNI.eInteractionMode_FollowVehicle) {
                    framesPerSecond = followVehicleFPS;
                } else {
                    framesPerSecond = mapEngineDelegate.isEngineStateActive() ? activeFPS : idleFPS;

                }
            }

        }
    };

    /**
     * @param textureContainer
     * @param mapEngineDelegate
     * @param mapUiEventDelegate
     * @param isGLE2 whether the engine is created for GLES 2.0
     */
    TextureRenderer(GLMapTextureView textureContainer, TextureMapEngineDelegate mapEngineDelegate, TextureMapUiEventDelegate mapUiEventDelegate,
                    boolean isGLE2) {
        textureView = textureContainer;
        this.mapEngineDelegate = mapEngineDelegate;
        this.mapUiEventDelegate = mapUiEventDelegate;
        this.isGLE2 = isGLE2;
        setMaxFps(MAX_FPS);
        // The build thread starts here but stays paused until resume() or a URL reset.
        createBuildThread();

        // trigger fps task
        fpsStrategyTimer.scheduleAtFixedRate(fpsStrategyTask, 0,
                2 * millisecondsInSecond);
    }

    /**
     * Sleeps off whatever remains of minIntervalPerFrame since the previous call: with a 33 ms
     * interval and 20 ms elapsed it sleeps 13 ms. lastFinishTime takes the time sampled before the
     * sleep.
     */
    private void waitForVSync() throws Throwable {
        long now = System.currentTimeMillis();
        long diff = now - lastFinishTime;
        if (diff > 0) {
            long realInterval = minIntervalPerFrame - diff;
            if (realInterval > 0) {
                Thread.sleep(realInterval);
            }
        }
        lastFinishTime = now;
    }

    public boolean onDrawFrame(GL10 gl) {
        // Returning false here means nothing was drawn for this frame.
        if (mapEngineDelegate.getEngine() == null || isBuildThreadCancelled) {
            return false;
        }

        try {
            waitForVSync();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        long currentTime = SystemClock.uptimeMillis();

        boolean reloadTraffic = (currentTime - lastTrafficRefresh) > trafficRenewalInterval;
        if (reloadTraffic) {
            mapEngineDelegate.updateTraffic();
            lastTrafficRefresh = currentTime;
        }

        // Milliseconds since the previous frame, passed to update() in seconds (50 ms gives 0.05).
        // On the first frame startTime still holds wall-clock time, which is larger than uptime,
        // so the negative difference is clamped to 0.
        float diff = currentTime - startTime;
        diff = diff < 0 ? 0 : diff;
        mapEngineDelegate.update(diff / millisecondsInSecond);

        Popup popup = mapUiEventDelegate.getRegisteredPopup();

        if (popup != null && popup.annotation != null) {
            Location loc = popup.annotation.getLocation();
            int[] coor = new int[2];
            boolean result = mapEngineDelegate.worldToViewPort(loc, coor);
            // Flips the vertical coordinate against the view height: with a height of 1000, 300
            // becomes 700. The popup moves only if the projection reported success.
            coor[1] = textureView.getHeight() - coor[1];

            if (result) {
                popup.update(coor);
            }
        }

        // The first frame after creation or pause() hides the blank overlay and marks loading
        // finished.
        if (!isOpenGLLoadFinished) {
            removeBlankLayerView();
            isOpenGLLoadFinished = true;
        }

        // Static flag shared through GLMapTextureView; once the URLs reach the engine, the build
        // thread is unpaused so it starts building with them.
        if (GLMapTextureView.isURLReset) {
            mapEngineDelegate.setServerUrl(GLMapTextureView.vectorTileUrl,
                    GLMapTextureView.vectorTileUrlParams,
                    GLMapTextureView.trafficTileUrl,
                    GLMapTextureView.trafficTileUrlParams);
            synchronized (buildMutex) {
                isBuildThreadPaused = false;
                buildMutex.notifyAll();
            }
            GLMapTextureView.isURLReset = false;
            Log.d("Base URL", "Base URL is feed into map engine");
        }

        startTime = currentTime;
        // renderActionTime is measured from the startTime just set, so it is near 0 and the sleep
        // below takes close to the whole threshold: 33 ms at 30 fps, 100 at 10 and 200 at 5.
        long renderActionTime = SystemClock.uptimeMillis() - startTime;
        long threshold = (millisecondsInSecond / framesPerSecond);

        if (renderActionTime < threshold) {
            try {
                Thread.sleep(threshold - renderActionTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return true;

    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {

        if (mapEngineDelegate.getEngine() == null) {
            return;
        }
        WindowManager wm = (WindowManager) textureView.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The engine receives the surface size, the full display size and the density scale.
        mapEngineDelegate.createView(width, height, wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight(), dm.density);
        if (textureView.getMapListener() != null) {
            // The first resize after onSurfaceCreated reports Created and sets a zero transition
            // time; later ones report Resized.
            if (isMapViewFirstTimeCreate) {
                textureView.getMapListener().mapLoadStatusChanged(MapViewEventListener.MapLoadStatus.Created);
                mapEngineDelegate.setTransitionTime(0f);
            } else {
                textureView.getMapListener().mapLoadStatusChanged(MapViewEventListener.MapLoadStatus.Resized);
            }
        }
        Popup popup = mapUiEventDelegate.getRegisteredPopup();
        if (popup != null && popup.annotation != null) {
            Location loc = popup.annotation.getLocation();
            int[] coor = new int[2];
            boolean result = mapEngineDelegate.worldToViewPort(loc, coor);
            coor[1] = textureView.getHeight() - coor[1];
            if (result) {
                popup.update(coor);
            }
        }

        // Cleared so that only the first size change after surface creation counts as Created.
        isMapViewFirstTimeCreate = false;

    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Any view from an earlier surface is deleted before a new engine is created, and the flag
        // below makes the next onSurfaceChanged report Created.
        mapEngineDelegate.deleteCurrentView();
        mapEngineDelegate.createEngine(textureView.getContext(), isGLE2);
        mapEngineDelegate.initEngine();
        isMapViewFirstTimeCreate = true;
    }

    public void onSurfaceDestroyed() {
    }

    void cancel() {
        synchronized (buildMutex) {
            isBuildThreadCancelled = true;
            buildMutex.notifyAll();
        }
    }

    /**
     * Besides pausing the build thread, this shows the blank overlay and clears the loaded flag,
     * so the next drawn frame hides the overlay again.
     */
    public void pause() {
        synchronized (buildMutex) {
            isBuildThreadPaused = true;
            isOpenGLLoadFinished = false;
            addBlankLayerView();
        }
    }

    public void resume() {

        // Without an engine the build thread stays paused; a later URL reset in onDrawFrame can
        // still unpause it.
        if (mapEngineDelegate.getEngine() == null) {
            return;
        }

        synchronized (buildMutex) {
            isBuildThreadPaused = false;
            buildMutex.notifyAll();
        }

    }

    /**
     * hide the blank layer view once the map has been drawn
     */
    void removeBlankLayerView() {
        final View blankLayerView = textureView.getRootView()
                .findViewById(textureView.getBlankLayerViewId());
        if (blankLayerView != null) {
            if (Looper.getMainLooper().getThread() == Thread
                    .currentThread()) {
                blankLayerView.setVisibility(View.GONE);
            } else {
                textureView.post(new Runnable() {

                    @Override
                    public void run() {
                        blankLayerView.setVisibility(View.GONE);
                    }
                });
            }
        }

    }

    /**
     * Mirror of removeBlankLayerView: it sets the overlay VISIBLE and posts to the view when
     * called off the main thread.
     */
    void addBlankLayerView() {
        final View blankLayerView = textureView.getRootView()
                .findViewById(textureView.getBlankLayerViewId());
        if (blankLayerView != null) {
            if (Looper.getMainLooper().getThread() == Thread
                    .currentThread()) {
                blankLayerView.setVisibility(View.VISIBLE);
            } else {
                textureView.post(new Runnable() {

                    @Override
                    public void run() {
                        blankLayerView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * @param fps
     */
    void setMaxFps(int fps) {
        // An fps of 0 throws ArithmeticException from the long division.
        this.minIntervalPerFrame = millisecondsInSecond / fps;
    }

    /**
     * The thread holds buildMutex while building, but each wait releases it, so pause, resume and
     * cancel can get in between builds. When paused it waits up to 600000 ms or until notified,
     * then checks again. After a build it waits 100 ms before the first frame, then 200 ms when
     * minIntervalPerFrame is at most 60 and 450 ms when it is above that.
     */
    private void createBuildThread() {
        // here only start one build thread

        new Thread(new Runnable() {
            // Never reset, so Rendered is reported at most once for the life of this thread, even
            // across pause and resume.
            boolean hasPostInvalidated = false;

            @Override
            public void run() {
                while (!isBuildThreadCancelled) {
                    try {
                        synchronized (buildMutex) {
                            if (isBuildThreadPaused) {
                                buildMutex.wait(60 * 1000 * 10L);
                                continue;
                            }
                            mapEngineDelegate.build();
                            if (isOpenGLLoadFinished) {
                                buildMutex
										.wait(minIntervalPerFrame <= 60 ? 200
												: 450);
                            } else {
                                buildMutex.wait(100);
                            }
                            if (isOpenGLLoadFinished && !hasPostInvalidated) {
                                if (textureView.getMapListener() != null) {
                                    textureView.getMapListener().mapLoadStatusChanged(
                                            MapViewEventListener.MapLoadStatus.Rendered);
                                }
                                hasPostInvalidated = true;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "OpenGL Map Build Thread").start();
    }

    /**
     * When the engine delegate is non-null, the timer task replaces this value within 2 s; a value
     * of 0 would make the threshold division in onDrawFrame throw.
     */
    public void setFrameRate(long fps) {
        framesPerSecond = fps;
    }
}
