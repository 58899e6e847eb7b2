// Stand-in for Forge's ObfuscationReflectionHelper (not the real class): reflection by SRG name, which stand-ins already use.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import cpw.mods.modlauncher.api.INameMappingService;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {
    }

    public static String remapName(INameMappingService.Domain domain, String name) {
        // Returns the name unchanged, where Forge maps it through the name-mapping service, so
        // lookups match only members declared under that exact name.
        return name;
    }

    public static Field findField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException missing) {
            throw new UnableToFindFieldException(missing);
        }
    }

    public static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            Method method = type.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException missing) {
            throw new UnableToFindMethodException(missing);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception cause) {
            super(cause);
        }
    }

    public static class UnableToFindMethodException extends RuntimeException {
        public UnableToFindMethodException(Exception cause) {
            super(cause);
        }
    }
}
