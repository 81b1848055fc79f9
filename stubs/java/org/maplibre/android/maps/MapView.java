// Stand-in for MapLibre's MapView: a plain view that draws the markers on a flat background and pans on drag; the real renderer needs native GL.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.maplibre.android.annotations.Marker;

import java.util.List;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFEAE6DF;

    private final MapLibreMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private boolean destroyed;

    private float downX, downY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        map = new MapLibreMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        if (getBackground() == null) setBackgroundColor(BACKGROUND_COLOR);
        setClickable(true);
    }

    /** The callback runs on the main thread after this call returns, unless the view is destroyed first. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    // Lifecycle calls the activities forward; the stand-in has nothing to start or stop.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        map.onDestroy();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (bitmap == null || marker.getPosition() == null) continue;
            // The icon's bottom centre stands on the marker's position.
            PointF point = projection.toScreenLocation(marker.getPosition());
            canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), null);
        }
    }

    /** A drag pans the camera (move listeners on each step, idle at the end); a tap on a marker goes to the marker click listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!dragging && Math.hypot(dx, dy) < touchSlop) return true;
                dragging = true;
                // The point that was under the finger stays under it: the new centre is the map
                // point that lies (dx, dy) before the old centre.
                PointF newCenter = new PointF(getWidth() / 2f - dx, getHeight() / 2f - dy);
                map.setCamera(map.getProjection().fromScreenLocation(newCenter), map.getCameraPosition().zoom);
                downX = event.getX();
                downY = event.getY();
                map.notifyCameraMove();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.notifyCameraIdle();
                } else {
                    Marker tapped = markerAt(event.getX(), event.getY());
                    if (tapped == null || !map.onMarkerTapped(tapped)) performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.notifyCameraIdle();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The topmost marker whose icon covers the point, or null. */
    private Marker markerAt(float x, float y) {
        List<Marker> markers = map.getMarkers();
        Projection projection = map.getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (bitmap == null || marker.getPosition() == null) continue;
            PointF point = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(x - point.x) <= bitmap.getWidth() / 2f
                    && y <= point.y && y >= point.y - bitmap.getHeight()) {
                return marker;
            }
        }
        return null;
    }
}
