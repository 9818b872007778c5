/*
 * Endpoint paths that HttpUtil appends directly to its base URL; DateUtil.getServiceDate requests
 * PATH_GET_HOLIDAY with GET.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface NetPathManager {
    public static final String PATH_LOGIN = "apiuser/v1/independent/user/login";
    public static final String PATH_REGISTER = "apiuser/v1/independent/user/registerUser";
    public static final String PATH_GET_RANDOM_USER = "apiuser/v1/independent/user/getLoginNameRandomNew";
    public static final String PATH_USER_CERTIFICATION = "apiuser/v1/independent/user/certificationUser";


    public static final String PATH_REPORT_DATA = "apitool/v1/mxcms/engine/reportedData/IndependentReportInfo";

    public static final String PATH_GET_HOLIDAY = "apiuser/v1/independent/user/getTodayIsHoliday";
}
