// Stand-in for SpongePowered Mixin's Coerce annotation (not the real class).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Coerce {
}
