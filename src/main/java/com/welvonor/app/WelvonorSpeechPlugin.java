/*
 * Exposes the system TextToSpeech engine to JavaScript as a Capacitor plugin with two speaking
 * paths. load() starts the engine, whose onInit sets ready. speak() then either hands text
 * straight to the engine or, when a positive gain is requested and the device has a
 * loudness-enhancer effect, renders the text to a cached wav file. The engine's progress listener
 * joins the two halves: the pending map ties each utterance id to its target file, and onDone
 * passes the finished file to playFile, which plays it on the UI thread with a LoudnessEnhancer
 * attached. stopPlayback and attachGain share the plugin's monitor, so player and enhancer change
 * under one lock.
 */
package com.welvonor.app;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Welvonor · On-device TTS (Android)
 *
 *   - Normal volume: the system TTS engine speaks directly.
 *   - Boost (gainMb > 0): render to a wav file via synthesizeToFile, play it with a LoudnessEnhancer set to that
 *     many millibels, and cache the file for reuse. LoudnessEnhancer only boosts gain; it does not shape EQ.
 *
 * JS methods: state / getSupportedVoices / speak / stop / openInstall / openSystemSettings
 */
@CapacitorPlugin(name = "WelvonorSpeech")
public class WelvonorSpeechPlugin extends Plugin implements TextToSpeech.OnInitListener {

    private static final int CACHE_MAX = 400;     // cached file count that triggers trimming
    /**
     * Used only by trimCache after a boosted render. With 401 files, sorting by modification time
     * and deleting the first 401 - 200 = 201 leaves the 200 newest.
     */
    private static final int CACHE_TRIM_TO = 200;

    private TextToSpeech tts;
    /**
     * Volatile because onInit writes it while speak and state read it, and these may run on
     * different threads.
     */
    private volatile boolean ready = false;
    /**
     * Only records whether tts.setAudioAttributes returned SUCCESS. state() reports it, but
     * speaking does not depend on it.
     */
    private boolean audioAttrsApplied = false;
    private boolean boostSupported = false;       // EFFECT_TYPE_LOUDNESS_ENHANCER present on this device
    /**
     * Holds the most recent failure message. Assignments only ever overwrite it with a new
     * message, so state() and a NOT_READY rejection can show an earlier failure.
     */
    private String lastError = "";

    private File cacheDir;                        // synthesized audio cache
    /**
     * Guarded by synchronizing on the map itself. speakBoosted adds entries; onDone, onError, the
     * speakBoosted fallback, stop and handleOnDestroy remove them.
     */
    private final Map<String, File> pending = new HashMap<>(); // utteranceId → render target

    private MediaPlayer player;                   // current playback
    private LoudnessEnhancer enhancer;            // loudness boost on the current playback
    /**
     * Set by speakBoosted and reset to 0 by its fallback path. playFile's UI-thread runnable
     * copies it into a local when it runs, so each player keeps the gain current at setup.
     */
    private int currentGainMb = 0;                // applied after playback is prepared

    @Override
    public void load() {
        // If this throws, cacheDir may stay null, and speak then skips the boosted path.
        try {
            cacheDir = new File(getContext().getCacheDir(), "tts");
            if (!cacheDir.exists()) cacheDir.mkdirs();
        } catch (Throwable t) { lastError = "\u521b\u5efa\u6717\u8bfb\u7f13\u5b58\u76ee\u5f55\u5931\u8d25\uff1a" + t.getMessage(); }

        // Probed once at load. speak boosts only when this is true, so a requested gain on a
        // device without the effect falls back to direct speech at normal loudness.
        boostSupported = probeLoudnessEnhancer();

        try {
            // Initialize asynchronously; onInit drives the ready state.
            tts = new TextToSpeech(getContext(), this);
            // This listener fires for both direct speech and file renders. Only renders have a
            // pending entry, so direct utterances find nothing in the map and nothing extra is
            // played.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {}
                @Override public void onDone(String utteranceId) {
                    File f;
                    synchronized (pending) { f = pending.remove(utteranceId); }
                    // A file of 44 bytes or less holds at most a canonical wav header and no
                    // audio, so it is not played. The same test in speakBoosted treats such a file
                    // as a cache miss.
                    if (f != null && f.exists() && f.length() > 44) playFile(f);
                }
                @Override public void onError(String utteranceId) {
                    synchronized (pending) { pending.remove(utteranceId); }
                    lastError = "\u7cfb\u7edf\u8bed\u97f3\u5f15\u64ce\u5408\u6210\u5931\u8d25";
                }
                // The overload with an error code forwards to the one above, so both versions
                // clean up pending the same way.
                @Override public void onError(String utteranceId, int errorCode) { onError(utteranceId); }
            });
        } catch (Throwable t) {
            lastError = "\u65e0\u6cd5\u542f\u52a8\u7cfb\u7edf\u8bed\u97f3\u5f15\u64ce\uff1a" + t.getMessage();
        }
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves ready false, and speak then rejects with NOT_READY
        // and the message set here.
        ready = (status == TextToSpeech.SUCCESS);
        if (!ready) {
            lastError = "\u7cfb\u7edf\u8bed\u97f3\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25";
            return;
        }
        applyAudioAttributes();
    }

    private void applyAudioAttributes() {
        if (tts == null) return;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            int r = tts.setAudioAttributes(attrs);
            audioAttrsApplied = (r == TextToSpeech.SUCCESS);
        } catch (Throwable t) {
            audioAttrsApplied = false;
            lastError = "\u8bbe\u7f6e\u97f3\u9891\u6d41\u5931\u8d25\uff1a" + t.getMessage();
        }
    }

    private boolean probeLoudnessEnhancer() {
        try {
            // Lists the effects the device exposes and looks for the loudness-enhancer type. Any
            // exception counts as unsupported.
            AudioEffect.Descriptor[] list = AudioEffect.queryEffects();
            if (list == null) return false;
            for (AudioEffect.Descriptor d : list) {
                if (d != null && AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER.equals(d.type)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // ---------- Status ----------

    @PluginMethod
    public void state(PluginCall call) {
        // Each voice locale becomes a language tag, duplicates are dropped and the list is sorted.
        // For example, voices for en-US, en-US and de-DE yield [de-DE, en-US] with voiceCount 3.
        JSObject ret = new JSObject();
        ret.put("ready", ready);
        ret.put("audioAttributesApplied", audioAttrsApplied);
        ret.put("boostSupported", boostSupported);
        ret.put("engine", engineName());
        Set<Voice> vs = null;
        try { if (tts != null) vs = tts.getVoices(); } catch (Throwable ignored) {}
        JSArray langs = new JSArray();
        int voiceCount = 0;
        if (vs != null) {
            voiceCount = vs.size();
            ArrayList<String> tags = new ArrayList<>();
            for (Voice v : vs) {
                String tag = v.getLocale().toLanguageTag();
                if (!tags.contains(tag)) tags.add(tag);
            }
            Collections.sort(tags);
            for (String t : tags) langs.put(t);
        }
        ret.put("voiceCount", voiceCount);
        ret.put("languages", langs);
        ret.put("lastError", lastError == null ? "" : lastError);
        call.resolve(ret);
    }

    /**
     * Returns the default engine name, or an empty string when the engine is missing or the call
     * throws.
     */
    private String engineName() {
        try { return tts != null ? String.valueOf(tts.getDefaultEngine()) : ""; } catch (Throwable t) { return ""; }
    }

    // ---------- Voices ----------

    @PluginMethod
    public void getSupportedVoices(PluginCall call) {
        JSArray arr = new JSArray();
        try {
            if (tts != null) {
                Set<Voice> vs = tts.getVoices();
                if (vs != null) {
                    // Copied into a list and sorted by voice name so the order is stable across
                    // calls.
                    ArrayList<Voice> ordered = new ArrayList<>(vs);
                    Collections.sort(ordered, new Comparator<Voice>() {
                        @Override public int compare(Voice a, Voice b) { return a.getName().compareTo(b.getName()); }
                    });
                    for (Voice v : ordered) {
                        Locale l = v.getLocale();
                        JSObject o = new JSObject();
                        o.put("voiceURI", v.getName());
                        // This display name comes from the locale alone, so several voices can
                        // share it. voiceURI carries the unique engine voice name, which speak's
                        // voice option matches.
                        o.put("name", l.getDisplayLanguage() + " " + l.getDisplayCountry());
                        o.put("lang", l.toLanguageTag());
                        o.put("localService", !v.isNetworkConnectionRequired());
                        // No voice is marked as default in this list.
                        o.put("default", false);
                        arr.put(o);
                    }
                }
            }
        } catch (Throwable t) { lastError = "\u8bfb\u53d6\u97f3\u8272\u5931\u8d25\uff1a" + t.getMessage(); }
        JSObject ret = new JSObject();
        ret.put("voices", arr);
        call.resolve(ret);
    }

    // ---------- Speak (main entry point) ----------

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // Blank text is rejected before engine readiness is checked.
        if (text == null || text.trim().isEmpty()) { call.reject("\u6ca1\u6709\u8981\u6717\u8bfb\u7684\u5185\u5bb9"); return; }
        if (tts == null || !ready) {
            // Prefers the last recorded error over the generic not-ready message, so a failed init
            // reaches the caller.
            call.reject(lastError != null && !lastError.isEmpty() ? lastError : "\u7cfb\u7edf\u8bed\u97f3\u5f15\u64ce\u8fd8\u6ca1\u51c6\u5907\u597d", "NOT_READY");
            return;
        }

        String lang = call.getString("lang", "en-US");
        // Out-of-range options are pinned, not rejected. Rate 5 becomes 3.0, pitch 0 becomes 0.1,
        // volume 1.5 becomes 1.0, and gainMb 2000 becomes 1200 millibels.
        float rate = clamp(call.getFloat("rate", 1.0f), 0.1f, 3.0f);
        float pitch = clamp(call.getFloat("pitch", 1.0f), 0.1f, 2.0f);
        float volume = clamp(call.getFloat("volume", 1.0f), 0f, 1f);
        String voiceName = call.getString("voice", "");
        int gainMb = clampInt(call.getInt("gainMb", 0), 0, 1200);
        // Boosting needs both a positive gain and a supported effect.
        boolean boost = gainMb > 0 && boostSupported;

        Locale locale = Locale.forLanguageTag(lang);
        try {
            int avail = tts.isLanguageAvailable(locale);
            // Other results from isLanguageAvailable, such as language-only or country matches,
            // are accepted and speaking goes ahead.
            if (avail == TextToSpeech.LANG_NOT_SUPPORTED || avail == TextToSpeech.LANG_MISSING_DATA) {
                call.reject("\u7cfb\u7edf\u91cc\u6ca1\u6709\u88c5\u8fd9\u4e2a\u8bed\u8a00\u7684\u53d1\u97f3\u5305", "LANG_UNSUPPORTED");
                return;
            }
            // Language, rate, pitch and voice persist on the shared engine across calls. An
            // unknown voice name leaves the current voice unchanged.
            tts.setLanguage(locale);
            tts.setSpeechRate(rate);
            tts.setPitch(pitch);
            if (voiceName != null && !voiceName.isEmpty()) applyVoice(voiceName);
        } catch (Throwable t) {
            call.reject("\u6717\u8bfb\u8bbe\u7f6e\u5931\u8d25\uff1a" + t.getMessage(), "TTS_FAILED");
            return;
        }

        final Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        // Ids combine a w prefix with nanoTime, so successive calls get distinct keys for the
        // pending map.
        String utterId = "w" + System.nanoTime();

        // A null cacheDir from a failed load sends boosted requests down the direct path.
        if (boost && cacheDir != null) {
            speakBoosted(call, text, params, utterId, gainMb, lang, rate, pitch, voiceName);
            return;
        }

        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterId);
        try {
            // Any boosted playback still running is stopped first. Together with QUEUE_FLUSH, this
            // leaves only the new utterance audible.
            stopPlayback();
            int r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utterId);
            if (r == TextToSpeech.ERROR) {
                call.reject("\u7cfb\u7edf\u5f15\u64ce\u62d2\u7edd\u6717\u8bfb", "TTS_FAILED");
                return;
            }
            // Resolves as soon as the engine accepts the text, not when speech ends.
            call.resolve();
        } catch (Throwable t) {
            call.reject("\u6717\u8bfb\u5931\u8d25\uff1a" + t.getMessage(), "TTS_FAILED");
        }
    }

    // Render → boost → play. Use the cache on a hit, otherwise synthesize to a file first then play.
    private void speakBoosted(final PluginCall call, final String text, final Bundle params,
                              final String utterId, final int gainMb, String lang, float rate, float pitch, String voiceName) {
        // Stored before any playback, so playFile uses this gain whether it is reached at once on
        // a cache hit or later through onDone.
        currentGainMb = gainMb;
        stopPlayback();
        // The file name depends on text, language, rate, pitch and voice. Gain is not part of it
        // because gain is applied at playback.
        final File out = new File(cacheDir, cacheKey(text, lang, rate, pitch, voiceName) + ".wav");
        if (out.exists() && out.length() > 44) {
            // Resolves before playback starts. playFile reports its failures only through
            // lastError.
            call.resolve();
            playFile(out);
            return;
        }
        try {
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // Registered before synthesizeToFile so that an onDone arriving quickly still finds
            // its target file.
            synchronized (pending) { pending.put(utterId, out); }
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterId);
            int r = tts.synthesizeToFile(text, params, out, utterId);
            if (r == TextToSpeech.ERROR) throw new IllegalStateException("synthesizeToFile \u8fd4\u56de ERROR");
            call.resolve();
        } catch (Throwable t) {
            synchronized (pending) { pending.remove(utterId); }
            lastError = "\u5408\u6210\u5931\u8d25\uff0c\u5df2\u9000\u56de\u666e\u901a\u6717\u8bfb\uff1a" + t.getMessage();
            currentGainMb = 0;
            // The fallback speaks at normal loudness with the same params and id. Because the id
            // is no longer in pending, its onDone plays nothing. The call resolves either way, and
            // lastError records the failure.
            try { tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utterId); } catch (Throwable ignored) {}
            call.resolve();
        }
        // Trimming runs after a render or its fallback, but not after a cache hit, which returns
        // earlier.
        trimCache();
    }

    /**
     * Matches the exact engine voice name. When nothing matches or the lookup throws, the
     * previously set voice stays.
     */
    private void applyVoice(String name) {
        try {
            Set<Voice> vs = tts.getVoices();
            if (vs == null) return;
            for (Voice v : vs) {
                if (name.equals(v.getName())) { tts.setVoice(v); return; }
            }
        } catch (Throwable ignored) {}
    }

    // ---------- Playback + loudness boost (MediaPlayer / LoudnessEnhancer) ----------

    private void playFile(final File f) {
        // Without an activity nothing is played, and the rendered file stays in the cache.
        Activity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Releases the previous player on the UI thread before the new one takes the
                    // field.
                    stopPlayback();
                    MediaPlayer mp = new MediaPlayer();
                    // Assigned at once so stopPlayback can release a player that is still
                    // preparing or that failed to set up.
                    synchronized (WelvonorSpeechPlugin.this) { player = mp; }
                    mp.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    // Copied now so that a later speakBoosted changing currentGainMb does not
                    // affect this player's prepared callback.
                    final int gain = currentGainMb;
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override public void onPrepared(MediaPlayer m) {
                            // Gain is attached before start, so playback begins already boosted.
                            attachGain(m, gain);
                            try { m.start(); } catch (Throwable t) { lastError = "\u64ad\u653e\u5931\u8d25\uff1a" + t.getMessage(); }
                        }
                    });
                    mp.setDataSource(f.getAbsolutePath());
                    // Prepares asynchronously so the UI thread is not blocked. onPrepared then
                    // attaches the gain and starts playback.
                    mp.prepareAsync();
                } catch (Throwable t) {
                    lastError = "\u64ad\u653e\u5408\u6210\u97f3\u9891\u5931\u8d25\uff1a" + t.getMessage();
                    stopPlayback();
                }
            }
        });
    }

    // Runs on the UI thread while plugin calls run stopPlayback on theirs, so both hold the same lock.
    private synchronized void attachGain(MediaPlayer mp, int gainMb) {
        // Zero gain, as set by the fallback path, or an unsupported device plays the file without
        // an enhancer.
        if (gainMb <= 0 || !boostSupported) return;
        try {
            enhancer = new LoudnessEnhancer(mp.getAudioSessionId());
            // The target gain is in millibels, so 600 raises loudness by about 6 dB.
            enhancer.setTargetGain(gainMb);
            enhancer.setEnabled(true);
        } catch (Throwable t) {
            // If the effect cannot be created, onPrepared still starts playback without a boost.
            lastError = "\u8fd9\u53f0\u8bbe\u5907\u4e0d\u652f\u6301\u97f3\u91cf\u589e\u76ca\uff1a" + t.getMessage();
            releaseEnhancer();
        }
    }

    private synchronized void stopPlayback() {
        // Each step is guarded separately, so a player in an error state is still released and the
        // field cleared. With no player and no enhancer, this does nothing.
        if (player != null) {
            try { if (player.isPlaying()) player.stop(); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
        releaseEnhancer();
    }

    /**
     * Not synchronized itself. It is called only from the synchronized attachGain and
     * stopPlayback, so the enhancer field always changes under the plugin's lock.
     */
    private void releaseEnhancer() {
        if (enhancer != null) {
            try { enhancer.setEnabled(false); } catch (Throwable ignored) {}
            try { enhancer.release(); } catch (Throwable ignored) {}
            enhancer = null;
        }
    }

    // ---------- Stop + install / settings ----------

    @PluginMethod
    public void stop(PluginCall call) {
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) {}
        // Cleared, and the unfinished files deleted, so a render finishing after stop is not
        // played and is not taken from the cache later.
        synchronized (pending) { for (File f : pending.values()) f.delete(); pending.clear(); }
        // Player release is posted to the UI thread, so the call resolves before playback has
        // actually stopped.
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override public void run() { stopPlayback(); }
            });
        }
        call.resolve();
    }

    /** Opens the system screen that checks / installs TTS voice data. */
    @PluginMethod
    public void openInstall(PluginCall call) {
        try {
            // Rejects when starting the check-data screen throws, for example when no activity
            // handles the intent.
            Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Throwable t) {
            call.reject("\u6253\u4e0d\u5f00\u8bed\u97f3\u5305\u5b89\u88c5\u754c\u9762\uff1a" + t.getMessage());
        }
    }

    /** Opens TTS settings, falling back to accessibility settings and then general settings; rejects if none opens. */
    @PluginMethod
    public void openSystemSettings(PluginCall call) {
        // Tried in order; the first intent that starts without throwing wins.
        String[] actions = {
                "com.android.settings.TTS_SETTINGS",
                Settings.ACTION_ACCESSIBILITY_SETTINGS,
                Settings.ACTION_SETTINGS,
        };
        for (int i = 0; i < actions.length; i++) {
            try {
                Intent intent = new Intent(actions[i]);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                JSObject ret = new JSObject();
                ret.put("action", actions[i]);
                ret.put("direct", i == 0); // true = the TTS settings page
                call.resolve(ret);
                return;
            } catch (Throwable ignored) {}
        }
        call.reject("\u8fd9\u53f0\u8bbe\u5907\u6253\u4e0d\u5f00\u7cfb\u7edf\u8bbe\u7f6e", "NO_SETTINGS");
    }

    // ---------- Utilities ----------

    private String cacheKey(String text, String lang, float rate, float pitch, String voice) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Floats are joined in their string form, so a rate of 1 and 1.0 both give 1.0 and
            // share a key.
            byte[] d = md.digest((text + "|" + lang + "|" + rate + "|" + pitch + "|" + voice).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // First 12 of SHA-1's 20 bytes, giving a 24-character hex name. The input looks like
            // "hi|en-US|1.0|1.0|" when the voice is empty.
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Throwable t) {
            // Used if the digest or the encoding is unavailable. It gives a v-prefixed hex
            // hashCode, a shorter key with more chance of collisions.
            return "v" + Integer.toHexString((text + "|" + lang + "|" + rate + "|" + pitch + "|" + voice).hashCode());
        }
    }

    // Deletes the oldest cached files once the count exceeds CACHE_MAX, keeping the newest CACHE_TRIM_TO.
    private void trimCache() {
        try {
            File[] files = cacheDir.listFiles();
            // listFiles returns null for a missing directory, which also ends trimming.
            if (files == null || files.length <= CACHE_MAX) return;
            Arrays.sort(files, new Comparator<File>() {
                @Override public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
            });
            // Files are sorted oldest first, so the loop deletes indices 0 to length - 201. With
            // 450 files, 250 are deleted.
            for (int i = 0; i < files.length - CACHE_TRIM_TO; i++) files[i].delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Math.min then Math.max pins v into [lo, hi]. For example, clamp(5, 0.1, 3) gives 3.
     */
    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    private static int clampInt(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    @Override
    protected void handleOnDestroy() {
        // Cleared first, and the unfinished files deleted, so a render finishing during teardown
        // is not played and is not taken from the cache later.
        synchronized (pending) { for (File f : pending.values()) f.delete(); pending.clear(); }
        // Playback is released on the UI thread while the engine shuts down here. tts is set to
        // null so later speak calls reject as not ready.
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override public void run() { stopPlayback(); }
            });
        }
        if (tts != null) {
            try { tts.stop(); } catch (Throwable ignored) {}
            try { tts.shutdown(); } catch (Throwable ignored) {}
            tts = null;
        }
    }
}
