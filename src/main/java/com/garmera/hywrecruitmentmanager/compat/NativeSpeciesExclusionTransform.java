/*
 * Rewrites a class's bytecode so that species checks leading to a refusal are decided by calls
 * into ManagedDiplomacy instead of by the host code's own test. process visits every concrete
 * method that is not a constructor or static initializer, in two passes. The first pass finds
 * conditional jumps whose true outcome returns false, skips a hurt call or clears a target, and
 * replaces the instanceof or EntityType tag test feeding them. The second pass finds reference
 * comparisons of two getType or getClass results that guard a similar outcome. The helpers only
 * read the instruction list; process alone edits it, and only when write is set, so matches and
 * apply share one detection path and report the same count.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.util.IdentityHashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

public final class NativeSpeciesExclusionTransform {
    /**
     * Owner of the static guard methods that every rewrite calls; each guard takes the values the
     * replaced test consumed, plus, for the instanceof and tag guards, the object pushed by
     * context.
     */
    private static final String DIPLOMACY = "com/garmera/hywrecruitmentmanager/combat/ManagedDiplomacy";
    private static final String ENTITY = "net/minecraft/world/entity/Entity";

    private NativeSpeciesExclusionTransform() {
    }

    /** Checks without mutating the class. */
    public static boolean matches(ClassNode klass) {
        // A positive count means apply would rewrite at least one site.
        return process(klass, false) > 0;
    }

    public static int apply(ClassNode klass) {
        // Returns the number of sites rewritten. Rewritten sites no longer match on a later run,
        // because their tests have been replaced by calls to the guard methods.
        return process(klass, true);
    }

    private static int process(ClassNode klass, boolean write) {
        int changed = 0;
        for (MethodNode method : klass.methods) {
            // Abstract and native methods have no instructions to scan, and names starting with
            // '<' are constructors and static initializers, which are left alone.
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                    || method.name.startsWith("<")) {
                continue;
            }
            // Stack sources are computed once, before any edit, and keyed by node identity, so the
            // map still names the right getter and tag nodes after earlier sites in the same
            // method have been rewritten.
            Map<MethodInsnNode, MethodInsnNode> tagTypes = tagReceivers(klass.name, method);
            // Iterating a snapshot array lets the loop insert and remove nodes without disturbing
            // the walk.
            for (AbstractInsnNode node : method.instructions.toArray()) {
                if (!(node instanceof JumpInsnNode gate) || !negativeGate(gate)) continue;
                // previous skips labels, line numbers and frames, so op is the real instruction
                // that produced the value the jump tests.
                AbstractInsnNode op = previous(gate);
                // Only instanceof checks against types outside the game and the JDK count as
                // species checks; vanilla and java types keep their own test.
                if (op instanceof TypeInsnNode guard
                        && guard.getOpcode() == Opcodes.INSTANCEOF
                        && !guard.desc.startsWith("net/minecraft/")
                        && !guard.desc.startsWith("java/")) {
                    changed++;
                    if (write) {
                        InsnList replacement = new InsnList();
                        // instanceof consumes the object and leaves an int. The replacement keeps
                        // that object and adds the class constant and the context, and the guard's
                        // (Object, Class, Object)Z signature consumes all three and also leaves an
                        // int, so the jump still tests a boolean.
                        replacement.add(new LdcInsnNode(Type.getObjectType(guard.desc)));
                        context(replacement, method);
                        replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, DIPLOMACY,
                                "damageSpeciesGuard",
                                "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/Object;)Z", false));
                        method.instructions.insertBefore(guard, replacement);
                        method.instructions.remove(guard);
                        // The class constant and the context sit above the tested object at the
                        // call, two slots more than instanceof needed.
                        method.maxStack += 2;
                    }
                } else if (op instanceof MethodInsnNode tag
                        && tag.owner.equals("net/minecraft/world/entity/EntityType")
                        && (tag.name.equals("is") || tag.name.equals("m_204039_"))
                        && tag.desc.equals("(Lnet/minecraft/tags/TagKey;)Z")) {
                    // Only tag tests whose receiver came straight from a single getType call are
                    // in the map; a miss means the receiver has several sources or a frame lies
                    // between getter and test.
                    MethodInsnNode receiver = tagTypes.get(tag);
                    if (receiver != null) {
                        changed++;
                        if (write) {
                            // Deleting the getType call leaves the entity itself under the TagKey,
                            // which is why speciesTagGuard takes an Entity where EntityType.is
                            // took its EntityType receiver.
                            method.instructions.remove(receiver);
                            InsnList replacement = new InsnList();
                            context(replacement, method);
                            method.instructions.insertBefore(tag, replacement);
                            // set swaps the tag call in place, so the jump that follows now tests
                            // the guard's boolean.
                            method.instructions.set(tag, new MethodInsnNode(Opcodes.INVOKESTATIC, DIPLOMACY,
                                    "speciesTagGuard",
                                    "(Lnet/minecraft/world/entity/Entity;"
                                            + "Lnet/minecraft/tags/TagKey;Ljava/lang/Object;)Z",
                                    false));
                            // Only the context is added above the entity and the key, one slot
                            // more than before.
                            method.maxStack += 1;
                        }
                    }
                }
            }

            // The second pass takes a fresh snapshot because the first may have inserted or
            // removed nodes.
            for (AbstractInsnNode node : method.instructions.toArray()) {
                if (!(node instanceof JumpInsnNode compare)
                        || (compare.getOpcode() != Opcodes.IF_ACMPEQ
                        && compare.getOpcode() != Opcodes.IF_ACMPNE)
                        || !negativeEquality(compare)) {
                    continue;
                }
                AbstractInsnNode type = previous(compare);
                // The operand pushed last must come from getType or getClass; the other operand is
                // searched for next.
                if (!(type instanceof MethodInsnNode second) || !identityGetter(second)) continue;
                MethodInsnNode first = identityBefore(second);
                // Matching descriptors ensure both calls are getType or both are getClass, never
                // one of each.
                if (first != null && first.desc.equals(second.desc)) {
                    changed++;
                    if (write) {
                        // Removing both getters leaves the two original objects on the stack, for
                        // example [mob, other] instead of [mob.getType(), other.getType()], and
                        // the guard turns them into one int; the stack never grows, so maxStack is
                        // left as is.
                        boolean entityType = second.desc.endsWith("EntityType;");
                        method.instructions.remove(first);
                        method.instructions.remove(second);
                        method.instructions.insertBefore(compare, new MethodInsnNode(
                                Opcodes.INVOKESTATIC, DIPLOMACY,
                                entityType ? "sameEntityTypeGuard" : "sameEntityClassGuard",
                                "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
                        // IF_ACMPEQ becomes IFNE and IF_ACMPNE becomes IFEQ, so the branch taken
                        // on a true guard result is the one taken before on equal references.
                        compare.setOpcode(compare.getOpcode() == Opcodes.IF_ACMPEQ
                                ? Opcodes.IFNE : Opcodes.IFEQ);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Steps back over pseudo-instructions, which all report opcode -1, to the nearest real
     * instruction, or returns null at the start of the list.
     */
    private static AbstractInsnNode previous(AbstractInsnNode node) {
        do node = node.getPrevious();
        while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * Forward counterpart of previous, returning null at the end of the list.
     */
    private static AbstractInsnNode next(AbstractInsnNode node) {
        do node = node.getNext();
        while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * True when the first real instruction at or after start is ICONST_0 followed by IRETURN, the
     * bytecode of return false in a boolean method; a null start yields false.
     */
    private static boolean falseReturn(AbstractInsnNode start) {
        AbstractInsnNode constant = start;
        while (constant != null && constant.getOpcode() < 0) constant = constant.getNext();
        return constant != null
                && constant.getOpcode() == Opcodes.ICONST_0
                && next(constant) != null
                && next(constant).getOpcode() == Opcodes.IRETURN;
    }

    /**
     * Matches a hurt call under either name with the DamageSource and float descriptor, whatever
     * its owner.
     */
    private static boolean damaging(MethodInsnNode call) {
        return (call.name.equals("hurt") || call.name.equals("m_6469_"))
                && call.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z");
    }

    /**
     * Matches setTarget only when its argument is a literal null pushed directly before the call,
     * so setTarget(someMob) is not a match.
     */
    private static boolean clearTarget(MethodInsnNode call) {
        return (call.name.equals("setTarget") || call.name.equals("m_6710_"))
                && call.desc.equals("(Lnet/minecraft/world/entity/LivingEntity;)V")
                && previous(call) != null
                && previous(call).getOpcode() == Opcodes.ACONST_NULL;
    }

    /**
     * The scanned span is the code that runs only when the jump is not taken; it is searched for a
     * hurt call when damage is true, otherwise for a setTarget(null) call.
     */
    private static boolean between(JumpInsnNode gate, boolean damage) {
        boolean forward = false;
        for (AbstractInsnNode n = gate.getNext(); n != null; n = n.getNext()) {
            if (n == gate.label) {
                forward = true;
                break;
            }
        }
        // A backward jump's label is never reached by the first loop; without this check the
        // second scan would run to the end of the method.
        if (!forward) return false;
        for (AbstractInsnNode n = gate.getNext(); n != null && n != gate.label; n = n.getNext()) {
            if (n instanceof MethodInsnNode method
                    && (damage ? damaging(method) : clearTarget(method))) return true;
        }
        return false;
    }

    /**
     * In each accepted shape a true test leads to refusal. IFNE jumps on true, so its target
     * returns false or the jump skips a hurt call. IFEQ falls through on true, so the next
     * instruction returns false or the fall-through path clears the target. Example: if (x
     * instanceof Ally) return false; compiles to IFEQ over ICONST_0, IRETURN and is accepted.
     */
    private static boolean negativeGate(JumpInsnNode gate) {
        return gate.getOpcode() == Opcodes.IFNE
                && (falseReturn(gate.label) || between(gate, true))
                || gate.getOpcode() == Opcodes.IFEQ
                && (falseReturn(next(gate)) || between(gate, false));
    }

    /**
     * Reference comparisons follow the same idea. IF_ACMPEQ jumps when the references are equal,
     * either to a return false or past a hurt call; IF_ACMPNE falls through when they are equal,
     * into a return false. Clearing a target is not accepted here.
     */
    private static boolean negativeEquality(JumpInsnNode compare) {
        return compare.getOpcode() == Opcodes.IF_ACMPEQ
                && (falseReturn(compare.label) || between(compare, true))
                || compare.getOpcode() == Opcodes.IF_ACMPNE && falseReturn(next(compare));
    }

    private static boolean identityGetter(MethodInsnNode call) {
        // getClass counts only when the call's owner is exactly java/lang/Object.
        return typeGetter(call)
                || call.owner.equals("java/lang/Object")
                && call.name.equals("getClass") && call.desc.equals("()Ljava/lang/Class;");
    }

    private static boolean typeGetter(MethodInsnNode call) {
        // Accepts getType under either name with the EntityType return descriptor, on the three
        // base entity classes or on any owner that ManagedContractDiscovery.entityType accepts.
        return (call.name.equals("getType") || call.name.equals("m_6095_"))
                && call.desc.equals("()Lnet/minecraft/world/entity/EntityType;")
                && (call.owner.equals(ENTITY)
                || call.owner.equals("net/minecraft/world/entity/LivingEntity")
                || call.owner.equals("net/minecraft/world/entity/Mob")
                || ManagedContractDiscovery.entityType(call.owner));
    }

    private static MethodInsnNode identityBefore(MethodInsnNode second) {
        // Walks back from the second getter, at most 24 nodes including labels and line numbers,
        // to find the getter that produced the other operand. Only ALOAD, GETFIELD, CHECKCAST and
        // pseudo-instructions other than frames may lie between. A frame, a jump, any other
        // instruction or a non-getter call ends the search with null, as does an exhausted budget.
        // Example: aload 1, getType, aload 0, getfield target, getType finds the first getType
        // three nodes back.
        int budget = 24;
        for (AbstractInsnNode n = second.getPrevious(); n != null && budget-- > 0;
             n = n.getPrevious()) {
            if (n instanceof FrameNode || n instanceof JumpInsnNode) return null;
            if (n instanceof MethodInsnNode call) return identityGetter(call) ? call : null;
            if (n.getOpcode() >= 0 && (!(n instanceof VarInsnNode var)
                    || var.getOpcode() != Opcodes.ALOAD)
                    && (!(n instanceof FieldInsnNode field)
                    || field.getOpcode() != Opcodes.GETFIELD)
                    && (!(n instanceof TypeInsnNode cast)
                    || cast.getOpcode() != Opcodes.CHECKCAST)) {
                return null;
            }
        }
        return null;
    }

    private static Map<MethodInsnNode, MethodInsnNode> tagReceivers(String owner, MethodNode method) {
        // Maps each EntityType tag test to the getType call that produced its receiver, so process
        // can delete that call later.
        IdentityHashMap<MethodInsnNode, MethodInsnNode> result = new IdentityHashMap<>();
        boolean present = false;
        // A cheap scan skips the data-flow analysis for methods that contain no EntityType tag
        // test.
        for (AbstractInsnNode n : method.instructions) {
            if (n instanceof MethodInsnNode call && call.owner.equals("net/minecraft/world/entity/EntityType")
                    && call.desc.equals("(Lnet/minecraft/tags/TagKey;)Z")) present = true;
        }
        if (!present) return result;
        try {
            // SourceInterpreter records, for each stack slot, the set of instructions that may
            // have produced it; frames[i] is the state before instruction i and is null for
            // unreachable code.
            Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter()).analyze(owner, method);
            for (int index = 0; index < method.instructions.size(); index++) {
                if (!(method.instructions.get(index) instanceof MethodInsnNode tag)
                        || !tag.owner.equals("net/minecraft/world/entity/EntityType")
                        || !tag.desc.equals("(Lnet/minecraft/tags/TagKey;)Z")) continue;
                Frame<SourceValue> frame = frames[index];
                if (frame == null || frame.getStackSize() < 2) continue;
                // The TagKey argument is on top of the stack, so the receiver is one below it.
                SourceValue receiver = frame.getStack(frame.getStackSize() - 2);
                // Exactly one producer is required: a receiver merged from two branches has two
                // sources and cannot be rewired by deleting a single getter.
                if (receiver.insns.size() != 1
                        || !(receiver.insns.iterator().next() instanceof MethodInsnNode getter)
                        || !typeGetter(getter)) continue;
                // A stack map frame between getter and test records an EntityType on the stack;
                // deleting the getter would make that frame disagree with the entity left there,
                // so such pairs are skipped.
                boolean frameInside = false;
                for (AbstractInsnNode n = getter.getNext(); n != null && n != tag; n = n.getNext()) {
                    if (n instanceof FrameNode) frameInside = true;
                }
                if (!frameInside) result.put(tag, getter);
            }
        } catch (AnalyzerException | RuntimeException ignored) {
        }
        // If analysis throws, whatever was gathered so far is returned (empty when analyze itself
        // fails), and process then leaves the missing tag tests unchanged.
        return result;
    }

    /**
     * Pushes the context object that the instanceof and tag guards take as their last argument:
     * this for instance methods; for static methods, the last parameter typed exactly Entity,
     * LivingEntity or Mob, or null if there is none.
     */
    private static void context(InsnList code, MethodNode method) {
        if ((method.access & Opcodes.ACC_STATIC) == 0) {
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            return;
        }
        // Parameter slots start at 0 in a static method, and long or double take two, so for (long
        // time, Mob mob) the mob sits in slot 2; a later matching parameter overwrites an earlier
        // one.
        int slot = 0;
        int receiver = -1;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            if (argument.getSort() == Type.OBJECT && (argument.getInternalName().equals(ENTITY)
                    || argument.getInternalName().equals("net/minecraft/world/entity/LivingEntity")
                    || argument.getInternalName().equals("net/minecraft/world/entity/Mob"))) {
                receiver = slot;
            }
            slot += argument.getSize();
        }
        if (receiver < 0) code.add(new InsnNode(Opcodes.ACONST_NULL));
        else code.add(new VarInsnNode(Opcodes.ALOAD, receiver));
    }
}
