/*
 * Splits each instance getControllingPassenger or m_6688_ returning an object into a renamed
 * private synthetic body and a wrapper that keeps the original name, access and annotations. For
 * Entity, LivingEntity or Player return types the wrapper first returns
 * PlayerMountControl.manualDriver(this) when that is non-null. Otherwise it takes an int token
 * from enterController, calls the renamed body, and passes the token to leaveController on both
 * return and exception before returning or rethrowing. A method whose renamed counterpart already
 * exists is skipped, so repeating apply adds no second wrapper.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.util.ArrayList;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Renames each native controller query and adds a wrapper that returns the manual driver when one
 * is present, otherwise calls the original inside an enter/leave controller scope.
 */
public final class NativeControllerQueryTransform {

    private static final String SCOPE =
            "com/garmera/hywrecruitmentmanager/mounts/PlayerMountControl";
    private static final String PREFIX = "hyrm$nativeController$";

    private NativeControllerQueryTransform() { }

    /**
     * The '()L' prefix admits only parameterless methods returning a class or interface type,
     * excluding primitive and array returns.
     */
    private static boolean controller(MethodNode method) {
        return (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) == 0
                && (method.name.equals("getControllingPassenger") || method.name.equals("m_6688_"))
                && method.desc.startsWith("()L") && method.desc.endsWith(";");
    }

    public static boolean matches(ClassNode node) {
        return node.methods.stream().anyMatch(NativeControllerQueryTransform::controller);
    }

    public static int apply(ClassNode node) {
        int count = 0;
        // Iterates over a copy because wrappers are appended to node.methods inside the loop.
        for (MethodNode original : new ArrayList<>(node.methods)) {
            if (!controller(original)) continue;
            String name = original.name;
            String implementation = PREFIX + name;
            if (node.methods.stream().anyMatch(
                    m -> m.name.equals(implementation) && m.desc.equals(original.desc))) continue;

            // Built from the access flags before they are changed below, so the wrapper keeps the
            // visibility and any synchronized flag.
            MethodNode wrapper = new MethodNode(Opcodes.ASM9, original.access, name, original.desc,
                    original.signature, original.exceptions.toArray(String[]::new));
            original.name = implementation;
            // Making the body private lets the wrapper call it with INVOKESPECIAL, without virtual
            // dispatch; synchronized is cleared so only the wrapper carries it.
            original.access = (original.access
                    & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED | Opcodes.ACC_SYNCHRONIZED))
                    | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
            wrapper.visibleAnnotations = original.visibleAnnotations;
            wrapper.invisibleAnnotations = original.invisibleAnnotations;
            original.visibleAnnotations = null;
            original.invisibleAnnotations = null;

            LabelNode start = new LabelNode();
            LabelNode end = new LabelNode();
            LabelNode handler = new LabelNode();
            InsnList code = wrapper.instructions;
            // Only these three return types get the manual-driver path, since a Player can be
            // returned as each of them.
            if (Set.of("()Lnet/minecraft/world/entity/LivingEntity;",
                    "()Lnet/minecraft/world/entity/Entity;",
                    "()Lnet/minecraft/world/entity/player/Player;").contains(original.desc)) {
                LabelNode nativeController = new LabelNode();
                code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SCOPE, "manualDriver",
                        "(Ljava/lang/Object;)Lnet/minecraft/world/entity/player/Player;", false));
                // Slot 1 holds the driver here and later the int token; the F_APPEND frame at
                // nativeController records it as Player for the null branch.
                code.add(new VarInsnNode(Opcodes.ASTORE, 1));
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new JumpInsnNode(Opcodes.IFNULL, nativeController));
                code.add(new VarInsnNode(Opcodes.ALOAD, 1));
                code.add(new InsnNode(Opcodes.ARETURN));
                code.add(nativeController);
                code.add(new FrameNode(Opcodes.F_APPEND, 1,
                        new Object[]{"net/minecraft/world/entity/player/Player"}, 0, null));
            }
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SCOPE, "enterController", "()I", false));
            code.add(new VarInsnNode(Opcodes.ISTORE, 1));
            code.add(start);
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, node.name, implementation,
                    original.desc, false));
            code.add(new VarInsnNode(Opcodes.ASTORE, 2));
            code.add(end);
            leave(code);
            code.add(new VarInsnNode(Opcodes.ALOAD, 2));
            code.add(new InsnNode(Opcodes.ARETURN));
            code.add(handler);
            // Handler frame: locals are this and the int token, and the stack holds the caught
            // Throwable.
            code.add(new FrameNode(Opcodes.F_FULL, 2, new Object[]{node.name, Opcodes.INTEGER}, 1,
                    new Object[]{"java/lang/Throwable"}));
            code.add(new VarInsnNode(Opcodes.ASTORE, 2));
            leave(code);
            code.add(new VarInsnNode(Opcodes.ALOAD, 2));
            code.add(new InsnNode(Opcodes.ATHROW));
            // A null catch type covers every Throwable raised between start and end, that is, from
            // the renamed body.
            wrapper.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
            // No instruction here pushes more than one value; the three locals are this, the
            // driver or token slot, and the result or exception.
            wrapper.maxStack = 1;
            wrapper.maxLocals = 3;
            node.methods.add(wrapper);
            count++;
        }
        return count;
    }

    /**
     * Reads the token from slot 1, so it must follow the ISTORE of enterController's result on
     * both exits.
     */
    private static void leave(InsnList code) {
        code.add(new VarInsnNode(Opcodes.ILOAD, 1));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SCOPE, "leaveController", "(I)V", false));
    }
}
