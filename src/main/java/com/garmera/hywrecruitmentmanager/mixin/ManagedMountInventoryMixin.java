/*
 * Blocks the horse inventory screen for any AbstractHorse that MountService.lockedInventory
 * reports as locked, by cancelling openCustomInventoryScreen at its head so none of its body runs.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountService;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractHorse.class)
public abstract class ManagedMountInventoryMixin {
    @Inject(
            method = "openCustomInventoryScreen",
            at = @At("HEAD"),
            cancellable = true)
    private void hyrm$lockedEquipment(
            Player player,
            CallbackInfo callback) {
        // The player argument is not consulted, so the lock depends only on the horse and applies
        // to every player alike.
        if (MountService.lockedInventory((Mob) (Object) this)) {
            callback.cancel();
        }
    }
}
