/*
 * Classifies a spell object's class by reading its bytecode with ASM and walking up the superclass
 * chain until the spell API base class is reached. Along the way, each override of the
 * recast-finished callback must be either a bare forward to the superclass or the exact
 * helper-guarded forward. Any other override yields PLAYER_ONLY. Unreadable, missing, cyclic or
 * overly deep chains yield UNKNOWN. Results are cached per runtime class, so repeat calls reuse
 * the first result.
 */
package com.garmera.hywrecruitmentmanager.mage;

import static org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static org.objectweb.asm.Opcodes.ACC_NATIVE;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.IFEQ;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.RETURN;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Recognises the canonical AbstractSpell recast completion transition from the spell class's
 * bytecode instead of its package or version. Behaviour that cannot be matched is treated as
 * player-only.
 */
public final class NativeRecastCapability {

	/**
	 * MOB_SAFE only when every override between the spell class and the API base passed the
	 * checks; UNKNOWN when a class could not be read or judged; PLAYER_ONLY for an override of any
	 * other shape.
	 */
	public enum Support {
		MOB_SAFE,
		PLAYER_ONLY,
		UNKNOWN
	}

	private static final String SPELL_API = "io/redspace/ironsspellbooks/api/spells/AbstractSpell";
	private static final String CALLBACK = "onRecastFinished";
	/**
	 * Exact parameter list an override must have; its trailing V is swapped for Z to build the
	 * descriptor the helper call must carry.
	 */
	private static final String CALLBACK_DESC = "(Lnet/minecraft/server/level/ServerPlayer;Lio/redspace/ironsspellbooks/capabilities/magic/RecastInstance;Lio/redspace/ironsspellbooks/capabilities/magic/RecastResult;Lio/redspace/ironsspellbooks/api/spells/ICastDataSerializable;)V";
	/**
	 * Owner expected on the helper call, in JVM internal form so it compares directly with
	 * MethodInsnNode.owner.
	 */
	private static final String SUMMON_MANAGER = "io/redspace/ironsspellbooks/capabilities/magic/SummonManager";

	/** Cached per spell class; class bytes are read through the spell class's own loader. */
	private static final ClassValue<Support> SUPPORT = new ClassValue<>() {
		@Override
		protected Support computeValue(Class<?> spellClass) {
			// Converts the binary name to internal form, for example a.b.Spell becomes a/b/Spell,
			// and supplies a loader that resolves every superclass name through the spell class's
			// own resources.
			return inspect(spellClass.getName().replace('.', '/'), name -> {
				// The leading slash makes the path absolute rather than relative to the spell
				// class's package; a missing resource or any read or parse failure returns null,
				// which inspect reports as UNKNOWN.
				try (InputStream resource = spellClass.getResourceAsStream("/" + name + ".class")) {
					if (resource == null)
						return null;
					ClassNode node = new ClassNode();
					// Debug info and frames are skipped, but labels still appear in the
					// instruction list and are filtered out by opcode later.
					new ClassReader(resource).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
					return node;
				} catch (IOException | RuntimeException | LinkageError failure) {
					return null;
				}
			});
		}
	};

	private NativeRecastCapability() {
	}

	/**
	 * A null spell is UNKNOWN; otherwise the result is looked up per runtime class, so a subclass
	 * is judged separately from its parent.
	 */
	public static Support support(Object spell) {
		return spell == null ? Support.UNKNOWN : SUPPORT.get(spell.getClass());
	}

	/** Walks the superclass chain starting at the given internal class name. */
	static Support inspect(String spellClass, Function<String, ClassNode> classes) {
		return inspect(spellClass, classes, new HashSet<>());
	}

	/**
	 * The base class check comes first, so reaching it ends the walk as MOB_SAFE. The seen set
	 * stops cycles and caps the walk at 64 distinct classes; a repeated name or a null super name,
	 * as past java/lang/Object, gives UNKNOWN.
	 */
	private static Support inspect(String spellClass, Function<String, ClassNode> classes, Set<String> seen) {
		if (SPELL_API.equals(spellClass))
			return Support.MOB_SAFE;
		// Bound resource loading even for pathological bytecode.
		if (spellClass == null || seen.size() >= 64 || !seen.add(spellClass))
			return Support.UNKNOWN;
		ClassNode clazz;
		try {
			clazz = classes.apply(spellClass);
		} catch (RuntimeException | LinkageError failure) {
			return Support.UNKNOWN;
		}
		// Missing or mismatched class bytes cannot be judged.
		if (clazz == null || !spellClass.equals(clazz.name))
			return Support.UNKNOWN;
		// Only an instance, non-private method with exactly this name and descriptor counts as an
		// override; static or private methods of that name are ignored.
		MethodNode method = clazz.methods.stream().filter(candidate ->
				candidate.name.equals(CALLBACK)
						&& candidate.desc.equals(CALLBACK_DESC)
						&& (candidate.access & (ACC_STATIC | ACC_PRIVATE)) == 0).findFirst().orElse(null);
		// Not overridden here: the inherited behaviour decides.
		if (method == null)
			return inspect(clazz.superName, classes, seen);
		// Native or abstract methods have no body to compare, and any exception handler means the
		// body is neither of the two accepted shapes.
		if ((method.access & (ACC_NATIVE | ACC_ABSTRACT)) != 0 || !method.tryCatchBlocks.isEmpty())
			return Support.PLAYER_ONLY;

		// Pseudo-instructions such as labels have negative opcodes, so dropping them leaves only
		// executable instructions for the fixed-position checks below.
		List<AbstractInsnNode> code = new ArrayList<>();
		for (AbstractInsnNode instruction : method.instructions)
			if (instruction.getOpcode() >= 0)
				code.add(instruction);
		// Exactly the inherited contract: super.onRecastFinished(player, o, o2, o3);
		if (forwards(code, 0, clazz.superName))
			return inspect(clazz.superName, classes, seen);

		// Exactly the canonical native-recast contract:
		// if (SummonManager.recastFinishedHelper(player, o, o2, o3)) super.onRecastFinished(player, o, o2, o3);
		if (code.size() != 13 || !loads(code, 0, 1, 4)
				|| !(code.get(4) instanceof MethodInsnNode helper)
				|| helper.getOpcode() != INVOKESTATIC || !helper.owner.equals(SUMMON_MANAGER)
				|| !helper.name.equals("recastFinishedHelper")
				|| !helper.desc.equals(CALLBACK_DESC.substring(0, CALLBACK_DESC.length() - 1) + "Z")
				|| !(code.get(5) instanceof JumpInsnNode condition)
				|| condition.getOpcode() != IFEQ
				|| nextExecutable(condition.label) != code.get(12)
				|| !forwards(code, 6, clazz.superName))
			return Support.PLAYER_ONLY;
		// Reached only for the 13-instruction shape: ALOAD 1 to 4, the boolean-returning helper,
		// IFEQ whose target's next real instruction is the final RETURN at index 12, then the
		// 7-instruction forward from index 6. The class still defers to its superclass, whose own
		// override must pass too.
		return inspect(clazz.superName, classes, seen);
	}

	/**
	 * True only if the code from start is exactly ALOAD 0 to 4, INVOKESPECIAL of the callback on
	 * the given owner, then RETURN with nothing after it; with start 0 the list must hold 7
	 * instructions, with start 6 it must hold 13.
	 */
	private static boolean forwards(List<AbstractInsnNode> code, int start, String owner) {
		return code.size() == start + 7
				&& loads(code, start, 0, 5)
				&& code.get(start + 5) instanceof MethodInsnNode call
				&& call.getOpcode() == INVOKESPECIAL
				&& call.owner.equals(owner)
				&& call.name.equals(CALLBACK)
				&& call.desc.equals(CALLBACK_DESC)
				&& code.get(start + 6).getOpcode() == RETURN;
	}

	/**
	 * Checks count consecutive ALOADs whose slots rise from first; for example start 0, first 1,
	 * count 4 needs ALOAD 1, 2, 3, 4 at indexes 0 to 3. A list that is too short returns false
	 * before any index is read.
	 */
	private static boolean loads(List<AbstractInsnNode> code, int start, int first, int count) {
		if (code.size() < start + count)
			return false;
		for (int i = 0; i < count; i++) {
			if (!(code.get(start + i) instanceof VarInsnNode load)
					|| load.getOpcode() != ALOAD || load.var != first + i)
				return false;
		}
		return true;
	}

	/**
	 * Follows the raw linked instruction list, not the filtered copy, past labels and other
	 * negative-opcode nodes, and returns null if the method ends first. The caller compares the
	 * result by identity with an element of the filtered list.
	 */
	private static AbstractInsnNode nextExecutable(AbstractInsnNode instruction) {
		while (instruction != null && instruction.getOpcode() < 0)
			instruction = instruction.getNext();
		return instruction;
	}
}
