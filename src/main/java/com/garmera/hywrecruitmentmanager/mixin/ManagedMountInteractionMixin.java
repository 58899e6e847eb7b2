/*
 * Once Mob.interact has returned, lets a player board the mob through MountLifecycle.tryBoard when
 * the mob's own interaction did nothing, and replaces the result so the click counts as handled.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountLifecycle;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(net.minecraft.world.entity.Mob.class)
public abstract class ManagedMountInteractionMixin {
    @Inject(method = "interact", at = @At("RETURN"), cancellable = true)
    private void hyrm$afterItemInteraction(
            Player player,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> callback) {
        // Only main-hand clicks that came back PASS reach tryBoard. Short-circuiting means
        // tryBoard is never called for off-hand clicks or clicks the mob already handled.
        if (hand != InteractionHand.MAIN_HAND
                || callback.getReturnValue() != InteractionResult.PASS
                || !MountLifecycle.tryBoard(player, (Mob) (Object) this)) {
            return;
        }
        // The replacement result is built by m_19078_ from the player's level f_46443_ flag, so it
        // varies with that flag rather than being fixed.
        callback.setReturnValue(InteractionResult.m_19078_(
                player.m_9236_().f_46443_));
    }
}
