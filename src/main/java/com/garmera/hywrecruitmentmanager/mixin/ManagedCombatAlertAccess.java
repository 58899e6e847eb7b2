/*
 * Exposes three static methods of CombatAlertCoordinator through Mixin invokers, letting managed
 * code start an alert share, test a recipient and accept a shared position. The bodies only throw
 * AssertionError, because Mixin replaces them with calls into the target; reaching a body means
 * the invoker was not applied.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.CombatAlertCoordinator;

/**
 * With remap set to false, Mixin uses the method names exactly as written.
 */
@Mixin(value = CombatAlertCoordinator.class, remap = false)
public interface ManagedCombatAlertAccess {
    /**
     * Takes the same parameters as sharePosition and passes its int result straight through.
     */
    @Invoker("sharePosition") static int hyrm$share(LivingEntity source, BlockPos position,
            UUID chainId, Set<UUID> visited, boolean ignoreCooldown) { throw new AssertionError(); }

    /**
     * Asks the coordinator whether a recipient may take the position, given the visited set.
     */
    @Invoker("canReceiveSharedPosition") static boolean hyrm$canReceive(
            BaseCombatEntity recipient, BlockPos position, Set<UUID> visited) { throw new AssertionError(); }

    @Invoker("acceptSharedPosition") static boolean hyrm$accept(BaseCombatEntity recipient,
            BlockPos position, UUID chainId, Set<UUID> visited) { throw new AssertionError(); }
}
