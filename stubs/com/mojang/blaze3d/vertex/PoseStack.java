// Stand-in for Mojang's Blaze3D's PoseStack (not the real class).
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
