// Stand-in for MapLibre's OnMapReadyCallback: told when MapView's map object is ready.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapLibreMap map);
}
