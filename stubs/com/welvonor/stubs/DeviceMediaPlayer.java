/*
 * Stand-in for the device's media player (a Robolectric shadow over Robolectric's own) that tells,
 * in DeviceTextToSpeech.events, each file it starts, with the loudness enhancer then on, and each
 * player released.
 */
package com.welvonor.stubs;

import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    private String name = "";

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        name = new File(path).getName();
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        String gain = "";
        for (AudioEffect effect : ShadowAudioEffect.getAudioEffects()) {
            if (effect instanceof LoudnessEnhancer && effect.getEnabled()) {
                gain = " with loudness enhancer " + ((LoudnessEnhancer) effect).getTargetGain() + " mB";
            }
        }
        DeviceTextToSpeech.events.add("player started " + name + gain);
    }

    @Implementation
    @Override
    protected void _release() {
        DeviceTextToSpeech.events.add("player released " + name);
        super._release();
    }
}
