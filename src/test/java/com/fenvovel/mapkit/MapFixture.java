/*
 * Builds a real Activity under Robolectric that holds a MapView or a TextureMapView together with
 * a blank view, drives the map's surface callbacks the way a host does, and records the map's
 * listener callbacks. The constructor sets up the view, points it at the test tile servers,
 * creates and sizes the surface, and waits for the Created event before it takes the newest engine
 * shadow. Tests then reach the view through call, which matches a public method by name and
 * argument types. They use sync to flush the GL thread's queue and the main looper, and await to
 * poll a condition while the main looper runs. close tears the Activity down once.
 */
package com.fenvovel.mapkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvovel.map.engine.GLMapTextureView;
import com.fenvovel.stubs.ShadowGLEngineJNI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A map view in an Activity with its surface created and sized, as an app and its host set it
 * up; the view is a MapView or a TextureMapView, and its members are called by name so that one
 * test runs on both.
 */
class MapFixture implements MapViewEventListener {
    /**
     * One parameter row for each map kind; MapKindTest reads them to run every test twice.
     */
    static final List<Object[]> KINDS = Arrays.asList(new Object[] { "MapView" }, new Object[] { "TextureMapView" });

    /**
     * Listener callbacks add to these lists while test threads poll them in await, so both lists
     * are synchronized.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<Object> tapped = Collections.synchronizedList(new ArrayList<Object>());
    final ActivityController<Activity> controller;
    final Activity activity;
    final FrameLayout layout;
    final View view;
    final View blank;
    final ShadowGLEngineJNI engine;
    /**
     * The same texture is passed when the surface becomes available and when it is resized.
     */
    final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    /**
     * Returned from annotationWasTapped; tests set it to decide which popup a tapped annotation
     * opens.
     */
    Popup popupToReturn;
    /**
     * The surface size last given to the map; resize updates it.
     */
    int width, height;

    MapFixture(String kind) {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        boolean texture = kind.equals("TextureMapView");
        if (texture) {
            ConfigurationInfo info = new ConfigurationInfo();
            // Reports OpenGL ES 2.0 in the device configuration, which the TextureMapView is set
            // up against.
            info.reqGlEsVersion = 0x20000;
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        }
        layout = new FrameLayout(activity);
        view = texture ? new TextureMapView(activity) : new MapView(activity);
        // The blank view's id goes to init; the lifecycle test shows the map hiding this view
        // after its first frame and showing it again on pause.
        blank = new View(activity);
        blank.setId(View.generateViewId());
        layout.addView(view);
        layout.addView(blank);
        activity.setContentView(layout);
        call("init", blank.getId(), this);
        call("setServerUrl", "https://tiles.test/vector", "v=1", "https://tiles.test/traffic", "t=1");
        // Running the main looper lets layout give the view a size before the surface is created
        // with that size.
        idle();
        width = view.getWidth();
        height = view.getHeight();
        if (texture) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, width, height);
        } else {
            MapView map = (MapView) view;
            map.surfaceCreated(map.getHolder());
            // A SurfaceView host calls surfaceCreated and then surfaceChanged with the size, in
            // that order.
            map.surfaceChanged(map.getHolder(), PixelFormat.RGBA_8888, width, height);
        }
        // The map's listener reports Created once the surface is up; only then does an engine
        // shadow exist to take.
        await("map created", () -> events.contains("Created"));
        engine = ShadowGLEngineJNI.latest();
        // Flushes whatever the GL thread queued while it started.
        sync();
    }

    boolean isTexture() {
        return view instanceof GLMapTextureView;
    }

    /** Resizes the surface as the host does on a rotation. */
    void resize(int w, int h) {
        width = w;
        height = h;
        if (isTexture()) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureSizeChanged(surfaceTexture, w, h);
        } else {
            MapView map = (MapView) view;
            map.surfaceChanged(map.getHolder(), PixelFormat.RGBA_8888, w, h);
        }
    }

    /** Calls the view's public member of that name whose parameters take the arguments. */
    @SuppressWarnings("unchecked")
    <T> T call(String name, Object... args) {
        // getMethods includes inherited public methods, so members of GLMapTextureView and other
        // superclasses are found too. The first method whose name and parameter count and types
        // fit is invoked.
        for (Method m : view.getClass().getMethods()) {
            if (m.getName().equals(name) && takes(m.getParameterTypes(), args)) {
                try {
                    return (T) m.invoke(view, args);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                } catch (InvocationTargetException e) {
                    // Rethrows the view's own exception so that the test failure shows the real
                    // cause.
                    throw new AssertionError(e.getCause());
                }
            }
        }
        throw new AssertionError("no " + name + " on " + view.getClass().getSimpleName());
    }

    private static boolean takes(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A primitive parameter is compared by its boxed type, taken from the class of its
            // default value, so a Float argument fits a float parameter. A null argument fits any
            // parameter here.
            Class<?> type = types[i].isPrimitive() ? ReflectionHelpers.defaultValueForType(types[i].getName()).getClass() : types[i];
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** Waits until every event queued to the GL thread so far has run, then runs the main looper. */
    void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // The latch runs as one more GL-thread event, so it counts down only after the events
        // queued before it.
        call("queueEvent", (Runnable) done::countDown);
        try {
            assertTrue("GL thread ran queued events", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Main-looper work that the GL events posted then runs on this thread.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition every 10 ms for up to 10 seconds and runs the main looper each time,
     * because many conditions wait on work posted to it.
     */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Dispatches a touch of one or more fingers, at (x, y) pairs in view coordinates, to the
     * Activity's window at those points on screen, as a finger's events arrive.
     */
    void touch(int action, long downTime, long eventTime, float... xy) {
        // Two floats per finger; an odd trailing value is ignored.
        int count = xy.length / 2;
        int[] onScreen = new int[2];
        // The Activity's window takes screen coordinates, so the view's screen offset is added to
        // each point.
        view.getLocationOnScreen(onScreen);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 to count - 1 keep each finger's identity between events.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = onScreen[0] + xy[2 * i];
            coords[i].y = onScreen[1] + xy[2 * i + 1];
        }
        // After the pointer arrays come meta state 0, button state 0, x and y precision 1, device
        // 0, edge flags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.dispatchTouchEvent(event);
        // the host recycles each event once it is dispatched
        event.recycle();
    }

    /** A finger that goes down at (x, y) and up again there after upAfter ms of the host's clock. */
    void tap(float x, float y, long upAfter) {
        // This is the Robolectric clock, and idleFor moves it forward, so the up event's time
        // matches the clock when it arrives. For example, upAfter 600 puts the up event 600 ms
        // after the down event.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, down, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(upAfter));
        touch(MotionEvent.ACTION_UP, down, down + upAfter, x, y);
    }

    ShadowGLEngineJNI.View engineView() {
        return engine.view();
    }

    /** The view's own enum constant of that simple name (MapColor, RenderMode, TouchMode, ...). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    Object constant(String type, String name) {
        // Walks from the view's class up through its superclasses and looks at each declared
        // nested class whose simple name matches.
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> nested : c.getDeclaredClasses()) {
                for (Object constant : nested.getSimpleName().equals(type) ? nested.getEnumConstants() : new Object[0]) {
                    if (((Enum) constant).name().equals(name)) {
                        return constant;
                    }
                }
            }
        }
        throw new AssertionError("no " + type);
    }

    Annotation annotation(double lat, double lon) {
        // Uses a stock platform drawable as the annotation's image.
        return new Annotation(activity, android.R.drawable.star_on, location(lat, lon));
    }

    static Location location(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** Destroys the Activity, so the views detach. */
    void close() {
        // CameraTest closes a fixture itself before MapKindTest's @After closes the one that
        // replaces it, so a second call on the same fixture does nothing.
        if (!activity.isDestroyed()) {
            // Pausing, stopping and then destroying follows the order a host uses, so the map sees
            // each step before its views detach.
            controller.pause().stop().destroy();
            idle();
        }
    }

    /**
     * Statuses are recorded by enum name, for example "Created", which the constructor waits for.
     */
    @Override
    public void mapLoadStatusChanged(MapLoadStatus status) {
        events.add(status.name());
    }

    @Override
    public void mapIsPanning() {
        events.add("panning");
    }

    @Override
    public void mapIsZooming() {
        events.add("zooming");
    }

    @Override
    public void mapDidZoom(float zoomLevel) {
        events.add("didZoom " + zoomLevel);
    }

    @Override
    public boolean mapWasTappedAtLocation(Location location, boolean isLong) {
        // Records the location and reports the tap as not handled.
        tapped.add(location);
        events.add(isLong ? "longTap" : "tap");
        return false;
    }

    @Override
    public void connectivityStatusChanged(ConnectivityStatus status) {
        events.add(status.name());
    }

    @Override
    public Popup annotationWasTapped(Annotation annotation) {
        // Records the annotation so tests can check which one was hit.
        tapped.add(annotation);
        return popupToReturn;
    }

    @Override
    public Popup trafficIncidentTappedAtCrossStreet(String cross1, String cross2) {
        return null;
    }
}
