/*
 * Lets KeepAwake veto sleep-state changes on a class and exposes the class's own sleep flag
 * through NativeSleepAccess. apply first looks for a getter with a known name whose body reads
 * exactly one candidate field, then for a boolean setter that writes that field or sets that
 * accessor through SynchedEntityData; that pair is the native sleep state. Next, each boolean
 * setter with a body that is the discovered setter or has a known sleep or awake name, and does
 * not already call KeepAwake, gets a rejects guard. Last, when a pair was found and the interface
 * is absent, it adds the interface and two hyrm$nativeSleeping bridge methods that call the pair.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NativeSleepStateTransform {
    private static final String POLICY =
            "com/garmera/hywrecruitmentmanager/unit/KeepAwake";
    private static final String ACCESS =
            "com/garmera/hywrecruitmentmanager/unit/NativeSleepAccess";
    private static final Set<String> GETTERS =
            Set.of("isSleeping", "m_5803_", "isSleep", "getSleeping", "isAsleep", "isDormant");

    private NativeSleepStateTransform() {}

    /**
     * Looser than apply: it checks names and descriptors but not access flags or bodies, so a
     * class can match and still be left unchanged.
     */
    public static boolean matches(ClassNode node) {
        return node.methods.stream().anyMatch(m -> m.desc.equals("()Z") && GETTERS.contains(m.name))
                || node.methods.stream()
                        .anyMatch(m -> m.desc.equals("(Z)V") && awakeSetter(m.name) != null);
    }

    /** Non-null for known sleep setters: the argument value that means awake. */
    private static Boolean awakeSetter(String name) {
        // Sleep-named setters mean awake when passed false, and awake-named setters mean awake
        // when passed true; for example, setSleeping(false) and setAwake(true) both request
        // waking.
        return switch (name) {
            case "setSleeping", "setSleep", "setAsleep", "setDormant" -> false;
            case "setAwaken", "setAwake", "setIsAwaken", "setIsAwake" -> true;
            default -> null;
        };
    }

    /**
     * True for methods that have code and a receiver, the only ones the injected guard can run in.
     */
    private static boolean body(MethodNode m) {
        return (m.access & (Opcodes.ACC_ABSTRACT
                        | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_STATIC))
                == 0;
    }

    /**
     * Identifies a field by owner, name and descriptor, so the same field is recognized in both
     * getter and setter; for example, owner Foo, name a and descriptor Z give Foo.a:Z.
     */
    private static String key(FieldInsnNode f) {
        return f.owner + "." + f.name + ":" + f.desc;
    }

    public static int apply(ClassNode node) {
        int changed = 0;
        MethodNode getter = null;
        MethodNode setter = null;
        for (MethodNode candidate : node.methods) {
            if (!body(candidate) || !candidate.desc.equals("()Z") || !GETTERS.contains(candidate.name)) {
                continue;
            }
            // Collects the static EntityDataAccessor constants and the boolean instance fields
            // that the getter reads.
            Set<String> fields = new HashSet<>();
            for (AbstractInsnNode instruction : candidate.instructions) {
                if (instruction instanceof FieldInsnNode f
                        && ((f.getOpcode() == Opcodes.GETSTATIC
                                        && f.desc.contains("EntityDataAccessor"))
                                || (f.getOpcode() == Opcodes.GETFIELD && f.desc.equals("Z")))) {
                    fields.add(key(f));
                }
            }
            // Exactly one candidate is required; a getter that reads none, or two such fields, is
            // ambiguous and skipped.
            if (fields.size() != 1) {
                continue;
            }
            for (MethodNode m : node.methods) {
                if (!body(m) || !m.desc.equals("(Z)V")) {
                    continue;
                }
                // ownBoolean means the setter stores into the getter's field; synced means it
                // loads the getter's accessor constant; write means it calls
                // SynchedEntityData.set, under either name, with an accessor and a value. The
                // accessor case needs both synced and write.
                boolean ownBoolean = false;
                boolean synced = false;
                boolean write = false;
                for (AbstractInsnNode instruction : m.instructions) {
                    if (instruction instanceof FieldInsnNode f && fields.contains(key(f))) {
                        ownBoolean |= f.getOpcode() == Opcodes.PUTFIELD;
                        synced |= f.getOpcode() == Opcodes.GETSTATIC
                                && f.desc.contains("EntityDataAccessor");
                    }
                    if (instruction instanceof MethodInsnNode c
                            && c.owner.equals("net/minecraft/network/syncher/SynchedEntityData")
                            && (c.name.equals("set") || c.name.equals("m_135381_"))
                            && c.desc.equals(
                                    "(Lnet/minecraft/network/syncher/EntityDataAccessor;"
                                            + "Ljava/lang/Object;)V")) {
                        write = true;
                    }
                }
                // The first matching setter wins, and the outer loop stops once a pair is found,
                // so later getters are not examined.
                if (ownBoolean || (synced && write)) {
                    getter = candidate;
                    setter = m;
                    break;
                }
            }
            if (setter != null) {
                break;
            }
        }
        for (MethodNode m : node.methods) {
            if (!body(m) || !m.desc.equals("(Z)V")) continue;
            // The discovered setter is treated like a sleep-named one, where false means awake.
            // Any other method is guarded only when its name is known.
            Boolean desired = m == setter ? Boolean.FALSE : awakeSetter(m.name);
            if (desired == null) continue;
            boolean guarded = false;
            for (AbstractInsnNode instruction : m.instructions) {
                // Any call to KeepAwake counts as an existing guard, which makes the pass
                // repeatable on the same class.
                if (instruction instanceof MethodInsnNode c && c.owner.equals(POLICY)) {
                    guarded = true;
                    break;
                }
            }
            if (guarded) continue;
            LabelNode allowed = new LabelNode();
            InsnList code = new InsnList();
            // rejects receives this, the requested value and the value that means awake; for
            // example, setAwake(false) passes false, then true. A true answer returns before the
            // original body runs.
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new VarInsnNode(Opcodes.ILOAD, 1));
            code.add(new InsnNode(desired ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
            code.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    POLICY,
                    "rejects",
                    "(Lnet/minecraft/world/entity/Entity;ZZ)Z",
                    false));
            code.add(new JumpInsnNode(Opcodes.IFEQ, allowed));
            code.add(new InsnNode(Opcodes.RETURN));
            code.add(allowed);
            // The branch target has the same frame as method entry, so F_SAME is valid.
            code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            m.instructions.insert(code);
            // Three stack slots for the three pushed arguments; maxLocals already covers this and
            // the boolean.
            m.maxStack = Math.max(m.maxStack, 3);
            changed++;
        }

        // Adding the interface only when it is absent keeps the bridge methods from being
        // duplicated if apply runs again.
        if (getter != null && setter != null && !node.interfaces.contains(ACCESS)) {
            node.interfaces.add(ACCESS);
            MethodNode read = new MethodNode(
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "hyrm$nativeSleeping", "()Z", null, null);
            read.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // Private methods are called with INVOKESPECIAL and others with INVOKEVIRTUAL, so
            // overrides in subclasses are honored.
            read.instructions.add(new MethodInsnNode(
                    (getter.access & Opcodes.ACC_PRIVATE) != 0
                            ? Opcodes.INVOKESPECIAL
                            : Opcodes.INVOKEVIRTUAL,
                    node.name,
                    getter.name,
                    getter.desc,
                    false));
            read.instructions.add(new InsnNode(Opcodes.IRETURN));
            // One slot for this, later replaced by the boolean result.
            read.maxStack = 1;
            read.maxLocals = 1;
            node.methods.add(read);
            // This bridge forwards its argument to the discovered setter. That setter already
            // carries the KeepAwake guard from the loop above, so writes through the interface are
            // checked too.
            MethodNode write = new MethodNode(
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "hyrm$nativeSleeping", "(Z)V", null, null);
            write.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            write.instructions.add(new VarInsnNode(Opcodes.ILOAD, 1));
            write.instructions.add(new MethodInsnNode(
                    (setter.access & Opcodes.ACC_PRIVATE) != 0
                            ? Opcodes.INVOKESPECIAL
                            : Opcodes.INVOKEVIRTUAL,
                    node.name,
                    setter.name,
                    setter.desc,
                    false));
            write.instructions.add(new InsnNode(Opcodes.RETURN));
            write.maxStack = 2;
            write.maxLocals = 2;
            node.methods.add(write);
            // The interface and both bridges count as one change.
            changed++;
        }
        return changed;
    }
}
