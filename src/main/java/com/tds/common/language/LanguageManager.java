/*
 * Keeps the process-wide current language id and turns it into a locale string. setLanguage stores
 * any int and publishes a LanguageEvent on languageSubject. getLanguage resolves the stored id
 * through localeById. It falls back to id 1 (zh_CN) when the id is 0 or unsupported, because
 * chineseDefault stays true in this class. The static tables map language codes to ids 1–7 and
 * those ids to locale strings.
 */
package com.tds.common.language;

import android.util.SparseArray;

import com.tds.common.language.event.LanguageEvent;
import com.tds.common.observable.ReplaySubject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LanguageManager {
    /**
     * 0 means no language has been chosen, and getLanguage then uses the default id.
     */
    private static int currentLanguage = 0;
    public static final ReplaySubject<LanguageEvent> languageSubject = ReplaySubject.create();

    public static final Set<String> supportedLanguageCodes = new HashSet<String>();
    public static final Set<Integer> supportedLanguageIds = new HashSet<Integer>();
    public static final Map<String, Integer> languageIdByCode = new HashMap<String, Integer>();
    public static final SparseArray<String> localeById = new SparseArray<String>();
    private static boolean chineseDefault = true;

    static {
        supportedLanguageCodes.addAll(Arrays.asList("zh_hans", "zh_hant", "en", "ja", "ko", "th", "id"));
        supportedLanguageIds.addAll(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        languageIdByCode.put("zh_hans", 1);
        languageIdByCode.put("en", 2);
        languageIdByCode.put("zh_hant", 3);
        languageIdByCode.put("ja", 4);
        languageIdByCode.put("ko", 5);
        languageIdByCode.put("th", 6);
        languageIdByCode.put("id", 7);
        localeById.put(1, "zh_CN");
        localeById.put(2, "en_US");
        localeById.put(3, "zh_TW");
        localeById.put(4, "ja_JP");
        localeById.put(5, "ko_KR");
        localeById.put(6, "th_TH");
        localeById.put(7, "id_ID");
    }

    /**
     * No range check is done here: the id is stored and emitted as given, and only getLanguage
     * validates it.
     */
    public static void setLanguage(int languageType) {
        currentLanguage = languageType;
        languageSubject.onNext(new LanguageEvent(languageType));
    }

    public static String getLanguage() {
        int language = currentLanguage;
        if (currentLanguage == 0) {
            language = chineseDefault ? 1 : 2;
        }
        // Example: setLanguage(3) yields "zh_TW"; setLanguage(9) is not in supportedLanguageIds,
        // so the result falls back to "zh_CN".
        if (supportedLanguageIds.contains(language)) {
            return localeById.get(language);
        } else {
            return chineseDefault ? localeById.get(1) : localeById.get(2);
        }
    }
}
