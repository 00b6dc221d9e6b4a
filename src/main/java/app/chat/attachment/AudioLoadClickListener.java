package app.chat.attachment;

import android.view.View;

import app.helper.AppUtils;

/**
 * Starts playing the pending audio attachment when its load button is tapped.
 */
public class AudioLoadClickListener implements View.OnClickListener {
  public final ChatAttachmentViewHolder2 holder;

  public AudioLoadClickListener(ChatAttachmentViewHolder2 holder) {
    this.holder = holder;
  }

  @Override
  public void onClick(View view) {
    // Switches from the load button to the player controls before playback starts.
    holder.setAudioButtonsVisible(false);
    ChatAttachmentInfo info = holder.activity.getAttachment();
    c.b.a.b.g1.p source = AppUtils.createMediaSource(holder.activity, info.uri, info.isEncrypted());
    // -2 identifies the player of the attachment preview
    c.b.a.b.a0 player = holder.activity.createPlayer(-2L);
    holder.audioPlayer.setPlayer(player);
    player.a(true);
    player.a(source);
  }
}
