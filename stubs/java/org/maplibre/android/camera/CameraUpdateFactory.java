// Stand-in for MapLibre's CameraUpdateFactory: makes the camera updates that MapLibreMap applies.
package org.maplibre.android.camera;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }
}
