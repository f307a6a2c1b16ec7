package com.elranor;

import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

/**
 * Checks card numbers against their barcode symbology, named as ZXing's BarcodeFormat.
 */
public final class Barcode {

    private Barcode() {
    }

    /**
     * True when ZXing can encode the number in the format: the digits, length, character set and
     * check digit fit. An unknown format, or one ZXing can't write, is not valid.
     */
    public static boolean isBarcodeValid(String number, String format) {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(format)) {
            return false;
        }
        try {
            new MultiFormatWriter().encode(number, BarcodeFormat.valueOf(format), 0, 0);
            return true;
        } catch (WriterException | IllegalArgumentException e) {
            return false;
        }
    }
}
