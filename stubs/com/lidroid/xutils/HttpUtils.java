// Stands in for xUtils 2's HttpUtils: HttpURLConnection on a worker thread, callbacks on the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    /**
     * Unbounded, so every request gets its own thread at once, while xUtils queues requests on a
     * small fixed pool.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    interface Progress {
        void update(long total, long current);
    }

    private interface Job<T> {
        T run(Progress progress) throws Exception;
    }

    private final int timeout;

    public HttpUtils() {
        this(15000);
    }

    /** timeoutMs bounds both connecting and each read. */
    public HttpUtils(int timeoutMs) {
        timeout = timeoutMs;
    }

    /** Nothing is cached here, so every request reaches the server whatever the size. */
    public void configHttpCacheSize(int size) {
    }

    /** params may be null. The answer's body is read as UTF-8 text. */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     RequestCallBack<String> callBack) {
        // Nothing is returned to cancel the request, while xUtils hands back an HttpHandler whose
        // cancel stops the request and its callbacks.
        start(callBack, progress -> {
            HttpURLConnection conn = open(params == null ? url : params.appendQuery(url));
            conn.setRequestMethod(method.name());
            if (method == HttpRequest.HttpMethod.POST) {
                writeBody(conn, params);
            }
            check(conn);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(conn.getInputStream(), body, 0, conn.getContentLengthLong(), progress);
            return body.toString("UTF-8");
        });
    }

    /**
     * Writes the body to target, making its folder. With autoResume an existing file is continued
     * where the server allows a range. The file keeps its given name (autoRename is not used).
     */
    public void download(final String url, final String target, final boolean autoResume,
                         final boolean autoRename, RequestCallBack<File> callBack) {
        start(callBack, progress -> {
            File file = new File(target);
            long have = autoResume && file.exists() ? file.length() : 0;
            HttpURLConnection conn = open(url);
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
                if (conn.getResponseCode() == 416) {
                    return file; // already whole
                }
            }
            check(conn);
            boolean append = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? have : 0;
            long length = conn.getContentLengthLong();
            File folder = file.getAbsoluteFile().getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file, append)) {
                copy(conn.getInputStream(), out, done, length < 0 ? -1 : done + length, progress);
            }
            return file;
        });
    }

    private <T> void start(final RequestCallBack<T> callBack, final Job<T> job) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(callBack::onStart);
        EXECUTOR.execute(() -> {
            try {
                // Progress is reported for the response body only and always with isUploading
                // false, while xUtils also reports upload progress with true.
                T result = job.run((total, current) -> main.post(() -> callBack.onLoading(total, current, false)));
                main.post(() -> callBack.onSuccess(new ResponseInfo<T>(result)));
            } catch (Exception e) {
                HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
                main.post(() -> callBack.onFailure(error, error.getMessage()));
            }
        });
    }

    HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        return conn;
    }

    /** Any answer but 2xx is an error. */
    static void check(HttpURLConnection conn) throws IOException, HttpException {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new HttpException(code + " " + conn.getResponseMessage());
        }
    }

    /** Copies in to out and closes in; total is -1 when unknown. progress may be null. */
    static void copy(InputStream in, OutputStream out, long done, long total, Progress progress) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                if (progress != null) {
                    progress.update(total, done);
                }
            }
        } finally {
            in.close();
        }
    }

    /** A POST without files sends an empty body; with files, each goes as a multipart/form-data part. */
    private static void writeBody(HttpURLConnection conn, RequestParams params) throws IOException {
        conn.setDoOutput(true);
        if (params == null || params.getFiles().isEmpty()) {
            conn.getOutputStream().close();
            return;
        }
        String boundary = "----xutils" + System.nanoTime();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = conn.getOutputStream()) {
            // Only file parts are written, while xUtils also writes the request's text body
            // parameters into the form.
            for (Map.Entry<String, File> part : params.getFiles().entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                        + "\"; filename=\"" + part.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                copy(new FileInputStream(part.getValue()), out, 0, -1, null);
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
    }
}
