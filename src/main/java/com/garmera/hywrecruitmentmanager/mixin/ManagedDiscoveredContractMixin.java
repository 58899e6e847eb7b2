/*
 * Declares an empty pseudo mixin on java.lang.Object, with remapping off and priority 1; it adds
 * no members or injections.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "java.lang.Object", remap = false, priority = 1)
public abstract class ManagedDiscoveredContractMixin {
}
