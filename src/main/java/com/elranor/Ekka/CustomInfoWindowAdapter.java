package com.elranor.Ekka;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.elranor.R;
import com.elranor.zippyapi.ZippyApi;

/**
 * Supplies the contents of marker info windows. getInfoWindow returns null, so the default frame
 * is kept and only getInfoContents fills it.
 */
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter  {

    Activity activity;
    CustomInfoWindowAdapter(Activity activity){
        this.activity=activity;
    }
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        View v = activity.getLayoutInflater().inflate(R.layout.info_window_map,null);
        TextView tvTitle = v.findViewById(R.id.txt_info_window_title);
        TextView tvDesc = v.findViewById(R.id.txt_info_window_desc);
        tvTitle.setText(marker.getTitle());
        // Snippet is expected as "description-imageUrl"
        String[] s = marker.getSnippet() != null ? marker.getSnippet().split("-") : new String[]{""};
        tvDesc.setText(s[0]);
        ImageView img_info_window = v.findViewById(R.id.img_info_window);
        // An image is loaded only when the snippet contains a "-". The map draws the window once,
        // as a picture, so an image that arrives after this returns has it drawn again; by then
        // Picasso's memory cache holds it and sets it before into() returns.
        if (s.length > 1) {
            final boolean[] returned = new boolean[1];
            Picasso.with(activity).load(ZippyApi.addBaseUrlScheme(s[1])).into(img_info_window, new Callback.EmptyCallback() {
                @Override
                public void onSuccess() {
                    if (returned[0] && marker.isInfoWindowShown()) {
                        marker.showInfoWindow();
                    }
                }
            });
            returned[0] = true;
        }
        return v;
    }
}
