package com.tds.common.language.event;

/**
 * Published once per setLanguage call.
 */
public class LanguageEvent {

    public LanguageEvent(int preferredLanguage) {
    }
}
