package com.fenvovel.mapkit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies an overlay that has been added to the map.
 */
public class OverlayId {
	/* The model id of the overlay */
	public long modelId;
	
	/* The runtime canvas id of the overlay */
	public long instanceId;
	
	public OverlayId(JSONObject object) {
		if ( object != null ) {
			// Missing keys read as 0, and a null object leaves both ids at 0. instanceId is read
			// from "canvasId", the same key toJson writes.
			this.modelId = object.optLong("modelId");
			this.instanceId = object.optLong("canvasId");
		}
	}
	
	// the method to generate a JSON object for this OverlayId
    public JSONObject toJson() throws JSONException {
    	JSONObject object = new JSONObject();
    	object.put("modelId", modelId);
    	object.put("canvasId", instanceId);
    	return object;
    }
}
