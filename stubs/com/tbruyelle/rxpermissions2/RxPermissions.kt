// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): requestEach asks the
// activity for the permissions not yet held (through a headless fragment that receives the result)
// and then emits, for each permission asked for, whether it is granted.
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/**
 * Unlike the library's Permission, this one has no shouldShowRequestPermissionRationale flag.
 */
class Permission(val name: String, val granted: Boolean)

class RxPermissions(private val activity: Activity) {

    fun requestEach(vararg permissions: String): Observable<Permission> =
        Observable.create { emitter ->
            if (permissions.all(::isGranted)) {
                emitAll(permissions, emitter)
            } else {
                val fragmentManager = (activity as FragmentActivity).supportFragmentManager
                val fragment = PermissionRequestFragment()
                fragment.onResult = {
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                    emitAll(permissions, emitter)
                }
                fragmentManager.beginTransaction().add(fragment, TAG).commitNow()
                @Suppress("DEPRECATION")
                fragment.requestPermissions(permissions.filterNot(::isGranted).toTypedArray(), REQUEST_CODE)
            }
        }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun emitAll(permissions: Array<out String>, emitter: ObservableEmitter<Permission>) {
        permissions.forEach { emitter.onNext(Permission(it, isGranted(it))) }
        emitter.onComplete()
    }

    class PermissionRequestFragment : Fragment() {
        var onResult: (() -> Unit)? = null

        @Deprecated("Fragment result API of fragment 1.3")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode == REQUEST_CODE) onResult?.invoke()
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
        const val REQUEST_CODE = 42
    }
}
