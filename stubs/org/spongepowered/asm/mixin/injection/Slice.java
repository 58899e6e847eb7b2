// Stand-in for SpongePowered Mixin's Slice annotation (not the real class): named by MixinExtras' annotations.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Slice {
}
