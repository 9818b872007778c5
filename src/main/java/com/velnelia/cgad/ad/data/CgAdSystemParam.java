/*
 * A Parcelable bag of device and session fields, each with a setter for the code that fills it.
 * The Parcel constructor and writeToParcel must list the fields in exactly the same order and with
 * matching types, since a Parcel holds only a stream of values. Unset ints and longs stay 0, and
 * unset strings stay null. The parcel order is the declaration order of the 22 fields.
 */
package com.velnelia.cgad.ad.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device part of the upload params, filled by SystemParamBuilder. The field names, with their
 * '$', are the names the report carries.
 */
public class CgAdSystemParam implements Parcelable {
    public int $ad_direction;
    public int $screen_width;
    public int $screen_height;
    public String $lib;
    public String $lib_method;
    public String $lib_version;
    public String $app_version;
    /**
     * One of only two long fields, with $add_time; both travel with readLong and writeLong and
     * take 8 bytes rather than 4.
     */
    public long $timestamp;
    public int $timezone_offset;
    public String $os;
    public String $os_version;
    /**
     * Flags such as $wifi, $is_first_day and $is_login_id are ints, not booleans, and go through
     * readInt and writeInt.
     */
    public int $wifi;
    public String $network_type;
    public int $is_first_day;
    public int $is_login_id;
    public String $device_id;
    public String $manufacturer;
    public String $model;
    public long $add_time;
    public String $browser;
    public String $browser_version;
    public String $carrier;

    /**
     * Read in the order writeToParcel writes.
     */
    public CgAdSystemParam(Parcel in) {
        // Reads mirror writeToParcel value for value; reading a string where an int was written
        // would misread everything after it.
        $ad_direction = in.readInt();
        $screen_width = in.readInt();
        $screen_height = in.readInt();
        $lib = in.readString();
        $lib_method = in.readString();
        $lib_version = in.readString();
        $app_version = in.readString();
        // Must be readLong to match writeLong at this position; reading an int here would leave
        // the remaining fields offset by four bytes.
        $timestamp = in.readLong();
        $timezone_offset = in.readInt();
        $os = in.readString();
        $os_version = in.readString();
        $wifi = in.readInt();
        $network_type = in.readString();
        $is_first_day = in.readInt();
        $is_login_id = in.readInt();
        $device_id = in.readString();
        $manufacturer = in.readString();
        $model = in.readString();
        // The second long; any change to its type must be made in both directions at once.
        $add_time = in.readLong();
        $browser = in.readString();
        $browser_version = in.readString();
        $carrier = in.readString();
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling, so it must stay public,
     * static and named so.
     */
    public static final Creator<CgAdSystemParam> CREATOR = new Creator<CgAdSystemParam>() {
        @Override
        public CgAdSystemParam createFromParcel(Parcel in) {
            return new CgAdSystemParam(in);
        }

        @Override
        public CgAdSystemParam[] newArray(int size) {
            // Only allocates the array; its elements start out null.
            return new CgAdSystemParam[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the same 22 values in the same order the Parcel constructor reads them: three
        // ints, four strings, a long, an int, two strings, an int, a string, two ints, three
        // strings, a long and three strings.
        dest.writeInt($ad_direction);
        dest.writeInt($screen_width);
        dest.writeInt($screen_height);
        dest.writeString($lib);
        dest.writeString($lib_method);
        dest.writeString($lib_version);
        dest.writeString($app_version);
        dest.writeLong($timestamp);
        dest.writeInt($timezone_offset);
        dest.writeString($os);
        dest.writeString($os_version);
        dest.writeInt($wifi);
        dest.writeString($network_type);
        dest.writeInt($is_first_day);
        dest.writeInt($is_login_id);
        dest.writeString($device_id);
        dest.writeString($manufacturer);
        dest.writeString($model);
        dest.writeLong($add_time);
        dest.writeString($browser);
        dest.writeString($browser_version);
        dest.writeString($carrier);
    }

    @Override
    public int describeContents() {
        // 0, because no field is a file descriptor.
        return 0;
    }

    /**
     * Leaves every field at its default so the setters can fill them one by one.
     */
    public CgAdSystemParam() {
    }

    /**
     * The setter names keep the '$', so each matches the field it sets.
     */
    public void set$ad_direction(int ad_direction) {
        this.$ad_direction = ad_direction;
    }

    public void set$screen_width(int screen_width) {
        this.$screen_width = screen_width;
    }

    public void set$screen_height(int screen_height) {
        this.$screen_height = screen_height;
    }

    public void set$lib(String lib) {
        this.$lib = lib;
    }

    public void set$lib_method(String lib_method) {
        this.$lib_method = lib_method;
    }

    public void set$lib_version(String lib_version) {
        this.$lib_version = lib_version;
    }

    public void set$app_version(String app_version) {
        this.$app_version = app_version;
    }

    public void set$timestamp(long timestamp) {
        this.$timestamp = timestamp;
    }

    public void set$timezone_offset(int timezone_offset) {
        this.$timezone_offset = timezone_offset;
    }

    public void set$os(String os) {
        this.$os = os;
    }

    public void set$os_version(String os_version) {
        this.$os_version = os_version;
    }

    public void set$wifi(int wifi) {
        this.$wifi = wifi;
    }

    public void set$network_type(String network_type) {
        this.$network_type = network_type;
    }

    public void set$is_first_day(int is_first_day) {
        this.$is_first_day = is_first_day;
    }

    public void set$is_login_id(int is_login_id) {
        this.$is_login_id = is_login_id;
    }

    public void set$device_id(String device_id) {
        this.$device_id = device_id;
    }

    public void set$manufacturer(String manufacturer) {
        this.$manufacturer = manufacturer;
    }

    public void set$model(String model) {
        this.$model = model;
    }

    public void set$add_time(long add_time) {
        this.$add_time = add_time;
    }

    public void set$browser(String browser) {
        this.$browser = browser;
    }

    public void set$browser_version(String browser_version) {
        this.$browser_version = browser_version;
    }

    public void set$carrier(String carrier) {
        this.$carrier = carrier;
    }
}
