/*
 * Keeps a managed mob's equipment locked to a snapshot stored under KEY in its persistent data.
 * capture records each slot, and for horses the saddle and body gear as well. tick re-equips any
 * slot whose item no longer matches the snapshot, and blocked reports whether a proposed item
 * would break it. Writes that must bypass the lock run inside write, which raises a per-thread
 * counter that authorized checks. Decoded snapshots are cached per mob; each method here that
 * rewrites KEY also drops that mob's cache entry. tryReplace (a player handing over an item) and
 * inherit (a mob being replaced) change gear and then refresh the snapshot.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.combat.loadout.ManagedLoadouts;
import com.garmera.hywrecruitmentmanager.compat.entity.HywEntityBridge;
import com.garmera.hywrecruitmentmanager.mixin.NativeHorseGearAccess;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

import ydmsama.hundred_years_war.main.config.ServerModConfig;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.CreativeModeSettings;
import ydmsama.hundred_years_war.main.utils.RelationSystem;
import ydmsama.hundred_years_war.main.utils.WeaponTypeHelper;

public final class ManagedEquipment {
    private static final String KEY = "hyw_recruitment_manager:equipment_snapshot";
    /**
     * Nesting depth of write calls on this thread. Any value above zero lets the current write
     * past blocked.
     */
    private static final ThreadLocal<Integer> WRITES = ThreadLocal.withInitial(() -> 0);
    /**
     * The tag is kept so slots can tell by reference whether the cached map still belongs to the
     * stored compound.
     */
    private record Snapshot(CompoundTag tag, Map<String, ItemStack> slots) {}
    /**
     * Weak keys let a mob that is no longer referenced elsewhere lose its entry. The map is
     * static, so access to it is synchronized.
     */
    private static final Map<Mob, Snapshot> SNAPSHOTS = Collections.synchronizedMap(new WeakHashMap<>());

    private ManagedEquipment() {
    }

    public static boolean authorized() {
        return WRITES.get() > 0;
    }

    /**
     * Re-entrant: each call adds one and restores the previous count in finally, removing the
     * thread-local at the outermost level. An exception thrown inside operation therefore cannot
     * leave the thread authorized.
     */
    public static <T> T write(Supplier<T> operation) {
        int previous = WRITES.get();
        WRITES.set(previous + 1);
        try {
            return operation.get();
        } finally {
            if (previous == 0) WRITES.remove();
            else WRITES.set(previous);
        }
    }

    public static void capture(Mob mob) {
        // With locking off, the stored snapshot and its cache are both discarded, so blocked and
        // tick stop using them.
        if (!NativeTemplateSettings.equipment(mob)) {
            mob.getPersistentData().m_128473_(KEY);
            SNAPSHOTS.remove(mob);
            return;
        }
        CompoundTag data = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            data.m_128365_(slot.m_20751_(), mob.m_6844_(slot).m_41739_(new CompoundTag()));
        }
        if (mob instanceof AbstractHorse) {
            // 400 and 401 are the saddle and body armor slot access indices
            data.m_128365_("saddle", mob.m_141942_(400).m_142196_()
                .m_41739_(new CompoundTag()));
            data.m_128365_("body", mob.m_141942_(401).m_142196_()
                .m_41739_(new CompoundTag()));
        }
        mob.getPersistentData().m_128365_(KEY, data);
        SNAPSHOTS.remove(mob);
        ManagedLoadouts.nativeCaptured(mob);
    }

    /**
     * Replaces only the two hand entries in a copy of the stored snapshot; armor and horse entries
     * are kept as they are.
     */
    public static void captureHands(Mob mob) {
        if (!NativeTemplateSettings.equipment(mob)) return;
        CompoundTag data = mob.getPersistentData().m_128469_(KEY).m_6426_();
        data.m_128365_("mainhand", mob.m_21205_().m_41739_(new CompoundTag()));
        data.m_128365_("offhand", mob.m_21206_().m_41739_(new CompoundTag()));
        mob.getPersistentData().m_128365_(KEY, data);
        SNAPSHOTS.remove(mob);
    }

    private static Map<String, ItemStack> slots(Mob mob) {
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
        Snapshot cached = SNAPSHOTS.get(mob);
        // Compared by reference. A rewrite of KEY stores a new compound, so a different instance
        // marks the cache as stale and every entry is decoded again.
        if (cached == null || cached.tag() != tag) {
            Map<String, ItemStack> decoded = new HashMap<>();
            for (String key : tag.m_128431_()) {
                decoded.put(key, ItemStack.m_41712_(tag.m_128469_(key)));
            }
            cached = new Snapshot(tag, decoded);
            SNAPSHOTS.put(mob, cached);
        }
        return cached.slots();
    }

    /**
     * Authorized writes always pass. A loadout's expected item takes precedence over the snapshot,
     * and a slot with no snapshot entry is never blocked.
     */
    public static boolean blocked(Mob mob, EquipmentSlot slot, ItemStack next) {
        if (authorized()) return false;
        ItemStack setExpected = ManagedLoadouts.expected(mob, slot);
        if (setExpected != null) return !compatible(setExpected, next);
        if (!NativeTemplateSettings.equipment(mob)) return false;
        ItemStack expected = slots(mob).get(slot.m_20751_());
        return expected != null && !compatible(expected, next);
    }

    /**
     * Two empty stacks match; one empty and one not never match. Otherwise the items must be the
     * same, and every tag entry of expected, except Damage, Charged and ChargedProjectiles, must
     * be equal in actual; extra entries in actual are ignored. For example, an expected bow with
     * Damage 0 matches a live bow with Damage 40.
     */
    public static boolean compatible(ItemStack expected, ItemStack actual) {
        if (expected.m_41619_() || actual.m_41619_()) {
            return expected.m_41619_() && actual.m_41619_();
        }
        if (expected.m_41720_() != actual.m_41720_()) return false;
        CompoundTag tag = expected.m_41783_();
        if (tag == null) return true;
        for (String key : tag.m_128431_()) {
            if (Set.of("Damage", "Charged", "ChargedProjectiles").contains(key)) continue;
            if (actual.m_41783_() == null || !tag.m_128423_(key).equals(
                actual.m_41783_().m_128423_(key))) {
                return false;
            }
        }
        return true;
    }

    public static void tick(Mob mob) {
        ManagedLoadouts.tick(mob);
        // Loadout ticking always runs first. Snapshot enforcement stops here when the level's
        // client flag is set, the mob check fails, or locking is off.
        if (mob.m_9236_().f_46443_ || !mob.m_6084_() || !NativeTemplateSettings.equipment(mob)) return;
        Map<String, ItemStack> data = slots(mob);
        // No stored entries means no snapshot yet, so the first enforced tick records the current
        // gear as the snapshot.
        if (data.isEmpty()) {
            capture(mob);
            return;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!data.containsKey(slot.m_20751_())) continue;
            ItemStack desired = data.get(slot.m_20751_());
            if (!compatible(desired, mob.m_6844_(slot))) {
                // A copy is equipped, so the cached snapshot stack is never handed to the mob.
                NativeEquipmentSlots.equip(mob, slot, desired.m_41777_());
            }
        }
        if (mob instanceof AbstractHorse) {
            for (Map.Entry<String, Integer> special : Map.of("saddle", 400,
                "body", 401).entrySet()) {
                if (!data.containsKey(special.getKey())) continue;
                ItemStack desired = data.get(special.getKey());
                if (!compatible(desired, mob.m_141942_(special.getValue()).m_142196_())) {
                    // Horse gear is set inside write so that blocked lets the enforcement through.
                    write(() -> mob.m_141942_(special.getValue())
                        .m_142104_(desired.m_41777_()));
                }
            }
        }
    }

    /**
     * Moves the armor stash and the equipment snapshot from a mob onto the mob that replaces it,
     * after inheriting loadouts. The stash is either copied or cleared, so the replacement never
     * keeps a stash of its own.
     */
    public static void inherit(Mob previous, Mob replacement) {
        ManagedLoadouts.inherit(previous, replacement);
        CompoundTag previousData = previous.getPersistentData();
        CompoundTag replacementData = replacement.getPersistentData();
        if (previousData.m_128425_(ManagedArmorToggle.KEY, 10)) {
            replacementData.m_128365_(ManagedArmorToggle.KEY,
                previousData.m_128469_(ManagedArmorToggle.KEY).m_6426_());
        } else {
            replacementData.m_128473_(ManagedArmorToggle.KEY);
        }
        if (!NativeTemplateSettings.equipment(previous)) return;
        // Ensures the previous mob has a snapshot before slots reads it.
        if (!previousData.m_128425_(KEY, 10)) capture(previous);
        // Sets the equipment flag in the replacement's native settings compound and keeps its
        // other settings.
        CompoundTag settings = replacementData.m_128469_("hyw_recruitment_manager:native_settings").m_6426_();
        settings.m_128379_("equipment", true);
        replacementData.m_128365_("hyw_recruitment_manager:native_settings", settings);
        Map<String, ItemStack> desired = slots(previous);
        if (replacement instanceof NativeHorseGearAccess horse) {
            horse.hyrm$deferredSaddle(false);
            horse.hyrm$ownedArmor(ItemStack.f_41583_);
            horse.hyrm$suspendedArmor(ItemStack.f_41583_);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!desired.containsKey(slot.m_20751_())) continue;
            ItemStack expected = desired.get(slot.m_20751_());
            ItemStack live = previous.m_6844_(slot);
            // Live gear carries over when it is still compatible with the snapshot, which keeps
            // wear such as damage. Otherwise the snapshot item is used.
            NativeEquipmentSlots.equip(replacement, slot, (compatible(expected, live) ? live : expected)
                .m_41777_());
        }
        if (replacement instanceof AbstractHorse) {
            for (Map.Entry<String, Integer> special : Map.of("saddle", 400,
                "body", 401).entrySet()) {
                if (!desired.containsKey(special.getKey())) continue;
                ItemStack expected = desired.get(special.getKey());
                ItemStack live = previous.m_141942_(special.getValue()).m_142196_();
                ItemStack copied = (compatible(expected, live) ? live : expected).m_41777_();
                write(() -> replacement.m_141942_(special.getValue())
                    .m_142104_(copied));
            }
        }
        // The snapshot is copied after equipping, and the replacement's cache is dropped so its
        // next slots call decodes the new compound.
        replacementData.m_128365_(KEY, previousData.m_128469_(KEY).m_6426_());
        SNAPSHOTS.remove(replacement);
    }

    /**
     * Maps a held item to the slot tryReplace targets: armor to its own slot, shield-like items to
     * the offhand, the listed weapon kinds to the main hand. Anything else maps to null, which
     * tryReplace rejects.
     */
    public static EquipmentSlot slot(ItemStack held) {
        if (held.m_41619_()) return null;
        if (held.m_41720_() instanceof ArmorItem armor) {
            return armor.m_40402_();
        }
        if (WeaponTypeHelper.isShieldLikeItem(held)) return EquipmentSlot.OFFHAND;
        if (held.m_41720_() instanceof ProjectileWeaponItem
            || WeaponTypeHelper.isSwordLikeWeapon(held)
            || WeaponTypeHelper.isAxeLikeWeapon(held)
            || WeaponTypeHelper.isBowLikeWeapon(held)
            || WeaponTypeHelper.isCrossbowLikeWeapon(held)
            || WeaponTypeHelper.isLanceLikeWeapon(held)
            || WeaponTypeHelper.isPikeLikeWeapon(held)) {
            return EquipmentSlot.MAINHAND;
        }
        return null;
    }

    public static boolean tryReplace(ServerPlayer player, Mob mob) {
        if (player == null || mob == null || mob instanceof BaseCombatEntity) return false;
        if (!mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
            || !player.m_6084_()
            || player.m_5833_()
            || !player.m_6144_()
            || !ServerModConfig.INSTANCE.isAllowEquipmentChange()
            || !mob.m_6084_()
            || mob.m_213877_()
            || EntityInteractionTargets.riding(player, mob)
            || !EntityInteractionTargets.withinReach(player, mob)) {
            return false;
        }
        if (UnitService.resolve(mob).isEmpty()) return false;

        Optional<UUID> owner = HywEntityBridge.inspect(mob).ownerUUID();
        boolean control = (player.m_7500_() && CreativeModeSettings.canControlAllUnits(player))
            || owner.filter(value -> value.equals(player.m_20148_())
            || RelationSystem.getRelation(value, player.m_20148_()) == RelationSystem.RelationType.CONTROL)
            .isPresent();
        ItemStack held = player.m_21205_();
        EquipmentSlot slot = slot(held);
        if (!control || slot == null) return false;
        // With unit durability enabled, damageable items with less than a tenth of their
        // durability left are refused. For a maximum of 250: used 230 leaves 20, and 200 < 250
        // rejects it; used 225 leaves 25, and 250 is not less, so it passes.
        if (ServerModConfig.INSTANCE.isEnableUnitEquipmentDurability() && held.m_41763_()
            && (held.m_41776_() - held.m_41773_()) * 10L < held.m_41776_()) {
            return false;
        }

        // The old item is copied before the swap. The held stack shrinks by one and the old item
        // is passed to m_19983_ only after the equip succeeds, so a refused equip costs the player
        // nothing.
        ItemStack displaced = mob.m_6844_(slot).m_41777_();
        ItemStack replacement = held.m_41777_();
        replacement.m_41764_(1);
        if (!NativeEquipmentSlots.equip(mob, slot, replacement)) return false;
        // Capturing makes the new item part of the snapshot, so tick keeps it instead of swapping
        // the old one back.
        capture(mob);
        held.m_41774_(1);
        if (!displaced.m_41619_()) mob.m_19983_(displaced);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        ScaleRuntime.publish(mob);
        return true;
    }
}
