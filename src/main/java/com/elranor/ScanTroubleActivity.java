/*
 * Displays a fixed help message about card scanning problems under a toolbar whose Up arrow acts
 * as Back.
 */
package com.elranor;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

public class ScanTroubleActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scantrouble);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //ActionBar Title Change
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.scan_trouble_title);

        // enable ActionBar app icon to behave as action to go to previous activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textView = findViewById(R.id.message);
        // Html.fromHtml turns the markup in the string resource into styled text, so the resource
        // can use HTML tags.
        textView.setText(Html.fromHtml(getString(R.string.scan_trouble_sub_message)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled as Back, returning to the screen that opened this one; other items go to
        // the base class.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
