package com.fenvovel.map.engine;

import android.content.Context;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.app.android.jni.TnMapClientSupportJNI;
import com.fenvovel.mapkit.AssetsHelper;
import com.fenvovel.mapkit.AuthenticationTask;

/**
 * MapEngine Manager
 */
class MapEngineManager {

    // instance for MapEngineManager
    private static MapEngineManager instance = new MapEngineManager();

    /**
     * get singleton instance for MapEngineManager
     * @return MapEngineManager
     */
    public static MapEngineManager getInstance() {
        return instance;
    }

    /**
     * constructor for MapEngineManager here prevents instance creation for multiple times
     */
    private MapEngineManager() {
    }

    /**
     * create the gle engine and initialize.
     */
    public GLEngineJNI createEngine(Context context, boolean isGLE2) {
        // Each call builds a new engine that the singleton does not keep. Config files are copied
        // before their path is read and the engine is created, so the engine finds them on disk.
        final long config = GLEngineJNI.GetDefaultEngineConfig();
        // copy the map configuration files to local Disk
        AssetsHelper.copyMapConfigs(context);
        final String dir = AssetsHelper.getConfigPath(context);
        GLEngineJNI engine = GLEngineJNI.CreateMapEngine(config, dir);
        // The cache limit set below is 50 * 1024 * 1024 = 52,428,800 bytes.
        TnMapClientSupportJNI serviceSupport = engine.GetClientSupport();
        serviceSupport.SetNetworkCallBack(new AuthenticationTask());
        // 50MB native cache
        serviceSupport.CacheSetCapacityBytes(50 * 1024 * 1024);
        return engine;
    }
}
