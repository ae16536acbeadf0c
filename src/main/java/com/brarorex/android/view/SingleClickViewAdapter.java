/*
 * A RecyclerView adapter base that holds the SingleClickChecker given to its constructor, so
 * subclasses can debounce clicks through getSingleClickChecker().
 */
package com.brarorex.android.view;

import android.support.v7.widget.RecyclerView;

public abstract class SingleClickViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private final SingleClickChecker singleClickChecker;

    public SingleClickViewAdapter(SingleClickChecker singleClickChecker) {
        this.singleClickChecker = singleClickChecker;
    }

    public SingleClickChecker getSingleClickChecker() {
        return singleClickChecker;
    }
}
