/*
 * Carries the priority by which cached URL patterns are ordered, highest first.
 */
package ru.quavinia.android.vo;

public class UrlPattern {

    private int priority;

    public int getPriority() {
        return priority;
    }
}
