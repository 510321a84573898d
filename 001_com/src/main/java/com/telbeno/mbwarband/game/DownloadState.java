/*
 * Mutable progress record for one module download. Its fields are volatile, so a write from the
 * downloading thread becomes visible to readers on other threads.
 */
package com.telbeno.mbwarband.game;

import java.net.HttpURLConnection;

public final class DownloadState {
    public final ModuleDescriptor client;
    public volatile long downloaded;
    public volatile long total;
    public volatile boolean cancelled;
    public volatile boolean finished;
    public volatile boolean installing;
    public volatile HttpURLConnection connection;

    public DownloadState(ModuleDescriptor client) {
        this.client = client;
    }
}
