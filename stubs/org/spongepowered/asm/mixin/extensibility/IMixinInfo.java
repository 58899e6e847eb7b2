// Stand-in for Mixin's IMixinInfo (not the real class): what the mixin runtime tells a plugin about one mixin.
package org.spongepowered.asm.mixin.extensibility;

import java.util.List;

public interface IMixinInfo {
    String getName();

    String getClassName();

    List<String> getTargetClasses();

    int getPriority();
}
