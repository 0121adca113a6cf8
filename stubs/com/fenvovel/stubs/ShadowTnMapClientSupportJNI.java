/*
 * Stand-in for the native map engine's client support (part of libGLEngineJNI, which can't be
 * had here): a Robolectric shadow of TnMapClientSupportJNI that keeps what it is given.
 */
package com.fenvovel.stubs;

import com.fenvovel.app.android.jni.TnMapClientSupportJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TnMapClientSupportJNI.class)
public class ShadowTnMapClientSupportJNI {
    public Object networkCallBack;
    public long cacheCapacityBytes;
    public String vectorUrl, vectorUrlParams, trafficUrl, trafficUrlParams;
    public int routeClears;

    @Implementation
    protected synchronized void SetNetworkCallBack(Object netCallback) {
        networkCallBack = netCallback;
    }

    @Implementation
    protected synchronized void CacheSetCapacityBytes(long newBytes) {
        cacheCapacityBytes = newBytes;
    }

    @Implementation
    protected synchronized void SetVectorURLProperties(String url, String params) {
        vectorUrl = url;
        vectorUrlParams = params;
    }

    @Implementation
    protected synchronized void SetTrafficURLProperties(String url, String params) {
        trafficUrl = url;
        trafficUrlParams = params;
    }

    @Implementation
    protected synchronized void SetRouteClear() {
        routeClears++;
    }
}
