/*
 * Takes over ClientRelationHelper's relation lookup for entities that carry a relation identity
 * marker. It classifies each one against the local player, using the marker's owner UUID and the
 * helper's own enemy and shared-control UUID sets. Unmarked entities and BaseCombatSupport
 * instances keep the original lookup.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.utils.ClientRelationHelper;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;
import ydmsama.hundred_years_war.main.utils.RelationSystem;

/** Shows player, enemy and ally ownership on owner-marked units. */
@Mixin(value = ClientRelationHelper.class, remap = false)
public abstract class ClientManagedRelationMixin {
    /**
     * Shadowed sets from the target helper; this mixin only reads them.
     */
    @Shadow @Final private Set<UUID> enemyEntityUUIDs;
    @Shadow @Final private Set<UUID> sharedControlEntityUUIDs;

    @Inject(method = "getRelationWithPlayer", at = @At("HEAD"), cancellable = true)
    private void hyrm$owned(Entity entity, CallbackInfoReturnable<RelationSystem.RelationType> cir) {
        if (entity instanceof BaseCombatSupport || !(entity instanceof RelationOwnerMarkedEntity marked)
                || !marked.hyw$hasRelationIdentityMarker()) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        UUID owner = marked.hyw$getMarkedRelationOwnerUUID();
        // Order matters here. With no local player the result is NEUTRAL. A known null owner, or
        // an owner in the enemy set, gives HOSTILE before ownership is tested, so an owner found
        // in both the enemy and shared-control sets reads as HOSTILE. The player's own UUID or a
        // shared-control owner gives CONTROL, and anything else is NEUTRAL.
        if (player == null) cir.setReturnValue(RelationSystem.RelationType.NEUTRAL);
        else if (marked.hyw$isKnownNullRelationOwner() || enemyEntityUUIDs.contains(owner))
            cir.setReturnValue(RelationSystem.RelationType.HOSTILE);
        else if (player.m_20148_().equals(owner) || sharedControlEntityUUIDs.contains(owner))
            cir.setReturnValue(RelationSystem.RelationType.CONTROL);
        else cir.setReturnValue(RelationSystem.RelationType.NEUTRAL);
    }
}
