package org.syvarel.hybridx.update.download;

public interface DownloadCallback {
    /**
     * 文件类型， 0-native apk  1- H5 zip
     * @param downType
     * @param filePath
     * @param fileName
     */
    void onDownloadSuccess(int downType, String filePath, String fileName);

    void onDownloadFailed();

    /**
     * 下载进度百分比
     *
     * @param progress
     */
    void onDownloadProgress(int progress);
}
