/*
 * A Parcelable event record. The constructor and writeToParcel move its five fields in the same
 * order, one string followed by four ints. CREATOR rebuilds instances from a Parcel.
 */
package com.velnelia.cgad.ad.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The event itself inside the upload params: which event, for which ad of which application, and
 * how long of the ad (both in milliseconds) was watched.
 */
public class CgAdAppParam implements Parcelable {
    // play_ad, close_ad, click_ad, ad_home
    public String event;
    public int advertisingNo;
    public int applicationNo;
    public int watchedTime;
    public int duration;

    /**
     * Read in the order writeToParcel writes.
     */
    public CgAdAppParam(Parcel in) {
        // A Parcel stores no names, so reordering these reads without the same change in
        // writeToParcel shifts every later value.
        event = in.readString();
        advertisingNo = in.readInt();
        applicationNo = in.readInt();
        watchedTime = in.readInt();
        duration = in.readInt();
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild instances, so it must stay
     * public, static and named so.
     */
    public static final Creator<CgAdAppParam> CREATOR = new Creator<CgAdAppParam>() {
        @Override
        public CgAdAppParam createFromParcel(Parcel in) {
            return new CgAdAppParam(in);
        }

        @Override
        public CgAdAppParam[] newArray(int size) {
            return new CgAdAppParam[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(event);
        dest.writeInt(advertisingNo);
        dest.writeInt(applicationNo);
        dest.writeInt(watchedTime);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        // 0, because no field is a file descriptor.
        return 0;
    }

    /**
     * Leaves event null and the numbers at 0 until the fields are assigned.
     */
    public CgAdAppParam() {
    }
}
