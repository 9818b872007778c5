package com.c.json;

import com.google.gson.internal.reflect.ReflectionHelper;

import java.lang.reflect.Field;

public final class FieldWrapper {
    /**
     * Any failure raised by ReflectionHelper.makeAccessible surfaces from this constructor.
     */
    public FieldWrapper(Field field) {
        ReflectionHelper.makeAccessible(field);
    }
}
