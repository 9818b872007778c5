/*
 * Holds one ad's settings and moves them through Android Parcels: media links, jump address,
 * close, mute and end-of-play flags, timestamps and status. writeToParcel and the Parcel
 * constructor list all seventeen fields in one fixed order, so any added field must go in the same
 * slot on both sides. Flags arrive as strings, and the three helper checks compare them to "0".
 */
package com.velnelia.cgad.ad.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CgAdDetail implements Parcelable {
    public int advertisingNo;
    public String advertisingName;
    // 视频横屏连接
    public String videoHorizontalUrl;
    // 视频竖屏连接
    public String videoVerticalUrl;
    // 横屏图片连接
    public String imageHorizontalUrl;
    // 竖屏图片连接
    public String imageVerticalUrl;
    // 图片下载连接
    public String imageDownloadUrl;
    // 跳转网址
    public String jumpAddress;
    // 多久后关闭
    public String overTime;
    // 1,0
    public String closeType;
    // 静音标志
    // 1,0
    public String muteType;
    // 播放完成自动关闭标志
    // 1,0
    public String playEndType;
    // 1竖屏 2横屏 3随机
    public String advertisingType;
    /**
     * Both times are 64-bit values written and read with writeLong and readLong; their type must
     * match in the constructor and in writeToParcel, or every later field is read out of place.
     */
    public long createTime;
    public long updateTime;
    public int applicationNo;
    /**
     * Status code kept as text; isValid treats only "0" as valid.
     */
    public String dataStatus;

    /**
     * Rebuilds an instance by reading back exactly what writeToParcel wrote, in the same order;
     * one field read out of place shifts every field after it.
     */
    public CgAdDetail(Parcel in) {
        advertisingNo = in.readInt();
        advertisingName = in.readString();
        videoHorizontalUrl = in.readString();
        videoVerticalUrl = in.readString();
        imageHorizontalUrl = in.readString();
        imageVerticalUrl = in.readString();
        imageDownloadUrl = in.readString();
        jumpAddress = in.readString();
        overTime = in.readString();
        closeType = in.readString();
        muteType = in.readString();
        playEndType = in.readString();
        advertisingType = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
        // applicationNo is read as an int after the two longs, matching writeToParcel.
        applicationNo = in.readInt();
        dataStatus = in.readString();
    }

    /**
     * Android uses this to rebuild instances, and arrays of them, when unparcelling; newArray
     * leaves every slot null.
     */
    public static final Creator<CgAdDetail> CREATOR = new Creator<CgAdDetail>() {
        @Override
        public CgAdDetail createFromParcel(Parcel in) {
            return new CgAdDetail(in);
        }

        @Override
        public CgAdDetail[] newArray(int size) {
            return new CgAdDetail[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here sets the layout that the Parcel constructor reads back.
        dest.writeInt(advertisingNo);
        dest.writeString(advertisingName);
        dest.writeString(videoHorizontalUrl);
        dest.writeString(videoVerticalUrl);
        dest.writeString(imageHorizontalUrl);
        dest.writeString(imageVerticalUrl);
        dest.writeString(imageDownloadUrl);
        dest.writeString(jumpAddress);
        dest.writeString(overTime);
        dest.writeString(closeType);
        dest.writeString(muteType);
        dest.writeString(playEndType);
        dest.writeString(advertisingType);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeInt(applicationNo);
        dest.writeString(dataStatus);
    }

    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Exact, case-sensitive match on "0"; any other value, including an empty string, counts as
     * invalid. dataStatus must be set first, since equals is called on it.
     */
    public boolean isValid() {
        // 0代表有效
        return dataStatus.equals("0");
    }

    /**
     * True only when muteType is exactly "0"; "1" or any other text means not muted. muteType must
     * be non-null.
     */
    public boolean isMute(){
        return muteType.equals("0");
    }

    /**
     * True only when closeType is exactly "0", otherwise false. closeType must be non-null.
     */
    public boolean closeEveryTime(){
        return closeType.equals("0");
    }

    public int getAdvertisingNo() {
        return advertisingNo;
    }

    public void setAdvertisingNo(int advertisingNo) {
        this.advertisingNo = advertisingNo;
    }

    public String getAdvertisingName() {
        return advertisingName;
    }

    public void setAdvertisingName(String advertisingName) {
        this.advertisingName = advertisingName;
    }

    public String getVideoHorizontalUrl() {
        return videoHorizontalUrl;
    }

    public void setVideoHorizontalUrl(String videoHorizontalUrl) {
        this.videoHorizontalUrl = videoHorizontalUrl;
    }

    public String getVideoVerticalUrl() {
        return videoVerticalUrl;
    }

    public void setVideoVerticalUrl(String videoVerticalUrl) {
        this.videoVerticalUrl = videoVerticalUrl;
    }

    public String getImageHorizontalUrl() {
        return imageHorizontalUrl;
    }

    public void setImageHorizontalUrl(String imageHorizontalUrl) {
        this.imageHorizontalUrl = imageHorizontalUrl;
    }

    public String getImageVerticalUrl() {
        return imageVerticalUrl;
    }

    public void setImageVerticalUrl(String imageVerticalUrl) {
        this.imageVerticalUrl = imageVerticalUrl;
    }

    public String getJumpAddress() {
        return jumpAddress;
    }

    public void setJumpAddress(String jumpAddress) {
        this.jumpAddress = jumpAddress;
    }

    public String getOverTime() {
        return overTime;
    }

    public void setOverTime(String overTime) {
        this.overTime = overTime;
    }

    public String getCloseType() {
        return closeType;
    }

    public void setCloseType(String closeType) {
        this.closeType = closeType;
    }

    public String getMuteType() {
        return muteType;
    }

    public void setMuteType(String muteType) {
        this.muteType = muteType;
    }

    public String getPlayEndType() {
        return playEndType;
    }

    public void setPlayEndType(String playEndType) {
        this.playEndType = playEndType;
    }

    public String getAdvertisingType() {
        return advertisingType;
    }

    public void setAdvertisingType(String advertisingType) {
        this.advertisingType = advertisingType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getApplicationNo() {
        return applicationNo;
    }

    public void setApplicationNo(int applicationNo) {
        this.applicationNo = applicationNo;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    /**
     * Leaves strings null and numbers zero, so the fields behind the three status checks must be
     * set before those checks are called.
     */
    public CgAdDetail() {
    }

    public String getImageDownloadUrl() {
        return imageDownloadUrl;
    }

    public void setImageDownloadUrl(String imageDownloadUrl) {
        this.imageDownloadUrl = imageDownloadUrl;
    }
}
