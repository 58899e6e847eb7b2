/*
 * Changes the path fall allowance only for mobs that ManagedLadderNavigation manages. An unsafe
 * route search allows 64 blocks, and safe-fall templates use their own drop limit or the
 * configured default. All other cases keep the original value.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.navigation.HywGroundRoutes;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedLadderNavigation;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the maximum path fall distance for managed units: unsafe searches allow 64 blocks,
 * safe-fall templates use their own drop limit or the configured default.
 */
@Mixin(Mob.class)
public abstract class ManagedPathFallLimitMixin {
    @Inject(method = "getMaxFallDistance", at = @At("RETURN"), cancellable = true)
    private void hyrm$perUnitDropAllowance(CallbackInfoReturnable<Integer> cir) {
        Mob mob = (Mob) (Object) this;
        // Unmanaged mobs keep the original fall distance.
        if (!ManagedLadderNavigation.managed(mob)) return;
        if (HywGroundRoutes.unsafeSearch(mob)) {
            // An unsafe search overrides any template limit.
            cir.setReturnValue(64);
            return;
        }
        EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
        // A maxPathDrop of 0 means the configured default is used, while 5, for example, gives 5.
        // Templates without safe-fall pathfinding keep the original value.
        if (behavior.safeFallPathfinding()) cir.setReturnValue(behavior.maxPathDrop() == 0
                ? HyrmConfig.MAX_PATH_DROP.get()
                : behavior.maxPathDrop());
    }
}
