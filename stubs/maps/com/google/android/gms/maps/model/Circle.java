// Stand-in for play-services-maps Circle: holds the options it was added with; remove() takes it off its map's list. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    public final LatLng center;
    public final double radius;
    public final int fillColor;
    public final int strokeColor;
    public final float strokeWidth;
    private final List<Circle> owner;

    /** Called by the stand-in GoogleMap.addCircle; owner is that map's circle list. */
    public Circle(List<Circle> owner, CircleOptions o) {
        this.owner = owner;
        center = o.center;
        radius = o.radius;
        fillColor = o.fillColor;
        strokeColor = o.strokeColor;
        strokeWidth = o.strokeWidth;
    }

    public void remove() {
        owner.remove(this);
    }
}
