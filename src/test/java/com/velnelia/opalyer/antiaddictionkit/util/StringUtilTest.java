package com.velnelia.opalyer.antiaddictionkit.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void passwordHasFourToSixteenCharactersFirstALetterOrDigit() {
        assertTrue(StringUtil.INSTANCE.checkPassword("abcd"));
        assertTrue(StringUtil.INSTANCE.checkPassword("9_#x"));
        assertTrue(StringUtil.INSTANCE.checkPassword("A234567890123456"));
        assertFalse(StringUtil.INSTANCE.checkPassword("abc"));
        assertFalse(StringUtil.INSTANCE.checkPassword("A2345678901234567"));
        assertFalse(StringUtil.INSTANCE.checkPassword("_abcd"));
        assertFalse(StringUtil.INSTANCE.checkPassword(""));
    }
}
