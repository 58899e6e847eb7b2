package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Strider;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin over the vanilla entity and rideable classes, applied at priority 1.
 */
@Mixin(value = {
    Entity.class, Mob.class, AbstractHorse.class, Camel.class, Pig.class, Strider.class
}, priority = 1)
public abstract class ManagedVanillaControllerScopeMixin {
}
