/*
 * Abstract source of a title and a summary text, supplied by subclasses.
 */
package com.tds.common.model;

public abstract class Descriptor {

    public abstract String getTitle();

    public abstract String getSummary();

}
