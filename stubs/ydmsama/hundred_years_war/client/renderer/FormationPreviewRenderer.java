// Stand-in for the Hundred Years War mod's FormationPreviewRenderer (not the real class): draws the dragged formation's slots; drawing does nothing here.
package ydmsama.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

public final class FormationPreviewRenderer {
    private FormationPreviewRenderer() {
    }

    public static void render(PoseStack poseStack, Camera camera) {
    }
}
