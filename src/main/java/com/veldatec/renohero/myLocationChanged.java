/*
 * Callback that receives each new position as a latitude and longitude pair.
 */
package com.veldatec.renohero;

public interface myLocationChanged {
	void onLocationChanged(double lat, double lng);
}
