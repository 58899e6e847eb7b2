/*
 * Runs a combo-based melee system for managed mobs whose weapons have BetterCombatApi metadata.
 * attack() checks eligibility, picks the next combo attack (alternating hands when dual wielding),
 * sends an animation and schedules a hit tick; tick() runs once per clock tick, cancels the swing
 * when the target, weapon or preset changes, and at the hit tick calls resolve() to damage every
 * entity the swing's sweep reaches. Per-mob progress lives in STATES, and swings that only play an
 * animation keep their own timing in VISUAL_STATES. range() and meleeDistanceSqr() give reach
 * figures without changing any state.
 */
package com.garmera.hywrecruitmentmanager.combat.compat;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.CombatVisibility;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.BetterCombatPresetSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedEquipment;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.unit.HyrmAttributes;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class ManagedBetterCombat {
    /**
     * Fixed modifier ids, so resolve() can remove the temporary damage modifiers by id in its
     * finally block whether or not they were added.
     */
    private static final UUID DAMAGE = UUID.fromString("73be6b0d-1245-4b72-83d8-e89d01e2aacc");
    private static final UUID PASSIVE_DAMAGE = UUID.fromString("92dce779-c4db-42d6-baae-d89b189bf4d5");
    /**
     * Weak keys let a mob's entry disappear once the mob is no longer referenced; the synchronized
     * wrapper covers map operations only, not the fields of the State objects it holds.
     */
    private static final Map<Mob, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Timing for animation-only swings, kept apart from State so it never affects real combo or
     * cooldown progress.
     */
    private static final Map<Mob, VisualState> VISUAL_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ManagedBetterCombat() {}

    /**
     * hitAt is -1 when no swing is pending, otherwise the clock tick on which damage lands.
     * profile, target and weapon are captured at swing start so tick() can cancel if any of them
     * changes. resolving is true only while resolve() runs, and attack() refuses to start a swing
     * during that time.
     */
    private static final class State {
        long tick = -1L;
        long hitAt = -1L;
        long nextAttack;
        long lastAttack;
        int combo;
        boolean resolving;
        Object profile;
        LivingEntity target;
        /**
         * Starts as the empty-stack constant so the stack comparison in tick() never receives
         * null.
         */
        ItemStack weapon = ItemStack.f_41583_;
        BetterCombatApi.Weapon attributes;
        BetterCombatApi.Attack attack;
        boolean offHand;
        boolean dual;
    }

    private static final class VisualState {
        long nextAttack;
        int combo;
    }

    /**
     * Every condition must hold. A projectile weapon is accepted only under a full preset, and a
     * BaseCombatEntity only with the AI override. The level and liveness checks come first, so the
     * later lookups short-circuit on dead or client-side mobs.
     */
    public static boolean supported(Mob creature) {
        return creature.m_9236_() instanceof ServerLevel
                && creature.m_6084_()
                && !creature.m_213877_()
                && NativeTemplateSettings.managed(creature)
                && HumanoidCombatSupport.eligible(creature)
                && NativeTemplateSettings.behavior(creature).extensions().betterCombat()
                && !ManagedShields.raised(creature)
                && (!(creature.m_21205_().m_41720_() instanceof ProjectileWeaponItem)
                        || BetterCombatPresets.full(creature))
                && (!(creature instanceof BaseCombatEntity) || NativeTemplateSettings.aiOverride(creature))
                && BetterCombatApi.metadata(creature, creature.m_21205_()) != null;
    }

    /**
     * Returns false when this system does not take the attack: during resolve, when unsupported,
     * when no weapon attributes exist, or when the mob stays in the item-use state after the
     * shield step. Otherwise it returns true, even if no swing starts this call because of
     * cooldown, reach or a pending hit.
     */
    public static boolean attack(Mob creature, LivingEntity target) {
        State s = STATES.get(creature);
        if (s != null && s.resolving) return false;
        if (!supported(creature)) {
            // Repeats most of supported() except the metadata and preset-weapon checks, so a
            // VISUAL_ONLY preset can still animate when the full damage path is unavailable.
            if (NativeTemplateSettings.managed(creature)
                    && HumanoidCombatSupport.eligible(creature)
                    && NativeTemplateSettings.behavior(creature).extensions().betterCombat()
                    && !(creature.m_21205_().m_41720_() instanceof ProjectileWeaponItem)
                    && !ManagedShields.raised(creature)
                    && !creature.m_6117_()) {
                if (target != null
                        && CombatRules.explicitDamageAllowed(creature, target)
                        && BetterCombatPresets.spec(creature).mode()
                                == BetterCombatPresetSpec.Mode.VISUAL_ONLY) {
                    // Animation only: play the swing without dealing damage.
                    BetterCombatApi.Weapon presentation = BetterCombatApi.visualWeapon(creature);
                    if (presentation != null) {
                        VisualState visual = VISUAL_STATES.computeIfAbsent(creature, ignored -> new VisualState());
                        long now = PreviewClock.now(creature);
                        // Cycles through the presentation attacks with floorMod; with three
                        // attacks, combo 0, 1, 2, 3 picks 0, 1, 2, 0, and the index stays
                        // non-negative if the counter overflows.
                        if (now >= visual.nextAttack) {
                            BetterCombatApi.Attack selected = presentation.attacks().get(
                                    Math.floorMod(visual.combo++, presentation.attacks().size()));
                            int cooldown = cooldown(creature);
                            visual.nextAttack = now + cooldown;
                            ManagedCombatCompatNetwork.animation(creature, selected.animation(), cooldown,
                                    (float) selected.upswing(), false);
                        }
                    }
                }
            }
            // This branch always returns false, including after a visual swing, because no damage
            // is scheduled.
            return false;
        }
        if (target == null || !CombatRules.explicitDamageAllowed(creature, target)) return true;
        long now = PreviewClock.now(creature);
        s = STATES.computeIfAbsent(creature, ignored -> new State());
        // Allows only one swing in flight, and no new swing before the previous cooldown ends.
        if (s.hitAt >= 0L || now < s.nextAttack) return true;
        // Resets the combo after an idle gap longer than max(20, cooldown × combo_reset_rate).
        // With a 12-tick cooldown and rate 3.0 the limit is 36 ticks, so a 40-tick gap restarts at
        // combo 0; a 5-tick cooldown gives 15, raised to 20.
        if (now - s.lastAttack > Math.max(20L, Math.round(
                cooldown(creature) * BetterCombatApi.config("combo_reset_rate", 3.0)))) s.combo = 0;
        BetterCombatApi.Weapon main = BetterCombatApi.metadata(creature, creature.m_21205_());
        BetterCombatApi.Weapon off = BetterCombatApi.nativeMetadata(creature, creature.m_21206_());
        boolean dual = dual(main, off);
        s.dual = dual;
        // When dual wielding, even combos use the main hand and odd combos the off hand: 0 main, 1
        // off, 2 main.
        s.offHand = dual && (s.combo & 1) == 1;
        s.attributes = BetterCombatApi.weapon(creature, s.offHand ? creature.m_21206_() : creature.m_21205_(),
                s.offHand, dual);
        if (s.attributes == null) return false;
        // Halving in dual mode lets each hand advance through its own attack list: combos 0 and 1
        // use attack 0 of each hand, combos 2 and 3 use attack 1.
        int attackCombo = dual ? s.combo / 2 : s.combo;
        s.attack = s.attributes.attacks().get(Math.floorMod(attackCombo, s.attributes.attacks().size()));
        creature.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Reach is checked with the yaw pointing at the target, not the mob's current body yaw;
        // out of reach counts as handled but starts nothing.
        if (!within(creature, target, s.attributes, s.attack, aimYaw(creature, target))) return true;
        ManagedShields.beforeAttack(creature);
        // The shield step runs first; if the mob is still using an item afterwards, the attack is
        // given back to the caller.
        if (creature.m_6117_()) return false;
        s.profile = BetterCombatPresets.selected(creature);
        s.target = target;
        // A copy, so later changes to the held stack show up as a mismatch in tick() and cancel
        // the swing.
        s.weapon = (s.offHand ? creature.m_21206_() : creature.m_21205_()).m_41777_();
        int cooldown = cooldown(creature, s.offHand, s.dual);
        // The hit lands a clamped fraction of the cooldown after the start. Cooldown 12 with
        // upswing 0.5 and multiplier 1.0 gives hitAt = now + 6; the lower bound of 1 keeps the hit
        // off the starting tick.
        double upswingRate = Mth.m_14008_(s.attack.upswing()
                * BetterCombatApi.upswingMultiplier(), 0.2, 1.0);
        s.hitAt = now + Math.max(1L, Math.round(cooldown * upswingRate));
        s.nextAttack = now + cooldown;
        s.lastAttack = now;
        // The animation may come from a different attack than the one used for damage; the clamped
        // upswing rate and the active-hand flag go to the client with it.
        BetterCombatApi.Attack visual = BetterCombatApi.visualAttack(
                creature, s.attack, s.combo, s.offHand, s.dual);
        ManagedCombatCompatNetwork.animation(creature, visual.animation(), cooldown,
                (float) upswingRate, s.offHand);
        return true;
    }

    /**
     * Advances a pending swing and chains the next one. Mobs with no State entry are skipped,
     * since a swing must first be started by attack().
     */
    public static void tick(Mob creature, LivingEntity target) {
        State s = STATES.get(creature);
        if (s == null) return;
        long now = PreviewClock.now(creature);
        // Guards against running twice in one clock tick when several callers tick the same mob.
        if (s.tick == now) return;
        s.tick = now;
        if (!supported(creature)) {
            close(creature);
            return;
        }
        // A cancelled swing leaves target null, and nothing more happens until attack() records a
        // new one.
        if (s.target == null) return;
        // Cancels on a different preset object (compared by identity), a switched, dead or removed
        // target, suppressed damage, or a change of item or tags in the active hand since the
        // swing began.
        if (s.profile != BetterCombatPresets.selected(creature)
                || target != s.target
                || target == null
                || !target.m_6084_()
                || target.m_213877_()
                || CombatService.suppressDamage(creature, target)
                || !ItemStack.m_150942_(s.weapon, s.offHand
                        ? creature.m_21206_()
                        : creature.m_21205_())) {
            cancel(creature, s);
            return;
        }
        // hitAt is cleared before the reach check, so the hit fires at most once. A target that
        // leaves the sweep during the upswing takes no damage, and the combo does not advance.
        if (s.hitAt >= 0L && now >= s.hitAt) {
            s.hitAt = -1L;
            if (CombatRules.explicitDamageAllowed(creature, target)
                    && within(creature, target, s.attributes, s.attack, aimYaw(creature, target))) {
                resolve(creature, s);
                s.combo++;
            }
        }
        // Chains the next swing once the cooldown ends and no hit is pending, unless the flag
        // check on the mob or an active movement order forbids fighting.
        if (s.hitAt < 0L && now >= s.nextAttack && !creature.m_21525_()
                && (!MovementService.isActive(creature)
                        || MovementService.canFightDuringOrder(creature, target))) {
            attack(creature, target);
        }
    }

    /**
     * Applies one swing's damage through the mob's normal hit call, using temporary attack-damage
     * modifiers and, for off-hand swings, temporarily swapped hands. The finally block undoes both
     * even if a hit throws.
     */
    private static void resolve(Mob creature, State s) {
        ServerLevel level = (ServerLevel) creature.m_9236_();
        AttributeInstance damage = creature.m_21051_(Attributes.f_22281_);
        if (damage == null) return;
        double multiplier = s.attack.multiplier();
        // Multipliers that are not finite or lie outside 0..100 abort the hit without changing
        // anything.
        if (!Double.isFinite(multiplier) || multiplier < 0.0 || multiplier > 100.0) return;
        if (s.dual) multiplier *= BetterCombatApi.config(s.offHand
                ? "dual_wielding_off_hand_damage_multiplier"
                : "dual_wielding_main_hand_damage_multiplier", 1.0);
        ItemStack main = creature.m_21205_();
        ItemStack off = creature.m_21206_();
        // The Unbreakable tags are read before any swap, so each stack can be put back to exactly
        // its prior tag, or to having none, after each hand swap.
        Tag mainUnbreakable = main.m_41783_() == null
                ? null : main.m_41783_().m_128423_("Unbreakable");
        Tag offUnbreakable = off.m_41783_() == null
                ? null : off.m_41783_().m_128423_("Unbreakable");
        s.resolving = true;
        try {
            // Moves the main stack's main-hand attribute modifiers out and the off stack's in,
            // then swaps the slots, so the hit uses the off-hand weapon's stats; the finally block
            // reverses both steps.
            if (s.offHand) {
                // Temporarily swap hands so the off-hand weapon strikes as the main hand.
                creature.m_21204_().m_22161_(main.m_41638_(EquipmentSlot.MAINHAND));
                creature.m_21204_().m_22178_(off.m_41638_(EquipmentSlot.MAINHAND));
                ManagedEquipment.write(() -> {
                    creature.m_8061_(EquipmentSlot.MAINHAND, off);
                    creature.m_8061_(EquipmentSlot.OFFHAND, main);
                    return true;
                });
                restoreDurability(main, mainUnbreakable);
                restoreDurability(off, offUnbreakable);
            }
            // The ADDITION amount is the fallback minus the base, so the total base becomes the
            // fallback. With base 1 and fallback 4 the modifier is +3.
            if (HyrmAttributes.hasAddedAttackDamage(creature.m_6095_())
                    && NativeTemplateSettings.attribute(creature, Attributes.f_22281_) == null) {
                damage.m_22118_(new AttributeModifier(PASSIVE_DAMAGE,
                        "Managed passive weapon damage",
                        HyrmConfig.COMBAT_FALLBACK_DAMAGE.get()
                                - damage.m_22115_(),
                        AttributeModifier.Operation.ADDITION));
            }
            // MULTIPLY_TOTAL with multiplier - 1 scales the final value: 1.25 adds 0.25 for ×1.25,
            // and 0 gives ×0, no damage.
            damage.m_22118_(new AttributeModifier(DAMAGE, "Managed Better Combat combo",
                    multiplier - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
            // The search box is inflated by the reach plus one block; each candidate is then
            // checked by within() with the yaw toward the primary target, so one sweep can hit
            // several entities.
            List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                    creature.m_20191_().m_82400_(range(creature, s.attributes) + 1.0),
                    candidate -> candidate == s.target || CombatRules.allowed(creature, candidate));
            float attackYaw = aimYaw(creature, s.target);
            for (LivingEntity candidate : candidates) {
                if (CombatRules.explicitDamageAllowed(creature, candidate)
                        && within(creature, candidate, s.attributes, s.attack, attackYaw)) {
                    creature.m_7327_(candidate);
                }
            }
            creature.m_6674_(s.offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            BetterCombatApi.Sound sound = s.attack.sound();
            if (sound != null) {
                ResourceLocation id = ResourceLocation.m_135820_(sound.id());
                SoundEvent event = id == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(id);
                if (event != null) {
                    // Randomizes pitch symmetrically: pitch 1.0 with randomness 0.1 yields 0.9 to
                    // 1.1.
                    float pitch = sound.pitch()
                            + (creature.m_217043_().m_188501_() * 2.0F - 1.0F) * sound.randomness();
                    creature.m_5496_(event, sound.volume(), pitch);
                }
            }
        } finally {
            // Removing by id is harmless when the modifier was never added, such as PASSIVE_DAMAGE
            // when that branch was skipped.
            damage.m_22120_(DAMAGE);
            damage.m_22120_(PASSIVE_DAMAGE);
            if (s.offHand) {
                creature.m_21204_().m_22161_(off.m_41638_(EquipmentSlot.MAINHAND));
                creature.m_21204_().m_22178_(main.m_41638_(EquipmentSlot.MAINHAND));
                ManagedEquipment.write(() -> {
                    creature.m_8061_(EquipmentSlot.MAINHAND, main);
                    creature.m_8061_(EquipmentSlot.OFFHAND, off);
                    return true;
                });
                restoreDurability(main, mainUnbreakable);
                restoreDurability(off, offUnbreakable);
            }
            // Cleared last, so attack() stays blocked until the hands and attributes are back in
            // place.
            s.resolving = false;
        }
    }

    /**
     * A null value means the tag was absent, so it is removed; otherwise the captured tag is
     * written back.
     */
    private static void restoreDurability(ItemStack stack, Tag value) {
        if (value == null) {
            stack.m_41749_("Unbreakable");
        } else {
            stack.m_41784_().m_128365_("Unbreakable", value);
        }
    }

    /**
     * Dual wielding needs metadata for both hands and no two-handed weapon; the off hand is looked
     * up through nativeMetadata only.
     */
    private static boolean dual(BetterCombatApi.Weapon main, BetterCombatApi.Weapon off) {
        return main != null && off != null && !main.twoHanded() && !off.twoHanded();
    }

    /**
     * Returns reach divided by the mob's scale, or -1 when unsupported or when no weapon is
     * selected.
     */
    public static double range(Mob creature) {
        if (!supported(creature)) return -1.0;
        SelectedAttack selected = selectedAttack(creature);
        return selected == null ? -1.0
                : range(creature, selected.weapon()) / ScaleRuntime.get(creature);
    }

    /**
     * A reach attribute override wins outright. Otherwise weapon range × scale, with a mounted
     * multiplier: 2.5 range at scale 1.2 gives 3.0, and mounted ×1.5 gives 4.5.
     */
    private static double range(Mob creature, BetterCombatApi.Weapon weapon) {
        if (CombatReach.hasReachAttributeOverride(creature)) return CombatReach.reach(creature);
        double range = weapon.range() * ScaleRuntime.get(creature);
        EntityBehavior behavior = NativeTemplateSettings.behavior(creature);
        if (creature.m_20159_() && behavior.mountedReachBonus())
            range *= behavior.mountedReachMultiplier();
        return range;
    }

    private record SelectedAttack(BetterCombatApi.Weapon weapon,
            BetterCombatApi.Attack attack) {}

    /**
     * During a swing it returns that swing's weapon and attack; otherwise it predicts the next
     * attack with the same combo reset and hand alternation as attack(), without changing State.
     */
    private static SelectedAttack selectedAttack(Mob creature) {
        State s = STATES.get(creature);
        if (s != null && s.hitAt >= 0L) return new SelectedAttack(s.attributes, s.attack);
        int combo = s == null ? 0 : s.combo;
        if (s != null && PreviewClock.now(creature) - s.lastAttack > Math.max(20L, Math.round(
                cooldown(creature) * BetterCombatApi.config("combo_reset_rate", 3.0)))) combo = 0;
        BetterCombatApi.Weapon main = BetterCombatApi.metadata(creature, creature.m_21205_());
        BetterCombatApi.Weapon off = BetterCombatApi.nativeMetadata(creature, creature.m_21206_());
        boolean dual = dual(main, off);
        boolean offHand = dual && (combo & 1) == 1;
        BetterCombatApi.Weapon weapon = BetterCombatApi.weapon(creature,
                offHand ? creature.m_21206_() : creature.m_21205_(), offHand, dual);
        return weapon == null ? null : new SelectedAttack(weapon, weapon.attacks().get(
                Math.floorMod(dual ? combo / 2 : combo, weapon.attacks().size())));
    }

    /**
     * NaN when unsupported or no weapon is selected. The lower bound adds range² to the center
     * distance² after subtracting the gap from the swing origin to the target's closest point. The
     * result is at least the center distance² when the target can be struck and strictly below it
     * when not. Example: center 9, gap 4, range² 6.25 gives 11.25 when strikable.
     */
    public static double meleeDistanceSqr(Mob creature, LivingEntity target) {
        if (!supported(creature) || target == null) return Double.NaN;
        SelectedAttack selected = selectedAttack(creature);
        if (selected == null) return Double.NaN;
        double centerDistance = creature.m_20280_(target);
        double range = range(creature, selected.weapon());
        Vec3 origin = tracingOrigin(creature);
        Vec3 closest = closestPoint(origin, target);
        double lowerBound = centerDistance - origin.m_82557_(closest) + range * range;
        if (within(creature, target, selected.weapon(), selected.attack(), aimYaw(creature, target)))
            return Math.max(centerDistance, lowerBound);
        return Math.min(lowerBound, Math.nextDown(centerDistance));
    }

    /**
     * Sweeps start at eye height raised by 15% of the mob's height.
     */
    private static Vec3 tracingOrigin(Mob creature) {
        return creature.m_146892_().m_82520_(0.0, creature.m_20206_() * 0.15, 0.0);
    }

    /**
     * Clamping each coordinate to the inflated box gives the box point nearest the origin, or the
     * origin itself when inside.
     */
    private static Vec3 closestPoint(Vec3 origin, LivingEntity target) {
        AABB box = target.m_20191_().m_82400_(target.m_6143_());
        return new Vec3(Mth.m_14008_(origin.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(origin.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(origin.f_82481_, box.f_82290_, box.f_82293_));
    }

    /**
     * Converts the horizontal direction to game yaw: a target along +z gives atan2(1, 0) = 90°,
     * minus 90, which is 0. Near-zero horizontal offsets keep the current yaw.
     */
    private static float aimYaw(Mob creature, LivingEntity target) {
        Vec3 delta = target.m_20182_().m_82546_(creature.m_20182_());
        return delta.m_165925_() < 1.0E-6 ? creature.m_146908_()
                : (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0);
    }

    /**
     * Checks the target in order: distance from the origin to the closest point, a visibility
     * check, an optional horizontal cone, then a BetterCombatApi intersection test for each
     * sample's pitch.
     */
    private static boolean within(Mob creature, LivingEntity target, BetterCombatApi.Weapon weapon,
            BetterCombatApi.Attack attack, float gameYaw) {
        double range = range(creature, weapon);
        Vec3 origin = tracingOrigin(creature);
        AABB box = target.m_20191_().m_82400_(target.m_6143_());
        Vec3 closest = closestPoint(origin, target);
        if (origin.m_82557_(closest) > range * range)
            return false;
        if (!CombatVisibility.canStrike(creature, target))
            return false;
        Vec3 facing = new Vec3(-Math.sin(Math.toRadians(gameYaw)), 0.0,
                Math.cos(Math.toRadians(gameYaw)));
        // Five sample points: closest point, box center, eyes, and quarter and three-quarter
        // heights on the target's axis.
        List<Vec3> samples = List.of(closest, box.m_82399_(), target.m_146892_(),
                new Vec3(target.m_20185_(), box.f_82289_ + box.m_82376_() * 0.25, target.m_20189_()),
                new Vec3(target.m_20185_(), box.f_82289_ + box.m_82376_() * 0.75, target.m_20189_()));
        // The cone applies only for angles strictly between 0 and 360. With angle 90 the
        // half-angle is 45°, so a sample 60° off the facing vector fails; a sample straight above
        // or below the origin passes.
        if (attack.angle() > 0.0 && attack.angle() < 360.0) {
            boolean anyInside = false;
            for (Vec3 sample : samples) {
                Vec3 horizontal = sample.m_82546_(origin).m_82542_(1.0, 0.0, 1.0);
                if (horizontal.m_82556_() < 1.0E-8) {
                    anyInside = true;
                    break;
                }
                double horizontalAngle = Math.toDegrees(Math.acos(Mth.m_14008_(
                        horizontal.m_82541_().m_82526_(facing), -1.0, 1.0)));
                if (horizontalAngle <= attack.angle() * 0.5) {
                    anyInside = true;
                    break;
                }
            }
            if (!anyInside) return false;
        }
        // The swing connects if the intersection test succeeds at the pitch toward any sample.
        for (Vec3 sample : samples) {
            Vec3 delta = sample.m_82546_(origin);
            float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_,
                    Math.sqrt(delta.m_165925_())));
            if (BetterCombatApi.intersects(attack, range, origin, pitch, gameYaw, box))
                return true;
        }
        return false;
    }

    /**
     * Cooldown of a main-hand swing, with dual wielding judged from both hands; used for timing
     * outside an active swing.
     */
    private static int cooldown(Mob creature) {
        return cooldown(creature, false, dual(BetterCombatApi.metadata(creature,
                creature.m_21205_()), BetterCombatApi.nativeMetadata(creature, creature.m_21206_())));
    }

    /**
     * Uses 20 / attack speed ticks, raised to at least attack_interval_cap: speed 1.6 gives 12.5,
     * which rounds to 13. Speed 0 or below yields 1e6, and the result is clamped to 1..1e6.
     */
    private static int cooldown(Mob creature, boolean offHand, boolean dual) {
        AttributeInstance speedInstance = creature.m_21051_(Attributes.f_22283_);
        double speed;
        if (speedInstance != null && !offHand) {
            speed = speedInstance.m_22135_();
        } else {
            // Rebuild attack speed with the main-hand weapon's modifiers replaced by the active hand's.
            AttributeInstance preview = new AttributeInstance(Attributes.f_22283_, ignored -> {});
            preview.m_22100_(speedInstance == null
                    ? Attributes.f_22283_.m_22082_() : speedInstance.m_22115_());
            if (speedInstance != null) {
                for (AttributeModifier modifier : speedInstance.m_22122_())
                    preview.m_22118_(modifier);
            }
            ItemStack main = creature.m_21205_();
            for (AttributeModifier modifier : main.m_41638_(EquipmentSlot.MAINHAND)
                    .get(Attributes.f_22283_)) preview.m_22120_(modifier.m_22209_());
            ItemStack active = offHand ? creature.m_21206_() : creature.m_21205_();
            for (AttributeModifier modifier : active.m_41638_(EquipmentSlot.MAINHAND)
                    .get(Attributes.f_22283_)) {
                preview.m_22120_(modifier.m_22209_());
                preview.m_22118_(modifier);
            }
            speed = preview.m_22135_();
        }
        // The dual-wield speed multiplier is floored at 0.1, so a zero or negative setting cannot
        // stop attacks.
        if (dual) speed *= Math.max(0.1, BetterCombatApi.config(
                "dual_wielding_attack_speed_multiplier", 1.0));
        double ticks = speed <= 0.0 ? 1.0E6
                : Math.max(20.0 / speed, BetterCombatApi.config("attack_interval_cap", 1.0));
        return (int) Mth.m_14036_(Math.round(ticks), 1.0F, 1_000_000.0F);
    }

    /**
     * True only between a swing's start and its hit tick.
     */
    public static boolean swinging(Mob creature) {
        State s = STATES.get(creature);
        return s != null && s.hitAt >= 0L;
    }

    /**
     * Drops the mob's State and stops its animation; the VISUAL_STATES entry is left in place.
     */
    public static void close(Mob creature) {
        State s = STATES.remove(creature);
        if (s != null) cancel(creature, s);
    }

    /**
     * nextAttack is kept, so the cooldown still applies after a cancel. An empty animation with
     * zero length tells clients to stop the swing.
     */
    private static void cancel(Mob creature, State s) {
        s.hitAt = -1L;
        s.target = null;
        ManagedCombatCompatNetwork.animation(creature, "", 0, 0.0F, false);
    }
}
