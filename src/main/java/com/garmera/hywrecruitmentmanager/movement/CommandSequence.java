/*
 * Returns increasing ids, starting at 1, from one static counter.
 */
package com.garmera.hywrecruitmentmanager.movement;

public final class CommandSequence {
    private static long sequence;

    private CommandSequence() {
    }

    public static long next() {
        return ++sequence;
    }
}
