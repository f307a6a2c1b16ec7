/*
 * Converts text into a QR bitmap, and converts any ZXing BitMatrix into a two-colour bitmap.
 * toBitmap is the shared last step, and LoyaltyCardDetailActivity also uses it for other barcode
 * formats.
 */
package com.elranor;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws a QR code with ZXing.
 */
public final class QRCodeEncode {

    private QRCodeEncode() {
    }

    /**
     * A square bitmap of sizePx with dark modules in darkColor on lightColor, or null when the
     * contents can't be encoded.
     */
    public static Bitmap encodeAsBitmap(String contents, int sizePx, int lightColor, int darkColor) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, sizePx, sizePx);
            return toBitmap(matrix, lightColor, darkColor);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(e);
            return null;
        }
    }

    static Bitmap toBitmap(BitMatrix matrix, int lightColor, int darkColor) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels are stored row by row: cell (x, y) lands at index y * width + x. In a 3-wide
        // matrix, (2, 1) lands at 5.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? darkColor : lightColor;
            }
        }
        // ARGB_8888 keeps the exact colours passed in, alpha included.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
