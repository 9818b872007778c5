/*
 * Answers whether a given class or wrapped field should be skipped.
 */
package com.c.json;

public interface ExclusionRule {
    boolean shouldSkipClass(Class<?> clazz);

    boolean shouldSkipField(FieldWrapper fieldWrapper);
}
