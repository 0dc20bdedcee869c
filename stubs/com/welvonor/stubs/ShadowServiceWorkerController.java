/*
 * Stand-in for the device's WebView provider, service worker part (a Robolectric shadow): Robolectric
 * has no WebView provider, so ServiceWorkerController.getInstance() throws there. This controller keeps
 * the client that the bridge hands it; no service worker ever runs, so the client is never called.
 */
package com.welvonor.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }

    static final class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }
}
