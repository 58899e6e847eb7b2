// Stand-in for SpongePowered Mixin's Redirect annotation (not the real class): injectors are not applied to stand-ins.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Redirect {
    String[] method();

    At at();

    boolean remap() default true;

    int require() default -1;
}
