/*
 * Stand-in for the device's text-to-speech engine and loudness effect (a Robolectric shadow over
 * Robolectric's own). The engine reports a successful init INIT_MS after it is created, offers one
 * en-US and one zh-CN voice, renders synthesizeToFile to a WAV file of silence (50 ms a character)
 * and reports it done RENDER_MS later, on the main thread. install() puts the voices and, where
 * asked, the loudness enhancer effect on the device before the app starts. events tells what the
 * device did, in order.
 */
package com.welvonor.stubs;

import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(TextToSpeech.class)
public class DeviceTextToSpeech extends ShadowTextToSpeech {

    public static final long INIT_MS = 100;
    public static final long RENDER_MS = 500;
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private float rate = 1f;
    private float pitch = 1f;

    public static void install(boolean loudnessEnhancer) {
        events.clear();
        for (Locale l : new Locale[] {Locale.US, Locale.CHINA}) {
            addLanguageAvailability(l);
            addVoice(new Voice(l.toLanguageTag().toLowerCase(Locale.ROOT) + "-local", l,
                    Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        }
        if (loudnessEnhancer) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER.toString(),
                    "d2b2c4a0-0000-4000-8000-000000000001", AudioEffect.EFFECT_INSERT, "Loudness Enhancer", "stubs"));
        }
    }

    /**
     * Init reports SUCCESS INIT_MS after construction in every case, whereas on Android the result
     * comes from binding the engine service and may be ERROR.
     */
    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onInit(TextToSpeech.SUCCESS), INIT_MS);
    }

    /**
     * This is a fixed name, whereas Android returns the engine chosen in the device's settings.
     */
    @Implementation
    protected String getDefaultEngine() { return "com.welvonor.stubs.tts"; }

    /**
     * Any rate is accepted here, as is any pitch below, whereas Android returns ERROR for one that
     * is not above zero.
     */
    @Implementation
    protected int setSpeechRate(float speechRate) { rate = speechRate; return TextToSpeech.SUCCESS; }

    @Implementation
    protected int setPitch(float pitch) { this.pitch = pitch; return TextToSpeech.SUCCESS; }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        int result = super.speak(text, queueMode, params, utteranceId);
        Voice voice = getCurrentVoice();
        if (result == TextToSpeech.SUCCESS) {
            events.add("spoke \"" + text + "\" lang=" + getCurrentLanguage().toLanguageTag() + " rate=" + rate
                    + " pitch=" + pitch + (voice == null ? "" : " voice=" + voice.getName()));
        }
        return result;
    }

    /**
     * This writes silence whose length follows the text, ignoring params, instead of synthesized
     * speech.
     */
    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        int bytes = text.length() * 1600; // 16 kHz, 16-bit mono
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        Files.write(file.toPath(), wav.array());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(text.length() * 50, 0));
        events.add("rendered " + file.getName());
        UtteranceProgressListener listener = getUtteranceProgressListener();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            listener.onStart(utteranceId);
            listener.onDone(utteranceId);
        }, RENDER_MS);
        return TextToSpeech.SUCCESS;
    }
}
