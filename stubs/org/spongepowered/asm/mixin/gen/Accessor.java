// Stand-in for SpongePowered Mixin's Accessor annotation (not the real class): applied by the stand-in mixin runtime.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Accessor {
    String value() default "";

    boolean remap() default true;
}
