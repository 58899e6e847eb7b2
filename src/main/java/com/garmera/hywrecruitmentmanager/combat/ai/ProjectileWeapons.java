/*
 * Works out which projectile weapon a mob holds and fires it through an Adapter. held walks the
 * hands in InteractionHand order and, for each hand, asks the registered custom adapters first and
 * then the built-in bow and crossbow adapters. A caller then uses the returned Weapon's adapter:
 * drawTicks for how long to draw, finishDraw and releaseDelay for crossbow-style loading, and fire
 * or fireAtPoint to shoot. Both built-ins take their projectile from the shared ammunition
 * fallback chain. CUSTOM is static state written only through the synchronized register and read
 * unsynchronized by held.
 */
package com.garmera.hywrecruitmentmanager.combat.ai;

import com.garmera.hywrecruitmentmanager.combat.ArrowVolley;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatPresets;
import com.garmera.hywrecruitmentmanager.mixin.ManagedSkeletonArrowAccess;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;

public final class ProjectileWeapons {
    /**
     * LinkedHashMap keeps registration order, and held asks the adapters in that order.
     * Registering an existing id again replaces its adapter but keeps its original position.
     */
    private static final Map<ResourceLocation, Adapter> CUSTOM = new LinkedHashMap<>();

    private ProjectileWeapons() {}

    /**
     * Null ids and adapters are rejected. Only writes are synchronized, so registration should
     * finish before held starts iterating.
     */
    public static synchronized void register(ResourceLocation id, Adapter adapter) {
        CUSTOM.put(Objects.requireNonNull(id), Objects.requireNonNull(adapter));
    }

    /**
     * supports decides whether held picks this adapter. The defaults describe a weapon that needs
     * no loading step, shoots as soon as drawn, and cannot aim at a bare point.
     */
    public interface Adapter {
        boolean supports(Mob actor, ItemStack weapon);
        int drawTicks(Mob actor, ItemStack weapon);
        boolean fire(Mob actor, LivingEntity target, InteractionHand hand, ItemStack weapon);
        default boolean finishDraw(Mob actor, InteractionHand hand, ItemStack weapon) { return true; }
        default int releaseDelay(Mob actor, ItemStack weapon) { return 0; }

        default boolean supportsPoint(Mob actor, ItemStack weapon) { return false; }

        default boolean fireAtPoint(Mob actor, Vec3 target, InteractionHand hand, ItemStack weapon) {
            return false;
        }
    }

    public record Weapon(InteractionHand hand, ItemStack stack, Adapter adapter) {}

    /**
     * Returns null when BetterCombatPresets forces melee or neither hand matches. Because hands
     * are scanned in order, a vanilla bow in the main hand wins over a custom weapon in the off
     * hand.
     */
    public static Weapon held(Mob mob) {
        if (BetterCombatPresets.forcesMelee(mob)) return null;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = mob.m_21120_(hand);
            for (Adapter adapter : CUSTOM.values()) {
                if (adapter.supports(mob, stack)) return new Weapon(hand, stack, adapter);
            }
            if (stack.m_41720_() instanceof BowItem) return new Weapon(hand, stack, BOW);
            if (stack.m_41720_() instanceof CrossbowItem) return new Weapon(hand, stack, CROSSBOW);
        }
        return null;
    }

    /**
     * Bow: a fixed 20-tick draw, an entity-targeted shot and a point-targeted volley shot.
     */
    private static final Adapter BOW = new Adapter() {
        @Override
        public boolean supports(Mob actor, ItemStack weapon) {
            return weapon.m_41720_() instanceof BowItem;
        }

        @Override
        public int drawTicks(Mob actor, ItemStack weapon) { return 20; }

        @Override
        public boolean supportsPoint(Mob actor, ItemStack weapon) { return true; }

        @Override
        public boolean fireAtPoint(Mob actor, Vec3 target, InteractionHand hand, ItemStack weapon) {
            double range = ArrowVolley.range(actor);
            // Compares squared distances to skip a square root. For example, a range of 16 rejects
            // points farther than 256 squared blocks away.
            if (actor.m_20182_().m_82557_(target) > range * range) return false;
            ItemStack ammo = ammunition(actor, weapon);
            // ammunition may return an empty stack or a non-arrow item; either case aborts before
            // any arrow is built.
            if (!(ammo.m_41720_() instanceof ArrowItem)) return false;
            // Skeletons build their arrow through the mixin accessor; other mobs use the generic
            // ProjectileUtil arrow.
            AbstractArrow base = actor instanceof AbstractSkeleton skeleton
                    ? ((ManagedSkeletonArrowAccess) skeleton).hyrm$arrow(ammo, 1.0f)
                    : ProjectileUtil.m_37300_(actor, ammo, 1.0f);
            AbstractArrow arrow = ((BowItem) weapon.m_41720_()).customArrow(base);
            arrow.m_5602_(actor);
            arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            Vec3 velocity = ArrowVolley.plannedVelocity(actor, arrow.m_20182_(), target);
            // A null planned velocity means ArrowVolley found no usable trajectory. The arrow is
            // then never added to the level.
            if (velocity == null) return false;
            // Passes the planned vector and its own length as speed, so the arrow launches with
            // exactly the planned velocity before inaccuracy is applied.
            arrow.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, (float) velocity.m_82553_(),
                    ArrowVolley.highInaccuracy(actor));
            if (!actor.m_9236_().m_7967_(arrow)) return false;
            // The pitch is 1/(r*0.4+0.8) with r in [0,1), so it spans from 1.25 down to about
            // 0.83.
            actor.m_5496_(SoundEvents.f_12382_, 1.0f,
                    1.0f / (actor.m_217043_().m_188501_() * 0.4f + 0.8f));
            return true;
        }

        @Override
        public boolean fire(Mob actor, LivingEntity target, InteractionHand hand, ItemStack weapon) {
            // Skeletons use their own ranged attack at full power. This path reports success
            // without checking ammunition.
            if (actor instanceof AbstractSkeleton skeleton && skeleton instanceof RangedAttackMob ranged) {
                ranged.m_6504_(target, 1.0f);
                return true;
            }
            ItemStack ammo = ammunition(actor, weapon);
            if (!(ammo.m_41720_() instanceof ArrowItem)) return false;
            AbstractArrow arrow = ProjectileUtil.m_37300_(actor, ammo, 1.0f);
            arrow = ((BowItem) weapon.m_41720_()).customArrow(arrow);
            arrow.m_5602_(actor);
            arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            double dx = target.m_20185_() - actor.m_20185_();
            double dz = target.m_20189_() - actor.m_20189_();
            // Aims at one third of the target's height, measured from the arrow's spawn height.
            double dy = target.m_20227_(0.333333333) - arrow.m_20186_();
            // Lifts the aim by 0.2 times the horizontal distance to arc the shot; at 10 blocks
            // away that adds 2. Inaccuracy is 14 minus 4 times the difficulty id, giving 14, 10, 6
            // and 2 from peaceful to hard.
            arrow.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6f,
                    (float) (14 - actor.m_9236_().m_46791_().m_19028_() * 4));
            if (!actor.m_9236_().m_7967_(arrow)) return false;
            actor.m_5496_(SoundEvents.f_12382_, 1.0f,
                    1.0f / (actor.m_217043_().m_188501_() * 0.4f + 0.8f));
            return true;
        }
    };

    /**
     * Crossbow: loads into the stack's charged projectiles, then fires them through CrossbowItem's
     * own shooting code.
     */
    private static final Adapter CROSSBOW = new Adapter() {
        @Override
        public boolean supports(Mob actor, ItemStack weapon) {
            return weapon.m_41720_() instanceof CrossbowItem;
        }

        @Override
        public int drawTicks(Mob actor, ItemStack weapon) {
            // An already charged crossbow needs no draw time; otherwise the draw lasts the charge
            // duration, but at least 1 tick.
            return CrossbowItem.m_40932_(weapon) ? 0 : Math.max(1, CrossbowItem.m_40939_(weapon));
        }

        @Override
        public int releaseDelay(Mob actor, ItemStack weapon) {
            // A random wait of 20 to 39 ticks before the loaded crossbow is released.
            return 20 + actor.m_217043_().m_188503_(20);
        }

        @Override
        public boolean finishDraw(Mob actor, InteractionHand hand, ItemStack weapon) {
            if (!CrossbowItem.m_40932_(weapon)) {
                ItemStack ammo = ammunition(actor, weapon);
                // With no ammunition, loading fails, and fire also fails because it calls this
                // first.
                if (ammo.m_41619_()) return false;
                ListTag charged = new ListTag();
                // Multishot stores three one-item copies of the ammunition; otherwise one copy is
                // stored.
                int shots = EnchantmentHelper.m_44843_(Enchantments.f_44959_, weapon) > 0 ? 3 : 1;
                for (int i = 0; i < shots; i++) {
                    charged.add(ammo.m_255036_(1).m_41739_(new CompoundTag()));
                }
                weapon.m_41784_().m_128365_("ChargedProjectiles", charged);
                CrossbowItem.m_40884_(weapon, true);
                actor.m_5496_(SoundEvents.f_11841_, 1.0f, 1.0f);
            }
            return true;
        }

        @Override
        public boolean fire(Mob actor, LivingEntity target, InteractionHand hand, ItemStack weapon) {
            // Loads first if needed, so fire works even when the caller skipped the draw phase.
            if (!finishDraw(actor, hand, weapon)) return false;
            double dx = target.m_20185_() - actor.m_20185_();
            double dz = target.m_20189_() - actor.m_20189_();
            double dy = target.m_20227_(0.333333333) - (actor.m_20188_() - 0.15);
            // Temporarily turn the shooter toward the target so the crossbow fires along its view.
            float oldYaw = actor.m_146908_();
            float oldPitch = actor.m_146909_();
            // Yaw comes from atan2(dz, dx) converted to degrees minus 90. Pitch is the negated
            // elevation angle toward a point raised by 0.1 times the horizontal distance.
            actor.m_146922_((float) (Mth.m_14136_(dz, dx) * 180.0 / Math.PI) - 90.0f);
            actor.m_146926_((float) (-Mth.m_14136_(dy + Math.sqrt(dx * dx + dz * dz) * 0.1,
                    Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
            try {
                // A loaded firework rocket flies at 1.6; anything else flies at 3.15.
                float speed = CrossbowItem.m_40871_(weapon, Items.f_42688_)
                        ? 1.6f : 3.15f;
                CrossbowItem.m_40887_(actor.m_9236_(), actor, hand, weapon, speed, 1.0f);
                // Clearing the charged flag makes the next draw reload through finishDraw.
                CrossbowItem.m_40884_(weapon, false);
                return true;
            } finally {
                actor.m_146922_(oldYaw);
                actor.m_146926_(oldPitch);
            }
        }
    };

    /**
     * Tries four sources in turn: the managed ammunition selection, the mob's own projectile
     * lookup, the first hand stack that matches the weapon's held-projectile predicate, and
     * finally a new default stack if the weapon's projectile predicate accepts it. The result may
     * still be empty. The weapon's item must be a ProjectileWeaponItem, or the cast fails.
     */
    public static ItemStack ammunition(Mob mob, ItemStack weapon) {
        ItemStack ammo = ManagedAmmunition.selected(mob, weapon);
        if (ammo.m_41619_()) ammo = mob.m_6298_(weapon);
        ProjectileWeaponItem item = (ProjectileWeaponItem) weapon.m_41720_();
        if (ammo.m_41619_()) {
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack candidate = mob.m_21120_(hand);
                if (item.m_6442_().test(candidate)) {
                    ammo = candidate;
                    break;
                }
            }
        }
        if (ammo.m_41619_() && item.m_6437_().test(new ItemStack(Items.f_42412_))) {
            ammo = new ItemStack(Items.f_42412_);
        }
        return ammo;
    }
}
