/*
 * Screen for adding a contact from an ID field and a name field. onCreate wires the views and
 * hands the activity to ContactAddClickListener; SaveContactTask writes the entry through
 * ContactDao off the UI thread and, on its result, closes the screen with RESULT_OK so the caller
 * knows a contact was added. The ID field is forced to upper case as the user types.
 */
package org.garlavio.messenger.contact;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import contacts.ui.ContactAddClickListener;
import app.data.ContactDao;
import app.ui.ActivityTask;
import app.ui.BaseActivity;
import app.widgets.ViewUtils;

import org.garlavio.messenger.R;

public class ContactAddActivity extends BaseActivity {

	public EditText contactIdInput;
	public EditText contactNameInput;
	public Button addButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_add);

		// make back arrow visible in action bar
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// injects
		contactIdInput = findViewById(R.id.edit_contact_id);
		contactNameInput = findViewById(R.id.edit_contact_name);
		addButton = findViewById(R.id.button_contact_add);

		// set listeners
		addButton.setOnClickListener(new ContactAddClickListener(this));

		// initialize views
		ViewUtils.addInputFilter(contactIdInput, new InputFilter.AllCaps());
	}


	/**
	 * Carries the two entered values into SaveContactTask.
	 */
	public static class ContactEntry {

		public String contactId;
		public String contactName;

	}


	public static class SaveContactTask extends ActivityTask {

		public SaveContactTask(ContactAddActivity activity) {
			super(activity);
		}

		@Override
		public Object doInBackground(Object[] params) {
			// params must be a ContactEntry array or the cast throws; only the first entry is
			// saved, extra entries are ignored and an empty array throws.
			ContactEntry[] entries = (ContactEntry[]) params;
			ContactDao.getInstance()
				.addContact(entries[0].contactId, entries[0].contactName);
			return null;
		}


		@Override
		public void onResult(Object result) {
			super.onResult(result);
			Activity activity = (ContactAddActivity) this.activity;
			// Set before finish so the starting activity receives RESULT_OK.
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}

	}

}
