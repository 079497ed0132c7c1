/*
 * Shows an ad's end card, taken from the companion object in TGADConfig, in a full-screen WebView
 * loaded either from a URL or from inline HTML. A transparent view laid over the WebView catches
 * taps and opens the companion's store link or click-through link. Buttons built from asset images
 * sit at the top corners: one reports a close, the other starts a replay through TGVideoActivity.
 * Tracking URL lists from the companion are sent through TGADRequester at load begin and start, on
 * page finish, on click and on load failure. The activity never calls finish itself; closing is
 * reported to TGADSDK through notifyWebClosed.
 */
package com.pelnotra.tgsdklib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pelnotra.tgsdklib.request.TGADRequester;
import com.pelnotra.tgsdklib.utils.TGADUtil;
import com.pelnotra.tgsdklib.utils.DensityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGWebActivity extends Activity {

    /**
     * Each button stays null when its asset image cannot be loaded; listener wiring and
     * onBackPressed test for null.
     */
    private Button playAgainButton = null;
    private Button closeButton = null;
    /**
     * Click tracking URLs are read once in onCreate and stay null if no companion existed at that
     * moment.
     */
    private JSONArray clickTracking;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Writes nothing and does not call super, so no view state is saved for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    // 发送跟踪链接
    private void sendTracking(final JSONArray trackingUrls) {
        if (trackingUrls != null) {
            TGADRequester.sendTrackingUrls(trackingUrls);
        }
    }

    /**
     * Builds the view tree in code. A FrameLayout holds the WebView, then a full-size click
     * overlay, then the two buttons. Later children draw above earlier ones, so the overlay takes
     * taps meant for the page, and the buttons take taps over the overlay.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssetManager assetManager = this.getAssets();
        FrameLayout bg = new FrameLayout(this);
        WebView view = new WebView(this);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // loadSuccess is read from the top level of the companion, while loadBegin, start
                // and loadFail are read from its trackingEvents object.
                if (TGADConfig.sharedInstance().currentCompanion != null) {
                    sendTracking(TGADConfig.sharedInstance().currentCompanion.optJSONArray("loadSuccess"));
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
        bg.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With MATCH_PARENT on both axes this empty view covers the whole page, so a tap anywhere
        // reaches its click listener rather than the page content.
        View clickBg = new View(this);
        bg.addView(clickBg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Close button: 31 dp square, 10 dp from the top-left corner. If the asset cannot be
        // opened, the IOException comes before addView, so no button is shown, closeButton stays
        // null and the Back key then reports the close.
        try {
            closeButton = new Button(this);
            InputStream inputStream = assetManager.open("tg_close.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            // setBackground exists from API 16; below that the button keeps its default
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(drawable);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DensityUtils.dip2px(TGWebActivity.this, 31),
                    DensityUtils.dip2px(TGWebActivity.this, 31));
            layoutParams.leftMargin = DensityUtils.dip2px(TGWebActivity.this, 10);
            layoutParams.topMargin = DensityUtils.dip2px(TGWebActivity.this, 10);
            bg.addView(closeButton, layoutParams);
        } catch (IOException e) {
            closeButton = null;
        } catch (Exception e) {
            playAgainButton = null;
        }

        // Play-again button: same size as the close button, placed at the top end edge through
        // Gravity.END with a 10 dp margin.
        try {
            playAgainButton = new Button(this);
            InputStream inputStream = assetManager.open("tg_play_again.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                playAgainButton.setBackground(drawable);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DensityUtils.dip2px(TGWebActivity.this, 31),
                    DensityUtils.dip2px(TGWebActivity.this, 31));
            layoutParams.gravity = Gravity.END;
            layoutParams.rightMargin = DensityUtils.dip2px(TGWebActivity.this, 10);
            layoutParams.topMargin = DensityUtils.dip2px(TGWebActivity.this, 10);
            bg.addView(playAgainButton, layoutParams);
        } catch (IOException e) {
            playAgainButton = null;
        } catch (Exception e) {
            playAgainButton = null;
        }

        // Keeps the screen on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(bg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // All settings are applied inside one try, so an exception skips the settings after it,
        // but the page is still loaded further down.
        try {
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            view.getSettings().setUseWideViewPort(true);
            // The app cache lives under files/cache and is capped at 20 MB (1024 * 1024 * 20 =
            // 20,971,520 bytes). LOAD_CACHE_ELSE_NETWORK then serves a cached copy when one
            // exists, even an expired one, before using the network.
            String cachePath = this.getFilesDir().getAbsolutePath() + "/cache/";
            view.getSettings().setAppCachePath(cachePath);
            view.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);
            view.getSettings().setAppCacheEnabled(true);
            view.getSettings().setLoadWithOverviewMode(true);
            view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            view.getSettings().setAllowFileAccess(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.getSettings().setAllowFileAccessFromFileURLs(false);
                view.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
        } catch (Exception ignored) {
        }

        // Downloads are not done in the WebView. The URL is handed to whatever app handles
        // ACTION_VIEW; when none does, the download is dropped.
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });

        // Captured once here. If it is null, the load block below reads currentCompanion again
        // before giving up.
        JSONObject companion = TGADConfig.sharedInstance().currentCompanion;
        if (companion != null) {
            clickTracking = TGADConfig.sharedInstance().currentCompanion.optJSONArray("clickTracking");
        }
        // Each tap is reported to TGADSDK first. At most one link is then opened: the store link
        // when playedAppInstalled is true and the link is non-empty, otherwise the click-through.
        clickBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TGADSDK.sharedInstance().notifyWebClicked();
                if (TGADConfig.sharedInstance().currentCompanion != null) {
                    // 点击应用商店
                    try {
                        String appStoreClickThrough = TGADConfig.sharedInstance().currentCompanion.optString("appStoreClickThrough");
                        // When the store launch succeeds, tracking is sent and the return skips
                        // the click-through. If startActivity throws, the catch falls through to
                        // the click-through attempt.
                        if (TGADConfig.sharedInstance().playedAppInstalled && !TextUtils.isEmpty(appStoreClickThrough)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(appStoreClickThrough));
                            startActivity(intent);
                            sendTracking(clickTracking); // 发送跟踪信息
                            return;
                        }
                    } catch (Exception ignored) {
                    }

                    // 点击跳转
                    try {
                        String clickThrough = TGADConfig.sharedInstance().currentCompanion.optString("clickThrough");
                        // The click-through is stored URL-encoded, so percent escapes such as %3A
                        // become ':' here. After decoding it must contain "http" somewhere or
                        // nothing is opened.
                        clickThrough = URLDecoder.decode(clickThrough, "UTF-8");
                        if (!TextUtils.isEmpty(clickThrough) && clickThrough.contains("http")) {
                            Uri uri = Uri.parse(clickThrough);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            // Tracking is sent only after startActivity returns, so a failed
                            // launch sends no click tracking.
                            sendTracking(clickTracking); // 发送跟踪信息
                        }
                    } catch (UnsupportedEncodingException e) {
                    } catch (Exception e) {
                    }
                }
            }
        });

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TGADSDK.sharedInstance().notifyWebClosed(TGWebActivity.this);
                }
            });
        }

        if (playAgainButton != null) {
            playAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replay is handed to TGVideoActivity with this activity as context; this
                    // screen does not close itself here.
                    TGVideoActivity.startReplay(TGWebActivity.this);
                }
            });
        }
        // Uses the captured companion, or reads currentCompanion again. If both are null, the
        // close is reported and onCreate returns without loading anything or sending load events.
        try {
            if (companion == null) {
                if (TGADConfig.sharedInstance().currentCompanion == null) {
                    TGADSDK.sharedInstance().notifyWebClosed(TGWebActivity.this);
                    return;
                } else {
                    companion = TGADConfig.sharedInstance().currentCompanion;
                }
            }
            // loadBegin and start are both sent before the load is requested, not when the page
            // renders.
            JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
            if (trackingEvents != null) {
                sendTracking(trackingEvents.optJSONArray("loadBegin"));
                sendTracking(trackingEvents.optJSONArray("start"));
            }
            String url = companion.optString("HTMLResource");
            String html = companion.optString("StaticResource");
            // HTMLResource wins when it is non-empty and not the text "null", which optString can
            // return for a JSON null; it is URL-decoded before loading. Otherwise StaticResource
            // is loaded as inline HTML with no base URL. With neither, a data error is reported
            // and loadFail is sent.
            if (!TextUtils.isEmpty(url) && !"null".equals(url)) {
                view.loadUrl(URLDecoder.decode(url, "UTF-8"));
            } else if (!TextUtils.isEmpty(html)) {
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else {
                TGADSDK.sharedInstance().reportDataError("data error");
                if (trackingEvents != null) {
                    sendTracking(trackingEvents.optJSONArray("loadFail"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // A decode failure reports the message to TGADSDK, logs a warning and sends loadFail,
            // as in the case with no content.
            e.printStackTrace();
            TGADSDK.sharedInstance().reportDataError(e.getLocalizedMessage() + "");
            TGADUtil.warning(e.getLocalizedMessage());
            try {
                if (companion != null) {
                    JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
                    if (trackingEvents != null) {
                        sendTracking(trackingEvents.optJSONArray("loadFail"));
                    }
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (NullPointerException e) {
            // Same handling as a decode failure, but the reported message carries a fixed prefix.
            e.printStackTrace();
            TGADSDK.sharedInstance().reportDataError("数据错误" + e.getLocalizedMessage());
            TGADUtil.warning(e.getLocalizedMessage());
            try {
                if (companion != null) {
                    JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
                    if (trackingEvents != null) {
                        sendTracking(trackingEvents.optJSONArray("loadFail"));
                    }
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            }
        } catch (Exception e) {
            // Any other exception is only logged as a warning: it sends no error report and no
            // loadFail.
            TGADUtil.warning(e.getLocalizedMessage());
        }
    }

    /**
     * While the close button exists, Back does nothing, so the user has to tap the button. Back
     * reports the close only when the close image failed to load. super is never called, so Back
     * never finishes the activity directly.
     */
    @Override
    public void onBackPressed() {
        if (closeButton == null) {
            TGADSDK.sharedInstance().notifyWebClosed(TGWebActivity.this);
        }
    }
}
