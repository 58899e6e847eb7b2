/*
 * Prepends to each instance isConverting()Z method a check that calls
 * UnitBehaviorRules.blocksNativeConversionState with the receiver and returns false when it
 * answers true, otherwise letting the existing body run. matches only reports whether such a
 * method exists, while guard inserts the check and returns how many methods it changed.
 */
package com.garmera.hywrecruitmentmanager.compat;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NativeConversionStateTransform {

    private NativeConversionStateTransform() { }

    private static boolean predicate(MethodNode method) {
        return (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) == 0 && method.desc.equals("()Z")
                && method.name.equals("isConverting");
    }

    public static boolean matches(ClassNode node) {
        return node.methods.stream().anyMatch(NativeConversionStateTransform::predicate);
    }

    /**
     * A method that already calls blocksNativeConversionState anywhere is left alone, so guard can
     * run repeatedly without stacking checks.
     */
    public static int guard(ClassNode node) {
        int count = 0;
        for (MethodNode method : node.methods) {
            if (!predicate(method)) continue;
            boolean guarded = false;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call
                        && call.owner.equals(
                        "com/garmera/hywrecruitmentmanager/unit/UnitBehaviorRules")
                        && call.name.equals("blocksNativeConversionState")) {
                    guarded = true;
                    break;
                }
            }
            if (guarded) continue;

            // Prepend: if the rules block the native state, report "not converting".
            LabelNode allowed = new LabelNode();
            InsnList code = new InsnList();
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                    "com/garmera/hywrecruitmentmanager/unit/UnitBehaviorRules",
                    "blocksNativeConversionState",
                    "(Lnet/minecraft/world/entity/Entity;)Z", false));
            // When the rules return false, control jumps to the label, which sits directly before
            // the method's original first instruction.
            code.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
            code.add(new InsnNode(Opcodes.ICONST_0));
            code.add(new InsnNode(Opcodes.IRETURN));
            code.add(allowed);
            // Inserting a list with no anchor places it at the very start of the method.
            method.instructions.insert(code);
            // The check never holds more than one value on the stack, so only an estimate of zero
            // needs raising.
            method.maxStack = Math.max(1, method.maxStack);
            count++;
        }
        return count;
    }
}
