// Stand-in for MapLibre's LatLngBounds: the smallest latitude/longitude box around the included points.
package org.maplibre.android.geometry;

public class LatLngBounds {

    private final double latNorth;
    private final double latSouth;
    private final double lonEast;
    private final double lonWest;

    private LatLngBounds(double latNorth, double latSouth, double lonEast, double lonWest) {
        this.latNorth = latNorth;
        this.latSouth = latSouth;
        this.lonEast = lonEast;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2.0, (lonEast + lonWest) / 2.0);
    }

    public static class Builder {

        private double latNorth = -Double.MAX_VALUE;
        private double latSouth = Double.MAX_VALUE;
        private double lonEast = -Double.MAX_VALUE;
        private double lonWest = Double.MAX_VALUE;
        private boolean empty = true;

        public Builder include(LatLng latLng) {
            latNorth = Math.max(latNorth, latLng.getLatitude());
            latSouth = Math.min(latSouth, latLng.getLatitude());
            lonEast = Math.max(lonEast, latLng.getLongitude());
            lonWest = Math.min(lonWest, latLng.getLongitude());
            empty = false;
            return this;
        }

        public LatLngBounds build() {
            // One included point is enough in this stub, whereas MapLibre's builder throws when
            // given fewer than two points.
            if (empty) throw new IllegalStateException("No point included in the bounds");
            return new LatLngBounds(latNorth, latSouth, lonEast, lonWest);
        }
    }
}
