/*
 * Reports the host app's lifecycle to a remote log collector as JSON posts, and starts API key
 * authentication. On the first call to provideApiKeyAndSecret with a Context listener, it stores
 * the Application, registers lifecycle callbacks and posts OPEN. The callbacks then post RESUME on
 * each resume, BACKGROUND on each pause, and EXIT on a destroy, which also unregisters them. Each
 * post goes generateJSONMessage, then postJSONStatus, then AsyncPostTask, which sends the HTTP
 * request off the UI thread. The static fields are shared by all of these, and generateJSONMessage
 * needs application to be set before it runs.
 */
package com.fenvovel.mapkit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MapService {
	/**
	 * The one callbacks instance that is registered, kept so onActivityDestroyed can unregister
	 * that same object.
	 */
	private static ActivityLifecycleService lifecycleService = null;
	/**
	 * Set after the first registration so later calls neither register again nor post a second
	 * OPEN.
	 */
	private static boolean launchOnce = false;
    /**
     * Read by generateJSONMessage for the package name and the content resolver.
     */
    private static Application application = null;
    
    /**
     * Open and Resume map to APP_ACTIVATED, Background and Exit to APP_DEACTIVATED; each also has
     * its own event name.
     */
    private enum ServicesTriggerType {
    	ServicesTriggerType_Open, ServicesTriggerType_Resume, ServicesTriggerType_Background, ServicesTriggerType_Exit
    };
    
	/**
	 * Sent as app_version in every payload.
	 */
	private static String mapKitVersion = "MapKit 5.0 Release";

    /**
     * A private class to access to activity life cycle callbacks
     */
    private static final class ActivityLifecycleService implements Application.ActivityLifecycleCallbacks {
	
    	@Override
    	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    		Log.e("", "onActivityCreated:" + activity.getLocalClassName());
    	}
    	
    	@Override
    	public void onActivityDestroyed(Activity activity) {
    		// The EXIT message is built before unregistering, while application is still set.
    		appDeactivated(ServicesTriggerType.ServicesTriggerType_Exit);
    		
    		if ( lifecycleService != null ) {
                // After this, no further lifecycle events from these callbacks are posted.
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleService);
    		}
    		Log.e("", "onActivityDestroyed:" + activity.getLocalClassName());
    	}
    	
		@Override
		public void onActivityResumed(Activity activity) {
			// If registration happens before the activity resumes, a launch posts both OPEN and
			// RESUME.
			appActivated(ServicesTriggerType.ServicesTriggerType_Resume);
			Log.e("", "onActivityResumed:" + activity.getLocalClassName());			
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Moving between activities posts BACKGROUND as one pauses, then RESUME as the next
			// resumes.
			appDeactivated(ServicesTriggerType.ServicesTriggerType_Background);
			Log.e("", "onActivityPaused:" + activity.getLocalClassName());
		}

		@Override
		public void onActivitySaveInstanceState( Activity activity, Bundle outState) {
			Log.e("", "onActivitySaveInstanceState:" + activity.getLocalClassName());			
		}
		
		@Override
		public void onActivityStarted(Activity activity) {
			Log.e("", "onActivityStarted:" + activity.getLocalClassName());			
		}
		
		@Override
		public void onActivityStopped(Activity activity) {
			Log.e("", "onActivityStopped:" + activity.getLocalClassName());			
		}
    }

    /**
     * Starts the authentication of the given API key/secret in the background.
     * 
     * @param apikey the application ID authenticated for MAP service
     * @param secret the secret key for this application
     * @param listener any listener you desired to handle the status for authentication
     */
    public static void provideApiKeyAndSecret(String apikey, String secret, MapViewEventListener listener) {
    	// The first app Activity that asks is where the app's life cycle is followed from.
    	if (!launchOnce && listener instanceof Context) {
    		// The cast requires the listener's application context to be an Application instance.
    		application = (Application) ((Context) listener).getApplicationContext();
    		lifecycleService = new ActivityLifecycleService();
    		application.registerActivityLifecycleCallbacks(lifecycleService);
    		launchOnce = true;
    		// Posted only after application is assigned, because the message reads it.
    		appActivated(ServicesTriggerType.ServicesTriggerType_Open);
    	}
    	// Authentication starts on every call, even when launchOnce is already set or the listener
    	// is not a Context.
    	AuthenticationTask task = new AuthenticationTask(apikey, secret, listener);            	
        task.execute(null, null, null);
    }
    
    // Class AsyncPostTask - Allows making HTTP Post calls on a different thread
    protected static final class AsyncPostTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... jsonString) {
        	// A new client for each post; the finally block shuts down its connection manager.
        	DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				// The system property fenvovel.log.url overrides the built-in collector address.
				String hostURL = System.getProperty("fenvovel.log.url", "https://logcollector.example/logshedcollector/api/logs/upload/JSON/denali_product_2");
				HttpPost request = new HttpPost(hostURL);
				
				// Only the first vararg is sent, encoded as UTF-8.
				StringEntity se = new StringEntity(jsonString[0], "UTF-8");
	            
	    		request.setEntity(se);
	    		request.setHeader("Accept", "application/json");
	    		request.setHeader("Content-type", "application/json");
	    		
	    		// This blocks, but only on the AsyncTask background thread.
	    		HttpResponse httpResponse = httpClient.execute(request);
	    		int statusCode = httpResponse.getStatusLine().getStatusCode();
	    		// Only 200 counts as success; for example, 204 is logged as "HTTP post error:
	    		// 204".
	    		if (statusCode == 200) {
	    			Log.e("HTTP Post", "HTTP post successful");
	    		}
	    		else {
	    			Log.e("HTTP Post", String.format("HTTP post error: %d", statusCode));
	    		}
			} catch (Exception e) {
				// Failures are logged and swallowed, so a lost post has no effect on the app.
				Log.d("HTTP Post", "Exception:" + e);
			} finally {
	        	//Shutdown the Connection
				if(httpClient != null && httpClient.getConnectionManager() != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
            return null;
        }
    }
    
    private static void postJSONStatus(String jsonString) {
        AsyncPostTask postTask = new AsyncPostTask();
        // The two nulls become extra array entries that doInBackground ignores. An empty string
        // from a failed build is still posted.
        postTask.execute(jsonString, null, null); 
    }
    
    private static void appActivated(ServicesTriggerType triggerType) {
        // Java assertions run only when enabled for the runtime, so this check usually does
        // nothing.
        assert (triggerType == ServicesTriggerType.ServicesTriggerType_Open || triggerType == ServicesTriggerType.ServicesTriggerType_Resume);
        postJSONStatus(generateJSONMessage(triggerType));
    }
    
    private static void appDeactivated(ServicesTriggerType triggerType) {
        assert (triggerType == ServicesTriggerType.ServicesTriggerType_Background || triggerType == ServicesTriggerType.ServicesTriggerType_Exit);
        postJSONStatus(generateJSONMessage(triggerType));
    }
    
    /**
     * Builds {"trigger", "log_context": {...}, "event_name"}. For example, Resume gives trigger
     * APP_ACTIVATED and event_name RESUME.
     */
    private static String generateJSONMessage(ServicesTriggerType triggerType) {
        String jsonString = "";
        
		try {
			JSONObject logContextDictionary = new JSONObject();
	        logContextDictionary.put("os_name", "android");
	        // The display name of the device's default time zone.
	        logContextDictionary.put("time_zone", TimeZone.getTimeZone(TimeZone.getDefault().getID()).getDisplayName());
	        logContextDictionary.put("app_id", application.getPackageName());
	        logContextDictionary.put("device_make", Build.MANUFACTURER);
	        logContextDictionary.put("ad_id", "TODO");
	        // Milliseconds since the Unix epoch.
	        logContextDictionary.put("utc_timestamp", System.currentTimeMillis());
	        // Uses the device's Settings.Secure ANDROID_ID as log_id.
	        logContextDictionary.put("log_id", Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
	        logContextDictionary.put("os_version", Build.VERSION.RELEASE);
	        logContextDictionary.put("device_model", Build.MODEL);
	        logContextDictionary.put("reg_vid", "TODO");
	        logContextDictionary.put("app_version", mapKitVersion);
	        
	        JSONObject baseDictionary = new JSONObject();
	        baseDictionary.put("trigger", ServiceTypeToString(triggerType));
	        baseDictionary.put("log_context", logContextDictionary);
	        baseDictionary.put("event_name", ServiceTypeToEventName(triggerType));

	        jsonString = baseDictionary.toString();
		} catch (Exception e) {
			Log.d("JSON object", "Exception:" + e);
		} 
        
        
        // Returns an empty string if any step above threw, such as when application is still null.
        return jsonString;
    }

    private static String ServiceTypeToString(ServicesTriggerType triggerType) {
        switch (triggerType) {
            case ServicesTriggerType_Open:
            case ServicesTriggerType_Resume:
                return "APP_ACTIVATED";
            case ServicesTriggerType_Background:
            case ServicesTriggerType_Exit:
                return "APP_DEACTIVATED";
        }
        // This cannot be reached for the four constants; it is a fallback for the compiler.
        assert(false);
        return "UNKNOWN";
    }

    private static String ServiceTypeToEventName(ServicesTriggerType triggerType) {
        switch (triggerType) {
            case ServicesTriggerType_Open:
                return "OPEN";
            case ServicesTriggerType_Resume:
                return "RESUME";
            case ServicesTriggerType_Background:
                return "BACKGROUND";
            case ServicesTriggerType_Exit:
                return "EXIT";
        }
        assert(false);
        return "UNKNOWN";
    }    

}
