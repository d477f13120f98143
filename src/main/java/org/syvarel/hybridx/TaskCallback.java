package org.syvarel.hybridx;

/**
 * What a media or upload task reports: its result under the id it was started with, and progress.
 */
public interface TaskCallback {
    void onResult(int id, boolean success, String message, String data);

    void onProgress(long current, long total);
}
