/*
 * Receives an image from Picasso and installs it, scaled, as the icon of one Google Maps marker;
 * equality and hashing follow the wrapped marker.
 */
package com.elranor.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoMarker implements Target {

    Marker mMarker;

    public PicassoMarker(Marker marker) {
        mMarker = marker;
    }

    @Override
    public int hashCode() {
        // Delegates to the marker so two wrappers around one marker hash alike, matching equals
        // below.
        return mMarker.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof PicassoMarker) {
            Marker marker = ((PicassoMarker) o).mMarker;
            return mMarker.equals(marker);
        } else {
            return false;
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // The fixed 150 by 150 pixel output ignores the source aspect ratio; false turns off
        // filtering while scaling.
        Bitmap bigMarker = Bitmap.createScaledBitmap(bitmap, 150, 150, false);
        mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bigMarker));
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
