// Stand-in for SpongePowered Mixin's MixinService (not the real class).
package org.spongepowered.asm.service;

public class MixinService {
}
