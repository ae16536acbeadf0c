/*
 * Shows the details of one held print job in a layout inflated into this view, and lets the user
 * move the job to another account. setPrintJob fills the labels and decides which rows and the
 * change-account button are visible. A click on change-account saves the current job id in
 * modifiedPrintJobId and opens an AccountSelectionFragment through mainActivity. That fragment
 * calls back onAccountSelected, which hands the new account to listener.onUpdatePrintJob. The
 * close button also reports to listener, so setListener must be called before an account can be
 * selected.
 */
package com.brarorex.android.release;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.account.Account;
import com.brarorex.android.account.AccountSelectedTaskListener;
import com.brarorex.android.account.AccountSelectionFragment;
import com.brarorex.android.common.AsyncTaskInvoker;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.SingleClickChecker;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ServerConnection;

import java.util.Locale;

public class PrintJobDetailsView extends RelativeLayout implements AccountSelectedTaskListener {

    private PrintReleaseActions listener;
    private String printJobId;
    private ScrollView scrollView;
    private View closeButton;

    @Nullable
    private MainActivity mainActivity;

    private View accountLabel;
    private TextView titleLabel;
    private TextView timeLabel;
    private TextView numPagesLabel;
    private TextView priceLabel;
    private TextView accountBalance;
    private TextView account;
    private TextView printedByLabel;
    private TextView clientLabel;
    private View changeAccountButton;
    private View accountBalanceLabel;
    private View priceRow;

    /**
     * Id of the job whose account change is in progress; it is set when the fragment opens and
     * cleared once an account arrives, and null means any selection callback is ignored.
     */
    @Nullable
    private String modifiedPrintJobId;

    public PrintJobDetailsView(Context context) {
        this(context, null);
    }

    public PrintJobDetailsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrintJobDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void onAccountSelected(AsyncTaskInvoker parentTaskInvoker, Account selectedAccount) {
        // Takes the comment and invoiced flag from ClientGlobal and sends them with the new
        // account id, so only the account is chosen here; clearing the id afterwards stops a
        // repeated callback from sending a second update.
        if (modifiedPrintJobId != null) {
            String comment = ClientGlobal.getInstance().getComment();
            Boolean invoiced = ClientGlobal.getInstance().getInvoiced();
            listener.onUpdatePrintJob(modifiedPrintJobId, selectedAccount.getId(), comment, invoiced);
            modifiedPrintJobId = null;
        }
    }

    public void setListener(PrintReleaseActions listener) {
        this.listener = listener;
    }

    /**
     * Puts new listeners on both buttons, replacing the ones init set up, so that these clicks
     * share the given checker with other views.
     */
    public void setSingleClickChecker(SingleClickChecker singleClickChecker) {
        setClickListeners(singleClickChecker);
    }

    private void init(Context context) {
        View popupView = inflate(context, R.layout.popup_job_details, this);

        scrollView = (ScrollView)popupView.findViewById(R.id.scrollView);
        closeButton = popupView.findViewById(R.id.closeBtn);
        titleLabel = (TextView)popupView.findViewById(R.id.titleLabel);
        timeLabel = (TextView)popupView.findViewById(R.id.timeLabel);
        printedByLabel = (TextView)popupView.findViewById(R.id.printedByLabel);
        clientLabel = (TextView)popupView.findViewById(R.id.clientLabel);
        numPagesLabel = (TextView)popupView.findViewById(R.id.numPagesLabel);
        priceLabel = (TextView)popupView.findViewById(R.id.priceLabel);
        priceRow = popupView.findViewById(R.id.priceRow);
        accountLabel = popupView.findViewById(R.id.accountLabel);
        account = (TextView)popupView.findViewById(R.id.account);
        accountBalanceLabel = popupView.findViewById(R.id.accountBalanceLabel);
        accountBalance = (TextView)popupView.findViewById(R.id.accountBalance);
        changeAccountButton = popupView.findViewById(R.id.changeAccountButton);

        // Gives the buttons a private checker so they work even when setSingleClickChecker is
        // never called.
        setClickListeners(new SingleClickChecker());
    }

    private void setClickListeners(SingleClickChecker singleClickChecker) {
        changeAccountButton.setOnClickListener(new OnViewSingleClickListener(singleClickChecker) {
            @Override
            public void onViewSingleClick(View v) {
                // With no activity set, the click does nothing and no change is started.
                if (mainActivity != null) {
                    AccountSelectionFragment listFragment = new AccountSelectionFragment();
                    listFragment.setAccountSelectedTaskListener(PrintJobDetailsView.this);
                    // The id is taken at click time, so a later setPrintJob for another job does
                    // not change which job gets the account update.
                    modifiedPrintJobId = printJobId;
                    mainActivity.showFragment(listFragment);
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismissPrintJobDetails();
                }
            }
        });
    }

    public void setMainActivity(@Nullable MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setPrintJob(PrintJobListItem job) {
        printJobId = job.getId();

        // The view is reused for each job, so scrolling back to the top keeps the previous job's
        // scroll position from carrying over.
        scrollView.scrollTo(0, 0);
        titleLabel.setText(job.getName());
        // Shows the job time relative to now, in abbreviated form, with seconds as the smallest
        // unit.
        timeLabel.setText(DateUtils.getRelativeTimeSpanString(job.getTime().getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
        printedByLabel.setText(job.getUsername());
        clientLabel.setText(job.getClient());
        numPagesLabel.setText(String.format(Locale.getDefault(), "%d", job.getNumPages()));
        priceLabel.setText(job.getFormattedCost());

        boolean shouldShowPrice = Controller.getInstance().getDeviceSpecificConfig().shouldShowPrintJobCosts();
        priceRow.setVisibility(shouldShowPrice ? VISIBLE : GONE);

        String jobAccount = job.getAccount();
        // A null account hides both the account label and its value.
        boolean showAccount = jobAccount != null;
        account.setText(jobAccount);
        accountLabel.setVisibility(showAccount ? VISIBLE : GONE);
        account.setVisibility(showAccount ? VISIBLE : GONE);

        // The balance needs both an account and price display; when hidden its text is not set, so
        // it may still hold the previous job's value.
        boolean showAccountBalance = showAccount && shouldShowPrice;
        if(showAccountBalance) {
            accountBalance.setText(job.getAccountBalance());
        }
        accountBalanceLabel.setVisibility(showAccountBalance ? VISIBLE : GONE);
        accountBalance.setVisibility(showAccountBalance ? VISIBLE : GONE);

        ServerConnection.UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
        // The button appears only when the job has an account and the logged-in user may select
        // accounts; this needs user details from ClientGlobal to be non-null.
        changeAccountButton.setVisibility(showAccount && userDetails.canSelectAccount() ? VISIBLE : GONE);
    }
}
