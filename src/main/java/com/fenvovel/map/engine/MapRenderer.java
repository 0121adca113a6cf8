/*
 * Drives a map engine from the GL thread while a second thread builds map data. The GL callbacks
 * create the engine and its view. Each frame then advances the engine by the elapsed seconds,
 * refreshes traffic on a timer, moves any registered popup and paces the frame rate. The build
 * thread calls build repeatedly under buildMutex. It stays parked until server URLs are fed in or
 * resume is called, and it stops on cancel. A timer picks the frame rate every two seconds, and a
 * blank layer view covers the map until a frame is drawn after creation or pause.
 */
package com.fenvovel.map.engine;

import android.content.Context;
import android.location.Location;
import android.opengl.GLSurfaceView;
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

/**
 * The OpenGL renderer used by GLMapSurfaceView.
 *
 */
class MapRenderer implements GLSurfaceView.Renderer {

    /**
     * Set only by cancel. Both the build loop and onDrawFrame stop doing work once it is true.
     */
    private boolean isBuildThreadCancelled = false;

    /**
     * Starts true, so the build thread idles until onDrawFrame feeds the server URLs or resume
     * clears the flag. Every change to it is made while holding buildMutex.
     */
    private boolean isBuildThreadPaused = true;

    /**
     * Lock and wait object shared with the build thread. Resume, cancel and the URL feed call
     * notifyAll on it to wake the thread early from its timed waits.
     */
    private final Object buildMutex = new Object();

    private GLMapSurfaceView surfaceView;

    /**
     * False until a frame has been drawn since creation or the last pause. While it is false, the
     * build thread waits only 100 ms between builds.
     */
    private boolean isOpenGLLoadFinished;

    private MapEngineDelegate mapEngineDelegate;

    private MapUiEventDelegate mapUiEventDelegate;

    private long startTime = System.currentTimeMillis();

    private long lastTrafficRefresh = SystemClock.uptimeMillis();

    /**
     * 300000 ms, so traffic is refreshed at most once every five minutes of uptime.
     */
    private long trafficRenewalInterval = 300000;

    private long lastFinishTime;

    /**
     * Shortest gap between frame ends that waitForVSync enforces, set by setMaxFps. It is 33 ms
     * for MAX_FPS 30, after integer division.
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
     * Frame rate used for the sleep at the end of onDrawFrame. The strategy timer and setFrameRate
     * write it, and the GL thread reads it.
     */
    private long framesPerSecond = activeFPS;


    Timer fpsStrategyTimer = new Timer();

    /**
     * Runs every 2 s from construction. It picks 5 fps while following the vehicle, otherwise 30
     * when the engine reports active and 10 when idle. With no delegate the rate is left
     * unchanged.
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

    MapRenderer(GLMapSurfaceView surfaceContainer, MapEngineDelegate mapEngineDelegate,
                MapUiEventDelegate mapUiEventDelegate, boolean isGLE2) {
        this.surfaceView = surfaceContainer;
        this.mapEngineDelegate = mapEngineDelegate;
        this.mapUiEventDelegate = mapUiEventDelegate;
        this.isGLE2 = isGLE2;
        setMaxFps(MAX_FPS);
        // The build thread starts here but stays parked, because isBuildThreadPaused starts true.
        createBuildThread();

        fpsStrategyTimer.scheduleAtFixedRate(fpsStrategyTask, 0, 2000);
    }

    /**
     * Sleeps whatever is left of minIntervalPerFrame since the previous call ended. For example,
     * with a 33 ms minimum and 20 ms elapsed it sleeps 13 ms. A zero or negative delta skips the
     * sleep.
     */
    private void waitForVSync() throws Throwable {

        long finishTime = System.currentTimeMillis();
        long delta = finishTime - lastFinishTime;
        if (delta > 0) {
            long sleep = this.minIntervalPerFrame - delta;
            if (sleep > 0) {
                Thread.sleep(sleep);
            }
        }
        this.lastFinishTime = finishTime;
    }

    public void onDrawFrame(GL10 gl) {

        if (mapEngineDelegate.getEngine() == null || isBuildThreadCancelled)
            return;

        try {
            waitForVSync();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        /**
         * refresh the traffic once the renewal interval has passed
         */
        long currentTime = SystemClock.uptimeMillis();
        float timeSinceLastTrafficRefresh = currentTime - lastTrafficRefresh;
        final boolean shouldRefreshTraffic = timeSinceLastTrafficRefresh > trafficRenewalInterval;
        if (shouldRefreshTraffic) {
            mapEngineDelegate.updateTraffic();
            lastTrafficRefresh = currentTime;
        }

        // give the engine the elapsed time in seconds
        float deltaTime = currentTime - startTime;
        // startTime holds the previous frame's currentTime, so this is the frame's elapsed
        // milliseconds. It is clamped at zero and passed on as seconds, so 33 ms becomes 0.033.
        deltaTime = deltaTime < 0 ? 0 : deltaTime;
        mapEngineDelegate.update(deltaTime / millisecondsInSecond);
        Popup popup = mapUiEventDelegate.getRegisteredPopup();
        if (popup != null && popup.annotation != null) {
            Location loc = popup.annotation.getLocation();
            int[] screenPos = new int[2];
            boolean convertResult = mapEngineDelegate.worldToViewPort(loc, screenPos);
            // The vertical coordinate is flipped against the view height before use, and the popup
            // moves only when the conversion succeeds.
            screenPos[1] = surfaceView.getHeight() - screenPos[1];
            if (convertResult) {
                popup.update(screenPos);
            }
        }
        // if OpenGL have been load finished, remove the Blank layer View
        if (!isOpenGLLoadFinished) {
            // Runs on the GL thread, so the blank layer is hidden by a post to the UI thread. The
            // flag makes this happen once per creation or pause.
            removeBlankLayerView();
            isOpenGLLoadFinished = true;
        }

        // if set base url success, it will active the build thread
        if (GLMapSurfaceView.isURLReset) {
            // isURLReset and the URLs are static on GLMapSurfaceView. After feeding them in, the
            // build thread is unpaused and the flag cleared, so the feed happens once per reset.
            mapEngineDelegate.setServerUrl(GLMapSurfaceView.vectorTileUrl,
                    GLMapSurfaceView.vectorTileUrlParams,
                    GLMapSurfaceView.trafficTileUrl,
                    GLMapSurfaceView.trafficTileUrlParams);
            synchronized (buildMutex) {
                isBuildThreadPaused = false;
                buildMutex.notifyAll();
            }
            GLMapSurfaceView.isURLReset = false;
            Log.d("Base URL", "Base URL is feed into map engine");
        }

        startTime = currentTime;
        // startTime was just set to currentTime, so dt covers only the time since that read. The
        // sleep below therefore comes to nearly the whole frame interval, for example about 100 ms
        // at 10 fps.
        long dt = SystemClock.uptimeMillis() - startTime;
        long frameInterval = millisecondsInSecond / framesPerSecond;

        // it will change the FPS by adjusting the interval
        if (dt < frameInterval) {

            try {
                Thread.sleep(frameInterval - dt);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {

        if (mapEngineDelegate.getEngine() == null) {
            return;
        }

        WindowManager windowManager = (WindowManager) surfaceView.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // The engine view gets the surface size together with the full display size and density.
        mapEngineDelegate.createView(width, height, windowManager.getDefaultDisplay().getWidth(),
                windowManager.getDefaultDisplay().getHeight(), displayMetrics.density);

        if (surfaceView.getMapListener() != null) {
            // Only the first change after onSurfaceCreated reports Created and zeroes the
            // transition time. Later calls report Resized.
            if (isMapViewFirstTimeCreate) {
                surfaceView.getMapListener().mapLoadStatusChanged(MapViewEventListener.MapLoadStatus.Created);
                mapEngineDelegate.setTransitionTime(0.0F);
            } else {
                surfaceView.getMapListener().mapLoadStatusChanged(MapViewEventListener.MapLoadStatus.Resized);
            }
        }
        // Repositions the popup for the new size in the same way onDrawFrame does.
        Popup popup = mapUiEventDelegate.getRegisteredPopup();
        if (popup != null && popup.annotation != null) {
            Location loc = popup.annotation.getLocation();
            int[] screenPos = new int[2];
            boolean convertResult = mapEngineDelegate.worldToViewPort(loc, screenPos);
            screenPos[1] = surfaceView.getHeight() - screenPos[1];
            if (convertResult) {
                popup.update(screenPos);
            }
        }

        isMapViewFirstTimeCreate = false;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Base on the if glE2 flag, to create map engine
        mapEngineDelegate.deleteCurrentView();
        mapEngineDelegate.createEngine(surfaceView.getContext(), isGLE2);
        mapEngineDelegate.initEngine();
        isMapViewFirstTimeCreate = true;
    }

    void cancel() {
        synchronized (buildMutex) {
            // Wakes the build thread so it leaves its wait and exits the loop. From now on
            // onDrawFrame also returns early.
            isBuildThreadCancelled = true;
            buildMutex.notifyAll();
        }
    }

    public void pause() {
        synchronized (buildMutex) {
            isBuildThreadPaused = true;
            // Clearing this makes the next drawn frame hide the blank layer again and shortens
            // build waits to 100 ms. The build thread sees the pause once its current timed wait
            // ends.
            isOpenGLLoadFinished = false;
            addBlankLayerView();
        }
    }

    public void resume() {
        // Without an engine, the build thread stays paused.
        if (mapEngineDelegate.getEngine() == null) {
            return;
        }
        synchronized (buildMutex) {
            isBuildThreadPaused = false;
            buildMutex.notifyAll();
        }
    }

    void removeBlankLayerView() {
        final View blankLayerView = surfaceView.getRootView().findViewById(
                surfaceView.getBlankLayerViewId());
        if (blankLayerView != null) {
            // View changes belong on the main thread, so when called from any other thread the
            // change is posted to the surface view's queue.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                blankLayerView.setVisibility(View.GONE);
            } else {
                surfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        blankLayerView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    void addBlankLayerView() {
        final View blankLayerView = surfaceView.getRootView().findViewById(
                surfaceView.getBlankLayerViewId());
        if (blankLayerView != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                blankLayerView.setVisibility(View.VISIBLE);
            } else {
                surfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        blankLayerView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    void setMaxFps(int fps) {
        // Integer division, so 30 gives 33 ms. fps must be nonzero.
        this.minIntervalPerFrame = millisecondsInSecond / fps;
    }

    private void createBuildThread() {
        (new Thread(new Runnable() {
            // Never reset, so Rendered is reported at most once for each renderer.
            boolean hasPostInvalidated = false;

            public void run() {
                while (!isBuildThreadCancelled) {
                    try {
                        synchronized (buildMutex) {
                            if (isBuildThreadPaused) {
                                // While paused, the thread waits up to ten minutes or until
                                // notified, then checks the flags again.
                                buildMutex.wait(10 * 60 * 1000);
                                continue;
                            }
                            mapEngineDelegate.build();
                            if (isOpenGLLoadFinished) {
                                // After the first frame it waits 200 ms when minIntervalPerFrame
                                // is at most 60 ms, which means a max fps of 17 or more, and 450
                                // ms otherwise. MAX_FPS gives 33 ms and so 200.
                                buildMutex.wait(minIntervalPerFrame <= 60 ? 200 : 450);
                            } else {
                                buildMutex.wait(100);
                            }

                            if (isOpenGLLoadFinished && !hasPostInvalidated) {
                                if (surfaceView.getMapListener() != null) {
                                    surfaceView.getMapListener().mapLoadStatusChanged(
                                            MapViewEventListener.MapLoadStatus.Rendered);
                                }
                                hasPostInvalidated = true;
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure in build or in the listener is printed, and the loop carries
                        // on.
                        e.printStackTrace();
                    }
                }
            }
        }, "OpenGL Map Build Thread")).start();
    }

    /**
     * fps must be positive. A value of 0 makes the interval division in onDrawFrame throw
     * ArithmeticException.
     */
    public void setFrameRate(long fps) {
        // The strategy timer overwrites this value on its next run, within 2 s, whenever the
        // delegate is non-null.
        this.framesPerSecond = fps;
    }
}
