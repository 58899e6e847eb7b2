/*
 * Injects a call to ManagedDiplomacy.livingProjectileHit at the start of instance methods that
 * take one EntityHitResult and return void. The result of that call replaces the hit before the
 * method's own code reads it. A method qualifies only when its body both tests instanceof
 * LivingEntity and calls a hurt method taking a DamageSource and a float. It is skipped when it
 * already calls livingProjectileHit. apply returns how many methods it changed.
 */
package com.garmera.hywrecruitmentmanager.compat;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NativeProjectileHitTransform {
    private NativeProjectileHitTransform() {}

    public static int apply(ClassNode node) {
        int changed = 0;
        for (MethodNode method : node.methods) {
            if ((method.access & Opcodes.ACC_STATIC) != 0
                    || !method.desc.equals("(Lnet/minecraft/world/phys/EntityHitResult;)V"))
                continue;
            // All three flags are gathered in one pass over the whole body, so their order in the
            // code does not matter.
            boolean checksLiving = false;
            boolean applies = false;
            boolean guarded = false;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof TypeInsnNode type
                        && type.getOpcode() == Opcodes.INSTANCEOF
                        && type.desc.equals("net/minecraft/world/entity/LivingEntity")) {
                    checksLiving = true;
                }
                if (instruction instanceof MethodInsnNode call) {
                    // Either name with the damage descriptor counts, whatever the owner class.
                    if ((call.name.equals("hurt") || call.name.equals("m_6469_"))
                            && call.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z")) {
                        applies = true;
                    }
                    if (call.name.equals("livingProjectileHit")
                            && call.owner.equals(
                                    "com/garmera/hywrecruitmentmanager/combat/ManagedDiplomacy")) {
                        guarded = true;
                    }
                }
            }
            if (!checksLiving || !applies || guarded) continue;

            InsnList code = new InsnList();
            // Pushes this and the incoming hit, then stores the returned result back into local 1,
            // so every later read of the parameter in the original body sees the replacement.
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new VarInsnNode(Opcodes.ALOAD, 1));
            code.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/garmera/hywrecruitmentmanager/combat/ManagedDiplomacy",
                    "livingProjectileHit",
                    "(Lnet/minecraft/world/entity/Entity;"
                            + "Lnet/minecraft/world/phys/EntityHitResult;)"
                            + "Lnet/minecraft/world/phys/EntityHitResult;",
                    false));
            code.add(new VarInsnNode(Opcodes.ASTORE, 1));
            // Inserted before the first instruction; no branch or label is added, so no stack-map
            // frame is needed.
            method.instructions.insert(code);
            // Two slots for the two arguments; maxLocals already covers this and the parameter.
            method.maxStack = Math.max(2, method.maxStack);
            changed++;
        }
        return changed;
    }
}
