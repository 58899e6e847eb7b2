package com.garmera.hywrecruitmentmanager.combat.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A Better Combat swing reaches what stands anywhere in its arc, not only on the line the unit faces. */
class BetterCombatApiTest {
    @Test
    void aSwingReachesATargetBesideTheLineItFacesButNotOneOutsideItsArc() {
        BetterCombatApi.Attack slash = new BetterCombatApi.Attack("slash", 0.5, 1.0, 120.0, null);
        AABB beside = new AABB(1.5, -0.5, 2.5, 2.5, 0.5, 3.5);
        AABB behind = new AABB(-3.5, -0.5, -3.5, -2.5, 0.5, -2.5);
        assertTrue(BetterCombatApi.intersects(slash, 5.0, Vec3.f_82478_, 0.0F, 0.0F, beside));
        assertFalse(BetterCombatApi.intersects(slash, 5.0, Vec3.f_82478_, 0.0F, 0.0F, behind));
    }
}
