/*
 * Feeds a RecyclerView with a list of accounts. The list can be preceded by a header row for the
 * default shared account and followed by a loading footer row. getItemViewType picks the row kind
 * for a position, getAccount removes the header offset to reach the list index, and getItemCount
 * adds one row for each enabled extra. Each setter changes state and then posts
 * notifyDataSetChanged through a Handler, so the refresh runs after the current message finishes.
 * Binding an account row past the midpoint fires the near-end scroll listener. Row taps go through
 * the single-click checker before the selected listener is called.
 */
package com.brarorex.android.account;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.devbrackets.android.recyclerext.widget.FastScroll;
import com.brarorex.android.R;
import com.brarorex.android.account.list.OnScrolledNearEndListener;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.SingleClickChecker;
import com.brarorex.device.account.SharedAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroll.FastScrollPopupCallbacks {
    /**
     * Header rows use the same AccountViewHolder and layout as normal rows, because
     * onCreateViewHolder only treats the footer type differently.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_FOOTER = 1;

    private final SingleClickChecker singleClickChecker;
    private final OnAccountSelectedListener selectedListener;
    private final OnScrolledNearEndListener scrollListener;

    private boolean showingLoadingFooter;
    private boolean showingDefaultAccountHeader;
    private List<Account> accounts = new ArrayList<>();
    private int scrollNotifyPosition;
    /**
     * Stays null when the constructor gets no default account, and setDefaultAccountHeaderEnabled
     * then never turns the header on.
     */
    private Account defaultSharedAccount;

    public AccountRecyclerViewAdapter(OnAccountSelectedListener selectedListener,
                                      OnScrolledNearEndListener scrollListener,
                                      SingleClickChecker singleClickChecker,
                                      SharedAccount defaultSharedAccount) {
        if (defaultSharedAccount != null)
            this.defaultSharedAccount = new Account(defaultSharedAccount);
        this.selectedListener = selectedListener;
        this.scrollListener = scrollListener;
        this.singleClickChecker = singleClickChecker;
    }

    public void setLoadingFooterEnabled(boolean enabled) {
        this.showingLoadingFooter = enabled;
        safeNotifyDataSetChanged();
    }

    public void setDefaultAccountHeaderEnabled(boolean enabled) {
        // The header shows only when it is requested and a default account exists, so a null
        // default never reaches onBindViewHolder as a header.
        this.showingDefaultAccountHeader = enabled && defaultSharedAccount != null;
        safeNotifyDataSetChanged();
    }

    /**
     * Keeps the given list itself rather than a copy, and a null list throws at size() below.
     */
    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
        // Binding an item past this position tells the scroll listener
        // that the end of the list is near.
        int accountsCount = accounts.size();
        // For example, 7 accounts give half = 3 and a threshold of 4, so binding adapter position
        // 5 or later fires the listener; the threshold is compared with adapter positions, which
        // include the header offset.
        int half = accountsCount / 2;
        this.scrollNotifyPosition = accountsCount - half;

        safeNotifyDataSetChanged();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. Each call posts its own refresh, so calling several setters in a row gives several
     * refreshes.
     */
    private void safeNotifyDataSetChanged() {
        Handler handler = new Handler();
        Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        handler.post(notifyTask);
    }

    @Override
    public int getItemViewType(int position) {
        int itemType = TYPE_NORMAL;

        if (showingDefaultAccountHeader && position == 0) {
            itemType = TYPE_HEADER;
        } else if (showingLoadingFooter) {
            int footerPos = accounts.size();
            if (showingDefaultAccountHeader) footerPos++;

            if (position == footerPos) {
                itemType = TYPE_FOOTER;
            }
        }

        return itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_FOOTER) {
            View fotterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading_footer, parent, false);
            holder = new FooterViewHolder(fotterView);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sharedaccount, parent, false);
            holder = new AccountViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);

        // Footer holders are left as inflated and get no binding.
        if (viewHolder instanceof AccountViewHolder) {
            final AccountViewHolder holder = (AccountViewHolder) viewHolder;
            if (type == TYPE_HEADER) {
                holder.account = defaultSharedAccount;
            } else {
                holder.account = getAccount(position);
            }

            // A null account returns early, so the holder keeps the text and click listener from
            // its previous binding.
            if (holder.account == null)
                return;

            holder.nameView.setText(holder.account.getName());

            // This fires on every bind past the threshold, so scrolling through the tail calls it
            // many times. With an empty list the threshold is 0 and position 0 never passes it.
            if (scrollListener != null && position > scrollNotifyPosition)
                scrollListener.onScrolledNearEnd();

            // The listener reads holder.account when the click happens, so it reports whichever
            // account the recycled holder holds at that moment.
            holder.view.setOnClickListener(new OnViewSingleClickListener(singleClickChecker) {
                @Override
                public void onViewSingleClick(View v) {
                    if (selectedListener != null)
                        selectedListener.onAccountSelected(holder.account);
                }
            });

            holder.view.setEnabled(holder.account.isEnabled());
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, even when the header or footer is enabled.
        int count = 0;
        if (accounts != null) {
            count = accounts.size();

            if (showingLoadingFooter)
                count++;

            if (showingDefaultAccountHeader)
                count++;
        }

        return count;
    }

    @Override
    public String getFastScrollPopupText(int position) {
        int type = getItemViewType(position);

        if (type == TYPE_FOOTER)
            return ""; // hide while loading

        Account item;
        if (showingDefaultAccountHeader && position == 0) {
            item = defaultSharedAccount;
        } else {
            // Footer positions have already returned, so getAccount only gets positions inside the
            // list here.
            item = getAccount(position);
        }

        if (item == null) {
            return "";
        } else if (!TextUtils.isEmpty(item.getName())) {
            // Uses the upper-cased first character of the name; for example, "alice" gives "A".
            return item.getName().substring(0, 1).toUpperCase();
        } else {
            return "";
        }
    }

    private class AccountViewHolder extends RecyclerView.ViewHolder {
        public Account account;
        public final View view;
        final TextView nameView;

        AccountViewHolder(View view) {
            super(view);
            this.view = view;
            nameView = (TextView) view.findViewById(R.id.name);
        }
    }

    /**
     * Turns an adapter position into a list index by removing the header row. It returns null only
     * for a negative result, which happens at position 0 when there is no header.
     */
    private Account getAccount(int viewPosition) {
        int position = viewPosition;
        if (showingDefaultAccountHeader)
            position--;
        return position >= 0 ? accounts.get(position) : null;
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
