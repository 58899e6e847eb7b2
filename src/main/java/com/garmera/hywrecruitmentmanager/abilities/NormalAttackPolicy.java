/*
 * Decides whether a mob's native normal attacks and their damage are allowed. enabled rejects
 * decoys and defers to template settings for managed mobs. ability runs an action with a
 * per-thread nesting depth raised, so damage dealt inside it is not suppressed. suppress combines
 * these with the point-attack, spell and marked-entity exemptions.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageBridge;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;

import java.util.function.Supplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Decides when a mob's native normal attacks are allowed. */
public final class NormalAttackPolicy {
    private static final ThreadLocal<Integer> ABILITY = ThreadLocal.withInitial(() -> 0);
    private NormalAttackPolicy() {}
    public static boolean abilityActive() { return ABILITY.get() > 0; }
    public static boolean enabled(Mob mob) {
        return !mob.getPersistentData().m_128471_("hyw_recruitment_manager:feature_decoy")
                && (!NativeTemplateSettings.managed(mob)
                || NativeTemplateSettings.behavior(mob).extensions().normalAttacks());
    }
    public static <T> T ability(Supplier<T> action) {
        // Restores the previous depth afterwards and removes the thread-local at the outermost
        // level, so an exception in a nested action cannot leave the depth raised.
        int nesting = ABILITY.get(); ABILITY.set(nesting + 1);
        try { return action.get(); }
        finally { if (nesting == 0) ABILITY.remove(); else ABILITY.set(nesting); }
    }
    public static boolean suppress(Mob attacker, DamageSource source) {
        // Damage is suppressed only when normal attacks are disabled and no exemption applies.
        // Even then, a direct entity marked as an independent ability or a mage spell entity lets
        // it through, while a null direct entity is suppressed.
        if (!enabled(attacker) && !PointAttack.authorizesDamage(attacker, source)
                && !MageBridge.spellDamage(source) && ABILITY.get() <= 0
                && !MageCasting.spellCallback(attacker)) {
            Entity direct = source.m_7640_();
            return direct == null || !direct.getPersistentData()
                    .m_128471_("hyw_recruitment_manager:independent_ability")
                    && !direct.getPersistentData().m_128471_("hyw_recruitment_manager:mage_spell_entity");
        }
        return false;
    }
    public static boolean ownsCombat(Mob mob) {
        // A mob's combat is owned when normal attacks are disabled, or when offensive abilities,
        // mage casting or skills are configured for it.
        return !enabled(mob) || AbilityRuntime.enabledOffense(mob)
                || NativeTemplateSettings.mage(mob).enabled()
                || SkillRuntime.configured(mob);
    }
}
