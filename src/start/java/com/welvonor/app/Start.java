package com.welvonor.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start here: MainActivity under Robolectric with the real bridge. Posts each line of the
 * file named by -Dcalls (one message a line, as the web app posts it to androidBridge) and prints the
 * bridge's reply, then what the device did and each activity that the call started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        WebApp app = new WebApp(true);
        app.settle();
        for (String message : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (message.isBlank()) continue;
            String reply = app.call(message);
            System.out.println(reply == null ? "(no reply)" : reply);
            app.settle();
            for (String event : app.deviceEvents()) System.out.println("  device: " + event);
            for (Intent intent : app.startedActivities()) System.out.println("  started: " + intent.toUri(0));
        }
    }
}
