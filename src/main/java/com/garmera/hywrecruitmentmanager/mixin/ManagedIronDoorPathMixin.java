/*
 * Makes WalkNodeEvaluator report a closed iron door as DOOR_WOOD_CLOSED for a managed mob that is
 * allowed through it, so the path planner can route through the doorway. The static evaluator
 * method gets no mob argument, so ManagedIronPassages.actor() supplies it. When that returns null,
 * vanilla classification stands.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedIronPassages;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WalkNodeEvaluator.class)
public abstract class ManagedIronDoorPathMixin {

    /**
     * Runs at HEAD, so when every condition holds, setReturnValue answers before any vanilla
     * lookup runs.
     */
    @Inject(method = "getBlockPathTypeRaw", at = @At("HEAD"), cancellable = true)
    private static void hyrm$permittedDoor(BlockGetter level, BlockPos pos,
                                           CallbackInfoReturnable<BlockPathTypes> cir) {
        Mob actor = ManagedIronPassages.actor();
        BlockState state = level.m_8055_(pos);
        // Every condition must hold: an actor exists, NativeTemplateSettings marks it managed, the
        // state is an iron door, DoorBlock.f_52727_ is false, and ManagedIronPassages permits this
        // actor and state. Otherwise the method returns without touching the result.
        if (actor != null && NativeTemplateSettings.managed(actor) && ManagedIronPassages.ironDoor(state)
                && !state.m_61143_(DoorBlock.f_52727_) && ManagedIronPassages.permitted(actor, state)) {
            cir.setReturnValue(BlockPathTypes.DOOR_WOOD_CLOSED);
        }
    }
}
