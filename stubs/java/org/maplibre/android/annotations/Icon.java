// Stand-in for MapLibre's marker Icon: holds the bitmap a marker is drawn with.
package org.maplibre.android.annotations;

import android.graphics.Bitmap;

public class Icon {

    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
