// Stand-in for MapLibre's MarkerOptions: position, icon and title of a marker to add.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public class MarkerOptions {

    private LatLng position;
    private Icon icon;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
