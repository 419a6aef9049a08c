/*
 * Plays one sound file from the app's assets at a time for the page. A new play first stops and
 * releases the current player, and both methods are synchronized so calls cannot interleave.
 */
package com.lanrador.choicescript;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;

public class SoundPlayer {
    private final String LOG_TAG = getClass().getName();
    private final Context context;
    private MediaPlayer player;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public synchronized void play(String path) {
        stop();
        // The asset descriptor is closed when the block ends. A missing or unreadable asset is
        // logged, and nothing plays.
        try (AssetFileDescriptor sound = context.getAssets().openFd(path)) {
            player = new MediaPlayer();
            player.setDataSource(sound);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Couldn't play " + path, e);
        }
    }

    @JavascriptInterface
    public synchronized void stop() {
        if (player != null) {
            player.stop();
            player.release();
            // Null marks that nothing is playing, so a second stop does nothing.
            player = null;
        }
    }
}
