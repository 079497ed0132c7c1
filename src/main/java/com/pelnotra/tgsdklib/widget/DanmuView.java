/*
 * Drives the danmaku with one Runnable that re-posts itself on the main-thread Handler every 16 ms
 * while shown. Each frame adds 16 ms to a launch timer and starts the next comment from data once
 * 1500 ms have built up. It then moves every child TextView 2 dp left and removes those that are
 * fully past the left edge. show and hide start and stop this loop, and hide also clears the
 * children. The popup from showAddDanmu launches typed text at once, outside the timer, and then
 * reports it.
 */
package com.pelnotra.tgsdklib.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnotra.tgsdklib.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Danmaku comments over the video: each comment enters at the right edge and moves to the left
 * edge, one after another in a few rows, the list repeating.
 */
public class DanmuView extends FrameLayout {

    /**
     * Called after the sent comment has already been launched on screen.
     */
    public interface DanmuAddListener {
        void onDanmuAdd(String content);
    }

    private static final int ROWS = 3;
    private static final long FRAME_MS = 16;
    private static final long LAUNCH_EVERY_MS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Empty by default, so until setData the loop only moves comments already on screen.
     */
    private JSONArray data = new JSONArray();
    private DanmuAddListener danmuAddListener;
    private boolean running = false;
    /**
     * Index into data; it wraps modulo its length, so the list repeats.
     */
    private int nextComment = 0;
    private int nextRow = 0;
    /**
     * Starts at the full interval so the first frame after show launches a comment at once: 1500 +
     * 16 is at least 1500.
     */
    private long sinceLaunch = LAUNCH_EVERY_MS;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            sinceLaunch += FRAME_MS;
            if (sinceLaunch >= LAUNCH_EVERY_MS && data.length() > 0) {
                // The timer restarts at 0, so the next launch comes after 94 frames (94 × 16 =
                // 1504 ms). With three comments the order is 0, 1, 2, 0, and so on.
                sinceLaunch = 0;
                launch(data.optString(nextComment));
                nextComment = (nextComment + 1) % data.length();
            }
            // 2 dp per frame, converted again each frame; at density 2 that is 4 px.
            float step = DensityUtils.dip2px(getContext(), 2);
            // Walks backwards so removeViewAt(i) does not shift children that have not been
            // visited yet.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                TextView comment = (TextView) getChildAt(i);
                comment.setTranslationX(comment.getTranslationX() - step);
                // A comment is removed once its right edge, translation plus measured text width,
                // is left of x = 0.
                if (comment.getTranslationX() + comment.getPaint().measureText(comment.getText().toString()) < 0) {
                    removeViewAt(i);
                }
            }
            // Re-posts every time; only removeCallbacks in hide ends the loop.
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public DanmuView(Context context) {
        super(context);
    }

    public void setData(JSONArray data) {
        this.data = data;
        // Resets only the comment index; the row and the launch timer carry on.
        nextComment = 0;
    }

    public void setOnDanmuAddListener(DanmuAddListener listener) {
        this.danmuAddListener = listener;
    }

    public void show() {
        // The flag keeps a second show from posting a second loop, which would move comments twice
        // per frame.
        if (!running) {
            running = true;
            handler.post(frame);
        }
    }

    public void hide() {
        running = false;
        handler.removeCallbacks(frame);
        // Clearing the children means a later show starts from an empty view.
        removeAllViews();
    }

    public void setVis(int visibility) {
        setVisibility(visibility);
        // Only GONE stops the loop; INVISIBLE leaves it running unseen.
        if (visibility == View.GONE) {
            hide();
        }
    }

    /**
     * Opens a text field and a send button at the anchor. Sent text crosses the view at once and
     * goes to the listener as a JSON string value.
     */
    public void showAddDanmu(View anchor) {
        LinearLayout input = new LinearLayout(getContext());
        input.setBackgroundColor(Color.WHITE);
        final EditText text = new EditText(getContext());
        text.setTextColor(Color.BLACK);
        text.setSingleLine(true);
        input.addView(text, new LinearLayout.LayoutParams(DensityUtils.dip2px(getContext(), 180), LayoutParams.WRAP_CONTENT));
        Button send = new Button(getContext());
        send.setText("Send");
        input.addView(send, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The last argument makes the popup focusable, so the EditText can take input.
        final PopupWindow popup = new PopupWindow(input, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = text.getText().toString();
                // Empty input leaves the popup open and sends nothing.
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                launch(content);
                if (danmuAddListener != null) {
                    // quote adds surrounding double quotes and escapes the text, so hello becomes
                    // "hello" with the quotes.
                    danmuAddListener.onDanmuAdd(JSONObject.quote(content));
                }
                popup.dismiss();
            }
        });
        popup.showAsDropDown(anchor);
    }

    private void launch(String content) {
        TextView comment = new TextView(getContext());
        comment.setText(content);
        comment.setTextColor(Color.WHITE);
        comment.setShadowLayer(2, 1, 1, Color.BLACK);
        comment.setSingleLine(true);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Rows sit at 10, 40 and 70 dp from the top and are taken in turn.
        lp.topMargin = DensityUtils.dip2px(getContext(), 10 + 30 * nextRow);
        nextRow = (nextRow + 1) % ROWS;
        // Before layout the width is 0, so the screen width is used as the starting x.
        comment.setTranslationX(getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels);
        addView(comment, lp);
    }
}
