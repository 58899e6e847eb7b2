/*
 * Intercepts the static server handler for scroll recall hint requests. When the requested entity
 * is a mob in the player's level tagged as a managed unit, the reply comes from
 * ManagedScrolls.canRecall applied to MountService.commandUnit of that mob, and the native handler
 * is cancelled. A null player, an entity not found there, or an untagged mob leaves the native
 * handler to answer.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedScrolls;
import com.garmera.hywrecruitmentmanager.mounts.MountService;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.network.packets.ScrollRecallHintRequestPacket;

/** Answers recall hint requests for managed units using the managed scroll rules. */
@Mixin(value = ScrollRecallHintRequestPacket.class, remap = false)
public abstract class ManagedRecallHintPacketMixin {
    @Shadow
    @Final
    private UUID targetEntityUUID;

    @Inject(method = "handlePacket", at = @At("HEAD"), cancellable = true)
    private static void hyrm$managedHint(ServerPlayer player, ScrollRecallHintRequestPacket packet,
                                         CallbackInfo ci) {
        if (player == null) {
            return;
        }
        // The handler is static, so the packet argument is cast to this mixin type to read its
        // shadowed private field.
        UUID id = ((ManagedRecallHintPacketMixin) (Object) packet).targetEntityUUID;
        // Only the player's current level is searched; a target that is not a Mob there is left to
        // native code.
        if (!(player.m_284548_().m_8791_(id) instanceof Mob mob)
                || !mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) {
            return;
        }
        ServerPacketHandler.sendScrollRecallHintResponse(player, id,
                ManagedScrolls.canRecall(player, MountService.commandUnit(mob)));
        ci.cancel();
    }
}
