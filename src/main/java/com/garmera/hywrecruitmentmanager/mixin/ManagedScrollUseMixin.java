/*
 * Takes over tooltip text and use handling for scroll items that ManagedScrolls reports as
 * managed, and cancels the scroll's own handling for them. On the server, a use with more than one
 * scroll counted by ScrollBatch goes through ScrollBatch.use instead. That call is given a
 * callback that runs this same use method again, and the expanding() check keeps those nested
 * calls from being batched a second time.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedScrolls;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScrollBatch;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.item.BaseScrollItem;

/** Replaces tooltip and use handling for managed scrolls. */
@Mixin(value = BaseScrollItem.class, remap = false)
public abstract class ManagedScrollUseMixin {
    @Inject(method = "appendHoverText", at = @At("HEAD"), cancellable = true, remap = true)
    private void hyrm$description(ItemStack stack, Level level, List<Component> lines, TooltipFlag flags, CallbackInfo callback) {
        // Unmanaged stacks fall through to the scroll's own tooltip.
        if (!ManagedScrolls.isManaged(stack)) return;
        ManagedScrolls.tooltip(stack, lines);
        callback.cancel();
    }

    @Inject(method = "use", at = @At("HEAD"), cancellable = true, remap = true)
    private void hyrm$release(Level level, Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResultHolder<ItemStack>> callback) {
        // Batch use of several scrolls on the server unless the player is sneaking.
        if (!level.f_46443_ && player instanceof ServerPlayer server
                && !ScrollBatch.expanding() && ScrollBatch.count(server) > 1 && !player.m_6144_()) {
            // The cast through Object reaches the target item, so the batch callback can call its
            // use method once per scroll.
            BaseScrollItem<?> item = (BaseScrollItem<?>) (Object) this;
            callback.setReturnValue(ScrollBatch.use(server, player.m_21120_(hand),
                    () -> item.m_7203_(level, player, hand)));
            return;
        }
        ItemStack stack = player.m_21120_(hand);
        if (!ManagedScrolls.isManaged(stack)) return;
        // The client always accepts and leaves the decision to the server, where the result of
        // ManagedScrolls.use decides.
        boolean accepted = level.f_46443_ || player instanceof ServerPlayer server && ManagedScrolls.use(server, stack);
        // The return value is set in both outcomes, so a managed scroll never reaches the scroll's
        // own use logic.
        callback.setReturnValue(accepted ? InteractionResultHolder.m_19092_(stack, level.f_46443_) : InteractionResultHolder.m_19100_(stack));
    }
}
