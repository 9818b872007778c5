/*
 * Keeps a per-day read counter as one JSON record in SharedPreferences. recordRead increments the
 * counter, or resets it to one when the stored date is not today's yyyy-MM-dd string, and
 * isFirstReadToday reads the record back without changing it. getUploadParams scans every stored
 * preference string and keeps those that parse as complete upload params.
 */
package ad.sys.util;

import android.annotation.SuppressLint;

import com.velnelia.cgad.ad.data.CgAdReadRecord;
import com.velnelia.cgad.ad.data.CgAdUploadParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * 日阅限制工具
 */

public class DailyReadLimit {

    /**
     * 记录阅读
     */
    public static void recordRead() {
        // SpCache gives null for a missing or unparsable record, so the counter starts fresh at
        // one.
        CgAdReadRecord record = SpCache.get("KEY_OF_READ_RECORD", CgAdReadRecord.class);
        if (record == null) {
            record = new CgAdReadRecord();
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String dateString = sdf.format(Calendar.getInstance().getTime());
            record.setDate(dateString);
            record.setCount(1);
        } else {
            //判断日期是不是今天的
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String dateString = sdf.format(Calendar.getInstance().getTime());
            // Dates are compared as formatted strings. A stored count of 2 with today's date
            // becomes 3, while a record carrying any other date resets to 1.
            if (record.getDate() != null &&
                    record.getDate().equals(dateString)) {
                int count = record.getCount();
                record.setCount(++count);
            } else {
                record.setDate(dateString);
                record.setCount(1);
            }
        }
        SpCache.put("KEY_OF_READ_RECORD", record);
    }

    /**
     * 是否为今日第一次阅读
     * @return boolean
     */
    public static boolean isFirstReadToday() {
        CgAdReadRecord record = SpCache.get("KEY_OF_READ_RECORD", CgAdReadRecord.class);
        if (record == null) {
            return true;
        }
        // A count of zero or one returns true before the date is checked.
        if (record.getCount() <= 1) {
            return true;
        }
        //判断日期是不是今天的
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String dateString = sdf.format(Calendar.getInstance().getTime());
        // True when the stored date is missing or is not today; a count of 5 from an earlier day
        // still counts as a first read.
        return !(record.getDate() != null && record.getDate().equals(dateString));
    }


    public static ArrayList<CgAdUploadParam> getUploadParams() {
        Map<String, ?> map = SpCache.getAll();
        // Empty or unreadable preferences give null, but entries that all fail the checks give an
        // empty list.
        if (map == null || map.isEmpty()) {
            return null;
        }
        Collection<?> values = map.values();
        if (values == null || values.isEmpty()) {
            return null;
        }
        ArrayList<CgAdUploadParam> dataList = new ArrayList<>();
        for (Object value : values) {
            // Non-string values are skipped. Strings that JsonUtils cannot parse come back null
            // and are dropped, as is any param with an empty appId or a key not above zero.
            if (value instanceof String) {
                CgAdUploadParam upload = JsonUtils.fromJson((String) value, CgAdUploadParam.class);
                if (upload != null) {
                    //判断数据是否完整
                    if (upload.getAppId() != null &&
                            !upload.getAppId().isEmpty() &&
                            upload.getKey() > 0) {
                        dataList.add(upload);
                    }
                }
            }
        }
        return dataList;
    }
}
