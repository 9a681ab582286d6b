// A plain stand-in for the native ijkplayer (a renderer); see the class comment below.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A plain stand-in for the native ijkplayer (a renderer): it draws nothing. It reads the AVI
 * header for the duration, and the position advances in real time while it plays. Listeners are
 * called on the main looper.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private boolean prepared;
    private boolean playing;
    private long duration;
    private long position;
    private long startedAt;
    private OnPreparedListener onPrepared;
    private OnErrorListener onError;
    private OnCompletionListener onCompletion;

    private final Runnable complete = () -> {
        position = duration;
        playing = false;
        if (onCompletion != null) onCompletion.onCompletion(this);
    };

    public void setDataSource(String path) {
        dataSource = path;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void prepareAsync() {
        final String path = dataSource;
        handler.post(() -> {
            // Duration comes only from an AVI header, so any other file fails preparation with
            // error 1, unlike ijkplayer, which probes and plays many formats through FFmpeg.
            duration = readAviDuration(path);
            if (duration > 0) {
                prepared = true;
                if (onPrepared != null) onPrepared.onPrepared(this);
            } else if (onError == null || !onError.onError(this, 1, 0)) {
                // As Android's MediaPlayer does: an unhandled error ends in completion
                if (onCompletion != null) onCompletion.onCompletion(this);
            }
        });
    }

    /** Microseconds per frame times total frames, from the avih chunk; 0 when not an AVI. */
    private static long readAviDuration(String path) {
        byte[] b = new byte[2048];
        int n;
        try (InputStream in = new FileInputStream(path)) {
            n = in.read(b);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        if (n < 12 || !new String(b, 0, 4).equals("RIFF") || !new String(b, 8, 4).equals("AVI ")) return 0;
        for (int i = 12; i + 28 <= n; i++) {
            if (b[i] == 'a' && b[i + 1] == 'v' && b[i + 2] == 'i' && b[i + 3] == 'h') {
                return readInt(b, i + 8) * readInt(b, i + 24) / 1000;
            }
        }
        return 0;
    }

    private static long readInt(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    @Override
    public void start() {
        if (!prepared || playing) return;
        if (position >= duration) position = 0;
        resume();
    }

    private void resume() {
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(complete, duration - position);
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(complete);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        if (!playing) return position;
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long msec) {
        if (!prepared) return;
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(duration, msec));
        if (wasPlaying) resume();
    }

    /**
     * Empty body, so no frame is ever drawn, unlike ijkplayer, which renders the decoded video
     * onto the given surface.
     */
    public void setSurface(Surface surface) {
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        prepared = playing = false;
        dataSource = null;
        duration = position = 0;
    }

    public void release() {
        reset();
        onPrepared = null;
        onError = null;
        onCompletion = null;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        onError = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletion = l;
    }
}
