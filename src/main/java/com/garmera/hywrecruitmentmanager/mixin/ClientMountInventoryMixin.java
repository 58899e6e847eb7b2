/*
 * Makes isServerControlledInventory return false when the local player's m_20202_ entity is a Mob
 * whose inventory MountService reports as locked. Otherwise the original result stands.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class ClientMountInventoryMixin {
    @Inject(method = "isServerControlledInventory", at = @At("HEAD"), cancellable = true)
    private void hyrm$regularPlayerInventory(CallbackInfoReturnable<Boolean> ci) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A null player, or an m_20202_ result that is not a Mob, leaves the original method to
        // answer.
        if (player != null && player.m_20202_() instanceof Mob mob
                && MountService.lockedInventory(mob)) ci.setReturnValue(false);
    }
}
