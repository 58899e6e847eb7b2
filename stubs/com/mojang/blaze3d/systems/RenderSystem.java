// Stand-in for Blaze3D's RenderSystem (not the real class): keeps the shader and fog range it is given; draws nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private static final ShaderInstance POSITION = new ShaderInstance("position");
    private static Supplier<ShaderInstance> shader = () -> POSITION;
    private static float fogStart;
    private static float fogEnd = 1.0F;

    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    /**
     * This and the blend, cull and depth calls below through depthMask do nothing here, whereas
     * Blaze3D's RenderSystem sets the matching OpenGL state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void runAsFancy(Runnable work) {
        work.run();
    }
}
