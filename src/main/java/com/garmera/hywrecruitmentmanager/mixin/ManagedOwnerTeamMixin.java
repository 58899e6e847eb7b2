/*
 * Hooks Entity team and alliance checks. Army members and spell components take their owner's
 * effective team while OwnerRelations is enabled. For alliances, ManagedDiplomacy answers first,
 * then OwnerRelations, and only then the original check.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ManagedDiplomacy;
import com.garmera.hywrecruitmentmanager.combat.OwnerRelations;
import com.garmera.hywrecruitmentmanager.unit.NativeSpellComponents;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Team;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies owner teams and army diplomacy to the entity's team and alliance checks. */
@Mixin(Entity.class)
public abstract class ManagedOwnerTeamMixin {
    /** Gives army members and spell components their owner's effective team. */
    @Inject(method = "getTeam", at = @At("HEAD"), cancellable = true)
    private void hyrm$ownerTeam(CallbackInfoReturnable<Team> cir) {
        Entity self = (Entity) (Object) this;
        // When OwnerRelations is disabled, every entity keeps its original team.
        if (OwnerRelations.enabled()
                && (OwnerRelations.army(self) || NativeSpellComponents.relationSource(self) != null)) {
            // Both army members and entities with a spell-component relation source receive the
            // same effective team.
            cir.setReturnValue(OwnerRelations.effectiveTeam(self));
        }
    }

    @Inject(method = "isAlliedTo(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void hyrm$ownerAlliances(Entity other, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // A null result means diplomacy has no verdict. A non-null result is final, even if it is
        // false.
        Boolean armyAlliance = ManagedDiplomacy.alliance(self, other);
        if (armyAlliance != null) cir.setReturnValue(armyAlliance);
        else if (OwnerRelations.allied(self, other)) cir.setReturnValue(true);
    }
}
