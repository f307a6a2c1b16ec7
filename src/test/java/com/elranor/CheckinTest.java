/*
 * Checks the check-in screen that MainActivity opens on. The first test decodes the QR bitmap the
 * screen draws, then follows the system brightness settings through setup and pause. The second
 * removes the stored codes so the error text shows, then starts a sync by hand and waits for the
 * image to replace the error. Both tests sign in first through ApiTest.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.elranor.zippyapi.User;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest extends ApiTest {

    @Test
    public void startTabShowsTheUsersCodeAtFullBrightnessAndRestoresIt() throws Exception {
        signIn();
        ContentResolver settings = ZippyApp.getContext().getContentResolver();
        // Automatic mode and a brightness of 100 are written before setup, so the checks after
        // pause can tell the restored values from the manual 255 the screen sets while the code is
        // shown.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Bitmap code = ((BitmapDrawable) ((ImageView) main.get().findViewById(R.id.image)).getDrawable()).getBitmap();
        int size = code.getWidth();
        // The bitmap is 90% of the display width, truncated to an int; for example, a
        // 320-pixel-wide display gives 288.
        assertEquals((int) (main.get().getResources().getDisplayMetrics().widthPixels * 0.9), size);
        // The corner pixel is white with zero alpha, so the margin around the code is transparent
        // rather than opaque white.
        assertEquals(0x00FFFFFF, code.getPixel(0, 0));
        // getPixels fills the array row by row with a stride of size, which is the layout
        // RGBLuminanceSource reads for a size-by-size image.
        int[] pixels = new int[size * size];
        code.getPixels(pixels, 0, size, 0, 0, size, size);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(size, size, pixels)))).getText();
        assertEquals("ZIP.AC/01U0001001", text);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(255, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));

        // Pausing is what hands the settings back, and the values checked next are the ones
        // written before setup.
        main.pause();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void withoutACodeItShowsTheErrorUntilTheSyncBringsOne() {
        signIn();
        // commit writes synchronously, so the activity built two lines down already finds no
        // stored code.
        ZippyApp.getContext().getSharedPreferences(User.PREFS_NAME, 0).edit().remove(User.PREF_USER_QRCODES).commit();
        ZippyApp.resetRefreshTimer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.errorText).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.image).getVisibility());

        // The sync is started here rather than by the activity; waitFor polls until the fetched
        // code makes the image visible.
        ZippyApp.updateUserDetails();
        waitFor(() -> main.findViewById(R.id.image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.errorText).getVisibility());
    }
}
