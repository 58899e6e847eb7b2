// Stand-in for SpongePowered Mixin's ServiceNotAvailableError (not the real class).
package org.spongepowered.asm.service;

public class ServiceNotAvailableError {
}
