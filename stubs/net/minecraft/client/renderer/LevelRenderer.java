// Stand-in for Minecraft's LevelRenderer (not the real class): world drawing helpers that draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public LevelRenderer(Minecraft minecraft) {
    }

    public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green, float blue,
            float alpha) {
    }
}
