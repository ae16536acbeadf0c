/*
 * Binds a list of scan actions to rows that show a label and a start icon, and in PMITC mode also
 * an annotation and an end icon. Row taps are reported to a ScanActionClickListener. Icons come
 * either from a remote URL or from the bundled email and folder drawables. A remote icon is
 * fetched on AsyncTask's thread pool through a static LoadingMap whose loader opens the connection
 * via Controller, then decodes and downscales the image. The result is posted back to the main
 * thread and applied only if the row still shows the same action.
 */
package com.brarorex.android.scan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.view.ColorHelper;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.SingleClickChecker;
import com.brarorex.android.view.SingleClickViewAdapter;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.util.IOUtils;
import com.brarorex.util.LoadingMap;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScanActionViewAdapter extends SingleClickViewAdapter<ScanActionViewAdapter.ScanActionViewHolder> {

    /**
     * Receives the action of a tapped row; ScanActionsFragment implements it and passes itself to
     * the constructor.
     */
    interface ScanActionClickListener {
        void scanActionClicked(ScanAction scanAction);
    }

    private static final Logger logger = LoggerFactory.getLogger(ScanActionViewAdapter.class);

    /**
     * Both limits are in milliseconds and bound a single icon fetch, which runs off the main
     * thread.
     */
    private static final int ICON_LOADING_CONNECT_TIMEOUT_MILLISECONDS = 3000;
    private static final int ICON_LOADING_READ_TIMEOUT_MILLISECONDS = 3000;
    /**
     * Placeholder size in pixels; remote icons are scaled to this width, with their height
     * following the image's aspect ratio.
     */
    private static final int ICON_RESIZED_WIDTH = 50;
    private static final int ICON_RESIZED_HEIGHT = 50;

    /**
     * Shared by all adapter instances and keyed by the icon URL string; getDrawableFromUrl is the
     * loader, and getValue is called only from pool threads because the loader does network I/O.
     */
    private static final LoadingMap<String, Drawable> iconMap = new LoadingMap<>(uuid -> getDrawableFromUrl(uuid));

    private final ScanActionClickListener listener;
    /**
     * Owned list, replaced wholesale by setScanActions; the positions passed to onBindViewHolder
     * index into it.
     */
    private final List<ScanAction> scanActions;

    ScanActionViewAdapter(ScanActionClickListener listener, SingleClickChecker singleClickChecker) {
        super(singleClickChecker);
        this.listener = listener;
        this.scanActions = new ArrayList<>();
    }

    @Override
    public ScanActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_scan_action, parent, false);
        return new ScanActionViewHolder(v);
    }

    /**
     * Accepts relative URLs, which the log message describes as relative to the server, and
     * absolute URLs only with the https scheme, compared case-insensitively. An absolute http URL
     * is rejected and logged, and so is text that does not parse as a URI. In either case the row
     * falls back to a bundled icon.
     */
    private boolean validIconURL(String iconURLStr) {
        try {
            URI iconURI = new URI(iconURLStr);
            if (iconURI.isAbsolute() && !"https".equalsIgnoreCase(iconURI.getScheme())) {
                logger.error("Icon URL \"{}\" should either use https scheme or be relative to the server",
                        iconURLStr);
                return false;
            }
            return true;
        } catch (URISyntaxException e2) {
            logger.error("Invalid scan action icon URL syntax: {}", e2.getMessage());
            return false;
        }
    }

    @Override
    public void onBindViewHolder(final ScanActionViewHolder holder, int position) {
        final ScanAction scanAction = scanActions.get(position);
        // The tag records which action this recycled holder currently shows; the icon callback
        // compares against it to drop stale results.
        holder.startImage.setTag(scanAction);

        holder.layout.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View v) {
                listener.scanActionClicked(scanAction);
            }
        });
        holder.mainTextView.setText(scanAction.label);

        // A blank or rejected URL takes the bundled-icon branch instead.
        if (StringUtils.isNotBlank(scanAction.iconURL) && validIconURL(scanAction.iconURL)){
            // An empty placeholder is shown first and replaced once the icon has been loaded
            Bitmap placeHolderBitmap = Bitmap.createBitmap(ICON_RESIZED_WIDTH, ICON_RESIZED_HEIGHT, Bitmap.Config.ARGB_8888);
            Drawable drawable = new BitmapDrawable(Resources.getSystem(), Bitmap.createScaledBitmap(placeHolderBitmap, ICON_RESIZED_WIDTH, ICON_RESIZED_HEIGHT, true));
            holder.startImage.setImageDrawable(drawable);

            // The lookup may block on network I/O, so it runs on the pool, and the blank
            // placeholder set above stays visible until the callback replaces it.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    Drawable cachedDrawable = iconMap.getValue(scanAction.iconURL);
                    runOnUIThread(() -> {
                        // If the holder was rebound to another action while the icon loaded, this
                        // result belongs to a different row and is discarded.
                        if (holder.startImage.getTag() != scanAction) {
                            return;
                        }
                        // Tints the icon with the accent colour, the same tint the bundled icons
                        // get.
                        ColorHelper.applyColor(cachedDrawable, ColorHelper.getAccentColor(holder.layout.getContext()));
                        holder.startImage.setImageDrawable(cachedDrawable);
                    });
            });
        }
        else {
            // Email actions get the email icon; every other type gets the folder icon, and types
            // that are not folders are also logged as unsupported.
            int resId;
            if (scanAction.isEmail()) {
                resId = R.drawable.email;
            } else {
                if (!scanAction.isFolder()) {
                    logger.error("Scan action type {} is not supported for icons - fallback to folder icon",
                            scanAction.type);
                }
                resId = R.drawable.folder;
            }
            Context context = holder.mainTextView.getContext();
            Drawable drawable = context.getResources().getDrawable(resId);
            ColorHelper.applyColor(drawable, ColorHelper.getAccentColor(context));
            holder.startImage.setImageDrawable(drawable);
        }

        // The subtext and end image are set only in PMITC mode; in other modes this method leaves
        // them as inflated.
        if (Controller.getInstance().getAppMode() == AppMode.PMITC)
        {
            holder.subTextView.setText(scanAction.annotation);

            // One-click scan actions get a start icon, the others a settings icon.
            Drawable drawable;
            if (scanAction.isOneClickScanAction()) {
                drawable = holder.mainTextView.getContext().getResources().
                                getDrawable(R.drawable.pmitc_scan_start);
            } else {
                drawable = holder.mainTextView.getContext().getResources().
                                getDrawable(R.drawable.pmitc_scan_settings);
            }
            holder.endImage.setImageDrawable(drawable);
        }
    }

    /**
     * Views must be changed on the main thread, so results from pool threads are posted to a
     * Handler bound to the main looper.
     */
    private void runOnUIThread(Runnable r) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    /**
     * Sets one side to desiredSize and scales the other proportionally using integer division. For
     * example, a 200x100 bitmap with scaleWidth true and desiredSize 50 becomes 50 wide and
     * 50*100/200 = 25 high.
     */
    private static Bitmap createScaledBitmapProportions(Bitmap bitmap, boolean scaleWidth, int desiredSize) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        if (scaleWidth) {
            Integer newBitmapWidth = desiredSize;
            Integer newBitmapHeight = desiredSize * bitmapHeight / bitmapWidth;
            return Bitmap.createScaledBitmap(bitmap, newBitmapWidth, newBitmapHeight, true);
        } else {
            Integer newBitmapWidth = desiredSize * bitmapWidth / bitmapHeight;
            Integer newBitmapHeight = desiredSize;
            return Bitmap.createScaledBitmap(bitmap, newBitmapWidth, newBitmapHeight, true);
        }
    }

    /**
     * Opens the connection through Controller's connection object, applies both timeouts, decodes
     * the response body and scales the image to ICON_RESIZED_WIDTH wide. Any exception is logged
     * and null is returned. The stream and the connection are closed in the finally block whether
     * or not loading succeeded.
     */
    private static Drawable getDrawableFromUrl(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        BitmapDrawable drawable = null;

        try {
            connection = Controller.getInstance().getConnection().
                    openConnection(url);
            connection.setConnectTimeout(ICON_LOADING_CONNECT_TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(ICON_LOADING_READ_TIMEOUT_MILLISECONDS);
            connection.connect();
            in = connection.getInputStream();

            Bitmap bitmap = BitmapFactory.decodeStream(in);

            drawable = new BitmapDrawable(Resources.getSystem(), createScaledBitmapProportions(bitmap, true, ICON_RESIZED_WIDTH));

        } catch (Exception e) {
            logger.error("failed to get drawable from url {}", url, e);
        } finally {
            IOUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }

        return drawable;
    }

    @Override
    public int getItemCount() {
        return scanActions.size();
    }

    /**
     * Copies the given list into the adapter's own list, then rebinds every row.
     */
    void setScanActions(List<ScanAction> scanActions) {
        this.scanActions.clear();
        this.scanActions.addAll(scanActions);
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views, looked up once when the holder is created, so that binding does not
     * repeat findViewById.
     */
    class ScanActionViewHolder extends RecyclerView.ViewHolder {
        final View layout;
        final TextView mainTextView;
        final TextView subTextView;
        final ImageView startImage;
        final ImageView endImage;

        ScanActionViewHolder(View v) {
            super(v);
            layout = v;
            mainTextView = (TextView) v.findViewById(R.id.listItemScanActionMainText);
            subTextView = (TextView) v.findViewById(R.id.listItemScanActionSubText);
            startImage = (ImageView) v.findViewById(R.id.listItemScanActionStartImage);
            endImage = (ImageView) v.findViewById(R.id.listItemScanActionEndImage);
        }
    }
}
