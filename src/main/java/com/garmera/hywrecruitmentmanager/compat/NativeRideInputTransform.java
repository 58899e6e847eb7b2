/*
 * Rewrites riding methods of a class so that PlayerMountControl can take over when it decides to.
 * contract maps a method to one of four handler names by name and exact descriptor; matches tests
 * whether any such method exists; apply prepends a guard to each. For the three rider methods,
 * ownsManualRide decides, and when it returns true the call is forwarded to the static handler of
 * the same name, with the entity passed as Object. For getMaxRidingTime, unlimitedNativeRide
 * decides, and true returns Integer.MAX_VALUE. Otherwise the original code runs.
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
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NativeRideInputTransform {
    private static final String PLAYER = "Lnet/minecraft/world/entity/player/Player;";
    private static final String VEC = "Lnet/minecraft/world/phys/Vec3;";
    private static final String CONTROL =
        "com/garmera/hywrecruitmentmanager/mounts/PlayerMountControl";

    private NativeRideInputTransform() {}

    /**
     * An empty string means the method is not a target. A non-empty value is also the name of the
     * static method called on PlayerMountControl. Methods without a body or a receiver are
     * excluded because the guard reads this.
     */
    private static String contract(MethodNode m) {
        if ((m.access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) return "";
        if ((m.name.equals("getRiddenInput") || m.name.equals("m_274312_"))
        && m.desc.equals("(" + PLAYER + VEC + ")" + VEC)) return "riddenInput";
        if ((m.name.equals("getRiddenSpeed") || m.name.equals("m_245547_"))
        && m.desc.equals("(" + PLAYER + ")F")) return "riddenSpeed";
        if ((m.name.equals("tickRidden") || m.name.equals("m_274498_"))
        && m.desc.equals("(" + PLAYER + VEC + ")V")) return "riddenFacing";
        if (m.name.equals("getMaxRidingTime") && m.desc.equals("()I")) return "ridingLimit";
        return "";
    }

    public static boolean matches(ClassNode node) {
        return node.methods.stream().anyMatch(m -> !contract(m).isEmpty());
    }

    /** Route to PlayerMountControl when the rider owns a manual ride; otherwise the native code runs. */
    public static int apply(ClassNode node) {
        int count = 0;
        for (MethodNode m : node.methods) {
            String contract = contract(m);
            if (contract.isEmpty()) continue;
            // Methods that already call either decision method are skipped, so applying twice does
            // not nest guards.
            boolean already = false;
            for (AbstractInsnNode instruction : m.instructions) {
                if (instruction instanceof MethodInsnNode c && c.owner.equals(CONTROL)
                        && (c.name.equals("ownsManualRide")
                        || c.name.equals("unlimitedNativeRide"))) {
                    already = true;
                    break;
                }
            }
            if (already) continue;
            // getMaxRidingTime has no player argument, so it uses a separate one-argument check
            // and needs only one stack slot.
            if (contract.equals("ridingLimit")) {
                LabelNode nativeLimit = new LabelNode();
                InsnList limit = new InsnList();
                limit.add(new VarInsnNode(Opcodes.ALOAD, 0));
                limit.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CONTROL,
                    "unlimitedNativeRide", "(Ljava/lang/Object;)Z", false));
                limit.add(new JumpInsnNode(Opcodes.IFEQ, nativeLimit));
                limit.add(new LdcInsnNode(Integer.MAX_VALUE));
                limit.add(new InsnNode(Opcodes.IRETURN));
                limit.add(nativeLimit);
                limit.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                m.instructions.insert(limit);
                m.maxStack = Math.max(1, m.maxStack);
                count++;
                continue;
            }
            LabelNode nativeRide = new LabelNode();
            InsnList code = new InsnList();
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new VarInsnNode(Opcodes.ALOAD, 1));
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CONTROL, "ownsManualRide",
                "(Ljava/lang/Object;Lnet/minecraft/world/entity/player/Player;)Z", false));
            code.add(new JumpInsnNode(Opcodes.IFEQ, nativeRide));
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new VarInsnNode(Opcodes.ALOAD, 1));
            // riddenSpeed takes only the player; the other two handlers also take the Vec3 held in
            // local 2.
            if (!contract.equals("riddenSpeed")) code.add(new VarInsnNode(Opcodes.ALOAD, 2));
            // Puts Object ahead of the original parameters, so the handler returns the method's
            // own type. For getRiddenSpeed, the descriptor (Player)F becomes (Object, Player)F.
            String descriptor = "(Ljava/lang/Object;" + m.desc.substring(1);
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CONTROL, contract, descriptor, false));
            // The return opcode follows the descriptor: float for speed, void for facing and a
            // reference (the Vec3) for input.
            code.add(new InsnNode(contract.equals("riddenSpeed") ? Opcodes.FRETURN
                    : contract.equals("riddenFacing") ? Opcodes.RETURN : Opcodes.ARETURN));
            code.add(nativeRide);
            // F_SAME fits because the branch target sees the same empty stack and argument-only
            // locals as method entry.
            code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            m.instructions.insert(code);
            // Three slots cover this, the player and the vector in the widest case.
            m.maxStack = Math.max(3, m.maxStack);
            count++;
        }
        return count;
    }
}
