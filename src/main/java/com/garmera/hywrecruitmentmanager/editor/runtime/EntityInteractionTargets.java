/*
 * Resolves an interaction target to its owning Mob through any chain of part entities, and checks
 * whether a player is riding with that mob or is within reach of it or one of its parts.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.entity.PartEntity;

public final class EntityInteractionTargets {
    private EntityInteractionTargets() {
    }

    public static Mob mob(Entity target) {
        // The walk is capped at 8 parent links, so even a parent chain that loops back ends; a
        // root that is not a Mob yields null.
        for (int depth = 0; depth < 8 && target instanceof PartEntity<?> part; depth++) {
            target = part.getParent();
        }
        return target instanceof Mob mob ? mob : null;
    }

    /** True when the player rides on the same root vehicle as the targeted mob. */
    public static boolean riding(Player player, Entity target) {
        Mob mob = mob(target);
        return player != null && mob != null && player.m_20159_() && player.m_20201_() == mob.m_20201_();
    }

    public static boolean withinReach(Player player, Mob mob) {
        if (reachable(player, mob)) return true;
        // Parts are tried only when the mob body fails, and a multipart mob with a null part array
        // counts as unreachable.
        if (!mob.isMultipartEntity() || mob.getParts() == null) return false;

        for (PartEntity<?> part : mob.getParts()) if (reachable(player, part)) return true;
        return false;
    }

    private static boolean reachable(Player player, Entity target) {
        return target.m_6084_() && !target.m_213877_()
                && target.m_20191_().m_272282_(player.m_146892_()) <= 64.0D
                && player.m_142582_(target);
    }
}
