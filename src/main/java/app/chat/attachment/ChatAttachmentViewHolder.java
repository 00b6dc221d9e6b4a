/*
 * Binds one chat message row whose attachment may be an image, video, audio clip or file, and
 * wires the taps on it. bind stores the message and fills the body and time texts. For each
 * attachment type it then calls updateLayout, which picks one content view in attachmentLayout,
 * places the download button and shows the layout, and afterwards fills that content. Small
 * listener classes hold this holder and either read its message or call its static startPlayback
 * and startDownload. longPressed is state shared between the long-click and touch listeners.
 * Subclasses supply the title and accent color.
 */
package app.chat.attachment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;

import java.io.File;

import org.garlavio.messenger.R;

import app.data.Message;
import app.data.Message.AttachmentState;
import app.data.Message.AttachmentType;
import app.data.SecureStorage;
import app.helper.AppUtils;
import app.helper.ConnectionManager;
import app.helper.MessagingState;
import media.metadata.FrameCaptureTask;
import app.widgets.ViewUtils;
import app.widgets.image.ImageRequest;
import app.attachment.AttachmentDataImpl;

public abstract class ChatAttachmentViewHolder extends RecyclerView.ViewHolder implements
	View.OnCreateContextMenuListener {

    /**
     * Supplies the owning activity, the thumbnail width and height, and selectedPosition.
     */
    public ChatMessageAdapter adapter;
    /**
     * Null until the first bind. The click listeners and getFilePath dereference it, so they
     * depend on bind having run.
     */
    public Message message;
    
    public ConstraintLayout attachmentLayout;
    public ImageButton downloadButton;
    
    public ImageView pictureView;
    
    public PlayerControlView audioPlayer;
    public View          audioButtonsLayout;
    public ImageButton   audioLoadButton;
    public ImageButton   audioPlayButton;
    public TextView      audioDurationText;
    
    public View videoLayout;
    public ImageView videoImageView;
    public ImageButton videoPlayButton;
    public TextView    videoDurationText;
    
    public View      fileLayout;
    public ImageView fileIcon;
    public TextView  fileExtensionText;
    public TextView  fileNameText;
    public TextView  fileDetailText;

    public View     messageBodyLayout;
    public TextView messageBodyText;
    public TextView messageTimeText;
	
	/**
	 * Set by LongPressListener and cleared by TouchFilterListener on the next touch down or on the
	 * release it consumes.
	 */
	public boolean longPressed;
    
	public ChatAttachmentViewHolder(ChatMessageAdapter adapter, View itemView) {
		super(itemView);
        this.adapter = adapter;
        // Must run before anything below, because every registration dereferences the fields it
        // assigns.
        findViews();
        
        // Context menu on attachment.
        messageBodyLayout.setOnCreateContextMenuListener(this);
        // These views are registered too, but onCreateContextMenu builds a menu only for
        // messageBodyLayout, so long-pressing them produces no items.
        pictureView.setOnCreateContextMenuListener(this);
        videoImageView.setOnCreateContextMenuListener(this);
        fileIcon.setOnCreateContextMenuListener(this);
        fileExtensionText.setOnCreateContextMenuListener(this);
        
        // Open the attachment on click.
        AttachmentOpenListener openListener = new AttachmentOpenListener(this);
        pictureView.setOnClickListener(openListener);
        videoImageView.setOnClickListener(openListener);
        videoPlayButton.setOnClickListener(openListener);
        fileIcon.setOnClickListener(openListener);
        fileExtensionText.setOnClickListener(openListener);

        // Buttons to load audio and to download the attachment.
        audioLoadButton.setOnClickListener(new PlayClickListener(this));
        downloadButton.setOnClickListener(new DownloadClickListener(this));

	    // Swallow the touch release that ends a long press on the message body.
	    messageBodyText.setOnLongClickListener(new LongPressListener(this));
	    messageBodyText.setOnTouchListener(new TouchFilterListener(this));
        
        // Calls the abstract getAccentColor during construction, before subclass fields are
        // assigned, so implementations must not rely on their own fields.
        applyColors();
	}
	
	public Context getContext() {
		return itemView.getContext();
	}

	public abstract String getTitle();
	
	public abstract int getAccentColor();

    public void bind(Message message) {
    	// Assigned before anything else, because the listeners and helpers read holder.message
    	// rather than the argument.
    	this.message = message;
        messageBodyText.setText(message.body);
        
        // A null or whitespace-only body, such as "   ", hides the text view entirely.
        boolean messageTextVisible = message.body != null &&
	        ! message.body.trim().isEmpty();
        messageBodyText.setVisibility(messageTextVisible ? View.VISIBLE : View.GONE);
	
	    String messageTimeStamp;
	    // For an incoming attachment that is neither COMPRESSED nor FAILED, the time slot shows
	    // retryCount cast to int with a percent sign. A count of 37 shows "37 %". Every other
	    // message shows its full date and time.
	    if (! message.isOutgoing() && message.attachmentType != AttachmentType.NONE &&
            message.attachmentState != AttachmentState.COMPRESSED &&
            message.attachmentState != AttachmentState.FAILED) {
		    messageTimeStamp = ((int) message.retryCount) + " %";
	    } else {
		    messageTimeStamp = ChatDateFormatter.formatFullDateTime(message.getTimestamp());
	    }
	    messageTimeText.setText(messageTimeStamp);

        // Hidden by default. Only updateLayout, called in each attachment case below, makes it
        // visible again, so a NONE message keeps it gone.
        attachmentLayout.setVisibility(View.GONE);
        
		switch (message.attachmentType) {
			case AUDIO: {
				updateLayout(message);
				
				if (message.isFullyReceived()) {
					// When this message owns the activity's last player, the shared player is
					// reattached and its controls are shown, so a recycled row keeps playing.
					// Otherwise the load button and the stored duration are shown.
					if (adapter.activity.getLastPlayerId() == message.id) {
						setAudioControls(false);
						updateDuration();
						audioPlayer.setPlayer(adapter.activity.getPlayer());
					} else {
						showDuration();
					}
				} else {
					// An audio clip that has not been received is shown as a file row labelled as
					// audio, with its duration as the detail.
					fileExtensionText.setText(null);
					fileNameText.setText(R.string.chat_attm_audio);
					fileDetailText.setText(formatDetail(message));
				}
			} break;

			case IMAGE: {
                updateLayout(message);

                // The picture is reset first with a transparent drawable of thumbnail size. This
                // means a recycled row never keeps the previous message's image when
                // attachmentFile is null.
                Drawable notFound = AppUtils.createColorDrawable(adapter.thumbWidth, adapter.thumbHeight, 0);
                pictureView.setImageDrawable(notFound);

                String data = message.attachmentFile;
                if (data != null) {
                    File attachment = AppUtils.getAttachmentFile(itemView.getContext(), data);

                    ImageRequest source = AppUtils.createViewSource(itemView);
                    source.loadPath(attachment.getAbsolutePath());
                    // The file on disk is read through SecureStorage.decryptTransformation before
                    // it is shown.
                    source.setTransformation(SecureStorage.decryptTransformation);
                    source.width = adapter.thumbWidth;
                    source.height = 0;
                    source.into(pictureView);
                }
			} break;
			
			case VIDEO: {
			    updateLayout(message);
    
                // A dark-gray placeholder replaces any earlier thumbnail, for the same recycling
                // reason as the image case.
                Drawable notFound = AppUtils.createColorDrawable(adapter.thumbWidth, adapter.thumbHeight, Color.DKGRAY);
    
	            videoImageView.setImageDrawable(notFound);
	            videoDurationText.setText(formatDetail(message));
                
                String data = message.attachmentFile;
                if (data != null) {
                    Uri attachment = AppUtils.getAttachmentUri(itemView.getContext(), data);

                    // The thumbnail is a frame captured from the video Uri and loaded through
                    // loadCallable, not a stored image file.
                    FrameCaptureTask source = new FrameCaptureTask(attachment, true, adapter.thumbWidth);
                    ImageRequest target = AppUtils.createViewSource(itemView);

                    target.loadCallable(source);
                    target.width = adapter.thumbWidth;
                    target.height = 0;
                    target.setNoPlaceholder(true);
                    target.into(videoImageView);
                }
			} break;
			
			case FILE: {
				updateLayout(message);
                String name = null;
                long size = 0L;
                // Without metadata the name stays null and the size 0, and those values are what
                // get displayed.
                if (message.attachmentMeta != null) {
                    // attachmentMeta must be an AttachmentDataImpl, or the cast throws
                    // ClassCastException.
                    AttachmentDataImpl data = (AttachmentDataImpl) message.attachmentMeta;
    
                    name = data.getString("NA");
                    size = data.getLong("SI");
                }
                fileNameText.setText(name);
                fileExtensionText.setText(AppUtils.getFileExtension(name, 4));
                fileDetailText.setText(AppUtils.formatFileSize(size));
			} break;
		}
		
		// The 8dp bottom padding separates the attachment from visible body text. Without body
		// text it drops to 0.
		if (attachmentLayout.getVisibility() == View.VISIBLE) {
		    // Adjust padding depending on any message body visibility.
            int bottomPadding = messageBodyText.getVisibility() == View.VISIBLE ? 8 : 0;
            ViewUtils.setBottomPaddingDp(attachmentLayout, bottomPadding);
        }
	}

    /**
     * Setup the context menu for a sent or received message.
     * "Forward" and "export" are only visible when the attachment is
     * available, export also needs API 19.
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        // Only the body layout gets the menu; the other views registered in the constructor return
        // here with an empty menu.
        if (v != messageBodyLayout) return;
        
        MenuInflater inflater = new MenuInflater(getContext());
        inflater.inflate(R.menu.activity_chat_message, menu);

        // Plain text messages can always be forwarded. Messages with an attachment can be
        // forwarded only once it is available.
        boolean forwardable = message.attachmentType == AttachmentType.NONE ||
        	message.isAttachmentAvailable();
        menu.findItem(R.id.menu_forward).setVisible(forwardable);

        boolean exportable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            message.attachmentType != AttachmentType.NONE && message.isAttachmentAvailable();
        menu.findItem(R.id.menu_export).setVisible(exportable);

        // Records which row opened the menu, in the shared adapter, after the menu's items are
        // set.
        adapter.selectedPosition = getAdapterPosition();
    }

    /**
     * Returns null when the message has no attachment file. AttachmentOpenListener checks for this
     * and then opens nothing.
     */
    public final String getFilePath() {
        String data = message.attachmentFile;
        if (data == null) return null;
        return AppUtils.getAttachmentFile(itemView.getContext(), data).getAbsolutePath();
    }

    /**
     * Reads the "DU" long from attachmentMeta, or passes -1 when there is none.
     */
    public final String formatDetail(Message message) {
        // attachmentMeta must be null or an AttachmentDataImpl, or the cast throws.
        AttachmentDataImpl data = (AttachmentDataImpl) message.attachmentMeta;
        return AppUtils.formatDuration(data != null ? data.getLong("DU") : -1L);
    }

    /**
     * Unlike updateDuration, this also switches the row back to the load button.
     */
    public final void showDuration() {
        audioDurationText.setText(formatDetail(message));
        setAudioControls(true);
    }

    public final void updateDuration() {
        audioDurationText.setText(formatDetail(message));
    }
	
	/**
	 * Switch between the audio load button and the player buttons.
	 * <p>
	 * If true, the load button is shown and the player buttons are hidden;
	 * if false, the player buttons are shown and the load button is hidden.
	 */
	public final void setAudioControls(boolean showLoadButton) {
		audioLoadButton.setVisibility(showLoadButton ? View.VISIBLE : View.GONE);
        audioButtonsLayout.setVisibility(showLoadButton ? View.GONE : View.VISIBLE);
	}
    
    /**
     * Start the media player.
     * @param holder Holder with attachment data.
     */
    public static void startPlayback(ChatAttachmentViewHolder holder) {
        // Swap the load button for the player controls.
        holder.setAudioControls(false);
      
		Message message = holder.message;
        String fileName = message.attachmentFile;
        if (fileName == null) return;

        // The player is obtained by message id. bind compares getLastPlayerId with message.id to
        // decide whether to reattach it after recycling.
        SimpleExoPlayer player = holder.adapter.activity.getOrCreatePlayer(message.id);
        holder.audioPlayer.setPlayer(player);

        Uri attachmentUri = AppUtils.getAttachmentUri(holder.itemView.getContext(), fileName);
        MediaSource mediaSource = AppUtils.createMediaSource(holder.getContext(), attachmentUri, true);
        // Play-when-ready is set before prepare, so playback starts as soon as the source is
        // ready.
        player.setPlayWhenReady(true);
        player.prepare(mediaSource);
    }
    
    public static void startDownload(ChatAttachmentViewHolder holder) {
	    Toast.makeText(holder.getContext(), R.string.chat_download_started, Toast.LENGTH_SHORT).show();
        
        // The progress icon also disables the button, so further taps are ignored until the row is
        // rebound.
        holder.setDownloadIcon(false);
        // Registers the attachment token and then broadcasts a pending-attachment notice through
        // ConnectionManager.
        MessagingState.addReceipt(holder.message.attachmentToken);
	
	    ConnectionManager.broadcastPendingAttachment(holder.getContext());
    }
	
	///////////////////////////////////////////////////////////////////////////
	// Layout
	///////////////////////////////////////////////////////////////////////////
	
	public void applyColors() {
        // The duration label shows the video-duration drawable at its start.
        videoDurationText.setCompoundDrawablesWithIntrinsicBounds(
        	R.drawable.ic_chat_video_duration, 0, 0, 0
        );
		
		int accentColor = getAccentColor();
		
		ViewUtils.setImageTint(audioLoadButton, accentColor);
        ViewUtils.setImageTint(audioPlayButton, accentColor);

		// The pause button, seek bar and duration text are looked up with null checks, because the
		// layout may not contain them.
		ImageButton pause = (ImageButton) itemView.findViewById(R.id.exo_pause);
		if (pause != null) {
			ViewUtils.setImageTint(pause, accentColor);
		}
		
		DefaultTimeBar seek = (DefaultTimeBar) itemView.findViewById(R.id.exo_progress);
		if (seek != null) {
			seek.setUnplayedColor(accentColor);
		    seek.setPlayedColor(accentColor);
		    seek.setBufferedColor(accentColor);
		    seek.setScrubberColor(accentColor);
		}

        if (audioDurationText != null) {
            audioDurationText.setTextColor(accentColor);
        }

        // File name and detail use the same accent color as the audio controls.
        int textColor = getAccentColor();
        fileNameText.setTextColor(textColor);
        fileDetailText.setTextColor(textColor);
        
        // Apply the thumbnail height to the picture and video views.
        ConstraintSet set = new ConstraintSet();
        // The picture and video views are fixed to the adapter's thumbnail height by a constraint
        // set cloned from the current layout.
        set.clone(attachmentLayout);
	    set.constrainHeight(R.id.image_msg_picture, adapter.thumbHeight);
	    set.constrainHeight(R.id.image_chat_attm_video, adapter.thumbHeight);
        set.applyTo(attachmentLayout);
	}

    /**
     * Initialize a view layout for the given message type.
     * This will setup the layout width, size and visibility.
     */
	public final void updateLayout(Message message) {
		// Every choice below depends on whether the attachment is fully received. A received
		// attachment hides the download button.
		boolean available = message.isFullyReceived();

        View contentView = null;

        switch (message.attachmentType) {
            case IMAGE:
                // Images and videos that are not yet received center the download button over the
                // media, with the regular circular background.
                if (! available) {
                    alignDownloadButton(0);
                    setDownloadBackground(false);
                }
                contentView = pictureView;
                break;

            case VIDEO:
                if (! available) {
                    alignDownloadButton(0);
                    setDownloadBackground(false);
                }
                // The video play button appears only once the video is received, because opening
                // it requires the file.
                videoPlayButton.setVisibility(available ? View.VISIBLE : View.GONE);
                contentView = videoLayout;
                break;

            case AUDIO:
                // A received audio clip shows only the player. The download button is not
                // realigned, because it is hidden below.
                if (available) {
                    contentView = audioPlayer;
                    break;
                }
                // Audio rows get 3dp of top padding, while file rows reset it to 0, because both
                // share fileLayout.
                ViewUtils.setTopPaddingDp(fileLayout, 3);
                setIconForType(AttachmentType.AUDIO);
                // layoutFile runs before alignDownloadButton. Each clones the current constraints
                // and applies them again, and alignDownloadButton clears only the button's own
                // constraints, so the file layout's new constraints survive.
                layoutFile(true);
                // The download button is displayed relatively to the file content.
                alignDownloadButton(R.id.layout_chat_attm_file);
                setDownloadBackground(true);
                contentView = fileLayout;
                break;

            case FILE:
                if (! available) {
                    alignDownloadButton(R.id.layout_chat_attm_file);
                    setDownloadBackground(true);
                }
                ViewUtils.setTopPaddingDp(fileLayout, 0);
                // A received file row uses unconstrained width and horizontal orientation. A
                // pending one shrinks to sit beside the download button.
                layoutFile(! available);
                setIconForType(AttachmentType.FILE);
                contentView = fileLayout;
                break;

            default: break;
        }

        // Exactly one of the four content views is made visible. For any other type contentView
        // stays null and all four are hidden.
        pictureView.setVisibility(contentView == pictureView ? View.VISIBLE : View.GONE);
        videoLayout.setVisibility(contentView == videoLayout ? View.VISIBLE : View.GONE);
        audioPlayer.setVisibility(contentView == audioPlayer ? View.VISIBLE : View.GONE);
        fileLayout.setVisibility(contentView == fileLayout  ? View.VISIBLE : View.GONE);

		// Each rebind of a row that is not yet received shows the enabled download icon again.
		setDownloadIcon(! available);
        downloadButton.setVisibility(! available ? View.VISIBLE : View.GONE);
        attachmentLayout.setVisibility(View.VISIBLE);
    }

    public final void setIconSize(int iconDp) {
         // The icon size is given in dp and converted to pixels for the current display.
         int px = (int) AppUtils.dpToPx(getContext(), (float) iconDp);

         // fileIcon must sit in a FrameLayout, or this cast throws ClassCastException.
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fileIcon.getLayoutParams();
         params.width = px;
         params.height = px;

         fileIcon.setLayoutParams(params);
    }

    /**
     * Set the file icon and its size for the attachment type.
     */
    public final void setIconForType(AttachmentType attachmentType) {
		// Audio uses a 44dp icon and every other type a 48dp icon.
		if (attachmentType == AttachmentType.AUDIO) {
			setIconSize(44);
			fileIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_attm_audio));
		} else {
			setIconSize(48);
			fileIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_attm_file));
        }
    }

    // Sides: 3 top, 4 bottom, 6 start, 7 end; id 0 is the parent layout.
    public final void alignDownloadButton(int referenceId) {
        // The button is fixed at 48dp square. Its constraints are rebuilt from scratch on each
        // call, so switching rows between the centered and beside-file placements leaves no stale
        // connection.
        ConstraintSet set = new ConstraintSet();
        set.clone(attachmentLayout);
    
        int btnSize = (int) AppUtils.dpToPx(getContext(), 48);
        // Clearing removes every earlier connection of the button before the new ones are added.
        set.clear(R.id.button_msg_attm_download);
        set.constrainWidth(R.id.button_msg_attm_download, btnSize);
        set.constrainHeight(R.id.button_msg_attm_download, btnSize);

        // A reference of 0 ties the button's top, bottom, start and end to the parent, which
        // centers it over the media. Any other id places it to the end of that view with an 8dp
        // margin, vertically aligned with it.
        if (referenceId == 0) {
            set.connect(R.id.button_msg_attm_download, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(R.id.button_msg_attm_download, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            set.connect(R.id.button_msg_attm_download, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        } else {
            set.connect(R.id.button_msg_attm_download, ConstraintSet.TOP, referenceId, ConstraintSet.TOP);
            set.connect(R.id.button_msg_attm_download, ConstraintSet.BOTTOM, referenceId, ConstraintSet.BOTTOM);

            int margin = (int) AppUtils.dpToPx(getContext(), 8);

            // Start of the button to the end of the reference view, with a margin.
            set.connect(R.id.button_msg_attm_download, ConstraintSet.START, referenceId, ConstraintSet.END, margin);
        }
        
        // In both cases the end stays tied to the parent, which keeps the button within the
        // attachment layout.
        set.connect(R.id.button_msg_attm_download, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        
        set.applyTo(attachmentLayout);
    }

    /**
     * fileLayout must be a LinearLayout, or the orientation casts below throw.
     */
    public final void layoutFile(boolean withDownload) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) fileLayout.getLayoutParams();
        // constrainedWidth makes a wrap_content width respect its constraints, so a long file name
        // cannot push past the download button.
        params.constrainedWidth = withDownload;
        fileLayout.setLayoutParams(params);
        
        ConstraintSet set = new ConstraintSet();
        set.clone(attachmentLayout);
    
        set.connect(R.id.layout_chat_attm_file, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(R.id.layout_chat_attm_file, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        set.connect(R.id.layout_chat_attm_file, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        
        // With a pending download the file's end is tied to the button's start and its content
        // stacks vertically. Otherwise it spans the full parent width and its content is laid out
        // horizontally.
        if (withDownload) {
            set.connect(R.id.layout_chat_attm_file, ConstraintSet.END, R.id.button_msg_attm_download, ConstraintSet.START);
            ((LinearLayout) fileLayout).setOrientation(LinearLayout.VERTICAL);
        } else {
            set.connect(R.id.layout_chat_attm_file, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            ((LinearLayout) fileLayout).setOrientation(LinearLayout.HORIZONTAL);
        }

        set.applyTo(attachmentLayout);
    }
    
	public final void setDownloadBackground(boolean lightMode) {
		// The light background is used when the button sits beside a file row. The regular one is
		// used when it is centered over media.
		int resource = lightMode ? // Light or regular circular background.
                       R.drawable.bg_chat_button_circular_light :
                       R.drawable.bg_chat_button_circular;
                
		Drawable backgroundDrawable = ContextCompat.getDrawable(getContext(), resource);
		downloadButton.setBackground(backgroundDrawable);
	}

    /**
     * Adjust the download state of a media attachment.
     * @param isIdle Toggles between download and progress view.
     */
    public final void setDownloadIcon(boolean isIdle) {
        // An idle button shows the download icon and accepts taps. A busy one shows the progress
        // icon and is disabled.
        int resource = isIdle ? R.drawable.btn_chat_attm_download : R.drawable.btn_chat_attm_progress;

        downloadButton.setImageDrawable(ContextCompat.getDrawable(getContext(), resource));
        downloadButton.setEnabled(isIdle);
    }
	
	/**
	 * Resolves every view by id from itemView. The constructor and applyColors require all of them
	 * except exo_pause, exo_progress and audioDurationText, which are null-checked.
	 */
	public void findViews() {
		attachmentLayout = itemView.findViewById(R.id.layout_msg_attm);
		downloadButton = itemView.findViewById(R.id.button_msg_attm_download);
		
		pictureView = itemView.findViewById(R.id.image_msg_picture);

        audioPlayer = itemView.findViewById(R.id.player_msg_audio);
        audioButtonsLayout = itemView.findViewById(R.id.layout_audio_buttons);
        audioLoadButton = itemView.findViewById(R.id.button_audio_load);
        audioPlayButton = itemView.findViewById(R.id.exo_play);
        audioDurationText = itemView.findViewById(R.id.text_audio_duration);

        videoLayout = itemView.findViewById(R.id.layout_chat_attm_video);
		videoImageView = itemView.findViewById(R.id.image_chat_attm_video);
        videoPlayButton = itemView.findViewById(R.id.button_video_play);
        videoDurationText = itemView.findViewById(R.id.text_video_duration);
		
		fileLayout = itemView.findViewById(R.id.layout_chat_attm_file);
		fileIcon = itemView.findViewById(R.id.image_attm_icon);
		fileExtensionText = itemView.findViewById(R.id.text_attm_extension);
		fileNameText = itemView.findViewById(R.id.text_attm_name);
		fileDetailText = itemView.findViewById(R.id.text_attm_detail);

		messageBodyLayout = itemView.findViewById(R.id.layout_msg_body);
		messageBodyText = itemView.findViewById(R.id.text_msg_body);
		messageTimeText = itemView.findViewById(R.id.text_msg_time);
	
		// Link web and e-mail addresses in the message body.
		messageBodyText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		messageBodyText.setLongClickable(true);
	}
}
