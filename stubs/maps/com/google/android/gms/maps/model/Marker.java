// Stand-in for play-services-maps Marker: an in-memory marker (id "m0", "m1", ... per map); remove() takes it off its map's list. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final String id;
    public final String title;
    public final boolean draggable;
    public volatile BitmapDescriptor icon;
    private volatile LatLng position;

    /** Called by the stand-in GoogleMap.addMarker; owner is that map's marker list. */
    public Marker(List<Marker> owner, String id, MarkerOptions o) {
        this.owner = owner;
        this.id = id;
        title = o.title;
        draggable = o.draggable;
        icon = o.icon;
        position = o.position;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        owner.remove(this);
    }
}
