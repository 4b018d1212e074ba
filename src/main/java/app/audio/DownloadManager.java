/*
 * Answers where a request's audio file sits on the device: the path joins the folder Permissions
 * gives for the request's media source with the file's alias.
 */
package app.audio;

import app.common.DownloadListener;
import app.drawer.Permissions;
import app.playback.PlayRequest;
import app.util.FileUtils;

/**
 * The audio files fetched to the device: whether a download is under way, and where the file of a
 * request is once it has been downloaded into the folder of its media source.
 */
public class DownloadManager {
    private final Permissions fileStore;
    private boolean downloading;

    public DownloadManager(Permissions fileStore) {
        this.fileStore = fileStore;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * The path of the request's audio file in its media source's folder, or "" when it is not
     * there. Looking for it ends the download under way.
     */
    public String fetch(PlayRequest request, DownloadListener.Callback callback) {
        String path = FileUtils.joinPath(fileStore.getPathFor(request.getSource()), request.getTrack().getAlias());
        // Every lookup clears the downloading flag, whether or not the file is found; an empty
        // string, not null, means the file is absent.
        downloading = false;
        return FileUtils.exists(path) ? path : "";
    }
}
