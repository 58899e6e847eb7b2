// Stand-in for SpongePowered Mixin's At annotation (not the real class).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();

    String target() default "";

    int ordinal() default -1;

    int opcode() default -1;

    Shift shift() default Shift.NONE;

    boolean remap() default true;

    enum Shift {
        NONE, BEFORE, AFTER, BY
    }
}
