/*
 * Shapes CombatAlertCoordinator's alert sharing around units the mod manages. Two head hooks
 * refuse shared positions and internal move-attacks for units with managed intent. A third hook
 * applies the template retaliate setting. The sharePosition hook replaces the native recipient
 * search with CombatService.shareCompatibleAlert, passing it a callback that sets the source's
 * support cooldown.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.MovementService;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.CombatAlertCoordinator;

@Mixin(value = CombatAlertCoordinator.class, remap = false)
public abstract class ManagedCombatAlertMixin {
    /**
     * Per-entity alert states. Values are cast to ManagedCombatAlertStateAccess, the accessor
     * mixed into the coordinator's AlertState class.
     */
    @Shadow @Final private static Map<LivingEntity, ?> STATES;

    @Inject(method = "canReceiveSharedPosition", at = @At("HEAD"), cancellable = true)
    private static void hyrm$preserveExistingTrip(BaseCombatEntity unit, BlockPos position,
            Set<UUID> visited, CallbackInfoReturnable<Boolean> ci) {
        // A unit that already holds a combat-alert return position is refused as well, so it
        // receives no new shared position while it has one stored.
        if (unit.hasCombatAlertReturnPosition() || managedIntent(unit)) ci.setReturnValue(false);
    }

    @Inject(method = "canAcceptInternalMoveAttack", at = @At("HEAD"), cancellable = true)
    private static void hyrm$preserveManagedCombat(BaseCombatEntity unit,
            CallbackInfoReturnable<Boolean> ci) {
        if (managedIntent(unit)) ci.setReturnValue(false);
    }

    /**
     * True when any one of four checks claims the unit: managed rider, stationary passenger,
     * active movement order, or combat intent owned by CombatService.
     */
    private static boolean managedIntent(BaseCombatEntity unit) {
        return MountService.isManagedRider(unit) || MountService.stationaryPassenger(unit)
                || MovementService.isActive(unit)
                || CombatService.ownsCombatIntent(unit);
    }

    /**
     * Only ever forces false. When the template allows retaliation, the native check runs
     * unchanged.
     */
    @Inject(method = "canRetaliateAgainst", at = @At("HEAD"), cancellable = true)
    private static void hyrm$retaliationSetting(BaseCombatEntity unit, LivingEntity attacker,
            CallbackInfoReturnable<Boolean> ci) {
        if (!NativeTemplateSettings.behavior(unit).retaliate()) ci.setReturnValue(false);
    }

    /**
     * Fires just before sharePosition's native call to findSupportRecipients and returns the
     * shared count, so the native search and the rest of sharePosition are skipped.
     */
    @Inject(method = "sharePosition", at = @At(value = "INVOKE", target = "Lydmsama/hundred_years_war/main/entity/utils/CombatAlertCoordinator;findSupportRecipients(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/core/BlockPos;Ljava/util/Set;)Ljava/util/List;"), cancellable = true)
    private static void hyrm$genericRecipients(LivingEntity source, BlockPos position, UUID chainId,
            Set<UUID> visited, boolean ignoreCooldown, CallbackInfoReturnable<Integer> ci) {
        // The supplier looks up the source's state and writes f_19797_ plus 100 as its cooldown
        // end; for example, 4000 becomes 4100. The lookup happens only when the supplier is
        // invoked.
        ci.setReturnValue(CombatService.shareCompatibleAlert(source, position, chainId, visited,
                () -> ((ManagedCombatAlertStateAccess) STATES.get(source))
                        .hyrm$cooldownUntil(source.f_19797_ + 100L)));
    }
}
