/* Stand-in for the AMR recorder library (there is no microphone here): see the README. It
 * writes a silent AMR-NB file: the "#!AMR" header and one empty 20 ms frame for each 20 ms
 * between start and stop, so the file's length follows the time recorded. */
package com.water.amraudiorecorder;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AMRAudioRecorder {
    private static final byte[] HEADER = "#!AMR\n".getBytes();
    private static final byte NO_DATA_FRAME = 0x7C;
    private final File file;
    private long startedAt;
    private boolean recording;

    public AMRAudioRecorder(String directory, String fileName) {
        file = new File(directory, fileName);
    }

    public boolean start() {
        startedAt = SystemClock.elapsedRealtime();
        recording = true;
        return true;
    }

    public boolean stop() {
        if (!recording) {
            return false;
        }
        recording = false;
        byte[] frames = new byte[(int) ((SystemClock.elapsedRealtime() - startedAt) / 20)];
        Arrays.fill(frames, NO_DATA_FRAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(HEADER);
            out.write(frames);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public String getAudioFilePath() {
        return file.getAbsolutePath();
    }
}
