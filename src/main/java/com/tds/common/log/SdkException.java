package com.tds.common.log;

/**
 * Every message ends with the version suffix; errorCode is 1000 when none is given.
 */
public class SdkException extends Exception {

    public static final String VERSION = " Version: 3.1.0";

    public static final int SERVER_ERROR = 500;
    public static final int UNAUTHORIZED = 401;

    public final int errorCode;

    /**
     * @param detailMessage The reason of the exception is represented by a text description of the reason information
     */
    public SdkException(String detailMessage) {
        super(detailMessage + VERSION);
        errorCode = 1000;
    }

    /**
     * @param detailMessage The reason of the exception is represented by a text description of the reason information
     * @param errorCode     The type of SDK exception
     */
    public SdkException(String detailMessage, int errorCode) {
        // E.g. ("timeout", 500) gives "timeout Version: 3.1.0 errorCode: 500".
        super(detailMessage + VERSION + " errorCode: " + errorCode);
        this.errorCode = errorCode;
    }

    /**
     * @param detailMessage The reason of the exception is represented by a text description of the reason information
     * @param throwable     The cause of this exception
     */
    public SdkException(String detailMessage, Throwable throwable) {
        super(detailMessage + VERSION, throwable);
        errorCode = 1000;
    }

    /**
     * @param throwable The cause of this exception
     */
    public SdkException(Throwable throwable) {
        // The message is only the version suffix; the cause's text appears via toString.
        super(VERSION, throwable);
        errorCode = 1000;
    }

    /**
     * @param throwable The cause of this exception
     * @param errorCode The type of SDK exception
     */
    public SdkException(Throwable throwable, int errorCode) {
        super(VERSION + " errorCode: " + errorCode, throwable);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Appends the cause on a new line, since Throwable.toString shows only this exception.
        Throwable cause = getCause();
        if (cause == null) return super.toString();
        else return super.toString() + "\n" + cause.toString();
    }
}
