/*
 * Displays one image attachment full screen: it reads a file path or, failing that, a URI from the
 * intent, builds an image request for the content view sized to the display, and loads it into
 * that view. Unless INPUT_ENCRYPTED is false, the decrypt transformation is applied to the request
 * and to chat, which holds a matching source.
 */
package org.garlavio.messenger.chat;

import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.chat.attachment.BaseAttachmentActivity;
import app.data.SecureStorage;
import app.helper.AppUtils;
import app.widgets.image.ExifMode;
import app.widgets.image.FileSource;
import app.widgets.image.ImageRequest;
import app.widgets.image.UriSource;

import org.garlavio.messenger.R;

public class ChatFullscreenImageActivity extends BaseAttachmentActivity {

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    @Override
    public String getFilePath() {
        return "jpg";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_chat_fullscreen_image;
    }

    @Override
    public View findContentView() {
        return findViewById(R.id.image_chat_attachment);
    }

    @Override
    public void loadAttachment() {
        Intent intent = getIntent();
        ImageRequest request = null;

        // A file path takes precedence; the URI is read only when no path is given.
        String path = intent.getStringExtra("DATA_PATH");
        if (path != null) {
            chat = new FileSource(path);
            request = AppUtils.createViewSource(getContentView());
            request.source = new FileSource(path);
        } else {
            Uri uri = (Uri) intent.getParcelableExtra("DATA_URI");
            if (uri != null) {
                chat = new UriSource(ChatFullscreenImageActivity.this, uri);
                request = AppUtils.createViewSource(getContentView());
                request.source = new UriSource(request.context, uri);
            }
        }


        // With neither extra, a toast is shown and nothing is loaded.
        if (request == null) {
            Toast.makeText(this, "No Image given", Toast.LENGTH_LONG).show();
            return;
        }

        // Decryption is the default, so only an explicit false skips it.
        if (intent.getBooleanExtra("INPUT_ENCRYPTED", true)) {
            request.setTransformation(SecureStorage.decryptTransformation);

            if (chat != null) {
                chat.transformation = SecureStorage.decryptTransformation;
            }
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The request is sized to the screen in pixels with EXIF orientation mode.
        request.orientation = ExifMode.EXIF;
        request.width = metrics.widthPixels;
        request.height = metrics.heightPixels;

        request.into((ImageView) getContentView());
    }
}
