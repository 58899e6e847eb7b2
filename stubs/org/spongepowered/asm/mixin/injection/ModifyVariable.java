// Stand-in for SpongePowered Mixin's ModifyVariable annotation (not the real class): injectors are not applied to stand-ins.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ModifyVariable {
    String[] method();

    At at();

    boolean argsOnly() default false;

    int ordinal() default -1;

    int index() default -1;

    boolean remap() default true;

    int require() default -1;
}
