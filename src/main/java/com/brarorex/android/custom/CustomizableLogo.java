/*
 * Image view that replaces its layout-supplied drawable with a logo decoded from the bytes in
 * CustomLogoConfig. init captures the default drawable before update runs, and update is public so
 * the logo can be refreshed later. Missing or undecodable bytes restore the default, oversized
 * images are cropped to the view's maximum size, and colour filters are ignored while the custom
 * logo is shown.
 */
package com.brarorex.android.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.brarorex.device.init.CustomLogoConfig;

import org.apache.commons.lang3.ArrayUtils;

public class CustomizableLogo extends AppCompatImageView
{
    private Drawable defaultLogo;
    private Drawable customLogo;

    public CustomizableLogo(Context context)
    {
        super(context);
        init();
    }

    public CustomizableLogo(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CustomizableLogo(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // This must run before update replaces the drawable, or the default would be lost.
        defaultLogo = getDrawable();
        update();
    }

    public void update()
    {
        final byte[] logo = CustomLogoConfig.getInstance().getLogo();

        if (ArrayUtils.isEmpty(logo))
        {
            customLogo = null;
            setImageDrawable(defaultLogo);
        }
        else
        {
            Bitmap bmp = BitmapFactory.decodeByteArray(logo, 0, logo.length);
            // decodeByteArray returns null for bytes it cannot decode; falling back to the default
            // keeps the view from showing nothing.
            if (bmp == null)
            {
                customLogo = null;
                setImageDrawable(defaultLogo);
                postInvalidate();
                return;
            }
            // If the logo is larger than the view's maximum size, crop it,
            // otherwise the logo will exceed the drawing area.
            if (bmp.getHeight() > getMaxHeight() || bmp.getWidth() > getMaxWidth())
            {
                bmp = cropBitmap(bmp);
            }

            customLogo = new BitmapDrawable(getResources(), bmp);
            // Clears any tint left from the default drawable so the custom image keeps its own
            // colours.
            clearColorFilter();
            setImageDrawable(customLogo);
        }
        postInvalidate();
    }

    private Bitmap cropBitmap(final Bitmap bmp)
    {
        // Crops from the top-left corner, e.g. an 800x200 image with a 400x300 maximum keeps its
        // left 400x200.
        return Bitmap.createBitmap(bmp,
                0,
                0,
                Math.min(bmp.getWidth(), getMaxWidth()),
                Math.min(bmp.getHeight(), getMaxHeight()));
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        // If we are currently showing the custom logo, then we don't change the colour.
        if (getDrawable() == customLogo)
            return;
        super.setColorFilter(colorFilter);
    }
}
