// Stand-in for MapLibre's CameraUpdate: tells the map which camera position to go to.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapLibreMap map);
}
