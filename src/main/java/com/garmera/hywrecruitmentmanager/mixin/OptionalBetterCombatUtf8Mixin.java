package com.garmera.hywrecruitmentmanager.mixin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Better Combat's loader reads JSON files with the platform default charset;
 * this makes it read them as UTF-8 instead.
 */
@Pseudo
@Mixin(targets = "net.bettercombat.logic.WeaponRegistry", remap = false)
public abstract class OptionalBetterCombatUtf8Mixin {
    @SuppressWarnings("unused")
    @Redirect(
            method = "loadContainers",
            at = @At(value = "NEW", target = "java/io/InputStreamReader"),
            remap = false,
            require = 0)
    private static InputStreamReader hyrm$utf8Weapons(InputStream input) {
        return new InputStreamReader(input, StandardCharsets.UTF_8);
    }
}
