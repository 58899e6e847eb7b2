package com.garmera.hywrecruitmentmanager.formation.network;

import com.garmera.hywrecruitmentmanager.formation.layout.FormationLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Server result for one formation request.
 *
 * <p>Routes for accepted placements are sent separately through the movement packet. Slots are
 * only present on accepted results and are empty for rejections.
 *
 * @param requestId request being acknowledged, or {@code -1} when not tied to a request.
 * @param accepted whether the request was executed by the server.
 * @param reason lower-case reason key.
 * @param slots target slot for each affected unit.
 */
public record FormationResponse(
    long requestId,
    boolean accepted,
    String reason,
    List<FormationLayout.Slot> slots
) {

    public static final int MAX_REASON_LENGTH = 64;
    /**
     * Keys are 1 to 64 characters of lower-case letters and underscores; an empty key is rejected.
     * The limit matches the one used on the wire.
     */
    private static final Pattern REASON = Pattern.compile("[a-z_]{1," + MAX_REASON_LENGTH + "}");

    /**
     * @param requestId request being acknowledged or {@code -1}.
     * @param accepted whether the request was executed.
     * @param reason reason key.
     * @param slots accepted slot targets, otherwise empty.
     */
    public FormationResponse(
        long requestId,
        boolean accepted,
        String reason,
        List<FormationLayout.Slot> slots
    ) {
        // -1 marks a result not tied to a request; anything lower is rejected.
        if (requestId < -1L) throw new IllegalArgumentException("Invalid formation acknowledgement ID");
        reason = Objects.requireNonNull(reason, "reason");
        slots = Objects.requireNonNull(slots, "slots");
        if (!REASON.matcher(reason).matches()) {
            throw new IllegalArgumentException("Invalid formation reason key");
        }
        // A rejection must carry no slots. The MAX_MEMBERS bound matches the check in
        // decodeResponse.
        if (slots.size() > FormationLayout.MAX_MEMBERS || !accepted && !slots.isEmpty()) {
            throw new IllegalArgumentException("Invalid formation result count");
        }
        // List.copyOf yields an unmodifiable list and throws on null slots, so the duplicate check
        // runs on the list actually stored.
        List<FormationLayout.Slot> safeSlots = List.copyOf(slots);
        // Each member may appear in at most one slot.
        HashSet<UUID> unique = new HashSet<>();
        for (FormationLayout.Slot slot : safeSlots) {
            if (!unique.add(slot.memberId())) {
                throw new IllegalArgumentException("Duplicate formation result UUID");
            }
        }
        this.requestId = requestId;
        this.accepted = accepted;
        this.reason = reason;
        this.slots = safeSlots;
    }

}
