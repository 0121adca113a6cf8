package com.fenvovel.mapkit;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Signs the API key and secret in with the map service in the background and tells the listener
 * the outcome on the main thread. The no-argument instance is the engine's network callback.
 */
public class AuthenticationTask extends AsyncTask<Void, Void, MapViewEventListener.ConnectivityStatus> {
	public static boolean isSurfaceView;
	/**
	 * Replaced only on a 200 reply; any other outcome keeps the previous notice.
	 */
	public static String copyrightNotice = "";
	public static MapViewEventListener.ConnectivityStatus connStatus;

	private String apikey;
	private String secret;
	private MapViewEventListener listener;

	public AuthenticationTask() {
	}

	public AuthenticationTask(String apikey, String secret, MapViewEventListener listener) {
		this.apikey = apikey;
		this.secret = secret;
		this.listener = listener;
	}

	@Override
	protected MapViewEventListener.ConnectivityStatus doInBackground(Void... params) {
		// Unreachable covers any exception and any status other than 200, 401 or 403, such as 500.
		MapViewEventListener.ConnectivityStatus status = MapViewEventListener.ConnectivityStatus.Unreachable;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(System.getProperty("fenvovel.auth.url", "https://auth.example/mapkit/api/authenticate"));
			JSONObject body = new JSONObject();
			body.put("apikey", apikey);
			body.put("secret", secret);
			request.setEntity(new StringEntity(body.toString(), "UTF-8"));
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");

			HttpResponse httpResponse = httpClient.execute(request);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				copyrightNotice = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8")).getString("copyright");
				status = MapViewEventListener.ConnectivityStatus.Authenticated;
			} else if (statusCode == 401 || statusCode == 403) {
				status = MapViewEventListener.ConnectivityStatus.Rejected;
			}
		} catch (Exception e) {
			Log.d("Authentication", "Exception:" + e);
		} finally {
			// Runs on every path, so the client's connections are released even after an
			// exception.
			httpClient.getConnectionManager().shutdown();
		}
		connStatus = status;
		return status;
	}

	@Override
	protected void onPostExecute(MapViewEventListener.ConnectivityStatus status) {
		// The no-argument instance has no listener, so nothing is delivered for it.
		if (listener != null) {
			listener.connectivityStatusChanged(status);
		}
	}
}
