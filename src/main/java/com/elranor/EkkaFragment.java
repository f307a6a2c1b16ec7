package com.elranor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elranor.Ekka.EkkaMapView;
import com.elranor.Ekka.EkkaRewardView;
import com.elranor.Ekka.NavigationHelper;
import com.elranor.Ekka.NavigationHelper.EKKA_FRAGMENTS;
import com.elranor.model.LoyaltyCard;
import com.elranor.storesDB.Store;
import com.elranor.storesDB.StoresDB;

import de.greenrobot.event.EventBus;

/**
 * The Ekka section: tabs for the user's Ekka ticket, the rewards list and the map. The chosen page
 * is kept in NavigationHelper.ekkaFragments and its value is the tab position (NONE opens "Your
 * Ekka"). The ticket is the loyalty card of store "ekka" that the cards grid hides.
 */
public class EkkaFragment extends Fragment {

    private static final int REQUEST_SCAN_TICKET = 201;
    /** Pages by tab position. */
    private static final EKKA_FRAGMENTS[] PAGES = {EKKA_FRAGMENTS.YOUREKKA, EKKA_FRAGMENTS.REWARDS, EKKA_FRAGMENTS.MAP};

    private View mYourEkkaPanel;
    private TextView mTicketNumber;
    private TextView mTicketType;
    private Button mAddTicketButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekka, container, false);
        mYourEkkaPanel = view.findViewById(R.id.your_ekka_panel);
        mTicketNumber = view.findViewById(R.id.txt_ekka_ticket_number);
        mTicketType = view.findViewById(R.id.txt_ekka_ticket_type);
        mAddTicketButton = view.findViewById(R.id.btn_add_ekka_ticket);

        mAddTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanTicket();
            }
        });
        view.findViewById(R.id.btn_ekka_whats_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.openWhatsOn(getActivity());
            }
        });
        view.findViewById(R.id.btn_ekka_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.openHelp(getActivity());
            }
        });

        // Tabs are added before the listener, so only showPage below opens the first page.
        TabLayout tabs = view.findViewById(R.id.ekka_tabs);
        int current = NavigationHelper.ekkaFragments.getValue();
        int[] titles = {R.string.ekka_tab_your_ekka, R.string.ekka_tab_rewards, R.string.ekka_tab_map};
        for (int i = 0; i < titles.length; i++) {
            tabs.addTab(tabs.newTab().setText(titles[i]), i == current);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(PAGES[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showPage(PAGES[current]);

        // Paired with unregister in onDestroyView.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ticket may have been saved by LoyaltyCardEditActivity meanwhile.
        showTicket();
    }

    @SuppressWarnings("unused")
    public void onEvent(ZippyApp.EventCardsChange event) {
        showTicket();
    }

    /**
     * "Your Ekka" is a panel of this fragment; the rewards and the map are child fragments, made
     * anew on each selection.
     */
    private void showPage(EKKA_FRAGMENTS page) {
        NavigationHelper.ekkaFragments = page;
        Fragment child = page == EKKA_FRAGMENTS.REWARDS ? new EkkaRewardView()
                : page == EKKA_FRAGMENTS.MAP ? new EkkaMapView() : null;
        mYourEkkaPanel.setVisibility(child == null ? View.VISIBLE : View.GONE);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment shown = getChildFragmentManager().findFragmentById(R.id.ekka_container);
        if (child != null) {
            ft.replace(R.id.ekka_container, child);
        } else if (shown != null) {
            ft.remove(shown);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows the number (and ticket type, if the server sent one) of the stored "ekka" card, or the
     * button to add one.
     */
    private void showTicket() {
        LoyaltyCard ticket = null;
        for (LoyaltyCard card : LoyaltyCard.load(getActivity())) {
            if ("ekka".equalsIgnoreCase(card.storeName)) {
                ticket = card;
                break;
            }
        }
        mTicketNumber.setText(ticket != null ? ticket.cardNumber : getString(R.string.ekka_ticket_none));
        boolean hasType = ticket != null && !TextUtils.isEmpty(ticket.TicketType);
        mTicketType.setText(hasType ? getString(R.string.ekka_ticket_type, ticket.TicketType) : "");
        mTicketType.setVisibility(hasType ? View.VISIBLE : View.GONE);
        mAddTicketButton.setVisibility(ticket == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Scans the ticket with the "ekka" store of the stores DB (a plain "Ekka" store if the DB has
     * none). The intent is the one LoyaltyCardScanActivity.launchForResult builds, but started from
     * this fragment so that the result comes back here.
     */
    private void scanTicket() {
        Store store = StoresDB.getInstance(getActivity()).getFirstMatchingStore("ekka");
        if (store == null) {
            store = new Store(0, "Ekka", null, null, null, false, 0);
        }
        Intent intent = new Intent(getActivity(), LoyaltyCardScanActivity.class);
        intent.putExtra(LoyaltyCardScanActivity.EXTRA_STORE_ITEM, store);
        startActivityForResult(intent, REQUEST_SCAN_TICKET);
    }

    /**
     * A scanned ticket goes to LoyaltyCardEditActivity, which submits an "ekka" card by itself:
     * it adds the card to the account (PUT /cards) and stores it locally.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN_TICKET && resultCode == Activity.RESULT_OK
                && data.getIntExtra(LoyaltyCardScanActivity.EXTRA_SCAN_RESULT, 0) == LoyaltyCardScanActivity.RESULT_SCANNED) {
            LoyaltyCard card = new LoyaltyCard((Store) data.getSerializableExtra(LoyaltyCardScanActivity.EXTRA_STORE_ITEM));
            card.cardNumber = data.getStringExtra(LoyaltyCardScanActivity.EXTRA_SCAN_CARD_NUMBER);
            LoyaltyCardEditActivity.launch(getActivity(), null, card, data.getStringExtra(LoyaltyCardScanActivity.EXTRA_SCAN_CARD_FORMAT));
        }
    }
}
