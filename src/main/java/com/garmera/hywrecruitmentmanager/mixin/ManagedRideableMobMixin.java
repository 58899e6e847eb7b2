package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.PlayerMountControl;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chooses the controlling passenger of managed mounts. Native horse carriers keep the vanilla
 * behaviour, siege transports and autonomous mounts have no controller, and player-rideable mounts
 * are steered by their player rider.
 */
@Mixin({Mob.class, Pig.class, Strider.class, AbstractHorse.class})
public abstract class ManagedRideableMobMixin {
	@Inject(method = "getControllingPassenger", at = @At("HEAD"), cancellable = true)
	private void hyrm$playerController(CallbackInfoReturnable<LivingEntity> ci) {
		Mob mob = (Mob) (Object) this;
		// Order matters: native horse carriers are checked first, so they keep vanilla control
		// even if a later rule would also match.
		if (MountService.nativeHorseCarrier(mob)) return;
		// Siege transports and autonomous mounts report no controller even while carrying a
		// player.
		if (CustomSiegeTransport.supports(mob)) { ci.setReturnValue(null); return; }
		if (PlayerMountControl.autonomous(mob)) { ci.setReturnValue(null); return; }
		// If the first passenger is not a player, or the mob is not player-rideable, the original
		// method decides.
		if (MountService.playerRideable(mob) && mob.m_146895_() instanceof Player player) ci.setReturnValue(player);
	}
}
