package com.garmera.hywrecruitmentmanager.formation.layout;

import java.util.Objects;

/**
 * Complete, bounded description of one formation placement request.
 *
 * <p>{@code yaw} uses Minecraft's player yaw orientation and is normalised to {@code [-180, 180)}.
 * {@code dragFrontage} is the mouse sweep's game-distance span and defaults to {@code 0}.
 *
 * @param shape requested slot pattern.
 * @param columns column hint, between 1 and {@link #MAX_COLUMNS}.
 * @param gap non-negative spacing, at most {@link #MAX_GAP}.
 * @param yaw requested player-orientation yaw (normalised to {@code [-180, 180)}).
 * @param dragFrontage mouse-sweep game-distance span (0 when no sweep was made).
 */
public record FormationSpec(
    FormationShape shape,
    int columns,
    double gap,
    float yaw,
    double dragFrontage
) {

    public static final int MAX_COLUMNS = 64;
    public static final double MAX_GAP = 8.0D;

    /** Creates a spec with no mouse-sweep frontage. */
    public FormationSpec(FormationShape shape, int columns, double gap, float yaw) {
        this(shape, columns, gap, yaw, 0.0D);
    }

    /**
     * @param shape slot pattern.
     * @param columns column hint.
     * @param gap non-negative spacing.
     * @param yaw player-convention absolute yaw in degrees.
     * @param dragFrontage mouse-sweep game-distance span (0 when no sweep was made).
     */
    public FormationSpec(FormationShape shape, int columns, double gap, float yaw, double dragFrontage) {
        shape = Objects.requireNonNull(shape, "shape");
        // NaN fails isFinite, so only finite spans from 0 to 200 inclusive get through.
        if (!Double.isFinite(dragFrontage) || dragFrontage < 0.0D || dragFrontage > 200.0D) {
            throw new IllegalArgumentException("Invalid drag frontage");
        }
        if (columns < 1 || columns > MAX_COLUMNS) {
            throw new IllegalArgumentException("Formation columns must be between 1 and " + MAX_COLUMNS);
        }
        if (!Double.isFinite(gap) || gap < 0.0D || gap > MAX_GAP) {
            throw new IllegalArgumentException("Formation gap must be finite and between 0 and " + MAX_GAP);
        }
        if (!Float.isFinite(yaw)) {
            throw new IllegalArgumentException("Formation yaw must be finite");
        }
        // Java's % keeps the dividend's sign, so the result lies in (-360, 360) and the two checks
        // below shift it into [-180, 180). For example, 450 becomes 90, -190 becomes 170 and 180
        // becomes -180.
        yaw %= 360.0F;
        if (yaw >= 180.0F) yaw -= 360.0F;
        if (yaw < -180.0F) yaw += 360.0F;
        // Collapse negative zero
        if (yaw == 0.0F) yaw = 0.0F;
        // -0.0 passes the gap < 0 check. Record equality compares doubles like Double.compare, so
        // storing +0.0 keeps equal specs equal.
        if (gap == 0.0D) gap = 0.0D;
        this.shape = shape;
        this.columns = columns;
        this.gap = gap;
        this.yaw = yaw;
        this.dragFrontage = dragFrontage;
    }

}
