/*
 * Downloads a URL into a file with one shared OkHttp client whose connect, read and write timeouts
 * are three minutes each. download deletes any file at the target path, enqueues the request,
 * streams the body to the file while reporting progress, and reports the result through
 * DownloadCallback. Failure and progress are reported on OkHttp's worker thread. Success is posted
 * with a one-second delay to the Handler made with the singleton.
 */
package com.pelnotra.tgsdklib.request;

import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {

    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;
    /**
     * new Handler() binds to the looper of the thread that first calls get(), and throws if that
     * thread has no Looper.
     */
    private Handler handler = new Handler();

    private DownloadUtil() {
        okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES)
                .writeTimeout(3, TimeUnit.MINUTES)
                .build();
    }

    public static DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * @param url 下载连接
     * @return 下载的文件名
     */
    @NonNull
    private String getNameFromUrl(String url) {
        // Returns the text after the last slash: "a/b/c.mp4" gives "c.mp4". With no slash
        // lastIndexOf is -1 and the whole string is returned.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 下载文件
     *
     * @param url      下载连接
     * @param callback 下载监听
     */
    public void download(String url, final String path, final DownloadCallback callback) {
        // An unparsable URL makes Request.Builder throw here, to the caller, and no callback runs.
        Request request = new Request.Builder().url(url).build();
        final File f = new File(path);
        // An old file at the path is removed before anything is fetched; the result of delete is
        // not checked.
        if (f.exists()) {
            f.delete();
        }
        // enqueue returns at once, and the callbacks below run on OkHttp's dispatcher threads.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onDownloadFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                // A reply other than 2xx, or a read or write that throws, reports failure.
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    // contentLength is the declared size. Each chunk reports sum / total, e.g.
                    // 2048 of 8192 bytes gives 0.25.
                    long total = response.body().contentLength();
                    File file = new File(path);
                    // FileOutputStream creates or truncates the file. If the parent directory
                    // doesn't exist it throws, and failure is reported.
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        sum += len;
                        fos.write(buf, 0, len);
                        if (callback != null) {
                            callback.onDownloading(sum * 1.0f / total);
                        }
                    }
                    fos.flush();
                    // Success is posted only after the whole body is written and flushed, with a
                    // 1000 ms delay on handler's looper rather than on the worker thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onDownloadSuccess();
                            }
                        }
                    }, 1000);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onDownloadFailure();
                    }
                } finally {
                    // The body and stream are closed apart from the file, so a failure closing one
                    // doesn't skip the other; close errors are ignored.
                    try {
                        response.body().close();
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Builds a path under external storage. If mkdirs returns false, it tries to create a plain
     * file by that name, and it returns the absolute path either way.
     */
    private String isExistDir(String saveDirStr) throws IOException {
        File downloadFile = new File(Environment.getExternalStorageDirectory(), saveDirStr);
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        return downloadFile.getAbsolutePath();
    }

    /**
     * Progress and failure arrive on OkHttp's worker thread; success arrives on DownloadUtil's
     * handler thread.
     */
    public interface DownloadCallback {
        void onDownloadSuccess();

        void onDownloading(float ratio);

        void onDownloadFailure();
    }
}
