/*
 * Keeps the messaging state shared across threads in static collections: pending receipts,
 * processed ids, pending key requests and pending notifications keyed by message id. Each
 * collection is locked on itself in every method here. Getters return copies, so callers can
 * iterate while other threads add or remove.
 */
package app.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessagingState {

    public static final Set<String> pendingReceipts = new HashSet<>();
    /**
     * Holds accounts or ids whose replies are still expected. MessagingAdapter accepts a public
     * key only if its account is removed from here.
     */
    public static final Set<String> processedMessages = new HashSet<>();
    public static final Set<String> pendingKeyRequests = new HashSet<>();
    /**
     * Keyed by message id, so a second notification for the same id replaces the first.
     */
    public static final Map<String, PendingNotification> notifications = new HashMap<>();

    public static class PendingNotification {
        public String address;
        public String messageId;
        public boolean dismissed;

        public PendingNotification(String address, String messageId) {
            this.address = address;
            this.messageId = messageId;
            dismissed = false;
        }
    }

    public static List<PendingNotification> getNotifications() {
        synchronized (notifications) {
            // A snapshot copy. Later changes do not show up in the returned list.
            return new ArrayList<>(notifications.values());
        }
    }

    public static void addNotification(PendingNotification p) {
        synchronized (notifications) {
            notifications.put(p.messageId, p);
        }
    }

    public static void removeNotification(PendingNotification p) {
        synchronized (notifications) {
            notifications.remove(p.messageId);
        }
    }

    public static List<String> getReceipts() {
        synchronized (pendingReceipts) {
            return new ArrayList<>(pendingReceipts);
        }
    }

    public static void addReceipt(String messageId) {
        synchronized (pendingReceipts) {
            pendingReceipts.add(messageId);
        }
    }

    public static void removeReceipt(String messageId) {
        synchronized (pendingReceipts) {
            pendingReceipts.remove(messageId);
        }
    }

    /**
     * Returns true only when the id was not yet present. A second call with the same id returns
     * false.
     */
    public static boolean markProcessed(String messageId) {
        synchronized (processedMessages) {
            return processedMessages.add(messageId);
        }
    }

    /**
     * Returns true only if the value was present. Callers use this to act once per expected reply.
     */
    public static boolean unmarkProcessed(String value) {
        synchronized (processedMessages) {
            return processedMessages.remove(value);
        }
    }

    public static void clearProcessed() {
        synchronized (processedMessages) {
            processedMessages.clear();
        }
    }

    public static void clearKeyRequests() {
        synchronized (pendingKeyRequests) {
            pendingKeyRequests.clear();
        }
    }

    /**
     * Duplicate idents collapse, since the set stores each one once.
     */
    public static void addKeyRequest(String ident) {
        synchronized (pendingKeyRequests) {
            pendingKeyRequests.add(ident);
        }
    }

    public static void removeKeyRequest(String ident) {
        synchronized (pendingKeyRequests) {
            pendingKeyRequests.remove(ident);
        }
    }

    public static List<String> getKeyRequests() {
        synchronized (pendingKeyRequests) {
            return new ArrayList<>(pendingKeyRequests);
        }
    }
}
