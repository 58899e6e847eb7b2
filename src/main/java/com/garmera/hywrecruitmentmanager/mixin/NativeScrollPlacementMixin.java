/*
 * Changes where a HYW summoning scroll puts its entity. Inside use, the entity is placed at the
 * spot NativeScrollPlacement finds near the requested block, and the support's home is then set to
 * where the entity actually stands. The whole use call is wrapped, so a NoRoom exception raised
 * during it ends the use with a result instead of propagating.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeScrollPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.item.BaseScrollItem;

@Mixin(value = BaseScrollItem.class, remap = false)
public abstract class NativeScrollPlacementMixin {
    @WrapMethod(method = "use", remap = true)
    private InteractionResultHolder<ItemStack> hyrm$noRoom(
        Level level,
        Player player,
        InteractionHand hand,
        Operation<InteractionResultHolder<ItemStack>> original
    ) {
        try {
            return original.call(level, player, hand);
        } catch (NativeScrollPlacement.NoRoom unavailable) {
            // The result carries whatever stack is in that hand when the failure is caught.
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
    }

    @WrapOperation(method = "use", remap = true, at = @At(
        value = "INVOKE",
        target = "Lydmsama/hundred_years_war/main/item/BaseScrollItem;placeSummonedEntity(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;)V",
        remap = false))
    private void hyrm$spread(
        BaseScrollItem<?> scroll,
        LivingEntity entity,
        BlockPos near,
        Player player,
        Operation<Void> original
    ) {
        // A NoRoom thrown while finding the spot is caught by the use wrapper above.
        Vec3 position = NativeScrollPlacement.find(entity, near);

        // The native placement gets the block containing the found spot; the entity is then moved
        // to the exact found coordinates.
        original.call(scroll, entity, BlockPos.m_274446_(position), player);
        entity.m_146884_(position);
    }

    @WrapOperation(method = "use", remap = true, at = @At(
        value = "INVOKE",
        target = "Lydmsama/hundred_years_war/main/entity/utils/BaseCombatSupport;setHomePosition(Lnet/minecraft/core/BlockPos;)V",
        remap = false))
    private void hyrm$actualHome(
        BaseCombatSupport support,
        BlockPos oldHome,
        Operation<Void> original
    ) {
        // A living support gets its current block position as home, which after the move above is
        // the found spot; any other support keeps the position passed in.
        original.call(
            support,
            support instanceof LivingEntity entity ? entity.m_20183_() : oldHome
        );
    }
}
