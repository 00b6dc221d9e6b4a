/*
 * Drives choosing an attachment in the chat screen. Each grid option launches a system activity
 * under its own request code, and onActivityResult turns the returned data into a
 * ChatAttachmentInfo held in selectedInfo. Gallery images are handed to the activity at once.
 * Files, audio and video first run a background task whose tagged result reaches onTaskResult and
 * is checked against size or duration limits before sendPendingAttachment hands it over. The
 * buttons are disabled from startIntent until the result is accepted or rejected, and selectedInfo
 * and tempFile survive state saving.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.data.Message;
import app.helper.AppUtils;
import app.ui.ActivityDelegate;
import app.ui.TaskResult;
import app.widgets.ViewUtils;
import app.attachment.AttachmentDataImpl;
import org.garlavio.messenger.R;
import org.garlavio.messenger.chat.ChatActivity;

/**
 * This class handles the creation and selection of attachment files which should be sent to the recipient.
 */
public class ChatAttachmentSelection extends ActivityDelegate<ChatActivity> {
    /**
     * The attachment being built; each createSelection call replaces it, and it becomes null once
     * handed to the activity or reset.
     */
    public ChatAttachmentInfo selectedInfo;
    public ImageButton attachmentButton;
    public ImageButton cameraButton;
    public GridView optionGrid;
    public AttachmentOptionAdapter optionAdapter;
    /**
     * Capture output file created before a camera or video intent is launched; onActivityResult
     * reads it and deleteTempFile removes it when the capture is cancelled or comes back empty.
     */
    public File tempFile;

    public ChatAttachmentSelection(ChatActivity chatActivity) {
        super(chatActivity);
        this.attachmentButton = (ImageButton) findView(R.id.button_chat_attachment);
        this.cameraButton = (ImageButton) findView(R.id.button_chat_camera);
        this.optionGrid = (GridView) findView(R.id.gridview_chat_attachment);
        // Options are built with hasCameraOpen false, so the grid never lists option 2; the still
        // camera is reached through the separate camera button instead.
        this.optionAdapter = new AttachmentOptionAdapter(activity, R.layout.item_chat_attachment_selection, buildOptions(false));
        this.optionGrid.setAdapter(this.optionAdapter);

        this.attachmentButton.setOnClickListener(new AttachmentToggleClickListener(this));
        this.cameraButton.setOnClickListener(new CameraClickListener(this));
        this.optionGrid.setOnItemClickListener(new OptionItemClickListener(this));
    }

    /**
     * Checks the clip's duration in a background task tagged 102, with the cached lookup enabled
     * only for encrypted selections. Below API 18 it only shows the not-supported dialog.
     */
    public void handleAudio(Uri uri, int flags) {
        if (!isMediaCaptureSupported()) {
            showNotSupportedError();
            return;
        }
        ChatAttachmentInfo target = createSelection();
        target.setType(Message.AttachmentType.AUDIO);
        target.flags = flags;
        target.uri = uri;
        new MediaDurationTask(activity, 102, target.isEncrypted()).execute(target.uri);
    }

    /**
     * Encrypted selections read name and size from stored attachment meta, while others query the
     * content resolver. Both tasks report under tag 103, so onTaskResult applies the same size
     * check to either.
     */
    public void handleFile(Uri uri, int flags) {
        ChatAttachmentInfo target = createSelection();
        target.setType(Message.AttachmentType.FILE);
        target.flags = flags;
        target.uri = uri;
        if (target.isEncrypted())
            new CachedAttachmentInfoTask(activity, 103).execute(target.uri);
        else
            new ResolveFileInfoTask(activity, 103).execute(target.uri);
    }

    /**
     * Unlike audio, video is checked under tag 101 through startDurationCheck; onTaskResult
     * handles 101 and 102 alike and picks the limit from the selection's type.
     */
    public void handleVideo(Uri uri, int flags) {
        if (!isMediaCaptureSupported()) {
            showNotSupportedError();
            return;
        }
        ChatAttachmentInfo target = createSelection();
        target.setType(Message.AttachmentType.VIDEO);
        target.flags = flags;
        target.uri = uri;
        startDurationCheck(target);
    }

    /**
     * Deletes the current selection's temp file and drops the selection. The buttons are
     * re-enabled even when nothing was selected.
     */
    public final void resetSelection() {
        if (selectedInfo != null) {
            selectedInfo.deleteTempFile();
            selectedInfo.reset();
            selectedInfo = null;
        }
        setButtonsEnabled(true);
    }

    /**
     * Once the activity owns the selection it is forgotten here, so a later resetSelection no
     * longer deletes its temp file.
     */
    public final void sendPendingAttachment() {
        activity.setAttachment(selectedInfo);
        selectedInfo = null;
        setButtonsEnabled(true);
    }

    public final void showNotSupportedError() {
        AppUtils.showDialogFromResource(activity, R.string.dialog_title_error, R.string.err_function_not_supported);
    }

    /**
     * Creates a .jpg temp file, exposes it through the FileProvider authority, and asks the camera
     * app to write there, with the result coming back as request 103. If no app handles image
     * capture, or creating the file fails or yields null, nothing is launched.
     */
    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            showNotSupportedError();
            return;
        }
        File outputFile;
        try {
            outputFile = AppUtils.createTempAttachment(activity, ".jpg");
        } catch (IOException ie) {
            Toast.makeText(activity, ie.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        if (outputFile == null) return;
        // Stored before launching so the result handler can read the picture, or delete the file
        // if the capture is cancelled.
        tempFile = outputFile;
        Uri outputUri = FileProvider.getUriForFile(activity, "org.garlavio.messenger.fileprovider", outputFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startIntent(intent, 103);
    }

    /**
     * Maps an option id from buildOptions to its action. 6 closes the grid, 1 opens the gallery
     * (request 101), 2 the camera (103), 3 video capture (104), 4 the sound recorder (105), and 5
     * any openable file (102). An unknown id does nothing, and launching leaves the grid open
     * until onActivityResult hides it.
     */
    public final void onOptionSelected(int optionId) {
        switch (optionId) {
            case 6:
                setOptionsVisible(false);
                break;
            //Record audio
            case 4: {
                Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                if (intent.resolveActivity(getPackageManager()) != null)
                    startIntent(intent, 105);
                else
                    showNotSupportedError();
                break;
            }
            //Send image from camera
            case 2:
                launchCamera();
                break;
            //Send a file (e.g. PDF, TXT, etc...)
            case 5: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                // EXTRA_MIME_TYPES only exists from API 19, so older versions rely on the type set
                // above alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"*/*"});
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startIntent(intent, 102);
                } else {
                    showNotSupportedError();
                }
                break;
            }
            //Send an image from the gallery
            case 1: {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startIntent(intent, 101);
                } else {
                    showNotSupportedError();
                }
                break;
            }
            //Record a new video
            case 3: {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (intent.resolveActivity(getPackageManager()) == null) {
                    showNotSupportedError();
                    return;
                }
                File outputFile;
                try {
                    outputFile = AppUtils.createTempAttachment(activity, ".tmp");
                } catch (IOException ie) {
                    Toast.makeText(activity, ie.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // As with the still camera, the file must be remembered so the result handler can
                // check and take it over.
                tempFile = outputFile;
                Uri outputUri = FileProvider.getUriForFile(activity, "org.garlavio.messenger.fileprovider", outputFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); //1 = high quality
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60); //Max 60 seconds
                startIntent(intent, 104);
                break;
            }
        }
    }

    /**
     * Every result first hides the option grid. For a cancelled or failed result, only the capture
     * requests 103 and 104 have a temp file to delete; the buttons are then re-enabled.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Hide options by default
        setOptionsVisible(false);
        //Handle cancelled or failed result
        if (resultCode != Activity.RESULT_OK) {
            //Delete temp file
            if (requestCode == 103 || requestCode == 104)
                deleteTempFile();
            setButtonsEnabled(true);
            return;
        }

        //Handle successful result
        switch (requestCode) {
            //Gallery image
            case 101: {
                Uri image = data.getData();
                ChatAttachmentInfo target = createSelection();
                target.setType(Message.AttachmentType.IMAGE);
                // Gallery images need no background check, so they are handed over immediately and
                // the buttons re-enabled.
                target.flags = 0;
                target.uri = image;
                sendPendingAttachment();
                break;
            }
            //Other file
            case 102:
                handleFile(data.getData(), 0);
                break;
            // For both capture requests, a file of length 0 means the camera app reported success
            // without writing output, so the file is deleted and an error is shown.
            case 103:
                //Camera picture
                if (tempFile.length() > 0) {
                    File file = tempFile;
                    ChatAttachmentInfo target = createSelection();
                    target.setType(Message.AttachmentType.IMAGE);
                    target.flags = 0;
                    target.uri = Uri.fromFile(file);
                    // The fresh selection's own temp file is cleared first, then the capture file
                    // becomes its temp file and is deleted with it on reset.
                    target.deleteTempFile();
                    target.tempFile = file;
                    sendPendingAttachment();
                } else {
                    setButtonsEnabled(true);
                    deleteTempFile();
                    AppUtils.showDialogFromResource(activity, R.string.dialog_title_error, R.string.chat_cam_error);
                }
                break;
            case 104:
                //Camera video
                if (tempFile.length() > 0) {
                    File file = tempFile;
                    ChatAttachmentInfo target = createSelection();
                    target.setType(Message.AttachmentType.VIDEO);
                    target.flags = 0;
                    target.uri = Uri.fromFile(file);
                    target.deleteTempFile();
                    target.tempFile = file;
                    // Recorded videos still go through the duration check under tag 101 before
                    // they are sent.
                    startDurationCheck(target);
                } else {
                    setButtonsEnabled(true);
                    deleteTempFile();
                    AppUtils.showDialogFromResource(activity, R.string.dialog_title_error, R.string.chat_cam_error);
                }
                break;
            //Audio file
            case 105:
                handleAudio(data.getData(), 0);
                break;
        }
    }

    /**
     * While the grid is visible, the attachment button is disabled and given the disabled tint so
     * it cannot reopen the grid; hiding restores the enabled state and tint.
     */
    public void setOptionsVisible(boolean visible) {
        int tintColor = ContextCompat.getColor(activity, visible ? R.color.colorChatBtnDisabled : R.color.colorChatBtnEnabled);
        optionGrid.setVisibility(visible ? View.VISIBLE : View.GONE);
        attachmentButton.setEnabled(!visible);
        ViewUtils.setImageTint(attachmentButton, tintColor);
    }

    /**
     * With willRestore true, a pending selection's temp file is deleted and the selection reset,
     * but the reference stays in selectedInfo. With false, only the superclass handling runs.
     */
    @Override
    public void onDestroyed(boolean willRestore) {
        super.onDestroyed(willRestore);
        if (willRestore && selectedInfo != null) {
            selectedInfo.deleteTempFile();
            selectedInfo.reset();
        }
    }

    /**
     * Tags 101 and 102 carry a duration in milliseconds, and tag 103 carries name and size meta.
     * Any failed task, missing value or non-positive value ends in the general error dialog and a
     * reset.
     */
    @Override
    public void onTaskResult(int tag, TaskResult result) {
        super.onTaskResult(tag, result);
        switch (tag) {
            //Got duration result
            case 101:
            case 102:
                boolean success = result.success;
                if (success) {
                    Long duration = (Long) result.data;
                    // A missing or zero duration counts as failure, as when the lookup reports 0
                    // for a clip.
                    if (duration == null || duration <= 0)
                        success = false;

                    if (success) {
                        long maxDuration;
                        // The limit is two minutes (120000 ms) for video and five minutes (300000
                        // ms) for audio. For example, a 150000 ms video is rejected with a dialog
                        // naming the limit, while a 150000 ms audio clip passes.
                        switch (selectedInfo.type) {
                            case VIDEO:
                                maxDuration = 2 * DateUtils.MINUTE_IN_MILLIS;
                                if (duration > maxDuration) {
                                    showDurationError(R.string.chat_attm_error_video_duration, maxDuration);
                                    resetSelection();
                                    return;
                                }
                                break;
                            case AUDIO:
                                maxDuration = 5 * DateUtils.MINUTE_IN_MILLIS;
                                if (duration > maxDuration) {
                                    showDurationError(R.string.chat_attm_error_audio_duration, maxDuration);
                                    resetSelection();
                                    return;
                                }
                                break;
                            // The shown code only starts duration tasks for AUDIO and VIDEO
                            // selections, so any other type here is treated as a broken state.
                            default:
                                throw new IllegalStateException();
                        }
                        // The accepted duration is stored under DU as the selection's extras
                        // before the hand-over.
                        AttachmentDataImpl meta = new AttachmentDataImpl();
                        meta.checkKey("DU");
                        meta.values.put("DU", duration);
                        selectedInfo.setExtras(meta);
                        sendPendingAttachment();
                        return;
                    }
                }
                AppUtils.showDialogFromResource(activity, R.string.dialog_title_error, R.string.chat_attm_error_general);
                resetSelection();
                break;
            //Got file info
            case 103:
                // This success is the variable declared in the duration branch, since all switch
                // cases share one scope; it is reassigned before use.
                success = result.success;
                if (success) {
                    AttachmentDataImpl meta = (AttachmentDataImpl) result.data;
                    String name = meta.getString("NA");
                    long size = meta.getLong("SI");
                    // An empty name or a size of 0 or less fails. Sizes above 10485760 bytes (10
                    // MiB) are refused with a dialog showing that limit, so a file of exactly
                    // 10485760 bytes is still accepted.
                    if (TextUtils.isEmpty(name) || !(size > 0)) {
                        success = false;
                    } else if (size > 10485760L) {
                        String msg = String.format(activity.getString(R.string.chat_attm_error_file_size), AppUtils.formatFileSize(10485760L));
                        AppUtils.showTitledDialog(activity, R.string.dialog_title_error, msg);
                        resetSelection();
                        return;
                    }
                    if (success) {
                        selectedInfo.setExtras(meta);
                        sendPendingAttachment();
                        return;
                    }
                }
                AppUtils.showDialogFromResource(activity, R.string.dialog_title_error, R.string.chat_attm_error_general);
                resetSelection();
                break;
        }
    }

    /**
     * The error string takes one format argument, filled with the limit formatted as a duration.
     */
    public final void showDurationError(int error, long duration) {
        String msg = String.format(activity.getString(error), AppUtils.formatDuration(duration));
        AppUtils.showTitledDialog(activity, R.string.dialog_title_error, msg);
    }


    /**
     * Disables the buttons and lets the activity refresh its send state before leaving for the
     * other app; the matching result handling re-enables them.
     */
    public void startIntent(Intent intent, int requestCode) {
        setButtonsEnabled(false);
        activity.refreshSendState();
        activity.startActivityForResult(intent, requestCode);
    }

    public final void startDurationCheck(ChatAttachmentInfo selection) {
        // Tag 101 marks a video duration check, and the cached lookup is used only for encrypted
        // selections.
        new MediaDurationTask(activity, 101, selection.isEncrypted()).execute(selection.uri);
    }

    /**
     * Audio and video options are offered, and their handlers proceed, only from API 18
     * (JELLY_BEAN_MR2) on.
     */
    public static boolean isMediaCaptureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public void onRestoreState(Bundle data) {
        super.onRestoreState(data);
        // Reads back the keys onSaveState writes, so a capture result arriving after recreation
        // still finds tempFile and the pending selection.
        selectedInfo = data.getParcelable("SEL_ATTM_TEMPINFO");
        tempFile = (File) data.getSerializable("SEL_ATTM_TEMPFILE");
    }

    public final ChatAttachmentInfo createSelection() {
        // Replaces any earlier selection without deleting that selection's temp file.
        selectedInfo = new ChatAttachmentInfo();
        return selectedInfo;
    }

    public final List<AttachmentOption> buildOptions(boolean hasCameraOpen) {
        // Option ids are the values onOptionSelected switches on. List order sets grid order, so
        // gallery comes first and cancel last.
        List<AttachmentOption> options = new ArrayList<>();
        options.add(new AttachmentOption(1, R.drawable.ic_chat_attm_gallery, R.string.chat_attm_gallery));
        if (hasCameraOpen)
            options.add(new AttachmentOption(2, R.drawable.ic_chat_attm_camera, R.string.chat_attm_image));
        if (isMediaCaptureSupported()) {
            options.add(new AttachmentOption(3, R.drawable.ic_chat_attm_video, R.string.chat_attm_video));
            options.add(new AttachmentOption(4, R.drawable.ic_chat_attm_audio, R.string.chat_attm_audio));
        }
        options.add(new AttachmentOption(5, R.drawable.ic_chat_attm_file, R.string.chat_attm_file));
        options.add(new AttachmentOption(6, R.drawable.ic_menu_cancel, R.string.action_cancel));
        return options;
    }

    @Override
    public void onDelegateEvent(int event) {
        super.onDelegateEvent(event);
        // This only disables the buttons; other events leave them as they are.
        if (event == 101 || event == 103) { //Buttons should be disabled during certain tasks
            setButtonsEnabled(false);
        }
    }

    @Override
    public void onSaveState(Bundle out) {
        super.onSaveState(out);
        out.putParcelable("SEL_ATTM_TEMPINFO", selectedInfo);
        // tempFile is saved as a Serializable File, alongside the parcelled selection.
        out.putSerializable("SEL_ATTM_TEMPFILE", tempFile);
    }

    public final void deleteTempFile() {
        // With no temp file there is nothing to do. A failed delete is only logged, and the field
        // is cleared either way so the same file is not deleted again.
        if (tempFile == null) return;
        if (!tempFile.delete())
            Log.e("ChatAttachmentSelection", "could not delete temp file: " + tempFile);
        tempFile = null;
    }

    /**
     * Toggles both buttons and the grid together; setOptionsVisible can later change the
     * attachment button on its own.
     */
    public final void setButtonsEnabled(boolean enable) {
        cameraButton.setEnabled(enable);
        attachmentButton.setEnabled(enable);
        optionGrid.setEnabled(enable);
    }
}
