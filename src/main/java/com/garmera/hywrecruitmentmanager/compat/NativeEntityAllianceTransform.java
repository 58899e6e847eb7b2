/*
 * Prepends a guard to each concrete isAlliedTo(Entity) instance method, under either name, that
 * asks ManagedDiplomacy.alliance about this and the other entity. A non-null Boolean answer is
 * returned directly, and null falls through to the method's own code. A method that already calls
 * alliance with that descriptor is skipped, so a second apply adds nothing.
 */
package com.garmera.hywrecruitmentmanager.compat;

import static org.objectweb.asm.Opcodes.*;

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

/** Makes isAlliedTo implementations consult ManagedDiplomacy before their own logic. */
public final class NativeEntityAllianceTransform {
    private static final String SIGNATURE = "(Lnet/minecraft/world/entity/Entity;)Z";
    private static final String HELPER = "com/garmera/hywrecruitmentmanager/combat/ManagedDiplomacy";
    private static final String HELPER_SIGNATURE =
            "(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Ljava/lang/Boolean;";

    private NativeEntityAllianceTransform() {}

    private static boolean matches(MethodNode method) {
        return (method.access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) == 0
                && (method.name.equals("isAlliedTo") || method.name.equals("m_7307_"))
                && method.desc.equals(SIGNATURE);
    }

    public static boolean matches(ClassNode node) { return node.methods.stream().anyMatch(NativeEntityAllianceTransform::matches); }

    /** Returns the number of implementations it guarded; zero means the target form was already patched or absent. */
    public static int apply(ClassNode node) {
        int guarded = 0;
        for (MethodNode method : node.methods) {
            if (!matches(method)) continue;
            boolean alreadyGuarded = false;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call
                        && call.getOpcode() == INVOKESTATIC && call.owner.equals(HELPER)
                        && call.name.equals("alliance") && call.desc.equals(HELPER_SIGNATURE)) {
                    alreadyGuarded = true;
                    break;
                }
            }
            if (alreadyGuarded) continue;

            InsnList guard = new InsnList();
            LabelNode original = new LabelNode();
            // Slot 0 holds this and slot 1 the Entity argument.
            guard.add(new VarInsnNode(ALOAD, 0));
            guard.add(new VarInsnNode(ALOAD, 1));
            guard.add(new MethodInsnNode(INVOKESTATIC, HELPER, "alliance", HELPER_SIGNATURE, false));
            // DUP keeps one copy for the null test and one for unboxing; a TRUE answer unboxes to
            // 1 and is returned as true.
            guard.add(new InsnNode(DUP));
            guard.add(new JumpInsnNode(IFNULL, original));
            guard.add(new MethodInsnNode(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false));
            guard.add(new InsnNode(IRETURN));
            // On the null path the duplicate is still on the stack, so the frame is the incoming
            // state plus one Boolean, and POP removes it before the original first instruction.
            guard.add(original);
            guard.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Boolean"}));
            guard.add(new InsnNode(POP));
            // insert with no position places the guard ahead of every existing instruction.
            method.instructions.insert(guard);
            // The two alliance arguments need at least two stack slots.
            method.maxStack = Math.max(2, method.maxStack);
            guarded++;
        }
        return guarded;
    }
}
