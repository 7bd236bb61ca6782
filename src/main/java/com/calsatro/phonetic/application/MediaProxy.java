/*
 * Serves media from a local cache directory. getProxyUrl answers a cached file's absolute path, or
 * else the original URL while one background download of it is queued. A shared set of URLs in
 * flight stops the same URL being queued twice, and a single-thread executor runs the downloads
 * one after another. Each URL always maps to the same file name.
 */
package com.calsatro.phonetic.application;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's small media cache: a URL that has been fetched before is answered with the path of
 * its copy; otherwise the URL itself is answered while a copy is fetched in the background.
 */
public class MediaProxy {
    private final File dir;
    /**
     * Guarded by its own lock; an entry lives from queueing until its download ends, success or
     * not.
     */
    private final Set<String> fetching = new HashSet<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MediaProxy(File dir) {
        this.dir = dir;
    }

    public String getProxyUrl(String url) {
        File file = new File(dir, cacheName(url));
        // The copy appears under this name only after its download has completed, so a
        // half-written file is never answered.
        if (file.isFile()) {
            return file.getAbsolutePath();
        }
        synchronized (fetching) {
            // add returns false when the URL is already queued, so repeated calls during a
            // download queue nothing more.
            if (fetching.add(url)) {
                executor.execute(() -> fetch(url, file));
            }
        }
        return url;
    }

    /** Not cached when the download fails: the URL keeps being played directly. */
    private void fetch(String url, File file) {
        download(url, file);
        synchronized (fetching) {
            // Removed even after a failure, so the next getProxyUrl for this URL queues another
            // try.
            fetching.remove(url);
        }
    }

    /** Saves url as file, through a ".part" file so that a broken download leaves no file; false when it failed. */
    public static boolean download(String url, File file) {
        try {
            // A file without a parent throws here and counts as a failure like any other
            // exception.
            file.getParentFile().mkdirs();
            File part = new File(file.getPath() + ".part");
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The move after a complete copy is what makes the file visible; REPLACE_EXISTING
            // overwrites an older copy.
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String cacheName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // Keeps the text after the last '=' with only letters, digits, dot, underscore and
            // dash: an ending of id=ab c.mp3 gives abc.mp3. With no '=', lastIndexOf gives -1 and
            // the whole URL is filtered.
            String name = url.substring(url.lastIndexOf('=') + 1).replaceAll("[^A-Za-z0-9._-]", "");
            // %032x pads the MD5 value to 32 hex digits even when its leading bytes are zero, so
            // every name has a prefix of the same length.
            return String.format("%032x", new BigInteger(1, digest)) + "_" + name;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
