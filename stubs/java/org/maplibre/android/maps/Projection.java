// Stand-in for MapLibre's Projection: a linear screen <-> map mapping around the camera target and zoom.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

public class Projection {

    /** Width of the whole world in dp at zoom 0, as with 256 dp map tiles. */
    private static final double WORLD_DP_AT_ZOOM_0 = 256.0;

    private final MapLibreMap map;
    private final MapView mapView;

    Projection(MapLibreMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    /** Screen pixels per degree of longitude at this zoom. */
    static double pixelsPerDegree(MapView mapView, double zoom) {
        float density = mapView.getResources().getDisplayMetrics().density;
        return WORLD_DP_AT_ZOOM_0 * density * Math.pow(2.0, zoom) / 360.0;
    }

    /** Screen pixels per degree of latitude around this latitude, so that a pixel is as long both ways. */
    static double pixelsPerDegreeLatitude(MapView mapView, double zoom, double latitude) {
        return pixelsPerDegree(mapView, zoom) / Math.max(Math.cos(Math.toRadians(latitude)), 0.01);
    }

    /** Point in the map view's own pixels (0, 0 at its top left) to map coordinates. */
    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        LatLng center = camera.target;
        double dx = point.x - mapView.getWidth() / 2.0;
        double dy = point.y - mapView.getHeight() / 2.0;
        double lat = center.getLatitude()
                - dy / pixelsPerDegreeLatitude(mapView, camera.zoom, center.getLatitude());
        double lng = center.getLongitude() + dx / pixelsPerDegree(mapView, camera.zoom);
        return new LatLng(Math.max(-85.0, Math.min(85.0, lat)), lng);
    }

    /** Map coordinates to a point in the map view's own pixels. */
    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        LatLng center = camera.target;
        double x = mapView.getWidth() / 2.0
                + (latLng.getLongitude() - center.getLongitude()) * pixelsPerDegree(mapView, camera.zoom);
        double y = mapView.getHeight() / 2.0
                - (latLng.getLatitude() - center.getLatitude())
                * pixelsPerDegreeLatitude(mapView, camera.zoom, center.getLatitude());
        return new PointF((float) x, (float) y);
    }
}
