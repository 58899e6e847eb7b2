/*
 * Extends GroundPathNavigation.canUpdatePath for mobs that ManagedLadderNavigation manages, so
 * path updates continue while the mob stands in or on a climbable block. Only a false vanilla
 * answer is reconsidered. The block at the mob's position and the one below it are tested with
 * VerticalTraversalHelper.isPathfindingClimbable, and a match on either one turns the answer into
 * true.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedLadderNavigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;

@Mixin(GroundPathNavigation.class)
public abstract class ManagedLadderGroundMixin extends PathNavigation {

    /**
     * Needed only to extend PathNavigation and reach its inherited fields f_26494_ and f_26495_;
     * mixin classes are merged into the target and never instantiated themselves.
     */
    protected ManagedLadderGroundMixin(Mob mob, Level level) {
        super(mob, level);
    }

    @Inject(method = "canUpdatePath", at = @At("RETURN"), cancellable = true)
    private void hyrm$keepFollowingLadderNodes(CallbackInfoReturnable<Boolean> cir) {
        // A true vanilla answer is kept, and unmanaged mobs keep the vanilla false.
        if (cir.getReturnValue() || !ManagedLadderNavigation.managed(f_26494_)) return;
        BlockState body = f_26495_.m_8055_(f_26494_.m_20183_());
        BlockState support = f_26495_.m_8055_(f_26494_.m_20183_().m_7495_());
        if (VerticalTraversalHelper.isPathfindingClimbable(body) || VerticalTraversalHelper.isPathfindingClimbable(support)) {
            cir.setReturnValue(true);
        }
    }
}
