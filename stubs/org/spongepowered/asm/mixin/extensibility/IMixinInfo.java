// Stand-in for SpongePowered Mixin's IMixinInfo (not the real class).
package org.spongepowered.asm.mixin.extensibility;

public class IMixinInfo {
}
