/*
 * Holds one parsed script message, exposing its type string and the AntiConfig it carries through
 * two read-only getters.
 */
package com.lanvilia.alone.bean;

import com.velnelia.opalyer.antiaddictionkit.bean.AntiConfig;

/**
 * The script's callLogin and callRegisterOnlyInterface messages: {"type": ..., "data": AntiConfig}.
 */
public class AntiAddictionConfigWrapper {
    private String type;
    private AntiConfig data;

    public String getType() {
        return type;
    }

    public AntiConfig getData() {
        return data;
    }
}
