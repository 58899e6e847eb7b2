/*
 * Decides whether a mob's current target is close enough to attack, and how far its melee and
 * ranged attacks reach. Several sources are checked in a fixed order: compatibility hooks, mage
 * casting, held ranged weapons, ranged positioning, template attributes and behaviour, ranges read
 * from the mob's own goals, and vanilla-style width formulas. Each source can override or feed the
 * later ones. Goal range hooks call back in through originalGoalRange and
 * originalCrossbowGoalRange, so custom reach and siege tower height also apply to the mob's own
 * ranged goals.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.combat.ai.HeldRangedWeapons;
import com.garmera.hywrecruitmentmanager.combat.ai.ProjectileWeapons;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedPositioning;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatPresets;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedCombatCompat;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.unit.HyrmAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.config.HywGlobalModifierConfig;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;

public final class CombatReach {
    private CombatReach() {
    }

    /**
     * A mob is managed when its persistent data carries the unit key, whatever its entity class.
     */
    public static boolean managed(Mob mob) {
        return mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit");
    }

    /**
     * Either condition makes reach() ignore a native unit's own getAttackReach. The mounted part
     * counts only when m_20159_ is true and the template's behaviour enables the bonus.
     */
    public static boolean customized(Mob mob) {
        return hasReachAttributeOverride(mob)
                || mob.m_20159_() && NativeTemplateSettings.behavior(mob).mountedReachBonus();
    }

    /**
     * Counts as an override when the template sets the attribute, or when the instance's value
     * differs from the value m_22082_ reports for the attribute. A mob without the attribute
     * instance can still be overridden through the template.
     */
    public static boolean hasReachAttributeOverride(Mob mob) {
        AttributeInstance reach = mob.m_21051_(HyrmAttributes.ATTACK_REACH.get());
        return NativeTemplateSettings.attribute(mob, HyrmAttributes.ATTACK_REACH.get()) != null
                || reach != null && reach.m_22135_() != HyrmAttributes.ATTACK_REACH.get().m_22082_();
    }

    /**
     * Example of the template path: attribute value 3.0, mounted multiplier 1.5 and scale 2 give
     * 3.0 × 1.5 × 2 = 9.0. A mob with no reach attribute starts from 2.0.
     */
    public static double reach(Mob mob) {
        // Native units keep their own reach unless customized. That value is not scaled or
        // mount-multiplied here.
        if (mob instanceof BaseCombatEntity nativeUnit && !customized(mob)) {
            return nativeUnit.getAttackReach();
        }

        AttributeInstance instance = mob.m_21051_(HyrmAttributes.ATTACK_REACH.get());
        double base = instance == null ? 2.0D : instance.m_22135_();
        EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
        if (mob.m_20159_() && behavior.mountedReachBonus()) {
            base *= behavior.mountedReachMultiplier();
        }

        return base * ScaleRuntime.get(mob);
    }

    /**
     * Returns a squared distance to compare against the mob-to-target squared distance. Every
     * return path yields a squared value, possibly adjusted for the target's bounding box.
     */
    public static double meleeDistanceSqr(Mob mob, LivingEntity target) {
        // A finite compatibility result wins outright; a non-finite one (such as NaN) means "no
        // opinion".
        double compatibilityReach = ManagedCombatCompat.meleeDistanceSqr(mob, target);
        if (Double.isFinite(compatibilityReach)) {
            return compatibilityReach;
        }

        if (customized(mob) || NativeTemplateSettings.aiOverride(mob) || mob instanceof BaseCombatEntity) {
            double baseReach = reach(mob);
            return scaledPair(mob, target)
                    ? scaledDistanceSqr(mob, target, baseReach)
                    : baseReach * baseReach;
        }

        // Only unscaled pairs read native goal ranges. When several melee goals report a range,
        // the largest positive finite one is used.
        if (!scaledPair(mob, target)) {
            double nativeRange = Double.NaN;
            for (WrappedGoal goal : mob.f_21345_.m_148105_()) {
                if (goal.m_26015_() instanceof NativeMeleeGoalRange nativeRangeGoal) {
                    double candidate = nativeRangeGoal.hyrm$nativeMeleeRangeSqr(target);
                    if (Double.isFinite(candidate) && candidate > 0.0D) {
                        nativeRange = Double.isFinite(nativeRange) ? Math.max(nativeRange, candidate) : candidate;
                    }
                }
            }
            if (Double.isFinite(nativeRange)) {
                return nativeRange;
            }
        }

        // Vanilla melee range computed from unscaled widths
        double attackerReach = mob.m_20205_() / ScaleRuntime.get(mob) * 2.0D;
        double targetSize = target.m_20205_() / ScaleRuntime.get(target);
        double vanillaMeleeRange = Math.sqrt(attackerReach * attackerReach + targetSize);
        // The 2.0 cap applies only at normal scale. Scaled pairs get the uncapped range multiplied
        // back up by the attacker's scale and measured from the target's box.
        if (!scaledPair(mob, target)) {
            vanillaMeleeRange = Math.min(vanillaMeleeRange, 2.0D);
        }
        return scaledPair(mob, target)
                ? scaledDistanceSqr(mob, target, vanillaMeleeRange * ScaleRuntime.get(mob))
                : vanillaMeleeRange * vanillaMeleeRange;
    }

    /**
     * A null target is never a scaled pair, which keeps scaledDistanceSqr from being called
     * without a target.
     */
    public static boolean scaledPair(Mob mob, LivingEntity target) {
        return target != null
                && (ScaleRuntime.get(mob) != 1.0D || ScaleRuntime.get(target) != 1.0D);
    }

    // Converts a reach measured from the target's bounding box into a squared center-to-center threshold
    public static double scaledDistanceSqr(Mob mob, LivingEntity target, double scaledReach) {
        AABB bounds = target.m_20191_();
        Vec3 source = mob.m_20182_();
        // Per-axis gap from the mob's position to the target's box; each axis is zero when the
        // position lies inside that axis's span.
        double dx = Math.max(bounds.f_82288_ - source.f_82479_, Math.max(0.0D, source.f_82479_ - bounds.f_82291_));
        double dy = Math.max(bounds.f_82289_ - source.f_82480_, Math.max(0.0D, source.f_82480_ - bounds.f_82292_));
        double dz = Math.max(bounds.f_82290_ - source.f_82481_, Math.max(0.0D, source.f_82481_ - bounds.f_82293_));
        double boundsDistanceSqr = dx * dx + dy * dy + dz * dz;
        double normalReach = scaledReach
                - target.m_20205_() / ScaleRuntime.get(target) * 0.5D;
        // Clamped so that a reach smaller than half the target's width means "touching the box"
        // rather than a negative reach.
        normalReach = Math.max(0.0D, normalReach);
        double centerDistanceSqr = mob.m_20280_(target);
        return Math.max(0.0D, centerDistanceSqr - boundsDistanceSqr + normalReach * normalReach);
    }

    /**
     * Branch order matters. Forced melee applies only when mage casting does not block normal
     * attacks, and the held-weapon and positioning checks run before the generic ranged/melee
     * split.
     */
    public static boolean inCombatRange(Mob mob, LivingEntity target) {
        if (!MageCasting.blocksNormalAttacks(mob) && BetterCombatPresets.forcesMelee(mob)) {
            return mob.m_20280_(target) <= meleeDistanceSqr(mob, target);
        }
        if (MageCasting.blocksNormalAttacks(mob)) {
            double magicRange = MageCasting.range(mob, target);
            return mob.m_20280_(target) <= magicRange * magicRange;
        }
        if (NativeTemplateSettings.aiOverride(mob) && HeldRangedWeapons.supports(mob)) {
            double weaponRange = HeldRangedWeapons.range(mob);
            return mob.m_20280_(target) <= weaponRange * weaponRange;
        }
        // Ranged positioning is skipped for AI-overridden mobs and for mobs already using a native
        // ranged attack.
        if (!NativeTemplateSettings.aiOverride(mob) && !usesNativeRangedAttack(mob) && RangedPositioning.enabled(mob)) {
            return RangedPositioning.inRange(mob, target);
        }

        boolean ranged = mob instanceof EnderDragon
                || NativeTemplateSettings.aiOverride(mob) && ProjectileWeapons.held(mob) != null
                || !NativeTemplateSettings.aiOverride(mob) && usesNativeRangedAttack(mob);
        if (!ranged) {
            return mob.m_20280_(target) <= meleeDistanceSqr(mob, target);
        }

        // Ranged mobs, including the EnderDragon, use the target-specific volley range, squared
        // for the comparison.
        double range = ArrowVolley.targetRange(mob, target);
        return mob.m_20280_(target) <= range * range;
    }

    /**
     * The skeleton, Drowned and crossbow branches return early. A skeleton without a bow therefore
     * reports false, even though it would otherwise match the RangedAttackMob type check.
     */
    public static boolean usesNativeRangedAttack(Mob mob) {
        if (MageCasting.blocksNormalAttacks(mob)) {
            return true;
        }
        if (mob instanceof AbstractSkeleton) {
            return mob.m_21093_(stack -> stack.m_41720_() instanceof BowItem);
        }
        if (mob instanceof Drowned) {
            return mob.m_21055_(Items.f_42713_);
        }
        if (mob instanceof CrossbowAttackMob) {
            return mob.m_21093_(stack -> stack.m_41720_() instanceof CrossbowItem);
        }
        return mob instanceof RangedAttackMob
                || mob instanceof Guardian
                || mob instanceof EnderDragon
                || mob instanceof Ghast
                || mob instanceof Blaze;
    }

    /**
     * Example: a managed passenger seated at seat height 4.5 gains 4.5 blocks of ranged range.
     * Seats below zero and missing seats give 0.
     */
    public static double towerElevationBonus(Mob mob) {
        if (managed(mob) && mob.m_20202_() instanceof SiegeTowerEntity tower && NativeSiegeService.canPassengerFight(mob)) {
            return tower.getSeatForEntity(mob)
                    .map(seat -> Math.max(0.0D, seat.getPosition().f_82480_))
                    .orElse(0.0D);
        }
        return 0.0D;
    }

    /**
     * The first three branches return their range as is. Only the fallback path adds mounted
     * multipliers and tower height.
     */
    public static double rangedRange(Mob mob) {
        if (MageCasting.blocksNormalAttacks(mob)) {
            return MageCasting.range(mob);
        }
        if (NativeTemplateSettings.aiOverride(mob) && HeldRangedWeapons.supports(mob)) {
            return HeldRangedWeapons.range(mob);
        }
        if (mob instanceof BaseCombatEntity nativeUnit) {
            return ArrowVolley.nativeBaseRange(nativeUnit);
        }

        double baseRange = HyrmConfig.COMBAT_RANGED_RANGE.get();
        // A reach override replaces the whole fallback chain with reach(), which already carries
        // scale and the mounted multiplier.
        if (hasReachAttributeOverride(mob)) {
            baseRange = reach(mob);
        } else {
            double nativeCrossbowRange = nativeCrossbowRange(mob);
            if (Double.isFinite(nativeCrossbowRange)) {
                baseRange = nativeCrossbowRange;
            }
            // Goal ranges are stored squared and are consulted only when no native crossbow range
            // exists. They can raise the configured default but never lower it.
            for (WrappedGoal goal : mob.f_21345_.m_148105_()) {
                if (!Double.isFinite(nativeCrossbowRange) && goal.m_26015_() instanceof NativeRangedGoalRange nativeRange) {
                    baseRange = Math.max(baseRange, Math.sqrt(nativeRange.hyrm$originalRangeSqr()));
                }
            }
            if (mob instanceof Ghast) {
                baseRange = Math.max(baseRange, 64.0D);
            }
            if (mob instanceof EnderDragon) {
                baseRange = Math.max(baseRange, 64.0D);
            }
            // Example: a config value of 16, a volley bow and a global multiplier of 1.2 give 120.
            // A mounted multiplier of 1.5 then gives 180, and a tower seat at 4 ends at 184.
            if (ArrowVolley.enabled(mob) && mob.m_21093_(stack -> stack.m_41720_() instanceof BowItem)) {
                baseRange = Math.max(baseRange, 100.0D * HywGlobalModifierConfig.INSTANCE.getGlobalRangedAttackRangeMultiplier());
            }
            EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
            if (mob.m_20159_() && behavior.mountedReachBonus()) {
                baseRange *= behavior.mountedReachMultiplier();
            }
        }
        return baseRange + towerElevationBonus(mob);
    }

    /**
     * Every mob not listed below uses inCombatRange. Only native ranged mobs without overrides get
     * a radius built from their own crossbow or goal range.
     */
    public static boolean inNativeApproachRange(Mob mob, LivingEntity target) {
        if (MageCasting.blocksNormalAttacks(mob)) {
            double magicRange = MageCasting.approachRange(mob, target);
            return mob.m_20280_(target) <= magicRange * magicRange;
        }
        if (RangedPositioning.enabled(mob)) {
            return RangedPositioning.inRange(mob, target);
        }
        if (!usesNativeRangedAttack(mob)
                || hasReachAttributeOverride(mob)
                || ArrowVolley.enabled(mob)
                        && mob.m_21093_(stack -> stack.m_41720_() instanceof BowItem)
                || mob instanceof BaseCombatEntity
                || mob instanceof Guardian
                || mob instanceof Ghast
                || mob instanceof EnderDragon
                || mob instanceof Blaze) {
            return inCombatRange(mob, target);
        }

        // Unlike rangedRange, there is no config default here. When neither crossbow nor goal
        // ranges give a positive finite value, the radius falls back to a width-based contact
        // distance.
        double radius = nativeCrossbowRange(mob);
        if (!Double.isFinite(radius)) {
            for (WrappedGoal goal : mob.f_21345_.m_148105_()) {
                if (goal.m_26015_() instanceof NativeRangedGoalRange nativeRange) {
                    double range = Math.sqrt(nativeRange.hyrm$originalRangeSqr());
                    if (Double.isFinite(range) && range > 0.0D) {
                        radius = Double.isFinite(radius) ? Math.max(radius, range) : range;
                    }
                }
            }
        }
        if (Double.isFinite(radius)) {
            EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
            if (mob.m_20159_() && behavior.mountedReachBonus()) {
                radius *= behavior.mountedReachMultiplier();
            }
            radius += towerElevationBonus(mob);
        } else {
            // Example: two mobs of width 0.6 give 0.6 + 0.5 = 1.1, compared squared as 1.21.
            radius = (mob.m_20205_() + target.m_20205_()) * 0.5D + 0.5D;
        }
        return mob.m_20280_(target) <= radius * radius;
    }

    /**
     * Returns NaN for "unknown" so that callers can fall back. AI-overridden mobs and mobs without
     * a crossbow matching the m_21093_ predicate never get a native value.
     */
    private static double nativeCrossbowRange(Mob mob) {
        if (NativeTemplateSettings.aiOverride(mob)
                || !mob.m_21093_(stack -> stack.m_41720_() instanceof CrossbowItem)) {
            return Double.NaN;
        }

        double nativeRange = Double.NaN;
        for (WrappedGoal goal : mob.f_21345_.m_148105_()) {
            if (goal.m_26015_() instanceof RangedCrossbowAttackGoal
                    && goal.m_26015_() instanceof NativeRangedGoalRange nativeRangeGoal) {
                nativeRange = Double.isFinite(nativeRange)
                        ? Math.max(nativeRange, Math.sqrt(nativeRangeGoal.hyrm$originalRangeSqr()))
                        : Math.sqrt(nativeRangeGoal.hyrm$originalRangeSqr());
            }
        }
        // If no crossbow goal reports a range, the value comes from m_6615_ on the crossbow in the
        // m_21205_ stack, but only when m_5886_ accepts that item.
        if (!Double.isFinite(nativeRange) && mob instanceof CrossbowAttackMob
                && mob.m_21205_().m_41720_() instanceof CrossbowItem crossbow
                && mob.m_5886_(crossbow)) {
            nativeRange = crossbow.m_6615_();
        }
        return nativeRange;
    }

    /**
     * The original goal range is kept unless the mob is managed and customized or on a tower seat.
     * Tower height alone is enough to switch the goal to rangedRange.
     */
    public static double originalCrossbowGoalRange(Mob mob, double originalRange) {
        return managed(mob) && (customized(mob) || towerElevationBonus(mob) > 0.0D)
                ? rangedRange(mob)
                : originalRange;
    }

    /**
     * By operator precedence, the managed requirement binds only to customized. The tower and
     * volley-bow conditions each switch on their own. The range is then target-specific when
     * m_5448_ returns a target and general otherwise.
     */
    public static double originalGoalRange(Mob mob, double originalRange) {
        return managed(mob) && customized(mob)
                || towerElevationBonus(mob) > 0.0D
                || ArrowVolley.enabled(mob) && mob.m_21093_(stack -> stack.m_41720_() instanceof BowItem)
                        ? mob.m_5448_() == null
                                ? rangedRange(mob)
                                : ArrowVolley.targetRange(mob, mob.m_5448_())
                        : originalRange;
    }
}
