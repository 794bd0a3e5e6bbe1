package com.fenrinia.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

/** Artwork of the discover articles: a guide shows its tool's tile, the others one of the art_* drawables. */
final class DiscoverArt {
    /** Decoded art by drawable id, sized in bytes; the cache cleaner empties it. */
    static final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(4 * 1024 * 1024) {
        @Override protected int sizeOf(Integer id, Bitmap b) { return b.getByteCount(); }
    };
    static final int[] ART = {R.drawable.art_toolbox_cutout, R.drawable.art_cloud, R.drawable.art_ocr_cutout};

    private DiscoverArt() {}

    static int articleResource(int n) {
        int tile = n >= 4 ? IconView.tileResource(Data.ICONS[n - 4]) : 0;
        return tile != 0 ? tile : ART[n % ART.length];
    }

    static View article(Context c, int n) {
        int id = articleResource(n);
        Bitmap b = cache.get(id);
        if (b == null) { b = BitmapFactory.decodeResource(c.getResources(), id); if (b != null) cache.put(id, b); }
        ImageView view = new ImageView(c);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER); Ui.pad(view, 8, 8, 8, 8);
        view.setImageBitmap(b);
        return view;
    }
}
