// Stand-in for Mixin's MixinService (not the real class): the one mixin service of this process.
package org.spongepowered.asm.service;

import org.spongepowered.asm.service.modlauncher.MixinServiceModLauncher;

public final class MixinService {
    private static final IMixinService SERVICE = new MixinServiceModLauncher();

    private MixinService() {
    }

    public static IMixinService getService() {
        return SERVICE;
    }
}
