package com.c.json;

import com.c.json.internal.FieldAccessibility;

import java.lang.reflect.Field;

public final class FieldWrapper {
    /**
     * Any failure raised by FieldAccessibility.check surfaces from this constructor.
     */
    public FieldWrapper(Field field) {
        FieldAccessibility.check(field);
    }
}
