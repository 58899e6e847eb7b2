package com.garmera.hywrecruitmentmanager.unit.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Client gate for the boss music of other mods (Iron's Spellbooks, Mowzie's Mobs): a managed unit plays it only when
 * its Boss music setting is on, as {@code UnitBossBars.filterMusic} does for vanilla boss bars.
 */
public final class ManagedBossMusic {
    private ManagedBossMusic() {
    }

    /** Whether a music request for the entity may go ahead: the request itself, unless the unit blocks it. */
    public static boolean request(Entity entity, Object handler, boolean requested) {
        return requested && !blocked(entity);
    }

    public static boolean blocked(Entity entity) {
        return entity instanceof Mob mob && NativeTemplateSettings.managed(mob)
                && !NativeTemplateSettings.behavior(mob).bossMusic();
    }

    /** A Mowzie request that went through; nothing more is needed, each later request is gated again. */
    public static void trackMowzie(Entity boss) {
    }
}
