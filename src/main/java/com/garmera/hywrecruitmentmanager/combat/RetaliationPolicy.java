/*
 * Rule for whether an attacker swaps to a candidate target, based on squared distances and ticks
 * without a completed attack.
 */
package com.garmera.hywrecruitmentmanager.combat;

public final class RetaliationPolicy {
    private RetaliationPolicy() {}

    public static boolean switchTarget(
            double currentDistanceSq,
            double candidateDistanceSq,
            boolean currentInMeleeRange,
            long ticksWithoutCompletedAttack
    ) {
        if (!Double.isFinite(candidateDistanceSq) || candidateDistanceSq < 0.0D) {
            return false;
        }
        if (!Double.isFinite(currentDistanceSq)) {
            return true;
        }
        if (currentInMeleeRange || ticksWithoutCompletedAttack < 20L) {
            return false;
        }
        // 0.5625 is 0.75 squared. With a current value of 16 (distance 4), the candidate must be
        // under 9 (distance 3).
        return candidateDistanceSq < currentDistanceSq * 0.5625D;
    }
}
