/*
 * Shows a refer-a-friend screen whose button shares a referral link through the system share
 * chooser, but only once the user's phone is verified. The referral path arrives in the
 * "refer_url" intent extra and has known host prefixes removed before it is appended to the shared
 * text. Users without a verified phone are sent to MobileVerify instead.
 */
package com.elranor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.elranor.zippyapi.User;

public class ReferFriendActivity extends BaseActivity {

    /**
     * Sent with the MobileVerify launch so a returned result can be told apart from other
     * requests.
     */
    private static final int MOBILE_VERIFY_REQUEST_CODE = 1;
    private String refer_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refer_friend);

        refer_url = getIntent().getStringExtra("refer_url");

        // Prefixes are removed only when the extra is present and nonempty. replaceAll treats each
        // pattern as a case-sensitive regular expression, so only the upper-case forms shown are
        // removed.
        if (refer_url != null && !refer_url.isEmpty()) {
            refer_url = refer_url.replaceAll("LINK.LOYALTY.EXAMPLE/", "")
                    .replaceAll("HTTP://QR.LOYALTY.EXAMPLE/", "");

        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //ActionBar Title Change
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.refer_friend_title);

        // enable ActionBar app icon to behave as action to go to previous activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button shareLinkBtn = findViewById(R.id.shareLinkBtn);
        shareLinkBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                // Sharing needs the verified flags to have the VERIFIED_PHONE bit
                                                // set; otherwise the user is sent to verify their
                                                // phone first.
                                                if ((User.readVerified(getApplicationContext()) & User.VERIFIED_PHONE) == User.VERIFIED_PHONE) {
                                                    // ACTION_SEND with a plain-text type, wrapped in
                                                    // createChooser, so the user picks the target app
                                                    // each time.
                                                    Intent sharingIntent = new Intent();
                                                    sharingIntent.setAction(Intent.ACTION_SEND);
                                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Get 2000 Zippy Points Today");
                                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "If you sign up with Zippy today you'll receive 2000 Zippy points, \nhttps://my.loyalty.example/referral/" + refer_url);
                                                    sharingIntent.setType("text/plain");
                                                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                                } else {
                                                    Intent i = new Intent(ReferFriendActivity.this, MobileVerify.class);
                                                    startActivityForResult(i, MOBILE_VERIFY_REQUEST_CODE);
                                                }
                                            }
                                        }
        );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves like Back and returns to whatever screen opened this one;
        // other items go to the base class.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
