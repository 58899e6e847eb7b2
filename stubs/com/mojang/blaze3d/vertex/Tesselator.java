// Stand-in for Mojang's Blaze3D's Tesselator (not the real class).
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
