/*
 * Builds text with a drawable at either end and draws each drawable vertically centred on the text
 * line. addToTextView pads the text with two spaces per image and puts a span on the outermost
 * space. getSize reports the drawable's width and reshapes the line's font metrics so the line is
 * tall enough for the drawable. draw then translates the canvas so the drawable's middle sits on
 * the middle of the text.
 */
package com.brarorex.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

// Image span drawn vertically centred on the surrounding text
public class CentredTextImageSpan extends ImageSpan {
    public CentredTextImageSpan(Drawable drawable) {
        super(drawable);
    }

    public static void addToTextView(TextView textView, Drawable leftImage,
                                     Drawable rightImage) {
        // toString() keeps only the characters, so any spans already on the TextView's text are
        // lost.
        String newText = textView.getText().toString();
        if (leftImage != null) {
            // Only the first of the two spaces gets the image span, so the second stays as a gap
            // between the image and the text.
            newText = "  " + newText;
        }
        if (rightImage != null) {
            newText += "  ";
        }
        Spannable spannable = new SpannableString(newText);
        if (leftImage != null) {
            // ImageSpan measures and draws by the drawable's bounds, so they must be set first.
            // getSize returns bounds.right, which is the intrinsic width here.
            leftImage.setBounds(0, 0, leftImage.getIntrinsicWidth(), leftImage.getIntrinsicHeight());
            spannable.setSpan(new CentredTextImageSpan(leftImage), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        if (rightImage != null) {
            rightImage.setBounds(0, 0, rightImage.getIntrinsicWidth(), rightImage.getIntrinsicHeight());
            // The span covers the last padding space: "Hi" becomes "Hi  " (length 4), so the span
            // runs from 3 to 4.
            spannable.setSpan(new CentredTextImageSpan(rightImage), newText.length() - 1, newText.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        textView.setText(spannable);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        // Save and restore keep the translation below from shifting anything drawn after this
        // span.
        canvas.save();
        FontMetricsInt fm = paint.getFontMetricsInt();
        float textHeight = fm.descent - fm.ascent;
        // y is the baseline, so the text's middle is y + descent - textHeight/2. With ascent -40,
        // descent 10 and a drawable 30 tall, the middle is y-15 and the drawable's top lands at
        // y-30.
        canvas.translate(x, fm.descent + y - textHeight / 2 - (b.getBounds().bottom - b.getBounds().top) / 2.0f);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        // fm is null when the caller only wants the width, so only the width is computed.
        if (fm != null) {
            FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // centerY is measured from the baseline. With ascent -40 and descent 10 it is -15, so
            // a 30-tall drawable gives ascent -30 and descent 0. Integer halving drops the odd
            // pixel of an odd height.
            int centerY = fmPaint.ascent + fontHeight / 2;

            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }
        // Bounds start at 0, so right equals the width.
        return rect.right;
    }
}
