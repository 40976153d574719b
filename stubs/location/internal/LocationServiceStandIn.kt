// Stand-in for the device's location service, which can't be had here: a local Binder that holds
// the last location it was given and answers the three calls of CardViewHelper.accept with it.
package location.internal

import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import location.LastLocationRequest

class LocationServiceStandIn : Binder(LocationService.DESCRIPTOR) {
    var lastLocation: Location? = null

    // The request's maxUpdateAgeMillis is always Long.MAX_VALUE from the helper, so it is read but
    // not applied.
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 90 && code != 82 && code != 7) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(LocationService.DESCRIPTOR)
        when (code) {
            90 -> {
                ParcelHelper.readTypedObject(data, LastLocationRequest.CREATOR)
                ParcelHelper.readTypedObject(data, LocationReceiver.CREATOR)?.callback?.let(::sendResult)
            }
            82 -> {
                ParcelHelper.readTypedObject(data, LastLocationRequest.CREATOR)
                data.readStrongBinder()?.let(::sendResult)
            }
            else -> reply?.run { writeNoException(); writeTypedObject(lastLocation, 0) }
        }
        return true
    }

    /** Calls [callback] back one-way with the last location, or null, as LocationCallbackBinder reads it. */
    private fun sendResult(callback: IBinder) {
        val result = Parcel.obtain()
        try {
            result.writeInterfaceToken(LocationCallbackBinder.DESCRIPTOR)
            result.writeTypedObject(lastLocation, 0)
            callback.transact(LocationCallbackBinder.TRANSACTION_RESULT, result, null, FLAG_ONEWAY)
        } finally {
            result.recycle()
        }
    }
}
