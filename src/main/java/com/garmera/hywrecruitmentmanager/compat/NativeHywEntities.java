/*
 * Decides whether an entity belongs to the hundred_years_war content. It first checks the
 * namespace of the entity's registered type, and otherwise checks whether any class in its
 * superclass chain lives in the ydmsama.hundred_years_war package; that class answer is cached per
 * concrete class.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

public final class NativeHywEntities {
    private static final Map<Class<?>, Boolean> CLASSES = new ConcurrentHashMap<>();

    private NativeHywEntities() {}

    public static boolean contains(Entity entity) {
        if (entity == null) {
            return false;
        }
        // && binds tighter than ||, so a null key or a different namespace falls through to the
        // class check.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && id.m_135827_().equals("hundred_years_war")
            || CLASSES.computeIfAbsent(entity.getClass(), NativeHywEntities::nativeClass);
    }

    private static boolean nativeClass(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (current.getName().startsWith("ydmsama.hundred_years_war.")) {
                return true;
            }
        }
        return false;
    }
}
