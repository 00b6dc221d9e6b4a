/*
 * Robolectric tests of the contact screens: the contact list reached from the drawer, adding, info
 * and editing, the picker used to start a chat, the recipient selector used for forwarding, and
 * fetching a contact's public key from a server. Screens opened for a result are built from the
 * captured intent, and their result is passed back by hand with receiveResult, so each step of the
 * flow is run explicitly. State is seeded and checked through ContactDao and MessageStore, and
 * changes are awaited with waitUntil. The helpers at the end add a contact through the real add
 * screen, read a selector row's text and make a throwaway public key.
 */
package org.garlavio.messenger;

import static org.garlavio.messenger.support.Flow.account;
import static org.garlavio.messenger.support.Flow.click;
import static org.garlavio.messenger.support.Flow.lastToast;
import static org.garlavio.messenger.support.Flow.launch;
import static org.garlavio.messenger.support.Flow.next;
import static org.garlavio.messenger.support.Flow.openDrawerItem;
import static org.garlavio.messenger.support.Flow.text;
import static org.garlavio.messenger.support.Flow.type;
import static org.garlavio.messenger.support.Flow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPairGenerator;

import app.crypto.protocol.CryptoUtil;
import app.data.Contact;
import app.data.ContactDao;
import app.data.Message;
import app.data.MessageStore;
import app.helper.MessagingHelper;

import org.garlavio.messenger.chat.ChatActivity;
import org.garlavio.messenger.contact.ContactAddActivity;
import org.garlavio.messenger.contact.ContactInfoActivity;
import org.garlavio.messenger.contact.ContactListActivity;
import org.garlavio.messenger.contact.ContactSelectActivity;
import org.garlavio.messenger.support.Flow;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The list from the drawer, adding with its checks, info, edit, key reset and delete. */
    @Test
    public void listAddInfoEditDelete() throws Exception {
        account("A23456789B");
        // The list is opened through the main screen's navigation drawer, as a user would reach
        // it.
        ContactListActivity list = openDrawerItem((MainActivity) launch(), R.id.nav_contacts, ContactListActivity.class);
        ListView rows = list.findViewById(R.id.listview_contacts);
        waitUntil(() -> rows.getAdapter() != null);
        assertEquals(0, rows.getAdapter().getCount());

        // The empty name is refused first; the following two calls use ids that are also refused.
        addContact(list, "", "B23456789C");
        assertEquals(list.getString(R.string.contact_err_invalid_contact_name), lastToast());
        // "B2345678" has eight characters where valid ids here have ten, so it is refused as an
        // invalid id.
        addContact(list, "Zed", "B2345678");
        assertEquals(list.getString(R.string.contact_err_invalid_contact_id), lastToast());
        // The account's own id, A23456789B, is refused as an invalid contact id as well.
        addContact(list, "Me", "A23456789B");
        assertEquals(list.getString(R.string.contact_err_invalid_contact_id), lastToast());
        addContact(list, "Zed", "B23456789C");
        addContact(list, "Adam", "C23456789D");
        waitUntil(() -> rows.getAdapter().getCount() == 2);
        // Zed was added before Adam but is listed second, so rows follow the name and not the
        // order of adding.
        assertEquals("Adam", ((Contact) rows.getAdapter().getItem(0)).name);
        assertEquals("Zed", ((Contact) rows.getAdapter().getItem(1)).name);
        // The ListView has no child views until populateItems runs, so getChildAt would fail
        // without it.
        shadowOf(rows).populateItems();
        // The icon shows the first letter of the name, "A" for Adam.
        assertEquals("A", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.text_contact_icon)).getText().toString());

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        ContactInfoActivity info = next(list, ContactInfoActivity.class);
        waitUntil(() -> info.contact != null);
        assertEquals("B23456789C", text(info, R.id.edit_contact_id));
        assertEquals("Zed", text(info, R.id.edit_contact_name));
        // A contact with no stored public key shows "-" as its fingerprint.
        assertEquals("-", text(info, R.id.text_contact_fingerprint));

        shadowOf(info).clickMenuItem(R.id.menu_edit);
        EditText name = info.findViewById(R.id.edit_contact_name);
        // Edit mode must make the name field editable, so typing into it below has an effect.
        assertTrue(name.isEnabled() && name.isFocusable());
        type(info, R.id.edit_contact_name, "");
        shadowOf(info).clickMenuItem(R.id.menu_done);
        // An empty name is refused on done, with the same toast as when adding.
        assertEquals(info.getString(R.string.contact_err_invalid_contact_name), lastToast());
        type(info, R.id.edit_contact_name, "Zoe");
        shadowOf(info).clickMenuItem(R.id.menu_done);
        waitUntil(() -> "Zoe".equals(ContactDao.getInstance().getContactName("B23456789C")));
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        // The list started the info screen for a result; it only reloads when that result is
        // passed back, and row 1 then shows the new name, which still sorts after Adam.
        shadowOf(list).receiveResult(opened, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        waitUntil(() -> "Zoe".equals(((Contact) rows.getAdapter().getItem(1)).name));

        // Any key will do here, since the test only checks that the reset clears it.
        ContactDao.getInstance().setPublicKey("B23456789C", newKey());
        shadowOf(info).clickMenuItem(R.id.menu_reset_encryption);
        waitUntil(() -> ContactDao.getInstance().findKeys("B23456789C").publicKey == null);

        // A stored message for the contact lets the test check that deleting the contact removes
        // it too.
        Message message = new Message("B23456789C");
        message.ident = "A23456789B.0001";
        message.body = "hello";
        MessageStore.getInstance().insertMessage(message);
        AdapterView.AdapterContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(rows.getChildAt(1), 1, 1);
        // The menu item must report row position 1, since the list's handler reads the row to
        // delete from the item's menu info.
        RoboMenuItem delete = new RoboMenuItem(R.id.menu_delete) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        };
        list.onContextItemSelected(delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows.getAdapter().getCount() == 1);
        assertNull(ContactDao.getInstance().findContact("B23456789C"));
        assertNull(MessageStore.getInstance().getMessage(message.id));
    }

    /** The main screen's button picks a contact and opens the chat with it. */
    @Test
    public void pickContactForNewChat() throws Exception {
        account("A23456789B");
        ContactDao.getInstance().addContact("B23456789C", "Zed");
        MainActivity main = (MainActivity) launch();
        click(main, R.id.fab);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The list is built from the captured pick intent, so it runs in pick mode: a row click
        // returns a result instead of opening the info screen.
        ContactListActivity list = org.robolectric.Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
        ListView rows = list.findViewById(R.id.listview_contacts);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // No row view is needed; position 0 is the only contact.
        rows.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The pick result goes back to the main screen, which then opens the chat with the chosen
        // contact.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ChatActivity chat = next(main, ChatActivity.class);
        assertEquals("B23456789C", chat.getContactId());
    }

    /** Forwarding picks the recipient from recent chats first, then all contacts. */
    @Test
    public void selectRecipientShowsRecentFirst() throws Exception {
        account("A23456789B");
        ContactDao.getInstance().addContact("B23456789C", "Zed");
        ContactDao.getInstance().addContact("C23456789D", "Adam");
        Message message = new Message("B23456789C");
        message.ident = "B23456789C.0001";
        message.body = "hi";
        message.flags = 1;
        MessageStore.getInstance().insertMessage(message);
        ContactSelectActivity select = org.robolectric.Robolectric.buildActivity(ContactSelectActivity.class).setup().get();
        // Five rows: a "recent" label, Zed who has a message, a "contacts" label, then both
        // contacts, Adam before Zed.
        waitUntil(() -> select.contactAdapter.getCount() == 5);
        assertEquals(select.getString(R.string.contact_select_label_recent), rowText(select, 0));
        assertEquals("Zed", rowText(select, 1));
        assertEquals(select.getString(R.string.contact_select_label_contacts), rowText(select, 2));
        assertEquals("Adam", rowText(select, 3));
    }

    /** A contact's public key comes from the server when messaging runs. */
    @Test
    public void publicKeyFetchedFromServer() throws Exception {
        // A server is started so two accounts can register against it.
        Flow.server();
        // The first account is the one to be added as a contact; its name and fingerprint are kept
        // before the install is wiped.
        String other = AccountTest.register() != null ? Messenger.getAccountName() : null;
        String otherFingerprint = CryptoUtil.fingerprint(Messenger.getAccount().getPublicKey());
        // Local state is wiped, so the second registration creates a new account that holds no key
        // for the first.
        PlatformMessenger.freshInstall();
        AccountTest.register();
        ContactDao.getInstance().addContact(other, "Other");
        // The sync gets a deadline three seconds from now and must report success.
        assertTrue(MessagingHelper.sync(System.currentTimeMillis() + 3000));
        assertNotNull(ContactDao.getInstance().findKeys(other).getPublicKey());
        // The fetched key's fingerprint must equal the one taken from the first account before the
        // wipe.
        assertEquals(otherFingerprint, CryptoUtil.fingerprint(ContactDao.getInstance().findKeys(other).getPublicKey()));
    }

    /**
     * Builds the row view at the given position; contact rows have a name view, while label rows
     * fall back to the label view.
     */
    static String rowText(ContactSelectActivity select, int position) {
        android.view.View row = select.contactAdapter.getView(position, null, new android.widget.FrameLayout(select));
        android.widget.TextView name = row.findViewById(R.id.text_contact_name);
        return (name != null ? name : (android.widget.TextView) row.findViewById(R.id.text_label)).getText().toString();
    }

    /**
     * Adds a contact through the real add screen, started from the list's button and built from
     * the captured intent.
     */
    static void addContact(ContactListActivity list, String name, String id) {
        click(list, R.id.fab);
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        ContactAddActivity adding = org.robolectric.Robolectric.buildActivity(ContactAddActivity.class, add).setup().get();
        type(adding, R.id.edit_contact_name, name);
        type(adding, R.id.edit_contact_id, id);
        click(adding, R.id.button_contact_add);
        // The add button staying enabled after the click is taken as a refused entry: the helper
        // returns with no result, and the caller reads the toast.
        if (adding.findViewById(R.id.button_contact_add).isEnabled()) {
            return;
        }
        // The add screen finishes once it has accepted the entry; only then is its result code
        // handed back to the list.
        waitUntil(adding::isFinishing);
        shadowOf(list).receiveResult(add, shadowOf(adding).getResultCode(), null);
    }

    /**
     * Makes a fresh 1024-bit RSA public key, used only as a stored value that the reset must
     * clear.
     */
    static java.security.PublicKey newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair().getPublic();
    }
}
