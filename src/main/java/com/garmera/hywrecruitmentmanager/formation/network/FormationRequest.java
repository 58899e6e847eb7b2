package com.garmera.hywrecruitmentmanager.formation.network;

import com.garmera.hywrecruitmentmanager.formation.layout.FormationSpec;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * One client-originated formation request.
 *
 * <p>It conveys the selection revision known to the client, an absolute anchor/layout
 * specification where the action needs one, and the queue mode. The client never lists the
 * selected units.
 *
 * @param dimension dimension expected by the client.
 * @param selectionRevision selection revision known to the client.
 * @param requestId client request identifier.
 * @param action which formation action to execute.
 * @param anchor absolute bounded anchor ({@code null} unless the action places or faces).
 * @param spec layout specification ({@code null} unless the action places or faces).
 * @param queued whether the request is queued after existing orders.
 */
public record FormationRequest(
    ResourceLocation dimension,
    long selectionRevision,
    long requestId,
    Action action,
    Vec3 anchor,
    FormationSpec spec,
    boolean queued
) {

    /** Largest accepted absolute X/Z anchor coordinate. */
    public static final double MAX_HORIZONTAL_COORDINATE = 30_000_000.0D;

    /**
     * Wire ids are explicit rather than ordinals, so reordering constants keeps the format. They
     * are sent as one unsigned byte, which limits them to 0 to 255.
     */
    public enum Action {
        /** Place the selected units in the requested shape at the anchor. */
        PLACE(0),
        /** Release the selected formation. */
        RELEASE(1),
        /** Combine the selected groups. */
        COMBINE(2),
        /** Dissolve the selected combined group. */
        DISSOLVE_COMBINED(3),
        /**
         * Like PLACE, this carries an anchor and spec.
         */
        FACE(4),
        FACE_TARGET(5);

        private final int wireId;

        Action(int wireId) { this.wireId = wireId; }

        public int wireId() { return wireId; }

        /**
         * An unknown id throws IllegalArgumentException, which decodeRequest wraps into a
         * DecoderException.
         */
        public static Action fromWireId(int id) {
            for (Action action : values()) if (action.wireId == id) return action;
            throw new IllegalArgumentException("Unknown formation action: " + id);
        }
    }

    /**
     * @param dimension selected dimension.
     * @param selectionRevision selection revision the client acted on.
     * @param requestId request identifier.
     * @param action formation action.
     * @param anchor bounded absolute anchor for place/face, otherwise null.
     * @param spec bounded geometry specification for place/face, otherwise null.
     * @param queued whether to queue after existing orders.
     */
    public FormationRequest(
        ResourceLocation dimension,
        long selectionRevision,
        long requestId,
        Action action,
        Vec3 anchor,
        FormationSpec spec,
        boolean queued
    ) {
        dimension = Objects.requireNonNull(dimension, "dimension");
        action = Objects.requireNonNull(action, "action");
        // This keeps the dimension within the length encodeRequest writes with.
        if (dimension.toString().length() > FormationPackets.MAX_DIMENSION_LENGTH) {
            throw new IllegalArgumentException("Dimension ID is too long");
        }
        // Request ids start at 0; FormationResponse reserves -1 for results not tied to any
        // request.
        if (selectionRevision < 0L || requestId < 0L) {
            throw new IllegalArgumentException("Formation revision and request ID must be nonnegative");
        }
        switch (action) {
            case PLACE, FACE, FACE_TARGET -> {
                anchor = Objects.requireNonNull(anchor, "anchor");
                spec = Objects.requireNonNull(spec, "spec");
                // Y must only be finite. X and Z are also capped at 30,000,000 in absolute value,
                // so 30,000,000.5 is rejected.
                if (!Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_)
                    || !Double.isFinite(anchor.f_82481_)
                    || Math.abs(anchor.f_82479_) > MAX_HORIZONTAL_COORDINATE
                    || Math.abs(anchor.f_82481_) > MAX_HORIZONTAL_COORDINATE) {
                    throw new IllegalArgumentException("Invalid formation anchor");
                }
            }
            case RELEASE, COMBINE, DISSOLVE_COMBINED -> {
                // These actions carry no layout and cannot be queued; queued=true alone is enough
                // to reject them.
                if (anchor != null || spec != null || queued) {
                    throw new IllegalArgumentException("Release cannot contain a layout or be queued");
                }
            }
        }
        this.dimension = dimension;
        this.selectionRevision = selectionRevision;
        this.requestId = requestId;
        this.action = action;
        this.anchor = anchor;
        this.spec = spec;
        this.queued = queued;
    }

}
