// Stand-in for SpongePowered Mixin's IMixinService (not the real class).
package org.spongepowered.asm.service;

public class IMixinService {
}
