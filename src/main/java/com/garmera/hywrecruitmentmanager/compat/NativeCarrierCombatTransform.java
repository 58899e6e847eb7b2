/*
 * Finds passenger tests that make a method bail out and replaces them with static
 * NativeCarrierCombat helpers fed the same receiver. Methods scanned are doHurtTarget or m_7327_
 * taking an Entity, and no-argument boolean canUse, canContinueToUse, m_8036_ or m_8045_. The
 * second group qualifies only in MeleeAttackGoal subclasses or when the body calls a target
 * getter. Two patterns count: isVehicle feeding a conditional jump, and getPassengers().isEmpty()
 * feeding IFEQ. The guarded branch must return false, or, in attack methods, jump over
 * setAnimation/setAttackState calls. matches and apply share process, differing only in whether
 * the list is changed.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Redirects native passenger checks in attack and goal methods to carrier-aware combat helpers. */
public final class NativeCarrierCombatTransform {

    private NativeCarrierCombatTransform() { }

    public static boolean matches(ClassNode node) { return process(node, false) > 0; }

    public static int apply(ClassNode node) { return process(node, true); }

    private static AbstractInsnNode next(AbstractInsnNode instruction) {
        do { instruction = instruction.getNext(); }
        while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    /**
     * Unlike next, the start node itself is examined, so a jump label can be passed directly; true
     * when the first real instruction is ICONST_0 followed by IRETURN.
     */
    private static boolean rejects(AbstractInsnNode instruction) {
        while (instruction != null && instruction.getOpcode() < 0) instruction = instruction.getNext();
        return instruction != null && instruction.getOpcode() == Opcodes.ICONST_0
                && next(instruction) != null && next(instruction).getOpcode() == Opcodes.IRETURN;
    }

    private static AbstractInsnNode previous(AbstractInsnNode instruction) {
        do { instruction = instruction.getPrevious(); }
        while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    /**
     * True when the jump target first runs ICONST_1 or ICONST_0 then IRETURN, and a setAnimation
     * or setAttackState call of any owner lies in list order between the jump and its label;
     * control flow is not followed.
     */
    private static boolean skipsAnimation(JumpInsnNode jump) {
        AbstractInsnNode terminal = jump.label;
        while (terminal != null && terminal.getOpcode() < 0) terminal = terminal.getNext();
        if (terminal == null || (terminal.getOpcode() != Opcodes.ICONST_1
                && terminal.getOpcode() != Opcodes.ICONST_0)
                || next(terminal) == null || next(terminal).getOpcode() != Opcodes.IRETURN) return false;
        for (AbstractInsnNode instruction = jump.getNext(); instruction != null
                && instruction != jump.label; instruction = instruction.getNext()) {
            if (instruction instanceof MethodInsnNode call
                    && (call.name.equals("setAnimation") || call.name.equals("setAttackState"))) return true;
        }
        return false;
    }

    /**
     * With mutate false nothing is changed, so matches reports whether apply would find at least
     * one site.
     */
    private static int process(ClassNode node, boolean mutate) {
        int count = 0;
        for (MethodNode method : node.methods) {
            boolean attack = (method.name.equals("doHurtTarget") || method.name.equals("m_7327_"))
                    && method.desc.equals("(Lnet/minecraft/world/entity/Entity;)Z");
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0 || !(attack || method.desc.equals("()Z")
                    && Set.of("canUse", "canContinueToUse", "m_8036_", "m_8045_").contains(method.name))) continue;
            boolean target = attack || "net/minecraft/world/entity/ai/goal/MeleeAttackGoal".equals(node.superName);
            // Any getTarget or m_5448_ call returning LivingEntity anywhere in the body marks the
            // method as target-related.
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call && (call.name.equals("getTarget")
                        || call.name.equals("m_5448_"))
                        && call.desc.equals("()Lnet/minecraft/world/entity/LivingEntity;")) target = true;
            }
            if (!target) continue;
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                // Accepts isVehicle or m_20160_ directly followed by IFNE whose target returns
                // false (or, in attack methods, skips the animation calls), or by IFEQ whose
                // fall-through returns false.
                if (!(instruction instanceof MethodInsnNode call)
                        || call.getOpcode() != Opcodes.INVOKEVIRTUAL
                        || !(call.name.equals("isVehicle") || call.name.equals("m_20160_"))
                        || !call.desc.equals("()Z") || !(next(call) instanceof JumpInsnNode jump)
                        || !(jump.getOpcode() == Opcodes.IFNE
                        && (rejects(jump.label) || (attack && skipsAnimation(jump)))
                        || jump.getOpcode() == Opcodes.IFEQ && rejects(next(jump)))) continue;
                count++;
                // The receiver already on the stack for isVehicle becomes the helper's Object
                // argument, so the following jump is unchanged; the new name no longer matches on
                // a later pass.
                if (mutate) method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "com/garmera/hywrecruitmentmanager/mounts/NativeCarrierCombat",
                        "blocksNativeAttack", "(Ljava/lang/Object;)Z", false));
            }
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                // Requires getPassengers or m_20197_ directly before List.isEmpty and IFEQ; attack
                // methods also need the list read from slot 0 and a non-empty branch that skips
                // animation, while others need it to return false.
                if (!(instruction instanceof MethodInsnNode empty) || !empty.name.equals("isEmpty")
                        || !empty.desc.equals("()Z") || !empty.owner.equals("java/util/List")
                        || !(previous(empty) instanceof MethodInsnNode getter)
                        || !(getter.name.equals("getPassengers") || getter.name.equals("m_20197_"))
                        || !getter.desc.equals("()Ljava/util/List;")
                        || !(!attack || (previous(getter) instanceof VarInsnNode self
                        && self.getOpcode() == Opcodes.ALOAD && self.var == 0))
                        || !(next(empty) instanceof JumpInsnNode jump)
                        || jump.getOpcode() != Opcodes.IFEQ
                        || !(attack ? skipsAnimation(jump) : rejects(jump.label))) continue;
                count++;
                if (mutate) {
                    // Dropping the getter leaves its receiver on the stack as the argument of
                    // unoccupiedForAttack, whose boolean then drives the same IFEQ.
                    method.instructions.remove(getter);
                    method.instructions.set(empty, new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "com/garmera/hywrecruitmentmanager/mounts/NativeCarrierCombat",
                            "unoccupiedForAttack", "(Ljava/lang/Object;)Z", false));
                }
            }
        }
        return count;
    }
}
