/*
 * Swimming counts as enabled only for mobs the template settings manage and whose template
 * extensions turn swimming on, and every other mob gets false.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.Mob;

/** Decides whether swimming is enabled for managed mobs. */
public final class SwimmingAvoidance {
    private SwimmingAvoidance() {
    }

    public static boolean enabled(Mob mob) {
        return NativeTemplateSettings.managed(mob)
                && NativeTemplateSettings.behavior(mob).extensions().enableSwimming();
    }
}
