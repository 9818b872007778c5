/*
 * Bundles app, system and user parameter objects with a timestamp, an app id and a numeric key,
 * and moves them through Android Parcels, writing the nested objects as parcelables. The
 * constructor and writeToParcel share one order: param, system_param, timestamp, user_param,
 * appId, key. The timestamp sits between the nested objects, and both sides must keep it there.
 */
package com.velnelia.cgad.ad.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CgAdUploadParam implements Parcelable {
    public CgAdAppParam param;
    public CgAdSystemParam system_param;
    public CgAdUserParam user_param;
    public long timestamp;
    public String appId;
    public long key;

    public CgAdUploadParam(Parcel in) {
        // Each nested object is read with its own class's loader so the framework can find its
        // CREATOR; a null written by writeParcelable reads back as null.
        param = in.readParcelable(CgAdAppParam.class.getClassLoader());
        system_param = in.readParcelable(CgAdSystemParam.class.getClassLoader());
        // The long timestamp is read here, before user_param, to match the write order exactly.
        timestamp = in.readLong();
        user_param = in.readParcelable(CgAdUserParam.class.getClassLoader());
        appId = in.readString();
        key = in.readLong();
    }

    public static final Creator<CgAdUploadParam> CREATOR = new Creator<CgAdUploadParam>() {
        @Override
        public CgAdUploadParam createFromParcel(Parcel in) {
            return new CgAdUploadParam(in);
        }

        @Override
        public CgAdUploadParam[] newArray(int size) {
            return new CgAdUploadParam[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on to each nested object's writeToParcel.
        dest.writeParcelable(param, flags);
        dest.writeParcelable(system_param, flags);
        dest.writeLong(timestamp);
        dest.writeParcelable(user_param, flags);
        dest.writeString(appId);
        dest.writeLong(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CgAdUserParam getUser_param() {
        return user_param;
    }

    public void setUser_param(CgAdUserParam user_param) {
        this.user_param = user_param;
    }

    public CgAdAppParam getParam() {
        return param;
    }

    public void setParam(CgAdAppParam param) {
        this.param = param;
    }

    public CgAdSystemParam getSystem_param() {
        return system_param;
    }

    public void setSystem_param(CgAdSystemParam system_param) {
        this.system_param = system_param;
    }

    /**
     * All fields start null or zero until the setters or public fields assign them.
     */
    public CgAdUploadParam() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getKey() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }
}
