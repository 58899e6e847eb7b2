/*
 * Stores per-mob loot settings as JSON in the mob's persistent data, keeps the parsed form in a
 * cache, and applies those settings when the mob dies. The death listener, or the drops handler if
 * it runs first, snapshots the mob's gear into a Death record. The drops handler then removes
 * vanilla or native equipment drops and adds generated loot once. Item entities created here, and
 * native equipment spawned through nativeEquipment, go into a weak set so later filtering can tell
 * them apart from other drops. If no drops event is seen for a killed mob, the leave-level
 * listener spawns the generated loot instead.
 */
package com.garmera.hywrecruitmentmanager.natural;

import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.mixin.NaturalNativeEquipmentAccess;
import com.garmera.hywrecruitmentmanager.mixin.NaturalNativeHorseEquipmentAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Applies per-mob natural loot settings to death drops. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class NaturalLoot {
    /**
     * settings() treats an empty string under this persistent-data key as no configuration for the
     * mob.
     */
    public static final String KEY = "hyw_recruitment_manager:natural_loot";
    /**
     * Pairs parsed settings with the exact JSON they came from, so a cached value is reused only
     * while the stored string is unchanged.
     */
    private record Cached(String json, NaturalLootSettings value) {}
    private static final Map<Mob, Cached> CACHE = new WeakHashMap<>();
    /**
     * Per-death gear snapshot and progress flags, created by beforeDeath and removed by left() or
     * configure().
     */
    private static final Map<Mob, Death> DEATHS = new WeakHashMap<>();
    /**
     * Item entities spawned by this class; drops() uses membership here to separate them from
     * other loot.
     */
    private static final Set<ItemEntity> AUTHORIZED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Stack of mobs currently spawning native equipment on this thread; blocksDeathLoot reads the
     * top entry so those spawns are not suppressed.
     */
    private static final ThreadLocal<Deque<Mob>> EQUIPMENT =
        ThreadLocal.withInitial(ArrayDeque::new);
    private static final class Death {
        final Map<String, List<ItemStack>> gear;
        /**
         * Set once loot has been generated, so drops() and left() never add it twice for the same
         * death.
         */
        boolean generated;
        /**
         * Set when a drops event was seen, even a cancelled one, which tells left() not to run its
         * fallback.
         */
        boolean dropsObserved;
        Death(Map<String, List<ItemStack>> gear) { this.gear = gear; }
    }
    private NaturalLoot() {}

    /**
     * Writes the settings to both the mob's data and the cache, and drops any earlier death
     * snapshot so the next death recaptures gear under the new rules.
     */
    public static void configure(Mob mob, NaturalLootSettings settings) {
        String json = TemplateCodec.GSON.toJson(Objects.requireNonNull(settings));
        mob.getPersistentData().m_128359_(KEY, json);
        CACHE.put(mob, new Cached(json, settings));
        DEATHS.remove(mob);
    }
    /**
     * Returns null for a mob with no stored JSON unless NaturalArmy.unclaimed reports true, in
     * which case enabled normal defaults apply; callers treat null as leaving the mob alone.
     */
    public static NaturalLootSettings settings(Mob mob) {
        String json = mob.getPersistentData().m_128461_(KEY);
        if (json.isEmpty()) return NaturalArmy.unclaimed(mob)
            ? NaturalLootSettings.defaults() : null;
        Cached cached = CACHE.get(mob);
        // A cache hit needs string equality, so edits to the stored JSON made elsewhere force a
        // reparse.
        if (cached != null && cached.json().equals(json)) return cached.value();
        try {
            // Snapshots longer than 262144 characters are rejected before parsing and end up as
            // disabled loot.
            if (json.length() > 262144)
                throw new IllegalArgumentException
                    ("Natural loot snapshot is too large.");
            NaturalLootSettings settings = Objects.requireNonNull(
                TemplateCodec.GSON.fromJson(json, NaturalLootSettings.class));
            CACHE.put(mob, new Cached(json, settings));
            return settings;
        } catch (RuntimeException invalid) {
            // An unreadable snapshot falls back to disabled loot
            // instead of failing the death.
            NaturalLootSettings disabled = new NaturalLootSettings(false,
                NaturalLootSettings.Mode.NORMAL, List.of(),
                NaturalLootSettings.EquipmentMode.NONE, Map.of());
            // Caching the fallback under the bad JSON avoids reparsing it on every call.
            CACHE.put(mob, new Cached(json, disabled));
            return disabled;
        }
    }

    /** Copies natural loot behaviour from the source mob to the child. */
    public static void inherit(Mob source, Mob child, boolean replacement) {
        // With replacement the child gets identical settings; otherwise helper() keeps only the
        // enabled flag. A source with null settings leaves the child untouched.
        NaturalLootSettings settings = settings(source);
        if (settings != null) configure(child,
            replacement ? settings : settings.helper());
    }

    /** Whether vanilla's death loot must be suppressed for this mob. */
    public static boolean blocksDeathLoot(Mob mob) {
        NaturalLootSettings settings = settings(mob);
        // Because && binds tighter than ||, loot is blocked when disabled, or when in CUSTOM mode
        // and not currently inside nativeEquipment for this same mob.
        return settings != null && (!settings.enabled()
            || settings.mode() == NaturalLootSettings.Mode.CUSTOM
            && !nativeEquipmentScope(mob));
    }

    public static boolean blocksExperience(Mob mob) {
        NaturalLootSettings settings = settings(mob);
        return settings != null && !settings.enabled();
    }

    /** Whether native equipment drops are suppressed or replaced for this mob. */
    public static boolean replacesEquipment(Mob mob) {
        NaturalLootSettings settings = settings(mob);
        return settings != null && (!settings.enabled()
            || settings.equipmentMode()
                != NaturalLootSettings.EquipmentMode.NATIVE);
    }

    /**
     * True only while nativeEquipment is spawning a stack for exactly this mob on the current
     * thread.
     */
    private static boolean nativeEquipmentScope(Mob mob) {
        return EQUIPMENT.get().peek() == mob;
    }
    public static boolean authorized(Entity entity) {
        return entity instanceof ItemEntity item && AUTHORIZED.contains(item);
    }

    /**
     * Returns null without spawning when equipment is suppressed or replaced. Unmanaged mobs spawn
     * normally; managed ones spawn inside the scope so blocksDeathLoot lets the drop through, and
     * the result is recorded as authorized.
     */
    public static ItemEntity nativeEquipment(Mob mob, ItemStack stack) {
        if (replacesEquipment(mob)) return null;
        if (settings(mob) == null) return mob.m_19983_(stack);
        EQUIPMENT.get().push(mob);
        try {
            ItemEntity item = mob.m_19983_(stack);
            if (item != null) AUTHORIZED.add(item);
            return item;
        } finally {
            EQUIPMENT.get().pop();
            // Removing the emptied deque clears this thread's value instead of leaving an empty
            // stack attached to it.
            if (EQUIPMENT.get().isEmpty()) EQUIPMENT.remove();
        }
    }

    /**
     * Captures the mob's equipment, including hidden native gear,
     * once before its drops are handled.
     */
    public static void beforeDeath(Mob mob) {
        // computeIfAbsent keeps the first snapshot, so repeated calls from the death and drops
        // handlers never recapture gear that may already have changed.
        if (settings(mob) != null) DEATHS.computeIfAbsent(mob, target ->
            new Death(equipment(target)));
    }

    /** Captures equipment after the other death listeners have run. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Lowest priority means other death listeners have finished changing equipment before the
        // snapshot is taken.
        if (!event.getEntity().m_9236_().f_46443_
            && event.getEntity() instanceof Mob mob) beforeDeath(mob);
    }

    /**
     * Builds slot name to stack copies in insertion order. The identity set stops one stack object
     * being listed twice, and a slot can hold several stacks when visible, intrinsic and suspended
     * gear differ.
     */
    private static Map<String, List<ItemStack>> equipment(Mob mob) {
        Map<String, List<ItemStack>> result = new LinkedHashMap<>();
        Set<ItemStack> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ItemStack saddle = mob.m_141942_(400).m_142196_();
        ItemStack body = mob.m_141942_(401).m_142196_();
        // Horses with native access use a cleaned copy of the saddle and, when the body slot is
        // empty, fall back to suspended armor, or to owned armor if nothing is suspended.
        if (mob instanceof
            NaturalNativeHorseEquipmentAccess nativeHorse) {
            saddle = nativeHorse
                .hyrm$cleanNaturalHorseDrop(saddle.m_41777_());
            if (body.m_41619_())
                body = nativeHorse.hyrm$naturalSuspendedArmor()
                    .m_41619_()
                    ? nativeHorse.hyrm$naturalOwnedArmor()
                    : nativeHorse.hyrm$naturalSuspendedArmor();
            body = nativeHorse
                .hyrm$cleanNaturalHorseDrop(body.m_41777_());
        }
        add(result, "saddle", saddle, seen);
        add(result, "body", body, seen);
        // A Saddleable that reports true but has no saddle stack gets a fresh stack under
        // "saddle".
        if (saddle.m_41619_() && mob instanceof Saddleable saddleable
            && saddleable.m_6254_())
            add(result, "saddle", new ItemStack(Items.f_42450_),
                seen);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack visible = mob.m_6844_(slot);
            // Skips the chest slot when it compares equal to the body stack, so body armor is not
            // listed twice.
            if (slot == EquipmentSlot.CHEST && !body.m_41619_()
                && ItemStack.m_150942_(body, visible)) continue;
            if (mob instanceof NaturalNativeEquipmentAccess nativeGear) {
                add(result, slot.m_20751_(),
                    nativeGear.hyrm$cleanNaturalDrop(visible.m_41777_()),
                    seen);
                ItemStack intrinsic = nativeGear.hyrm$naturalIntrinsic(slot);
                // Intrinsic gear is added only when it differs from the visible stack in more than
                // damage; the same sword at different wear counts once.
                if (!sameIgnoringDamage(intrinsic, visible))
                    add(result, slot.m_20751_(),
                        nativeGear.hyrm$cleanNaturalDrop(intrinsic.m_41777_()),
                        seen);
                ItemStack suspended = nativeGear.hyrm$naturalSuspended(slot);
                // Suspended gear must differ from both the visible and the intrinsic stack to be
                // added.
                if (!sameIgnoringDamage(suspended, visible)
                    && !sameIgnoringDamage(suspended, intrinsic))
                    add(result, slot.m_20751_(),
                        nativeGear.hyrm$cleanNaturalDrop(suspended.m_41777_()),
                        seen);
                // Mobs with native access never reach the plain visible add below.
                continue;
            }
            add(result, slot.m_20751_(), visible, seen);
        }
        return result;
    }
    private static void add(Map<String, List<ItemStack>> result, String slot,
                            ItemStack stack, Set<ItemStack> seen) {
        // Empty stacks are skipped, and copies are stored so later changes to the mob's gear do
        // not alter the snapshot.
        if (!stack.m_41619_() && seen.add(stack))
            result.computeIfAbsent(slot, key -> new ArrayList<>()).add(stack.m_41777_());
    }

    private static boolean sameIgnoringDamage(ItemStack first,
                                              ItemStack second) {
        // Two empty stacks match; one empty and one non-empty never match.
        if (first.m_41619_() || second.m_41619_())
            return first.m_41619_() && second.m_41619_();
        ItemStack firstCopy = first.m_41777_();
        ItemStack secondCopy = second.m_41777_();
        // The Damage tag is removed from the copies only, leaving the caller's stacks unchanged.
        firstCopy.m_41749_("Damage");
        secondCopy.m_41749_("Damage");
        return ItemStack.m_150942_(firstCopy, secondCopy);
    }

    /** Applies the configured loot rules to the mob's drop list. */
    public static void drops(Mob mob, LivingDropsEvent event) {
        // Unmanaged mobs keep their drops. beforeDeath runs first so a snapshot exists even if the
        // death listener did not fire.
        NaturalLootSettings settings = settings(mob);
        if (settings == null) return;
        beforeDeath(mob);
        DEATHS.get(mob).dropsObserved = true;
        // Disabled loot empties the list and cancels the event.
        if (!settings.enabled()) {
            event.getDrops().clear();
            event.setCanceled(true);
            return;
        }
        // CUSTOM mode keeps only authorized entities, which removes vanilla loot but keeps native
        // equipment spawned through nativeEquipment.
        if (settings.mode() == NaturalLootSettings.Mode.CUSTOM)
            event.getDrops().removeIf(item -> !AUTHORIZED.contains(item));
        // Any equipment mode but NATIVE then removes authorized entries, so earlier native
        // equipment drops give way to the snapshot rules or to nothing.
        if (settings.equipmentMode()
            != NaturalLootSettings.EquipmentMode.NATIVE)
            event.getDrops().removeIf(AUTHORIZED::contains);
        Death death = DEATHS.get(mob);
        // Generation comes after both filters; otherwise the newly authorized items would be
        // stripped by the equipment check above.
        if (!death.generated) {
            death.generated = true;
            event.getDrops().addAll(generate(mob, settings, death));
        }
    }

    /**
     * Marks the drops as observed without changing them, even when the
     * event has been cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST,
        receiveCanceled = true)
    public static void observedDrops(LivingDropsEvent event) {
        // Highest priority with cancelled events received marks the drops as seen even when some
        // listener cancels them, so left() skips its fallback.
        if (!event.getEntity().m_9236_().f_46443_
            && event.getEntity() instanceof Mob mob
            && settings(mob) != null) {
            beforeDeath(mob);
            DEATHS.get(mob).dropsObserved = true;
        }
    }

    private static List<ItemEntity> generate(
        Mob mob, NaturalLootSettings settings, Death death) {
        List<ItemEntity> result = new ArrayList<>();
        // Nothing is generated when disabled or when the checked boolean game rule is off.
        if (!settings.enabled() || !(mob.m_9236_().m_46469_().m_46207_(GameRules.f_46135_)))
            return result;
        if (settings.mode() == NaturalLootSettings.Mode.CUSTOM) for (NaturalLootSettings.ItemDrop row : settings.items()) {
            if (!roll(mob, row.chance())) continue;
            // Unknown ids and the fixed empty item are skipped silently after the chance roll.
            Item item = ForgeRegistries.ITEMS.getValue(
                new net.minecraft.resources.ResourceLocation(row.itemId()));
            if (item == null || item == net.minecraft.world.item.Items.f_41852_) continue;
            // Counts are split into full stacks: 100 of an item that stacks to 64 gives stacks of
            // 64 and 36.
            int remaining = between(mob, row.minimum(), row.maximum());
            while (remaining > 0) {
                ItemStack stack = new ItemStack(item,
                    Math.min(remaining, new ItemStack(item).m_41741_()));
                remaining -= stack.m_41613_();
                addDrop(mob, result, stack);
            }
        }
        if (settings.equipmentMode()
            == NaturalLootSettings.EquipmentMode.CUSTOM)
            death.gear.forEach((slot, stacks) -> {
            NaturalLootSettings.EquipmentDrop rule = settings.equipment(slot);
            for (ItemStack original : stacks) {
                // Stacks for which the enchantment check returns true never drop.
                if (EnchantmentHelper.m_44924_(original)
                    || !roll(mob, rule.chance())) continue;
                ItemStack copy = original.m_41777_();
                // Damageable items keep the rolled percentage of their durability: maximum 250 at
                // 40% keeps 100, so damage becomes 150. The floor of 1 means 1% of 20 still keeps
                // one point.
                if (copy.m_41776_() > 0) {
                    int percent = between(mob, rule.minDurability(),
                        rule.maxDurability());
                    int damage = Math.max(1, (int) Math.round(
                        copy.m_41776_() * percent / 100.0));
                    copy.m_41721_(Math.max(0, copy.m_41776_() - damage));
                }
                addDrop(mob, result, copy);
            }
        });
        return result;
    }
    private static boolean roll(Mob mob, double chance) {
        // A chance of 1 or more always succeeds and 0 never does, without drawing a random number;
        // otherwise 0.25 succeeds when the draw is below 0.25.
        return chance >= 1.0 || chance > 0.0 && mob.m_217043_().m_188500_() < chance;
    }
    private static int between(Mob mob, int min, int max) {
        // Inclusive range: min 2 and max 5 gives 2 plus a draw from 0 to 3.
        return min == max ? min : min + mob.m_217043_().m_188503_(max - min + 1);
    }
    /**
     * Spawned at the mob's position and marked authorized so the drop filters keep it.
     */
    private static void addDrop(Mob mob, List<ItemEntity> drops, ItemStack stack) {
        ItemEntity item = new ItemEntity(mob.m_9236_(), mob.m_20185_(),
            mob.m_20186_(), mob.m_20189_(), stack);
        item.m_32060_();
        AUTHORIZED.add(item);
        drops.add(item);
    }

    /**
     * Fallback for killed mobs whose drops event never fired.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        // A leaving mob always loses its death snapshot and cache entry; loot is spawned here only
        // for killed mobs whose loot was never generated and whose drops were never observed.
        if (!event.getLevel().m_5776_()
            && event.getEntity() instanceof Mob mob) {
            Death death = DEATHS.remove(mob);
            NaturalLootSettings settings = settings(mob);
            if (death != null && settings != null && !death.generated
                && !death.dropsObserved && mob
                    .m_146911_() == Entity.RemovalReason.KILLED) {
                death.generated = true;
                // The items are added straight to the level because there is no drops list to
                // join.
                generate(mob, settings, death).forEach(item ->
                        mob.m_9236_().m_7967_(item));
            }
            CACHE.remove(mob);
        }
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        // EQUIPMENT.remove affects only the calling thread's value; the shared maps are cleared
        // for all threads.
        CACHE.clear(); DEATHS.clear(); AUTHORIZED.clear();
        EQUIPMENT.remove();
    }
}
