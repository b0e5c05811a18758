// Stand-in for com.tbruyelle.rxpermissions3.RxPermissions (RxPermissions is served only by
// jitpack). request() emits true only when the app holds every permission asked for; when some
// are missing it asks the system for them (ActivityCompat.requestPermissions) and emits false,
// so the caller's "please enable" path runs until the user has granted them.
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable

class RxPermissions private constructor(private val activity: () -> FragmentActivity) {

    constructor(activity: FragmentActivity) : this({ activity })

    constructor(fragment: Fragment) : this({ fragment.requireActivity() })

    /** Checks (and asks for the missing ones) when subscribed; emits one Boolean and completes. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.fromCallable {
        val host = activity()
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(host, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(host, missing.toTypedArray(), REQUEST_CODE)
        missing.isEmpty()
    }

    private companion object {
        const val REQUEST_CODE = 42
    }
}
