// Stand-in for SpongePowered Mixin's IClassBytecodeProvider (not the real class).
package org.spongepowered.asm.service;

public interface IClassBytecodeProvider {
}
