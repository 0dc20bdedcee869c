/*
 * Starts MainActivity through WebApp and checks that each of the three plugin names is registered
 * with the bridge. It then checks the updater's instance type and the error an unregistered name
 * gets.
 */
package com.welvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsThreePluginsAnsweringByName() throws Exception {
        WebApp app = new WebApp(true);
        for (String name : new String[] {"WelvonorUpdater", "WelvonorSpeech", "WelvonorSystem"}) {
            // removeAllListeners belongs to Capacitor's Plugin base class, so even a plugin with
            // no methods of its own, such as the updater, answers it with success.
            assertTrue(name, app.call(name, "removeAllListeners", new JSObject()).getBoolean("success"));
        }
        assertTrue(app.controller.get().getBridge().getPlugin("WelvonorUpdater").getInstance() instanceof WelvonorUpdaterPlugin);
        assertEquals("unable to find plugin : WelvonorNone",
                app.call("WelvonorNone", "removeAllListeners", new JSObject()).getJSObject("error").getString("message"));
    }
}
