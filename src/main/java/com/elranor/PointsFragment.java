/*
 * Shows the user's points per business in a pull-to-refresh list and lets the user link a loyalty
 * card by scanning or typing its code. Rows come from stored user points joined with a business
 * map loaded from storage. EventBus events for business changes, points changes and sync end
 * rebuild the list or stop the spinner, so the registration in onCreateView must stay paired with
 * the unregistration in onDestroyView. Card linking runs from onActivityResult into
 * linkQRCodeToUser, which posts the code to the API, then pings the user endpoint to store fresh
 * user and business details, with a progress state shown around both calls.
 */
package com.elranor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.elranor.model.PointsItem;
import com.elranor.widget.EmptyRecyclerView;
import com.elranor.widget.ExtendedSwipeRefreshLayout;
import com.elranor.zippyapi.Business;
import com.elranor.zippyapi.PingResponse;
import com.elranor.zippyapi.QRCode;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.UserPoints;
import com.elranor.zippyapi.ZippyApi;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PointsFragment extends Fragment {

    /**
     * Ties the scan activity launched from the empty view to the branch in onActivityResult; both
     * places must use the same value.
     */
    private static final int SCAN_LINKCARD_ACTIVITY_REQUEST_CODE = 105;

    private ExtendedSwipeRefreshLayout mSwipeRefreshLayout;
    private EmptyRecyclerView mRecyclerView;
    private ProgressBar mProgress;
    private ListRecyclerAdapter mAdapter;
    private ViewGroup mEmptyView;

    /**
     * Businesses keyed by business ID, reloaded from storage on view creation and on every
     * business-change event; getPointsItemList reads it, so it must be loaded before that method
     * runs.
     */
    private Map<Integer, Business> mBusinessMap;
    private List<PointsItem> mPointsItems;
    /**
     * Set as a side effect of getPointsItemList. Being static, it outlives this fragment instance
     * and keeps the last value found; it stays null until a matching points entry has been read.
     */
    public static String referral_code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_points, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.activity_main_swipe_refresh_layout);
        mRecyclerView = view.findViewById(R.id.recyclerview);
        mEmptyView = view.findViewById(R.id.empty_layout);

        // Reports that the list can scroll up only when its first child's top is above the list's
        // top edge, so a pull starts a refresh only when the list is at the very top.
        mSwipeRefreshLayout.setOnChildScrollUpListener(new ExtendedSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                return mRecyclerView.getChildAt(0) != null && mRecyclerView.getChildAt(0).getTop() < 0;
            }
        });

        SharedPreferences prefs = AppPrefs.getSharedPreferences();
        // The link prompt in the empty view is wired only while the "card_linked" preference is
        // false; otherwise it is hidden. setEnabledState hides it again after a successful link in
        // this session.
        if (!prefs.getBoolean("card_linked", false)) {
            // Make link_card clickable
            TextView linkTextView = mEmptyView.findViewById(R.id.link_card);
            String link = getString(R.string.link_card);
            SpannableString spannableString = new SpannableString(link);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }
            };
            // The span covers the whole string, from 0 to its length, so all of the text is styled
            // as a link; the scan screen is opened by the click listener set below.
            spannableString.setSpan(clickableSpan, 0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkTextView.setText(spannableString);
            linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ZippyCardScanActivity.class);
                    // The result returns to onActivityResult under
                    // SCAN_LINKCARD_ACTIVITY_REQUEST_CODE.
                    startActivityForResult(intent, SCAN_LINKCARD_ACTIVITY_REQUEST_CODE);
                }
            });
        }
        else {
            mEmptyView.findViewById(R.id.link_card).setVisibility(View.GONE);
        }
        mProgress = view.findViewById(R.id.progress);

        mRecyclerView.setEmptyView(mEmptyView);
        // Tells RecyclerView that adapter changes never change the list's own size, so it can skip
        // re-measuring itself on updates.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Must run before getPointsItemList on the next line, which looks each points entry up in
        // this map.
        mBusinessMap = Business.load(getActivity());
        mAdapter = new ListRecyclerAdapter(getActivity(), getPointsItemList());
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The manual refresh is logged before the update starts; the spinner is stopped
                // later by the EventSyncEnd handler.
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Points")
                        .setAction("Refresh")
                        .setLabel("Manual")
                        .build());
                refreshContent();
            }
        });

        // Events are delivered only between view creation and onDestroyView, so the handlers can
        // rely on the views being present.
        EventBus.getDefault().register(this);

        return view;
    }

    /**
     * Shows the progress bar and hides the empty view while a card-link request is pending;
     * setEnabledState reverses both.
     */
    private void setDisabledState()
    {
        mEmptyView.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the idle state after a link attempt. The "card_linked" check hides the link prompt
     * when the success path has just set that flag.
     */
    private void setEnabledState()
    {
        SharedPreferences prefs = AppPrefs.getSharedPreferences();
        if (prefs.getBoolean("card_linked", false)) {
            mEmptyView.findViewById(R.id.link_card).setVisibility(View.GONE);
        }
        mEmptyView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEvent(ZippyApp.EventBusinessChange event) {
        mBusinessMap = Business.load(getActivity());
        mAdapter.updateList(getPointsItemList());
    }

    @SuppressWarnings("unused")
    public void onEvent(ZippyApp.EventPointsChange event) {
        mAdapter.updateList(getPointsItemList());
    }

    @SuppressWarnings("unused")
    public void onEvent(ZippyApp.EventSyncEnd event) {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Starts a user detail update; results arrive later through the EventBus handlers, not as a
     * return value.
     */
    private void refreshContent(){
        ZippyApp.updateUserDetails();
    }

    /**
     * Builds rows in stored order. An entry is kept only when its business ID is in mBusinessMap,
     * that business has every ENABLED bit set in its status, and render is true. For example, an
     * enabled business with render false is dropped, and so is an entry whose business ID has no
     * map entry.
     */
    private List<PointsItem> getPointsItemList() {

        List<UserPoints> pointsList = User.readUserPoints(getActivity());

        List<PointsItem> pointsItemList = new ArrayList<>();
        for (UserPoints userPoints : pointsList) {
            // The referral code is taken whether or not the entry is later rendered; if several
            // entries match, the last one wins.
            if (userPoints.businessUri.equalsIgnoreCase("</business/1>")){
                referral_code = userPoints.referral;
            }

            Business business = mBusinessMap.get(userPoints.getBusinessID());

            // Masking with ENABLED and comparing to ENABLED requires all of its bits, so other
            // status bits don't affect the result.
            if (business != null && (business.status & Business.ENABLED) == Business.ENABLED && userPoints.render == true){
                Log.e("RENDER_POINT:",userPoints.render);
                pointsItemList.add(new PointsItem(business, userPoints.getBusinessPoints(),userPoints.referral,userPoints.render));
            }
        }

        return pointsItemList;
    }


    /**
     * Looks up a row's child views once, when the row is inflated, so binding a recycled row
     * reuses them.
     */
    public static class ListRowHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView imageView;
        final TextView business;
        final TextView address;
        final TextView points;

        public ListRowHolder(View view) {
            super(view);
            this.mView = view;
            this.imageView = view.findViewById(R.id.img_business);
            this.business = view.findViewById(R.id.subtitle);
            this.address = view.findViewById(R.id.business_address);
            this.points = view.findViewById(R.id.points);
        }
    }

    /**
     * Displays a list of PointsItem that updateList replaces as a whole; a null list counts as
     * zero rows.
     */
    public static class ListRecyclerAdapter extends RecyclerView.Adapter<ListRowHolder> {
        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private int mImageWidth;
        private List<PointsItem> mItemList;
        private Context mContext;

        public ListRecyclerAdapter(Context context, List<PointsItem> pointsList) {
            super();
            mItemList = pointsList;
            mContext = context;
            // 72 dp converted to pixels for the screen density, for example 144 px at a density of
            // 2.0; used as each row's minimum logo width.
            mImageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, context.getResources().getDisplayMetrics());
            // Resolves the theme's selectable item background once, so each new row can take it as
            // its touch-feedback drawable.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;

        }

        /**
         * Swaps the list reference and redraws every row, since individual changes are not
         * tracked.
         */
        public void updateList(List<PointsItem> pointsList) {
            mItemList = pointsList;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ListRowHolder listRowHolder, int position) {
            final PointsItem listItem = mItemList.get(position);
            listRowHolder.imageView.setMinimumWidth(mImageWidth);
            if (listItem.business != null) {
                if (!TextUtils.isEmpty(listItem.business.logo)) {
                    final ImageView imageView = listRowHolder.imageView;
                    String url = listItem.business.getSanitizedLogoUrl();
                    if (!TextUtils.isEmpty(url)) {
                        // Picasso loads the logo asynchronously. On success the pixel at (2, 2) is
                        // sampled and set as the view's background, so the space around a narrower
                        // logo matches its edge color.
                        Picasso.with(imageView.getContext()).load(url).into(imageView, new com.squareup.picasso.Callback.EmptyCallback() {
                            @Override public void onSuccess() {
                                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                int color = bitmap.getPixel(2, 2);
                                imageView.setBackgroundColor(color);
                            }
                        });
                    }
                } else {
                    // With no logo, the image is cleared to transparent and the theme's light
                    // primary color fills the background.
                    ImageView imageView = listRowHolder.imageView;
                    imageView.setImageResource(android.R.color.transparent);
                    imageView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.theme_primary_light));
                }
                // A null name or address is shown as an empty string, which also clears text left
                // from a recycled row.
                listRowHolder.business.setText(listItem.business.name != null ? listItem.business.name : "");
                listRowHolder.address.setText(listItem.business.addressLine1 != null ? listItem.business.addressLine1 : "");
            }
            listRowHolder.points.setText(Integer.toString(listItem.points));
            // A new listener is set on every bind so that the click always opens the business of
            // the row's current item, passed as "business_id".
            listRowHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();
                    Intent intent = new Intent(context, BusinessDetailActivity.class);
                    intent.putExtra("business_id", listItem.business.id);
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list, so no bind is attempted.
            return (null != mItemList ? mItemList.size() : 0);
        }

        @Override
        public ListRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_points, viewGroup, false);
            // Each new row gets the selectable background resolved in the constructor, which gives
            // it touch feedback.
            view.setBackgroundResource(mBackground);
            return new ListRowHolder(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the card-scan request is handled; other request codes and results other than
        // RESULT_OK are ignored.
        if (requestCode == SCAN_LINKCARD_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_NOSCAN is both the value for "could not scan" and the default when the
                // extra is missing; either case leads to manual entry.
                int result = data.getIntExtra("scan_result", ZippyCardScanActivity.RESULT_NOSCAN);
                String qrCodeUrl = data.getStringExtra("scan_card_number");
                String barcodeFormat = data.getStringExtra("scan_card_format");

                // When nothing was scanned, the user types the card number instead. The field is
                // forced to capitals with suggestions off, and the text is linked only when OK is
                // pressed.
                if (result == ZippyCardScanActivity.RESULT_NOSCAN) {

                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Zippy Card")
                            .setAction("Does Not Scan")
                            .build());

                    Log.i("No scan");
                    new MaterialDialog.Builder(getActivity())
                            .title("Link Zippy card to your account")
                            .content("Enter the number of your Zippy QR code")
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                            .input("Card Number", "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                }
                            }).positiveText(android.R.string.ok).negativeText(android.R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    EditText editText = dialog.getInputEditText();
                                    assert editText != null;

                                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Zippy Card")
                                            .setAction("Entered Manually")
                                            .build());

                                    linkQRCodeToUser(editText.getText().toString());
                                }
                            }).show();
                } else {
                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Zippy Card")
                            .setAction("Scanned")
                            .setLabel("Format:" + barcodeFormat)
                            .build());

                    // A format other than QR_CODE is only logged; the value is still passed on,
                    // and linkQRCodeToUser's parsing decides whether it is valid.
                    if (!barcodeFormat.equals("QR_CODE"))
                        Log.e("Unexpected barcode format " + barcodeFormat + ". Expecting zippy QR_CODE");

                    linkQRCodeToUser(qrCodeUrl);
                }
            }
        }
    }

    /**
     * Parses the code; a null parse result leads to an invalid-card dialog. Before calling the
     * API, it compares the parsed slug against the stored QR codes, so a card already on the
     * account gets a toast and no request is sent.
     */
    private void linkQRCodeToUser(String qrCodeUrl) {
        final ZippyQRCode zippyQRCode = ZippyQRCode.createFromZippyQRCodeUrl(qrCodeUrl);
        if (zippyQRCode != null) {
            boolean isAlreadyLinked = false;
            List<QRCode> qrCodes =  User.readQRCodes(getContext(), false);
            for (QRCode qrCode : qrCodes) {
                // TextUtils.equals also treats two null slugs as equal.
                if (TextUtils.equals(qrCode.slug, zippyQRCode.slug)) {
                    isAlreadyLinked = true;
                    break;
                }
            }

            if (!isAlreadyLinked) {
                // Kept in a final local so the failure callback below can include the input in its
                // error description.
                final String qrCodeUrlForErrorLog = qrCodeUrl;

                // The progress state stays on until one of the callbacks below calls
                // setEnabledState.
                setDisabledState();
                ZippyApi.getInstance().linkQRCodeToUser(zippyQRCode.slug, new Callback<Response>() {
                    @Override
                    public void success(Response ignore, Response response) {
                        ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Zippy Card")
                                .setAction("Linked")
                                .build());

                        // Persisting the flag keeps the link prompt hidden when setEnabledState
                        // runs and when the view is created again later.
                        AppPrefs.getSharedPreferences().edit().putBoolean("card_linked", true).apply();

                        // The application context, since the fragment may be detached by now.
                        Toast.makeText(ZippyApp.getAppContext(), "Card " + zippyQRCode.slug + " linked.", Toast.LENGTH_LONG).show();

                        // update user details
                        ZippyApi.getInstance().getApiService().userPing(new Callback<PingResponse>() {
                            @Override
                            public void success(PingResponse userResponse, Response response) {
                                if (userResponse.user != null) {
                                    ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Zippy Card")
                                            .setAction("User Updated")
                                            .build());

                                    userResponse.user.save(ZippyApp.getAppContext());
                                    ZippyApp.updateBusinessDetails(userResponse.user);
                                }
                                // Runs even when the ping returns no user, so the progress state
                                // never stays on after a response.
                                setEnabledState();
                            }
                            @Override
                            public void failure(RetrofitError error) {
                                ZippyApp.sendAPIError(error, null);
                                String msg = RetrofitUtils.getErrorDescription("Error getting user details after linking card.", error);
                                ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder().setDescription(msg).setFatal(false).build());
                                setEnabledState();
                            }
                        });
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        ZippyApp.sendAPIError(error, null);
                        String msg = RetrofitUtils.getErrorDescription("Error linking card: " + qrCodeUrlForErrorLog, error);
                        ZippyApp.getTracker().send(new HitBuilders.ExceptionBuilder().setDescription(msg).setFatal(false).build());

                        // A 400 or 404 status gets a fixed message; any other status, or an error
                        // with no response, uses RetrofitUtils' user-facing description.
                        String message = "";
                        if (error.getResponse() != null && error.getResponse().getStatus() == 400)
                            message = "This card may already be registered to another account";
                        else if (error.getResponse() != null && error.getResponse().getStatus() == 404)
                            message = "There was a problem with the QR code";
                        else
                            message = RetrofitUtils.getUserErrorDescription(error);

                        // Shown only while the fragment is still attached to its activity.
                        if (isAdded()) {
                            new MaterialDialog.Builder(getActivity())
                                    .title("Could not register Zippy card")
                                    .content(message)
                                    .positiveText(android.R.string.ok)
                                    .show();
                        }

                        setEnabledState();
                    }
                });
            }
            else {
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Zippy Card")
                        .setAction("Card Already Linked")
                        .build());
                // Reached only when the slug matched a stored code, so no request was made and the
                // progress state was never shown.
                Toast.makeText(getActivity(), "This card is already linked to your account.", Toast.LENGTH_LONG).show();
            }
        } else {
            // A null input is logged with an empty label.
            ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Zippy Card")
                    .setAction("Invalid Code")
                    .setLabel((qrCodeUrl == null) ? "" : qrCodeUrl)
                    .build());
            new MaterialDialog.Builder(getActivity())
                    .title("Card is not valid")
                    .content("Invalid QR code.")
                    .positiveText(android.R.string.ok)
                    .show();
        }
    }

}
