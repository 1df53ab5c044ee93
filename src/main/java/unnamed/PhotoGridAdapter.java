/*
 * Backs a grid of chosen photo thumbnails. getCount adds a trailing add cell while the add button
 * is visible. getView fills each cell either with a thumbnail and a delete mark, or with the add
 * icon. Cells are built in code as a FrameLayout whose first child is the photo and whose second
 * is the mark, and recycled views are read back by that child order. Each Uri's thumbnail is
 * decoded once, downsampled by a power of two, and kept in a map. The photo list is shared with
 * the caller, who removes items after the delete broadcast.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import cn.com.dormetra.ui.layout.ExtendGridView;

/**
 * The chosen photos of a form: one thumbnail per photo with a delete mark, and a trailing "add"
 * cell while more may be added (the grid's item click handles it). The delete mark sends the
 * broadcast "key_photo_delete_action" with the photo's "position"; the screen removes it.
 */
public class PhotoGridAdapter extends BaseAdapter {
    /**
     * Minimum side in pixels for thumbnails: the sample size stops doubling before either side
     * would drop below it.
     */
    private static final int THUMB_SIZE = 200;

    private final Activity activity;
    private final ExtendGridView grid;
    private ArrayList<Uri> photoUris = new ArrayList<Uri>();
    private boolean addButtonVisible = true;
    /**
     * Keyed by Uri, so a recycled or rebound cell reuses the decoded bitmap instead of decoding
     * again.
     */
    private final HashMap<Uri, Bitmap> thumbnails = new HashMap<Uri, Bitmap>();

    /** The thumbnail decoded last. */
    public Bitmap bitmap;

    public PhotoGridAdapter(Activity activity, ExtendGridView grid) {
        this.activity = activity;
        this.grid = grid;
    }

    /** notifyNow refreshes the grid at once; otherwise the caller does. */
    public void setAddButtonVisible(boolean visible, boolean notifyNow) {
        addButtonVisible = visible;
        if (notifyNow) {
            notifyDataSetChanged();
        }
    }

    /** The list is kept, not copied: later changes to it show on the next refresh. */
    public void setPhotoUris(ArrayList<Uri> uris) {
        photoUris = uris;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With 3 photos and the add button visible this is 4, and position 3 is the add cell.
        return photoUris.size() + (addButtonVisible ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // Positions past the photos, which means the add cell, yield null.
        return position < photoUris.size() ? photoUris.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FrameLayout cell;
        ImageView photo;
        ImageView deleteMark;
        float density = activity.getResources().getDisplayMetrics().density;
        // A recycled view is reused only if it is a FrameLayout built below, with the photo at
        // child 0 and the mark at child 1.
        if (convertView instanceof FrameLayout) {
            cell = (FrameLayout) convertView;
            photo = (ImageView) cell.getChildAt(0);
            deleteMark = (ImageView) cell.getChildAt(1);
        } else {
            cell = new FrameLayout(activity);
            // The cell is 60 dp square and the mark 20 dp, converted with the display density; at
            // density 2.0 the cell is 120 px.
            int size = Math.round(60 * density);
            cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
            photo = new ImageView(activity);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            deleteMark = new ImageView(activity);
            int mark = Math.round(20 * density);
            cell.addView(deleteMark, new FrameLayout.LayoutParams(mark, mark, Gravity.TOP | Gravity.RIGHT));
        }

        if (position < photoUris.size()) {
            photo.setImageBitmap(thumbnailOf(photoUris.get(position)));
            deleteMark.setImageResource(android.R.drawable.ic_delete);
            deleteMark.setVisibility(View.VISIBLE);
            deleteMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("key_photo_delete_action");
                    // position is captured when the cell is bound, and the listener is replaced on
                    // each bind, so a recycled cell reports its current position.
                    intent.putExtra("position", position);
                    activity.sendBroadcast(intent);
                }
            });
        } else {
            photo.setImageResource(android.R.drawable.ic_menu_add);
            deleteMark.setVisibility(View.GONE);
            // Clearing the listener keeps an old photo's delete action off a recycled cell that
            // now shows the add icon.
            deleteMark.setOnClickListener(null);
        }
        return cell;
    }

    private Bitmap thumbnailOf(Uri uri) {
        Bitmap thumb = thumbnails.get(uri);
        // A cached bitmap that has been recycled is decoded again.
        if (thumb != null && !thumb.isRecycled()) {
            return thumb;
        }
        try {
            BitmapFactory.Options bounds = BitmapUtils2.decodeBounds(activity.getContentResolver(), uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without bounds, inSampleSize keeps its default and the image decodes at full size.
            if (bounds != null) {
                int sample = 1;
                // Doubles while both halved sides stay at least THUMB_SIZE. For a 1600x1200 image
                // the sample goes 1, 2, 4 and stops because 1200/8 = 150 < 200, so the image
                // decodes to 400x300.
                while (bounds.outWidth / (sample * 2) >= THUMB_SIZE && bounds.outHeight / (sample * 2) >= THUMB_SIZE) {
                    sample *= 2;
                }
                options.inSampleSize = sample;
            }
            InputStream in = activity.getContentResolver().openInputStream(uri);
            try {
                thumb = BitmapFactory.decodeStream(in, null, options);
            } finally {
                // openInputStream can return null, hence the check. The finally block closes the
                // stream even when decoding throws.
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            // Any failure is logged and yields null: the cell shows no image and nothing is
            // cached, so the next bind tries again.
            FileLogger.warnFormat("photo thumbnail failed: %s %s", uri, e);
            thumb = null;
        }
        if (thumb != null) {
            thumbnails.put(uri, thumb);
            // bitmap holds the thumbnail decoded most recently, not the one for any particular
            // position.
            bitmap = thumb;
        }
        return thumb;
    }
}
