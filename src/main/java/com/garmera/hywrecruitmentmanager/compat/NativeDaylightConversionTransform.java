/*
 * Finds instance methods that branch on Level.isDay() and whose daytime branch both removes the
 * entity itself as KILLED and creates another entity accepted by nativeEntity. In each such method
 * it lets UnitBehaviorRules decide that branch. The helper nativeDayReplacementAllowed receives
 * the isDay result and this, and its boolean replaces the original one before the IFEQ. The
 * daytime branch therefore runs only when the helper returns true. The count of guarded call sites
 * is returned.
 */
package com.garmera.hywrecruitmentmanager.compat;

import static org.objectweb.asm.Opcodes.*;

import java.util.function.Predicate;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Guards the isDay check of native daylight conversions that kill the entity and create a replacement. */
public final class NativeDaylightConversionTransform {
    private static final String GUARD = "com/garmera/hywrecruitmentmanager/unit/UnitBehaviorRules";
    private NativeDaylightConversionTransform() {}

    public static int guardReplacements(ClassNode node, Predicate<String> nativeEntity) {
        int replacements = 0;
        for (MethodNode method : node.methods) {
            if ((method.access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0) continue;
            // toArray takes a snapshot because guards are inserted while iterating.
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (!(instruction instanceof MethodInsnNode isDay) || !isDay.desc.equals("()Z")
                        || !(isDay.name.equals("isDay") || isDay.name.equals("m_46461_"))
                        || !isDay.owner.equals("net/minecraft/world/level/Level")) continue;
                // The helpers after and before skip labels, line numbers and frames (negative
                // opcodes), so only real instructions are compared.
                AbstractInsnNode jump = after(isDay);
                // IFEQ jumps when isDay is false, so the fall-through is the daytime branch and
                // the jump target starts the night path.
                if (!(jump instanceof JumpInsnNode day) || day.getOpcode() != IFEQ) continue;

                boolean killsSelf = false, constructsHostile = false, reachesNight = false;
                // Scans the fall-through up to the IFEQ target. If the target never appears, as
                // with a backward jump, reachesNight stays false and the site is skipped.
                for (AbstractInsnNode current = day.getNext(); current != null; current = current.getNext()) {
                    if (current == day.label) { reachesNight = true; break; }
                    if (current instanceof MethodInsnNode call) {
                        if ((call.name.equals("remove") || call.name.equals("m_142687_")) && call.desc.equals("(Lnet/minecraft/world/entity/Entity$RemovalReason;)V")) {
                            // Only the shape this.remove(RemovalReason.KILLED) counts: the two
                            // real instructions before the call must be GETSTATIC KILLED and ALOAD
                            // 0.
                            AbstractInsnNode reason = before(call), receiver = reason == null ? null : before(reason);
                            killsSelf |= reason instanceof FieldInsnNode field && field.getOpcode() == GETSTATIC
                                    && field.owner.equals("net/minecraft/world/entity/Entity$RemovalReason") && field.name.equals("KILLED")
                                    && receiver instanceof VarInsnNode self && self.getOpcode() == ALOAD && self.var == 0;
                        }
                        Type result = Type.getReturnType(call.desc);
                        // A static factory counts when it returns an accepted entity type other
                        // than this class and takes exactly one entity argument loaded directly
                        // from slot 0.
                        if (call.getOpcode() == INVOKESTATIC && result.getSort() == Type.OBJECT
                                && !result.getInternalName().equals(node.name) && nativeEntity.test(result.getInternalName())) {
                            Type[] arguments = Type.getArgumentTypes(call.desc);
                            AbstractInsnNode first = before(call);
                            constructsHostile |= arguments.length == 1 && arguments[0].getSort() == Type.OBJECT
                                    && nativeEntity.test(arguments[0].getInternalName()) && first instanceof VarInsnNode self
                                    && self.getOpcode() == ALOAD && self.var == 0;
                        }
                    }
                    // A NEW of any accepted entity type other than this class also counts.
                    if (current instanceof TypeInsnNode allocation && allocation.getOpcode() == NEW
                            && !allocation.desc.equals(node.name) && nativeEntity.test(allocation.desc)) constructsHostile = true;
                }
                if (!reachesNight || !killsSelf || !constructsHostile) continue;

                InsnList guard = new InsnList();
                guard.add(new VarInsnNode(ALOAD, 0));
                guard.add(new MethodInsnNode(INVOKESTATIC, GUARD, "nativeDayReplacementAllowed", "(ZLnet/minecraft/world/entity/Entity;)Z", false));
                // The guard sits right after isDay, so the stack holds the boolean and this when
                // the helper runs, and its result feeds the existing IFEQ.
                method.instructions.insert(isDay, guard);
                // The extra reference on top of the boolean can raise the stack peak by one.
                method.maxStack++;
                replacements++;
            }
        }
        return replacements;
    }

    private static AbstractInsnNode after(AbstractInsnNode node) {
        do node = node.getNext(); while (node != null && node.getOpcode() < 0);
        return node;
    }

    private static AbstractInsnNode before(AbstractInsnNode node) {
        do node = node.getPrevious(); while (node != null && node.getOpcode() < 0);
        return node;
    }
}
