/*
 * Turns command staff actions into this mod's client commands. Each hook first calls
 * ClientStaffInput.prepare(staff); when it returns false, the original method proceeds untouched.
 * Move targets become an upward-facing BlockHitResult at the center of the block (built with
 * m_82512_). Attack targets are found by UUID among the entities from m_104735_, and follow uses
 * the player entity as its target. Every command call passes false as its second argument.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;
import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;
import com.garmera.hywrecruitmentmanager.movement.CommandSurface;
import com.garmera.hywrecruitmentmanager.movement.client.ClientMovement;
import com.garmera.hywrecruitmentmanager.selection.client.ClientStaffInput;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;

@Mixin(value = ClientPacketHandler.class, remap = false)
public abstract class ClientStaffCommandsMixin {
    @Inject(method = "sendCommandStaffMovePacket(Ljava/util/UUID;Lnet/minecraft/core/BlockPos;IZ)V",
            at = @At("HEAD"), cancellable = true)
    private static void hyrm$direct(UUID staff, BlockPos pos, int type, boolean internal,
            CallbackInfo callback) {
        if (!ClientStaffInput.prepare(staff)) return;
        // Only internal calls with type 1 place a formation, at the position CommandSurface.feet
        // derives for the block; any other combination adds nothing here.
        if (!internal || type != 1) return;
        ClientFormation.placeAt(CommandSurface.feet(Minecraft.m_91087_().f_91073_,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    @Inject(method = "sendCommandStaffMovePacket(Ljava/util/UUID;Lnet/minecraft/core/BlockPos;I)V",
            at = @At("HEAD"), cancellable = true)
    private static void hyrm$move(UUID staff, BlockPos pos, int type, CallbackInfo callback) {
        if (!ClientStaffInput.prepare(staff)) return;
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        // Type 3 becomes an attack-move, and every other type a plain move.
        if (type == 3) ClientCombat.attackMove(hit, false);
        else ClientMovement.move(hit, false);
    }

    @Inject(method = "sendCommandStaffAttackPacket", at = @At("HEAD"), cancellable = true)
    private static void hyrm$attack(UUID staff, UUID target, CallbackInfo callback) {
        if (!ClientStaffInput.prepare(staff)) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Scans the entities for the target's UUID and stops at the first match; when nothing
        // matches, no attack is issued.
        for (var entity : mc.f_91073_.m_104735_()) {
            if (entity.m_20148_().equals(target)) {
                ClientCombat.attack(new EntityHitResult(entity), false);
                break;
            }
        }
    }

    @Inject(method = "sendCommandStaffFollowPacket", at = @At("HEAD"), cancellable = true)
    private static void hyrm$follow(UUID staff, CallbackInfo callback) {
        if (!ClientStaffInput.prepare(staff)) return;
        var player = Minecraft.m_91087_().f_91074_;
        // No follow command is issued while the player is null.
        if (player != null) ClientMovement.follow(new EntityHitResult(player), false);
    }
}
