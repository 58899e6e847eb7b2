/*
 * Registers three mod attributes through a deferred register. On attribute modification, it
 * attaches them, plus two HywAttributes block attributes and three vanilla attributes, to every
 * listed living entity type except f_20532_, never replacing one a type already has. Types that
 * gain f_22281_ only here are remembered, so hasAddedAttackDamage can tell callers the attribute
 * was supplied by this code rather than by the type itself. register must receive the bus both the
 * deferred register and the modification event are posted on.
 */
package com.garmera.hywrecruitmentmanager.unit;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import ydmsama.hundred_years_war.main.registry.HywAttributes;

public final class HyrmAttributes {
    /**
     * An identity-based set, since entity types are compared by reference. It is filled only
     * during the modification event.
     */
    private static final Set<EntityType<?>> ADDED_ATTACK_DAMAGE =
            Collections.newSetFromMap(new IdentityHashMap<>());
    public static boolean hasAddedAttackDamage(EntityType<?> type) {
        return ADDED_ATTACK_DAMAGE.contains(type);
    }
    private static final DeferredRegister<Attribute> REGISTER =
            DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "hyw_recruitment_manager");

    public static final RegistryObject<Attribute> ATTACK_REACH = REGISTER.register("attack_reach",
            () -> new RangedAttribute("attribute.hyw_recruitment_manager.attack_reach", 2.0, 0.0, 128.0).m_22084_(true));
    public static final RegistryObject<Attribute> COMBAT_SCAN_RANGE = REGISTER.register("combat_scan_range",
            () -> new RangedAttribute("attribute.hyw_recruitment_manager.combat_scan_range", 16.0, 0.0, 128.0).m_22084_(true));
    public static final RegistryObject<Attribute> DRAW_SPEED = REGISTER.register("draw_speed",
            () -> new RangedAttribute("attribute.hyw_recruitment_manager.draw_speed", 1.0, 0.05, 64.0).m_22084_(true));

    public static void register(IEventBus bus) {
        REGISTER.register(bus);
        bus.addListener(HyrmAttributes::add);
    }

    private static void add(EntityAttributeModificationEvent event) {
        for (EntityType<? extends LivingEntity> type : event.getTypes()) {
            // The f_20532_ type is left without any of these attributes.
            if (type == EntityType.f_20532_) continue;
            if (!event.has(type, ATTACK_REACH.get())) event.add(type, ATTACK_REACH.get());
            if (!event.has(type, COMBAT_SCAN_RANGE.get())) event.add(type, COMBAT_SCAN_RANGE.get());
            if (!event.has(type, DRAW_SPEED.get())) event.add(type, DRAW_SPEED.get());
            if (!event.has(type, HywAttributes.BLOCK_CHANCE.get())) event.add(type, HywAttributes.BLOCK_CHANCE.get());
            if (!event.has(type, HywAttributes.BLOCK_DAMAGE_REDUCTION.get())) event.add(type, HywAttributes.BLOCK_DAMAGE_REDUCTION.get());
            if (!event.has(type, Attributes.f_22283_)) event.add(type, Attributes.f_22283_);
            // f_22282_ is added with a base of 0.0 instead of the attribute's own default.
            if (!event.has(type, Attributes.f_22282_)) event.add(type, Attributes.f_22282_, 0.0);
            // Only types lacking f_22281_ are recorded, so a type that already had it makes
            // hasAddedAttackDamage return false.
            if (!event.has(type, Attributes.f_22281_)) {
                ADDED_ATTACK_DAMAGE.add(type);
                event.add(type, Attributes.f_22281_);
            }
        }
    }
}
