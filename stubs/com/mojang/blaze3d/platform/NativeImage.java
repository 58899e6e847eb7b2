// Stand-in for Mojang's Blaze3D's NativeImage (not the real class).
package com.mojang.blaze3d.platform;

public class NativeImage {
}
