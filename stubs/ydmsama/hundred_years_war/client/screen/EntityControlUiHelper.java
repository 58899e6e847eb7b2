// Stand-in for the Hundred Years War mod's EntityControlUiHelper (not the real class): draws a unit preview inside HYW's screens.
package ydmsama.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import ydmsama.hundred_years_war.client.utils.RenderingEntityTracker;

public final class EntityControlUiHelper {
    private EntityControlUiHelper() {
    }

    /** The entity stands at (x, y), scaled to about 60 pixels, looking at the mouse. */
    public static void renderEntityPreview(GuiGraphics graphics, LivingEntity entity, int x, int y, int mouseX,
            int mouseY) {
        int scale = (int) Math.max(8.0F, 60.0F / Math.max(0.5F, entity.m_20206_()));
        RenderingEntityTracker.runWithPreviewRendering(() -> InventoryScreen.m_274545_(graphics, x, y, scale,
                (float) (x - mouseX), (float) (y - 50 - mouseY), entity));
    }
}
