package com.elranor.zippyapi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The business configuration
 */
public class BusinessConfig implements Serializable {

    /**
     * The maximum number of checkins
     */
    @SerializedName("checkin_max")
    public int checkinMax;

    /**
     * The interval between the maximum checkins
     */
    @SerializedName("checkin_max_interval")
    public String checkinMaxInterval;

    /**
     * The total number of points to be awarded after checking in
     */
    @SerializedName("checkin_points")
    public int checkinPoints;

    /**
     * The type of QR code to display
     */
    @SerializedName("display_qrcode")
    public int displayQRCode;

    /**
     * The interval between checkins
     */
    @SerializedName("checkin_interval")
    public String checkinInterval;

    /**
     * The number of points to be added to the referer
     */
    @SerializedName("referer_award")
    public int referer_award;

    /**
     * Should referrals be allowed
     */
    @SerializedName("feature_refer")
    public boolean feature_refer;
}
