/*
 * A beacon sighting as the AltBeacon library produces it, exposing its first three identifiers as
 * a UUID string and major/minor integers, and parcelable through the library's own serialisation.
 */
package de.teldatix.android.eyeguidecf.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;

public final class BeaconKey extends Beacon {


    /**
     * Creator that knows how to serialize the Beacon object
     */
    public static final Parcelable.Creator<BeaconKey> CREATOR = new Parcelable.Creator<BeaconKey>() {
        @Override
        public BeaconKey createFromParcel(Parcel in) {
            return new BeaconKey(in);
        }

        @Override
        public BeaconKey[] newArray(int size) {
            return new BeaconKey[size];
        }
    };

    protected BeaconKey() {
    }

    /**
     * The major is the second identifier and the minor the third, converted with Identifier.toInt.
     */
    public int getMajor() {
        return getId2().toInt();
    }

    public int getMinor() {
        return getId3().toInt();
    }


    public String getUuid() {
        return getId1().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
    }

    /**
     * Restores every field through Beacon's parcel constructor, so it must read the same order
     * that writeToParcel writes via super.
     */
    protected BeaconKey(Parcel in) {
        super(in);
    }
}
