/*
 * Rewrites an entity class with ASM so that each hurt or die callback body runs between
 * ManagedSpawnContext.enterNativeCallback and exitNativeCallback. For each matching method, the
 * original body is renamed to a private synthetic hyrm$nativeCallback$<name>. A new method under
 * the original name and descriptor enters the context, calls that body, and exits the context on
 * both normal return and exception, rethrowing any throwable. hasCallbacks lets a caller test a
 * class before wrapping it. A class that already holds the renamed body is skipped, so a second
 * pass adds nothing.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.util.ArrayList;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Wraps hurt and die callbacks so their bodies run inside a managed native callback context. */
public final class ManagedCallbackTransform {
    /**
     * enterNativeCallback returns an Object token, and the wrapper keeps that token to hand back
     * to exitNativeCallback.
     */
    private static final String CONTEXT =
            "com/garmera/hywrecruitmentmanager/unit/ManagedSpawnContext";

    private ManagedCallbackTransform() {
    }

    public static boolean hasCallbacks(ClassNode node) {
        return node.methods.stream().anyMatch(ManagedCallbackTransform::callback);
    }

    /**
     * Static, native and abstract methods are excluded because the wrapper needs both a this
     * reference and a body it can move.
     */
    private static boolean callback(MethodNode method) {
        if ((method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE
                | Opcodes.ACC_ABSTRACT)) != 0) {
            return false;
        }
        // hurt and m_6469_ match any descriptor that mentions DamageSource and returns boolean.
        // die and m_6667_ must match the exact (DamageSource)V descriptor.
        return ((method.name.equals("hurt") || method.name.equals("m_6469_"))
                && method.desc.contains("Lnet/minecraft/world/damagesource/DamageSource;")
                && Type.getReturnType(method.desc).getSort() == Type.BOOLEAN)
                || ((method.name.equals("die") || method.name.equals("m_6667_"))
                && method.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;)V"));
    }

    public static int wrapCallbacks(ClassNode node) {
        int count = 0;
        // The loop iterates a copy because wrappers are appended to node.methods inside it.
        for (MethodNode original : new ArrayList<>(node.methods)) {
            if (!callback(original)) {
                continue;
            }
            String name = original.name;
            String implementation = "hyrm$nativeCallback$" + name;
            // An existing implementation method means this callback was already wrapped. Skipping
            // it keeps the wrapper from being renamed and wrapped again.
            if (node.methods.stream().anyMatch(m ->
                    m.name.equals(implementation) && m.desc.equals(original.desc))) {
                continue;
            }
            // The wrapper takes the original access flags, generic signature and exceptions, so
            // overrides and callers see an unchanged method.
            MethodNode wrapper = new MethodNode(Opcodes.ASM9, original.access, name,
                    original.desc, original.signature,
                    original.exceptions.toArray(String[]::new));
            // The original body becomes a private synthetic method called by the wrapper.
            original.name = implementation;
            // The body becomes private so INVOKESPECIAL can bind it directly. ACC_SYNCHRONIZED
            // stays on the wrapper only, so the monitor is taken once, at the outer call.
            original.access = (original.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED
                    | Opcodes.ACC_SYNCHRONIZED)) | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
            // Annotations move to the wrapper, which now carries the callback's public name.
            wrapper.visibleAnnotations = original.visibleAnnotations;
            wrapper.invisibleAnnotations = original.invisibleAnnotations;
            original.visibleAnnotations = null;
            original.invisibleAnnotations = null;

            // Slot 0 is this and arguments start at slot 1, so token is the first free slot. For
            // hurt(DamageSource, float), token is 3, result is 4, failure is 5 and maxLocals is 6.
            // For die(DamageSource), token is 2 and failure is 3, since there is no result slot.
            Type[] arguments = Type.getArgumentTypes(wrapper.desc);
            int token = 1;
            for (Type argument : arguments) {
                token += argument.getSize();
            }
            // Any non-void return is handled with ISTORE/ILOAD/IRETURN, which works because
            // callback admits only boolean or void returns.
            boolean returns = Type.getReturnType(wrapper.desc).getSort() != Type.VOID;
            int result = token + 1;
            int failure = result + (returns ? 1 : 0);
            LabelNode start = new LabelNode();
            LabelNode end = new LabelNode();
            LabelNode handler = new LabelNode();
            var code = wrapper.instructions;
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CONTEXT, "enterNativeCallback",
                    "(Lnet/minecraft/world/entity/Entity;)Ljava/lang/Object;", false));
            // enterNativeCallback runs before the start label, so an exception it throws is not
            // caught and exitNativeCallback is not called.
            code.add(new VarInsnNode(Opcodes.ASTORE, token));
            code.add(start);
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            int index = 1;
            for (Type argument : arguments) {
                code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), index));
                index += argument.getSize();
            }
            // INVOKESPECIAL on the private body calls this class's copy directly, with no virtual
            // dispatch.
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, node.name, implementation,
                    wrapper.desc, false));
            if (returns) {
                // The result is kept in a local while exitNativeCallback runs and then reloaded
                // for the return.
                code.add(new VarInsnNode(Opcodes.ISTORE, result));
            }
            code.add(end);
            leave(code, token);
            if (returns) {
                code.add(new VarInsnNode(Opcodes.ILOAD, result));
            }
            code.add(new InsnNode(returns ? Opcodes.IRETURN : Opcodes.RETURN));

            // The handler covers start through end with a null catch type, so every throwable
            // reaches it.
            code.add(handler);
            // The full frame lists this, then each argument as its verification type (boolean
            // through int map to INTEGER), then the token as an Object. Only a Throwable is on the
            // stack at this point.
            ArrayList<Object> locals = new ArrayList<>();
            locals.add(node.name);
            for (Type argument : arguments) {
                locals.add(switch (argument.getSort()) {
                    case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT,
                            Type.INT -> Opcodes.INTEGER;
                    case Type.FLOAT -> Opcodes.FLOAT;
                    case Type.LONG -> Opcodes.LONG;
                    case Type.DOUBLE -> Opcodes.DOUBLE;
                    default -> argument.getInternalName();
                });
            }
            locals.add("java/lang/Object");
            code.add(new FrameNode(Opcodes.F_FULL, locals.size(), locals.toArray(), 1,
                    new Object[]{"java/lang/Throwable"}));
            // The throwable is stored, the context is exited, and the same throwable is rethrown
            // unchanged.
            code.add(new VarInsnNode(Opcodes.ASTORE, failure));
            leave(code, token);
            code.add(new VarInsnNode(Opcodes.ALOAD, failure));
            code.add(new InsnNode(Opcodes.ATHROW));
            wrapper.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
            wrapper.maxLocals = failure + 1;
            // The call pushes this and every argument, which takes exactly token stack slots, and
            // 4 is the lowest value used.
            wrapper.maxStack = Math.max(4, token);
            node.methods.add(wrapper);
            count++;
        }
        return count;
    }

    /**
     * Pushes the saved token and passes it to exitNativeCallback. It is emitted once on the normal
     * path and once in the handler.
     */
    private static void leave(InsnList code, int token) {
        code.add(new VarInsnNode(Opcodes.ALOAD, token));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CONTEXT, "exitNativeCallback",
                "(Ljava/lang/Object;)V", false));
    }
}
