/*
 * Rewrites each static, boolean-returning isFriendlyTo* or isAlliedTo* call that takes one Entity,
 * LivingEntity or Mob, so its result is passed through ManagedDiplomacy.candidateAlliance with the
 * candidate and an actor. Only concrete methods that are not constructors or static initializers
 * are scanned. matches reports whether any such call still lacks the bridge, and apply inserts it.
 * Both use predicate to pick calls and alreadyBridged to skip ones already rewritten, so a second
 * apply changes nothing. The actor is this in instance methods, an entity parameter picked by
 * staticActorArgument in static methods, or null.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Injects the candidate-actor bridge after static single-entity alliance predicate calls. */
public final class NativeCandidateAllianceTransform {

    /**
     * Calls owned by this class are never treated as predicates, so the bridge and any other
     * diplomacy helper are not wrapped.
     */
    private static final String DIPLOMACY = "com/garmera/hywrecruitmentmanager/combat/ManagedDiplomacy";
    private static final String BRIDGE = "candidateAlliance";
    private static final String BRIDGE_DESC =
            "(ZLnet/minecraft/world/entity/Entity;Ljava/lang/Object;)Z";
    /**
     * Matched by exact internal name, so a parameter typed as any other class, even a subclass,
     * does not count as an entity.
     */
    private static final Set<String> ENTITY_TYPES = Set.of(
            "net/minecraft/world/entity/Entity",
            "net/minecraft/world/entity/LivingEntity",
            "net/minecraft/world/entity/Mob");

    private NativeCandidateAllianceTransform() { }

    /**
     * The sort check rejects primitives and arrays before the name lookup.
     */
    private static boolean entity(Type type) {
        return type.getSort() == Type.OBJECT && ENTITY_TYPES.contains(type.getInternalName());
    }

    private static boolean predicate(MethodInsnNode call) {
        if (call.getOpcode() != Opcodes.INVOKESTATIC || call.owner.equals(DIPLOMACY)
                || !(call.name.startsWith("isFriendlyTo") || call.name.startsWith("isAlliedTo"))) {
            return false;
        }
        Type[] arguments = Type.getArgumentTypes(call.desc);
        return Type.getReturnType(call.desc).equals(Type.BOOLEAN_TYPE)
                && arguments.length == 1 && entity(arguments[0]);
    }

    /**
     * Abstract and native methods have no instructions, and constructors and static initializers
     * have names starting with '<'.
     */
    private static boolean runtimeMethod(MethodNode method) {
        return (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0 && !method.name.startsWith("<");
    }

    public static boolean matches(ClassNode node) {
        for (MethodNode method : node.methods) {
            if (!runtimeMethod(method)) continue;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call
                        && predicate(call) && !alreadyBridged(call)) return true;
            }
        }
        return false;
    }

    public static int apply(ClassNode node) {
        int changed = 0;
        for (MethodNode method : node.methods) {
            if (!runtimeMethod(method)) continue;
            // Iterates over an array snapshot because instructions are inserted around the current
            // call during the loop.
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (!(instruction instanceof MethodInsnNode call)
                        || !predicate(call) || alreadyBridged(call)) continue;

                // Must run before the DUP is inserted, since it inspects the instruction directly
                // preceding the call.
                int actor = staticActorArgument(method, call);
                // Keep a copy of the candidate so the bridge receives (result, candidate, actor).
                method.instructions.insertBefore(call, new InsnNode(Opcodes.DUP));
                InsnList code = new InsnList();
                // DUP before the call leaves [candidate, result] after it; SWAP makes this
                // [result, candidate], the bridge's first two arguments.
                code.add(new InsnNode(Opcodes.SWAP));
                // In instance methods the receiver in slot 0 is the actor; staticActorArgument
                // returns -1 for these anyway.
                if ((method.access & Opcodes.ACC_STATIC) == 0) {
                    code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                } else if (actor >= 0) {
                    code.add(new VarInsnNode(Opcodes.ALOAD, actor));
                } else {
                    code.add(new InsnNode(Opcodes.ACONST_NULL));
                }
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, DIPLOMACY, BRIDGE,
                        BRIDGE_DESC, false));
                method.instructions.insert(call, code);
                // Raised for each wrapped site: the DUP copy and the actor add two slots above the
                // call's own needs, and the bridge call alone needs three.
                method.maxStack = Math.max(3, method.maxStack + 2);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Returns -1 unless the candidate is pushed by an ALOAD right before the call and that slot is
     * an entity-typed parameter; then the last other entity parameter is the actor. Example:
     * static f(Mob a, double d, Entity b) calling isAlliedTo(b) gives slots a=0, d=1..2, b=3, so
     * candidate 3 yields actor 0.
     */
    private static int staticActorArgument(MethodNode method, MethodInsnNode call) {
        if ((method.access & Opcodes.ACC_STATIC) == 0) return -1;
        AbstractInsnNode input = executableBefore(call);
        if (!(input instanceof VarInsnNode load) || load.getOpcode() != Opcodes.ALOAD) return -1;

        int candidate = load.var;
        int local = 0;
        int actor = -1;
        boolean candidateArgument = false;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            if (entity(argument) && local == candidate) candidateArgument = true;
            if (entity(argument) && local != candidate) actor = local;
            // Slots start at 0 because only static methods get here, and long and double take two.
            local += argument.getSize();
        }
        return candidateArgument ? actor : -1;
    }

    /**
     * Recognises the sequence apply inserts after a call (SWAP, then ALOAD or ACONST_NULL, then
     * the bridge), ignoring labels, line numbers and frames between them.
     */
    private static boolean alreadyBridged(MethodInsnNode call) {
        AbstractInsnNode next = executableAfter(call);
        if (next == null || next.getOpcode() != Opcodes.SWAP) return false;
        next = executableAfter(next);
        if (next == null
                || (next.getOpcode() != Opcodes.ALOAD && next.getOpcode() != Opcodes.ACONST_NULL)) return false;
        next = executableAfter(next);
        return next instanceof MethodInsnNode bridge
                && bridge.getOpcode() == Opcodes.INVOKESTATIC
                && bridge.owner.equals(DIPLOMACY) && bridge.name.equals(BRIDGE)
                && bridge.desc.equals(BRIDGE_DESC);
    }

    /**
     * Label, line-number and frame nodes report opcode -1, so this yields the next real
     * instruction, or null at the end.
     */
    private static AbstractInsnNode executableAfter(AbstractInsnNode instruction) {
        do { instruction = instruction.getNext(); }
        while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    private static AbstractInsnNode executableBefore(AbstractInsnNode instruction) {
        do { instruction = instruction.getPrevious(); }
        while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }
}
