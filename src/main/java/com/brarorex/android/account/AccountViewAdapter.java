/*
 * Feeds a RecyclerView with shared account rows and, while loading is on, one extra footer row
 * after the last account. Binding a row past the middle of the list tells the scroll listener that
 * the end is near, so the caller can load more. Tapping a row reports its account to the selection
 * listener, guarded by the single-click checker. Every data change is announced through a posted
 * notifyDataSetChanged, and the first letter of an account name serves as the fast-scroll popup
 * text.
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
import com.brarorex.android.view.SingleClickViewAdapter;
import com.brarorex.device.init.ApplicationLocale;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Adapter to handle displaying and selecting shared accounts
 */
public class AccountViewAdapter extends SingleClickViewAdapter<RecyclerView.ViewHolder> implements FastScroll.FastScrollPopupCallbacks
{
   private static final int TYPE_NORMAL = 0;
   private static final int TYPE_FOOTER = 1;

   private final OnAccountSelectedListener selectedListener;
   private final OnScrolledNearEndListener scrollListener;

   private List<Account> accounts = new ArrayList<>();
   /**
    * Positions above this index trigger onScrolledNearEnd when bound; setAccounts sets it to
    * roughly half the list.
    */
   private int scrollNotifyPosition;
   private boolean showingLoadingFooter;

   public AccountViewAdapter( OnAccountSelectedListener selectedListener, OnScrolledNearEndListener scrollListener, SingleClickChecker singleClickChecker )
   {
      super( singleClickChecker );
      this.selectedListener = selectedListener;
      this.scrollListener = scrollListener;
   }

   public void setLoadingFooterEnabled( boolean shouldShow )
   {
      showingLoadingFooter = shouldShow;
      safeNotifyDataSetChanged();
   }

   /**
    * Callers must not pass null here, because size() is read right away.
    */
   public void setAccounts( List<Account> accounts )
   {
      this.accounts = accounts;

      int size = accounts.size();
      // Rounds the half up: with 9 accounts it is 9 - 4 = 5, so binding positions 6, 7 and 8 calls
      // the scroll listener; with 10 it is 5 as well.
      scrollNotifyPosition = size - size/2;

      safeNotifyDataSetChanged();
   }

   private void safeNotifyDataSetChanged()
   {
      // Posting defers the notification to a later pass of the calling thread's message loop, so
      // it does not run while RecyclerView is binding or laying out, for example when
      // onScrolledNearEnd leads to a footer change.
      new Handler().post( this::notifyDataSetChanged );
   }

   @Override
   public int getItemViewType( int position )
   {
      // The footer sits at index accounts.size(), one past the last account, and exists only while
      // loading is shown.
      return showingLoadingFooter && position == accounts.size() ? TYPE_FOOTER : TYPE_NORMAL;
   }

   @Nonnull
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder( @Nonnull ViewGroup parent, int viewType )
   {
      if (viewType == TYPE_FOOTER)
      {
         View footer = LayoutInflater.from( parent.getContext() ).inflate( R.layout.list_item_loading_footer, parent, false );
         return new FooterViewHolder(footer);
      }

      View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.list_item_sharedaccount, parent, false );
      return new AccountViewHolder( view );
   }

   @Override
   public void onBindViewHolder( @Nonnull RecyclerView.ViewHolder holder, int position )
   {
      if (holder instanceof AccountViewHolder)
      {
         final AccountViewHolder acctHolder = (AccountViewHolder) holder;
         acctHolder.account = getAccount( position );
         if (acctHolder.account == null)
         {
            return;
         }

         acctHolder.nameView.setText( acctHolder.account.getName() );

         // This runs on every bind past the threshold, so the listener can be called many times
         // while the user scrolls and has to cope with repeat calls.
         if (scrollListener != null && position > scrollNotifyPosition)
         {
            scrollListener.onScrolledNearEnd();
         }

         // The click handler reads acctHolder.account when the tap happens, so a recycled holder
         // reports the account it is bound to now.
         acctHolder.view.setOnClickListener( new OnViewSingleClickListener( getSingleClickChecker() )
         {
            @Override
            public void onViewSingleClick( View v )
            {
               if (selectedListener != null)
               {
                   selectedListener.onAccountSelected( acctHolder.account );
               }
            }
         } );

         // Disabled accounts are still listed but their rows are disabled.
         acctHolder.view.setEnabled( acctHolder.account.isEnabled() );
      }
   }

   @Override
   public int getItemCount()
   {
      if (accounts == null)
      {
         return 0;
      }

      int baseCount = accounts.size();
      // Counts one extra row for the loading footer, matching the index used in getItemViewType.
      return showingLoadingFooter ? baseCount + 1 : baseCount;
   }

   @Nonnull
   @Override
   public String getFastScrollPopupText( int position )
   {
      if (getItemViewType( position ) == TYPE_FOOTER)
      {
         return "";
      }

      Account account = getAccount( position );
      if (account == null)
      {
         return "";
      }
      // Uppercases the first character with the app locale, so "beta" shows "B"; an empty or null
      // name shows nothing.
      return !TextUtils.isEmpty( account.getName() ) ? account.getName().substring( 0, 1 ).toUpperCase( ApplicationLocale.getInstance().getLocale()) : "";
   }

   private Account getAccount( int position )
   {
      // Negative positions give null; positions past the list are not checked here, and the footer
      // position is filtered out by the callers before they get this far.
      return position >= 0 ? accounts.get(position) : null;
   }

   private static class AccountViewHolder extends RecyclerView.ViewHolder
   {
      final TextView nameView;
      public final View view;
      public Account account;

      AccountViewHolder( View itemView )
      {
         super( itemView );

         this.view = itemView;
         nameView = (TextView) itemView.findViewById( R.id.name );
      }
   }

   private static class FooterViewHolder extends RecyclerView.ViewHolder
   {
      FooterViewHolder( View itemView )
      {
         super( itemView );
      }
   }
}
