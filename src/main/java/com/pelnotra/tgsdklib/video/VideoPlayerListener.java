package com.pelnotra.tgsdklib.video;

/**
 * Playback events of {@link VideoPlayerView}.
 */
public interface VideoPlayerListener {

    void onCompleted();

    void onProgress(int position, int duration);

    void onError(String msg);
}
