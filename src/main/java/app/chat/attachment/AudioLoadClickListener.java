/*
 * Starts playback of the pending audio attachment when its load button is tapped. It hides the
 * load button, builds a media source from the attachment's URI, decrypting when flag bit 1 is set,
 * and attaches the activity's preview player to the preview's control view.
 */
package app.chat.attachment;

import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

import app.helper.AppUtils;

public class AudioLoadClickListener implements View.OnClickListener {
  public final ChatAttachmentPreview holder;

  public AudioLoadClickListener(ChatAttachmentPreview holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    holder.setAudioButtonsVisible(false);
    ChatAttachmentInfo info = holder.activity.getAttachment();
    MediaSource source = AppUtils.createMediaSource(holder.activity, info.uri, info.isEncrypted());
    // -2 identifies the player of the attachment preview
    SimpleExoPlayer player = holder.activity.getOrCreatePlayer(-2L);
    holder.audioPlayer.setPlayer(player);
    // Autoplay is requested before prepare, so playback begins as soon as the source is ready
    // without a second call.
    player.setPlayWhenReady(true);
    player.prepare(source);
  }
}
