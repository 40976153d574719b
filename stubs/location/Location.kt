// Stand-in: the location request types that app.support.CardViewHelper sends to a location
// service; no served library has them under this package. Only the members that it calls.
package location

import android.os.Parcel
import android.os.Parcelable

/** Asks for the last location no older than [maxUpdateAgeMillis]. */
class LastLocationRequest(
    val maxUpdateAgeMillis: Long,
    val granularity: Int,
    val bypass: Boolean,
    val impersonation: String?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(maxUpdateAgeMillis)
        dest.writeInt(granularity)
        dest.writeInt(if (bypass) 1 else 0)
        dest.writeString(impersonation)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LastLocationRequest> {
        override fun createFromParcel(source: Parcel) =
            LastLocationRequest(source.readLong(), source.readInt(), source.readInt() != 0, source.readString())

        override fun newArray(size: Int) = arrayOfNulls<LastLocationRequest>(size)
    }
}

/** The ways of asking for the last location that a service may offer. */
object LocationFeatures {
    const val LAST_LOCATION_RECEIVER = "last_location_receiver"
    const val LAST_LOCATION_REQUEST = "last_location_request"
}
