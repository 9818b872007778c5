/*
 * Holds eight configuration values, six strings and two ints, with getters and setters, and can be
 * passed between Android components as a Parcelable. writeToParcel and the Parcel constructor form
 * one pair: they write and read the values in the same fixed order. CREATOR is what the framework
 * calls to rebuild an instance from a Parcel.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AntiConfig implements Parcelable {

    /**
     * Static field required by Parcelable; createFromParcel delegates to the Parcel constructor,
     * and newArray only allocates an array of nulls.
     */
    public static final Creator<AntiConfig> CREATOR = new Creator<AntiConfig>() {
        @Override
        public AntiConfig createFromParcel(Parcel in) {
            return new AntiConfig(in);
        }

        @Override
        public AntiConfig[] newArray(int size) {
            return new AntiConfig[size];
        }
    };

    private String style;
    private String loginPicPath;
    private String ageTipPicPath;
    private String showText;
    private String wIndex;
    private int width;
    private int height;
    private String zoom;

    /**
     * Fields stay null, and width and height stay 0, until the setters are called.
     */
    public AntiConfig() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: five strings, two ints, then zoom. Moving
     * one read without the matching write shifts every later field.
     */
    protected AntiConfig(Parcel in) {
        style = in.readString();
        loginPicPath = in.readString();
        ageTipPicPath = in.readString();
        showText = in.readString();
        wIndex = in.readString();
        width = in.readInt();
        height = in.readInt();
        zoom = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(style);
        dest.writeString(loginPicPath);
        dest.writeString(ageTipPicPath);
        dest.writeString(showText);
        dest.writeString(wIndex);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(zoom);
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getLoginPicPath() {
        return loginPicPath;
    }

    public void setLoginPicPath(String loginPicPath) {
        this.loginPicPath = loginPicPath;
    }

    public String getAgeTipPicPath() {
        return ageTipPicPath;
    }

    public void setAgeTipPicPath(String ageTipPicPath) {
        this.ageTipPicPath = ageTipPicPath;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getwIndex() {
        return wIndex;
    }

    public void setwIndex(String wIndex) {
        this.wIndex = wIndex;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getZoom() {
        return zoom;
    }

    public void setZoom(String zoom) {
        this.zoom = zoom;
    }
}
