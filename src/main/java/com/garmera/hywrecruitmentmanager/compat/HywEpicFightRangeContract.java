/*
 * Edits the bytecode of HYW's EpicFightIntegration class with ASM before it loads, and returns how
 * many call sites it rewrote. adapt checks supported first, which requires a concrete static
 * findField helper and a static ensureAttackRangeReflectionInitialized that contains both a
 * "goalSelector" literal and a findField call. Only then does it change findField(Mob.class,
 * "goalSelector") to pass "f_21345_" to Forge's reflection helper in net.minecraftforge.fml.util.
 * adaptPatchLookup runs in every case. It reroutes Class.getMethod calls inside
 * initializeEntityPatchReflection to NativeEntityPatchLookup.lookup. Any other class yields 0 and
 * is left unchanged.
 */
package com.garmera.hywrecruitmentmanager.compat;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites HYW's EpicFight reflection lookups so they resolve against the
 * obfuscated runtime names.
 */
public final class HywEpicFightRangeContract {
    /**
     * This is an internal name with slashes, compared against ClassNode.name. All three entry
     * points return early for any other class.
     */
    private static final String OWNER =
            "ydmsama/hundred_years_war/main/utils/EpicFightIntegration";
    /**
     * This is the descriptor of a static findField(Class, String) that returns a Field. The
     * rewritten call keeps it, so the new owner must offer a static method of exactly this shape.
     */
    private static final String FIELD_LOOKUP =
            "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;";

    private HywEpicFightRangeContract() {
    }

    public static int adapt(ClassNode type) {
        if (type == null || !OWNER.equals(type.name)) {
            return 0;
        }
        int changed = 0;
        // When the class no longer has the expected shape, the goalSelector rewrite is skipped
        // entirely, but the patch-lookup rewrite below still runs.
        if (supported(type)) {
            for (MethodNode method : type.methods) {
                if (!method.name.equals("ensureAttackRangeReflectionInitialized")
                        || !method.desc.equals("()V")) {
                    continue;
                }
                for (AbstractInsnNode node : method.instructions) {
                    if (!(node instanceof MethodInsnNode call)
                            || call.getOpcode() != Opcodes.INVOKESTATIC
                            || !call.owner.equals(OWNER)
                            || !call.name.equals("findField")
                            || !call.desc.equals(FIELD_LOOKUP)) {
                        continue;
                    }
                    // The two constants pushed just before the call are walked backwards. The
                    // nearest is the field name and the one before it is the class constant.
                    AbstractInsnNode name = previous(call);
                    AbstractInsnNode owner = previous(name);
                    if (name instanceof LdcInsnNode literal
                            && "goalSelector".equals(literal.cst)
                            && owner instanceof LdcInsnNode entity
                            && Type.getType("Lnet/minecraft/world/entity/Mob;")
                            .equals(entity.cst)) {
                        // Only this exact Mob/"goalSelector" pair is changed, and other findField
                        // calls keep their target. The instruction nodes are edited in place, and
                        // the descriptor and stack layout stay the same.
                        literal.cst = "f_21345_";
                        call.owner = "net/minecraftforge/fml/util/ObfuscationReflectionHelper";
                        changed++;
                    }
                }
            }
        }
        // The patch-lookup count is added whether or not supported passed, so the total may come
        // only from that rewrite.
        return changed + adaptPatchLookup(type);
    }

    /**
     * Redirects Class.getMethod calls in HYW's static entity patch reflection
     * initializer to NativeEntityPatchLookup.
     */
    public static int adaptPatchLookup(ClassNode type) {
        if (type == null || !OWNER.equals(type.name)) {
            return 0;
        }
        int changed = 0;
        for (MethodNode method : type.methods) {
            if (!method.name.equals("initializeEntityPatchReflection")
                    || !method.desc.equals("()V")
                    || (method.access & Opcodes.ACC_STATIC) == 0) {
                continue;
            }
            // The first pass acts as a guard: a method that holds no "getEntityPatch" literal
            // anywhere is skipped.
            boolean intended = false;
            for (AbstractInsnNode node : method.instructions) {
                if (node instanceof LdcInsnNode name
                        && "getEntityPatch".equals(name.cst)) {
                    intended = true;
                }
            }
            if (!intended) {
                continue;
            }
            // Every matching Class.getMethod call in that method is redirected, not only the one
            // for getEntityPatch. The receiver already on the stack becomes the first argument.
            // For example, cls.getMethod("getEntityPatch", types) turns into
            // NativeEntityPatchLookup.lookup(cls, "getEntityPatch", types) with no stack change.
            for (AbstractInsnNode node : method.instructions) {
                if (!(node instanceof MethodInsnNode call)
                        || call.getOpcode() != Opcodes.INVOKEVIRTUAL
                        || !call.owner.equals("java/lang/Class")
                        || !call.name.equals("getMethod")
                        || !call.desc.equals(
                        "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;")) {
                    continue;
                }
                call.setOpcode(Opcodes.INVOKESTATIC);
                call.owner =
                        "com/garmera/hywrecruitmentmanager/compat/NativeEntityPatchLookup";
                call.name = "lookup";
                call.desc =
                        "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";
                // The new target is a static method on a class, not an interface.
                call.itf = false;
                changed++;
            }
        }
        return changed;
    }

    /**
     * Labels, line numbers and frames report an opcode below zero and are skipped, so only real
     * stack-pushing instructions are returned. Returns null when nothing real comes before the
     * instruction.
     */
    private static AbstractInsnNode previous(AbstractInsnNode instruction) {
        if (instruction == null) {
            return null;
        }
        do {
            instruction = instruction.getPrevious();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    public static boolean supported(ClassNode type) {
        if (type == null || !OWNER.equals(type.name)) {
            return false;
        }
        // The helper must be static and have a body, because the calls being matched are
        // INVOKESTATIC to it.
        boolean helper = type.methods.stream().anyMatch(m ->
                m.name.equals("findField") && m.desc.equals(FIELD_LOOKUP)
                        && (m.access & Opcodes.ACC_STATIC) != 0
                        && (m.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) == 0);
        if (!helper) {
            return false;
        }
        // The verdict comes from the static ()V ensureAttackRangeReflectionInitialized method. A
        // class without one is unsupported.
        for (MethodNode method : type.methods) {
            if (!method.name.equals("ensureAttackRangeReflectionInitialized")
                    || !method.desc.equals("()V")
                    || (method.access & Opcodes.ACC_STATIC) == 0) {
                continue;
            }
            boolean goalName = false;
            boolean lookup = false;
            for (AbstractInsnNode node : method.instructions) {
                if (node instanceof LdcInsnNode literal
                        && "goalSelector".equals(literal.cst)) {
                    goalName = true;
                }
                if (node instanceof MethodInsnNode call
                        && call.getOpcode() == Opcodes.INVOKESTATIC
                        && call.owner.equals(OWNER)
                        && call.name.equals("findField")
                        && call.desc.equals(FIELD_LOOKUP)) {
                    lookup = true;
                }
            }
            // The literal and the call only need to appear somewhere in the method. Whether they
            // are adjacent is checked later in adapt.
            return goalName && lookup;
        }
        return false;
    }
}
