// Stand-in for MapLibre's Marker: a point on the map drawn with its icon; changes redraw the map.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public class Marker {

    private LatLng position;
    private Icon icon;
    private final String title;
    private final Runnable onChange;

    /** onChange is run after every position or icon change, so the map can redraw. */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        onChange.run();
    }

    public String getTitle() {
        return title;
    }
}
