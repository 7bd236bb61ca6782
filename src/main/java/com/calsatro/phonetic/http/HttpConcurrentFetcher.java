/*
 * Sends back-end requests as GET on a shared pool of three threads and reports each result through
 * a FetchCallback on the main thread. marketapp builds and signs the URL, checkExecutor makes sure
 * a live pool exists, and fetch runs on the pool, reading the whole body and parsing it as a
 * JSONArray. Each fetch ends in exactly one callback. onFetchComplete gets the decoded text, the
 * array, the request's nonce and the raw bytes. onFetchError gets an error kind and a message.
 */
package com.calsatro.phonetic.http;

import android.os.Handler;
import android.os.Looper;

import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.util.Transformfunc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/** Signed back-end requests run on a pool of threads; the answer comes back on the main thread. */
public class HttpConcurrentFetcher {
    /**
     * Created on first use by getInstance; because that method is synchronized, two first calls
     * still share one object.
     */
    private static HttpConcurrentFetcher instance;
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread,
     * whichever pool thread finished the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first request and guarded by this object's lock in checkExecutor.
     */
    private ExecutorService executor;

    public enum HttpFetcherError {
        /** The server could not be reached or the connection broke. */
        NETWORK,
        /** The server answered with an error status. */
        HTTP_STATUS,
        /** The answer was not the JSON array expected. */
        PARSE
    }

    public interface FetchCallback {
        void onFetchComplete(int requestId, String decodedMsg, JSONArray jsonArray, String jSeq, byte[] respBytes);

        void onFetchError(HttpFetcherError error, String message);
    }

    public static synchronized HttpConcurrentFetcher getInstance() {
        if (instance == null) {
            instance = new HttpConcurrentFetcher();
        }
        return instance;
    }

    /**
     * Makes a new pool when none was made or the last one was shut down, so callers need not track
     * its life. It is synchronized so two threads cannot each make a pool.
     */
    public synchronized void checkExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(3);
        }
    }

    /** The app market's list; the answer carries requestId = id. */
    public void marketapp(String id, FetchCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("funcid", id);
        map.put("userid", String.valueOf(MyApplication.m_User.m_ID));
        map.put("appid", "com.calsatro.phonetic");
        // Seconds rather than milliseconds, e.g. 5999 ms gives 5.
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        // Eight random characters from 0-9 and a-z. The same value goes to fetch and comes back as
        // jSeq, so the caller can tie an answer to this request.
        String nonce = Transformfunc.getNumSmallLetter(8);
        map.put("nonce", nonce);
        // Signal mode 1 returns "?" followed by the sorted, URL-encoded parameters and a sign
        // parameter, appended directly after the marketapp path.
        String url = MyApplication.server_url + "marketapp" + Transformfunc.Signal(map, 1);
        checkExecutor();
        // id must be a decimal integer, because it is parsed on the pool thread to become the
        // requestId of the answer.
        executor.execute(() -> fetch(Integer.parseInt(id), url, nonce, callback));
    }

    private void fetch(int requestId, String url, String seq, FetchCallback callback) {
        byte[] bytes;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request and waits for the status line. A connect or read
            // failure throws here and ends in the NETWORK branch.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // The status goes into the message, e.g. 404 gives "HTTP 404".
                mainHandler.post(() -> callback.onFetchError(HttpFetcherError.HTTP_STATUS, "HTTP " + status));
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                bytes = out.toByteArray();
            }
        } catch (Exception e) {
            // String.valueOf keeps the message non-null; an exception without a message gives the
            // text "null".
            mainHandler.post(() -> callback.onFetchError(HttpFetcherError.NETWORK, String.valueOf(e.getMessage())));
            return;
        }
        // Always decoded as UTF-8, whatever charset the server declares.
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            // Only a top-level JSON array passes. An object or an empty body raises JSONException
            // and is reported as PARSE.
            JSONArray array = new JSONArray(text);
            mainHandler.post(() -> callback.onFetchComplete(requestId, text, array, seq, bytes));
        } catch (JSONException e) {
            mainHandler.post(() -> callback.onFetchError(HttpFetcherError.PARSE, e.getMessage()));
        }
    }
}
