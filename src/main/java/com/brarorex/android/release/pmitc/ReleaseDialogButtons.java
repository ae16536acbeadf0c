/*
 * Builds the action buttons of a release dialog from a list of dialog buttons and adds them to the
 * layout's buttons container. The list is walked from last to first, so the first entry is added
 * last and is the only one given the primary style; all the others get the secondary style. Each
 * button gets the same margins and padding, plus a click listener that passes its own dialog
 * button to the supplied callback.
 */
package com.brarorex.android.release.pmitc;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.TintedButton;
import com.brarorex.device.pmitc.print.release.UserDialogButton;

import java.util.List;

class ReleaseDialogButtons {

    static void add(View rootView, List<UserDialogButton> dialogButtons, ButtonClickListener buttonClickListener) {
        // The root view must contain a LinearLayout with the id buttons, because the cast fails on
        // any other view type.
        LinearLayout buttonLayout = (LinearLayout) rootView.findViewById(R.id.buttons);

        Context context = rootView.getContext();

        // Going backwards adds the children in reverse order: with three buttons, entries 2, 1 and
        // 0 are added in that order, so entry 0 ends up as the rightmost child.
        for (int i = dialogButtons.size() - 1; i >= 0; i--) {

            // Declared final so that the anonymous listener below can capture it; this way each
            // button reports its own entry and not the loop's last one.
            final UserDialogButton dialogButton = dialogButtons.get(i);

            Button btn;

            if (i == 0) {
                btn = createPrimaryButton(context);
            } else {
                btn = createSecondaryButton(context);
            }

            btn.setText(dialogButton.getText());

            setButtonStyles(btn);

            btn.setOnClickListener(new OnViewSingleClickListener(){
                @Override
                public void onViewSingleClick(View v) {
                    buttonClickListener.onClick(dialogButton);
                }
            });

            buttonLayout.addView(btn);
        }
    }

    private static void setButtonStyles(Button btn) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // These values are raw pixels. The left margin only spaces each button from the one added
        // before it.
        params.setMargins(17, 0, 0, 0);
        btn.setPadding(15, 15, 15, 15);

        btn.setLayoutParams(params);
    }

    private static Button createPrimaryButton(Context context) {
        return new TintedButton(context, null, R.attr.primaryButtonStyle);
    }

    private static Button createSecondaryButton(Context context) {
        return new AppCompatButton(context, null, R.attr.secondaryButtonStyle);
    }

    interface ButtonClickListener {
        public void onClick(UserDialogButton button );
    }
}
