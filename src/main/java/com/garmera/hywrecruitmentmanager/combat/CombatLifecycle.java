/*
 * Adapts Forge living-entity events to the unit systems: deaths notify mounts and level
 * progression, server ticks drive unit restore and combat steps, attacks may be cancelled, and
 * hurt amounts are rewritten from edited settings. Each handler returns early for entities outside
 * its scope, and invalid-state exceptions from the tick and from unit resolution are caught
 * instead of propagated.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.abilities.AbilityRuntime;
import com.garmera.hywrecruitmentmanager.abilities.ImpactRuntime;
import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.features.CombatFeaturesRuntime;
import com.garmera.hywrecruitmentmanager.editor.runtime.LevelProgressionRuntime;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Forge adapters for death, combat ticks, and attack and hurt damage handling. */
public final class CombatLifecycle {
    private CombatLifecycle() { }

    /**
     * Mount cleanup needs an uncancelled death in a server level; the killer's scale is published
     * only when LevelProgressionRuntime.death returns true and the causing entity is a mob.
     */
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof Mob rider
            && rider.m_9236_() instanceof ServerLevel) MountService.riderDied(rider);
        if (LevelProgressionRuntime.death(event) && event.getSource().m_7639_() instanceof Mob killer) {
            ScaleRuntime.publish(killer);
        }
    }

    public static void livingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel)
            || !mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) return;
        // A unit that fails either liveness check is forgotten by CombatService and skips the rest
        // of the tick.
        if (!mob.m_6084_() || mob.m_213877_()) { CombatService.forget(mob); return; }
        try {
            // State restores come first, then combat, supply, ability and skill steps; combat,
            // ability and skill are skipped during a manual mage simulation.
            LevelProgressionRuntime.restore(mob);
            ForcedBowPoseState.tick(mob);
            MountService.restore(mob);
            if (!MagePreviewService.manualSimulation(mob)) CombatService.manage(mob);
            // Supply management runs even during a manual simulation.
            NativeSupplyBridge.manage(mob);
            if (!MagePreviewService.manualSimulation(mob)) {
                AbilityRuntime.tick(mob); SkillRuntime.tick(mob);
            }
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // An invalid unit state skips the rest of this tick.
        }
    }

    /**
     * A recipient rejected by ImpactRuntime cancels the attack at once, before the cancelled-event
     * check below.
     */
    public static void attacked(LivingAttackEvent event) {
        if (event.getSource().m_7639_() instanceof Mob actor
            && ImpactRuntime.rejectsRecipient(actor, event.getEntity(), event.getSource())) {
            event.setCanceled(true); return;
        }
        // Damage authorised by ImpactRuntime, or dealt by an attacker whose death feature is
        // active, is never suppressed here.
        if (event.isCanceled() || !(event.getSource().m_7639_() instanceof Mob attacker)
            || !(attacker.m_9236_() instanceof ServerLevel)
            || ImpactRuntime.authorizesDamage(attacker, event.getEntity(), event.getSource())
            || CombatFeaturesRuntime.deathActive(attacker)) return;
        if (NormalAttackPolicy.suppress(attacker, event.getSource())
            || CombatService.suppressDamage(attacker, event.getEntity())) event.setCanceled(true);
    }

    /**
     * Three cases: independent ability entities use their stored damage, projectile hits from
     * registered units use the template's projectile damage, and direct hits are scaled by the
     * edited attack ratio.
     */
    public static void projectileDamage(LivingHurtEvent event) {
        Entity direct = event.getSource().m_7640_();
        if (direct != null && direct.getPersistentData().m_128471_(
            "hyw_recruitment_manager:independent_ability")) {
            // 99 matches any numeric tag type.
            if (direct.getPersistentData().m_128425_(
                "hyw_recruitment_manager:ability_damage", 99)) {
                // Example: a stored 7.5 makes the hit deal 7.5; NaN, infinite or negative values
                // leave the amount unchanged.
                double damage = direct.getPersistentData().m_128459_("hyw_recruitment_manager:ability_damage");
                if (Double.isFinite(damage) && damage >= 0.0D) event.setAmount((float) damage);
            }
            // Independent ability hits stop here even without a stored value, so the shooter rules
            // below never apply to them.
            return;
        }
        if (!(event.getSource().m_7639_() instanceof Mob shooter)
            || !registeredLiving(shooter)) return;
        // A living direct entity that is not the shooter counts as a projectile only by the
        // damage-type tests on the source.
        boolean projectileDamage = direct != null && direct != shooter && (!(direct instanceof LivingEntity)
            || (!(event.getSource().m_276093_(DamageTypes.f_268566_)
                || event.getSource().m_276093_(DamageTypes.f_268511_))
                && !event.getSource().m_276093_(DamageTypes.f_268464_)));
        double independent = NativeTemplateSettings.projectileDamage(shooter);
        if (projectileDamage) {
            // A negative value keeps the incoming projectile damage.
            if (independent >= 0.0D) event.setAmount((float) independent);
            return;
        }
        // Only direct hits without an AI override are scaled by the edited attack damage.
        if (direct != shooter || NativeTemplateSettings.aiOverride(shooter)) return;
        // Example: ratio 1.5 turns 8 damage into 12; the result is clamped to 0..Float.MAX_VALUE
        // before the float cast, and a ratio of exactly 1 or a non-finite one is ignored.
        double ratio = ManagedEditedAttributes.attackDamageRatio(shooter);
        if (ratio != 1.0D && Double.isFinite(ratio)
            && NativeDamageAttributeContract.isIndependentNativeDamage(shooter, event.getEntity())) {
            event.setAmount((float) Math.min(Float.MAX_VALUE, Math.max(0.0D, event.getAmount() * ratio)));
        }
    }

    /**
     * Registered means in a server level, passing the liveness checks, being the instance the
     * level returns for its UUID, and resolved by UnitService; resolution errors count as
     * unregistered.
     */
    private static boolean registeredLiving(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !mob.m_6084_()
            || mob.m_213877_() || level.m_8791_(mob.m_20148_()) != mob) return false;
        try { return UnitService.resolve(mob).isPresent(); }
        catch (IllegalArgumentException | IllegalStateException invalid) { return false; }
    }
}
