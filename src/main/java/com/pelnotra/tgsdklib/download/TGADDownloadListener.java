package com.pelnotra.tgsdklib.download;

/**
 * Progress of a creative's video download. Failure codes: 1 device, 2 http, 3 data.
 */
public interface TGADDownloadListener {

    void willDownload();

    void onDownloading(double progress);

    void onDownloadSuccess();

    void onDownloadFailure(int errorCode);
}
