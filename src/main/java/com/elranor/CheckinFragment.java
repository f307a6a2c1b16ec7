/*
 * Shows the user's check-in QR code and keeps the screen at full brightness while that code is on
 * screen. The code is drawn when the view is created and again for each QR-code-change event from
 * the default EventBus, and an unchanged string is not drawn again. Brightness is raised once the
 * fragment is both resumed and visible, whichever of onResume or setUserVisibleHint comes second.
 * It is put back on pause or on hide through changeBrightness, whose saved fields carry the user's
 * settings between the two calls.
 */
package com.elranor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elranor.zippyapi.User;

import de.greenrobot.event.EventBus;

public class CheckinFragment extends Fragment {
	
	/**
	 * Last string drawn into the image, so the same value is not drawn twice; it is cleared on
	 * error so the next valid value is drawn again.
	 */
	private String 		mQRCodeString;
	/**
	 * Set on the first brightening; setUserVisibleHint restores on hide only after that, so a
	 * false hint before any showing leaves the settings alone.
	 */
	private boolean 	mHasBeenVisible;

	private TextView 	mErrorText;
	private ImageView   mQRCodeImage;
	/**
	 * Mode and level read just before forcing full brightness, with -1 meaning nothing is saved; a
	 * restore resets both to -1.
	 */
	private int 		mUserBrigtnessMode = -1;
	private int 		mUserBrigtness = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_checkin, parent, false);
		
		mQRCodeImage = v.findViewById(R.id.image);
		mErrorText = v.findViewById(R.id.errorText);
		
		Button referFriendBtn = v.findViewById(R.id.referFriendBtn);
		referFriendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getActivity(), ReferFriendActivity.class);
		    	myIntent.putExtra("refer_url", User.readBusinessReferral(getActivity(), 1));
		    	startActivity(myIntent);
		    }
		});
		
		// Registering after the first draw means later changes come through onEvent; onDestroyView
		// unregisters, so no event reaches a destroyed view.
		updateQRCode(ZippyQRCode.createQRCodeUrl(User.readQRCode(getActivity())));
		EventBus.getDefault().register(this);
		
		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// A pager page can get its hint before or after onResume, so brightening waits here until
		// resumed, and onResume covers the other order.
		if (isVisibleToUser && isResumed()) {
			changeBrightness(false);
			
			if (!mHasBeenVisible) {
				mHasBeenVisible = true;
			}
		} else if (mHasBeenVisible) {
			changeBrightness(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (getUserVisibleHint()) {
			changeBrightness(false);
			
			if (!mHasBeenVisible) {
				mHasBeenVisible = true;
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (getUserVisibleHint()) {
			changeBrightness(true);
		}
	}

    private void updateQRCode(@NonNull String qrcode) {
    	// An empty result, or exactly the fixed value compared here, counts as a failed code: the
    	// error text replaces the image and the failure is reported.
    	if (TextUtils.isEmpty(qrcode) || qrcode.equals("ZIP.AC/")) {
    		mErrorText.setVisibility(View.VISIBLE);
    		mQRCodeImage.setVisibility(View.GONE);
    		mQRCodeString = null;
    		
    		ZippyApp.sendAPIError(null, "QR Code Failed to Generate");
    		return;
    	}
    	
        if (qrcode.equals(mQRCodeString)) {
            return;
        }
            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();

            int WHITE = 0x00FFFFFF;
            int BLACK = 0xFF000000;
            // The side is 90% of the screen width, e.g. 972 pixels on a 1080-pixel display; WHITE
            // has alpha 0 and so is fully transparent, while BLACK is opaque.
            Bitmap qrcodeBitmap = QRCodeEncode.encodeAsBitmap(qrcode, (int) (dm.widthPixels * 0.9), WHITE, BLACK);
            mQRCodeImage.setImageBitmap(qrcodeBitmap);
            mQRCodeImage.setVisibility(View.VISIBLE);
            mQRCodeString = qrcode;
            mErrorText.setVisibility(View.GONE);
    }
    
    public void changeBrightness(boolean userSettings) {
		Context context = getActivity();
		// Any exception while reading or writing the settings is caught and ignored.
		try {
			int currentBrightnessMode = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			int currentBrightness = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);

			if (userSettings) { 
				// Restores only if the screen is still manual at 255, the state this method set;
				// anything else means the user changed it, so the saved values are just dropped.
				// Example: saved automatic and 120, now manual and 255, so the mode goes back to
				// automatic and the level to 120.
				if (currentBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL && currentBrightness == 255) {
					if (mUserBrigtnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
							|| mUserBrigtnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS_MODE, mUserBrigtnessMode);
					}

					// Only a saved level from 1 to 255 is written back, so the -1 sentinel is
					// never written.
					if (mUserBrigtness > 0 && mUserBrigtness <= 255) {
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS, mUserBrigtness);
					}

					mUserBrigtnessMode = -1;
					mUserBrigtness = -1;
				} else {
					// Dont change back to previous settings if the user has changed anything
					// since we set to full brightness.
					mUserBrigtnessMode = -1;
					mUserBrigtness = -1;
				}
			} else { 
				mUserBrigtnessMode = currentBrightnessMode;
				mUserBrigtness = currentBrightness;

				if (currentBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					Settings.System.putInt(context.getContentResolver(), 
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				}
				if (currentBrightness < 255) {
					Settings.System.putInt(context.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, 255);
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
        EventBus.getDefault().unregister(this);
	}
	
	/**
	 * EventBus calls this by its method name for each EventQRCodeChange posted while registered.
	 */
	public void onEvent(ZippyApp.EventQRCodeChange event) {
    	updateQRCode(ZippyQRCode.createQRCodeUrl(User.readQRCode(getActivity())));
    }
}
