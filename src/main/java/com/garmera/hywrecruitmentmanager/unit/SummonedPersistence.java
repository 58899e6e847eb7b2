/*
 * Decides whether a summoned mob may despawn and applies that decision, using a helper flag and a
 * birth despawn permission kept in persistent data; apply turns the two into the mob's persistence
 * setting.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mixin.ManagedPersistenceAccessor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

public final class SummonedPersistence {
    public static final String HELPER_KEY = "hyw_recruitment_manager:summoned_helper";
    public static final String BIRTH_DESPAWN = "hyw_recruitment_manager:helper_birth_despawn";

    private SummonedPersistence() {}

    /**
     * An explicit helper flag wins; otherwise any mob that has a summoned_by UUID counts as a
     * helper.
     */
    public static boolean helper(Mob mob) {
        var data = mob.getPersistentData();
        return data.m_128441_(HELPER_KEY)
                ? data.m_128471_(HELPER_KEY)
                : data.m_128403_("hyw_recruitment_manager:summoned_by");
    }

    public static boolean allowsDespawn(Mob mob) {
        return helper(mob) && birthPermission(mob);
    }

    /**
     * Permission comes either from the mob's behavior extensions or from its stored birth flag.
     */
    public static boolean birthPermission(Mob mob) {
        return NativeTemplateSettings.behavior(mob).extensions().summonedUnitsDespawn()
                || mob.getPersistentData().m_128471_(BIRTH_DESPAWN);
    }

    public static void inheritBirthPermission(Mob parent, Mob child) {
        if (NativeTemplateSettings.familyId(child).isEmpty()) {
            child.getPersistentData().m_128379_(BIRTH_DESPAWN, birthPermission(parent));
        }
    }

    public static void markHelper(Mob mob) {
        mob.getPersistentData().m_128379_(HELPER_KEY, true);
        apply(mob);
    }

    /**
     * The birth flag is copied only if the original has one, so otherwise the replacement keeps
     * its own; the helper state is always written explicitly.
     */
    public static void inheritPhase(Mob original, Mob replacement) {
        if (original.getPersistentData().m_128441_(BIRTH_DESPAWN)) {
            replacement.getPersistentData().m_128379_(BIRTH_DESPAWN,
                    original.getPersistentData().m_128471_(BIRTH_DESPAWN));
        }
        replacement.getPersistentData().m_128379_(HELPER_KEY, helper(original));
        apply(replacement);
    }

    /**
     * Despawning is allowed only for helpers with permission, and every other mob is made
     * persistent.
     */
    public static void apply(Mob mob) {
        if (allowsDespawn(mob)) ((ManagedPersistenceAccessor) mob)
                .hyrm$setPersistenceRequired(false);
        else mob.m_21530_();
    }
}
