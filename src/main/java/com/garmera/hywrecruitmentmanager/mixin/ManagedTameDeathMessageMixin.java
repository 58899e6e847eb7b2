/*
 * Wraps the sendSystemMessage call inside TamableAnimal.die, so the owner's message goes through
 * only when ManagedTameNotifications.suppress returns false for the dying animal.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.loadout.ManagedTameNotifications;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The owner is not sent the death message of a managed unit. */
@Mixin(TamableAnimal.class)
public abstract class ManagedTameDeathMessageMixin {
    @WrapOperation(method = "die", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;sendSystemMessage(Lnet/minecraft/network/chat/Component;)V"))
    private void hyrm$ownerDeathMessage(LivingEntity owner, Component message, Operation<Void> original) {
        // original.call performs the wrapped call with the same owner and message. Skipping it
        // sends nothing and leaves the rest of die to run.
        if (!ManagedTameNotifications.suppress((Mob) (Object) this)) original.call(owner, message);
    }
}
