/*
 * Intercepts the hundred_years_war client's outgoing combat command sends at their start and
 * redirects them to ClientCombat whenever a generic selection is active. In that case the
 * command's arguments go to the matching ClientCombat method, and the original send is cancelled,
 * so that packet never goes out. When no such selection exists, each injection does nothing and
 * the original method runs unchanged. The handlers are static to match the static send methods
 * they target. Because of remap = false, the target method descriptors are matched exactly as
 * written.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;

import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import ydmsama.hundred_years_war.client.network.ClientPacketHandler;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.entity.utils.CombatFormMode;
import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;
import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;

@Mixin(value = ClientPacketHandler.class, remap = false)
public abstract class ClientCombatPacketMixin
{
    /**
     * Combat form is the only command that is also diverted when ClientCombat reports a loadout
     * selection. Every other handler checks only for a generic selection.
     */
    @Inject(method = "sendCombatFormUpdatePacket(Lydmsama/hundred_years_war/main/entity/utils/CombatFormMode;)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$combatForm(CombatFormMode mode, CallbackInfo callback)
    {
        if (ClientCombat.hasGenericSelection() || ClientCombat.loadoutSelection()) {
            ClientCombat.formMode(mode);
            callback.cancel();
        }
    }

    @Inject(method = "sendShieldModeUpdatePacket(Lydmsama/hundred_years_war/main/entity/utils/ShieldUseMode;)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$shieldMode(ShieldUseMode mode, CallbackInfo callback)
    {
        if (ClientCombat.hasGenericSelection()) {
            ClientCombat.shieldMode(mode);
            callback.cancel();
        }
    }

    @Inject(method = "sendArcherAttackModeUpdatePacket(Lydmsama/hundred_years_war/main/entity/utils/RangedAttackMode;)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$rangedMode(RangedAttackMode mode, CallbackInfo callback)
    {
        if (ClientCombat.hasGenericSelection()) {
            ClientCombat.rangedMode(mode);
            callback.cancel();
        }
    }

    /**
     * The bombard position becomes an attack point. HotKeyManager's queue mode is read at the
     * moment the send would have happened, so the current hotkey state decides whether the order
     * is queued.
     */
    @Inject(method = "sendBombardPositionPacket(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$attackPoint(Vec3 position, CallbackInfo callback)
    {
        if (ClientCombat.hasGenericSelection()) {
            ClientCombat.attackPoint(position, HotKeyManager.getQueueMode());
            callback.cancel();
        }
    }

    /**
     * keepCurrentTarget is passed through unchanged, so ClientCombat decides whether an existing
     * target is kept, just as the packet would have carried it.
     */
    @Inject(method = "sendTargetUpdatePacket(Lnet/minecraft/world/phys/HitResult;Z)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$attack(HitResult result, boolean keepCurrentTarget, CallbackInfo callback)
    {
        if (ClientCombat.hasGenericSelection()) {
            ClientCombat.attack(result, keepCurrentTarget);
            callback.cancel();
        }
    }

    /**
     * The queued flag comes from the caller and is passed through untouched.
     */
    @Inject(method = "sendMoveAttackCommandPacket(Lnet/minecraft/world/phys/HitResult;Z)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$attackMove(HitResult result, boolean queued, CallbackInfo callback)
    {
        if (ClientCombat.hasGenericSelection()) {
            ClientCombat.attackMove(result, queued);
            callback.cancel();
        }
    }

    @Inject(method = "sendAttackStrategyUpdate(Lydmsama/hundred_years_war/main/entity/utils/AttackStrategy;)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$stance(AttackStrategy strategy, CallbackInfo callback)
    {
        if (ClientCombat.hasGenericSelection()) {
            ClientCombat.stance(strategy);
            callback.cancel();
        }
    }
}
