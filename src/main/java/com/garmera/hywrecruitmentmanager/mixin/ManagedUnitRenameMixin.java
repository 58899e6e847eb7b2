/*
 * Hooks name update handling at the point where handlePacket is about to call
 * EntityControlScreenPacket.send. At that point the packet's target entity is looked up in the
 * sending player's level. Only an entity that is both a BaseCombatEntity and a Mob and is managed
 * gets the rename recorded and its scale republished.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedUnitNames;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.network.packets.EntityNameUpdatePacket;

@Mixin(value = EntityNameUpdatePacket.class, remap = false)
public abstract class ManagedUnitRenameMixin {
    /**
     * Shadowed so the static handler can read the target id from the packet instance.
     */
    @Shadow @Final private int entityId;

    // When a name update reaches a managed unit, record it as an explicit rename and republish its scale.
    @Inject(method = "handlePacket", at = @At(value = "INVOKE",
        target = "Lydmsama/hundred_years_war/main/network/packets/EntityControlScreenPacket;send(Lnet/minecraft/server/level/ServerPlayer;Lydmsama/hundred_years_war/main/entity/entities/BaseCombatEntity;Z)V"))
    private static void hyrm$explicitName(ServerPlayer player, EntityNameUpdatePacket packet, CallbackInfo ci) {
        // The handler is static, so the packet is cast to this mixin type to reach the shadowed
        // entityId. The INVOKE point has no ordinal, so this runs before every call to send in
        // handlePacket, and not at all on paths that never make that call.
        Entity entity = player.m_9236_().m_6815_(((ManagedUnitRenameMixin) (Object) packet).entityId);
        // An id that finds no entity yields null, which fails both instanceof checks, so nothing
        // is recorded.
        if (entity instanceof BaseCombatEntity && entity instanceof Mob unit
            && NativeTemplateSettings.managed(unit)) {
            // The new name text is not read here; only the unit is passed on.
            ManagedUnitNames.renamed(unit);
            ScaleRuntime.publish(unit);
        }
    }
}
