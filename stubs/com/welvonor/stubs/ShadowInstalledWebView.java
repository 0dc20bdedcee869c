/*
 * Stand-in for the device's installed WebView package (a Robolectric shadow): Robolectric reports none,
 * and the bridge reads its version to check that the WebView is recent enough.
 */
package com.welvonor.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }
}
