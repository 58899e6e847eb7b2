// Stand-in for Mojang's Blaze3D's VertexConsumer (not the real class).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
