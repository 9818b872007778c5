/*
 * Immutable event carrying the language id passed to LanguageManager.setLanguage.
 */
package com.tds.common.language.event;

public class LanguageEvent {

    public final int preferredLanguage;

    public LanguageEvent(int preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }
}
