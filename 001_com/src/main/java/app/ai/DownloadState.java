package app.ai;

/** One model download, shared by the download thread and the bridge calls that poll or cancel it. */
public final class DownloadState {
    public volatile boolean inProgress;
    public volatile boolean cancelled;
    public volatile long downloaded;
    public volatile long total;
    public volatile String error;
}
