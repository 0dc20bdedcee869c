package com.welvonor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's only Activity. Each Capacitor plugin is registered here before calling super.onCreate().
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate(), which builds the bridge from the
        // plugins registered so far.
        registerPlugin(WelvonorUpdaterPlugin.class);

        // On-device system TTS with optional loudness boost
        registerPlugin(WelvonorSpeechPlugin.class);

        // System entry points: notification / battery optimization settings
        registerPlugin(WelvonorSystemPlugin.class);

        super.onCreate(savedInstanceState);
    }
}
