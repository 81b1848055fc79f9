// Stand-in for MapLibre's entry point: one shared instance per process; the real one sets up native GL.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {

    private static MapLibre instance;

    private MapLibre() {
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) {
            instance = new MapLibre();
        }
        return instance;
    }
}
