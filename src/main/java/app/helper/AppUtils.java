/*
 * Static helpers for encrypted attachment files, bitmap decoding, dialogs, notifications and
 * network monitoring. saveAttachment encrypts content into a randomly named file under the attm
 * directory of the app's files dir. getAttachmentFile, getAttachmentSource, deleteAttachment and
 * deleteContactMessages later find that same file by its name. decodeOrientedBitmap adds EXIF
 * rotation on top of decodeScaledBitmap, which adds downsampling on top of scaleBitmap. The
 * notification helpers fill in a NotificationBuilder and call show, while activeCount, receiver
 * and networkCallback are shared static state: acquireNetworkMonitor and releaseNetworkMonitor
 * must be called in matching pairs, and the registered listener reports changes through
 * ConnectionManager.
 */
package app.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import app.crash.CrashReporter;
import app.crypto.protocol.CryptoUtil;
import app.crypto.protocol.Identity;
import app.data.AccountStore;
import app.data.Contact;
import app.data.CryptoException;
import app.data.MessageStore;
import app.data.SecureStorage;
import app.lock.AppLockManager;
import media.metadata.CachedMediaDataSource;
import media.uri.UriDataSourceFactory;
import app.widgets.DismissDialogListener;
import app.widgets.DismissOnClickListener;
import app.widgets.image.ExifMode;
import app.widgets.image.FileSource;
import app.widgets.image.ImageRequest;
import app.widgets.image.ImageSource;
import app.widgets.image.TaskDispatcher;
import app.ui.about.OpenPrivacyPolicyListener;
import app.ui.about.ShowInfoListener;
import codec.MetaCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.garlavio.messenger.MainActivity;
import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;

public final class AppUtils {
    /**
     * Number of acquireNetworkMonitor calls not yet matched by releaseNetworkMonitor. The two
     * synchronized methods update it under the class lock, and through them a listener is
     * registered exactly while it is above zero.
     */
    public static int activeCount;

    /**
     * Listener used before Lollipop; it is replaced on each first acquire and stays assigned after
     * it is unregistered.
     */
    public static NetworkReceiver receiver;
    /**
     * Lollipop-and-later counterpart of receiver, with the same lifetime.
     */
    public static NetworkChangeCallback networkCallback;

    /**
     * Only builds the path inside the attm directory of the private files dir; it neither creates
     * the directory nor checks that the file exists. A null context fails immediately with
     * NullPointerException.
     */
    public static File getAttachmentFile(Context context, String filename) {
        if(context == null) throw new NullPointerException();
        File parentDir = new File(context.getFilesDir(), "attm/");
        return new File(parentDir, filename);
    }

    /**
     * Temporary files go to a tmp directory under the cache dir, which is created if absent.
     * File.createTempFile adds a unique part after the attm_tmp_ prefix, creates the empty file
     * and uses ".tmp" when suffix is null.
     */
    public static File createTempAttachment(Context context, String suffix) throws IOException {
        File parentDir = new File(context.getCacheDir(), "tmp/");
        ensureDirectory(parentDir);
        return File.createTempFile("attm_tmp_", suffix, parentDir);
    }

    /**
     * Reads the whole stream into memory (readAllBytes also closes it), encrypts the bytes with
     * SecureStorage and writes them to a freshly created file. The returned File's name is what
     * getAttachmentFile, getAttachmentSource and deleteAttachment expect. A CryptoException is
     * rethrown wrapped in IOException before any file is created.
     */
    public static File saveAttachment(Context context, InputStream in) throws IOException {
        File attachmentDir = new File(context.getFilesDir(), "attm/");
        ensureDirectory(attachmentDir);
        byte[] bytes = readAllBytes(in);
        try {
            bytes = SecureStorage.encrypt(bytes);
        } catch(CryptoException e) {
            throw new IOException(e);
        }
        in = new ByteArrayInputStream(bytes);

        // Find unique filename
        File result = null;
        // Each attempt encodes 16 random bytes with MetaCodec and adds ".attm". createNewFile
        // creates the file atomically and returns false when the name already exists, so a
        // collision just retries; after 100 failed attempts result stays null and an IOException
        // follows.
        for(int i = 0; i < 100; i++) {
            byte[] nameBytes = CryptoUtil.randomBytes(16);
            String name = MetaCodec.encode(nameBytes, 0) +
                    ".attm";
            File file = new File(attachmentDir, name);
            if(file.createNewFile()) {
                result = file;
                break;
            }
        }

        if(result == null) {
            throw new IOException("Could not create file");
        }

        // Copy data to file
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(result));
        // Closing in finally releases the file handle even when copyStream throws; the close also
        // flushes the buffered output.
        try {
            copyStream(in, out);
        } finally {
            out.close();
        }

        return result;
    }

    /**
     * A null name returns without error, since deleteContactMessages may pass a null column value.
     * File.delete also returns false for a file that does not exist, so a missing file throws too.
     */
    public static void deleteAttachment(Context context, String filename) throws IOException {
        if(filename == null) return;
        File file = getAttachmentFile(context, filename);
        if(!file.delete()) {
            throw new IOException("Could not delete file: " + file.toString());
        }
    }

    public static Uri getAttachmentUri(Context context, String filename) {
        File file = getAttachmentFile(context, filename);
        return Uri.fromFile(file);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        Resources res = context.getResources();
        return res.getDisplayMetrics();
    }

    /**
     * Converts density-independent pixels using the display density, without rounding; for example
     * 16 dp on a density 2.0 display gives 32.0 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }

    /**
     * Takes the last path segment: a URI whose path is /files/attm/x.attm gives x.attm. A URI
     * without a path makes getPath return null, and the File constructor then throws
     * NullPointerException.
     */
    public static String getFileName(Uri uri) {
        File file = new File(uri.getPath());
        return file.getName();
    }

    /**
     * Before Marshmallow, or when no PowerManager is available, it returns true, so the device is
     * treated as already exempt.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Feature is not available
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || manager == null) {
            return true;
        }
        return manager.isIgnoringBatteryOptimizations("org.garlavio.messenger");
    }

    /**
     * Runs in three steps: collect the attachment file names of every message of the contact,
     * delete those files, then delete the message rows. Files go first because once the rows are
     * gone the names can no longer be found.
     */
    public static void deleteContactMessages(String ident) {
        Context context = Messenger.getInstance();

        MessageStore store = MessageStore.getInstance();
        SQLiteDatabase db = store.openReadable();
        List<String> deletable;
        try {
            Cursor cursor = db.query("messages", new String[]{
                            "ATTACHMENT_FILE"},
                    "CONTACT= ?",
                    new String[]{ident},
                    null, null, null);

            try {
                deletable = new ArrayList<>();
                while(cursor.moveToNext()) {
                    deletable.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        } finally {
            // The read handle goes back to the store before any file is touched and before a
            // writable handle is opened.
            store.release(db);
        }

        // Null names return early inside deleteAttachment. A failed deletion is only logged, so
        // the remaining files and the row deletion still go ahead.
        for(String filename : deletable) {
            try {
                deleteAttachment(context, filename);
            } catch(IOException e) {
                Log.e("StorageWorkflow", "deleteAllMessages", e);
            }
        }

        store = MessageStore.getInstance();
        db = store.openWritable();
        try {
            db.execSQL("DELETE FROM messages WHERE CONTACT = ?", new Object[]{ident});
        } finally {
            store.release(db);
        }
    }

    /**
     * Persists the identity through AccountStore, clears the app-lock password, then installs the
     * identity as the current account. If saveAccount throws CryptoException, neither later step
     * runs.
     */
    public static void initSession(Identity identity) throws CryptoException {
        AccountStore.getInstance().saveAccount(identity);
        AppLockManager.getInstance().clearPassword();

        Messenger.setAccount(identity);
    }

    public static void setAvatarLetter(TextView avatarView, String name, String ident) {
        // mutate gives this view its own copy of the background's state, so the color filter does
        // not tint other views that share the same drawable resource.
        Drawable background = avatarView.getBackground().mutate();
        int color = Contact.colorFor(ident);
        background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // The avatar text is the first character of name, upper-cased; name must be non-empty or
        // substring throws StringIndexOutOfBoundsException.
        String characters = name.substring(0, 1).toUpperCase();
        avatarView.setText(characters);
        avatarView.setBackground(background);
    }

    /**
     * For a plain URI the retriever reads it through the context's content resolver. With
     * isDecrypted set, it instead reads the file at the URI's path through CachedMediaDataSource,
     * which uses the MediaDataSource form of setDataSource added in Marshmallow. On older versions
     * the method returns null, and callers have to handle that.
     */
    public static MediaMetadataRetriever createMetadataRetriever(Context context, Uri uri,
                                                                 boolean isDecrypted) {
        if(!isDecrypted) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            return retriever;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(new CachedMediaDataSource(uri.getPath()));
            return retriever;
        }
        return null;
    }

    /**
     * Builds a progressive ExoPlayer source whose bytes come from UriDataSourceFactory for the
     * given uri, with handleExtractors passed straight to that factory. DefaultExtractorsFactory
     * picks the container format from the data.
     */
    public static MediaSource createMediaSource(Context context, Uri uri, boolean handleExtractors) {
        UriDataSourceFactory factory = new UriDataSourceFactory(context, uri, handleExtractors);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ProgressiveMediaSource.Factory mediaFactory =
                new ProgressiveMediaSource.Factory(factory, extractorsFactory);
        return mediaFactory.createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Scales to fit within width by height while keeping the aspect ratio; 0 for either bound
     * leaves that axis unconstrained. Negative bounds throw, while a null bitmap, or an original
     * with a zero side, gives null.
     */
    public static Bitmap scaleBitmap(Bitmap original, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        if(original == null) return null;

        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();

        if (originalWidth == 0 || originalHeight == 0) {
            return null;
        }

        // Check if we need to scale in the first place
        if (width == 0 || originalWidth == width) {
            if (height == 0 || originalHeight == height) {
                return original;
            }
        }

        float scale = 0;
        if(width > 0) {
            scale = originalWidth / (float) width;
        }

        float scaleH = 0;
        if(height > 0) {
            scaleH = originalHeight / (float) height;
        }

        // The larger ratio wins so that both sides fit. For 4000x3000 with bounds 1000x1000, scale
        // is 4.0 and scaleH is 3.0, so 4.0 gives 1000x750. A ratio below 1 enlarges: 400x300 with
        // width 800 gives 800x600.
        scale = Math.max(scale, scaleH);

        original = Bitmap.createScaledBitmap(original, (int) (originalWidth / scale),
                (int) (originalHeight / scale), true);
        return original;
    }

    /**
     * Lombok's SneakyThrows lets the IOException from opening or closing streams propagate without
     * a throws clause.
     */
    @SneakyThrows
    public static Bitmap decodeScaledBitmap(ImageSource source, int decodeWidth, int decodeHeight) {
        if (decodeWidth < 0 || decodeHeight < 0) {
            throw new IllegalArgumentException();
        }

        // With no bounds the image is decoded at full size and scaleBitmap is skipped.
        if(decodeWidth == 0 && decodeHeight == 0) {
            InputStream in = source.openDecodedStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        }

        InputStream in = source.openDecodedStream();
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated. This pass consumes the stream, which is why it is closed and reopened
            // before the real decode.
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            in = source.openDecodedStream();

            int width = opts.outWidth;
            int height = opts.outHeight;
            
            int sampleSize = 1;
            // The sample size doubles while halving once more would still keep each constrained
            // side at or above its bound. For 4000x3000 with bounds 1000 and 0, halfWidth is 2000:
            // sizes 1 and 2 pass (2000 and 1000 are at least 1000), 4 fails (500), so the loop
            // ends at 4 and the decode is 1000x750.
            if(width > decodeWidth || height > decodeHeight) {
                final int halfWidth = width / 2;
                final int halfHeight = height / 2;

                while((decodeWidth == 0 ||
                        (halfWidth / sampleSize) >= decodeWidth) &&
                      (decodeHeight == 0 ||
                        (halfHeight / sampleSize) >= decodeHeight)) {
                    sampleSize *= 2;
                }
            }

            opts.inSampleSize = sampleSize;
            opts.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            // In that example the decode is already 1000x750, so scaleBitmap returns it unchanged;
            // a failed decode gives null from both calls.
            return scaleBitmap(bitmap, decodeWidth, decodeHeight);
        } finally {
            // Closes the second stream; the first was closed inside the try.
            in.close();
        }
    }

    /**
     * Copies in 1024-byte chunks until end of stream and always closes the input, even on error;
     * empty input gives an empty array.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        in = new BufferedInputStream(in);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * An existing path returns at once. mkdir creates only the last path element, so the parent
     * must already exist.
     */
    public static void ensureDirectory(File dir) throws IOException {
        if(dir.exists()) return;
        if(!dir.mkdir()) {
            throw new IOException("Could not create directory: " + dir.toString());
        }
    }

    /**
     * Unlike readAllBytes, it closes neither stream and only flushes out at the end, leaving both
     * with the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        int len;
        byte[] buf = new byte[1024];
        while((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        out.flush();
    }

    /**
     * Decodes with decodeScaledBitmap and, in the EXIF mode, opens the source once more to read
     * the orientation tag and rotate. The bounds apply to the unrotated image, so after a 90 or
     * 270 degree turn width and height swap.
     */
    public static Bitmap decodeOrientedBitmap(ImageSource source, int decodeWidth, int decodeHeight,
                                              ExifMode mode) {
        Bitmap decoded = decodeScaledBitmap(source, decodeWidth, decodeHeight);
        if(decoded == null) return null;

        // Only the second mode applies the EXIF rotation
        if(mode.ordinal() == 1) {
            InputStream in = null;
            // Any IOException while reading EXIF is swallowed, and the scaled, unrotated bitmap is
            // returned.
            try {
                int degrees = 0;
                in = source.openDecodedStream();
                ExifInterface exif = new ExifInterface(in);
                int orientation_value =
                        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations are handled. A missing tag defaults to
                // ORIENTATION_NORMAL, and mirrored values also leave degrees at 0.
                switch (orientation_value) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                    default:
                        break;
                }

                if (degrees != 0) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(degrees);
                    // createBitmap applies the rotation matrix with filtering and returns a new
                    // bitmap.
                    decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                            decoded.getHeight(), matrix, true);
                }
            } catch (IOException ignored) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return decoded;
    }

    /**
     * Always JPEG, so any transparency is dropped; quality runs from 0 to 100 as Bitmap.compress
     * expects.
     */
    public static byte[] compressBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * NO_WRAP keeps the output on one line. Null passes through as null, both here and in
     * decodeBase64.
     */
    public static String encodeBase64(byte[] bytes) {
        if(bytes == null) return null;
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String str) {
        if(str == null) return null;
        return android.util.Base64.decode(str, android.util.Base64.NO_WRAP);
    }

    /**
     * A null context throws NullPointerException, and a null or empty link is ignored. Otherwise
     * an ACTION_VIEW intent for the parsed URI is started, which throws ActivityNotFoundException
     * when nothing handles it.
     */
    public static void openLink(Context context, String link) {
        if(context == null) throw new NullPointerException();
        if(TextUtils.isEmpty(link)) return;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        context.startActivity(intent);
    }

    /**
     * Wraps the path in a FileSource whose transformation is set to
     * SecureStorage.decryptTransformation, matching the SecureStorage.encrypt applied in
     * saveAttachment.
     */
    public static ImageSource createSource(String path) {
        ImageSource source = new FileSource(path);
        source.transformation = SecureStorage.decryptTransformation;
        return source;
    }

    /**
     * Combines getAttachmentFile with createSource, so a name returned by saveAttachment becomes
     * an ImageSource for the decoding helpers.
     */
    public static ImageSource getAttachmentSource(Context context, String filename) {
        File file = getAttachmentFile(context, filename);
        return createSource(file.getAbsolutePath());
    }

    /**
     * Retrieves a string value from the system.
     *
     * @param context context to query for the string
     * @param resId resource identifier of the string
     * @throws android.content.res.Resources.NotFoundException if the given ID does not
     *                                                         exist.
     *
     * @return string data associated with the resource
     */
    public static String getString(Context context, @StringRes int resId) {
        Resources res = context.getResources();
        return res.getString(resId);
    }
    
    /**
     * The dialog message is the throwable's getMessage text, and the OK button closes it through
     * DismissDialogListener.
     */
    public static void showErrorDialog(Context context, Throwable error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_error);
        builder.setMessage(error.getMessage());
        builder.setPositiveButton(R.string.dialog_button_ok, new DismissDialogListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts an urgent error notification whose tap opens the intent from
     * CrashReporter.createCrashIntent for this error. Its text is the tag plus the exception's
     * simple class name, for example "Sync: IOException".
     */
    public static void showErrorNotification(Context context, String tag, Throwable error) {
        Intent intent = CrashReporter.createCrashIntent(context, error);

        // ERROR_NOTIFICATION_ID serves as both request code and notification id.
        // FLAG_UPDATE_CURRENT puts the newest error's extras into an existing PendingIntent, and
        // reusing the id replaces an earlier error notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                NotificationBuilder.ERROR_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder builder = new NotificationBuilder(context);
        builder.title = context.getString(R.string.dialog_title_error);
        builder.text = tag + ": " + error.getClass().getSimpleName();
        builder.type = NotificationBuilder.NotificationType.ERROR;
        builder.notificationId = NotificationBuilder.ERROR_NOTIFICATION_ID;
        builder.contentIntent = contentIntent;
        builder.urgent = true;
        builder.show();
    }

    /**
     * Tapping opens MainActivity with the login-failure action, wrapped by the lock manager's
     * createDefaultDispatchIntent. ERROR_NOTIFICATION_ID - 2 is both request code and notification
     * id; it differs from the crash notification's id and from the - 1 of showOldVersionError, so
     * the three never replace each other.
     */
    public static void showLoginFailure(Context context) {
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setAction("org.garlavio.messenger.ACTION_LOGIN_FAILURE");
        PendingIntent intent = PendingIntent.getActivity(context,
                NotificationBuilder.ERROR_NOTIFICATION_ID - 2,
                Messenger.getLockManager().createDefaultDispatchIntent(context, contentIntent),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationBuilder builder = new NotificationBuilder(context);
        builder.title = context.getString(R.string.err_login_title);
        builder.text = context.getString(R.string.err_login);
        builder.notificationId = NotificationBuilder.ERROR_NOTIFICATION_ID - 2;
        builder.contentIntent = intent;
        builder.urgent = true;
        builder.show();
    }

    /**
     * Works like showLoginFailure, with the old-version action, its own strings and offset - 1.
     */
    public static void showOldVersionError(Context context) {
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setAction("org.garlavio.messenger.ACTION_OLD_VERSION");
        PendingIntent intent = PendingIntent.getActivity(context,
                NotificationBuilder.ERROR_NOTIFICATION_ID - 1,
                Messenger.getLockManager().createDefaultDispatchIntent(context, contentIntent),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationBuilder builder = new NotificationBuilder(context);
        builder.title = context.getString(R.string.err_old_protocol_title);
        builder.text = context.getString(R.string.err_old_protocol);
        builder.notificationId = NotificationBuilder.ERROR_NOTIFICATION_ID - 1;
        builder.contentIntent = intent;
        builder.urgent = true;
        builder.show();
    }

    /**
     * Resolves the message resource to text and passes it to showTitledDialog.
     */
    public static void showDialogFromResource(Context context, @StringRes int title,
                                              @StringRes int message) {
        String messageStr = context.getString(message);
        showTitledDialog(context, title, messageStr);
    }

    public static void showTitledDialog(Context context, @StringRes int title,
                                        String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.dialog_button_ok, new DismissOnClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The legal dialog of the main screen's menu and drawer: the privacy policy link, the app's
     * information and OK.
     */
    public static void showLegalDialog(Activity activity) {
        // The view is inflated without a parent and attached to the dialog by setView below.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_legal, null);
        view.findViewById(R.id.button_legal_privacy).setOnClickListener(new OpenPrivacyPolicyListener(activity));
        view.findViewById(R.id.button_legal_info).setOnClickListener(new ShowInfoListener(activity));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.legal_title);
        builder.setView(view);
        // Fully qualified because a different DismissDialogListener, from app.widgets, is imported
        // under the same simple name.
        builder.setPositiveButton(R.string.dialog_button_ok, new app.ui.about.DismissDialogListener());
        builder.show();
    }

    /** A byte count for display, such as "1.5 MB". */
    public static String formatFileSize(long size) {
        // Uses the application instance as context, so callers need none; the unit text follows
        // the device locale.
        return Formatter.formatShortFileSize(Messenger.getInstance(), size);
    }

    /** A duration in milliseconds as m:ss, or h:mm:ss. */
    public static String formatDuration(long durationMs) {
        // Negative values clamp to 0, and milliseconds are truncated to whole seconds: 125999 ms
        // gives 125 s, shown as 2:05.
        return DateUtils.formatElapsedTime(Math.max(0L, durationMs) / 1000L);
    }

    /** The upper-case extension of a file name, cut to maxLength characters; "" without one. */
    public static String getFileExtension(String fileName, int maxLength) {
        // Uses the last dot: "photo.backup.jpeg" with maxLength 3 gives "JPE". A null name, a name
        // without a dot and a name ending in a dot all give "".
        int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
        if (dot < 0)
            return "";
        String extension = fileName.substring(dot + 1).toUpperCase();
        return extension.length() > maxLength ? extension.substring(0, maxLength) : extension;
    }

    /**
     * Finds the nearest LifecycleOwner in the view's parent chain through TaskDispatcher and binds
     * the ImageRequest to it; a view without one throws IllegalArgumentException.
     */
    public static ImageRequest createViewSource(View view) {
        LifecycleOwner lifecycleOwner = TaskDispatcher.findLifecycleOwner(view);
        if(lifecycleOwner == null) {
            throw new IllegalArgumentException("View has now LifecycleOwner in parent hierarchy");
        }
        return new ImageRequest(view.getContext(), lifecycleOwner);
    }

    /**
     * A ShapeDrawable with no shape fills its bounds with the paint color. The intrinsic size lets
     * layouts and image views measure it like a width by height image.
     */
    public static Drawable createColorDrawable(int width, int height, int color) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * Sends plain text through a system chooser titled with the given string resource.
     */
    public static void shareText(Context context, @StringRes int title, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent,
                context.getString(title)));
    }

    /**
     * Only the call that moves activeCount from 0 to 1 creates and registers a listener: a
     * NetworkCallback from Lollipop on, or a connectivity-broadcast receiver before that. Later
     * calls only count.
     */
    public static synchronized void acquireNetworkMonitor() {
        if(activeCount++ == 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                networkCallback = new NetworkChangeCallback();
                networkCallback.registerCallback(Messenger.getInstance());
            } else {
                receiver = new NetworkReceiver();
                receiver.register(Messenger.getInstance());
            }
        }
    }

    /**
     * Only the call that brings activeCount back to 0 unregisters the listener created by the
     * first acquire. A release without a matching acquire leaves the count at -1 and throws
     * IllegalStateException.
     */
    public static synchronized void releaseNetworkMonitor() {
        if(--activeCount == 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NetworkChangeCallback.releaseCallback(networkCallback, Messenger.getInstance());
            } else {
                NetworkReceiver.releaseReceiver(receiver, Messenger.getInstance());
            }
        } else if(activeCount < 0) {
            throw new IllegalStateException();
        }
    }

    /**
     * Pre-Lollipop listener that turns each connectivity broadcast into ConnectionManager's
     * network-lost or network-available broadcast, based on the active network's state.
     */
    public static class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network, or one that is neither connected nor connecting, counts as lost;
            // a network that is still connecting already counts as available.
            if(networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                Log.d("NetworkHelper", "Network lost");
                ConnectionManager.broadcastNetworkLost(Messenger.getInstance());
            } else {
                Log.d("NetworkHelper", "Network available");
                ConnectionManager.broadcastNetworkAvailable(Messenger.getInstance());
            }
        }

        public final void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, filter);
        }

        /**
         * Static form used by releaseNetworkMonitor. The receiver must be the registered one,
         * since unregisterReceiver throws IllegalArgumentException for an unknown receiver.
         */
        public static void releaseReceiver(NetworkReceiver receiver, Context context) {
            receiver.unregister(context);
        }

        public final void unregister(Context context) {
            context.unregisterReceiver(this);
        }
    }

    /**
     * Lollipop-and-later listener: the system calls onAvailable and onLost for each network
     * matching request, and each call is forwarded to ConnectionManager as the matching broadcast.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        public final NetworkRequest request;

        /**
         * Adding two transport types makes the request match a network that has either cellular or
         * Wi-Fi transport.
         */
        NetworkChangeCallback() {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            this.request = builder.build();
        }

        @Override
        public void onAvailable(Network network) {
            Log.d("NetworkHelper", "Network available");
            ConnectionManager.broadcastNetworkAvailable(Messenger.getInstance());
        }

        @Override
        public void onLost(Network network) {
            Log.d("NetworkHelper", "Network lost");
            ConnectionManager.broadcastNetworkLost(Messenger.getInstance());
        }

        public final void registerCallback(Context context) {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.registerNetworkCallback(request, this);
        }

        public static void releaseCallback(NetworkChangeCallback callback, Context context) {
            callback.unregisterCallback(context);
        }

        public final void unregisterCallback(Context context) {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.unregisterNetworkCallback(this);
        }
    }
}
