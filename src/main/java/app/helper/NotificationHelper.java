/*
 * Builds and cancels the Android notifications for chat messages that have not been notified yet.
 * updateNotifications loads those messages, groups them per contact through MessageSummary, and
 * posts one notification per contact with showMessageNotification. When more than one contact has
 * messages it also posts a group summary; otherwise it cancels the summary. The two static maps
 * are shared state: notificationIds caches each contact's notification id, and notificationTimes
 * holds the newest message id notified per contact, which notifyIfNewer checks before it cancels.
 * Each map is guarded by synchronizing on the map itself.
 */
package app.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.app.NotificationManagerCompat;
import app.data.AppSettings;
import app.data.Contact;
import app.data.ContactDao;
import app.data.Message;
import app.data.MessageStore;
import app.lock.AppLockManager;
import app.widgets.image.ExifMode;
import codec.AttachmentSerializer;
import org.garlavio.messenger.MainActivity;
import org.garlavio.messenger.Messenger;
import org.garlavio.messenger.R;
import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.communication.NotificationReceiver;

@SuppressWarnings("deprecation")
public class NotificationHelper {

	/**
	 * Contact id to notification id, filled lazily by getNotificationId from the contact's row id
	 * and read only under its own monitor.
	 */
	public static final Map<String, Integer> notificationIds = new HashMap<String, Integer>();
	/**
	 * Contact id to the id of the newest message shown for that contact, written by
	 * recordNotificationTime and compared in notifyIfNewer.
	 */
	public static final Map<String, Long> notificationTimes = new HashMap<String, Long>();

	public static void cancelAllNotifications(Context context) {
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		manager.cancelAll();
		// Runs UpdateTimestampTask with Long.MAX_VALUE on the thread pool executor rather than the
		// serial default, so it does not queue behind other AsyncTasks.
		new UpdateTimestampTask(Long.MAX_VALUE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public static void cancelNotification(Context context, int id) {
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		// The null tag means only a notification posted under this id without a tag is matched.
		manager.cancel(null, id);
	}

	/**
	 * Posts or replaces one contact's notification; messages must be non-empty and ordered with
	 * the newest last, and an empty list throws IndexOutOfBoundsException at the next statement.
	 */
	public static void showMessageNotification(Context context, List<Message> messages,
	                                           boolean isMultiNotification, boolean playSound) {
		AppSettings preferences = AppSettings.getInstance();
		ContactDao contactDao = ContactDao.getInstance();

		// The text, send time, dismissal extra and recorded id all come from this last element.
		Message newestMessage = messages.get(messages.size() - 1);
		String contactId = newestMessage.contact;
		String contactName = contactDao.getContactName(contactId);
		String text = getNotificationText(context, newestMessage);

		// load icon
		Bitmap largeIconBitmap = null;
		// The letter avatar is drawn only when the setting is on, and it counts as on when the
		// setting is unset.
		boolean showIcon = preferences.prefs.getBoolean(
				preferences.getStringRes(R.string.key_notifications_image), true);
		if (showIcon) {
			int iconSize = (int) AppUtils.dpToPx(context, 64);
			largeIconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(largeIconBitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			float cornerRadius = AppUtils.dpToPx(context, 8);
			paint.setColor(Contact.colorFor(contactId));
			canvas.drawRoundRect(new RectF(0, 0, iconSize, iconSize),
					cornerRadius, cornerRadius, paint);

			float fontSize = AppUtils.dpToPx(context, 48);
			// Uses the first character of the contact name, in upper case.
			String data = contactName.substring(0, 1).toUpperCase();
			paint.setColor(0xFFFFFFFF);
			paint.setTextSize(fontSize);
			Rect bounds = new Rect();
			paint.getTextBounds(data, 0, data.length(), bounds);

			// Bounds are measured relative to the baseline, so subtracting their centre from the
			// icon centre centres the glyph box; for example, with a 128 px icon and a bounds
			// centre y of -17, the baseline lands at 64 + 17 = 81.
			canvas.drawText(data,
					(iconSize / 2f) - bounds.exactCenterX(), (iconSize / 2f) - bounds.exactCenterY(), paint);
		}

		// image attachment
		Bitmap bigPicture = null;
		// A picture is attached only for a single-message notification and only while the app lock
		// is not engaged, so no attachment preview appears while locked.
		if (messages.size() == 1 && !AppLockManager.getInstance().isLocked()) {
			if (newestMessage.attachmentType.ordinal() == 1) {
				String imagePath = newestMessage.attachmentFile;
				if (imagePath != null) {
					try {
						bigPicture = AppUtils.decodeOrientedBitmap(
								AppUtils.getAttachmentSource(context, imagePath), 128, 128, ExifMode.EXIF);
					} catch (Exception e) {
						// A failed decode is only logged, and the notification is still posted
						// without the picture.
						Log.e("NotificationManager", "getNotificationImage", e);
					}
				}
			}
		}

		// This id is used as the notification id and as the request code of both pending intents;
		// because extras are not part of PendingIntent identity, separate request codes keep one
		// contact's extras from overwriting another's.
		int id = getNotificationId(contactId);
		// intent when notification is opened
		Intent openIntent = new Intent(context, ChatActivity.class);
		openIntent.putExtra("EXTRA_CONTACT_ID", contactId);
		openIntent.putExtra("EXTRA_CONTACT_NAME", contactName);
		// The lock manager's dispatch intent replaces the plain chat intent.
		openIntent = AppLockManager.getInstance().createDispatchIntent(context, openIntent);
		// FLAG_UPDATE_CURRENT keeps the existing PendingIntent for this request code and replaces
		// its extras with this contact's.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// intent when notification is dismissed
		long lastModified = newestMessage.id;
		Intent dismissIntent = new Intent(context, NotificationReceiver.class);
		dismissIntent.setAction("org.garlavio.messenger.ACTION_NOTIFICATION_CLEARED");
		// The extra carries the newest message's id.
		dismissIntent.putExtra("INTENT_EXTRA_MESSAGE_ID", lastModified);
		dismissIntent.putExtra("INTENT_EXTRA_CONTACT_ID", contactId);
		// FLAG_CANCEL_CURRENT invalidates any earlier delete intent for this contact, so only the
		// newest extras are delivered.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context, id, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// remember the newest notified message of this contact
		recordNotificationTime(contactId, newestMessage.id);
		// One line per message, kept in the list order.
		List<CharSequence> bigTextLines = new ArrayList<CharSequence>();
		for (Message message : messages) {
			bigTextLines.add(getNotificationText(context, message));
		}

		// title
		String title = contactName;
		int notificationMessageCount = bigTextLines.size();
		// For example, three messages give the title "name (3)", while a single message leaves the
		// bare name.
		if (notificationMessageCount > 1) {
			title += " (" + notificationMessageCount + ")";
		}

		// notification
		NotificationBuilder builder = new NotificationBuilder(context);
		builder.title = title;
		builder.text = text;
		builder.bigText = text;
		builder.notificationId = id;
		builder.whenMillis = newestMessage.sendTime;
		builder.contentIntent = contentIntent;
		builder.deleteIntent = deleteIntent;

		// Vibration is requested only when this call plays sound; the setting counts as on when it
		// is unset.
		builder.urgent = playSound && preferences.prefs.getBoolean(
				preferences.getStringRes(R.string.key_notifications_vibrate), true);

		String soundUriString = null;
		if (playSound) {
			soundUriString = preferences.prefs.getString(
					preferences.getStringRes(R.string.key_notifications_ringtone), null);
		}

		builder.soundUri = soundUriString;

		builder.largeIcon = largeIconBitmap;
		builder.bigPicture = bigPicture;

		builder.type = NotificationBuilder.NotificationType.MESSAGE;
		// The group key is set only when several contacts have notifications, which is when
		// updateNotifications also posts the summary under the same key.
		builder.groupKey = (isMultiNotification ? "messages" : null);
		builder.groupMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? NotificationBuilder.GroupMode.CHILDREN : NotificationBuilder.GroupMode.SUMMARY;

		// Inbox lines are set only for two or more messages; a single message relies on text and
		// bigText.
		builder.inboxLines = bigTextLines.size() > 1 ? bigTextLines : null;
		builder.onlyAlertOnce = !playSound;
		builder.show();
	}

	/**
	 * Posts the summary over all contacts' notifications. The text joins each countByContact key,
	 * in map iteration order, with ", " and appends counts above one; for example, counts a=2, b=1
	 * give "a (2), b".
	 */
	public static void showGroupSummary(Context context, MessageSummary summary, boolean playSound) {
		AppSettings preferences = AppSettings.getInstance();

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : summary.countByContact.entrySet()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}

			sb.append(entry.getKey());
			int messageCount = entry.getValue();
			if (messageCount > 1) {
				sb.append(" (").append(messageCount).append(")");
			}
		}

		String text = sb.toString();

		List<CharSequence> bigTextLines = summary.lines;
		long whenMillis = summary.latestTimestamp;

		// The plural resource is chosen when there is more than one line; the title becomes the
		// line count, a space and that string, for example "4 " plus the plural text.
		int messageCountRes = bigTextLines.size() > 1
				? R.string.notification_msg_count_plural : R.string.notification_msg_count_single;

		// setup intents
		Intent openIntent = new Intent(context, MainActivity.class);
		openIntent.setAction("org.garlavio.messenger.ACTION_GROUP_SUMMARY_CLICKED");
		openIntent.putExtra("INTENT_EXTRA_MESSAGE_ID", whenMillis);
		openIntent = Messenger.getLockManager().createDispatchIntent(context, openIntent);
		// One fixed id is shared by the summary notification and both of its pending intents, and
		// updateNotifications cancels the same id when only one contact remains.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 2147483642, openIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// delete intent
		Intent dismissIntent = new Intent(context, NotificationReceiver.class);
		dismissIntent.setAction("org.garlavio.messenger.ACTION_GROUP_SUMMARY_CLEARED");
		dismissIntent.putExtra("INTENT_EXTRA_MESSAGE_ID", whenMillis);
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 2147483642, dismissIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// notification
		NotificationBuilder builder = new NotificationBuilder(context);
		builder.title = bigTextLines.size() + " " + context.getString(messageCountRes);
		builder.text = text;
		builder.notificationId = 2147483642;
		// The shown time comes from latestUpdated, while both intents carry latestTimestamp.
		builder.whenMillis = summary.latestUpdated;
		builder.contentIntent = contentIntent;
		builder.deleteIntent = deleteIntent;

		builder.urgent = playSound && preferences.prefs.getBoolean(
				preferences.getStringRes(R.string.key_notifications_vibrate), true);
		builder.soundUri = playSound ? preferences.prefs.getString(
				preferences.getStringRes(R.string.key_notifications_ringtone), null) : null;

		builder.type = NotificationBuilder.NotificationType.MESSAGE;
		builder.groupKey = "messages";
		// Marks this as the summary of the "messages" group that the per-contact notifications
		// join.
		builder.groupSummary = true;
		builder.groupMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? NotificationBuilder.GroupMode.CHILDREN : NotificationBuilder.GroupMode.SUMMARY;

		builder.inboxLines = bigTextLines;
		builder.onlyAlertOnce = !playSound;
		builder.show();
	}

	public static String getNotificationText(Context context, Message message) {
		// While locked, every message maps to the same locked-notification string, so neither the
		// text nor the inbox lines show any content.
		if (Messenger.getLockManager().isLocked()) {
			return context.getResources().getString(R.string.security_locked_notification);
		}

		return AttachmentSerializer.formatPreview(context, message.body, message.attachmentType);
	}

	/**
	 * The whole lookup and insert run under the map's lock, so concurrent callers for one contact
	 * get the same id; the id is the contact's row id narrowed to int.
	 */
	public static int getNotificationId(String contactId) {
		synchronized (notificationIds) {
			Integer id = notificationIds.get(contactId);
			if (id == null) {
				Contact contact = ContactDao.getInstance().findContact(contactId);
				id = (int) contact.id;
				notificationIds.put(contactId, id);
			}

			return id;
		}
	}

	/**
	 * Static synchronized, so whole rebuilds run one at a time on the class lock.
	 * updatedMessageIdent selects the contact whose notification may sound, and null makes every
	 * post silent, including the summary.
	 */
	public static synchronized void updateNotifications(Context context, String updatedMessageIdent) {
		List<Message> messages = MessageStore.getInstance().getUnnotifiedMessages();
		MessageSummary summary = new MessageSummary(context, messages);

		boolean multiGroups = summary.messagesByContact.size() > 1;

		for (Map.Entry<String, List<Message>> entry : summary.messagesByContact.entrySet()) {
			String contactId = entry.getKey();
			List<Message> contactMessages = entry.getValue();

			// Only the matching contact alerts; the others are reposted silently with their
			// current messages.
			boolean playSound = contactId.equals(updatedMessageIdent);
			showMessageNotification(context, contactMessages, multiGroups, playSound);
		}

		// A summary is posted only when more than one contact has unnotified messages.
		if (multiGroups) {
			showGroupSummary(context, summary, updatedMessageIdent != null);
		} else {
			// only one notification, hide the group summary
			cancelNotification(context, 2147483642);
		}
	}

	// cancels the contact's notification unless a newer one was recorded
	public static void notifyIfNewer(Context context, String messageIdent, long messageStamp) {
		synchronized (notificationTimes) {
			Long lastNotificationTime = notificationTimes.get(messageIdent);
			// Cancels when nothing is recorded or the recorded id is not above the stamp; for
			// example, recorded 40 and stamp 42 cancels, while recorded 45 and stamp 42 keeps the
			// notification. The notificationTimes lock is held throughout, and getNotificationId
			// then takes notificationIds, so the lock order is times, then ids.
			if (lastNotificationTime == null || lastNotificationTime <= messageStamp) {
				// we can safely remove the notification
				cancelNotification(context, getNotificationId(messageIdent));
			}
		}
	}

	/**
	 * This overwrites without comparing, so a later call with a smaller value lowers the record.
	 */
	public static void recordNotificationTime(String contactId, long time) {
		synchronized (notificationTimes) {
			notificationTimes.put(contactId, time);
		}
	}

}
