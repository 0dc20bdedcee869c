package com.welvonor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.welvonor.stubs.DeviceTextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the web app's part against MainActivity under Robolectric: starts the activity on the
 * device stand-ins of stubs/, posts each message to the bridge's androidBridge object as the web
 * app's JavaScript does, and reads the reply that the bridge evaluates in the WebView.
 */
public class WebApp {

    private static final String REPLY = "window.Capacitor.fromNative(";
    private static final long REPLY_TIMEOUT_MS = 10_000;

    public final ActivityController<MainActivity> controller;
    private final ShadowWebView webView;
    private final MessageHandler androidBridge;

    public WebApp(boolean loudnessEnhancer) {
        DeviceTextToSpeech.install(loudnessEnhancer);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = shadowOf(controller.get().getBridge().getWebView());
        androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Posts one message and returns the bridge's reply line, or null when none comes. */
    public String call(String message) throws InterruptedException {
        String before = webView.getLastEvaluatedJavascript();
        androidBridge.postMessage(message);
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            // Plugin methods run on the bridge's own thread; the reply comes through the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            String last = webView.getLastEvaluatedJavascript();
            // Every reply is a new string, so identity tells it from an equal earlier one.
            if (last != before && last != null && last.startsWith(REPLY)) return last;
            Thread.sleep(2);
        }
        return null;
    }

    /** The reply's object ({success, data} or {success, error}) to a call of pluginId.methodName. */
    public JSObject call(String pluginId, String methodName, JSObject options) throws Exception {
        JSObject message = new JSObject().put("callbackId", String.valueOf(System.nanoTime()))
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        String reply = call(message.toString());
        return reply == null ? null : new JSObject(reply.substring(REPLY.length(), reply.length() - 1));
    }

    /** Lets the device finish what it has begun: the engine's init, renders, players. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /** What the device did since the last look. */
    public List<String> deviceEvents() {
        synchronized (DeviceTextToSpeech.events) {
            List<String> events = new ArrayList<>(DeviceTextToSpeech.events);
            DeviceTextToSpeech.events.clear();
            return events;
        }
    }

    /** The activities started since the last look. */
    public List<Intent> startedActivities() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> started = new ArrayList<>();
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) started.add(i);
        return started;
    }
}
