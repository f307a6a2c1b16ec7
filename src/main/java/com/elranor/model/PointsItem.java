/*
 * Groups a Business with a points count, a referral string and a render flag; the constructor
 * assigns all four fields directly without checks.
 */
package com.elranor.model;

import android.support.annotation.NonNull;

import com.elranor.zippyapi.Business;

public class PointsItem{
    public Business business;
    public int points;
    public String referral;
    public Boolean render;
    public PointsItem(@NonNull  Business business, int points, String referral, Boolean render){
        this.business = business;
        this.points = points;
        this.referral = referral;
        this.render = render;
    }
}
