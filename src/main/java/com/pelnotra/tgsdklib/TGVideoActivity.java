/*
 * Full-screen video ad player. onCreate stacks the video view, a danmu overlay, a thin bottom
 * progress bar and the close, call-to-action, danmu and mute controls in one FrameLayout.
 * setupButtons then reads the current ad from the shared TGADConfig singleton, picks the video
 * URL, fixes orientation from the video's size and starts playback. Playback callbacks arrive
 * through playerListener, which reports tracking URLs, tells TGADSDK about completion, errors and
 * closing, and swaps the controls at the end. A replay launch reuses the same screen but skips
 * tracking and simply finishes. The playback position survives recreation through the "seek" key.
 */
package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnotra.tgsdklib.video.VideoPlayerListener;
import com.pelnotra.tgsdklib.video.VideoPlayerView;
import com.pelnotra.tgsdklib.request.TGADRequester;
import com.pelnotra.tgsdklib.utils.DensityUtils;
import com.pelnotra.tgsdklib.utils.ProgressBarUtils;
import com.pelnotra.tgsdklib.widget.DanmuView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放视频
 */
public class TGVideoActivity extends Activity {

	private ProgressBar progressBar;
	private Button closeButton;
	private Button ctaButton;
	private VideoPlayerView videoPlayer;
	private WebView webView;

	/**
	 * Tracking URL arrays copied out of the ad's trackingEvents by parseTrackingEvents. They stay
	 * null when the ad has none, and reportTracking ignores null, so no request is sent for them.
	 */
	private JSONArray startEvents = null;
    private JSONArray completeEvents = null;
    private JSONArray failEvents = null;
    private JSONArray midpointEvents;
    private JSONArray cancelEvents;

	/**
	 * Mute icon images are decoded from assets on first need in updateMuteIcon and reused after
	 * that.
	 */
	private Bitmap muteOffBitmap = null;
	private Bitmap muteOnBitmap = null;

	/**
	 * Set in onCreate when the launching intent carries a non-empty "replay" extra. It suppresses
	 * start, complete and fail tracking, and makes close, completion and errors just finish the
	 * activity.
	 */
	private boolean isReplay = false;

	private Handler handler = new Handler();

	/**
	 * Mirrors whether the music stream volume was 0 at the last updateMuteIcon call.
	 */
	private boolean muted = false;
	private ImageView muteIcon;

	private Button danmuButton;

	private AudioManager audioManager;

	private VolumeReceiver volumeReceiver;

	/**
	 * Position restored from the "seek" key. It stays 0 on a fresh start, so onResume then resumes
	 * from the beginning.
	 */
	private int seekPosition = 0;

	/**
	 * Becomes true in onCompleted; until then the back key never closes a first-time (non-replay)
	 * ad.
	 */
	private boolean adCompleted = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the position saved by onSaveInstanceState when the activity is recreated, for
		// example after rotation; a missing key yields 0.
		try { //旋转屏幕
			if (savedInstanceState != null)
				seekPosition = savedInstanceState.getInt("seek", 0);
		} catch (Exception e) {}

		AssetManager am = getAssets();

		// Only presence matters: any non-empty value, such as the "yes" set by startReplay, marks
		// a replay.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("replay"))) {
		    this.isReplay = true;
        }

		// Created and configured here, then filled with the companion ad by loadCompanion.
		// AppCache is capped at 20 MB (1024*1024*20 bytes) under files/cache/, and any settings
		// failure is swallowed so onCreate continues with the defaults.
		this.webView = new WebView(this);
		try {
			String path = getFilesDir().getAbsolutePath() + "/cache/";
			this.webView.getSettings().setAppCachePath(path);
			this.webView.getSettings().setAppCacheMaxSize(1024*1024*20L);
			this.webView.getSettings().setAppCacheEnabled(true);
			this.webView.getSettings().setLoadWithOverviewMode(true);
			this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			this.webView.getSettings().setAllowFileAccess(true);
		} catch (Exception e) {
		}

		// Children are stacked in the order they are added, so later views draw above the video:
		// danmu overlay, progress bar, close, CTA, danmu button, mute icon.
		FrameLayout fm = new FrameLayout(this);

		this.videoPlayer = new VideoPlayerView(this);

		fm.addView(videoPlayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		danmuView = new DanmuView(this);
		fm.addView(danmuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		this.progressBar = new ProgressBar(this);
        ProgressBarUtils.apply(this.progressBar);
		this.progressBar.setIndeterminate(false);
        // Black track with a blue fill; styleProgressBar builds the layers.
        styleProgressBar(this.progressBar, Color.parseColor("#000000"), Color.parseColor("#0F75BD"));
		this.progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		// Full width, 2dp tall, pinned to the bottom edge.
		fm.addView(this.progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 2), Gravity.BOTTOM));

		// Close button: a 31dp square at top-left with a 10dp inset, its image taken from the
		// tg_close.png asset. Any failure leaves the field null, and every later use checks for
		// null.
		try {
			this.closeButton = new Button(this);
			InputStream in = am.open("tg_close.png");
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
			// Below API 16 setBackground is not available, so the button keeps its default look
			// there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  //>=16
                this.closeButton.setBackground(bd);
            }
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DensityUtils.dip2px(this, 31), DensityUtils.dip2px(this, 31));
			lp.leftMargin = DensityUtils.dip2px(this, 10);
			lp.topMargin = DensityUtils.dip2px(this, 10);
			// On a first showing it stays hidden until onCompleted reveals it; a replay shows it
			// at once.
			if (!this.isReplay) {
                this.closeButton.setVisibility(View.GONE);
            }
			fm.addView(this.closeButton, lp);
		} catch (IOException e) {
			this.closeButton = null;
		} catch (Exception e) {
			this.closeButton = null;
		}

		// Call-to-action button mirrors the close button at top-right. It is always hidden here
		// until onCompleted finds a clickThrough URL.
		try {
			this.ctaButton = new Button(this);
			InputStream in = am.open("tg_cta.png");
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable bd = new BitmapDrawable(getResources(),bm);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  //>=16
                this.ctaButton.setBackground(bd);
            }
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DensityUtils.dip2px(this, 31), DensityUtils.dip2px(this, 31));
			lp.gravity = Gravity.END;
			lp.rightMargin = DensityUtils.dip2px(this, 10);
			lp.topMargin= DensityUtils.dip2px(this, 10);
			this.ctaButton.setVisibility(View.GONE);
			fm.addView(this.ctaButton,lp);
		} catch (IOException e) {
			this.ctaButton = null;
		} catch (Exception e) {
			this.ctaButton = null;
		}

		// Danmu button sits at bottom-right, 60dp in from the edge. The mute icon covers 10dp to
		// 44dp from the right edge, which leaves a 16dp gap. The button stays hidden until
		// setupDanmu enables it.
		this.danmuButton = new Button(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DensityUtils.dip2px(this, 34), DensityUtils.dip2px(this, 34));
		lp.gravity = Gravity.END | Gravity.BOTTOM;
		lp.rightMargin = DensityUtils.dip2px(this, 60);
		lp.bottomMargin = DensityUtils.dip2px(this, 15);
		GradientDrawable pd = new GradientDrawable();
		pd.setCornerRadius(10f);
		pd.setColor(Color.parseColor("#bfbdbd"));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  //>=16
		    this.danmuButton.setBackground(pd);
		}
        this.danmuButton.setText("弹");
        this.danmuButton.setTextColor(Color.parseColor("#5f5f5f"));
        this.danmuButton.setTextSize(18);
        this.danmuButton.setGravity(Gravity.CENTER);
        // Negative top padding nudges the single character upward inside the rounded box.
        this.danmuButton.setPadding(0, -8, 0, 0);
		this.danmuButton.setVisibility(View.GONE);
		fm.addView(this.danmuButton,lp);

		this.muteIcon = new ImageView(this);
		FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(DensityUtils.dip2px(this, 34), DensityUtils.dip2px(this, 34));
		mp.gravity = Gravity.END | Gravity.BOTTOM;
		mp.rightMargin = DensityUtils.dip2px(this, 10);
		mp.bottomMargin = DensityUtils.dip2px(this, 15);
		this.muteIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		fm.addView(this.muteIcon,mp);

        // Keeps the screen on for the whole playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(fm, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Must run after the buttons exist and the content view is set, since it attaches their
		// click handlers and starts playback.
		setupButtons(this.closeButton, this.ctaButton);

	}

	//初始化静音按钮
	private void setupMuteIcon() {
		// Reads the current music volume to pick the icon, then listens for volume changes so the
		// icon follows the hardware keys. A tap toggles mute with the system volume UI shown, then
		// refreshes the icon.
		if (this.muteIcon == null) {
            return;
        }
		try {
			this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			updateMuteIcon();
			registerVolumeReceiver();
			this.muteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleMute(true);
					updateMuteIcon();
				}
			});
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Launches this activity in replay mode through the "replay" extra. A null context is ignored,
	 * and launch errors are only printed.
	 */
	public static void startReplay(Context context) {
	    if (context == null) {
            return;
        }
	    try {
            Intent intent = new Intent(context, TGVideoActivity.class);
            intent.putExtra("replay", "yes");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	//初始化伴投
    private void loadCompanion(WebView webView) {
		if (TGADConfig.sharedInstance().currentCompanion == null) {     //没有伴投，直接跳过（会在播放完成后显示出Close按钮）
            return;
        }

		//监听页面加载完成事件
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					if (TGADConfig.sharedInstance().currentCompanion != null) {
                        reportTracking(TGADConfig.sharedInstance().currentCompanion.optJSONArray("loadSuccess"));
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		//加载伴投资源
	    try {
	        try {
                if (TGADConfig.sharedInstance().currentCompanion != null) {
                    // HTMLResource is a URL-encoded address and takes priority over
                    // StaticResource, which is raw HTML. The "null" check skips the text that
                    // optString yields for a JSON null.
                    String url = TGADConfig.sharedInstance().currentCompanion.optString("HTMLResource");
                    String html = TGADConfig.sharedInstance().currentCompanion.optString("StaticResource");
                    if (!TextUtils.isEmpty(url) && !"null".equals(url)) {	    //标签样式
                        webView.loadUrl(URLDecoder.decode(url, "UTF-8"));
                    } else if (!TextUtils.isEmpty(html)) {       //富媒体样式
                            // With a null base URL the HTML loads as about:blank, so relative
                            // links have no origin to resolve against.
                            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    }
                }
            } catch (UnsupportedEncodingException e1) { //忽略该异常
            }
        } catch (NullPointerException e) { //忽略
        } catch (Exception e) { //忽略
        }
    }

    //初始化弹幕
    private void setupDanmu(Button danmuButton) {
		// Shows the danmu button only when the linear ad has danmakuEnable set to "1" and a
		// danmakuResource array. Otherwise it hides the button and returns before feeding any
		// data.
		try {
			if (danmuButton == null) {
                return;
            }
			if (TGADConfig.sharedInstance().currentLinear == null) {
                return;
            }

			if (!"1".equals(TGADConfig.sharedInstance().currentLinear.optString("danmakuEnable"))) {
				danmuButton.setVisibility(View.GONE);
				return;
			}

			if (TGADConfig.sharedInstance().currentLinear.optJSONArray("danmakuResource") == null) {
                danmuButton.setVisibility(View.GONE);
                return;
            } else {
				danmuButton.setVisibility(View.VISIBLE);
				danmuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps do nothing while the overlay is hidden.
                        if (danmuView != null && danmuView.getVisibility() == View.VISIBLE) {
                            try {
                                danmuView.showAddDanmu(danmuButton);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
			}
		} catch (Exception ex) {
		}

		// Reached when the checks above passed or threw. getJSONArray throws if the array is
		// absent, and the catch below absorbs that.
		try {
            JSONArray danmu = TGADConfig.sharedInstance().currentLinear.getJSONArray("danmakuResource");
            danmuView.setData(danmu);
            danmuView.setOnDanmuAddListener(new DanmuView.DanmuAddListener() {
                @Override
                public void onDanmuAdd(String content) {
                    try {
                        JSONArray danmu = TGADConfig.sharedInstance().currentLinear.optJSONArray("danmakuResource");

                        // Appends the new item by splicing text: ["a","b"] loses its closing
                        // bracket, gains "," plus content and a new "]", then is reparsed and
                        // written back to the shared ad. So content must already be JSON value
                        // text; for example, "c" in quotes gives ["a","b","c"].
                        if (danmu != null) {
                            String temp = danmu.toString();
                            temp = temp.substring(0, temp.length() - 1);
                            temp += "," + content;
                            temp += "]";
                            TGADConfig.sharedInstance().currentLinear.put("danmakuResource", new JSONArray(temp));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
		    e.printStackTrace();
        }
    }

	private void setupButtons(Button closeButton, Button ctaButton) {
		// Must run before the start report at the end of this method so that startEvents is
		// already filled.
		parseTrackingEvents();

		if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                    // A first showing hands closing to TGADSDK with this activity rather than
                    // finishing here.
                    if (isReplay) { //重播状态下，直接关闭界面
                        finish();
                    } else {
                        TGADSDK.sharedInstance().notifyVideoClosed(TGVideoActivity.this);
                    }
                    } catch (Exception e) {

                    }
                }

            });
        }

		if (ctaButton != null) {
            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is notified before any URL check, so the notification happens even
                    // when no destination opens.
                    TGADSDK.sharedInstance().notifyVideoClicked();

                    if (TGADConfig.sharedInstance().currentLinear == null) {
                        TGADSDK.sharedInstance().videoError("Data is null");
                        return;
                    }

                    try { //跳转应用市场
						String appStoreUrl = TGADConfig.sharedInstance().currentLinear.optString("appStoreClickThrough");
						// The app-store link is used only when playedAppInstalled is set, and it
						// is not URL-decoded, unlike clickThrough below. Click tracking is sent
						// only after startActivity succeeds, so a failed launch reports nothing.
						if (TGADConfig.sharedInstance().playedAppInstalled && !TextUtils.isEmpty(appStoreUrl)) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
							startActivity(intent);
							reportTracking(TGADConfig.sharedInstance().currentLinear.optJSONArray("clickTracking"));

							return; //如果有应用市场跳转地址，不跳转落地页
						}
					}catch (Exception e) {

					}

                    try { //点击跳转到制定页面
							// Fallback landing page. Its stored value is URL-encoded, so it is
							// decoded as UTF-8 before parsing, and tracking again follows a
							// successful launch.
							String destination = TGADConfig.sharedInstance().currentLinear.optString("clickThrough");
							if (!TextUtils.isEmpty(destination)) {
								Uri uri = Uri.parse(URLDecoder.decode(destination, "UTF-8"));
								final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);

								reportTracking(TGADConfig.sharedInstance().currentLinear.optJSONArray("clickTracking"));
							}
						} catch (UnsupportedEncodingException e) { //忽略异常
						} catch (Exception e) { //忽略异常
						}
					}
            });
        }

		try {	// PlayURL
			final String url;
			// playedADPath holds comma-separated video paths and playedAdTag picks one. For
			// example, "a.mp4,b.mp4" with tag 1 plays b.mp4.
			if (TextUtils.isEmpty(TGADConfig.sharedInstance().playedADPath)) {
			    TGADSDK.sharedInstance().videoError("empty resource");
			    finish(); //播放异常，关闭界面
			    return;
            } else {
                String[] urls = TGADConfig.sharedInstance().playedADPath.split(",");
                url = urls[TGADConfig.sharedInstance().playedAdTag];
            }

			if (!TextUtils.isEmpty(url)) {
				String width;
				String height;
				// Opens the video once only to read its size. A failure is routed to
				// playerListener.onError, which reports and finishes. playerListener is a field
				// initializer, so it is already set when onCreate runs.
				try {   //获取视频分辨率
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					mmr.setDataSource(this, Uri.parse(url));
					width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					mmr.release();
				} catch (Exception ex) {
					ex.printStackTrace();
					this.playerListener.onError(ex.toString());
					return;
				}
				if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height))
                {
					// Taller than wide locks to sensor portrait; otherwise, including square, it
					// locks to sensor landscape. For example, 720x1280 gives portrait. The current
					// value is checked first so an unchanged orientation is not requested again.
					if (Integer.parseInt(width) < Integer.parseInt(height))
                    {
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
					} else {
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                        {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                    }
				}

				this.videoPlayer.setVideoplayerListener(this.playerListener);
				this.videoPlayer.playVideo(url);

				// Danmu, mute and companion setup happen only after playback has started with a
				// non-empty URL.
				setupDanmu(danmuButton);
				setupMuteIcon();
				loadCompanion(webView);
			} else {
				TGADSDK.sharedInstance().videoError("Ad resource is empty");
				finish(); //播放异常，关闭界面
			}

			if (!this.isReplay) {   //第一次播放，不重播(说明该广告的生命周期刚开始)，上报播放开始
               reportTracking(startEvents);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private DanmuView danmuView;

	/**
	 * Callbacks from VideoPlayerView. onProgress wraps its UI change in TGADSDK.runAtUIThread,
	 * while onCompleted and onError touch views directly.
	 */
	private final VideoPlayerListener playerListener = new VideoPlayerListener(){
		@Override
		public void onCompleted() {
		    try {
		        // Set first so the back key can close the ad even if a later step throws.
		        adCompleted = true;
                if (!isReplay) {
                    TGADSDK.sharedInstance().notifyVideoCompleted(TGVideoActivity.this);
                    reportTracking(completeEvents);

                    // With a companion present, the controls are left as they are.
                    if (TGADConfig.sharedInstance().currentCompanion == null) {  //当前广告没有伴投资源
                        if (closeButton != null) {
                            closeButton.setVisibility(View.VISIBLE);    //关闭按钮
                        }
                        if (danmuView != null) {
                            danmuView.setVis(View.GONE);        //中间弹幕信息
                        }
                        if (danmuButton != null) {
                            danmuButton.setVisibility(View.GONE);   //弹幕控制按钮
                        }
                        if (muteIcon != null) {
                            muteIcon.setVisibility(View.GONE);  //静音控制按钮
                        }

                        if (!TextUtils.isEmpty(TGADConfig.sharedInstance().currentLinear.optString("clickThrough"))) {    //默认有跳转落地页地址
                            if (ctaButton != null) {
                                ctaButton.setVisibility(View.VISIBLE); //右上角跳转按钮
                            }
                        }
                    }
                } else {
                    finish();
                }
            } catch (Exception e) {
            }
		}

		@Override
		public void onProgress (final int position,final int duration) {
			TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
				@Override
				public void run() {
				    try {
                        if (progressBar != null) {
                            // Multiplies before dividing to keep integer precision. With a max of
                            // 100, position 15000 of duration 60000 gives 100*15000/60000 = 25.
                            progressBar.setProgress(progressBar.getMax() * position / duration);
                        }
                    } catch (Exception e) {

                    }
				}
			});

		}

		@Override
		public void onError(String msg) {
		    try {
		        // Failure tracking and the SDK error are sent only for a first showing; a replay
		        // just closes.
		        if (!isReplay) {
		            reportTracking(failEvents);
                    TGADSDK.sharedInstance().videoError(msg);
                    finish(); //播放异常，关闭界面
                } else {
                    finish(); //支持重播
                }
            } catch (Exception e) {

            }
		}

	};

    /**
     * Refreshes the mute icon whenever the system broadcasts a stream volume change, so the
     * hardware volume keys keep it in sync.
     */
    private class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                updateMuteIcon();
            }
        }
    }

    /**
     * Sends a tracking URL array through TGADRequester. Null arrays and any thrown error are
     * ignored, so tracking never interrupts playback.
     */
    private void reportTracking(JSONArray eventUrls) {
        if (eventUrls != null) {
            try {
                TGADRequester.sendTrackingUrls(eventUrls);
            } catch (Exception e) {

            }
        }
    }

	/**
	 * Toggles the music stream between 0 and 1 rather than restoring the earlier level, so
	 * unmuting always lands on volume 1. Fixed-volume devices are left alone on API 21 and up;
	 * below 21 the short-circuit means isVolumeFixed is never called.
	 */
	private void toggleMute(boolean showUi) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !audioManager.isVolumeFixed()) {
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, showUi ? AudioManager.FLAG_SHOW_UI : 0);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, showUi ? AudioManager.FLAG_SHOW_UI : 0);
                }
            }
        } catch (Exception e) {

        }

	}

	private void updateMuteIcon() {
        try {
            // Chooses the muted or unmuted image from whether the music stream volume is 0. If an
            // asset cannot be read, muteIcon is set to null, which turns every later call into an
            // early return.
            if (muteIcon == null || audioManager == null) return;

            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                muted = true;
                try {
                    AssetManager am = getAssets();

                    if (muteOffBitmap == null) {
                        InputStream in = am.open("tg_mute_off.png");
                        muteOffBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }

                    muteIcon.setImageBitmap(muteOffBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    muteIcon = null;
                }
            } else {
                muted = false;
                try {
                    AssetManager am = getAssets();

                    if (muteOnBitmap == null) {
                        InputStream in = am.open("tg_mute_on.png");
                        muteOnBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }

                    muteIcon.setImageBitmap(muteOnBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    muteIcon = null;
                }
            }
        } catch (Exception e) {

        }
	}

	/**
	 * Copies the event arrays out of the shared linear ad, then replaces its trackingEvents with
	 * an empty object. A later instance for the same ad, such as a replay, finds that empty object
	 * and leaves all five arrays null, so no event is reported twice.
	 */
	private void parseTrackingEvents() {
		JSONObject linear = TGADConfig.sharedInstance().currentLinear;
		if(linear == null) {
            return;
        }

        try {
            if (!linear.has("trackingEvents") || linear.isNull("trackingEvents")) {
                return;
            }

            JSONObject trackingEvents = linear.optJSONObject("trackingEvents");
            if (trackingEvents != null) {
                this.startEvents = trackingEvents.optJSONArray("start");
                this.completeEvents = trackingEvents.optJSONArray("complete");
                this.failEvents = trackingEvents.optJSONArray("fail");
                this.midpointEvents = trackingEvents.optJSONArray("midpoint");
                this.cancelEvents = trackingEvents.optJSONArray("cancel");

                //添加重播条件避免重复回调
                linear.put("trackingEvents", new JSONObject());
            }
        } catch (Exception e) {

        }
	}

	/**
	 * Paired with the unregisterReceiver in onDestroy, and called from setupMuteIcon once playback
	 * has started.
	 */
	private void registerVolumeReceiver() {
        try {
            volumeReceiver = new VolumeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(volumeReceiver, filter);
        } catch (Exception e) {

        }
	}

	/**
	 * super is never called, so the key never closes the screen by default. It acts only while the
	 * close button is missing or GONE: a replay finishes, and a first showing notifies TGADSDK
	 * only after completion. While the close button is visible, the key does nothing.
	 */
	@Override
	public void onBackPressed() {   //屏蔽返回键
        if (closeButton == null || closeButton.getVisibility() == View.GONE) {
            try {
                if (isReplay) {
                    finish();
                } else {
                    if (adCompleted) {
                        TGADSDK.sharedInstance().notifyVideoClosed(TGVideoActivity.this);
                    }
                }
            } catch (Exception e) {

            }
        }
	}

	@Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, for example when the
        // mute setup did not run; the catch absorbs that.
        try {
            unregisterReceiver(volumeReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // Hides the danmu overlay and pauses playback while the screen is in the background;
            // onResume reverses both.
            danmuView.hide();
            videoPlayer.pausePlayback();
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Posted with a 1ms delay onto the main looper so it runs after onResume has returned.
        // Playback resumes at seekPosition, which is non-zero only after a restore.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    danmuView.show();
                    videoPlayer.resumePlayback(seekPosition);
                } catch (Exception e) {

                }
            }
        }, 1);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the position only while the video is playing; otherwise no key is written and
        // onCreate falls back to 0.
        try {
            if (videoPlayer != null) {
                if (videoPlayer.isPlaying()) {
                    outState.putInt("seek", videoPlayer.getCurrentPosition());
                }
            }
        } catch (Exception e) {

        }
        super.onSaveInstanceState(outState); // alway call the superclass so it can save the view hierarchy state
    }

    /**
     * Builds a three-layer drawable with the ids that ProgressBar looks up. The black background
     * is clipped at level 10000, the maximum, so it is drawn in full. One blue ClipDrawable serves
     * as both secondary and main progress, and ProgressBar sets its level from the progress value.
     */
    public void styleProgressBar(ProgressBar progressBar, int color, int progressColor)
    {
        ColorDrawable shape = new ColorDrawable(color);
        ClipDrawable clipShape = new ClipDrawable(shape, Gravity.START, ClipDrawable.HORIZONTAL);
        clipShape.setLevel(10000);

        ColorDrawable progress = new ColorDrawable(progressColor);
        ClipDrawable clipProgress = new ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL);
        Drawable[] progresses = {clipShape, clipProgress, clipProgress};
        LayerDrawable ld = new LayerDrawable(progresses);
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.secondaryProgress);
        ld.setId(2, android.R.id.progress);

        progressBar.setProgressDrawable(ld);
        progressBar.setMinimumHeight(1);
    }

}
