// Stand-in for Mixin's IMixinService (not the real class): the environment the mixin runtime works in.
package org.spongepowered.asm.service;

public interface IMixinService {
    String getName();

    IClassBytecodeProvider getBytecodeProvider();
}
