// Stand-in for play-services-maps BitmapDescriptor: remembers the bitmap or resource id it came from; never rendered.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    /** The source bitmap (fromBitmap), else null. */
    public final Bitmap bitmap;
    /** The source drawable id (fromResource), else 0. */
    public final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
