/*
 * Reports true for a mob that the template settings manage, or whose persistent data holds the
 * unit key, and false for any other mob.
 */
package com.garmera.hywrecruitmentmanager.combat.loadout;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.Mob;

public final class ManagedTameNotifications {
    private ManagedTameNotifications() {
    }

    public static boolean suppress(Mob mob) {
        return NativeTemplateSettings.managed(mob)
                || mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit");
    }
}
