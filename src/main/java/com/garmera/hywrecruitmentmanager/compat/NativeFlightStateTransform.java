/*
 * Rewrites the bytecode of a class so that each of its public instance flight setters that takes
 * one boolean first asks ManagedNativeTakeoff.rejectFlight whether the change should be dropped.
 * setter picks the targets by access flags, the (Z)V descriptor and four exact names.
 * hasFlightSetters reports whether any target exists. wrapFlightSetters injects the guard and
 * skips methods that already call rejectFlight, so a second pass over the same class adds nothing.
 */
package com.garmera.hywrecruitmentmanager.compat;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NativeFlightStateTransform {
    private static final String GUARD = "com/garmera/hywrecruitmentmanager/movement/ManagedNativeTakeoff";

    private NativeFlightStateTransform() {}

    /**
     * Targets need a body and a receiver, because the injected code reads this from local 0 and
     * the flag from local 1; abstract, native and static methods are excluded.
     */
    private static boolean setter(MethodNode method) {
        return (method.access & Opcodes.ACC_PUBLIC) != 0
            && (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) == 0
            && method.desc.equals("(Z)V")
            && (method.name.equals("setFlying")
            || method.name.equals("setFlyingParams")
            || method.name.equals("setHovering")
            || method.name.equals("setTakeoff"));
    }

    public static boolean hasFlightSetters(ClassNode node) {
        return node.methods.stream().anyMatch(NativeFlightStateTransform::setter);
    }

    /** Prepend {@code if (rejectFlight(this, flag)) return;} to each flight setter. */
    public static int wrapFlightSetters(ClassNode node) {
        int count = 0;
        for (MethodNode method : node.methods) {
            if (!setter(method)) {
                continue;
            }
            // A setter that already calls rejectFlight anywhere in its body is left alone, which
            // keeps repeated transforms from stacking guards.
            boolean guarded = false;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call
                    && call.owner.equals(GUARD)
                    && call.name.equals("rejectFlight")) {
                    guarded = true;
                    break;
                }
            }
            if (guarded) {
                continue;
            }
            // The injected head pushes this and the flag and calls rejectFlight. A false (zero)
            // result jumps to accepted and the original body runs; a true result returns first.
            // For example, setFlying(true) with rejectFlight returning true exits without running
            // any original code.
            LabelNode accepted = new LabelNode();
            InsnList head = new InsnList();
            head.add(new VarInsnNode(Opcodes.ALOAD, 0));
            head.add(new VarInsnNode(Opcodes.ILOAD, 1));
            head.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                GUARD,
                "rejectFlight",
                "(Lnet/minecraft/world/entity/Entity;Z)Z",
                false));
            head.add(new JumpInsnNode(Opcodes.IFEQ, accepted));
            head.add(new InsnNode(Opcodes.RETURN));
            head.add(accepted);
            // The label is a branch target, so it needs a stack-map frame; F_SAME is correct
            // because the stack is empty there and the locals are exactly the arguments, as at
            // method entry.
            head.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            // insert with no anchor places the list before the first existing instruction, so the
            // guard runs ahead of everything.
            method.instructions.insert(head);
            // Two stack slots hold this and the flag; two locals cover this and the boolean
            // argument.
            method.maxStack = Math.max(method.maxStack, 2);
            method.maxLocals = Math.max(method.maxLocals, 2);
            count++;
        }
        // Number of methods changed; zero when no method matches or every match is already
        // guarded.
        return count;
    }
}
