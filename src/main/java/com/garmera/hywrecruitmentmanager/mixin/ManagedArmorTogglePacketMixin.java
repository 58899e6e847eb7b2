/*
 * Intercepts the game's equipment-replace request on the server before the game's own handler
 * runs. It reads the packet's private target id through the shadowed field and looks that id up in
 * the sending player's level. It takes over only when the result is a Mob that is not one of the
 * game's BaseCombatEntity types and carries the managed-unit persistent-data key. For those mobs
 * the original handler is cancelled, and the request goes to either ManagedArmorToggle or
 * ManagedEquipment, depending on a check on the player's held stack.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedArmorToggle;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedEquipment;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.network.packets.EquipmentReplaceRequestPacket;

/** Reuse the game's equip-icon packet for managed units: an empty hand toggles armor, otherwise equipment is replaced. */
@Mixin(value = EquipmentReplaceRequestPacket.class, remap = false)
public abstract class ManagedArmorTogglePacketMixin {

    /**
     * Shadowed so the static handler can read the packet's private target id by casting the packet
     * to this mixin type.
     */
    @Shadow @Final private UUID targetEntityUUID;

    @Inject(method = "handlePacket", at = @At("HEAD"), cancellable = true)
    private static void hyrm$armor(ServerPlayer player, EquipmentReplaceRequestPacket packet, CallbackInfo callback) {
        // With no player the method returns without cancelling, so the game's handler still runs.
        if (player == null) return;
        UUID id = ((ManagedArmorTogglePacketMixin) (Object) packet).targetEntityUUID;
        if (player.m_284548_().m_8791_(id) instanceof Mob mob
                && !(mob instanceof BaseCombatEntity)
                && mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) {
            // Cancelling before either branch means the game's handler never processes a managed
            // unit, whichever of the two actions follows.
            callback.cancel();
            if (player.m_21205_().m_41619_()) ManagedArmorToggle.tryToggle(player, mob);
            else ManagedEquipment.tryReplace(player, mob);
        }
    }
}
