/*
 * Links each row of the settings layout to an action. Five rows start fixed Intents built once in
 * onCreate, and the logout row ends the session. Logout records an analytics event, logs out
 * through the API singleton, then starts the landing screen in a cleared task before setting its
 * own result and finishing.
 */
package com.elranor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.elranor.zippyapi.ZippyApi;

/**
 * The account hub opened from the main menu: edit account, Zippy cards, scan help, terms, privacy
 * and logout. Logout returns RESULT_OK, which makes MainActivity finish.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.account_settings_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        openOnClick(R.id.settings_edit_account, new Intent(this, AccountEditActivity.class));
        openOnClick(R.id.settings_zippy_cards, new Intent(this, ZippyCardsActivity.class));
        openOnClick(R.id.settings_scan_trouble, new Intent(this, ScanTroubleActivity.class));
        // Terms and privacy share one web view screen, and only their URL and title extras differ.
        openOnClick(R.id.settings_terms, new Intent(this, WebViewActivity.class)
                .putExtra("website", getString(R.string.terms_url))
                .putExtra("title", getString(R.string.terms_of_service)));
        openOnClick(R.id.settings_privacy, new Intent(this, WebViewActivity.class)
                .putExtra("website", getString(R.string.privacy_url))
                .putExtra("title", getString(R.string.privacy)));

        findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    /**
     * The same Intent object, built in onCreate, is started on every click.
     */
    private void openOnClick(int viewId, final Intent intent) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    /**
     * Revokes and wipes the account like MainActivity does on EventUnauthorized, then clears the
     * task down to the landing screen.
     */
    private void logout() {
        ZippyApp.getTracker().send(new HitBuilders.EventBuilder().setCategory("Account").setAction("Logout").setLabel("Settings").build());

        // The API logout runs before the landing screen's task is started.
        ZippyApi.getInstance().logout();
        Intent intent = new Intent(this, LandingActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, this one and its caller
        // included, so only the landing screen remains.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts as back and returns without RESULT_OK.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
