/*
 * Exposes LivingEntity's protected jumpFromGround so other code can call it on a cast entity.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface ManagedJumpAccess {

    @Invoker("jumpFromGround")
    void hyrm$jumpFromGround();
}
