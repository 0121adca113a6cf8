/*
 * Turns touch input on the map view into map-engine gestures and listener callbacks. onTouchEvent
 * treats each event as single- or multi-pointer and uses the previous pointer count to notice
 * fingers being added or lifted. It hands engine work to runnables passed to queueEvent, where
 * isInMultiTouch decides whether single-finger or two-finger input reaches the engine. The same
 * events feed a GestureDetector whose callbacks report taps, long presses and double-tap zooms.
 * Annotation and traffic hits are looked up through the queue after a short delay, and popups and
 * toasts are then shown from runnables posted to the view, which are the only code that changes
 * m_popup and m_toast.
 */
package com.fenvovel.map.engine;

import android.location.Location;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.mapkit.Annotation;
import com.fenvovel.mapkit.Annotation.TouchType;
import com.fenvovel.mapkit.MapViewEventListener.TouchEvent;
import com.fenvovel.mapkit.Popup;

/**
 * Acts as both the gesture and double-tap listener of its own detector, so every detector callback
 * below is driven by the events that onTouchEvent passes in.
 */
class MapUiEventDelegate implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Pointer count of the previous handled event; a change between one and more than one marks a
     * finger being added or lifted.
     */
    private int lastPointCount;
    /**
     * Last position sent to the engine: the single finger, or pointer 0 during multi-touch; the
     * fields ending in 1 hold pointer 1 and only multi-pointer events set them.
     */
    private int lastTouchX, lastTouchX1;
    private int lastTouchY, lastTouchY1;
    private GestureDetector gestureDetector;
    /**
     * Zoom captured when a gesture begins and compared in a queued runnable after it ends, to
     * decide whether to report mapDidZoom.
     */
    private float oldZoomLevel;
    private GLMapSurfaceView mapSurfaceView;
    private MapEngineDelegate mapEngineDelegate;
    private Popup m_popup = null;
    private Toast m_toast = null;
    /**
     * Where and when the last single-finger down landed; used both for the click test and for the
     * panning threshold.
     */
    private int lastSingleTouchDownX;
    private int lastSingleTouchDownY;
    private long lastSingleTouchDownTime;
    /**
     * Read and written only inside queued runnables, so it follows the queue's order of begins and
     * ends rather than the order of the incoming events.
     */
    private boolean isInMultiTouch;

    /**
     * Null when no popup is shown, including after removePopup.
     */
    public Popup getRegisteredPopup() {
        return m_popup;
    }

    public Toast getRegisteredToast() {
        return m_toast;
    }

    MapUiEventDelegate(GLMapSurfaceView mapSurfaceView,
            MapEngineDelegate mapEngineDelegate) {

        this.mapSurfaceView = mapSurfaceView;
        this.mapEngineDelegate = mapEngineDelegate;
        this.gestureDetector = new GestureDetector(mapSurfaceView.getContext(),
                this);
        this.gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Returns the detector's result for single-pointer events and false otherwise, including for
     * any action that translateTouchAction maps to Invalid.
     */
    public boolean onTouchEvent(MotionEvent e) {
        TouchEvent touchEvent = translateTouchAction(e);
        if (touchEvent != TouchEvent.Invalid) {
            if (e.getPointerCount() == 1) {
                int touchX = (int) e.getX();
                int touchY = (int) e.getY();

                // After a POINTER_UP, which the multi-pointer branch has already handled, the next
                // single-pointer move or up ends the two-finger gesture at its last coordinates
                // and restarts a single-finger one. The two runnables are queued in this order, so
                // the Begin runs after isInMultiTouch has been cleared and is not dropped.
                if (lastPointCount > 1
                        && (touchEvent == TouchEvent.End || touchEvent == TouchEvent.Move)) {
                    handleMultiTouchEvent(TouchEvent.End, lastTouchX,
                            lastTouchY, lastTouchX1, lastTouchY1);
                    handleSingleTouchEngineEvent(TouchEvent.Begin, touchX,
                            touchY);
                }

                if (touchEvent == TouchEvent.Begin
                        || touchEvent == TouchEvent.End) {

                    if (touchEvent == TouchEvent.Begin) {
                        lastSingleTouchDownX = (int) e.getX();
                        lastSingleTouchDownY = (int) e.getY();
                        lastSingleTouchDownTime = System.currentTimeMillis();
                    }

                    // A click is an up within 20 pixels and 350 ms of the down; for example, a
                    // down at (100,100) and an up at (112,116) are exactly 20 pixels apart, so
                    // that up is not a click and is sent as Cancel.
                    boolean isClick = e.getAction() == MotionEvent.ACTION_UP
                            && getDistance(touchX - lastSingleTouchDownX,
                                    touchY - lastSingleTouchDownY) < 20
                            && System.currentTimeMillis()
                                    - lastSingleTouchDownTime < 350;

                    // With one pointer, Begin only comes from ACTION_DOWN, so each down is sent as
                    // Down, and each end that is not a click, a cancel included, is sent as
                    // Cancel.
                    if (e.getAction() == MotionEvent.ACTION_DOWN || isClick) {
                        this.handleSingleTouch(e,
                                isClick ? TouchType.Click : TouchType.Down);
                    } else {
                        this.handleSingleTouch(e, TouchType.Cancel);
                    }

                    // The End runnable compares the current zoom with this value and calls
                    // mapDidZoom only when they differ.
                    if (touchEvent == TouchEvent.Begin)
                        oldZoomLevel = mapEngineDelegate.getZoomLevel();
                    if (touchEvent == TouchEvent.End) {
                        mapSurfaceView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (mapEngineDelegate.getZoomLevel() != oldZoomLevel
                                        && mapSurfaceView.getMapListener() != null) {
                                    mapSurfaceView.getMapListener().mapDidZoom(
                                            mapEngineDelegate.getZoomLevel());
                                }
                            }
                        });
                    }
                }

                // Each valid single-pointer event reaches the engine, queued after the hit-test
                // thread for this event has been started.
                handleSingleTouchEngineEvent(touchEvent, touchX, touchY);

                // Panning is reported only once the finger is more than 8 pixels from its down
                // point, so small jitter during a tap does not count.
                if (touchEvent == TouchEvent.Move
                        && mapSurfaceView.getMapListener() != null
                        && getDistance(touchX - lastSingleTouchDownX, touchY
                                - lastSingleTouchDownY) > 8) {
                    mapSurfaceView.getMapListener().mapIsPanning();
                }

                lastTouchX = touchX;
                lastTouchY = touchY;
                lastPointCount = e.getPointerCount();
                // A single-pointer event returns the gesture detector's answer.
                return gestureDetector.onTouchEvent(e);
            } else {
                // When a second finger arrives, the single-finger engine gesture is ended at its
                // last position before the two-finger Begin is queued.
                if (lastPointCount == 1 && touchEvent == TouchEvent.Begin) {
                    handleSingleTouchEngineEvent(TouchEvent.End, lastTouchX,
                            lastTouchY);
                }

                // Only pointers 0 and 1 are tracked; coordinates of further fingers never reach
                // the engine.
                lastTouchX = (int) e.getX();
                lastTouchX1 = (int) e.getX(1);

                lastTouchY = (int) e.getY();
                lastTouchY1 = (int) e.getY(1);

                if (touchEvent == TouchEvent.Begin)
                    oldZoomLevel = mapEngineDelegate.getZoomLevel();
                if (touchEvent == TouchEvent.End) {
                    mapSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (mapEngineDelegate.getZoomLevel() != oldZoomLevel
                                    && mapSurfaceView.getMapListener() != null) {
                                mapSurfaceView.getMapListener().mapDidZoom(
                                        mapEngineDelegate.getZoomLevel());
                            }
                        }
                    });
                }

                handleMultiTouchEvent(touchEvent, lastTouchX, lastTouchY,
                        lastTouchX1, lastTouchY1);

                // Unlike the single-finger path, every multi-touch move reports panning, with no
                // distance threshold.
                if (touchEvent == TouchEvent.Move
                        && mapSurfaceView.getMapListener() != null) {
                    mapSurfaceView.getMapListener().mapIsPanning();
                }

                // The detector sees the other fingers too: a second finger makes it drop its
                // pending tap, long press and double tap.
                gestureDetector.onTouchEvent(e);
                lastPointCount = e.getPointerCount();

            }
        }

        return false;
    }

    /**
     * While a two-finger gesture is active in the queue, single-finger input is dropped instead of
     * being mixed into it. The trailing 0 is passed to the engine as it is.
     */
    private void handleSingleTouchEngineEvent(final TouchEvent touchEvent,
            final int touchX, final int touchY) {
        mapSurfaceView.queueEvent(new Runnable() {
            @Override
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
     * Begin sets the flag and switches the engine into multi-touch mode; a Move or End that
     * arrives with the flag unset is ignored. The flag is cleared only after End has been
     * forwarded, so the engine still receives the End.
     */
    private void handleMultiTouchEvent(final TouchEvent touchEvent,
            final int x1, final int y1, final int x2, final int y2) {
        mapSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (touchEvent == TouchEvent.Begin) {
                    isInMultiTouch = true;
                    mapEngineDelegate.enableMultiTouchMode();
                }

                if (isInMultiTouch) {
                    mapEngineDelegate.handleMultiTouchEvent(touchEvent, x1, y1,
                            x2, y2);
                }

                if (touchEvent == TouchEvent.End) {
                    isInMultiTouch = false;
                }

            }
        });
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Taking the down makes the window hand the view the rest of the gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Scrolls and flings are consumed without further action; panning already reaches the engine
     * through handleSingleTouchEngineEvent.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return true;
    }

    /**
     * Reports the press point as a location with the flag true; the conversion runs in the queue
     * and is skipped while a two-finger gesture is active there.
     */
    @Override
    public void onLongPress(final MotionEvent e) {
        mapSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mapSurfaceView.getMapListener() != null
                        && !isInMultiTouch) {
                    Location location = mapSurfaceView.getLatLon(
                            (int) e.getX(), (int) e.getY());
                    mapSurfaceView.getMapListener().mapWasTappedAtLocation(
                            location, true);
                }
            }
        });
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return true;
    }

    /**
     * The detector calls this only when no second tap follows in time, so a double tap never also
     * reports a single tap; the location is reported with the flag false.
     */
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        mapSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mapSurfaceView.getMapListener() != null
                        && !isInMultiTouch) {
                    Location location = mapSurfaceView.getLatLon(
                            (int) e.getX(), (int) e.getY());
                    mapSurfaceView.getMapListener().mapWasTappedAtLocation(
                            location, false);
                }
            }
        });

        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    /**
     * Acts when the second tap's finger lifts or the gesture is cancelled: it moves the map to the
     * tapped point and raises the zoom by one level. Unlike the other callbacks, it calls the view
     * directly instead of queuing the work.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP
                || e.getAction() == MotionEvent.ACTION_CANCEL
                || e.getAction() == MotionEvent.ACTION_OUTSIDE) {
            mapSurfaceView.moveTo(mapSurfaceView.getLatLon(
                    (int) e.getX(), (int) e.getY()));
            mapSurfaceView.setZoomLevel(mapSurfaceView.getZoomLevel() + 1,
                    true);
        }
        return true;
    }

    /**
     * Click, Cancel and Down take the delayed path: a new thread sleeps 50 ms, then queues the hit
     * test, so the test lands in the queue about 50 ms after the engine touch that onTouchEvent
     * queues right after this call.
     */
    private void handleSingleTouch(final MotionEvent dispatchedEvent, final TouchType touchType) {
        // The lookups below run later on other threads, after the framework has recycled the
        // event it dispatched, so they read a copy of it.
        final MotionEvent event = MotionEvent.obtain(dispatchedEvent);

        if (touchType == TouchType.Click || touchType == TouchType.Cancel || touchType == TouchType.Down) {
            final Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e1) {
                    }

                    mapSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {

                            // Each of the three touch types reaches the annotation under the
                            // finger; only a click goes on to the popup, toast or traffic item,
                            // so a press that turns into a drag shows none.
                            if (mapSurfaceView.getMapListener() != null) {

                                int[] location = new int[2];
                                mapSurfaceView.getLocationOnScreen(location);

                                // Raw screen coordinates minus the view's on-screen origin give
                                // view-relative pixels; the highlight call marks the annotation at
                                // that point for the given touch type and returns it, or null.
                                final Annotation mapAnnotation = mapEngineDelegate.setHighlightAnnotation((int)event.getRawX() - location[0], (int)event.getRawY() - location[1], touchType);
                                if (touchType != TouchType.Click) {
                                    return;
                                }
                                if (mapAnnotation != null) {
                                    final Location loc = mapAnnotation.getLocation();

                                    mapSurfaceView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any toast from an earlier tap is cancelled first, so
                                            // only the newest text stays on screen.
                                            if (m_toast != null) {
                                                m_toast.cancel();
                                                m_toast = null;
                                            }

                                            int[] screenPos = new int[2];
                                            boolean convertResult = mapEngineDelegate.worldToViewPort(loc, screenPos);
                                            // The vertical coordinate from worldToViewPort is
                                            // flipped against the view height before it is used as
                                            // the popup position; for a view 800 pixels high, 200
                                            // becomes 600.
                                            screenPos[1] = mapSurfaceView.getHeight() - screenPos[1];

                                            // A popup from the listener takes precedence; without
                                            // one, non-empty popup text becomes a long toast at
                                            // the bottom of the screen. Neither is shown if
                                            // worldToViewPort failed.
                                            Popup popup = mapSurfaceView.getMapListener().annotationWasTapped(mapAnnotation);
                                            if (popup != null && convertResult) {
                                                registerPopup(popup, screenPos);
                                            } else {
                                                String popupText = mapAnnotation.getPopupText();
                                                if (popupText != null && popupText.length() > 0 && convertResult) {
                                                    m_toast = Toast.makeText(mapSurfaceView.getContext(), popupText, Toast.LENGTH_LONG);
                                                    m_toast.setGravity(Gravity.BOTTOM, 0, 0);
                                                    m_toast.show();
                                                }
                                            }
                                        }
                                    });
                                }
                                else {
                                    // With no annotation hit, the same view-relative point is
                                    // tested for a traffic item, and its popup is anchored at the
                                    // tap point itself rather than at a world location.
                                    final GLEngineJNI.AnnotationSearchResult.TrafficPickable trafficPickable =
                                            mapEngineDelegate.getClickedTrafficPickable((int)event.getRawX() - location[0], (int)event.getRawY() - location[1]);
                                    final int screenXPos = (int)event.getRawX() - location[0];
                                    final int screenYPos = (int)event.getRawY() - location[1];

                                    if (trafficPickable != null) {
                                        mapSurfaceView.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (m_toast != null) {
                                                    m_toast.cancel();
                                                    m_toast = null;
                                                }
                                                Popup popup = mapSurfaceView.getMapListener().trafficIncidentTappedAtCrossStreet(trafficPickable.firstCrossStreet, trafficPickable.message);
                                                if (popup != null) {
                                                    // The same vertical flip as for annotations, applied
                                                    // to the tap point.
                                                    int[] screenPosition = { screenXPos, mapSurfaceView.getHeight() - screenYPos};
                                                    registerPopup(popup, screenPosition);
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
        }
        else {
            // Any other touch type only updates the highlight, queued at once with no delay and no
            // listener check.
            mapSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    mapSurfaceView.getLocationOnScreen(location);
                    mapEngineDelegate.setHighlightAnnotation((int)event.getRawX()- location[0], (int)event.getRawY()- location[1], touchType);
                }
            });
        }
    }

    /**
     * Euclidean length of the offset, used against the 20 and 8 pixel thresholds; for instance, an
     * offset of (12,16) gives 20.
     */
    private float getDistance(int deltaX, int deltaY) {
        deltaX = Math.abs(deltaX);
        deltaY = Math.abs(deltaY);
        return (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
    }

    /**
     * Uses the masked action, so the pointer-down and pointer-up of an extra finger map to Begin
     * and End; any action not listed, such as a hover, becomes Invalid.
     */
    private TouchEvent translateTouchAction(MotionEvent event) {
        //TODO: deal with pointer id
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return TouchEvent.Begin;
            case MotionEvent.ACTION_UP:
                return TouchEvent.End;
            case MotionEvent.ACTION_CANCEL:
                return TouchEvent.End;
            case MotionEvent.ACTION_MOVE:
                return TouchEvent.Move;
            case MotionEvent.ACTION_POINTER_DOWN:
                return TouchEvent.Begin;
            case MotionEvent.ACTION_POINTER_UP:
                return TouchEvent.End;
            case MotionEvent.ACTION_OUTSIDE:
                return TouchEvent.End;
        }
        return TouchEvent.Invalid;
    }

    /**
     * Dismisses the current popup first, so at most one popup is registered at a time; passing
     * null only clears the current one. The handlers above call it from runnables posted to the
     * view.
     */
    public void registerPopup(Popup popup, int[] screenLoc)
    {
        removePopup();
        if (popup != null)
        {
            popup.show(screenLoc);
            m_popup = popup;
        }
    }

    /**
     * Does nothing when no popup is registered; afterwards getRegisteredPopup returns null.
     */
    public void removePopup()
    {
        if (m_popup != null)
        {
            m_popup.dismiss();
            m_popup = null;
        }

    }
}
