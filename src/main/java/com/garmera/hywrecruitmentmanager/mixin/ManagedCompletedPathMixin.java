/*
 * Intercepts Path.getNode for a read at index equal to the node count, made when f_77366_ already
 * equals that count. The final node is returned only when the entity that ManagedSpawnContext
 * reports as current tick source holds this very Path as its navigator's m_26570_. Otherwise the
 * native method runs.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Returns the last node when a managed navigator reads one past the end of its completed path. */
@Mixin(Path.class)
public abstract class ManagedCompletedPathMixin {
    @Shadow @Final private List<Node> f_77362_;
    @Shadow private int f_77366_;

    @Inject(method = "getNode", at = @At("HEAD"), cancellable = true)
    private void hyrm$terminalReadForManagedNativeNavigator(int index,
            CallbackInfoReturnable<Node> cir) {
        // For example, with 5 nodes and f_77366_ at 5, getNode(5) yields node 4. An empty path, or
        // any other index, falls through.
        if (!f_77362_.isEmpty() && index == f_77362_.size() && f_77366_ == f_77362_.size()) {
            Mob actor = ManagedSpawnContext.currentTickSource();
            // The comparison is by identity, so an equal but distinct Path does not qualify. A
            // null tick source also leaves the native read in place.
            if (actor != null && actor.m_21573_().m_26570_() == (Object) this)
                cir.setReturnValue(f_77362_.get(f_77362_.size() - 1));
        }
    }
}
