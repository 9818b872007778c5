/*
 * A mutable pair of a day string and its count, with getters and setters for JSON mapping; nothing
 * here checks the date format.
 */
package com.velnelia.cgad.ad.data;

/**
 * How many ads were read on one day (yyyy-MM-dd), stored as JSON by DailyReadLimit.
 */
public class CgAdReadRecord {
    public String date;
    public int count;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
