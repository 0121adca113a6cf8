/*
 * Turns raw Android touch events on the map view into engine touch calls, listener notifications,
 * annotation highlights and popups. onTouchEvent sorts each event by pointer count: single-pointer
 * events go to the engine as plain touches and to the annotation lookup in handleSingleTouch,
 * while events with two or more pointers go to the engine as a pinch built from the first two
 * pointers. A switch between the two modes is bridged by closing one gesture and opening the
 * other. Every valid event is also fed to a GestureDetector, whose callbacks report taps, long
 * presses and double-tap zoom. Engine work is handed to mapTextureView.queueEvent, where the
 * isInMultiTouch flag gates single touches and taps, while popup and toast work goes through
 * mapTextureView.post and keeps at most one popup registered here.
 */
package com.fenvovel.map.engine;

import android.location.Location;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.fenvovel.app.android.jni.GLEngineJNI.AnnotationSearchResult.TrafficPickable;
import com.fenvovel.mapkit.Annotation;
import com.fenvovel.mapkit.Annotation.TouchType;
import com.fenvovel.mapkit.MapViewEventListener.TouchEvent;
import com.fenvovel.mapkit.Popup;

/**
 * This class delegates the UI touch events of a map to the MapEngine, keeping the logical and physical UI separated
 * and hidden from the upper layer.
 **/

class TextureMapUiEventDelegate implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Receives every valid event after the engine calls have been queued; the callbacks below are
     * its tap, long-press and double-tap handlers.
     */
    private GestureDetector gestureDetector;
    private GLMapTextureView mapTextureView;
    private TextureMapEngineDelegate mapEngineDelegate;

    /**
     * The popup currently shown; registerPopup replaces it, so at most one is open.
     */
    private Popup m_popup = null;

    /**
     * Toast for a clicked annotation's popup text; it is cancelled before any later annotation or
     * traffic click shows its result.
     */
    private Toast m_toast = null;

    /**
     * Position and time of the last single-pointer Begin; both the click test and the 8 px panning
     * test measure from here.
     */
    private int lastSingleTouchDownX;
    private int lastSingleTouchDownY;
    private long lastSingleTouchDownTime;

    /**
     * Latest positions of the first two pointers (X1/Y1 for the second), kept so a mode switch can
     * close the old gesture where it last was.
     */
    private int lastTouchX;
    private int lastTouchX1;
    private int lastTouchY;
    private int lastTouchY1;

    /**
     * True between a queued multi-touch Begin and End; it is set and cleared only inside queued
     * runnables, and checked there to drop single touches, taps and long presses during a pinch.
     */
    private boolean isInMultiTouch;

    /**
     * Pointer count of the previous valid event; comparing it with the current count detects a
     * finger being added or removed.
     */
    private int lastPointCount;

    /**
     * Zoom level captured at a Begin and compared at the matching End to decide whether mapDidZoom
     * is sent.
     */
    private float oldZoomLevel;

    /**
     * Returns the popup currently shown, or null once it has been removed.
     */
    public Popup getRegisteredPopup() {
        return m_popup;
    }

    public Toast getRegisteredToast() {
        return m_toast;
    }

    /**
     * Registers this object as both gesture and double-tap listener, so one detector drives every
     * callback below.
     */
    TextureMapUiEventDelegate(GLMapTextureView mapTextureView, TextureMapEngineDelegate mapEngineDelegate) {
        this.mapTextureView = mapTextureView;
        this.mapEngineDelegate = mapEngineDelegate;
        gestureDetector = new GestureDetector(mapTextureView.getContext(), this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Translates the action, picks the single- or multi-pointer path by pointer count, and queues
     * engine calls and listener notifications; nothing is drawn directly here.
     */
    public boolean onTouchEvent(MotionEvent e) {
        TouchEvent touchEvent = translateTouchAction(e);

        if (touchEvent != TouchEvent.Invalid) {
            if (e.getPointerCount() == 1) {
                int touchX = (int) e.getX();
                int touchY = (int) e.getY();
                // Lifting one finger of a pinch leaves a single pointer whose next Move or End
                // arrives while lastPointCount is still above one, so the pinch is closed at its
                // last two-finger positions and a fresh single touch opens, letting the drag
                // continue. For example, a pointer-up still reports two pointers (End on the multi
                // path), then the next one-pointer move triggers this bridge.
                if (lastPointCount > 1 && (touchEvent == TouchEvent.End || touchEvent == TouchEvent.Move)) {
                    handleMultiTouchEvent(TouchEvent.End, lastTouchX, lastTouchY, lastTouchX1, lastTouchY1);
                    handleSingleTouchEngineEvent(TouchEvent.Begin, touchX, touchY);
                }
                if (touchEvent == TouchEvent.Begin || touchEvent == TouchEvent.End) {
                    if (touchEvent == TouchEvent.Begin) {
                        lastSingleTouchDownX = (int) e.getX();
                        lastSingleTouchDownY = (int) e.getY();
                        lastSingleTouchDownTime = System.currentTimeMillis();
                    }
                    // A click is a primary ACTION_UP that is under 20 px and 350 ms from
                    // the last down. For example, down at (100,100) and up at (112,116) is exactly
                    // 20 px away, so it is not a click.
                    boolean isClick = (e.getAction() == MotionEvent.ACTION_UP && getDistance(
                            touchX - lastSingleTouchDownX, touchY
                                    - lastSingleTouchDownY) < 20 && System
                                .currentTimeMillis() - lastSingleTouchDownTime < 350);
                    // Of the Begin and End events here, ACTION_DOWN becomes Down, a click becomes
                    // Click, and any other end (a slow or moved up, CANCEL or OUTSIDE) becomes
                    // Cancel.
                    if (e.getAction() != MotionEvent.ACTION_DOWN && !isClick) {
                        handleSingleTouch(e, TouchType.Cancel);
                    } else {
                        handleSingleTouch(e, isClick ? TouchType.Click
                                : TouchType.Down);
                    }

                    if (touchEvent == TouchEvent.Begin) {
                        // Captured only on Begin, so the End check compares against the zoom at
                        // the start of this gesture.
                        oldZoomLevel = mapEngineDelegate.getZoomLevel();
                    }

                    if (touchEvent == TouchEvent.End) {
                        mapTextureView.queueEvent(new Runnable() {

                            public void run() {
                                // The zoom is read inside the queued runnable, and mapDidZoom
                                // fires only if it differs from the level taken at Begin.
                                if (mapEngineDelegate.getZoomLevel() != oldZoomLevel
                                        && mapTextureView.getMapListener() != null) {
                                    mapTextureView.getMapListener().mapDidZoom(
                                            mapEngineDelegate.getZoomLevel());
                                }
                            }
                        });
                    }
                }
                // Every valid single-pointer event reaches the engine, including the Begin and End
                // handled above; handleSingleTouchEngineEvent drops it while a pinch is still
                // active.
                handleSingleTouchEngineEvent(touchEvent, touchX, touchY);
                // Panning is reported only once the finger is more than 8 px from the last down;
                // an offset of (3,4) is 5 px and sends nothing.
                if (touchEvent == TouchEvent.Move
                        && mapTextureView.getMapListener() != null
                        && getDistance(touchX - lastSingleTouchDownX, touchY
                                - lastSingleTouchDownY) > 8.0f) {
                    mapTextureView.getMapListener().mapIsPanning();
                }
                // Recorded so that a second finger coming down can end this single touch at this
                // point.
                lastTouchX = touchX;
                lastTouchY = touchY;
                lastPointCount = e.getPointerCount();
                // A single-pointer event returns the gesture detector's answer. Multi-pointer events
                // and Invalid actions return false.
                return gestureDetector.onTouchEvent(e);
            } else {
                // A second finger coming down ends the single touch at the first finger's last
                // position before the pinch Begin is queued.
                if (lastPointCount == 1 && touchEvent == TouchEvent.Begin) {
                    handleSingleTouchEngineEvent(TouchEvent.End, lastTouchX,
                            lastTouchY);
                }
                // Only pointers 0 and 1 are tracked; with three or more fingers the rest are
                // ignored.
                lastTouchX = (int) e.getX();
                lastTouchX1 = (int) e.getX(1);
                lastTouchY = (int) e.getY();
                lastTouchY1 = (int) e.getY(1);
                if (touchEvent == TouchEvent.Begin) {
                    oldZoomLevel = mapEngineDelegate.getZoomLevel();
                }

                if (touchEvent == TouchEvent.End) {
                    mapTextureView.queueEvent(new Runnable() {
                        public void run() {
                            if (mapEngineDelegate.getZoomLevel() != oldZoomLevel
                                    && mapTextureView.getMapListener() != null) {
                                mapTextureView.getMapListener().mapDidZoom(
                                        mapEngineDelegate.getZoomLevel());
                            }
                        }
                    });
                }

                // Begin here comes from ACTION_POINTER_DOWN, and End from ACTION_POINTER_UP, UP,
                // CANCEL or OUTSIDE.
                handleMultiTouchEvent(touchEvent, lastTouchX, lastTouchY,
                        lastTouchX1, lastTouchY1);
                // Unlike the single-pointer path, any two-finger move counts as panning, with no
                // distance threshold.
                if (touchEvent == TouchEvent.Move
                        && mapTextureView.getMapListener() != null) {
                    mapTextureView.getMapListener().mapIsPanning();
                }
                // The detector sees the other fingers too: a second finger makes it drop its
                // pending tap, long press and double tap.
                gestureDetector.onTouchEvent(e);
                // Set after the event, so a pointer-up that still reports two pointers leaves this
                // at two and the next one-pointer move triggers the bridge above.
                lastPointCount = e.getPointerCount();
            }
        }
        return false;
    }

    /**
     * Calls disableMultiTouchMode before each single touch so the engine leaves pinch mode; the
     * whole call is dropped while isInMultiTouch is set, and the fourth argument is always 0.
     */
    private void handleSingleTouchEngineEvent(final TouchEvent touchEvent,
            final int touchX, final int touchY) {
        mapTextureView.queueEvent(new Runnable() {
            public void run() {
                if (!isInMultiTouch) {
                    mapEngineDelegate.disableMultiTouchMode();
                    mapEngineDelegate.handleTouchEvent(touchEvent, touchX,
                            touchY, 0);
                }
            }
        });
    }

    /**
     * A Begin sets isInMultiTouch and switches the engine to multi-touch mode. Events are
     * forwarded only while the flag is set, so a Move or a repeated End after the pinch has closed
     * is dropped, and an End clears the flag after it has been forwarded.
     */
    private void handleMultiTouchEvent(final TouchEvent touchEvent,
            final int x1, final int y1, final int x2, final int y2) {
        mapTextureView.queueEvent(new Runnable() {
            public void run() {
                if (touchEvent == TouchEvent.Begin) {
                    isInMultiTouch = true;
                    mapEngineDelegate.enableMultiTouchMode();
                }
                if (isInMultiTouch)
                    mapEngineDelegate.handleMultiTouchEvent(touchEvent, x1, y1,
                            x2, y2);
                if (touchEvent == TouchEvent.End) {
                    isInMultiTouch = false;
                }
            }
        });
    }

    public boolean onDown(MotionEvent e) {
        // Taking the down makes the window hand the view the rest of the gesture.
        return true;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Returning true makes onTouchEvent return true for scroll moves; nothing else is done here.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return true;
    }

    /**
     * A long press is reported as a tap with the flag true, converted to a location at the press
     * point inside the queue; it is skipped during a pinch.
     */
    public void onLongPress(final MotionEvent e) {
        mapTextureView.queueEvent(new Runnable() {
            public void run() {
                if (mapTextureView.getMapListener() != null && !isInMultiTouch) {
                    Location position = mapTextureView.getLatLon((int) e.getX(),
                            (int) e.getY());
                    mapTextureView.getMapListener()
                            .mapWasTappedAtLocation(position, true);
                }
            }
        });
    }

    /**
     * As with onScroll, the event is marked consumed and no fling motion is started here.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return true;
    }

    /**
     * The detector calls this only when no second tap follows in time, so a double tap never also
     * reports a single tap; the flag false marks an ordinary tap.
     */
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        mapTextureView.queueEvent(new Runnable() {
            public void run() {
                if (mapTextureView.getMapListener() != null && !isInMultiTouch) {
                    Location position = mapTextureView.getLatLon((int) e.getX(),
                            (int) e.getY());
                    mapTextureView.getMapListener().mapWasTappedAtLocation(
                            position, false);
                }
            }
        });
        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        // The zoom is left to onDoubleTapEvent, which also sees the second tap's up.
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        // The map is centred on the second tap's point and zoomed in one level when that tap
        // lifts, cancels or leaves the view.
        if (e.getAction() == MotionEvent.ACTION_UP
                || e.getAction() == MotionEvent.ACTION_CANCEL
                || e.getAction() == MotionEvent.ACTION_OUTSIDE) {
            mapTextureView.moveTo(mapTextureView.getLatLon((int) e.getX(),
                    (int) e.getY()));
            mapTextureView.setZoomLevel(mapTextureView.getZoomLevel() + 1.0f,
                    true);
        }
        return true;
    }

    /**
     * Press, click and cancel first wait 50 ms on a new thread and then run their lookup in the
     * view's queue; all three update the engine highlight at the touch point, and only a Click
     * goes on to the listener.
     */
    private void handleSingleTouch(final MotionEvent dispatchedEvent,
            final TouchType touchType) {
        // The lookups below run later on other threads, after the framework has recycled the
        // event it dispatched, so they read a copy of it.
        final MotionEvent event = MotionEvent.obtain(dispatchedEvent);
        if (touchType == TouchType.Click || touchType == TouchType.Cancel
                || touchType == TouchType.Down) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // An interrupt only cuts the wait short; the lookup still runs.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    mapTextureView.queueEvent(new Runnable() {
                        public void run() {
                            // Each of the three touch types reaches the annotation under the
                            // finger; only a click goes on to the popup, toast or traffic item,
                            // so a press that turns into a drag shows none.
                            if (mapTextureView.getMapListener() != null) {
                                // getRawX and getRawY are screen coordinates, so the view's screen
                                // position is subtracted; raw (300, 500) with the view at (0, 100)
                                // gives view point (300, 400).
                                int winCoordinates[] = new int[2];
                                mapTextureView
                                        .getLocationOnScreen(winCoordinates);

                                final Annotation mapAnnotation = mapEngineDelegate
                                 .setHighlightAnnotation((int) event.getRawX()
                                 - winCoordinates[0], (int) event.getRawY()
                                 - winCoordinates[1], touchType);
                                if (touchType != TouchType.Click) {
                                    return;
                                }

                                // An annotation hit takes priority; traffic items are searched
                                // only when no annotation is returned for the touch point.
                                if (mapAnnotation != null) {
                                    final Location loc = mapAnnotation
                                            .getLocation();
                                    mapTextureView.post(new Runnable() {
                                        public void run() {
                                            if (m_toast != null) {
                                                m_toast.cancel();
                                                m_toast = null;
                                            }

                                            int[] screenPos = new int[2];
                                            // worldToViewPort reports whether the location could
                                            // be placed; when it cannot, neither a popup nor a
                                            // toast is shown, even if the listener returned a
                                            // popup.
                                            boolean convertResult = mapEngineDelegate
                                                    .worldToViewPort(loc,
                                                            screenPos);
                                            // The engine's Y is flipped against the view height;
                                            // with a height of 800, an engine Y of 200 becomes
                                            // 600.
                                            screenPos[1] = mapTextureView
                                                    .getHeight() - screenPos[1];

                                            Popup popup = mapTextureView
                                                    .getMapListener()
                                                    .annotationWasTapped(
                                                            mapAnnotation);
                                            // A listener popup wins; the annotation's popup text
                                            // is shown as a bottom toast only when no popup is
                                            // given and the text is non-empty.
                                            if (popup != null && convertResult) {
                                                registerPopup(popup, screenPos);
                                            } else {
                                                String popupText = mapAnnotation
                                                        .getPopupText();
                                                if (popupText != null
                                                        && popupText.length() > 0
                                                        && convertResult) {
                                                    m_toast = Toast
                                                            .makeText(
                                                                    mapTextureView
                                                                            .getContext(),
                                                                    popupText,
                                                                    Toast.LENGTH_LONG);
                                                    m_toast.setGravity(
                                                            Gravity.BOTTOM, 0,
                                                            0);
                                                    m_toast.show();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // Searched at the same view point as the annotation lookup;
                                    // the two ints below repeat that point for placing the popup.
                                    final TrafficPickable trafficPickable = mapEngineDelegate.getClickedTrafficPickable(
                                                    (int) event.getRawX()
                                                    - winCoordinates[0], 
                                                    (int) event.getRawY()
                                                    - winCoordinates[1]);
                                    final int screenXPos = (int) event.getRawX() - winCoordinates[0];
                                    final int screenYPos = (int) event.getRawY() - winCoordinates[1];
                                    if (trafficPickable != null) {
                                        mapTextureView.post(new Runnable() {
                                            public void run() {
                                                if (m_toast != null) {
                                                    m_toast.cancel();
                                                    m_toast = null;
                                                }

                                                // The listener gets the first cross street and the
                                                // message; a null popup leaves nothing shown, since
                                                // the earlier toast is already cancelled.
                                                Popup popup = mapTextureView.getMapListener().trafficIncidentTappedAtCrossStreet(trafficPickable.firstCrossStreet, trafficPickable.message);
                                                
                                                if(popup != null)
                                                {
                                                    int[] screenPos = new int[2];
                                                    screenPos[0] = screenXPos;
                                                    // Same height flip as the annotation popup, applied
                                                    // to the touch point rather than to a converted
                                                    // world location.
                                                    screenPos[1] = mapTextureView.getHeight() - screenYPos;
                                                    registerPopup(popup, screenPos);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                }
            });
            t.start();
        } else {
            // Any other touch type skips the delay and the listener and only updates the
            // highlight.
            mapTextureView.queueEvent(new Runnable() {
                public void run() {
                    int winCoordinates[] = new int[2];
                    mapTextureView.getLocationOnScreen(winCoordinates);
                    mapEngineDelegate.setHighlightAnnotation((int) event.getRawX()
                            - winCoordinates[0], (int) event.getRawY()
                            - winCoordinates[1], touchType);
                }
            });
        }
    }
    
    /**
     * Straight-line length of the offset; squaring makes the signs irrelevant.
     */
    private float getDistance(int deltaX, int deltaY) {
        deltaX = Math.abs(deltaX);
        deltaY = Math.abs(deltaY);
        return (float) Math.sqrt(Math.pow(deltaX, 2)
                + Math.pow(deltaY, 2));
    }

    private TouchEvent translateTouchAction(MotionEvent event) {
        // Primary and secondary pointer actions are folded together: both kinds of down give
        // Begin, and both ups, CANCEL and OUTSIDE give End, so onTouchEvent tells them apart only
        // by pointer count. Any other action, such as hover, becomes Invalid and is ignored.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return TouchEvent.Begin;
            case MotionEvent.ACTION_MOVE:
                return TouchEvent.Move;
            case MotionEvent.ACTION_UP:
                return TouchEvent.End;
            case MotionEvent.ACTION_POINTER_UP:
                return TouchEvent.End;
            case MotionEvent.ACTION_POINTER_DOWN:
                return TouchEvent.Begin;
            case MotionEvent.ACTION_CANCEL:
                return TouchEvent.End;
            case MotionEvent.ACTION_OUTSIDE:
                return TouchEvent.End;
        }
        return TouchEvent.Invalid;
    }

    public void registerPopup(Popup popup, int[] screenLoc) {
        // The previous popup is dismissed first, so passing null just clears the current one.
        removePopup();
        if (popup != null) {
            popup.show(screenLoc);
            this.m_popup = popup;
        }
    }

    public void removePopup() {
        // Does nothing when no popup is registered; otherwise dismisses it and forgets it.
        if (m_popup != null) {
            m_popup.dismiss();
            m_popup = null;
        }
    }
}
