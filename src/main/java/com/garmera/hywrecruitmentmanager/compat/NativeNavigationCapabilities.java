/*
 * Decides whether a mob is flying, without compile-time access to the types that carry that state.
 * flying(Mob) first reflects into the mob's path navigation, calling a public getPathingOptions
 * and then a public isFlying on its result. If that does not report flying, it falls back to
 * hoveringController, which reads the move controller's class file with ASM to see whether its
 * tick calls setDeltaMovement. All lookups are cached per class in ClassValue instances, and
 * failures during flying yield false instead of propagating.
 */
package com.garmera.hywrecruitmentmanager.compat;

import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class NativeNavigationCapabilities {
    private NativeNavigationCapabilities() {}
    /**
     * Caches, per navigation class, the public no-argument getPathingOptions, or empty when there
     * is none, so the reflective lookup runs once per class.
     */
    private static final ClassValue<Optional<Method>> OPTIONS = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            return method(type, "getPathingOptions");
        }
    };
    /**
     * The same caching, keyed by the class of the options object, for a public no-argument
     * isFlying.
     */
    private static final ClassValue<Optional<Method>> FLYING = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            return method(type, "isFlying");
        }
    };

    /**
     * getMethod finds only public methods, inherited ones included; a missing method or a denied
     * lookup yields empty instead of an exception.
     */
    private static Optional<Method> method(Class<?> type, String name) {
        try { return Optional.of(type.getMethod(name)); }
        catch (NoSuchMethodException | SecurityException ignored) { return Optional.empty(); }
    }

    /**
     * Native navigation first; a hovering move controller that accelerates the mob directly second.
     */
    public static boolean flying(Mob mob) {
        // Short-circuit: the controller check runs only when navigation does not report flying. A
        // runtime error or a missing class in either check means not flying.
        try { return flying(mob.m_21573_()) || hoveringController(mob); }
        catch (RuntimeException | LinkageError ignored) { return false; }
    }

    /**
     * For each move-control class, true when its own no-argument tick (or m_8126_) calls
     * setDeltaMovement (or m_20256_) taking one Vec3. MoveControl itself is excluded. Only the
     * concrete class's own file is read, so a subclass that inherits tick without overriding it
     * gives false.
     */
    private static final ClassValue<Boolean> ACCELERATION = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            if (type == MoveControl.class) return false;
            // Builds the absolute resource path of the class file; for example, a.b.C becomes
            // /a/b/C.class.
            String resource = "/" + type.getName().replace('.', '/') + ".class";
            try (InputStream input = type.getResourceAsStream(resource)) {
                // A class whose bytes are not available as a resource counts as not accelerating.
                if (input == null) return false;
                ClassNode node = new ClassNode();
                // Debug data and frames are skipped because only method names, descriptors and
                // call instructions are inspected.
                new ClassReader(input).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                for (MethodNode method : node.methods) {
                    if (!method.desc.equals("()V")
                        || !(method.name.equals("tick") || method.name.equals("m_8126_"))) continue;
                    for (AbstractInsnNode instruction : method.instructions) {
                        if (instruction instanceof MethodInsnNode call
                            && (call.name.equals("setDeltaMovement") || call.name.equals("m_20256_"))
                            && call.desc.equals("(Lnet/minecraft/world/phys/Vec3;)V")) {
                            return true;
                        }
                    }
                }
            } catch (IOException | RuntimeException | LinkageError ignored) {}
            return false;
        }
    };

    public static boolean hoveringController(Mob mob) {
        // The cached controller scan runs only after m_20068_ returns true and HybridLocomotion
        // does not support the mob.
        return mob.m_20068_()
                && !HybridLocomotion.supports(mob)
                && ACCELERATION.get(mob.m_21566_().getClass());
    }

    public static boolean flying(PathNavigation navigation) {
        try {
            // Each step tolerates absence: no getPathingOptions, a null options object or no
            // isFlying all give false. Only an exact Boolean.TRUE result counts, so a null return
            // means not flying.
            Method optionsMethod = OPTIONS.get(navigation.getClass()).orElse(null);
            Object options = optionsMethod == null ? null : optionsMethod.invoke(navigation);
            Method flying = options == null ? null : FLYING.get(options.getClass()).orElse(null);
            return flying != null && Boolean.TRUE.equals(flying.invoke(options));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
