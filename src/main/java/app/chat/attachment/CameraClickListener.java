package app.chat.attachment;

import android.view.View;

/**
 * Camera shortcut button.
 */
public class CameraClickListener implements View.OnClickListener {
    public final ChatAttachmentSelection selection;

    public CameraClickListener(ChatAttachmentSelection selection) {
        this.selection = selection;
    }

    @Override
    public void onClick(View v) {
        //Launch the camera directly without changing the options' visibility
        selection.launchCamera();
    }
}
