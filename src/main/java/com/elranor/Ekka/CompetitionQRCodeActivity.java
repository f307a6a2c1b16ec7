package com.elranor.Ekka;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.elranor.BaseActivity;
import com.elranor.QRCodeEncode;
import com.elranor.R;
import com.elranor.ZippyQRCode;
import com.elranor.zippyapi.User;

/**
 * Shows the user's Zippy QR code for the venue to scan, which enters the user in the competition.
 * It is drawn as CheckinFragment draws it. The caller passes no extras, so the competition itself
 * is not named here.
 */
public class CompetitionQRCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_competition_qrcode);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ekka_competition_qr_title);

        ImageView qrImage = findViewById(R.id.img_competition_qr);
        String qrcode = ZippyQRCode.createQRCodeUrl(User.readQRCode(this));
        // A bare prefix means the account has no code: show the error text instead.
        if (qrcode.equals("ZIP.AC/")) {
            qrImage.setVisibility(View.GONE);
            findViewById(R.id.txt_competition_qr_error).setVisibility(View.VISIBLE);
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Bitmap bitmap = QRCodeEncode.encodeAsBitmap(qrcode, (int) (dm.widthPixels * 0.9), 0x00FFFFFF, 0xFF000000);
        qrImage.setImageBitmap(bitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
