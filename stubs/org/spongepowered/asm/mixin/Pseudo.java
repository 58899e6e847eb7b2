// Stand-in for SpongePowered Mixin's Pseudo annotation (not the real class).
package org.spongepowered.asm.mixin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Pseudo {
}
