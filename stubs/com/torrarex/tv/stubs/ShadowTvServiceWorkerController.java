package com.torrarex.tv.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the device WebView provider's ServiceWorkerController. Robolectric has no WebView
 * provider, so the framework's getInstance() (which androidx ServiceWorkerControllerCompat calls)
 * would fail; this shadow hands out one working controller that keeps its settings and client.
 * Registered through src/test/resources/robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowTvServiceWorkerController {
    private static ServiceWorkerController instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }

    private static final class Controller extends ServiceWorkerController {
        private final ServiceWorkerWebSettings settings = new Settings();
        private ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
    }

    /** Defaults as documented for the platform's service worker settings. */
    private static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true, fileAccess = true, blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
