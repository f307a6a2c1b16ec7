package com.elranor.zippyapi;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A class for holding information about a qrcode
 */
public class QRCode {

    /**
     * id - A QR code identifier
     */
    @SerializedName("id")
    public Integer id;

    /**
     * slug - A identifier for the QR code
     */
    @SerializedName("slug")
    public String slug;

    /**
     * status - The status of the QR code
     */
    @SerializedName("status")
    public int status;

    /**
     * Function to compare two qrcodes to see if they deeply equal each other
     * @param qrCode - QRCode to test if matches this
     * @return true if the two QR codes are identical else false
     */
    boolean deepEquals(QRCode qrCode) {
        // The id is not compared, so codes with the same slug and status but different ids count
        // as equal; two null slugs also match.
        return  qrCode != null && TextUtils.equals(slug, qrCode.slug) && status == qrCode.status;
    }
}
