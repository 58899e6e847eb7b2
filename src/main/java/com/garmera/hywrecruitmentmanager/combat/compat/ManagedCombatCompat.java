/*
 * Runs managed combat behaviour on the server each tick and routes attacks, range queries and
 * cleanup to ManagedBetterCombat and ManagedShields. Forge events feed it: each living tick of a
 * managed mob on the server calls tick with the mob's current target, and a mob leaving a level
 * has its per-mob combat and shield state closed. register sets up both network channels.
 */
package com.garmera.hywrecruitmentmanager.combat.compat;

import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.abilities.PointAttack;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.BetterCombatState;
import ydmsama.hundred_years_war.main.utils.BetterCombatIntegration;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ManagedCombatCompat {
    private ManagedCombatCompat() {
    }

    public static void register() {
        ManagedCombatCompatNetwork.register();
        BetterCombatPresetNetwork.register();
    }

    public static void tick(final Mob mob, final LivingEntity target) {
        if (mob instanceof BaseCombatEntity nativeUnit
            && !NativeTemplateSettings.behavior(mob).extensions().betterCombat()) {
            final BetterCombatState state = nativeUnit.getBetterCombatState();
            // A native unit whose template turns the Better Combat extension off has any attack in
            // its upswing or upswing delay cancelled, so the unit's own Better Combat state cannot
            // finish that swing.
            if (state.upswingTicks > 0 || state.upswingDelayTicks > 0) {
                BetterCombatIntegration.cancelCurrentAttack(nativeUnit);
            }
        }
        ManagedBetterCombat.tick(mob, target);
        ManagedShields.tick(mob, target);
    }

    public static boolean attack(final Mob mob, final LivingEntity target) {
        // When no ability is active and the target is not the mob's point-attack command target, a
        // disabled normal attack or a block from a skill or a mage cast stops the swing. The
        // command target and active abilities bypass these blocks.
        if (!NormalAttackPolicy.abilityActive()
                && PointAttack.commandTarget(mob) != target
                && (!NormalAttackPolicy.enabled(mob)
                    || SkillRuntime.blocksNormalAttack(mob)
                    || MageCasting.blocksNormalAttacks(mob))) {
            // True is returned here without swinging and without the shield hook.
            return true;
        }
        ManagedShields.beforeAttack(mob);
        return ManagedBetterCombat.attack(mob, target);
    }

    public static double range(final Mob mob) {
        return ManagedBetterCombat.range(mob);
    }

    public static double meleeDistanceSqr(final Mob mob, final LivingEntity target) {
        return ManagedBetterCombat.meleeDistanceSqr(mob, target);
    }

    public static void close(final Mob mob) {
        ManagedBetterCombat.close(mob);
        ManagedShields.close(mob);
    }

    @SubscribeEvent
    public static void living(final LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob
                && !mob.m_9236_().f_46443_
                && NativeTemplateSettings.managed(mob)) {
            tick(mob, mob.m_5448_());
        }
    }

    @SubscribeEvent
    public static void left(final EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Mob mob) {
            // Combat state is closed only on the server, but the humanoid-support record is
            // forgotten on either side.
            if (!event.getLevel().f_46443_) {
                close(mob);
            }
            HumanoidCombatSupport.forget(mob);
        }
    }
}
