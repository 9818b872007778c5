/*
 * Carries an integer timestamp and a secret string as an Android Parcelable, so the pair can be
 * passed in a Parcel or Bundle. The Parcel constructor and writeToParcel must handle the fields in
 * the same order: the int first, then the string.
 */
package com.velnelia.cgad.ad.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CgAdAuth implements Parcelable {
    // 十位数
    public int timestamp;
    public String appSecret;

    public CgAdAuth(Parcel in) {
        // Order must mirror writeToParcel; swapping these two reads would misread the stream.
        timestamp = in.readInt();
        appSecret = in.readString();
    }

    public static final Creator<CgAdAuth> CREATOR = new Creator<CgAdAuth>() {
        @Override
        public CgAdAuth createFromParcel(Parcel in) {
            return new CgAdAuth(in);
        }

        @Override
        public CgAdAuth[] newArray(int size) {
            return new CgAdAuth[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timestamp);
        dest.writeString(appSecret);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public CgAdAuth() {
    }
}
