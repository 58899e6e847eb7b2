/*
 * Builds and configures recruitable mobs from an EntitySpec without adding them to a level. create
 * validates the spec's effects, ammunition and entity type, constructs the entity and hands it to
 * apply. apply works in a fixed order: it captures the native state, then sets age, tier gear,
 * explicit slot, saddle and body items, durability flags, attribute base values, scale and full
 * health. When the spec does not use default equipment, it then records the resulting gear and
 * applies loadouts. Every validation failure surfaces as IllegalArgumentException.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.combat.ManagedEditedAttributes;
import com.garmera.hywrecruitmentmanager.combat.loadout.ManagedLoadouts;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.mixin.NativeHorseGearAccess;
import com.garmera.hywrecruitmentmanager.unit.PhaseAttributeTransfer;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;

/** Spawns recruitable mobs and applies entity specs to them. */
public final class TemplateAppearance {
    private TemplateAppearance() {
    }

    /** Create one uninitialized recruitable mob. Never calls Mob.finalizeSpawn. */
    public static Mob create(Level level, EntitySpec spec) {
        // Effects and ammunition are checked before the entity is constructed, so a bad spec
        // throws without building a mob.
        SpawnEffects.validate(spec.effects());
        // An empty ammo string means no override. Otherwise the decoded item id must be registered
        // and must not resolve to Items.f_41852_.
        if (!spec.projectileAmmo().isEmpty()) {
            ResourceLocation ammoId = new ResourceLocation(ItemStackSelection.itemId(spec.projectileAmmo()));
            if (!ForgeRegistries.ITEMS.containsKey(ammoId)
                    || ForgeRegistries.ITEMS.getValue(ammoId) == Items.f_41852_) {
                throw new IllegalArgumentException("Unknown projectile ammunition: " + ammoId);
            }
        }
        ResourceLocation id = new ResourceLocation(spec.entityType());
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            throw new IllegalArgumentException("Unknown mob: " + id);
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        // The type must pass both type-level checks, and the freshly constructed entity must be a
        // Mob. Otherwise the call throws and nothing is returned.
        if (!type.m_20584_() || !type.m_20654_() || !(type.m_20615_(level) instanceof Mob mob)) {
            throw new IllegalArgumentException("Entity is not a recruitable mob: " + id);
        }
        // apply performs all configuration. The returned mob is not added to the level and has not
        // had finalizeSpawn run.
        apply(mob, spec);
        return mob;
    }

    /** Apply a spec to an existing mob without adding it to the level. */
    public static void apply(Mob mob, EntitySpec spec) {
        // Repeats the ammunition check from create so that callers using apply directly on an
        // existing mob get the same validation.
        if (!spec.projectileAmmo().isEmpty()) {
            ResourceLocation ammoId = new ResourceLocation(ItemStackSelection.itemId(spec.projectileAmmo()));
            if (!ForgeRegistries.ITEMS.containsKey(ammoId)
                    || ForgeRegistries.ITEMS.getValue(ammoId) == Items.f_41852_) {
                throw new IllegalArgumentException("Unknown projectile ammunition: " + ammoId);
            }
        }
        // Record native attributes before managed templates are applied.
        ManagedEditedAttributes.captureNativeBaseline(mob, spec);
        // Like the native baseline, this capture runs before any attribute or equipment change
        // below, so it sees the mob's pre-spec state.
        PhaseAttributeTransfer.capture(mob, spec);
        NativeTemplateSettings.mark(mob, spec);
        ManagedEditedAttributes.bind(mob);
        EntityBehavior.AgeMode age = spec.behavior().age();
        // DEFAULT leaves the mob's current age alone. BABY or ADULT require supportsAge and throw
        // otherwise.
        if (age != EntityBehavior.AgeMode.DEFAULT) {
            if (!supportsAge(mob)) {
                throw new IllegalArgumentException("This mob has no supported baby/adult form");
            }
            mob.m_6863_(age == EntityBehavior.AgeMode.BABY);
        }
        // Tier gear is set first. When defaultEquipment is false, the slot loop below overwrites
        // it.
        if (mob instanceof BaseCombatSupport support) {
            support.setEquipment(spec.equipmentTier());
        }
        if (!spec.defaultEquipment()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Slots missing from the spec default to "minecraft:air", so every vanilla slot is
                // replaced, and unlisted slots end up empty.
                String itemId = spec.equipment().getOrDefault(slot.m_20751_(), "minecraft:air");
                NativeEquipmentSlots.equip(mob, slot, EquipmentEnchantments.apply(
                        ItemStackSelection.decode(itemId),
                        spec.enchantments().getOrDefault(slot.m_20751_(), java.util.Map.of())));
            }
        }
        if (!spec.defaultEquipment() && mob instanceof MountedLancerRiderEntity lancer) {
            // Each weapon receives its own copy of the main-hand stack, so the two lancer weapons
            // never share one ItemStack instance.
            lancer.setMainWeapon(mob.m_21205_().m_41777_());
            lancer.setChargeWeapon(mob.m_21205_().m_41777_());
        }
        if (!spec.defaultEquipment()) {
            // Clears any pending saddle and stored or suspended armor held by the native
            // horse-gear mixin, so it cannot restore old gear over the spec's choice.
            if (mob instanceof NativeHorseGearAccess nativeGear) {
                nativeGear.hyrm$deferredSaddle(false);
                nativeGear.hyrm$ownedArmor(ItemStack.f_41583_);
                nativeGear.hyrm$suspendedArmor(ItemStack.f_41583_);
            }
            // Runs for mobs that supportsSaddle accepts, and also for others, such as llamas,
            // whose spec explicitly has a "saddle" key.
            if (supportsSaddle(mob) || spec.equipment().containsKey("saddle")) {
                ItemStack saddle = EquipmentEnchantments.apply(item(spec.equipment()
                                .getOrDefault("saddle", "minecraft:air")),
                        spec.enchantments().getOrDefault("saddle", java.util.Map.of()));
                if (mob instanceof AbstractHorse) {
                    // Slot 400 carries the saddle on horses. If it rejects the stack, the slot is
                    // set to empty instead.
                    if (!mob.m_141942_(400).m_142104_(saddle)) mob.m_141942_(400).m_142104_(ItemStack.f_41583_);
                } else if (mob instanceof SaddleSteeringAccess steer) {
                    // Steering mobs get a boolean saddled state: true only when the stack matches
                    // Items.f_42450_. An empty or different item clears it.
                    steer.hyrm$steering().m_20849_(saddle.m_150930_(Items.f_42450_));
                } else if (mob instanceof Saddleable saddleable && saddle.m_150930_(Items.f_42450_)) {
                    saddleable.m_5853_(null);
                }
            }
            if (supportsBody(mob) || spec.equipment().containsKey("body")) {
                ItemStack body = EquipmentEnchantments.apply(item(spec.equipment()
                                .getOrDefault("body", "minecraft:air")),
                        spec.enchantments().getOrDefault("body", java.util.Map.of()));
                // Slot 401 carries the body item. A rejected stack is replaced by empty, and that
                // empty value is what gets mirrored below.
                if (!mob.m_141942_(401).m_142104_(body)) {
                    body = ItemStack.f_41583_;
                    mob.m_141942_(401).m_142104_(body);
                }
                // On the client, mirror horse armor into the chest slot.
                if (mob.m_9236_().f_46443_ && mob instanceof Horse) {
                    mob.m_8061_(EquipmentSlot.CHEST, body);
                }
            }
        }
        // Durability flags are applied to all slots even when defaultEquipment is true, so
        // unbreakable settings also reach tier-assigned gear.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            durability(mob.m_6844_(slot), spec.unbreakable(slot.m_20751_()));
        }
        if (mob instanceof AbstractHorse) {
            durability(mob.m_141942_(400).m_142196_(), spec.unbreakable("saddle"));
            durability(mob.m_141942_(401).m_142196_(), spec.unbreakable("body"));
        }
        // Each attribute must exist in the registry and on this mob, and m_6740_ must return the
        // value unchanged. For example, 30.0 coming back as 30.0 is accepted, while any adjusted
        // result throws. The value then becomes the base value.
        spec.attributes().forEach((attributeId, value) -> {
            ResourceLocation key = new ResourceLocation(attributeId);
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(key);
            AttributeInstance instance = attribute == null ? null : mob.m_21051_(attribute);
            if (instance == null || attribute.m_6740_(value.doubleValue()) != value.doubleValue()) {
                throw new IllegalArgumentException("Unsupported/out-of-range attribute: " + attributeId);
            }
            instance.m_22100_(value);
        });
        ScaleRuntime.set(mob, spec.scale());
        // Health is filled only after attributes and scale are set, so a raised maximum health
        // starts full.
        mob.m_21153_(mob.m_21233_());
        // Remember the applied equipment, including the unbreakable NBT.
        if (!spec.defaultEquipment()) ManagedEquipment.capture(mob);
        // Loadouts are applied last, after the managed equipment snapshot.
        ManagedLoadouts.apply(mob, spec.loadouts());
    }

    /** Sets or clears the Unbreakable tag on a non-empty stack. */
    public static ItemStack durability(ItemStack stack, boolean unbreakable) {
        // Empty stacks are returned untouched. true creates the tag if needed and sets the flag,
        // while false removes the key.
        if (!stack.m_41619_()) {
            if (unbreakable) stack.m_41784_().m_128379_("Unbreakable", true);
            else stack.m_41749_("Unbreakable");
        }
        return stack;
    }

    private static ItemStack item(String itemId) {
        return ItemStackSelection.decode(itemId);
    }

    /**
     * Ageable mobs plus the zombie, piglin and zoglin types are the only forms accepted for baby
     * or adult switching.
     */
    public static boolean supportsAge(Mob mob) {
        return mob instanceof AgeableMob || mob instanceof Zombie || mob instanceof Piglin
                || mob instanceof Zoglin;
    }

    public static boolean supportsSaddle(Mob mob) {
        // Llamas are saddleable but excluded here.
        return mob instanceof Saddleable && !(mob instanceof Llama);
    }

    public static boolean supportsBody(Mob mob) {
        // Requires an AbstractHorse whose m_7482_ check passes. Other mobs only reach the body
        // code through an explicit "body" key.
        return mob instanceof AbstractHorse horse && horse.m_7482_();
    }
}
