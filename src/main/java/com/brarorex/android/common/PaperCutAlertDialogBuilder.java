/*
 * Collects the title, message, button texts and listeners, then create() inflates a custom dialog
 * layout, binds only the parts that were set, wraps the layout in a platform AlertDialog and
 * applies an optional auto-dismiss timeout. Setters return this so calls can be chained. Calling
 * setView replaces the built-in layout, and the stored texts and buttons are then ignored. The two
 * convenience methods build and show one-button dialogs with the 30-second timeout.
 */
package com.brarorex.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;

public class PaperCutAlertDialogBuilder
{
// ------------------------------ FIELDS ------------------------------

    private static final int DEFAULT_TIMEOUT_MS = 30 * 1000;
    private AlertDialog.Builder builder;
    /**
     * Assigned by create(); the button click lambdas read this field when clicked, so they act on
     * the most recently created dialog.
     */
    private AlertDialog alertDialog;
    private LayoutInflater inflater;
    private View layoutView;
    private String negativeButtonText;
    private String positiveButtonText;
    /**
     * Stays 0 unless withTimeout is called; create passes it unchanged to
     * AutoDismissDialogHelper.apply.
     */
    private int dialogTimeoutMs = 0;
    private DialogInterface.OnClickListener negativeButtonListener;
    private DialogInterface.OnClickListener positiveButtonListener;
    private String message;
    private String title;
    private boolean positiveButtonWarnColourEnabled;
    private Context context;

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Create a PaperCut styled alert dialog.
     *
     * @param context activity context
     */
    public PaperCutAlertDialogBuilder(Context context)
    {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

// -------------------------- INSTANCE METHODS --------------------------

    public PaperCutAlertDialogBuilder withTimeout()
    {
        dialogTimeoutMs = DEFAULT_TIMEOUT_MS;
        return this;
    }

    /**
     * Simple non-cancelable alert dialog with just title and message text that is dismissed after a timeout.
     *
     * @param titleOfTheMessage    Title of the message
     * @param textToDisplay        Text of the message
     * @param btnOK                Label of OK button
     * @param acknowledgeActionFun Action to execute when user clicks OK
     */
    public void showAutoDismissModalDialog(String titleOfTheMessage, String textToDisplay, int btnOK, DialogInterface.OnClickListener acknowledgeActionFun)
    {
        // The OK label is resolved from the resource id and put in the negative slot;
        // setCancelable(false) means back presses and outside touches do not close the dialog.
        PaperCutAlertDialogBuilder builder = withTimeout().setCancelable(false).setNegativeButton(
                this.context.getString(btnOK), acknowledgeActionFun).setTitle(titleOfTheMessage)
                .setMessage(textToDisplay);
        builder.show();
    }

    public void showAutoDismissModalDialog(String titleText, String textToDisplay)
    {
        // With a null listener, pressing OK only dismisses the dialog.
        showAutoDismissModalDialog(titleText, textToDisplay, R.string.btnOK, null);
    }

    public AlertDialog showAutoDismissDialog(int titleResId, String message)
    {
        // Unlike the overload above, this one uses the positive slot, does not touch cancelability
        // and returns the shown dialog.
        PaperCutAlertDialogBuilder builder = withTimeout().setPositiveButton(this.context.getString(R.string.btnOK), null)
                .setTitle(this.context.getString(titleResId))
                .setMessage(message);
        return builder.show();
    }

    public PaperCutAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
    {
        // The text is cast, so it must be a String at runtime; null hides nothing and simply
        // leaves the button unbound in create().
        negativeButtonText = (String) text;
        negativeButtonListener = listener;
        return this;
    }

    public PaperCutAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
    {
        positiveButtonText = (String) text;
        positiveButtonListener = listener;
        return this;
    }

    public PaperCutAlertDialogBuilder setMessage(CharSequence message)
    {
        this.message = (String) message;
        return this;
    }

    public PaperCutAlertDialogBuilder setTitle(CharSequence title)
    {
        this.title = (String) title;
        return this;
    }

    public PaperCutAlertDialogBuilder setPositiveButtonToWarnColour()
    {
        this.positiveButtonWarnColourEnabled = true;
        return this;
    }

    public AlertDialog show()
    {
        AlertDialog dialog = create();
        dialog.show();

        return dialog;
    }

    public AlertDialog create()
    {
        // A custom view from setView is used as is, and the default layout is inflated only when
        // none was given.
        View v = layoutView != null ? layoutView : inflater.inflate(R.layout.alert_dialog, null);

        // A custom view skips all button, title and message binding, so the values set through the
        // other setters have no effect on it.
        if (layoutView == null)
        {
            Button negativeButton = v.findViewById(R.id.dialogNegativeButton);
            Button positiveButton = v.findViewById(R.id.dialogPositiveButton);
            TextView titleView = v.findViewById(R.id.dialogTitle);
            TextView messageView = v.findViewById(R.id.dialogMessage);

            displayButton(negativeButtonText, negativeButton, negativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
            displayButton(positiveButtonText, positiveButton, positiveButtonListener, DialogInterface.BUTTON_POSITIVE);

            // The warn background applies only in PMITC mode; in any other mode
            // setPositiveButtonToWarnColour has no visible effect.
            if (positiveButtonWarnColourEnabled && Controller.getInstance().getAppMode() == AppMode.PMITC)
            {
                // Use a specific warn dialog button background in PMITC mode
                positiveButton.setBackground(positiveButton.getResources().getDrawable(R.drawable.bg_dialog_button_warn_pmitc));
            }

            displayText(title, titleView);
            displayText(message, messageView);
        }

        // alertDialog must be assigned here, before any click, because the button lambdas dismiss
        // it and pass it to the listeners.
        alertDialog = builder.setView(v).create();
        AutoDismissDialogHelper.apply(alertDialog, this.dialogTimeoutMs);

        return alertDialog;
    }

    private void displayButton(String buttonText, Button b, DialogInterface.OnClickListener buttonListener, int whichDialogInterfaceButton)
    {

        // A null text leaves the button unbound, with whatever visibility the layout gives it.
        if (buttonText != null)
        {
            b.setVisibility(View.VISIBLE);
            b.setText(buttonText);

            // The dialog is dismissed before the listener runs, and the listener receives the
            // dialog and the matching BUTTON_NEGATIVE or BUTTON_POSITIVE constant.
            b.setOnClickListener(view -> {
                // Cancel the dialog first
                alertDialog.dismiss();

                // and then attempt the do the event handler.
                if (buttonListener != null)
                {
                    buttonListener.onClick(alertDialog, whichDialogInterfaceButton);
                }
            });
        }
    }

    private void displayText(String message, TextView v)
    {
        // A null or empty string leaves the view untouched, with its layout visibility.
        if (message != null && !"".equals(message))
        {
            v.setVisibility(View.VISIBLE);
            v.setText(message);
        }
    }

    public PaperCutAlertDialogBuilder setCancelable(boolean cancelable)
    {
        // Unlike the other setters, this is applied straight to the platform builder rather than
        // stored for create().
        builder.setCancelable(cancelable);

        return this;
    }

    public PaperCutAlertDialogBuilder setView(View view)
    {
        layoutView = view;
        // Also handed to the platform builder; create() sets the same view again before building.
        builder.setView(layoutView);
        return this;
    }
}
