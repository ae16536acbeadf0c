/*
 * Shows fax contacts in a RecyclerView, with an optional loading row after the last contact and a
 * first-letter popup for fast scrolling. The owner replaces the list through setContacts and
 * toggles the loading row through setLoadingFooterEnabled. Both store state and post a full
 * refresh. Binding a contact row past the midpoint of the current list calls the near-end
 * listener. Tapping a row passes that row's contact to the selection listener, filtered by the
 * shared single-click checker.
 */
package com.brarorex.android.scan.phonebook;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.devbrackets.android.recyclerext.widget.FastScroll;
import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.SingleClickChecker;
import com.brarorex.android.view.SingleClickViewAdapter;
import com.brarorex.device.init.ApplicationLocale;
import com.brarorex.device.scan.ScanFaxContact;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class ScanPhoneBookViewAdapter extends SingleClickViewAdapter<RecyclerView.ViewHolder>
        implements FastScroll.FastScrollPopupCallbacks {

    /**
     * View types returned by getItemViewType; the footer type is used only for the one extra
     * position just past the last contact.
     */
    private final static int TYPE_NORMAL = 0;
    private final static int TYPE_FOOTER = 1;

    /**
     * Replaced as a whole by setContacts; positions 0 to size-1 map directly to its entries.
     */
    private List<ScanFaxContact> contacts;
    private final OnContactSelectedListener selectedListener;
    private final OnScrolledNearEndListener scrollListener;
    /**
     * When true, getItemCount reports one more than the contact count, and the position equal to
     * that count becomes the loading footer.
     */
    private boolean showingLoadingFooter;
    /**
     * Bind positions above this index trigger the near-end listener; recomputed from each new list
     * in setContacts.
     */
    private int scrollNotifyPosition;

    public ScanPhoneBookViewAdapter(OnContactSelectedListener selectedListener, OnScrolledNearEndListener listener, SingleClickChecker singleClickChecker) {
        super(singleClickChecker);
        this.contacts = new ArrayList<>();
        this.selectedListener = selectedListener;
        scrollListener = listener;
    }

    public void setLoadingFooterEnabled(boolean showFooter) {
        showingLoadingFooter = showFooter;
        safeNotifyDataSetChanged();
    }

    public void setContacts(@Nonnull final List<ScanFaxContact> results) {
        contacts = results;
        int size = results.size();
        // Rounds the midpoint up: 9 contacts give 9 - 4 = 5, so binding position 6 or later fires
        // the listener; 10 contacts also give 5.
        scrollNotifyPosition = size - size / 2; // about half distance from end
        safeNotifyDataSetChanged();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the refresh runs later from that
     * thread's queue instead of inside the current call; callers must be on a thread with a
     * Looper, such as the main thread.
     */
    private void safeNotifyDataSetChanged() {
        new Handler().post(this::notifyDataSetChanged);
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 contacts and the footer shown, position 10 is the footer and positions 0 to 9
        // are contacts.
        if (showingLoadingFooter && position == contacts.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    @Nonnull
    public RecyclerView.ViewHolder onCreateViewHolder(@Nonnull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_loading_footer, parent, false);
            return new FooterViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_phonebook, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@Nonnull final RecyclerView.ViewHolder viewHolder, int position) {
        // Footer rows have no contact to bind.
        if (!(viewHolder instanceof ContactViewHolder)) {
            return;
        }

        final ContactViewHolder contactHolder = (ContactViewHolder) viewHolder;
        contactHolder.contact = getContact(position);

        if (contactHolder.contact == null) {
            return;
        }

        contactHolder.nameView.setText(contactHolder.contact.getName());
        contactHolder.faxNumView.setText(contactHolder.contact.getFaxNumber());
        contactHolder.companyView.setText(contactHolder.contact.getCompany());
        contactHolder.personalOrSharedView.setText(viewHolder.itemView.getContext().getString(
                contactHolder.contact.isShared() ?
                        R.string.sharedFaxContact : R.string.personalFaxContact));
        Drawable chevron = viewHolder.itemView.getResources().getDrawable(
                R.drawable.chevron_icon);
        contactHolder.personalOrSharedView.setCompoundDrawablesWithIntrinsicBounds(null, null, chevron, null);

        // Fires on every bind past the threshold, so one list can call the listener many times
        // while scrolling, and the listener must tolerate repeated calls.
        if (scrollListener != null && position > scrollNotifyPosition) { // over halfway through
            scrollListener.onScrolledNearEnd();
        }
        // The listener reads contactHolder.contact at tap time, so after the holder is rebound it
        // reports the contact bound most recently, not the one from this bind.
        contactHolder.view.setOnClickListener(
                new OnViewSingleClickListener(this.getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View view) {
                if (selectedListener != null) {
                    selectedListener.onContactSelected(contactHolder.contact);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (contacts == null){
            return 0;
        }

        int count = contacts.size();
        if (showingLoadingFooter) {
            ++count;
        }
        return count;
    }

    @Override
    @Nonnull
    public String getFastScrollPopupText(int position) {
        // The footer position has no contact, and getContact would read past the end of the list.
        if (getItemViewType(position) == TYPE_FOOTER) {
            return "";
        }

        ScanFaxContact contact = getContact(position);
        if (contact == null) {
            return "";
        } else if (!TextUtils.isEmpty(contact.getName())) {
            // Takes the first character of the name, uppercased with the app locale, so "bob"
            // gives "B"; a null contact or an empty name gives an empty popup.
            return contact.getName().substring(0,1).
                    toUpperCase(ApplicationLocale.getInstance().getLocale());
        } else {
            return "";
        }
    }

    /**
     * A negative position gives null; any other position is read straight from the list.
     */
    private ScanFaxContact getContact(int position) {
        if (position >= 0) {
            return contacts.get(position);
        }

        return null;
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the row's text views and the contact last bound, which the click listener reads.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView faxNumView;
        final TextView companyView;
        final TextView personalOrSharedView;
        public final View view;
        public ScanFaxContact contact;

        ContactViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            nameView = (TextView) itemView.findViewById(R.id.name);
            faxNumView = (TextView) itemView.findViewById(R.id.faxNum);
            companyView = (TextView) itemView.findViewById(R.id.company);
            personalOrSharedView = (TextView) itemView.findViewById(R.id.personalOrShared);
        }
    }
}
