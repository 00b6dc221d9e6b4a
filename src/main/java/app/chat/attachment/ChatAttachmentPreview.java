/*
 * Drives the attachment preview strip of the chat screen. It looks up its views once at
 * construction and wires each one to a click listener. bind first resets the strip and then fills
 * it for the attachment type. For FILE and AUDIO it shows the strip at once. For IMAGE and VIDEO
 * the strip stays hidden until the asynchronous thumbnail request calls ShowTypeRunnable. Audio
 * playback goes through the activity's shared player, which is reached by a fixed id.
 */
package app.chat.attachment;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerControlView;

import org.garlavio.messenger.R;
import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.chat.ChatFullscreenImageActivity;
import org.garlavio.messenger.chat.ChatFullscreenVideoActivity;

import app.data.Message;
import app.data.SecureStorage;
import app.helper.AppUtils;
import app.ui.ActivityDelegate;
import app.widgets.image.ExifMode;
import app.widgets.image.ImageRequest;
import app.attachment.AttachmentDataImpl;
import media.metadata.FrameCaptureTask;

public class ChatAttachmentPreview extends ActivityDelegate<ChatActivity> {
  public View     attachmentLayout = findView(R.id.layout_chat_attachment);
  public ImageButton removeButton  = (ImageButton) findView(R.id.button_remove_attachment);

  public ImageView      previewImage      = (ImageView) findView(R.id.image_chat_attachment_preview);
  public View           videoLayout       = findView(R.id.layout_chat_attm_video);
  public ImageView      videoThumbnail    = (ImageView) findView(R.id.image_chat_attm_video);
  public ImageButton    videoPlayButton   = (ImageButton) findView(R.id.button_video_play);
  public TextView       videoDuration     = (TextView) findView(R.id.text_video_duration);
  public PlayerControlView audioPlayer      = (PlayerControlView) findView(R.id.player_chat_attm_audio);
  public View           audioButtons      = findView(R.id.layout_audio_buttons);
  public ImageButton    audioLoadButton   = (ImageButton) findView(R.id.button_audio_load);
  public TextView       audioDuration     = (TextView) findView(R.id.text_audio_duration);
  public View           fileLayout        = findView(R.id.layout_chat_attm_file_wrapper);
  public TextView       fileExtension     = (TextView) findView(R.id.text_attm_extension);
  public TextView       fileName          = (TextView) findView(R.id.text_attm_name);
  public TextView       fileDetail        = (TextView) findView(R.id.text_attm_detail);

  public ChatAttachmentPreview(ChatActivity delegator) {
    super(delegator);

    previewImage.setOnClickListener(new ImagePreviewClickListener(this));
    videoPlayButton.setOnClickListener(new VideoPlayClickListener(this));
    audioLoadButton.setOnClickListener(new AudioLoadClickListener(this));
    fileLayout.setOnClickListener(new FileClickListener(this));
    removeButton.setOnClickListener(new RemoveAttachmentClickListener(this));

    videoDuration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_video_duration, 0, 0, 0);
  }

  /**
   * The activity's player is stopped only when the control view actually holds one, so a reset
   * with no audio shown leaves any other playback alone. The strip is hidden in every case.
   */
  public void reset() {
    if(audioPlayer.getPlayer() != null) {
      audioPlayer.setPlayer(null);
      activity.stopPlayer();
    }

    videoThumbnail.setImageBitmap(null);
    previewImage.setImageBitmap(null);

    attachmentLayout.setVisibility(View.GONE);
  }

  /**
   * Thumbnails are square, one third of the screen width. For example, a width of 1080 px gives
   * 360 px per side.
   */
  public final int thumbnailSize() {
    return AppUtils.getDisplayMetrics(activity).widthPixels / 3;
  }

  /**
   * Calls reset first, so earlier bitmaps and players never leak into the new attachment. Types
   * other than the four handled here leave the strip hidden.
   */
  public void bind(ChatAttachmentInfo info) {
    reset();
    switch (info.type) {
      case FILE: {
        showType(Message.AttachmentType.FILE);

        // The file name comes from key NA and the size from key SI. The extension shown is derived
        // from the name, with a limit of 4.
        AttachmentDataImpl data = info.extras;
        String fileName = data.getString("NA");
        long size = data.getLong("SI");

        this.fileName.setText(fileName);
        this.fileExtension.setText(AppUtils.getFileExtension(fileName, 4));
        this.fileDetail.setText(AppUtils.formatFileSize(size));
        break;
      }
      case AUDIO: {
        showType(Message.AttachmentType.AUDIO);

        // -2 identifies the player of the attachment preview
        if(activity.getLastPlayerId() == -2L) {
          // The preview player already exists, for example after the view was rebuilt. The
          // existing player is reattached and the load button stays hidden, so playback is neither
          // restarted nor reloaded.
          setAudioButtonsVisible(false);
          bindDuration(info);
          audioPlayer.setPlayer(activity.getPlayer());
        } else {
          // Without a preview player, only the duration and the load button are shown. The media
          // is not loaded until AudioLoadClickListener runs.
          bindAudio(info);
        }

        break;
      }
      case VIDEO: {
        // A dark grey square of thumbnail size is shown until a frame has been captured from the
        // video and decoded to that size.
        int size = thumbnailSize();
        videoThumbnail.setImageDrawable(AppUtils.createColorDrawable(size, size, Color.DKGRAY));
        videoDuration.setText(formatDuration(info));

        FrameCaptureTask decoder = new FrameCaptureTask(info.uri, info.isEncrypted(), size);
        ImageRequest bundle = AppUtils.createViewSource(videoThumbnail);

        bundle.loadCallable(decoder);
        bundle.width = size;
        bundle.height = size;
        // The request is told to use no placeholder, so the grey square set above stays visible
        // while the frame loads.
        bundle.setNoPlaceholder(true);
        // The video strip becomes visible only when this callback runs after the thumbnail load.
        bundle.setCallback(new ShowTypeRunnable(Message.AttachmentType.VIDEO));
        bundle.into(videoThumbnail);
        break;
      }
      case IMAGE: {
        int size = thumbnailSize();
        ImageRequest bundle = AppUtils.createViewSource(previewImage);

        bundle.loadUri(info.uri);
        bundle.setOrientation(ExifMode.EXIF);
        bundle.width = size;
        bundle.height = size;
        bundle.setTransformation(info.isEncrypted() ? SecureStorage.decryptTransformation : null);
        // Encrypted images are decrypted while loading. EXIF orientation is applied, and the strip
        // is shown from the callback.
        bundle.setCallback(new ShowTypeRunnable(Message.AttachmentType.IMAGE));
        bundle.into(previewImage);
        break;
      }
    }
  }

  public final void bindDuration(ChatAttachmentInfo info) {
    audioDuration.setText(AppUtils.formatDuration(info.extras.getLong("DU")));
  }

  public final String formatDuration(ChatAttachmentInfo info) {
    return AppUtils.formatDuration(info.extras.getLong("DU"));
  }

  /**
   * IMAGE and VIDEO open the matching fullscreen activity, passing the title, the encryption flag
   * and the URI. FILE hands the URI to any app that handles ACTION_VIEW. All other types do
   * nothing.
   */
  public static void openAttachment(ChatAttachmentPreview holder) {
    ChatAttachmentInfo info = holder.activity.getAttachment();

    Intent intent = null;
    switch (info.type) {
      case IMAGE:
        intent = new Intent(holder.activity, ChatFullscreenImageActivity.class);
        intent.putExtra("TITLE", holder.activity.getString(R.string.chat_message_sender_self));
        intent.putExtra("INPUT_ENCRYPTED", info.isEncrypted());
        intent.putExtra("DATA_URI", info.uri);
        break;
      case VIDEO:
        intent = new Intent(holder.activity, ChatFullscreenVideoActivity.class);
        intent.putExtra("TITLE", holder.activity.getString(R.string.chat_message_sender_self));
        intent.putExtra("INPUT_ENCRYPTED", info.isEncrypted());
        intent.putExtra("DATA_URI", info.uri);
        break;
      case FILE:
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(info.uri);
        // When no installed app can view the URI, the method returns quietly instead of letting
        // startActivity throw.
        if(intent.resolveActivity(holder.getPackageManager()) == null) return;
        break;
      default:
        return;
    }
    holder.activity.startActivity(intent);
  }

  /**
   * At most one of the four content views ends up visible. The container is shown even for a type
   * outside the four, and then no content view is visible.
   */
  public final void showType(Message.AttachmentType type) {
    int pictureVisibility = View.GONE;
    int videoVisibility = View.GONE;
    int audioVisibility = View.GONE;
    int fileVisibility = View.GONE;

    switch (type) {
      case IMAGE:
        pictureVisibility = View.VISIBLE;
        break;
      case VIDEO:
        videoVisibility = View.VISIBLE;
        break;
      case AUDIO:
        audioVisibility = View.VISIBLE;
        break;
      case FILE:
        fileVisibility = View.VISIBLE;
        break;
    }

    previewImage.setVisibility(pictureVisibility);
    videoLayout.setVisibility(videoVisibility);
    audioPlayer.setVisibility(audioVisibility);
    fileLayout.setVisibility(fileVisibility);

    attachmentLayout.setVisibility(View.VISIBLE);
  }

  public final void bindAudio(ChatAttachmentInfo info) {
    bindDuration(info);
    setAudioButtonsVisible(true);
  }

  /**
   * The two views are complementary: true shows the load button and hides the audioButtons layout,
   * and false does the reverse.
   */
  public final void setAudioButtonsVisible(boolean visible) {
    audioLoadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    audioButtons.setVisibility(visible ? View.GONE : View.VISIBLE);
  }

  /**
   * An inner class, so it can reach the enclosing preview. It is used as the image request
   * callback to reveal the strip once loading completes.
   */
  public class ShowTypeRunnable implements Runnable {
    public Message.AttachmentType type;

    @Override
    public void run() {
      showType(type);
    }

    public ShowTypeRunnable(Message.AttachmentType type) {
      this.type = type;
    }
  }
}
