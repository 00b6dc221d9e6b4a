/*
 * Lists stored contacts in one of two modes chosen by the SELECT_CONTACT intent extra. In select
 * mode a click returns the contact's account as CONTACT_ID plus its name as the result and closes;
 * otherwise a click opens ContactInfoActivity with request code 1, and an OK result reloads the
 * list. Loading and deleting run in ActivityTask subclasses whose onResult updates the activity's
 * list view. A long press opens a context menu whose delete item asks for confirmation and hands
 * the contact to ContactDeleteListener.
 */
package org.garlavio.messenger.contact;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import contacts.ui.ContactAddButtonListener;
import contacts.ui.ContactAdapter;
import contacts.ui.ContactDeleteListener;
import app.data.DaoBase;
import app.data.Contact;
import app.data.ContactDao;
import app.helper.AppUtils;
import app.ui.ActivityTask;
import app.ui.BaseActivity;

import java.util.List;

import org.garlavio.messenger.R;

public class ContactListActivity extends BaseActivity {

	public ListView contactListView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);

		// make back arrow visible in action bar
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// inject views
		contactListView = findViewById(R.id.listview_contacts);
		FloatingActionButton addContactButton = findViewById(R.id.fab);

		// set listeners
		addContactButton.setOnClickListener(new ContactAddButtonListener(this));
		// Needed so a long press on a list item calls onCreateContextMenu.
		registerForContextMenu(contactListView);

		// init views
		contactListView.setOnItemClickListener(
			getIntent().getBooleanExtra("SELECT_CONTACT", false) ? selectContactListener : openContactListener);

		// initial data load
		loadContacts();
	}


	// region CONTACT LOADING

	public final void loadContacts() {
		// Each call starts a new task; its onResult replaces the whole adapter rather than
		// updating the old one.
		new LoadContactsTask(this)
			.execute(new Void[0]);
	}


	public static class LoadContactsTask extends ActivityTask {

		public LoadContactsTask(ContactListActivity activity) {
			super(activity);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return ContactDao.getInstance()
				.loadContacts();
		}


		@Override
		public void onResult(Object result) {
			// The result is the list returned by ContactDao.loadContacts; a fresh ContactAdapter
			// is built from it every time.
			List contacts = (List) result;
			// fill list with contacts
			ContactAdapter adapter = new ContactAdapter(activity, R.layout.item_contact_list, contacts);
			((ContactListActivity) activity).contactListView.setAdapter(adapter);
		}

	}

	// endregion


	// region CONTEXT MENU

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is only inflated for the contact list, so other views get the base menu alone.
		if (v.getId() == R.id.listview_contacts) {
			// contact specific menu
			getMenuInflater().inflate(R.menu.activity_contact_list_item, menu);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes the adapter, so the item under the long press is the one deleted.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {

			case R.id.menu_delete:
				Contact toDelete = (Contact) contactListView.getAdapter()
					.getItem(info.position);
				// show confirmation dialog and delete contact if confirmed
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_title_confirmation);
				builder.setMessage(R.string.contact_confirm_delete);
				builder.setPositiveButton(android.R.string.yes, new ContactDeleteListener(this, toDelete));
				// A null listener makes "no" just dismiss the dialog.
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();
				return true;

			default:
				return super.onContextItemSelected(item);

		}
	}

	// endregion


	// region LISTENERS

	// used when the activity is started to select a contact, returns the selected contact as result
	public AdapterView.OnItemClickListener selectContactListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Contact selected = (Contact) parent.getItemAtPosition(position);

			//put values into result intent
			Intent resultIntent = new Intent();
			// The account is returned under CONTACT_ID, the same key ContactInfoActivity reads.
			resultIntent.putExtra("CONTACT_ID", selected.account);
			resultIntent.putExtra("CONTACT_NAME", selected.name);
			setResult(RESULT_OK, resultIntent);
			finish();
		}

	};

	// opens the info of the clicked contact
	public AdapterView.OnItemClickListener openContactListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Contact selected = (Contact) parent.getItemAtPosition(position);
			Intent intent = new Intent(ContactListActivity.this, ContactInfoActivity.class);
			intent.putExtra("CONTACT_ID", selected.account);
			intent.putExtra("CONTACT_NAME", selected.name);
			// Request code 1 reloads the list when the info screen saved an edit.
			startActivityForResult(intent, 1);
		}

	};


	// endregion


	// region INTENT RESULTS

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the info screen trigger a reload; for example, saving an edit there
		// returns RESULT_OK with code 1 and the list is reloaded.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// reload contacts
				loadContacts();
			}
		}
	}

	// endregion


	// region DELETE CONTACT TASK

	public static class DeleteContactTask extends ActivityTask {

		public DeleteContactTask(ContactListActivity activity) {
			super(activity);
		}

		@Override
		public Object doInBackground(Object[] params) {
			// params must be a Contact array; only the first contact is deleted and an empty array
			// throws.
			String account = ((Contact[]) params)[0].account;
			// delete all contact messages
			AppUtils.deleteContactMessages(account);
			// delete contact from db
			DaoBase dao = ContactDao.getInstance();
			// Messages are deleted first, then the contact row is removed by ACCOUNT using a bound
			// parameter.
			SQLiteDatabase db = dao.openWritable();
			try {
				db.execSQL("DELETE FROM contacts WHERE ACCOUNT= ?", new Object[]{account});
			}
			finally {
				// The database is released in finally, even when the delete throws.
				dao.release(db);
			}
			return null;
		}


		@Override
		public void onResult(Object result) {
			// reload contacts in UI
			((ContactListActivity) activity).loadContacts();
		}

	}

	// endregion

}
