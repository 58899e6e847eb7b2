/*
 * Holds a unit's tree clearing settings, rejecting a null timing or pattern and any out-of-range
 * duration at construction.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Objects;

/** Per-unit tree clearing behavior. */
public record TreeClearingSpec(boolean enabled, BlockBreakingSpec.Timing timing,
                               BlockBreakingSpec.Pattern pattern, double seconds,
                               boolean dropBlocks, boolean swing) {
  /**
   * Disabled by default, with instant batch clearing over one second, block drops and arm
   * swinging.
   */
  public static final TreeClearingSpec DEFAULT =
      new TreeClearingSpec(false,BlockBreakingSpec.Timing.INSTANT,
          BlockBreakingSpec.Pattern.BATCH,1D,true,true);

  public TreeClearingSpec {
    Objects.requireNonNull(timing); Objects.requireNonNull(pattern);
    // Double.isFinite also rejects NaN, which fails both comparisons and would otherwise pass; for
    // example 0.04 fails and 0.05 passes.
    if (!Double.isFinite(seconds) || seconds < .05 || seconds > 3600)
      throw new IllegalArgumentException("Tree clearing time must be between 0.05 and 3600 seconds");
  }
}
