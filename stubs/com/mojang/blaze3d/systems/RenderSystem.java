// Stand-in for Mojang's Blaze3D's RenderSystem (not the real class).
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
