/*
 * Routes HYW's move, follow, patrol, cancel and hold requests to ClientMovement whenever
 * ClientMount has a managed selection, and cancels HYW's own packet in that case. Without a
 * managed selection each sender runs unchanged. Separately, the follow target is rewritten onto
 * the mob that EntityInteractionTargets resolves for the hit entity.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.EntityInteractionTargets;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.movement.client.ClientMovement;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;

@Mixin(value = ClientPacketHandler.class, remap = false)
public abstract class ClientMovementPacketMixin {

    @ModifyVariable(method = "sendFollowTargetPacket(Lnet/minecraft/world/phys/EntityHitResult;Z)V", at = @At("HEAD"), argsOnly = true)
    private static EntityHitResult hyrm$followParent(EntityHitResult hit) {
        if (hit == null) return null;
        Mob parent = EntityInteractionTargets.mob(hit.m_82443_());
        // The original hit is kept when no mob is resolved, or when the resolved mob is the hit
        // entity itself. Otherwise a new hit result points at the resolved mob and keeps the same
        // m_82450_ value.
        return parent == null || parent == hit.m_82443_()
                ? hit
                : new EntityHitResult(parent, hit.m_82450_());
    }

    @Inject(method = "sendMoveCommandPacket(Lnet/minecraft/world/phys/HitResult;Z)V",
            at = @At("HEAD"), cancellable = true)
    private static void hyrm$move(HitResult result, boolean queued, CallbackInfo ci) {
        // A managed selection gets ClientMovement.move with the same queued flag, and the original
        // packet is cancelled.
        if (ClientMount.hasManagedSelection()) {
            ClientMovement.move(result, queued);
            ci.cancel();
        }
    }

    @Inject(method = "sendFollowTargetPacket(Lnet/minecraft/world/phys/EntityHitResult;Z)V",
            at = @At("HEAD"), cancellable = true)
    private static void hyrm$follow(EntityHitResult result, boolean queued, CallbackInfo ci) {
        if (ClientMount.hasManagedSelection()) {
            ClientMovement.follow(result, queued);
            ci.cancel();
        }
    }

    @Inject(method = "sendPatrolPointPacket(Lnet/minecraft/world/phys/BlockHitResult;Z)V",
            at = @At("HEAD"), cancellable = true)
    private static void hyrm$patrol(BlockHitResult hit, boolean queued, CallbackInfo ci) {
        // Patrol points follow the same rule as move and follow: a managed selection goes to
        // ClientMovement, and everything else goes to HYW's packet.
        if (ClientMount.hasManagedSelection()) {
            ClientMovement.patrol(hit, queued);
            ci.cancel();
        }
    }

    @Inject(method = "sendCommandPacket(Ljava/lang/String;Z)V",
            at = @At("HEAD"), cancellable = true)
    private static void hyrm$command(String command, boolean queued, CallbackInfo ci) {
        // Only "cancel" and "hold" are taken over for managed selections.
        if (("cancel".equals(command) || "hold".equals(command)) && ClientMount.hasManagedSelection()) {
            // Other command strings, and these two when there is no managed selection, reach the
            // original sender. The queued flag is not passed on to ClientMovement.command.
            ClientMovement.command(command);
            ci.cancel();
        }
    }
}
