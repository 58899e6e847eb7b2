/*
 * Generates a setter for Mob's private persistenceRequired field, so other code can change it
 * without reflection.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface ManagedPersistenceAccessor {
    @Accessor("persistenceRequired")
    void hyrm$setPersistenceRequired(boolean required);
}
