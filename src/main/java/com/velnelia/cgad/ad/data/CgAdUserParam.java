/*
 * Parcelable holder for a player index and a platform name, passed between components in a Parcel.
 * The int is written before the string, and the Parcel constructor reads them back in that order.
 */
package com.velnelia.cgad.ad.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CgAdUserParam implements Parcelable {
    // 玩家的gindex
    public int gindex;
    // 平台名称		pf
    public String platform_name;

    /**
     * Must read the int and then the string, exactly as writeToParcel writes them; any added field
     * goes at the same position on both sides.
     */
    public CgAdUserParam(Parcel in) {
        gindex = in.readInt();
        platform_name = in.readString();
    }

    public static final Creator<CgAdUserParam> CREATOR = new Creator<CgAdUserParam>() {
        @Override
        public CgAdUserParam createFromParcel(Parcel in) {
            return new CgAdUserParam(in);
        }

        @Override
        public CgAdUserParam[] newArray(int size) {
            return new CgAdUserParam[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gindex);
        dest.writeString(platform_name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getGindex() {
        return gindex;
    }

    public void setGindex(int gindex) {
        this.gindex = gindex;
    }

    public String getPlatform_name() {
        return platform_name;
    }

    public void setPlatform_name(String platform_name) {
        this.platform_name = platform_name;
    }

    public CgAdUserParam() {
    }
}
