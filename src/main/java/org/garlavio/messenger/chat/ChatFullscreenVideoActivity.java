/*
 * Plays one video attachment full screen with ExoPlayer, filling in the overrides of the base
 * attachment activity: layout, content view, type strings and loading. loadAttachment reads a file
 * path or, failing that, a content URI from the intent. It sets the matching chat source, with
 * decryption if needed, and hands a media source to a newly built player that starts at once. The
 * player and its view are kept in the two fields. The control callbacks touch the view only when
 * it exists, onStop pauses the player, onDestroy releases it, and reaching the end of playback
 * finishes the activity.
 */
package org.garlavio.messenger.chat;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import app.chat.attachment.BaseAttachmentActivity;
import app.data.SecureStorage;
import app.helper.AppUtils;
import app.widgets.image.FileSource;
import app.widgets.image.UriSource;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Clock;

import org.garlavio.messenger.R;

public class ChatFullscreenVideoActivity extends BaseAttachmentActivity {

    public PlayerView playerView;
    public SimpleExoPlayer player;

    /**
     * Called by the player listener in loadAttachment once the state reaches ended. Finishing the
     * activity leads on to onDestroy, where the player is released.
     */
    public static void handlePlaybackEnded(ChatFullscreenVideoActivity activity) {
        activity.finish();
    }

    @Override
    public String getFilePath() {
        return "mp4";
    }

    @Override
    public String getMimeType() {
        return "video/mp4";
    }

    @Override
    public View findContentView() {
        // Both the player view and its parent toggle the bars, but the video surface inside the
        // player is returned as the content view.
        PlayerView view = findViewById(R.id.video_chat_attachment);
        setToggleListener(view);
        setToggleListener((View) view.getParent());
        return view.getVideoSurfaceView();
    }

    @Override
    public void loadAttachment() {
        // Defaults to true, so an intent without this extra is treated as encrypted and decrypted
        // on load.
        final boolean encrypted = getIntent().getBooleanExtra("INPUT_ENCRYPTED", true);
        MediaSource mediaSource = null;

        String filePath = getIntent().getStringExtra("DATA_PATH");
        Uri uri;
        // A file path takes precedence over a URI. When both are absent, mediaSource stays null
        // and the toast branch below runs.
        if(filePath != null) {
            chat = new FileSource(filePath);
            uri = Uri.parse(filePath);
            // The same encrypted flag also goes to createMediaSource below, so the chat source and
            // the media source are set up alike.
            if(encrypted) {
                chat.transformation = SecureStorage.decryptTransformation;
            }
            mediaSource = AppUtils.createMediaSource(this, uri, encrypted);
        } else {
            // Reached only when DATA_PATH is absent. A missing DATA_URI here leaves both chat and
            // mediaSource unset.
            uri = getIntent().getParcelableExtra("DATA_URI");
            if(uri != null) {
                chat = new UriSource(this, uri);
                if(encrypted) {
                    chat.transformation = SecureStorage.decryptTransformation;
                }
                mediaSource = AppUtils.createMediaSource(this, uri, encrypted);
            }
        }

        if(mediaSource != null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
            DefaultLoadControl loadControl = new DefaultLoadControl();
            DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this);

            // Looper.myLooper() is null on a thread without a looper, so the main looper is used
            // instead and the player always gets a thread for its callbacks.
            Looper applicationLooper = Looper.myLooper();
            if(applicationLooper == null) {
                applicationLooper = Looper.getMainLooper();
            }

            AnalyticsCollector analyticsCollector = new AnalyticsCollector(Clock.DEFAULT);

            Clock clock = Clock.DEFAULT;

            /* ExoPlayer */
            player = new SimpleExoPlayer.Builder(this, renderersFactory)
                    .setTrackSelector(trackSelector).setLoadControl(loadControl)
                    .setBandwidthMeter(bandwidthMeter).setAnalyticsCollector(analyticsCollector)
                    .setClock(clock).setLooper(applicationLooper).build();

            // This is the same view that findContentView looks up. Keeping it in the field lets
            // the control callbacks reach it later.
            playerView = findViewById(R.id.video_chat_attachment);
            playerView.setPlayer(player);

            SimpleExoPlayer exoPlayer = player;

            final Player.EventListener playerListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Only the end of playback is handled here; reaching it closes the viewer.
                    if (playbackState == Player.STATE_ENDED) {
                        handlePlaybackEnded(ChatFullscreenVideoActivity.this);
                    }
                }
            };

            exoPlayer.addListener(playerListener);

            // prepare followed by setPlayWhenReady(true) starts playback as soon as enough data is
            // buffered, with no user action.
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);

        } else {
            Toast.makeText(this, "No video given", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_chat_fullscreen_video;
    }

    /**
     * When the bars hide, the built-in controller is disabled too, so it cannot reappear on its
     * own while the bars are hidden.
     */
    @Override
    public void onControlsHidden() {
        super.onControlsHidden();
        if(playerView != null) {
            playerView.setUseController(false);
        }
    }

    @Override
    public void onControlsShown() {
        // Re-enabling and showing the controller keeps it in step with the bars. playerView stays
        // null when no video was loaded, hence the guard.
        super.onControlsShown();
        if(playerView != null) {
            playerView.setUseController(true);
            playerView.showController();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // player is null when loadAttachment found no source. After release the instance cannot be
        // used again.
        if(player != null) {
            player.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This only pauses: the player and its position are kept until onDestroy releases it.
        if(player != null) {
            player.setPlayWhenReady(false);
        }
    }
}
