package com.welvonor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Welvonor · System entry points (Android)
 *
 *   - Battery optimization: read the status and ask the user to exclude this app.
 *   - Notification settings: open this app's notification settings.
 * Each entry only opens a system page; the user decides there.
 */
@CapacitorPlugin(name = "WelvonorSystem")
public class WelvonorSystemPlugin extends Plugin {

    /**
     * The running app's own package, used to target its own settings pages.
     */
    private String pkg() { return getContext().getPackageName(); }

    /**
     * Open this app's notification settings.
     * API 26+ opens the app's notification page directly; otherwise fall back to the app details page.
     */
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        String pkg = pkg();
        // The per-app notification page needs API 26. Older devices, or a failed launch, fall
        // through to the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                JSObject ret = new JSObject();
                ret.put("action", "app_notification_settings");
                ret.put("direct", true);
                call.resolve(ret);
                return;
            } catch (Throwable ignored) {}
        }
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The details page expects a "package:" URI naming the app.
            intent.setData(Uri.fromParts("package", pkg, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject ret = new JSObject();
            ret.put("action", "application_details");
            ret.put("direct", false);
            call.resolve(ret);
        } catch (Throwable t) {
            // Rejects only when the details page fallback also fails.
            call.reject("\u8fd9\u53f0\u8bbe\u5907\u6253\u4e0d\u5f00\u5e94\u7528\u8bbe\u7f6e\u9875", "NO_SETTINGS");
        }
    }

    /** Read battery optimization status: true = this app is already excluded. */
    @PluginMethod
    public void batteryStatus(PluginCall call) {
        JSObject ret = new JSObject();
        boolean ignoring = false;
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // If PowerManager is unavailable or throws, the result stays false.
            if (pm != null) ignoring = pm.isIgnoringBatteryOptimizations(pkg());
        } catch (Throwable ignored) {}
        ret.put("ignoring", ignoring);
        // Always true; the caller cannot tell it apart from a failed check.
        ret.put("supported", true);
        call.resolve(ret);
    }

    /**
     * Ask that this app be excluded from battery optimization (the user confirms in the system dialog).
     * Falls back to the battery optimization list page, and finally to the app details page.
     */
    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        String pkg = pkg();
        // Each fallback runs only when the previous startActivity throws, for example when no
        // activity handles the action.
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.fromParts("package", pkg, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject ret = new JSObject();
            ret.put("action", "request_ignore_battery_optimizations");
            ret.put("direct", true);
            call.resolve(ret);
            return;
        } catch (Throwable ignored) {}
        try {
            // This list page covers all apps; the user has to find this app there.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject ret = new JSObject();
            ret.put("action", "ignore_battery_optimization_settings");
            ret.put("direct", false);
            call.resolve(ret);
            return;
        } catch (Throwable ignored) {}
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", pkg, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // This last fallback resolves with no action or direct fields, unlike the two above.
            call.resolve();
        } catch (Throwable t) {
            call.reject("\u8fd9\u53f0\u8bbe\u5907\u6253\u4e0d\u5f00\u7535\u6c60\u4f18\u5316\u8bbe\u7f6e", "NO_SETTINGS");
        }
    }
}
