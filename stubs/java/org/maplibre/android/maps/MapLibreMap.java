// Stand-in for MapLibre's MapLibreMap: keeps the camera and the markers and tells the camera listeners; draws nothing itself.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class MapLibreMap {

    private static final double MIN_ZOOM = 0.0;
    private static final double MAX_ZOOM = 22.0;

    private final MapView mapView;
    private final Projection projection;
    // Listeners are told on the main thread after the call that moved the camera has returned,
    // as with the real map.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<Marker> markers = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;

    private CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(new LatLng(0.0, 0.0))
            .zoom(0.0)
            .build();
    private Style style;

    MapLibreMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** The style is "loaded" at once; the callback runs on the main thread after this call returns. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = new Style(builder.getUri());
        final Style loaded = style;
        handler.post(() -> {
            if (callback != null && style == loaded) callback.onStyleLoaded(loaded);
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return projection;
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** The camera lands at once; the duration only matters for the real renderer. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next == null) return;
        setCamera(next.target != null ? next.target : cameraPosition.target, next.zoom);
        handler.post(() -> {
            notifyCameraMove();
            notifyCameraIdle();
        });
    }

    /** Sets the camera without telling the listeners; MapView's drag tells them itself. */
    void setCamera(LatLng target, double zoom) {
        double lat = Math.max(-85.0, Math.min(85.0, target.getLatitude()));
        cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, target.getLongitude()))
                .zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)))
                .build();
        mapView.invalidate();
    }

    void notifyCameraMove() {
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) listener.onCameraMove();
    }

    void notifyCameraIdle() {
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
    }

    /**
     * Centre and zoom that show the whole box inside the map view less the padding
     * (left, top, right, bottom in pixels). Before the view has a size, the box's centre at the
     * current zoom.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        LatLng center = bounds.getCenter();
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double zoom = cameraPosition.zoom;
        if (width > 0 && height > 0) {
            double lngSpan = Math.max(bounds.getLonEast() - bounds.getLonWest(), 1e-9);
            double latSpan = Math.max(bounds.getLatNorth() - bounds.getLatSouth(), 1e-9);
            // Pixels per degree at zoom 0; each zoom level doubles it.
            double lngScale0 = Projection.pixelsPerDegree(mapView, 0.0);
            double latScale0 = Projection.pixelsPerDegreeLatitude(mapView, 0.0, center.getLatitude());
            double zoomForWidth = Math.log(width / (lngSpan * lngScale0)) / Math.log(2.0);
            double zoomForHeight = Math.log(height / (latSpan * latScale0)) / Math.log(2.0);
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomForWidth, zoomForHeight)));
        }
        return new CameraPosition.Builder().target(center).zoom(zoom).build();
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mapView::invalidate);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        mapView.invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void clear() {
        markers.clear();
        mapView.invalidate();
    }

    /** Called by MapView for a tap on a marker; true when the listener consumed it. */
    boolean onMarkerTapped(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
