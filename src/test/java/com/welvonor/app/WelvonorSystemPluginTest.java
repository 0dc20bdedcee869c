/*
 * Checks the system plugin's settings shortcuts and battery status through WebApp, reading which
 * intent each call started. The @Before method builds a fresh WebApp for every test. SettingsPages
 * then limits which pages resolve, so the fallback order shows one page at a time. A successful
 * reply names the action opened and says whether it was the direct page.
 */
package com.welvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelvonorSystemPluginTest {

    private WebApp app;

    @Before
    public void start() {
        app = new WebApp(true);
    }

    private JSObject call(String method) throws Exception {
        return app.call("WelvonorSystem", method, new JSObject());
    }

    /**
     * This also drains the started list, so a later call in the same test sees only its own
     * intent.
     */
    private Intent onlyStarted() {
        List<Intent> started = app.startedActivities();
        assertEquals(1, started.size());
        return started.get(0);
    }

    private void assertNoSettings(JSObject reply, String message) throws Exception {
        assertFalse(reply.getBoolean("success"));
        assertEquals("NO_SETTINGS", reply.getJSObject("error").getString("code"));
        assertEquals(message, reply.getJSObject("error").getString("message"));
    }

    @Test
    public void openNotificationSettingsOpensThisAppsNotificationPage() throws Exception {
        // Robolectric resolves any intent by default, so this app's own notification page opens
        // directly, with the package passed as an extra.
        assertEquals("{\"action\":\"app_notification_settings\",\"direct\":true}",
                call("openNotificationSettings").getJSObject("data").toString());
        Intent intent = onlyStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("com.welvonor.app", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openNotificationSettingsFallsBackToAppDetailsOrRejects() throws Exception {
        // With no page registered, the call rejects with NO_SETTINGS and starts nothing.
        SettingsPages.only();
        assertNoSettings(call("openNotificationSettings"),
                "\u8fd9\u53f0\u8bbe\u5907\u6253\u4e0d\u5f00\u5e94\u7528\u8bbe\u7f6e\u9875");

        // With only app details available the call falls back to it, passing a package: URI for
        // this app and reporting direct as false.
        SettingsPages.add(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("{\"action\":\"application_details\",\"direct\":false}",
                call("openNotificationSettings").getJSObject("data").toString());
        Intent intent = onlyStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.welvonor.app", intent.getDataString());
    }

    @Test
    public void batteryStatusTellsWhetherThisAppIsExcluded() throws Exception {
        // The shadow power manager marks this package as excluded, and batteryStatus reports that
        // as ignoring true.
        shadowOf(app.controller.get().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("com.welvonor.app", true);
        assertEquals("{\"ignoring\":true,\"supported\":true}", call("batteryStatus").getJSObject("data").toString());
    }

    @Test
    public void requestIgnoreBatteryOptimizationsAsksForThisPackage() throws Exception {
        assertEquals("{\"action\":\"request_ignore_battery_optimizations\",\"direct\":true}",
                call("requestIgnoreBatteryOptimizations").getJSObject("data").toString());
        Intent intent = onlyStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.welvonor.app", intent.getDataString());
    }

    @Test
    public void requestIgnoreBatteryOptimizationsFallsBackInOrder() throws Exception {
        // With no page, the call gives NO_SETTINGS; with app details alone, it succeeds without
        // data; once the battery optimization list is added, it is preferred over app details.
        SettingsPages.only();
        assertNoSettings(call("requestIgnoreBatteryOptimizations"),
                "\u8fd9\u53f0\u8bbe\u5907\u6253\u4e0d\u5f00\u7535\u6c60\u4f18\u5316\u8bbe\u7f6e");

        SettingsPages.add(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        JSObject details = call("requestIgnoreBatteryOptimizations");
        assertEquals(true, details.getBoolean("success"));
        // This fallback resolves with no data, unlike the notification call's fallback to the same
        // page.
        assertFalse(details.has("data"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, onlyStarted().getAction());

        SettingsPages.add(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        assertEquals("{\"action\":\"ignore_battery_optimization_settings\",\"direct\":false}",
                call("requestIgnoreBatteryOptimizations").getJSObject("data").toString());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, onlyStarted().getAction());
    }
}
