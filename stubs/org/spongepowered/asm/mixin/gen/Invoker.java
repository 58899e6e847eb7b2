// Stand-in for SpongePowered Mixin's Invoker annotation (not the real class): applied by the stand-in mixin runtime.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Invoker {
    String value() default "";

    boolean remap() default true;
}
