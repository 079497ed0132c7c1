/*
 * Plays a video in a VideoView and reports progress, completion and errors to a
 * VideoPlayerListener. A Handler on the constructing thread runs two messages: 0 polls the
 * position every 50 ms and reports it, and 2 reports completion. Message 2 is sent by a poll near
 * the end or by a timer set for the remaining time. Pause and resume cancel and requeue these
 * messages, and they share lastPosition, duration, completed and endScheduled as state.
 */
package com.pelnotra.tgsdklib.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView implements MediaPlayer.OnErrorListener {

    /**
     * Poll period in ms, and also the margin within which a position counts as the end.
     */
    private int checkInterval = 50; // 50ms
    /**
     * Set when completion is reported. resumePlayback uses it to restart playback without seeking.
     */
    private boolean completed = false;
    /**
     * Position to seek to on resume. pausePlayback stores the current position here.
     */
    private int lastPosition = 0;
    /**
     * Last known length in ms, copied from getDuration by polls. resumePlayback needs it to time
     * the end message.
     */
    private int duration = 0;
    /**
     * Set once the first poll with a known duration queues the end message, so later polls don't
     * queue another.
     */
    private boolean endScheduled = false;

    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Completion reports the fixed ratio 10/10, then onCompleted, and cancels polling.
                // With no listener the message does nothing.
                case 2: {
                    if (listener != null) {
                        listener.onProgress(10, 10);
                        listener.onCompleted();
                        completed = true;

                        removeMessages(0);
                    }
                }
                break;
                case 0:
                    try {
                        // Until a listener is set and the player knows its length, polling
                        // continues without reporting.
                        if (listener == null || getDuration() <= 0) {
                            sendEmptyMessageDelayed(0, checkInterval);
                            return;
                        }

                        // 还没有计划结束回调，需要进行安排
                        if (!endScheduled && getDuration() > 0) {
                            endScheduled = true;
                            if (progressHandler != null) {
                                progressHandler.sendEmptyMessageDelayed(2, getDuration() - lastPosition);
                            }
                        }

                        int position = getCurrentPosition();

                        if (getDuration() != 0 && getDuration() >= position && listener != null) {
                            duration = getDuration();

                            // Within one interval of the end, e.g. position 14960 of 15000, it
                            // reports 1/1. It cancels the timer and sends message 2 at once, so
                            // completion is queued only once.
                            if ((getDuration() - position) < checkInterval) {
                                listener.onProgress(1, 1);
                                lastPosition = getDuration();
                                if (!completed) {
                                    completed = true;
                                    removeMessages(0);
                                    removeMessages(2);
                                    sendEmptyMessage(2);
                                }
                            } else {
                                lastPosition = getDuration();
                                sendEmptyMessageDelayed(0, checkInterval);
                                listener.onProgress(position, getDuration());
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private String videoPath;
    private VideoPlayerListener listener;

    public VideoPlayerView(Context context) {
        super(context, null);
        // The view is its own error listener and routes player errors to the listener.
        setOnErrorListener(this);
    }

    /**
     * Both messages are cancelled, so no progress or completion fires while paused, and the
     * position is saved for resumePlayback.
     */
    public void pausePlayback() {
        try {
            if (progressHandler != null) {
                progressHandler.removeMessages(0);
                progressHandler.removeMessages(2);
            }
            lastPosition = getCurrentPosition();
            pause();
        } catch (Exception e) {
        }
    }

    public void resumePlayback(int pos) {
        try {
            // If resume throws, nothing else runs and polling is not restarted.
            resume();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // A poll still queued from playVideo is replaced, so only one runs.
            if (progressHandler != null) {
                progressHandler.removeMessages(0);
            }
            // After completion, playback restarts without seeking and polling is re-armed.
            // endScheduled stays set, so no new end timer is queued.
            if (completed) {
                if (!isPlaying()) {
                    start();
                    completed = false;
                }
                if (progressHandler != null) {
                    progressHandler.sendEmptyMessageDelayed(0, checkInterval);
                }
                return;
            }

            // 跳转到指定位置，未指定时跳转到暂停时的位置
            if (!isPlaying()) {
                start();
            }

            // A non-zero pos overrides the saved position; pos 0 means resume where playback
            // paused.
            if (pos != 0) {
                lastPosition = pos;
            }

            if (lastPosition != 0) {
                seekTo(lastPosition);
            }

            if (progressHandler != null) {
                progressHandler.sendEmptyMessageDelayed(0, checkInterval);

                // Example: duration 15000 and lastPosition 6000 queue the end message in 9000 ms.
                // duration stays 0 until a poll has stored it, and then no end message is queued
                // here.
                if (duration != 0 && duration > lastPosition) {
                    progressHandler.sendEmptyMessageDelayed(2, duration - lastPosition);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null or empty path reports an error instead of playing. The path is stored either way.
     * Otherwise playback starts and so does polling.
     */
    public void playVideo(String resPath) {
        videoPath = resPath;
        if (TextUtils.isEmpty(resPath)) {
            if (listener != null) {
                listener.onError("Resource is null");
            }
        } else {
            setVideoPath(resPath);
            start();
            requestFocus();
            if (progressHandler != null) {
                progressHandler.sendEmptyMessageDelayed(0, checkInterval);
            }
        }
    }

    /**
     * Polling and the end timer stop for good once the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            // -1004 is MediaPlayer.MEDIA_ERROR_IO; other values get a generic message. A null
            // listener throws inside the try, and the exception is ignored.
            if (extra == -1004) {
                listener.onError("Ad resource is null");
            } else {
                listener.onError("Unknown error");
            }
        } catch (Exception e) {
        }
        // Returning false tells VideoView the error wasn't handled, so its own error handling goes
        // on.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a default of 0, the view takes the full size offered by an EXACTLY or AT_MOST spec
        // and 0 for UNSPECIFIED. This ignores the video's aspect ratio, which VideoView's own
        // onMeasure keeps.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Can be set before or after playVideo; polls wait for a listener before reporting.
     */
    public void setVideoplayerListener(VideoPlayerListener listener) {
        this.listener = listener;
    }
}
