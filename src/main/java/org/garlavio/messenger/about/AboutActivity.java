/*
 * Shows a read-only list of three label and value rows (app version, server with its transport
 * security mode, and author) under a toolbar with an up button. The rows are built once in
 * onCreate and handed to AboutListAdapter with the row layout, so the list order is the order they
 * are added.
 */
package org.garlavio.messenger.about;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.about.AboutEntry;
import app.ui.about.AboutListAdapter;
import app.helper.ConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.garlavio.messenger.R;

public class AboutActivity extends AppCompatActivity {

  public ListView aboutList;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    aboutList = (ListView) findViewById(R.id.listview_about);

    List<AboutEntry> entries = new ArrayList<>();

    // Fixed version text; it only changes when this literal is edited.
    String version = "0.3.0  (8)";
    String versionLabel = getString(R.string.about_version);
    entries.add(new AboutEntry(0, versionLabel, version));

    // The value is fixed host text followed by ConnectionManager.transportSecurity.name() in
    // parentheses. It is read once per creation, so a later change to that field shows only after
    // the activity is recreated.
    String transportInfo = "chat.example:1443 (" + ConnectionManager.transportSecurity.name() + ")";
    String transportLabel = getString(R.string.about_server);
    entries.add(new AboutEntry(0, transportLabel, transportInfo));

    String author = getString(R.string.app_author);
    String authorLabel = getString(R.string.about_author);
    entries.add(new AboutEntry(0, authorLabel, author));

    AboutListAdapter adapter = new AboutListAdapter(this, R.layout.item_about_row, entries);
    aboutList.setAdapter(adapter);
  }


}
