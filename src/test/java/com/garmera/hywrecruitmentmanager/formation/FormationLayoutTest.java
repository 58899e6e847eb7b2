/*
 * Tests FormationLayout.plan and the constructors of FormationLayout.Member and FormationSpec
 * directly, with no world involved. The first test lists inputs that must throw
 * IllegalArgumentException. The second lays out members of two widths in every FormationShape and
 * checks that, on the x/z plane, no two slots are closer than half the sum of their members'
 * widths.
 */
package com.garmera.hywrecruitmentmanager.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.formation.layout.FormationLayout;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationShape;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The checks behind the "invalid_layout" rejection and the bounds of a formation request. */
class FormationLayoutTest {
    /**
     * Shared spec for the rejection checks, with the gap 0.5 and a yaw of 0.
     */
    private static final FormationSpec GRID = new FormationSpec(FormationShape.GRID, 2, 0.5, 0F);

    @Test
    void layoutsRejectWhatCannotBeLaidOut() {
        Vec3 anchor = new Vec3(-10, 64, 0);
        FormationLayout.Member one = new FormationLayout.Member(UUID.randomUUID(), 0.6, anchor);
        // Listing the same member twice is refused.
        assertThrows(IllegalArgumentException.class, () -> FormationLayout.plan(anchor, GRID, List.of(one, one)));
        List<FormationLayout.Member> crowd = new ArrayList<>();
        // i runs from 0 to MAX_MEMBERS inclusive, so the list holds one member more than the
        // limit.
        for (int i = 0; i <= FormationLayout.MAX_MEMBERS; i++) crowd.add(new FormationLayout.Member(UUID.randomUUID(), 0.6, anchor));
        assertThrows(IllegalArgumentException.class, () -> FormationLayout.plan(anchor, GRID, crowd));
        // A NaN coordinate in the anchor is refused.
        assertThrows(IllegalArgumentException.class,
                () -> FormationLayout.plan(new Vec3(Double.NaN, 64, 0), GRID, List.of(one)));
        // Widths of 0.6 and 3.0 are accepted elsewhere in this file, while 65 and 0 are refused.
        assertThrows(IllegalArgumentException.class, () -> new FormationLayout.Member(UUID.randomUUID(), 65, anchor));
        assertThrows(IllegalArgumentException.class, () -> new FormationLayout.Member(UUID.randomUUID(), 0, anchor));

        // The second argument is refused at 0 and at 65, the gap at 8.5, the yaw when NaN, and the
        // five-argument form when its last value is 201.
        assertThrows(IllegalArgumentException.class, () -> new FormationSpec(FormationShape.GRID, 0, 0.5, 0F));
        assertThrows(IllegalArgumentException.class, () -> new FormationSpec(FormationShape.GRID, 65, 0.5, 0F));
        assertThrows(IllegalArgumentException.class, () -> new FormationSpec(FormationShape.GRID, 2, 8.5, 0F));
        assertThrows(IllegalArgumentException.class, () -> new FormationSpec(FormationShape.GRID, 2, 0.5, Float.NaN));
        assertThrows(IllegalArgumentException.class, () -> new FormationSpec(FormationShape.GRID, 2, 0.5, 0F, 201));
        // A yaw of 190 is wrapped by a full turn to 190 − 360 = -170 instead of being refused.
        assertEquals(-170F, new FormationSpec(FormationShape.GRID, 2, 0.5, 190F).yaw());
    }

    @Test
    void slotsOfMixedSizesStayApart() {
        Vec3 anchor = new Vec3(-10, 64, 0);
        List<FormationLayout.Member> members = List.of(
                new FormationLayout.Member(UUID.randomUUID(), 0.6, anchor),
                new FormationLayout.Member(UUID.randomUUID(), 0.6, anchor),
                new FormationLayout.Member(UUID.randomUUID(), 3.0, anchor),
                new FormationLayout.Member(UUID.randomUUID(), 3.0, anchor));
        // Every shape gets the same four members, two 0.6 wide and two 3.0 wide, with a gap of 0
        // and a yaw of 37. Spacing must therefore come from the widths alone and hold off the
        // axes.
        for (FormationShape shape : FormationShape.values()) {
            List<FormationLayout.Slot> slots =
                    FormationLayout.plan(anchor, new FormationSpec(shape, 2, 0F, 37F), members).slots();
            assertEquals(members.size(), slots.size());
            for (int i = 0; i < slots.size(); i++) {
                for (int j = 0; j < i; j++) {
                    // For a 0.6 member next to a 3.0 member the required distance is (0.6 + 3.0) /
                    // 2 = 1.8. Only x and z count toward the distance.
                    double clearance = (width(members, slots.get(i)) + width(members, slots.get(j))) / 2;
                    Vec3 d = slots.get(i).target().m_82546_(slots.get(j).target());
                    assertTrue(Math.hypot(d.f_82479_, d.f_82481_) >= clearance, shape + " slots " + i + "," + j);
                }
            }
        }
    }

    /**
     * Looks up the width of the member a slot was given to; orElseThrow fails if a slot names an
     * id that was not in the input.
     */
    private static double width(List<FormationLayout.Member> members, FormationLayout.Slot slot) {
        return members.stream().filter(m -> m.id().equals(slot.memberId())).findFirst().orElseThrow().width();
    }
}
