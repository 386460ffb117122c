// Stand-in for play-services-maps GoogleMap: draws nothing; keeps markers, circles, camera and listeners in public fields so tests can read them and act as the user.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /** Markers and circles currently on the map, in the order they were added. */
    public final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    public final List<Circle> circles = new CopyOnWriteArrayList<Circle>();
    /** Last camera position set by moveCamera/animateCamera (null until then). */
    public volatile LatLng cameraTarget;
    public volatile float cameraZoom;
    public volatile OnMarkerClickListener markerClickListener;
    public volatile OnMapClickListener mapClickListener;
    public volatile OnMarkerDragListener markerDragListener;

    private int nextMarkerId = 0;

    GoogleMap() {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    /** No animation: the camera jumps straight to the end position. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(circles, options);
        circles.add(c);
        return c;
    }

    public Marker addMarker(MarkerOptions options) {
        String id;
        synchronized (this) {
            id = "m" + nextMarkerId++;
        }
        Marker m = new Marker(markers, id, options);
        markers.add(m);
        return m;
    }
}
