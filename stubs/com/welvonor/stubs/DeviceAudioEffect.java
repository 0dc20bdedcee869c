/*
 * Stand-in for the device's audio effects on Android 15 (a Robolectric shadow over Robolectric's own):
 * Robolectric's shadow records an effect only through the older form of native_setup, so an effect
 * made on SDK 35 stayed unknown to it. This hands the SDK 35 form on to it.
 */
package com.welvonor.stubs;

import android.media.audiofx.AudioEffect;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

@Implements(AudioEffect.class)
public class DeviceAudioEffect extends ShadowAudioEffect {

    @Implementation
    protected int native_setup(Object audioEffect, String type, String uuid, int priority, int audioSession,
                               int deviceType, String deviceAddress, int[] id, Object[] desc,
                               Parcel attributionSource, boolean probe) {
        return native_setup(audioEffect, type, uuid, priority, audioSession, id, desc, null);
    }
}
