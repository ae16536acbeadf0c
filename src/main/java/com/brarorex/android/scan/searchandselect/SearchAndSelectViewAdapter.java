/*
 * Shows search-and-select rows in a RecyclerView, each row a horizontal LinearLayout of text views
 * built from its visible cells, plus an optional loading row at the end. The fragment pushes rows
 * through setResults and toggles the footer through setLoadingFooterEnabled, and each of these
 * posts a full refresh. populateRow is shared with the fragment, which calls it with cell titles
 * to fill the column header layout, while result rows use cell values. Tapping a row sends its
 * SearchAndSelectRow to the fragment's onResultSelected, filtered by the single-click checker.
 */
package com.brarorex.android.scan.searchandselect;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.SingleClickChecker;
import com.brarorex.android.view.SingleClickViewAdapter;
import com.brarorex.util.Function;

import java.util.ArrayList;
import java.util.List;

public class SearchAndSelectViewAdapter extends SingleClickViewAdapter<RecyclerView.ViewHolder> {

    private final static int TYPE_NORMAL = 0;
    private final static int TYPE_FOOTER = 1;
    private final SearchAndSelectFragment fragment;

    /**
     * Replaced by setResults, which stores the caller's list itself rather than a copy.
     */
    private List<SearchAndSelectRow> results;
    private boolean showingLoadingFooter;

    public SearchAndSelectViewAdapter(final SearchAndSelectFragment fragment,
                                      final SingleClickChecker singleClickChecker) {
        super(singleClickChecker);
        this.fragment = fragment;
        results = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading_footer, parent, false);
            return new FooterViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_and_select_row, parent, false);
        return new ResultViewHolder(view);
    }

    /**
     * A null row entry yields null cells, which makes onBindViewHolder leave the row unfilled.
     */
    private List<SearchAndSelectCell> getResult(int position) {
        final SearchAndSelectRow result = results.get(position);
        return result == null ? null : result.getCells();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Captured at bind time; the click handler later looks up this index in whatever results
        // list is current when the row is tapped.
        final int adapterPosition = viewHolder.getAdapterPosition();

        if (!(viewHolder instanceof ResultViewHolder)) {
            return;
        }

        final ResultViewHolder resultHolder = (ResultViewHolder) viewHolder;
        // Looks up the row by adapter position rather than by the position argument.
        resultHolder.cells = getResult(viewHolder.getAdapterPosition());

        if (resultHolder.cells == null) {
            return;
        }

        populateRow(LayoutInflater.from(resultHolder.view.getContext()),
                resultHolder.cells,
                (LinearLayout) resultHolder.view.findViewById(R.id.sns_linear_layout),
                SearchAndSelectCell::getItemValue, false);

        resultHolder.view.setOnClickListener(new OnViewSingleClickListener(this.getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View view) {
                if (fragment != null) {
                    fragment.onResultSelected(results.get(adapterPosition));
                }
            }
        });

    }

    /**
     * Fills pLayout with one TextView per visible cell, tagged with the cell's index among the
     * visible cells. Tagged views already present are reused, so a recycled row is updated in
     * place. Cells [visible, hidden, visible] map to tags 0 and 1. If the layout still holds tags
     * 2 and 3 from a wider row, the loop after the cells removes them.
     */
    public void populateRow(final LayoutInflater pInflater,
                               final List<SearchAndSelectCell> cells,
                               final LinearLayout pLayout,
                               final Function<SearchAndSelectCell, String> pTextMethod,
                               final boolean isHeader) {

        int currentCellIndex = 0;
        for (int i = 0; i < cells.size(); i++) {
            final SearchAndSelectCell cell = cells.get(i);
            if (cell.isVisible()) {
                final String currentViewTagName = "search_and_select_view_tag_" + currentCellIndex;

                TextView currentView = (TextView) pLayout.findViewWithTag(currentViewTagName);

                // New views are added only when a tag is missing. Views left from an earlier row
                // with more visible cells are removed after the loop.
                if (currentView == null) {
                    // Inflating with a null root drops the layout params from the XML, so the
                    // params below are always set explicitly.
                    currentView =
                            (TextView) pInflater.inflate(
                                    isHeader ? R.layout.list_item_search_and_select_header_cell :
                                            R.layout.list_item_search_and_select_cell, null);
                    currentView.setTag(currentViewTagName);
                    pLayout.addView(currentView);
                }

                currentView.setText(pTextMethod.apply(cell));

                final int itemWidthPercent = cell.getItemWidthPercent();
                // Zero width with a weight splits the row by weight: cells weighted 30 and 70
                // share the width 30 to 70.
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, itemWidthPercent
                );
                currentView.setLayoutParams(layoutParams);
                currentView.setTextAlignment(cell.getAndroidTextAlignment());
                currentCellIndex++;
            }
        }
        View extraView;
        // Tags are consecutive, so removal stops at the first missing tag.
        while ((extraView = pLayout.findViewWithTag("search_and_select_view_tag_" + currentCellIndex)) != null) {
            pLayout.removeView(extraView);
            currentCellIndex++;
        }
    }

    @Override
    public int getItemCount() {
        // The footer adds one position just after the last row.
        return results.size() + (showingLoadingFooter ? 1 : 0);
    }

    public void setLoadingFooterEnabled(boolean showFooter) {
        showingLoadingFooter = showFooter;
        safeNotifyDataSetChanged();
    }

    public void setResults(final List<SearchAndSelectRow> pResults) {
        results = pResults;
        safeNotifyDataSetChanged();
    }

    private void safeNotifyDataSetChanged() {
        // Posts the refresh to the calling thread's Looper queue instead of running it inside the
        // current call; this needs a thread with a Looper, such as the main thread.
        new Handler().post(this::notifyDataSetChanged);
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 rows and the footer shown, position 5 is the footer.
        if (showingLoadingFooter && position == results.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_NORMAL;
        }
    }

    /**
     * Holds the row's root view, whose sns_linear_layout child populateRow fills, and the cells
     * last bound to it.
     */
    private static class ResultViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public List<SearchAndSelectCell> cells;

        ResultViewHolder(View resultView) {
            super(resultView);
            this.view = resultView;
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
