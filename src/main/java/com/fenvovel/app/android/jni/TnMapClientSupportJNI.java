/*
 * Declares native entry points for configuring a map client: cache limits in bytes and objects,
 * route data, resource and landmark paths, an HTTP proxy, URL client credentials and a network
 * callback object. Only the two shorter SetRouteNewRoute overloads run in Java; they forward to
 * the native four-argument form. The private constructor stores a native handle, so other Java
 * code cannot create instances directly.
 */
package com.fenvovel.app.android.jni;

public class TnMapClientSupportJNI {
	public static final int REQUEST_RESULT_COMPLETE = 1;
	public static final int REQUEST_RESULT_FAIL = 2;

	public native void CacheSetCapacityBytes(long newBytes);

	public native void CacheSetCapacityObjects(int newObjects);

	public native void SetRouteClear();

	/**
	 * Both the route type and the transportation mode are sent as "default"; the three-argument
	 * form below defaults only the mode.
	 */
	public void SetRouteNewRoute(long requestId, String request) {
		SetRouteNewRoute(requestId, request, "default", "default");
	}

	public void SetRouteNewRoute(long requestId, String request, String type) {
		SetRouteNewRoute(requestId, request, type, "default");
	}

	public native void SetRouteNewRoute(long request_id, String request_string, String routeType, String transportationMode);

	public native void SetRouteNewSegment();

	public native void SetRouteNewEdge();

	public native void SetRouteAddPoint(double lat, double lon, double width);

	public native void SetRequestResult(int requestId);

	public native void SetResourcePath(String path);

	public native void EnableHttpProxy(String server, int port, String usrname, String password);

	public native void DisableHttpProxy();

	public native void SetVectorURLProperties(String clientID, String signature);

	public native void SetLandmarkDataBaseURL(String local_path);

	public native void SetTrafficURLProperties(String clientID, String signature);

	public native void SetNetworkCallBack(Object netCallback);

	private long nativeId;

	private TnMapClientSupportJNI(long nativeId) {
		this.nativeId = nativeId;
	}
}
