// Part of the plain stand-in for the native ijkplayer (a renderer).
package tv.danmaku.ijk.media.player;

/** Stand-in for ijkplayer's IMediaPlayer: only what the app calls. */
public interface IMediaPlayer {
    void start();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }
}
