// Stand-in for the recyclerext library's PositionSupportTextView (the fast-scroll bubble).
package com.devbrackets.android.recyclerext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PositionSupportTextView extends TextView {
    public PositionSupportTextView(Context context) {
        super(context);
    }

    public PositionSupportTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionSupportTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
