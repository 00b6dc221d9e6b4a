package org.garlavio.messenger.support;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.crash.CrashInfoClickListener;

import org.garlavio.messenger.R;

/**
 * Shows the title and stack trace of a crash. It runs in a process of its own, since the crashed
 * one is killed right after starting it.
 */
public class CrashInfoActivity extends AppCompatActivity {
    public static void onButtonClicked(CrashInfoActivity activity) {
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_info);

        ((TextView) findViewById(R.id.text_crash_title)).setText(getIntent().getStringExtra("TITLE"));
        ((TextView) findViewById(R.id.text_crash_detail)).setText(getIntent().getStringExtra("DETAIL"));
        findViewById(R.id.button_ok).setOnClickListener(new CrashInfoClickListener(this));
    }
}
