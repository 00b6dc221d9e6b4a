/*
 * Screen for picking a contact from a MixedListAdapter. onCreate attaches an empty adapter and a
 * ContactSelectClickListener to the list, then starts ContactSelectLoadTask, and addContacts
 * appends items to that adapter. The action bar's up arrow acts as the back button.
 */
package org.garlavio.messenger.contact;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import contacts.ui.ContactSelectClickListener;
import contacts.ui.ContactSelectLoadTask;
import contacts.ui.ListItem;
import contacts.ui.MixedListAdapter;
import app.ui.BaseActivity;

import java.util.List;

import org.garlavio.messenger.R;

public class ContactSelectActivity extends BaseActivity {

	public ListView contactListView;
	public MixedListAdapter contactAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// inits
		setContentView(R.layout.activity_contact_select);

		// make back arrow visible in action bar
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		contactAdapter = new MixedListAdapter(this);
		contactListView = findViewById(R.id.listview_contacts);
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnItemClickListener(new ContactSelectClickListener(this));

		new ContactSelectLoadTask(this)
			.execute(new Void[0]);
	}


	/**
	 * Appends to the items already shown, so repeated calls add to the list rather than replace
	 * it.
	 */
	public void addContacts(List<ListItem> contacts) {
		contactAdapter.addAll(contacts);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the up arrow enabled in onCreate; it is handled as a back press.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
