/*
 * Backs the language list. It copies the configured selection locales once, at construction, and
 * binds one row per locale, showing each language's name in that language. A tap on a row goes
 * through the single-click checker, logs the row's name and passes the row's locale to the
 * selection listener.
 */
package com.brarorex.android.auth;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.SingleClickChecker;
import com.brarorex.android.view.SingleClickViewAdapter;
import com.brarorex.device.init.SystemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageViewAdapter extends SingleClickViewAdapter<RecyclerView.ViewHolder> {

    private static final Logger logger = LoggerFactory.getLogger(LanguageViewAdapter.class);

    private OnLanguageSelectListener languageSelectListener;
    private List<Locale> locales;

    LanguageViewAdapter(OnLanguageSelectListener languageSelectListener, SingleClickChecker singleClickChecker) {
        super(singleClickChecker);

        this.languageSelectListener = languageSelectListener;
        // A copy of the configured list, so positions stay fixed for this adapter; getItemCount
        // and onBindViewHolder both index this copy.
        this.locales = new ArrayList<>(SystemConfig.getInstance().getLanguageSelectionLocales());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_language, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates LanguageViewHolder, so in practice every row passes
        // this check.
        if (holder instanceof LanguageViewHolder) {
            final LanguageViewHolder languageViewHolder = (LanguageViewHolder)holder;

            Locale locale = locales.get(position);
            languageViewHolder.locale = locale;
            // getDisplayName(locale) names each language in itself; for example a French locale
            // shows "français" rather than the name in the current UI language.
            languageViewHolder.nameView.setText(locale.getDisplayName(locale));

            languageViewHolder.view.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {

                @Override
                public void onViewSingleClick(View view) {
                    logger.debug("{} language button pressed.", languageViewHolder.nameView.getText());
                    // Reads the locale from the holder when the tap happens. Each bind replaces
                    // the listener, so a recycled row reports the locale it was last bound to.
                    languageSelectListener.onLanguageSelected(languageViewHolder.locale);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return locales.size();
    }


    private class LanguageViewHolder extends RecyclerView.ViewHolder {

        final View view;
        TextView nameView;
        Locale locale;

        LanguageViewHolder(View view) {
            super(view);
            this.view = view;
            nameView = (TextView)view.findViewById(R.id.name);
        }
    }
}
