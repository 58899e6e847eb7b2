/*
 * Gives army-owned tames the owner stored in their relation marker instead of the owner the helper
 * would otherwise derive. The hook answers only when all of these hold: the tame is army-owned, it
 * carries a relation identity marker, and that marker names either a known null owner or a
 * non-null owner UUID. In every other case the original resolution runs.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.SummonAlignment;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.utils.RelationIdentity;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

// Army-owned tames resolve to their marked relation owner before the generic owner lookup runs.
@Mixin(value = ServerRelationHelper.class, remap = false)
public abstract class ManagedTameRelationMixin {
    @Inject(method = "resolveDirectRelationIdentity", at = @At("HEAD"), cancellable = true)
    private static void hyrm$armyOwner(Entity entity, CallbackInfoReturnable<RelationIdentity> cir) {
        if (!(entity instanceof TamableAnimal mob) || entity instanceof BaseCombatSupport) return;
        // Because && binds tighter than ||, a tame is army-owned when it carries the
        // inherited-army flag. It is also army-owned when it is managed and either its summon
        // alignment is hostile or its tame_rider_owner UUID is present and equals m_21805_().
        // Example: a managed tame that is not hostile and has no tame_rider_owner entry is not
        // army-owned.
        boolean armyOwned = mob.getPersistentData()
            .m_128471_("hyw_recruitment_manager:inherited_army_relation")
            || NativeTemplateSettings.managed(mob) && (SummonAlignment.hostile(mob)
                || mob.getPersistentData().m_128403_("hyw_recruitment_manager:tame_rider_owner")
                && mob.getPersistentData().m_128342_("hyw_recruitment_manager:tame_rider_owner")
                    .equals(mob.m_21805_()));
        if (armyOwned && entity instanceof RelationOwnerMarkedEntity marked
            && marked.hyw$hasRelationIdentityMarker()) {
            // The known-null case is checked first. A marker with neither a known null owner nor a
            // UUID sets nothing, so the original method decides.
            if (marked.hyw$isKnownNullRelationOwner()) cir.setReturnValue(RelationIdentity.knownNullOwner());
            else if (marked.hyw$getMarkedRelationOwnerUUID() != null)
                cir.setReturnValue(RelationIdentity.owner(marked.hyw$getMarkedRelationOwnerUUID()));
        }
    }
}
