/*
 * Bow hold style, giving each constant an editor label and an animation name.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

public enum BowGrip {
    NORMAL,
    FORWARD;
    public String label() { return this == NORMAL ? "Normal" : "Forward"; }
    public String animation() { return this == NORMAL ? "BOW" : "BOW_FORWARD"; }
}
