/*
 * Captures a generic type at runtime: subclass it anonymously, as in new
 * TypeReference<Page<User>>(){}, and the constructor reads the type argument.
 */
package com.tds.common.net.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeReference<T> {
    public final ParameterizedType type;

    protected TypeReference(){
        final Type superClass = getClass().getGenericSuperclass();
        type = (ParameterizedType) ((ParameterizedType)superClass).getActualTypeArguments()[0];
    }
}
