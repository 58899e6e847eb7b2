/*
 * Overrides riding for mobs that MountService.playerRideable accepts: ridden input and speed are
 * replaced at HEAD. On each ridden tick, the mob's fields are set from the player's m_146908_ and
 * m_146909_ values before PlayerMountControl.tickRidden runs, and the vanilla tick then continues.
 * LivingEntity is targeted along with the named subclasses, and each hook first checks for a Mob,
 * so other living entities keep vanilla behaviour.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.PlayerMountControl;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({LivingEntity.class, Pig.class, Strider.class, AbstractHorse.class})
public abstract class ManagedRideableTravelMixin {
	@Inject(method = "getRiddenInput", at = @At("HEAD"), cancellable = true)
	private void hyrm$rideInput(Player player, Vec3 previous, CallbackInfoReturnable<Vec3> ci) {
		// The player's f_20900_ is halved. f_20902_ is kept when non-negative but quartered when
		// negative, so -1 becomes -0.25. The vertical part is always 0.
		if ((Object) this instanceof Mob mob && MountService.playerRideable(mob))
			ci.setReturnValue(new Vec3(player.f_20900_ * 0.5, 0.0, player.f_20902_ < 0 ? player.f_20902_ * 0.25 : player.f_20902_));
	}

	@Inject(method = "getRiddenSpeed", at = @At("HEAD"), cancellable = true)
	private void hyrm$rideSpeed(Player player, CallbackInfoReturnable<Float> ci) {
		// Speed is the mob's own Attributes.f_22279_ value; the player argument is not used.
		if ((Object) this instanceof Mob mob && MountService.playerRideable(mob))
			ci.setReturnValue((float) mob.m_21133_(Attributes.f_22279_));
	}

	@Inject(method = "tickRidden", at = @At("HEAD"))
	private void hyrm$rideFacing(Player player, Vec3 input, CallbackInfo ci) {
		if ((Object) this instanceof Mob mob && MountService.playerRideable(mob)) {
			mob.m_146922_(player.m_146908_());
			mob.f_19859_ = mob.m_146908_();
			mob.m_146926_(player.m_146909_() * 0.5f);
			mob.f_20883_ = mob.m_146908_();
			mob.f_20885_ = mob.m_146908_();
			mob.m_274367_(1.0f);
			PlayerMountControl.tickRidden(mob, player);
		}
	}
}
