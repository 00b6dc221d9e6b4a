/*
 * A mutable holder for one notification: callers set the public fields and call show. show makes
 * sure the single "default" channel exists, turns the fields into a NotificationCompat
 * notification and posts it under notificationId. Unset fields fall back as follows: a zero
 * timestamp means now, a null group mode means alert for all, and a null type means no category.
 * Posting again with the same id replaces the earlier notification.
 */
package app.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Collection;

import org.garlavio.messenger.R;

public class NotificationBuilder {
    public enum NotificationType {
        /**
         * The tag is what show passes to setCategory.
         */
        ERROR("err"), MESSAGE("msg");

        public String tag;

        NotificationType(String tag) {
            this.tag = tag;
        }
    }

    public enum GroupMode {
        /**
         * value is the NotificationCompat group alert constant passed to setGroupAlertBehavior.
         */
        ALL(NotificationCompat.GROUP_ALERT_ALL),
        SUMMARY(NotificationCompat.GROUP_ALERT_SUMMARY),
        CHILDREN(NotificationCompat.GROUP_ALERT_CHILDREN);

        public int value;

        GroupMode(int value) {
            this.value = value;
        }
    }

    private static final String CHANNEL_ID = "default";
    /**
     * Set once per process by createChannel, even on versions without channels, so later calls
     * skip the work.
     */
    public static boolean channelCreated;

    /**
     * Placed near the top of the int range; AppUtils also uses this value minus 1 and minus 2 for
     * its other error notifications.
     */
    public static final int ERROR_NOTIFICATION_ID = Integer.MAX_VALUE - 1;

    public Context context;
    public int notificationId;
    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;
    public long whenMillis;
    public String title;
    public String text;
    public String groupKey;
    public boolean onlyAlertOnce;
    public boolean groupSummary;
    public boolean urgent;
    public String bigText;
    public NotificationType type;
    public String soundUri;
    public Collection<CharSequence> inboxLines;
    public Bitmap largeIcon;
    public Bitmap bigPicture;
    public GroupMode groupMode;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    public void show() {
        createChannel(context);

        int defaults = 0;
        // Vibration is requested only for urgent notifications. From Oreo on, the channel's
        // settings govern sound and vibration instead of these defaults.
        if(urgent) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_message)
                .setLargeIcon(largeIcon)
                .setColor(ContextCompat.getColor(context, R.color.colorNotification))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setWhen(whenMillis > 0 ? whenMillis : System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(defaults)
                .setLights(0xFF006CFF, 750, 3000)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setAutoCancel(true)
                .setGroup(groupKey)
                .setGroupSummary(groupSummary)
                .setCategory(type != null ? type.tag : null);

        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setGroupAlertBehavior(groupMode != null ? groupMode.value : NotificationCompat.GROUP_ALERT_ALL);

        // A null or empty soundUri keeps the default sound.
        if(soundUri != null && soundUri.length() > 0) {
            Uri uri = Uri.parse(soundUri);
            builder.setSound(uri);
        }

        // Only one style is applied, in this order of precedence: inbox lines, then big picture,
        // then big text. A non-null inboxLines wins even when it is empty.
        if(inboxLines != null) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for(CharSequence line : inboxLines) {
                style.addLine(line);
            }
            builder.setStyle(style);
        } else if(bigPicture != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bigPicture);
            style.bigLargeIcon(largeIcon);

            builder.setStyle(style);
        } else if(bigText != null) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(bigText);
            builder.setStyle(style);
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.notify(notificationId, builder.build());
    }

    /**
     * The class lock and the flag make channel creation run once per process, even under
     * concurrent calls. Before Oreo nothing is created but the flag is still set, and the channel
     * itself uses high importance.
     */
    public static void createChannel(Context context) {
        synchronized (NotificationBuilder.class) {
            if(!channelCreated) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String name = context.getString(R.string.notification_channel_name);
                    String desc = context.getString(R.string.notification_channel_description);

                    NotificationChannel channel =
                            new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(desc);

                    NotificationManager manager =
                            context.getSystemService(NotificationManager.class);
                    manager.createNotificationChannel(channel);
                }

                channelCreated = true;
            }
        }
    }
}
