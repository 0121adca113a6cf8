package com.fenvovel.mapkit;

import android.location.Location;

/**
 * Every method is abstract, so implementers must provide all eight, including ones they ignore.
 * Callbacks that return a Popup may return null when no popup is wanted.
 */
public interface MapViewEventListener {
	/** Touch event send for the touch to screen, to show what's the status of the touch */
	public enum TouchEvent {
		/** the touch event has begun */
		Begin,
		/** the touch event for move */
		Move,
		/* the touch event for end */
		End,
		/* the touch event is not valid for handle for all others */
		Invalid
	};
	
	/** Provides a set of values that indicate the loading state of the map. */
	public enum MapLoadStatus {
		/** The map view has been created, but no other map events have occurred. */
		Created,
		/** The map view has been resized. */
		Resized,
		/** The map view has been rendered, and no other map events have occurred */
		Rendered	
	};
	
	/** Provides a set of connectivity status of the interface. */
	public enum ConnectivityStatus {
		/**
		 * Delivered through connectivityStatusChanged; Authenticated, Rejected and Unreachable are
		 * the only states.
		 */
		Authenticated,
		Rejected,
		Unreachable
	};

	/**
	 * Notification for user's map load status change
	 */
	public void mapLoadStatusChanged(MapLoadStatus status);
	
	/**
	 * Notification for user panning the map
	 */
	public void mapIsPanning();
	
	/**
	 * Notification for user zooming the map
	 */
	public void mapIsZooming();
	
	/**
	 * Notification for user did zoom the map
	 * @param zoomLevel the latest zoom level after user has zoomed the map
	 */
	public void mapDidZoom(float zoomLevel);
	
	/**
	 * Notification for user map been tapped
	 * @param location the Location for the tapped point
	 * @param isLong whether this is a long tap
	 */
	public boolean mapWasTappedAtLocation(Location location, boolean isLong);
	
	/**
	 * Notification for connectivity status
	 * @param status the status for connectivity 
	 */
	public void connectivityStatusChanged(ConnectivityStatus status);
	
	/**
	 * Notification when a map annotation was tapped, You can choose to return a popup bubble for 
	 * this annotation indicating it's been selected.
	 * @param annotation the annotation that been tapped on
	 * @return Popup if you can provide one associated with this annotation
	 */
	public Popup annotationWasTapped(Annotation annotation);
	
	/**
	 * Notification when a traffic incident near tap point been tapped
	 * @param cross1 cross1 street name of the incident
	 * @param cross2 cross2 street name of the incident
	 * @return Popup if you can provide one associated for this incident
	 */
	public Popup trafficIncidentTappedAtCrossStreet(String cross1, String cross2);
}
