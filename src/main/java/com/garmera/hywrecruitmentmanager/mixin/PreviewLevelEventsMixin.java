/*
 * Taps five ServerLevel broadcast methods: level events, block state changes, entity events and
 * both sendParticles overloads. Each one reports its call to MagePreviewService at the method
 * head. None of the hooks cancels, so vanilla behaviour is unchanged and the service sees each
 * call before the method body runs. The full descriptors on levelEvent and the two sendParticles
 * hooks pin each injection to one exact overload.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class PreviewLevelEventsMixin {
    @Inject(
            method = "levelEvent(Lnet/minecraft/world/entity/player/Player;ILnet/minecraft/core/BlockPos;I)V",
            at = @At("HEAD"))
    private void hyrm$previewLevelEvent(Player player, int event, BlockPos pos, int data, CallbackInfo ci) {
        // The player argument is not forwarded. Casting this to ServerLevel is valid because the
        // mixin is only applied to ServerLevel.
        MagePreviewService.levelEvent((ServerLevel) (Object) this, event, pos, data);
    }

    @Inject(method = "onBlockStateChange", at = @At("HEAD"))
    private void hyrm$previewTerrain(
            BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        // Old and new states are not forwarded, so the service learns only which position changed
        // in which level.
        MagePreviewService.blockChanged((ServerLevel) (Object) this, pos);
    }

    @Inject(method = "broadcastEntityEvent", at = @At("HEAD"))
    private void hyrm$previewEntityEvent(Entity entity, byte event, CallbackInfo ci) {
        // Entity and status byte go straight through with no level, unlike the other hooks here.
        MagePreviewService.entityEvent(entity, event);
    }

    @Inject(method = "sendParticles(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I", at = @At("HEAD"))
    private void hyrm$previewParticles(ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed, CallbackInfoReturnable<Integer> cir) {
        // This overload has no viewer, so the level-wide form of MagePreviewService.particles is
        // called, with count, spread and speed unchanged.
        MagePreviewService.particles((ServerLevel) (Object) this, particle, x, y, z, count, dx, dy, dz, speed);
    }

    @Inject(method = "sendParticles(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/core/particles/ParticleOptions;ZDDDIDDDD)Z",
            at = @At("HEAD"))
    private void hyrm$previewViewerParticles(ServerPlayer viewer, ParticleOptions particle, boolean force, double x,
            double y, double z, int count, double dx, double dy, double dz, double speed,
            CallbackInfoReturnable<Boolean> cir) {
        // The force flag is dropped, while the viewer is passed on to the viewer-taking form of
        // MagePreviewService.particles.
        MagePreviewService.particles((ServerLevel) (Object) this, viewer, particle, x, y, z, count, dx, dy, dz, speed);
    }
}
