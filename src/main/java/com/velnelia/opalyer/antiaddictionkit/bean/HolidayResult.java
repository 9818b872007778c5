/*
 * Carries the sign-in service's answer about today: a day-kind code and the server's time in
 * milliseconds, both only readable through getters.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

/**
 * Today as the sign-in service sees it.
 */
public class HolidayResult {

    /**
     * 1: holiday; 2: make-up working day (a weekend day worked); anything else: an ordinary day.
     */
    private int status;
    /**
     * The server's clock, in milliseconds.
     */
    private long timeStamp;

    public int getStatus() {
        return status;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
