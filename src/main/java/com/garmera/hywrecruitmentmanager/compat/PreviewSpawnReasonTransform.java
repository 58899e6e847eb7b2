/*
 * Wraps each ARETURN in every non-static, concrete, no-argument method returning MobSpawnType, so
 * the returned value first passes through PreviewSpawnProvenance.resolve together with the
 * receiver. Methods that already call resolve are skipped, so a second apply adds nothing, and the
 * result counts changed methods rather than wrapped returns.
 */
package com.garmera.hywrecruitmentmanager.compat;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Routes every spawn reason returned by instance getters through PreviewSpawnProvenance. */
public final class PreviewSpawnReasonTransform {
    private static final String REASON = "Lnet/minecraft/world/entity/MobSpawnType;";
    private static final String BRIDGE = "com/garmera/hywrecruitmentmanager/mage/PreviewSpawnProvenance";

    private PreviewSpawnReasonTransform() {
    }

    public static int apply(ClassNode klass) {
        int changed = 0;
        for (MethodNode method : klass.methods) {
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0
                    || !method.desc.equals("()" + REASON)) {
                continue;
            }
            // Any existing call to resolve marks the method as already transformed.
            boolean already = false;
            for (AbstractInsnNode node : method.instructions) {
                if (node instanceof MethodInsnNode call
                        && call.owner.equals(BRIDGE)
                        && call.name.equals("resolve")) {
                    already = true;
                    break;
                }
            }
            if (already) continue;
            boolean wrappedAny = false;
            for (AbstractInsnNode node : method.instructions.toArray()) {
                if (node.getOpcode() != Opcodes.ARETURN) continue;
                InsnList wrapper = new InsnList();
                // The returned reason is already on the stack; pushing this adds one slot, and
                // resolve's (MobSpawnType, Entity) signature consumes both and leaves the reason
                // to be returned.
                wrapper.add(new VarInsnNode(Opcodes.ALOAD, 0));
                wrapper.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "resolve",
                        "(" + REASON + "Lnet/minecraft/world/entity/Entity;)" + REASON, false));
                method.instructions.insertBefore(node, wrapper);
                wrappedAny = true;
            }
            if (wrappedAny) {
                // One increment covers every site, because each wrapper sits directly before its
                // own return.
                method.maxStack++;
                changed++;
            }
        }
        return changed;
    }
}
