/*
 * Base screen for viewing one chat attachment, with Forward and Export actions in its options
 * menu. initViews sets the title and subtitle from intent extras and then calls the subclass's
 * loadAttachment. onPrepareOptionsMenu decides which of the two menu items are visible, and the
 * chat field must be non-null for either one to show. Export opens a document-creation picker with
 * request code 1, and onActivityResult passes the chosen Uri and chat to ExportAttachmentTask.
 * Subclasses supply the file path, the MIME type and the loading step.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.ui.FullscreenActivity;
import app.widgets.image.ImageSource;

import java.io.File;

import org.garlavio.messenger.R;

public abstract class BaseAttachmentActivity extends FullscreenActivity {

    /**
     * Image source handed to ExportAttachmentTask; while it is null, onPrepareOptionsMenu hides
     * both Forward and Export.
     */
    public ImageSource chat;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_forward:
                // Forward reads the DATA_PATH extra, not getFilePath(); the item is visible only
                // when that extra is non-null, so the path passed to new File is non-null when
                // chosen from the menu.
                Intent forward = AttachmentUtils.createForwardIntent(this, null,
                        Uri.fromFile(new File(getIntent().getStringExtra("DATA_PATH"))), getMimeType());
                startActivity(forward);
                return true;
            case R.id.action_export:
                // The suggested export name comes from getFilePath() via timestampedName, while
                // the MIME type comes from the subclass.
                String name = AttachmentUtils.timestampedName(getFilePath());
                Intent export = AttachmentUtils.createDocumentIntent(name, getMimeType());
                // Request code 1 must match the check in onActivityResult; if no app can handle
                // the intent, nothing is launched but the item still counts as handled.
                if (export.resolveActivity(getPackageManager()) != null)
                    startActivityForResult(export, 1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // INPUT_ENCRYPTED defaults to true, so an intent without that extra still allows
        // forwarding when chat and DATA_PATH are present.
        boolean forward = this.chat != null && getIntent().getBooleanExtra("INPUT_ENCRYPTED", true)
                && getIntent().getStringExtra("DATA_PATH") != null;
        menu.findItem(R.id.action_forward).setVisible(forward);

        // Show export button if environment is capable of handling such file
        boolean canExport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.chat != null
                && AttachmentUtils.createDocumentIntent(null, getMimeType())
                .resolveActivity(getPackageManager()) != null;
        menu.findItem(R.id.action_export).setVisible(canExport);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void initViews() {
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("TITLE"));
        getSupportActionBar().setSubtitle(intent.getStringExtra("SUBTITLE"));

        // Runs after the title and subtitle are set, so the subclass loads its content into an
        // already labelled screen.
        loadAttachment();
    }

    public abstract String getFilePath();

    public abstract String getMimeType();

    public abstract void loadAttachment();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker is ignored silently; the failure toast appears only when RESULT_OK
        // arrives without a Uri.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 1) {
            if (data == null || data.getData() == null) {
                Toast.makeText(this, R.string.chat_attm_export_failure, Toast.LENGTH_LONG).show();
                return;
            }
            Uri export = data.getData();
            // The write happens asynchronously, using the chat source as input and the picked Uri
            // as destination.
            new ExportAttachmentTask(this, chat).execute(export);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are always inflated; their visibility is set afterwards in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.activity_chat_attachment, menu);
        return true;
    }
}
