/*
 * Mutable holder pairing a label and an integer level with a Descriptor.
 */
package com.tds.common.model;

public class ConfigEntry {
    public String label;
    public int level;
    public Descriptor source;
}
