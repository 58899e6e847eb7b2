// Stand-in for Mixin's ServiceNotAvailableError (not the real class): no mixin service could be found.
package org.spongepowered.asm.service;

public class ServiceNotAvailableError extends Error {
    public ServiceNotAvailableError(String message) {
        super(message);
    }
}
