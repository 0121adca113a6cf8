/*
 * Builds a screen with exactly one map view, picked by the texture extra, stacked in a FrameLayout
 * under a grey blank layer whose id the map is given. The activity is the map's listener: every
 * callback is logged and appended to callbacks, which callers read to follow progress. When the
 * map reports Created it builds two annotations, adds and shows each, and then frames both, with
 * lookAt on a MapView and showRegion on a TextureMapView. Resume and pause are forwarded to
 * whichever view exists.
 */
package com.fenvovel.example;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvovel.mapkit.Annotation;
import com.fenvovel.mapkit.MapService;
import com.fenvovel.mapkit.MapView;
import com.fenvovel.mapkit.MapViewEventListener;
import com.fenvovel.mapkit.Popup;
import com.fenvovel.mapkit.TextureMapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An app's screen with a map: a MapView (or, with EXTRA_TEXTURE, a TextureMapView) under a blank
 * view that hides it until the first frame. Once the map is created it adds two annotations,
 * shows them and looks at them.
 */
public class MapExampleActivity extends Activity implements MapViewEventListener {
    /**
     * Read in onCreate; when absent it defaults to false, which gives a MapView.
     */
    public static final String EXTRA_TEXTURE = "texture";
    /** The app's own key and secret for the map service. */
    public static final String API_KEY = "example-app-key";
    public static final String SECRET = "example-app-secret";
    private static final String TAG = "MapExample";

    /**
     * Synchronized because the listener methods append to it while other code reads it with
     * contains.
     */
    public final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled once when the map reports Created; a second Created status would add two more.
     */
    public final List<Annotation> annotations = new ArrayList<Annotation>();
    /**
     * onCreate sets exactly one of the two fields; onResume, onPause and mapLoadStatusChanged tell
     * the kinds apart by whether mapView is null.
     */
    public MapView mapView;
    public TextureMapView textureMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any map view exists, so the credentials are in place when the views are
        // created.
        MapService.provideApiKeyAndSecret(API_KEY, SECRET, this);
        FrameLayout layout = new FrameLayout(this);
        View blankLayer = new View(this);
        // The layer needs an id because init receives that id rather than the view itself.
        blankLayer.setId(View.generateViewId());
        blankLayer.setBackgroundColor(Color.LTGRAY);
        if (getIntent().getBooleanExtra(EXTRA_TEXTURE, false)) {
            textureMapView = new TextureMapView(this);
            layout.addView(textureMapView);
            textureMapView.init(blankLayer.getId(), this);
            // setServerUrl is static and set after init; the same values are used for both view
            // kinds.
            TextureMapView.setServerUrl("https://tiles.example/vector", "key=demo", "https://tiles.example/traffic", "key=demo");
        } else {
            mapView = new MapView(this);
            layout.addView(mapView);
            mapView.init(blankLayer.getId(), this);
            MapView.setServerUrl("https://tiles.example/vector", "key=demo", "https://tiles.example/traffic", "key=demo");
        }
        // Added after the map so it is drawn on top of it.
        layout.addView(blankLayer);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        } else {
            textureMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        } else {
            textureMapView.onPause();
        }
    }

    private void log(String callback) {
        Log.i(TAG, callback);
        callbacks.add(callback);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("example");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Override
    public void mapLoadStatusChanged(MapLoadStatus status) {
        log("mapLoadStatusChanged " + status);
        // Every other status is only logged; annotations are built once, on Created.
        if (status != MapLoadStatus.Created) {
            return;
        }
        Annotation ferryBuilding = new Annotation(this, android.R.drawable.star_on, location(37.7955, -122.3937));
        Annotation coitTower = new Annotation(this, android.R.drawable.star_on, location(37.8024, -122.4058));
        ferryBuilding.setPopupText("Ferry Building");
        coitTower.setPopupText("Coit Tower");
        annotations.add(ferryBuilding);
        annotations.add(coitTower);
        // Each annotation is added before it is shown.
        for (Annotation annotation : annotations) {
            if (mapView != null) {
                mapView.addAnnotation(annotation);
                mapView.showAnnotation(annotation);
            } else {
                textureMapView.addAnnotation(annotation);
                textureMapView.showAnnotation(annotation);
            }
        }
        if (mapView != null) {
            mapView.lookAt(new ArrayList<Annotation>(annotations));
        } else {
            // The corners are the two annotations' coordinates, the higher latitude and more
            // western longitude first, so the region covers both.
            textureMapView.showRegion(37.8024, -122.4058, 37.7955, -122.3937);
        }
    }

    @Override
    public void mapIsPanning() {
        log("mapIsPanning");
    }

    @Override
    public void mapIsZooming() {
        log("mapIsZooming");
    }

    @Override
    public void mapDidZoom(float zoomLevel) {
        log("mapDidZoom " + zoomLevel);
    }

    @Override
    public boolean mapWasTappedAtLocation(Location location, boolean isLong) {
        log("mapWasTappedAtLocation " + location.getLatitude() + "," + location.getLongitude() + (isLong ? " long" : ""));
        return false;
    }

    @Override
    public void connectivityStatusChanged(ConnectivityStatus status) {
        log("connectivityStatusChanged " + status);
    }

    @Override
    public Popup annotationWasTapped(Annotation annotation) {
        log("annotationWasTapped " + annotation.getPopupText());
        // With no popup returned, the map shows the annotation's popup text as a toast.
        return null;
    }

    @Override
    public Popup trafficIncidentTappedAtCrossStreet(String cross1, String cross2) {
        log("trafficIncidentTappedAtCrossStreet " + cross1 + " / " + cross2);
        return null;
    }
}
