/*
 * Adds inline quantity editing to the recruitment screen. A left click on a row's quantity hit
 * area opens a text box filled with that row's cart count, keyed by the row's key read through
 * reflection. Enter, a click outside the box, a scroll or a re-init commits the typed number
 * through RecruitmentQuantityValues.apply, while Escape discards it. Every path ends in
 * hyrm$finishQuantity, which removes the box and clears both unique fields together.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.client.RecruitmentQuantityValues;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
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

import ydmsama.hundred_years_war.client.screen.RecruitmentScreen;

@Mixin(value = RecruitmentScreen.class, remap = false)
public abstract class ManagedRecruitmentQuantityMixin extends Screen {
	@Unique private EditBox hyrm$quantity;
	/**
	 * Cart key of the row being edited; the committed value is written under this key.
	 */
	@Unique private Object hyrm$quantityKey;
	@Shadow @Final private Map<Object, Integer> cart;
	@Shadow private List<?> getVisibleEntries() { throw new AssertionError(); }

	protected ManagedRecruitmentQuantityMixin(Component title) { super(title); }

	@Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, remap = true)
	private void hyrm$editQuantity(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> callback) {
		// A click inside the open box returns without a result, so normal widget handling reaches
		// the box. Any other click commits the edit first and may then open another row.
		if (hyrm$quantity != null) if (hyrm$quantity.m_5953_(mouseX, mouseY)) return; else hyrm$finishQuantity(true);
		if (button != 0) return;
		// Example: with f_96543_ = 800 and f_96544_ = 480, x = 204 + 198 = 402 and y = 122 + 46 =
		// 168. Row 1's 16 by 14 hit area then starts at y = 168 + 28 + 7 = 203.
		int x = (f_96543_ - 392) / 2 + 108 + 126 - 36, y = (f_96544_ - 236) / 2 + 44 + 2;
		List<?> entries = getVisibleEntries();
		for (int row = 0; row < entries.size(); row++) {
			int fieldY = y + row * 28 + 7;
			if (mouseX < x || mouseX >= x + 16 || mouseY < fieldY || mouseY >= fieldY + 14) continue;
			// The row type must declare a no-argument key method. Any reflective failure becomes
			// an IllegalStateException instead of an edit under an unknown key.
			try { Method key = entries.get(row).getClass().getDeclaredMethod("key"); key.setAccessible(true); hyrm$quantityKey = key.invoke(entries.get(row)); }
			catch (ReflectiveOperationException incompatible) { throw new IllegalStateException("HYW recruitment quantity contract changed", incompatible); }
			hyrm$quantity = new EditBox(f_96547_, x - 27, fieldY, 70, 14, Component.m_237113_("Recruitment quantity"));
			hyrm$quantity.m_94199_(10);
			// Accepts empty text, or digits that parse to a non-negative int. So 2147483648 is
			// refused, while empty text is allowed and later committed as 0.
			hyrm$quantity.m_94153_(value -> value.isEmpty() || value.chars().allMatch(c -> c >= '0' && c <= '9') && hyrm$validQuantity(value));
			hyrm$quantity.m_257544_(Tooltip.m_257550_(Component.m_237113_("Type a quantity. Enter applies it; Escape cancels.")));
			hyrm$quantity.m_94144_(Integer.toString(cart.getOrDefault(hyrm$quantityKey, 0)));
			m_142416_(hyrm$quantity); m_7522_(hyrm$quantity); hyrm$quantity.m_93692_(true); hyrm$quantity.m_94208_(0);
			// Consuming the click cancels the screen's own handler, so the opening click does not
			// also act on the row.
			callback.setReturnValue(true);
			return;
		}
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (hyrm$quantity != null) {
			// Both keys report the press as handled, so neither reaches the screen's own key
			// handling while the box is open.
			if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { hyrm$finishQuantity(true); return true; }
			if (keyCode == GLFW.GLFW_KEY_ESCAPE) { hyrm$finishQuantity(false); return true; }
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Inject(method = "mouseScrolled", at = @At("HEAD"), remap = true)
	private void hyrm$commitBeforeScroll(double x, double y, double delta, CallbackInfoReturnable<Boolean> callback) { hyrm$finishQuantity(true); }

	@Inject(method = "init", at = @At("HEAD"), remap = true)
	private void hyrm$commitBeforeResize(CallbackInfo callback) { hyrm$finishQuantity(true); }

	@Unique private static boolean hyrm$validQuantity(String value) {
		try { return Integer.parseInt(value) >= 0; } catch (NumberFormatException invalid) { return false; }
	}

	/**
	 * Draws the quantity box after the screen's own render pass on a raised layer, so the native
	 * row controls do not cover it.
	 */
	@Inject(method = "render", at = @At("RETURN"), remap = true)
	private void hyrm$quantityAboveNativeRows(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
		if (hyrm$quantity == null) return;
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(0, 0, 400);
		hyrm$quantity.m_88315_(graphics, mouseX, mouseY, partialTick);
		graphics.m_280168_().m_85849_();
	}

	/**
	 * Returns at once when no box is open, which lets the scroll and init hooks call it
	 * unconditionally.
	 */
	@Unique private void hyrm$finishQuantity(boolean apply) {
		if (hyrm$quantity == null) return;
		if (apply) {
			int value = hyrm$quantity.m_94155_().isEmpty() ? 0 : Integer.parseInt(hyrm$quantity.m_94155_());
			RecruitmentQuantityValues.apply(this, cart, hyrm$quantityKey, value, false);
		}
		m_169411_(hyrm$quantity); m_7522_(null); hyrm$quantity = null; hyrm$quantityKey = null;
	}
}
