/*
 * Stands in for reflective getMethod lookups. Every request other than getEntityPatch(Entity,
 * Class) on the capabilities class goes straight to owner.getMethod. For that one request, it
 * resolves the patch class through the owner's loader and builds a handle to the real static
 * method, adapted to return Object. It caches that handle per patch class and returns this class's
 * own getEntityPatch as a bridge, which later finds the handle again and invokes it.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/** Bridges the optional Epic Fight getEntityPatch lookup to a method returning Object. */
public final class NativeEntityPatchLookup {
    private static final String CAPABILITIES = "yesman.epicfight.world.capabilities.EpicFightCapabilities";
    private static final String PATCH = "yesman.epicfight.world.capabilities.entitypatch.EntityPatch";
    /**
     * Keyed by the patch Class object, so loaders that define separate patch classes keep separate
     * handles.
     */
    private static final ConcurrentHashMap<Class<?>, MethodHandle> HANDLES = new ConcurrentHashMap<>();

    private NativeEntityPatchLookup() {}

    public static Method lookup(Class<?> owner, String name, Class<?>[] parameters) throws NoSuchMethodException {
        if (!owner.getName().equals(CAPABILITIES) || !name.equals("getEntityPatch")
                || !Arrays.equals(parameters, new Class<?>[]{Entity.class, Class.class})) {
            return owner.getMethod(name, parameters);
        }
        try {
            Class<?> patch = Class.forName(PATCH, false, owner.getClassLoader());
            MethodHandle handle = HANDLES.get(patch);
            if (handle == null) {
                handle = MethodHandles.publicLookup()
                        .findStatic(owner, name, MethodType.methodType(patch, Entity.class, Class.class))
                        .asType(MethodType.methodType(Object.class, Entity.class, Class.class));
            }
            Method bridge = NativeEntityPatchLookup.class.getMethod("getEntityPatch", Entity.class, Class.class);
            // putIfAbsent keeps the first stored handle when two threads resolve the same patch
            // class; both point at the same method.
            HANDLES.putIfAbsent(patch, handle);
            return bridge;
        } catch (ClassNotFoundException | IllegalAccessException e) {
            NoSuchMethodException missing = new NoSuchMethodException("The optional native entity-patch contract is unavailable.");
            missing.initCause(e);
            throw missing;
        }
    }

    public static Object getEntityPatch(Entity entity, Class<?> expected) throws Throwable {
        // The patch class is resolved through expected's loader, so a handle is found only when
        // that loader yields the same Class that lookup cached; otherwise this throws.
        MethodHandle handle = HANDLES.get(Class.forName(PATCH, false, expected.getClassLoader()));
        if (handle == null) throw new NoSuchMethodException("The optional native entity-patch contract was not initialized.");
        // invokeExact requires exactly (Entity, Class)Object, the type produced by asType in
        // lookup.
        return handle.invokeExact(entity, expected);
    }
}
