// Stand-in for SpongePowered Mixin's IMixinConfigPlugin (not the real class).
package org.spongepowered.asm.mixin.extensibility;

public interface IMixinConfigPlugin {
}
