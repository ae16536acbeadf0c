// Stand-in for the recyclerext library's PositionSupportImageView (the fast-scroll handle).
package com.devbrackets.android.recyclerext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PositionSupportImageView extends ImageView {
    public PositionSupportImageView(Context context) {
        super(context);
    }

    public PositionSupportImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionSupportImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
