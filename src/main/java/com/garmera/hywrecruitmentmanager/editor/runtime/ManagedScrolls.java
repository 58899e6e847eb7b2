/*
 * Turns a player's controlled unit, together with every passenger stacked on its root vehicle,
 * into a scroll item that holds their saved NBT, and later rebuilds that tree from the scroll near
 * a targeted block. Sneaking main-hand entity interactions are caught, checked by canRecall and
 * passed to recall. recall writes the root's save data plus the selected unit's UUID, name and
 * category under KEY, gives the stack to the player, then drops the units from the roster and the
 * world. release reads the tag back, gives every entity a new UUID through prepareData and
 * remapPairs, spawns and places the tree, and re-registers ownership, taming, combat and mounts.
 * An early return or runtime exception in release leaves complete false, so the finally block
 * removes every spawned unit again.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.compat.entity.HywEntityBridge;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.data.MountedPair;
import com.garmera.hywrecruitmentmanager.mounts.data.MountedPairCodec;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.SummonedPersistence;
import com.garmera.hywrecruitmentmanager.unit.UnitBossBars;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentityCodec;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.config.ServerModConfig;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;
import ydmsama.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.item.BaseScrollItem;
import ydmsama.hundred_years_war.main.utils.CreativeModeSettings;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;
import ydmsama.hundred_years_war.main.utils.RelationSystem;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ManagedScrolls {
    /**
     * Key of the compound inside the stack's tag that holds the recalled tree; 10 is the NBT
     * compound type that isManaged checks for.
     */
    public static final String KEY = "hyw_recruitment_manager:recalled_unit";
    private ManagedScrolls() {}

    /**
     * The stack needs a tag, and KEY inside it must be a compound; tooltip and release read that
     * compound.
     */
    public static boolean isManaged(ItemStack stack) { return stack.m_41782_() && stack.m_41783_().m_128425_(KEY, 10); }

    /**
     * Rejects an absent or spectating actor, recruitment flags, a unit the actor rides, dead or
     * removed units, mobs without unit data, unclaimed natural-army units and units the actor does
     * not control. After that, creative players defer to canControlAllUnits. Other players need a
     * readable identity and the matching server recall toggle.
     */
    public static boolean canRecall(Player actor, Mob unit) {
        if (actor == null || actor.m_5833_() || unit instanceof RecruitmentFlagEntity || EntityInteractionTargets.riding(actor, unit) || !unit.m_6084_() || unit.m_213877_() || !unit.getPersistentData().m_128441_("hyw_recruitment_manager:unit") || NaturalArmy.unclaimed(unit) || !controlled(actor, unit)) return false;
        if (actor.m_7500_()) return CreativeModeSettings.canControlAllUnits(actor);
        return UnitService.readIdentity(unit).map(identity -> {
            // && binds tighter than ||, so every SiegeUnit counts as siege. Otherwise a unit
            // counts as siege only if it is not BaseCombatSupport, its category is SIEGE and it is
            // not a siege operator. For example, a SIEGE-category operator falls under the soldier
            // toggle.
            boolean siege = unit instanceof SiegeUnit || unit instanceof BaseCombatSupport == false
                    && identity.category() == UnitCategory.SIEGE && !NativeTemplateSettings.siegeOperator(unit);
            return siege ? ServerModConfig.INSTANCE.isAllowSiegeRecall()
                    : ServerModConfig.INSTANCE.isAllowSoldierRecall();
        }).orElse(false);
    }

    /**
     * Native BaseCombatSupport units, and any unit when the actor may control all units, are
     * judged by the HYW relation helper. Other units must resolve through UnitService and have an
     * owner that is either the actor or has a CONTROL relation to the actor. A missing owner
     * yields false.
     */
    private static boolean controlled(Player actor, Mob unit) {
        if (unit instanceof BaseCombatSupport || CreativeModeSettings.canControlAllUnits(actor)) return ServerRelationHelper.hasControlOver(actor, unit);
        if (UnitService.resolve(unit).isEmpty()) return false;
        Optional<UUID> owner = HywEntityBridge.inspect(unit).ownerUUID();
        return owner.filter(id -> id.equals(actor.m_20148_())
                || RelationSystem.getRelation(id, actor.m_20148_()) == RelationSystem.RelationType.CONTROL).isPresent();
    }

    /**
     * Runs at highest priority so that a recall cancels the interaction before lower-priority
     * handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        interact(event, event.getTarget());
    }

    /**
     * Same handling for the interaction aimed at a point on the entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        interact(event, event.getTarget());
    }

    private static void interact(PlayerInteractEvent event, Entity rawTarget) {
        // The interaction must come from a sneaking player and the main hand, so the off-hand pass
        // of the same click does nothing.
        if (!event.getEntity().m_6144_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        // Yields the Mob to act on, or null to ignore the click.
        Mob target = EntityInteractionTargets.mob(rawTarget);
        if (target == null || EntityInteractionTargets.riding(event.getEntity(), target) || target instanceof RecruitmentFlagEntity) return;
        // Client-side interactions stop here, so only the server recalls and the ServerPlayer cast
        // below holds.
        if (target.m_9236_().f_46443_) return;
        // May swap the clicked mob for the unit that commands its mount pair; permission is
        // checked on that result.
        target = MountService.commandUnit(target);
        if (!canRecall(event.getEntity(), target)) return;
        // Cancelling with SUCCESS marks the interaction as handled by the recall.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        recall((ServerPlayer) event.getEntity(), target);
    }

    /**
     * Returns the created stack, or EMPTY if permission fails, the tree holds a non-Mob or
     * unrecallable member or more than 16 entities, or the tag is too large. Every one of these
     * checks runs before any unit is removed, so an EMPTY result leaves the world unchanged.
     */
    public static ItemStack recall(ServerPlayer player, Mob selected) {
        if (!canRecall(player, selected)) return ItemStack.f_41583_;
        // A selected unit that has a mount binding and rides a Mob is saved from its mount, so the
        // whole pair goes into one scroll.
        Mob root = MountService.binding(selected).isPresent()
                && selected.m_20202_() instanceof Mob mount ? mount : selected;
        List<Mob> units = new ArrayList<>();
        // Visits the root first and then its passengers. Each one must be a recallable Mob, and
        // reaching a 17th aborts. For example, a horse with one rider gives two units, horse
        // first.
        for (Entity entity : root.m_20199_().toList()) {
            if (!(entity instanceof Mob mob) || !canRecall(player, mob) || units.size() >= 16)
                return ItemStack.f_41583_;
            units.add(mob);
        }
        CompoundTag saved = new CompoundTag();
        // The root's save includes its passengers as nested Passengers compounds, which
        // prepareData walks later. The registry id is added so the tree can be loaded by entity
        // type.
        root.m_20240_(saved);
        saved.m_128359_("id", ForgeRegistries.ENTITY_TYPES.getKey(root.m_6095_()).toString());
        CompoundTag tag = new CompoundTag();
        // release accepts only schemaVersion 1; "selected" keeps the old UUID, which release maps
        // to the new one.
        tag.m_128405_("schemaVersion", 1);
        tag.m_128365_("root", saved);
        tag.m_128362_("selected", selected.m_20148_());
        tag.m_128359_("unitName", selected.m_7755_().getString());
        tag.m_128359_("category", UnitService.readIdentity(selected).orElseThrow().category().id());
        // Resolved before the stack exists; if scrollItem throws, nothing has been removed yet.
        Item item = scrollItem(selected);
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128365_(KEY, tag);
        stack.m_41714_(Component.m_237113_("Scroll of " + selected.m_7755_().getString()));
        // Tags larger than 1048576 by this size measure are refused before anything is handed out;
        // release applies the same bound.
        if (stack.m_41783_().m_263179_() > 1048576) return ItemStack.f_41583_;
        // A copy goes into the inventory, or is dropped at the player if it does not fit. The
        // returned stack is the original, not the copy the player holds.
        if (!player.m_150109_().m_36054_(stack.m_41777_()))
            player.m_36176_(stack.m_41777_(), false);
        // Each unit leaves movement, combat and mount tracking and the player's roster before it
        // is removed from the world.
        for (Mob unit : units) {
            MovementService.cancelUnit(unit);
            CombatService.forget(unit);
            MountService.left(unit);
            UnitRoster.get(player.f_8924_).remove(unit.m_20148_());
        }
        // Passengers are discarded before the vehicle they ride.
        for (int index = units.size() - 1; index >= 0; index--) units.get(index).m_146870_();
        return stack;
    }

    /**
     * A configured scrollAppearance wins when it names a BaseScrollItem. Next comes the native
     * unit's own scroll type, then a fixed hundred_years_war scroll chosen by category. For
     * example, a RANGED_CAVALRY unit with neither override gets scroll_mounted_archer.
     */
    public static Item scrollItem(Mob unit) {
        String configured = unit.getPersistentData()
                .m_128469_("hyw_recruitment_manager:native_settings").m_128461_("scrollAppearance");
        // An empty or missing setting skips the lookup; an id that resolves to anything other than
        // a BaseScrollItem falls through to the next source.
        if (!configured.isEmpty()) {
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(configured));
            if (item instanceof BaseScrollItem) return item;
        }
        if (unit instanceof BaseCombatSupport native_ && native_.getScrollType() != null)
            return native_.getScrollType();
        UnitCategory category = UnitService.readIdentity(unit).orElseThrow().category();
        String id = switch (category) {
            case RANGED_INFANTRY -> "scroll_archer";
            case MELEE_CAVALRY -> "scroll_mounted_light_lancer";
            case RANGED_CAVALRY -> "scroll_mounted_archer";
            case SIEGE, WORKER -> "scroll_siege_engineer";
            // Rideable SPECIAL units appear as a horse scroll; other SPECIAL units appear as
            // militia.
            case SPECIAL -> NativeTemplateSettings.rideable(unit)
                    ? "scroll_horse" : "scroll_militia";
            default -> "scroll_militia";
        };
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("hundred_years_war", id));
        // A missing or air lookup throws IllegalStateException.
        if (item == null || item == Items.f_41852_)
            throw new IllegalStateException("Required HYW scroll is unavailable");
        return item;
    }

    /**
     * Reads the KEY compound of a managed stack. Underscores in the category become spaces, so an
     * id such as "ranged_infantry" shows as "ranged infantry".
     */
    public static void tooltip(ItemStack stack, List<Component> lines) {
        CompoundTag tag = stack.m_41783_().m_128469_(KEY);
        lines.add(Component.m_237113_(tag.m_128461_("category").replace('_', ' '))
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Contains the recalled unit and its saved equipment, health and mount.")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_("Right-click a suitable location to release.")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Traces from the eyes along the look direction, 6 blocks in creative and 5 otherwise, against
     * block outlines and any fluid. Only a block hit triggers a release, at the exact hit point.
     */
    public static boolean use(ServerPlayer player, ItemStack stack) {
        Vec3 from = player.m_146892_();
        Vec3 to = from.m_82549_(player.m_20154_()
                .m_82490_(player.m_7500_() ? 6.0 : 5.0));
        BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        return hit.m_6662_() == HitResult.Type.BLOCK && release(player, stack, hit.m_82450_());
    }

    public static boolean release(ServerPlayer player, ItemStack stack, Vec3 near) {
        // Spectating or sneaking players cannot release.
        if (!isManaged(stack)
                || player.m_5833_() || player.m_6144_()) return false;
        // Set only right before the successful return; the finally block reads it to decide on
        // cleanup.
        boolean complete = false;
        List<Mob> spawned = new ArrayList<>();
        try {
            CompoundTag tag = stack.m_41783_().m_128469_(KEY);
            // A missing schemaVersion reads as 0 and fails like any other version except 1.
            if (tag.m_128451_("schemaVersion") != 1 || tag.m_263179_() > 1048576) return false;
            Map<UUID,UUID> mapping = new HashMap<>();
            // Works on a copy, so the scroll's stored tree is left unchanged.
            CompoundTag data = tag.m_128469_("root").m_6426_();
            // The full old-to-new UUID mapping must exist before remapPairs rewrites cross
            // references. savedHealth runs after it, so its keys are the new UUIDs that the
            // spawned mobs carry.
            prepareData(data, player, mapping, 0);
            remapPairs(data, mapping);
            Map<UUID, Float> health = new HashMap<>();
            savedHealth(data, health);
            // Loads the tree with its passengers. The callback rejects non-Mobs and more than 16
            // entities, resets attributes and health, and records each mob in spawned, the list
            // the finally block cleans up.
            Entity rebuilt = EntityType.m_20645_(data, player.m_284548_(),
                    entity -> {
                        if (!(entity instanceof Mob mob) || spawned.size() >= 16)
                            throw new IllegalArgumentException("Unsupported recalled entity tree");
                        restoreAttributes(mob, health.get(mob.m_20148_()));
                        mob.m_6210_();
                        spawned.add(mob);
                        return entity;
                    });
            if (!(rebuilt instanceof Mob root) || spawned.isEmpty()) return false;
            // An exception from checkAdmission or put lands in the catch, and the finally block
            // removes the roster entries already added.
            UnitRoster roster = UnitRoster.get(player.f_8924_);
            for (Mob unit : spawned) {
                UnitIdentity identity = UnitService.readIdentity(unit).orElseThrow();
                roster.checkAdmission(identity, HyrmConfig.MAX_BOSSES_PER_PLAYER.get(),
                        HyrmConfig.MAX_MINIBOSSES_PER_PLAYER.get());
                roster.put(identity, HyrmConfig.MAX_BOSSES_PER_PLAYER.get(), HyrmConfig.MAX_MINIBOSSES_PER_PLAYER.get());
                // For creative releases the relation marker is cleared, and a native unit's owner
                // becomes null if it is a hostile summon, or the identity owner otherwise.
                if (player.m_7500_()) {
                    if (unit instanceof RelationOwnerMarkedEntity marked) marked.hyw$clearRelationIdentityMarker();
                    if (unit instanceof BaseCombatSupport native_)
                        native_.m_30586_(SummonAlignment.hostile(unit) ? null : identity.ownerId());
                }
                // The if/else below is the body of this braceless if, so only tamable, non-native,
                // marked units get the null-owner marker (hostile) or the owner marker.
                if (unit instanceof TamableAnimal && unit instanceof BaseCombatSupport == false && unit instanceof RelationOwnerMarkedEntity marked)
                    if (SummonAlignment.hostile(unit)) marked.hyw$markKnownNullRelationOwner();
                    else marked.hyw$markRelationOwnerUUID(identity.ownerId());
                // Applied before placement and applied again once the unit is in the level.
                ManagedTaming.apply(unit, identity.ownerId(),
                        unit.m_146895_() instanceof LivingEntity rider ? rider : null);
                SummonAlignment.assignOwner(unit, identity.ownerId());
                // Commands and formations from before the recall do not carry over.
                clearNativeOrders(unit);
            }
            // Maps the stored old UUID to its new one; if no spawned unit matches, the root is
            // used.
            Mob selected = spawned.stream().filter(unit -> unit.m_20148_().equals(mapping.get(tag.m_128342_("selected"))))
                    .findFirst().orElse(root);
            // The root is passed only when it differs from the selected unit.
            EntityBehavior.SpawnMedium medium =
                    PreferredSpawnPlacement.preference(selected, root == selected ? null : root);
            // Tries the whole tree at a candidate position: inside the border, free of blocks and foreign entities.
            Predicate<Vec3> fits = feet -> {
                // Moves the root and then seats each passenger on its vehicle, so the box of every
                // unit reflects the candidate position.
                root.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, player.m_146908_(), 0.0F);
                root.m_20199_().forEach(rider -> rider.m_20197_()
                        .forEach(rider::m_7332_));
                for (Mob unit : spawned) {
                    AABB box = unit.m_20191_();
                    // Each box must stay inside the world border, must not collide with blocks
                    // when grown by 0.01, and must not overlap a living entity outside the tree.
                    if (!player.m_284548_().m_6857_().m_61935_(box)
                            || player.m_284548_().m_186434_(unit, box.m_82406_(0.01))
                            .iterator().hasNext()
                            || !player.m_284548_().m_6249_(unit, box, other -> other.m_6084_() && !spawned.contains(other))
                            .isEmpty()) return false;
                    // AIR spawns also need the box stretched 10 blocks downward to be free of
                    // blocks.
                    if (medium == EntityBehavior.SpawnMedium.AIR
                            && player.m_284548_().m_186434_(unit, box.m_82363_(0.0, -10.0, 0.0)
                            .m_82406_(0.001)).iterator().hasNext()) return false;
                }
                return true;
            };
            // If the preferred search finds nothing, DEFAULT-medium units that need water try a
            // water spot and all others try findGround.
            Vec3 preferred = PreferredSpawnPlacement.find(root, near, medium, fits);
            if (preferred == null) {
                preferred = medium == EntityBehavior.SpawnMedium.DEFAULT
                        && PreferredSpawnPlacement.requiresWater(root)
                        ? PreferredSpawnPlacement.defaultWater(root, near, fits)
                        : findGround(root, near, fits);
            }
            if (preferred == null) return false;
            // fits leaves the tree at the last position it tested, so the chosen spot is applied
            // again and the border and block checks are repeated.
            root.m_7678_(preferred.f_82479_, preferred.f_82480_, preferred.f_82481_, player.m_146908_(), 0.0F);
            root.m_20199_().forEach(rider -> rider.m_20197_().forEach(rider::m_7332_));
            for (Mob unit : spawned) {
                if (!player.m_284548_().m_6857_().m_61935_(unit.m_20191_())
                        || player.m_284548_().m_186434_(unit, unit.m_20191_().m_82406_(0.01))
                        .iterator().hasNext()) return false;
                // Clears velocity so the placed units do not keep any saved motion.
                unit.m_20256_(Vec3.f_82478_);
                SummonedPersistence.apply(unit);
                UnitBossBars.prepare(unit);
            }
            // Units join the level only after all of them pass the checks. A refused add returns
            // false, and the finally block discards every spawned unit, including those already
            // added.
            for (Mob unit : spawned)
                if (!player.m_284548_().m_7967_(unit)) return false;
            // After the units are added, taming and attributes are applied again, the current
            // position becomes the combat home, and a ridden Mob is adopted as a mount pair with
            // the stored seat or AUTO.
            for (Mob unit : spawned) {
                UnitIdentity identity = UnitService.readIdentity(unit).orElseThrow();
                ManagedTaming.apply(unit, identity.ownerId(),
                        unit.m_146895_() instanceof LivingEntity rider ? rider : null);
                restoreAttributes(unit, health.get(unit.m_20148_()));
                CombatService.manage(unit);
                CombatService.setHome(unit, unit.m_20182_());
                if (unit instanceof BaseCombatSupport support) support.setHomePosition(unit.m_20183_());
                if (unit.m_20202_() instanceof Mob mount) {
                    CompoundTag pair = unit.getPersistentData().m_128441_("hyw_recruitment_manager:mount")
                            ? unit.getPersistentData().m_128469_("hyw_recruitment_manager:mount") : null;
                    SeatSpec seat = pair == null ? SeatSpec.AUTO : MountedPairCodec.decode(pair).seat();
                    MountService.adoptExistingPair(unit, mount, seat);
                }
                ScaleRuntime.publish(unit);
            }
            // Creative players keep the scroll; others use up one item from the stack.
            if (!player.m_7500_())
                stack.m_41774_(1);
            complete = true;
            return true;
        } catch (RuntimeException invalid) {
            // Malformed trees, failed admissions and rejected entities all end here as a debug log
            // and a false result.
            HyrmMod.LOGGER.debug("Recalled unit cannot be released: {}", invalid.getMessage());
            return false;
        } finally {
            if (!complete) for (Mob unit : spawned) {
                UnitRoster.get(player.f_8924_).remove(unit.m_20148_());
                unit.m_146870_();
            }
        }
    }

    // Gives every entity of the saved tree a fresh UUID and rewrites its unit identity for the releasing player.
    private static void prepareData(CompoundTag data, ServerPlayer player,
                                    Map<UUID, UUID> mapping, int depth) {
        // Depth and mapping size are both capped at 16, and every node must carry a UUID.
        if (depth >= 16 || mapping.size() >= 16 || !data.m_128403_("UUID"))
            throw new IllegalArgumentException("Invalid recalled tree");
        UUID original = data.m_128342_("UUID");
        UUID replacement = UUID.randomUUID();
        // A UUID repeated within the tree throws instead of sharing one replacement.
        if (mapping.put(original, replacement) != null) throw new IllegalArgumentException("Duplicate recalled UUID");
        data.m_128362_("UUID", replacement);
        // When the vehicle set AIDisabledByVehicle, both flags are cleared so the unit loads with
        // its AI on.
        if (data.m_128471_("AIDisabledByVehicle")) {
            data.m_128379_("NoAI", false);
            data.m_128379_("AIDisabledByVehicle", false);
        }
        CompoundTag forge = data.m_128469_("ForgeData");
        UnitIdentity old = UnitIdentityCodec.decode(forge.m_128469_("hyw_recruitment_manager:unit"));
        // In creative the releasing player becomes the owner; otherwise the old owner stays.
        // Faction, category and rank are copied.
        UUID newOwner = player.m_7500_() ? player.m_20148_() : old.ownerId();
        forge.m_128365_("hyw_recruitment_manager:unit", UnitIdentityCodec.encode(new UnitIdentity(replacement, newOwner,
                old.factionId(), old.category(), old.rank())));
        // Creative releases record hostility from the friendly-summon setting and strip vanilla
        // and HYW ownership fields.
        if (player.m_7500_()) {
            forge.m_128379_("hyw_recruitment_manager:hostile_summon",
                    !CreativeModeSettings.isSummonFriendly(player));
            data.m_128473_("Owner"); data.m_128473_("OwnerUUID");
            data.m_128473_("HundredYearsWarRelationIdentity");
        }
        // The old home is dropped; release sets a new home at the placed position.
        forge.m_128473_("hyw_recruitment_manager:home");
        data.m_128365_("ForgeData", forge);
        for (Tag raw : data.m_128437_("Passengers", 10))
            prepareData((CompoundTag) raw, player, mapping, depth + 1);
    }

    /**
     * Rewrites references between members of the tree to the new UUIDs. A reference whose target
     * is not in the mapping is removed, and a mount pair survives only when both rider and mount
     * are mapped, keeping its seat.
     */
    private static void remapPairs(CompoundTag data, Map<UUID, UUID> mapping) {
        CompoundTag forge = data.m_128469_("ForgeData");
        if (forge.m_128403_("hyw_recruitment_manager:tame_rider_owner"))
            mapOwner(data, forge, mapping, "hyw_recruitment_manager:tame_rider_owner");
        if (forge.m_128403_("hyw_recruitment_manager:engineer_vehicle")) {
            UUID vehicle = forge.m_128342_("hyw_recruitment_manager:engineer_vehicle");
            if (mapping.containsKey(vehicle)) forge.m_128362_("hyw_recruitment_manager:engineer_vehicle", mapping.get(vehicle));
            else forge.m_128473_("hyw_recruitment_manager:engineer_vehicle");
        }
        if (forge.m_128441_("hyw_recruitment_manager:mount")) {
            MountedPair old = MountedPairCodec.decode(forge.m_128469_("hyw_recruitment_manager:mount"));
            if (mapping.containsKey(old.riderId()) && mapping.containsKey(old.mountId())) {
                MountedPair fresh = new MountedPair(mapping.get(old.riderId()),
                        mapping.get(old.mountId()), old.seat());
                forge.m_128365_("hyw_recruitment_manager:mount", MountedPairCodec.encode(fresh));
            } else forge.m_128473_("hyw_recruitment_manager:mount");
        }
        for (Tag raw : data.m_128437_("Passengers", 10))
            remapPairs((CompoundTag) raw, mapping);
    }

    /**
     * Owner or OwnerUUID fields equal to the referenced UUID follow it. For example, if the
     * reference A maps to A', an Owner of A becomes A'; if A is unmapped, both fields and the
     * reference are removed.
     */
    private static void mapOwner(CompoundTag data, CompoundTag forge,
                                 Map<UUID, UUID> mapping, String forgeName) {
        UUID old = forge.m_128342_(forgeName);
        UUID fresh = mapping.get(old);
        for (String name : new String[]{"Owner", "OwnerUUID"})
            if (data.m_128403_(name) && data.m_128342_(name).equals(old))
                if (fresh != null) data.m_128362_(name, fresh); else data.m_128473_(name);
        if (fresh != null) forge.m_128362_(forgeName, fresh); else forge.m_128473_(forgeName);
    }

    /**
     * Searches square rings of radius 0 to 8 around near, and each column from 2 blocks above down
     * to 4 below. The ring test skips inner cells, so radius 1 visits only its 8 edge cells.
     * Returns null when no cell passes.
     */
    public static Vec3 findGround(Mob mob, Vec3 near, Predicate<Vec3> fits) {
        Level level = mob.m_9236_();
        for (int radius = 0; radius <= 8; radius++) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
            for (int dy = 2; dy >= -4; dy--) {
                BlockPos pos = BlockPos.m_274446_(near).m_7918_(dx, dy, dz);
                if (!level.m_46805_(pos)) continue;
                VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
                // Blocks with an empty collision shape give nothing to stand on.
                if (shape.m_83281_()) continue;
                // The candidate stands on top of the shape at the block's centre. For example, a
                // shape topping out at 0.5 in block y 64 gives feet at y 64.5.
                Vec3 candidate = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + shape.m_83297_(Direction.Axis.Y), pos.m_123343_() + 0.5);
                // Shifts the mob's current box by the offset from its position to the candidate,
                // so the test box sits where the mob would stand.
                AABB box = mob.m_20191_().m_82383_(candidate.m_82546_(mob.m_20182_()));
                if (!level.m_6857_().m_61935_(box) || level.m_186434_(mob, box.m_82406_(0.01))
                        .iterator().hasNext()) continue;
                if (!level.m_6249_(mob, box, Entity::m_6084_).isEmpty()) continue;
                // The anchor visibility check and the whole-tree fits test come last.
                if (PreferredSpawnPlacement.visibleFromAnchor(mob, candidate, near)
                        && fits.test(candidate)) return candidate;
            }
        }
        return null;
    }

    private static void clearNativeOrders(Mob target) {
        // Only BaseCombatEntity units carry native orders; the formation type is reset to "tight".
        if (!(target instanceof BaseCombatEntity unit)) return;
        unit.clearCommandedGoals(); unit.setCommandHold(false); unit.setHywTarget(null);
        unit.setForceAttackTarget(false); unit.setFormationUUID(null); unit.clearFormationGroup();
        unit.clearCombinedFormation(); unit.setFormationType("tight"); unit.clearMoveCommandState();
        unit.clearIdleFacingDirection();
    }

    private static void savedHealth(CompoundTag data, Map<UUID, Float> output) {
        // Health is accepted as any numeric tag (type 99) and keyed by the already-remapped UUID.
        if (data.m_128403_("UUID") && data.m_128425_("Health", 99))
            output.put(data.m_128342_("UUID"), data.m_128457_("Health"));
        for (Tag raw : data.m_128437_("Passengers", 10)) {
            savedHealth((CompoundTag) raw, output);
        }
    }

    /**
     * Each registered attribute that has a template base and exists on the mob gets that base
     * value. After that, a finite positive saved health is clamped to max health. For example, a
     * saved 30 with max 20 becomes 20, while null, NaN or 0 leaves health unchanged.
     */
    private static void restoreAttributes(Mob mob, Float health) {
        for (Attribute attribute : ForgeRegistries.ATTRIBUTES.getValues()) {
            Double base = NativeTemplateSettings.attribute(mob, attribute);
            AttributeInstance instance = base == null ? null : mob.m_21051_(attribute);
            if (instance != null) instance.m_22100_(base);
        }
        if (health != null && Float.isFinite(health) && health > 0.0F)
            mob.m_21153_(Math.min(health, mob.m_21233_()));
    }
}
