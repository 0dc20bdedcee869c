package com.welvonor.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Welvonor · Updater (Android)
 *
 * Registered under its name so the web app can reach it; it has no methods yet.
 */
@CapacitorPlugin(name = "WelvonorUpdater")
public class WelvonorUpdaterPlugin extends Plugin {
}
