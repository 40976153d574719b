// Stand-in: the client side of a location service that app.support.CardViewHelper talks to over
// Binder transactions; no served library has it under this package. Only the members it calls.
package location.internal

import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import tasks.TaskCompletionSource

/** The location service's interface. */
interface LocationService : IInterface {
    companion object {
        const val DESCRIPTOR = "location.internal.LocationService"
    }
}

/** Holds a remote binder and writes calls to it under [descriptor]. */
open class BaseProxy(val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder() = remote

    /** A parcel for a call, with the interface token already written. */
    fun obtainData(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /** Makes a one-way call and recycles [data]. */
    fun sendTransaction(code: Int, data: Parcel) {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}

class LocationServiceProxy(remote: IBinder) : BaseProxy(remote, LocationService.DESCRIPTOR), LocationService

/** A connection to a location service and the features that it offers. */
class LocationClient(val service: LocationService, private val features: Set<String>) {
    fun hasFeature(feature: String) = feature in features
}

/** Where a service sends the result of a request: [callback] is called back with it. */
class LocationReceiver(
    val type: Int,
    val statusCallback: IBinder?,
    val callback: IBinder?,
    val listenerId: String?,
    val tag: String?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeStrongBinder(statusCallback)
        dest.writeStrongBinder(callback)
        dest.writeString(listenerId)
        dest.writeString(tag)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LocationReceiver> {
        override fun createFromParcel(source: Parcel) = LocationReceiver(
            source.readInt(), source.readStrongBinder(), source.readStrongBinder(), source.readString(), source.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<LocationReceiver>(size)
    }
}

/** Completes [source] with the location, or null, that the service sends back in [TRANSACTION_RESULT]. */
class LocationCallbackBinder(private val source: TaskCompletionSource) : Binder(DESCRIPTOR) {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != TRANSACTION_RESULT) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        source.setResult(ParcelHelper.readTypedObject(data, Location.CREATOR))
        return true
    }

    companion object {
        const val DESCRIPTOR = "location.internal.LocationCallback"
        const val TRANSACTION_RESULT = 1
    }
}

object ParcelHelper {
    /** Reads a non-null marker, then the object, or null when the marker is 0. */
    fun <T> readTypedObject(parcel: Parcel, creator: Parcelable.Creator<T>): T? =
        if (parcel.readInt() != 0) creator.createFromParcel(parcel) else null
}
