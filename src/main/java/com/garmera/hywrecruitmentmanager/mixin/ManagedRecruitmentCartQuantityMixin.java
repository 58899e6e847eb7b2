/*
 * Adds an inline numeric editor to the recruitment cart screen. A left click on a 14 by 14 area
 * just left of a unit row's plus button opens an EditBox seeded with that entry's cart count.
 * Enter, a click outside the box, scrolling or a button rebuild commits the value through
 * RecruitmentQuantityValues.apply, while Escape discards it. The box and its cart key sit in two
 * unique fields that are set only while editing, and hyrm$finish clears both. Native fields and
 * methods are reached by name through RecruitmentQuantityValues.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.client.RecruitmentQuantityValues;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.screen.RecruitmentCartScreen;

/** Adds a typed quantity field next to the recruitment cart's plus button. */
@Mixin(value = RecruitmentCartScreen.class, remap = false)
public abstract class ManagedRecruitmentCartQuantityMixin extends Screen {
    /**
     * Read to seed the box, with 0 for keys not yet in the cart, and passed to apply on commit.
     */
    @Shadow
    @Final
    private Map<Object, Integer> cart;

    /**
     * Shadow stub whose body never runs; calls are linked to the screen's real isActiveModal.
     */
    @Shadow
    private boolean isActiveModal() {
        throw new AssertionError();
    }

    /**
     * Non-null only while an edit is open; hyrm$quantityKey is set and cleared together with it.
     */
    @Unique
    private EditBox hyrm$quantity;
    @Unique
    private Object hyrm$quantityKey;

    protected ManagedRecruitmentCartQuantityMixin(Component title) {
        super(title);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, remap = true)
    private void hyrm$edit(double x, double y, int button, CallbackInfoReturnable<Boolean> callback) {
        // A click inside the open box is left to normal widget handling; any other click commits
        // first, then is handled as a fresh click.
        if (hyrm$quantity != null) {
            if (hyrm$quantity.m_5953_(x, y)) {
                return;
            }
            hyrm$finish(true);
        }
        // Only left clicks open the box, and not while the screen reports an active modal.
        if (button != 0 || isActiveModal()) {
            return;
        }
        var list = (ContainerObjectSelectionList<?>) RecruitmentQuantityValues.field(this, "unitListWidget");
        if (list == null || !list.m_5953_(x, y)) {
            return;
        }
        for (var row : list.m_6702_()) {
            // Only rows that contain the point and whose class is named UnitLevelEntry are
            // considered.
            if (!row.m_5953_(x, y) || !row.getClass().getSimpleName().equals("UnitLevelEntry")) {
                continue;
            }
            AbstractWidget plus = (AbstractWidget) RecruitmentQuantityValues.field(row, "plusButton");
            // The hit area is 14 by 14 and ends 2 pixels left of the plus button; with the button
            // at x=200 it spans x 184 to 197.
            int fieldX = plus.m_252754_() - 16;
            int fieldY = plus.m_252907_();
            if (x < fieldX || x >= fieldX + 14 || y < fieldY || y >= fieldY + 14) {
                continue;
            }
            Object entry = RecruitmentQuantityValues.field(row, "entry");
            RecruitmentQuantityValues.invoke(this, "selectEntry", entry);
            hyrm$quantityKey = RecruitmentQuantityValues.invoke(entry, "key");
            // The box starts 28 left of the hit area and is 70 wide, so at fieldX=184 it covers x
            // 156 to 225, over the hit area and the plus button.
            hyrm$quantity = new EditBox(f_96547_, fieldX - 28, fieldY, 70, 14,
                    Component.m_237113_("Recruitment quantity"));
            hyrm$quantity.m_94199_(10);
            // The filter accepts the empty string or all-digit text that parses as an int;
            // 2147483648 has only digits but overflows parseInt and is refused, so a commit never
            // sees unparseable text.
            hyrm$quantity.m_94153_(value -> value.isEmpty() || value.chars().allMatch(
                    c -> c >= '0' && c <= '9') && hyrm$valid(value));
            hyrm$quantity.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "Type a quantity. Enter applies the available amount; Escape cancels.")));
            // Seeds the box with the current cart count, or 0 when the key has no entry.
            hyrm$quantity.m_94144_(Integer.toString(
                    cart.getOrDefault(hyrm$quantityKey, 0)));
            m_142416_(hyrm$quantity);
            m_7522_(hyrm$quantity);
            hyrm$quantity.m_93692_(true);
            hyrm$quantity.m_94208_(0);
            // Returning true marks the click handled, so the native screen skips it.
            callback.setReturnValue(true);
            return;
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, remap = true)
    private void hyrm$key(int key, int scan, int modifiers, CallbackInfoReturnable<Boolean> callback) {
        if (hyrm$quantity == null) {
            return;
        }
        // Both keypad and main Enter commit, Escape discards, and returning true skips the native
        // handling of that key; other keys fall through to native code.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            hyrm$finish(true);
            callback.setReturnValue(true);
        } else if (key == GLFW.GLFW_KEY_ESCAPE) {
            hyrm$finish(false);
            callback.setReturnValue(true);
        }
    }

    /**
     * Not cancellable, so the list still scrolls after the value is committed.
     */
    @Inject(method = "mouseScrolled", at = @At("HEAD"), remap = true)
    private void hyrm$scroll(double x, double y, double delta, CallbackInfoReturnable<Boolean> callback) {
        // Close the quantity box before the list scrolls.
        hyrm$finish(true);
    }

    @Inject(method = {"rebuildButtons", "refreshFromCache"}, at = @At("HEAD"))
    private void hyrm$rebuild(CallbackInfo callback) {
        hyrm$finish(true);
    }

    @Unique
    private static boolean hyrm$valid(String value) {
        try {
            return Integer.parseInt(value) >= 0;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    @Inject(method = "render", at = @At("RETURN"), remap = true)
    private void hyrm$quantityAboveNativeRows(GuiGraphics graphics, int mouseX, int mouseY,
                                              float partialTick, CallbackInfo callback) {
        if (hyrm$quantity == null) {
            return;
        }
        // Drawn at RETURN, after the native screen, with a z offset of 400 placed between the pose
        // stack calls so only the box is lifted above the rows.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        hyrm$quantity.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85849_();
    }

    @Unique
    private void hyrm$finish(boolean apply) {
        if (hyrm$quantity == null) {
            return;
        }
        if (apply) {
            // An empty box commits 0; any other text already passed the filter and parses.
            RecruitmentQuantityValues.apply(this, cart, hyrm$quantityKey,
                    hyrm$quantity.m_94155_().isEmpty() ? 0 : Integer.parseInt(hyrm$quantity.m_94155_()),
                    true);
        }
        // The widget is removed and focus cleared before both fields return to null, ending the
        // edit.
        m_169411_(hyrm$quantity);
        m_7522_(null);
        hyrm$quantity = null;
        hyrm$quantityKey = null;
    }
}
