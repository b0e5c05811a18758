/*
 * Takes the device's last known position, preferring GPS over network, and reverse-geocodes it on
 * a new background thread. It reports the admin area and the locality to the listener. The
 * listener is called on that background thread, not on the caller's thread.
 */
package com.melterio.bbxwj.util

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager

object LocationUtils {

    interface OnSubAdminAreaListener {
        fun onSubAdminArea(adminArea: String?, subAdminArea: String?)
    }

    fun location(context: Context, onSubAdminAreaListener: OnSubAdminAreaListener) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var location: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }
        Thread {
            try {
                val geocoder = Geocoder(context)
                // Asks for at most one address. With no last known location, the coordinates fall
                // back to 0.0, 0.0.
                val results = geocoder.getFromLocation(location?.latitude ?: 0.0, location?.longitude ?: 0.0, 1)
                // A null result list also takes this branch and gives the listener nulls. Any
                // geocoder exception reports nulls as well.
                if (results?.size != 0) {
                    val address = results?.get(0)
                    onSubAdminAreaListener.onSubAdminArea(address?.adminArea, address?.locality)
                } else {
                    onSubAdminAreaListener.onSubAdminArea(null, null)
                }
            } catch (e: Exception) {
                onSubAdminAreaListener.onSubAdminArea(null, null)
            }
        }.start()
    }

}
