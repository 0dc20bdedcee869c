/*
 * Drives the speech plugin through WebApp as the web app would, against the stub engine, player
 * and loudness effect. It checks the replies, the device events and the files in the cache's tts
 * folder. Each test builds a fresh WebApp. Speech with a gain and the enhancer present is rendered
 * to a WAV file there and played by a media player. Otherwise, or when rendering fails, the text
 * goes straight to the engine.
 */
package com.welvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WelvonorSpeechPluginTest {

    private static final String LONG_TEXT = "The same sentence, rendered once and then played from the cache.";

    private WebApp app;

    /**
     * Settling runs the main looper past the stub's INIT_MS delay, so the engine has reported init
     * before the first call.
     */
    private void start(boolean loudnessEnhancer) {
        app = new WebApp(loudnessEnhancer);
        app.settle();
    }

    private JSObject call(String method, JSObject options) throws Exception {
        return app.call("WelvonorSpeech", method, options);
    }

    private JSObject speak(String text, int gainMb) throws Exception {
        return call("speak", new JSObject().put("text", text).put("gainMb", gainMb));
    }

    /**
     * A null code stands for an error object with no code field, which optString with a null
     * fallback turns into null.
     */
    private void assertRejected(JSObject reply, String code, String message) throws Exception {
        assertFalse(reply.getBoolean("success"));
        assertEquals(code, reply.getJSObject("error").optString("code", null));
        assertEquals(message, reply.getJSObject("error").getString("message"));
    }

    private File cacheDir() {
        return new File(app.controller.get().getCacheDir(), "tts");
    }

    /**
     * The shadow of the last TextToSpeech made in the test, which here is the one the plugin
     * created.
     */
    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void stateCountsEveryVoiceAndListsEachLanguageOnce() throws Exception {
        // install() adds one en-US and one zh-CN voice, so this extra en-US voice makes voiceCount
        // 3 while languages still lists en-US once.
        ShadowTextToSpeech.addVoice(new Voice("en-us-second", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        start(true);
        assertEquals("{\"ready\":true,\"audioAttributesApplied\":true,\"boostSupported\":true,"
                        + "\"engine\":\"com.welvonor.stubs.tts\",\"voiceCount\":3,\"languages\":[\"en-US\",\"zh-CN\"],"
                        + "\"lastError\":\"\"}",
                call("state", new JSObject()).getJSObject("data").toString());
    }

    @Test
    public void getSupportedVoicesSortsByVoiceName() throws Exception {
        start(true);
        assertEquals("{\"voices\":["
                        + "{\"voiceURI\":\"en-us-local\",\"name\":\"English United States\",\"lang\":\"en-US\",\"localService\":true,\"default\":false},"
                        + "{\"voiceURI\":\"zh-cn-local\",\"name\":\"Chinese China\",\"lang\":\"zh-CN\",\"localService\":true,\"default\":false}]}",
                call("getSupportedVoices", new JSObject()).getJSObject("data").toString());
    }

    @Test
    public void speakClampsTheSettingsAndUsesTheNamedVoice() throws Exception {
        start(true);
        // Rate 5 comes out as 3.0 and pitch 0 as 0.1, per the spoke event. Volume 2 reaches the
        // engine as 1. The named zh-cn-local voice is used although lang is en-US.
        JSObject options = new JSObject().put("text", "hi").put("lang", "en-US").put("rate", 5).put("pitch", 0)
                .put("volume", 2).put("voice", "zh-cn-local");
        assertTrue(call("speak", options).getBoolean("success"));
        assertEquals(List.of("spoke \"hi\" lang=en-US rate=3.0 pitch=0.1 voice=zh-cn-local"), app.deviceEvents());
        // Each speak replaces what the engine was saying rather than queueing behind it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
        assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
    }

    @Test
    public void speakRejectsEmptyTextUnknownLanguageAndARefusingEngine() throws Exception {
        start(true);
        // Whitespace-only text is rejected before the engine is asked, with no error code.
        assertRejected(speak(" \n ", 0), null, "\u6ca1\u6709\u8981\u6717\u8bfb\u7684\u5185\u5bb9");
        // install() never added fr-FR, so the engine reports the language unavailable.
        assertRejected(call("speak", new JSObject().put("text", "hi").put("lang", "fr-FR")), "LANG_UNSUPPORTED",
                "\u7cfb\u7edf\u91cc\u6ca1\u6709\u88c5\u8fd9\u4e2a\u8bed\u8a00\u7684\u53d1\u97f3\u5305");
        // After shutdown the engine refuses speak, and the plugin answers TTS_FAILED.
        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown();
        assertRejected(speak("hi", 0), "TTS_FAILED", "\u7cfb\u7edf\u5f15\u64ce\u62d2\u7edd\u6717\u8bfb");
        // None of the three rejected calls reached the device.
        assertTrue(app.deviceEvents().isEmpty());
    }

    @Test
    public void speakIsNotReadyBeforeTheEngineInitsOrAfterItFails() throws Exception {
        // There is no settle here, so the stub's delayed init has not run when the first speak
        // arrives.
        app = new WebApp(true);
        assertRejected(speak("hi", 0), "NOT_READY", "\u7cfb\u7edf\u8bed\u97f3\u5f15\u64ce\u8fd8\u6ca1\u51c6\u5907\u597d");
        // An ERROR init keeps the plugin not ready, with a different message than before init.
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertRejected(speak("hi", 0), "NOT_READY", "\u7cfb\u7edf\u8bed\u97f3\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25");
    }

    @Test
    public void boostedSpeechIsRenderedOnceThenPlayedWithTheEnhancer() throws Exception {
        start(true);
        // Gain 5000 is played at 1200.0 mB, while 300 below passes unchanged, so the enhancer's
        // gain is capped at 1200.
        assertTrue(speak(LONG_TEXT, 5000).getBoolean("success"));
        String[] files = cacheDir().list();
        assertEquals(1, files.length);
        // The cache name is 24 hex characters. Below, the same text at another gain reuses it, and
        // another language gets a new one.
        assertTrue(files[0], files[0].matches("[0-9a-f]{24}\\.wav"));
        app.settle();
        // The rendered event comes when the file is written, but the player starts only after the
        // stub's delayed onDone, which settling runs.
        assertEquals(List.of("rendered " + files[0], "player started " + files[0] + " with loudness enhancer 1200.0 mB"),
                app.deviceEvents());

        assertTrue(speak(LONG_TEXT, 300).getBoolean("success"));
        app.settle();
        // Playing from the cache releases the previous player before starting the new one and
        // renders nothing.
        assertEquals(List.of("player released " + files[0], "player started " + files[0] + " with loudness enhancer 300.0 mB"),
                app.deviceEvents());
        assertEquals(1, cacheDir().list().length);

        assertTrue(call("speak", new JSObject().put("text", LONG_TEXT).put("gainMb", 300).put("lang", "zh-CN"))
                .getBoolean("success"));
        assertEquals(2, cacheDir().list().length);
    }

    @Test
    public void theCacheIsTrimmedToTheNewest200OncePast400() throws Exception {
        start(true);
        // The 399 planted files have rising modification times, from old000 as the oldest to
        // old398 as the newest.
        for (int i = 0; i < 399; i++) {
            File old = new File(cacheDir(), String.format("old%03d.wav", i));
            assertTrue(old.createNewFile());
            assertTrue(old.setLastModified(1_000_000L + i * 1000L));
        }
        // The plugin trims after it resolves; the next call's reply comes once the trim is done.
        speak("first", 600);
        call("state", new JSObject());
        // 399 plus the first render make 400, which is not past the limit, so nothing is trimmed.
        assertEquals(400, cacheDir().list().length);
        speak("second", 600);
        call("state", new JSObject());
        List<String> left = Arrays.asList(cacheDir().list());
        // Worked case: 401 files keep the two renders as newest, plus old398 down to old201, which
        // are 198 files, so old200 and older are deleted.
        assertEquals(200, left.size());
        assertFalse(left.contains("old200.wav"));
        assertTrue(left.contains("old201.wav"));
        assertEquals(2, left.stream().filter(name -> !name.startsWith("old")).count());
    }

    @Test
    public void withoutTheEnhancerBoostedSpeechIsPlain() throws Exception {
        // Without the enhancer on the device the gain is ignored, and the text is spoken with rate
        // 1.0 and pitch 1.0.
        start(false);
        assertTrue(speak("hi", 600).getBoolean("success"));
        assertEquals(List.of("spoke \"hi\" lang=en-US rate=1.0 pitch=1.0 voice=en-US"), app.deviceEvents());
    }

    @Test
    public void whenRenderingFailsBoostedSpeechIsPlain() throws Exception {
        start(true);
        // Replacing the tts folder with a plain file makes writing the render fail.
        assertTrue(cacheDir().delete() && cacheDir().createNewFile());
        assertTrue(speak("hi", 600).getBoolean("success"));
        assertEquals(List.of("spoke \"hi\" lang=en-US rate=1.0 pitch=1.0 voice=en-US"), app.deviceEvents());
        // The fallback is kept in lastError, which state reports; only the message's start is
        // checked.
        assertTrue(call("state", new JSObject()).getJSObject("data").getString("lastError")
                .startsWith("\u5408\u6210\u5931\u8d25\uff0c\u5df2\u9000\u56de\u666e\u901a\u6717\u8bfb\uff1a"));
    }

    @Test
    public void stopReleasesThePlayerAndDropsPendingRenders() throws Exception {
        start(true);
        speak(LONG_TEXT, 600);
        app.settle();
        String played = cacheDir().list()[0];
        // This drains the events of the first play, so that only stop's effects are checked next.
        app.deviceEvents();
        assertTrue(call("stop", new JSObject()).getBoolean("success"));
        app.settle();
        assertTrue(engine().isStopped());
        // stop stops the engine, removes the loudness effect so no audio effect remains, and
        // releases the player.
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty());
        assertEquals(List.of("player released " + played), app.deviceEvents());

        String pendingText = "A render that is still pending when stop comes.";
        speak(pendingText, 600);
        // stop comes before the stub's delayed onDone, so the file is written but never played.
        call("stop", new JSObject());
        app.settle();
        List<String> events = app.deviceEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("rendered "));
        // The stopped render is not taken from the cache later.
        speak(pendingText, 600);
        // The repeat renders the same file name again instead of playing it; with no settle, no
        // player starts.
        assertEquals(events, app.deviceEvents());
    }

    @Test
    public void openInstallOpensTheVoiceDataCheckOrRejects() throws Exception {
        start(true);
        assertTrue(call("openInstall", new JSObject()).getBoolean("success"));
        // Before only(), Robolectric starts any intent, so the voice data check opens.
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, app.startedActivities().get(0).getAction());
        // With no page registered, the check intent no longer resolves and openInstall rejects.
        SettingsPages.only();
        JSObject reply = call("openInstall", new JSObject());
        assertFalse(reply.getBoolean("success"));
        assertTrue(reply.getJSObject("error").getString("message")
                .startsWith("\u6253\u4e0d\u5f00\u8bed\u97f3\u5305\u5b89\u88c5\u754c\u9762\uff1a"));
    }

    @Test
    public void openSystemSettingsOpensTheFirstPageThatStarts() throws Exception {
        start(true);
        // Every page opens here, so the first choice, TTS settings, is used directly.
        assertEquals("{\"action\":\"com.android.settings.TTS_SETTINGS\",\"direct\":true}",
                call("openSystemSettings", new JSObject()).getJSObject("data").toString());
        SettingsPages.only();
        assertRejected(call("openSystemSettings", new JSObject()), "NO_SETTINGS",
                "\u8fd9\u53f0\u8bbe\u5907\u6253\u4e0d\u5f00\u7cfb\u7edf\u8bbe\u7f6e");
        SettingsPages.add(Settings.ACTION_SETTINGS);
        assertEquals("{\"action\":\"android.settings.SETTINGS\",\"direct\":false}",
                call("openSystemSettings", new JSObject()).getJSObject("data").toString());
        // Once accessibility settings is also present it wins over general settings, so it is
        // tried earlier in the chain.
        SettingsPages.add(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        assertEquals("{\"action\":\"android.settings.ACCESSIBILITY_SETTINGS\",\"direct\":false}",
                call("openSystemSettings", new JSObject()).getJSObject("data").toString());
    }
}
