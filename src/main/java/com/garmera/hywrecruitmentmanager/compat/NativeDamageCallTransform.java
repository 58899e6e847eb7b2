/*
 * Rewrites a class so that each concrete method calling hurt(DamageSource, float) runs inside a
 * scope from NativeDamageCallScope. hasDamageMethods reports whether any method qualifies.
 * wrapDamageMethods renames each qualifying method to a private synthetic PREFIX-named
 * implementation and adds a wrapper that takes over its old name, access and annotations. The
 * wrapper calls enter with a key, asks blocked about the returned scope object, and calls leave on
 * three exits: the blocked early return, the normal return, and a throw from the implementation.
 */
package com.garmera.hywrecruitmentmanager.compat;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Wraps methods that call hurt in an enter/leave pair of the native damage-call scope. */
public final class NativeDamageCallTransform {
    /**
     * A method named PREFIX plus the original name, with the same descriptor, is where the
     * original body ends up after wrapping.
     */
    public static final String PREFIX = "hyrm$nativeDamage$";
    private static final String SCOPE = "com/garmera/hywrecruitmentmanager/combat/NativeDamageCallScope";

    private NativeDamageCallTransform() {}

    /**
     * Qualifies a method with a body that calls hurt, on any owner, with the (DamageSource, float)
     * boolean descriptor. Constructors, static initializers, hyrm$-named methods, and hurt and die
     * under either name are excluded, so generated implementations are never picked up again.
     */
    private static boolean damageMethod(MethodNode method) {
        if ((method.access & (ACC_ABSTRACT | ACC_NATIVE)) != 0 || method.name.startsWith("<") || method.name.startsWith("hyrm$")
                || method.name.equals("hurt") || method.name.equals("m_6469_") || method.name.equals("die") || method.name.equals("m_6667_")) return false;
        for (AbstractInsnNode node : method.instructions) if (node instanceof MethodInsnNode call && (call.name.equals("hurt") || call.name.equals("m_6469_"))
                && call.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z")) return true;
        return false;
    }

    public static boolean hasDamageMethods(ClassNode node) { return node.methods.stream().anyMatch(NativeDamageCallTransform::damageMethod); }

    /** Returns the number of damage implementations wrapped. */
    public static int wrapDamageMethods(ClassNode node) {
        int wrapped = 0;
        // Iterates over a copy because wrappers are appended to node.methods inside the loop.
        List<MethodNode> methods = new ArrayList<>(node.methods);
        for (MethodNode original : methods) {
            if (!damageMethod(original)) continue;
            String name = original.name;
            String implementation = PREFIX + name;
            // Skips the method when one with the implementation's name and descriptor already
            // exists, since the rename would collide with it.
            if (node.methods.stream().anyMatch(method -> method.name.equals(implementation) && method.desc.equals(original.desc))) continue;

            MethodNode wrapper = new MethodNode(Opcodes.ASM9, original.access, name, original.desc, original.signature,
                    original.exceptions.toArray(String[]::new));
            original.name = implementation;
            // The implementation loses synchronized while the wrapper keeps the original access,
            // so a synchronized method takes its lock once, on entry to the wrapper.
            original.access = (original.access & ~(ACC_PUBLIC | ACC_PROTECTED | ACC_SYNCHRONIZED)) | ACC_PRIVATE | ACC_SYNTHETIC;
            wrapper.visibleAnnotations = original.visibleAnnotations;
            wrapper.invisibleAnnotations = original.invisibleAnnotations;
            original.visibleAnnotations = null; original.invisibleAnnotations = null;

            Type[] arguments = Type.getArgumentTypes(wrapper.desc);
            Type returnType = Type.getReturnType(wrapper.desc);
            boolean hasReturn = returnType.getSort() != Type.VOID;
            boolean static_ = (wrapper.access & ACC_STATIC) != 0;
            // The scope object, the saved result and the caught throwable follow the receiver and
            // arguments. For an instance method (DamageSource;F)Z, slot 0 is this, 1 the source
            // and 2 the float, giving scope 3, result 4 and throwable 5. A long or double result
            // takes two slots and moves the throwable one further.
            int scopeSlot = static_ ? 0 : 1;
            for (Type argument : arguments) scopeSlot += argument.getSize();
            int resultSlot = scopeSlot + 1, throwableSlot = resultSlot + (hasReturn ? returnType.getSize() : 0);
            LabelNode start = new LabelNode(), end = new LabelNode(), handler = new LabelNode();
            InsnList instructions = wrapper.instructions;
            // The key is the dotted class name, the method name and the descriptor, for example
            // com.example.Mob.tick()V.
            instructions.add(new LdcInsnNode(node.name.replace('/', '.') + "." + name + wrapper.desc));
            instructions.add(new MethodInsnNode(INVOKESTATIC, SCOPE, "enter", "(Ljava/lang/String;)Ljava/lang/Object;", false));
            instructions.add(new VarInsnNode(ASTORE, scopeSlot));
            LabelNode allowed = new LabelNode();
            instructions.add(new VarInsnNode(ALOAD, scopeSlot));
            instructions.add(new MethodInsnNode(INVOKESTATIC, SCOPE, "blocked", "(Ljava/lang/Object;)Z", false));
            // A zero from blocked jumps to the implementation call; otherwise the scope is left
            // and the implementation never runs.
            instructions.add(new JumpInsnNode(IFEQ, allowed));
            leave(instructions, scopeSlot);
            // The blocked path returns the type's zero: 0 or false for int-like types, 0L, 0.0f,
            // 0.0, or null for references and arrays.
            if (hasReturn) instructions.add(new InsnNode(switch (returnType.getSort()) {
                case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT -> ICONST_0;
                case Type.LONG -> LCONST_0;
                case Type.FLOAT -> Opcodes.FCONST_0;
                case Type.DOUBLE -> Opcodes.DCONST_0;
                default -> ACONST_NULL;
            }));
            instructions.add(new InsnNode(hasReturn ? returnType.getOpcode(IRETURN) : RETURN));
            instructions.add(allowed);
            List<Object> entryLocals = new ArrayList<>();
            if (!static_) entryLocals.add(node.name);
            for (Type argument : arguments) entryLocals.add(frameType(argument));
            entryLocals.add("java/lang/Object");
            // The jump target needs a full frame holding the receiver, the arguments and the scope
            // as Object. The result slot is not yet live, so it is left out.
            instructions.add(new FrameNode(Opcodes.F_NEW, entryLocals.size(), entryLocals.toArray(), 0, null));
            instructions.add(start);
            int slot = static_ ? 0 : 1;
            if (!static_) instructions.add(new VarInsnNode(ALOAD, 0));
            for (Type argument : arguments) { instructions.add(new VarInsnNode(argument.getOpcode(ILOAD), slot)); slot += argument.getSize(); }
            // The private implementation is reached with INVOKESPECIAL on instances. The interface
            // flag follows the owner because interface and class methods are resolved differently.
            instructions.add(new MethodInsnNode(static_ ? INVOKESTATIC : INVOKESPECIAL, node.name, implementation, wrapper.desc, (node.access & ACC_INTERFACE) != 0));
            if (hasReturn) instructions.add(new VarInsnNode(returnType.getOpcode(ISTORE), resultSlot));
            instructions.add(end);
            leave(instructions, scopeSlot);
            if (hasReturn) instructions.add(new VarInsnNode(returnType.getOpcode(ILOAD), resultSlot));
            instructions.add(new InsnNode(hasReturn ? returnType.getOpcode(IRETURN) : RETURN));
            instructions.add(handler);
            List<Object> handlerLocals = new ArrayList<>();
            if (!static_) handlerLocals.add(node.name);
            for (Type argument : arguments) handlerLocals.add(frameType(argument));
            handlerLocals.add("java/lang/Object");
            instructions.add(new FrameNode(Opcodes.F_NEW, handlerLocals.size(), handlerLocals.toArray(), 1, new Object[]{"java/lang/Throwable"}));
            instructions.add(new VarInsnNode(ASTORE, throwableSlot));
            leave(instructions, scopeSlot);
            instructions.add(new VarInsnNode(ALOAD, throwableSlot));
            instructions.add(new InsnNode(ATHROW));
            // A null catch type covers every Throwable between start and end, which spans only the
            // argument loads, the call and the result store. Throws from enter, blocked or leave
            // do not reach this handler.
            wrapper.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
            wrapper.maxLocals = throwableSlot + 1;
            // The implementation call needs the receiver and every argument on the stack.
            wrapper.maxStack = Math.max(2, scopeSlot);
            node.methods.add(wrapper);
            wrapped++;
        }
        return wrapped;
    }

    /**
     * Maps a type to its stack-map verification type: boolean, byte, char, short and int all
     * become INTEGER, and arrays use their descriptor-form internal name, such as [I.
     */
    private static Object frameType(Type type) { return switch (type.getSort()) {case Type.LONG -> Opcodes.LONG; case Type.FLOAT -> Opcodes.FLOAT;
        case Type.DOUBLE -> Opcodes.DOUBLE; case Type.ARRAY, Type.OBJECT -> type.getInternalName(); default -> Opcodes.INTEGER; }; }
    private static void leave(InsnList instructions, int scopeSlot) { instructions.add(new VarInsnNode(ALOAD, scopeSlot));
        instructions.add(new MethodInsnNode(INVOKESTATIC, SCOPE, "leave", "(Ljava/lang/Object;)V", false)); }
}
