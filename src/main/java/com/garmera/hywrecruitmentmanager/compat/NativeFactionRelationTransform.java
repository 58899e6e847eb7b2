/*
 * Prepends the same ManagedDiplomacy.alliance guard used for isAlliedTo to static boolean methods
 * whose names read as faction friendship or enmity. Their two parameters must each be Entity,
 * LivingEntity or Mob. A non-null answer decides the result, inverted for enemy names, while null
 * runs the method's own code.
 */
package com.garmera.hywrecruitmentmanager.compat;

import static org.objectweb.asm.Opcodes.*;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Guards only declared native static faction friendliness/rivalry relations. */
public final class NativeFactionRelationTransform {
    private static final Set<String> FRIEND = Set.of("isFriendly", "isFriendlies", "isAllied", "isAllies");
    private static final Set<String> ENEMY = Set.of("isEnemy", "isEnemies", "areEnemies");
    /**
     * Friendly names are the fixed set, isFriendlyFire, any name starting isFriendlyTo or
     * isAlliedTo, and names such as isSameFaction or areSameTownFaction.
     */
    private static boolean friendly(String name) {
        return FRIEND.contains(name) || name.equals("isFriendlyFire") || name.startsWith("isFriendlyTo")
                || name.startsWith("isAlliedTo") || name.matches("(?:is|are)Same[A-Za-z]*Faction");
    }

    /**
     * Only static methods qualify, so slots 0 and 1 hold the two entities passed to alliance.
     */
    private static boolean matches(MethodNode method) {
        if ((method.access & ACC_STATIC) == 0 || (method.access & (ACC_ABSTRACT | ACC_NATIVE)) != 0
                || !(friendly(method.name) || ENEMY.contains(method.name))) return false;
        Type[] arguments = Type.getArgumentTypes(method.desc);
        return Type.getReturnType(method.desc).equals(Type.BOOLEAN_TYPE) && arguments.length == 2
                && entity(arguments[0]) && entity(arguments[1]);
    }

    /**
     * Only these three exact types match; their subclasses do not.
     */
    private static boolean entity(Type type) {
        return type.getSort() == Type.OBJECT && Set.of("net/minecraft/world/entity/Entity",
                "net/minecraft/world/entity/LivingEntity", "net/minecraft/world/entity/Mob").contains(type.getInternalName());
    }

    public static boolean matches(ClassNode node) { return node.methods.stream().anyMatch(NativeFactionRelationTransform::matches); }

    public static int apply(ClassNode node) {
        int guarded = 0;
        for (MethodNode method : node.methods) {
            if (!matches(method)) continue;
            boolean already = false;
            // Any call to alliance on ManagedDiplomacy, whatever its descriptor, counts as an
            // earlier guard and skips the method.
            for (AbstractInsnNode instruction : method.instructions) if (instruction instanceof MethodInsnNode call
                    && (call.owner.equals("com/garmera/hywrecruitmentmanager/combat/ManagedDiplomacy") && call.name.equals("alliance"))) {
                already = true; break;
            }
            if (already) continue;
            InsnList guard = new InsnList(); LabelNode original = new LabelNode();
            guard.add(new VarInsnNode(ALOAD, 0)); guard.add(new VarInsnNode(ALOAD, 1));
            guard.add(new MethodInsnNode(INVOKESTATIC, "com/garmera/hywrecruitmentmanager/combat/ManagedDiplomacy",
                    "alliance", "(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Ljava/lang/Boolean;", false));
            guard.add(new InsnNode(DUP)); guard.add(new JumpInsnNode(IFNULL, original));
            guard.add(new MethodInsnNode(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false));
            // Enemy names flip the answer with XOR 1: an alliance of TRUE gives 1 ^ 1 = 0, so
            // areEnemies returns false, and FALSE gives true.
            if (ENEMY.contains(method.name)) { guard.add(new InsnNode(ICONST_1)); guard.add(new InsnNode(IXOR)); }
            guard.add(new InsnNode(IRETURN)); guard.add(original);
            // On the null path the duplicated reference is still on the stack; the frame records
            // it and POP removes it before the method's own code.
            guard.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Boolean"}));
            // Two slots cover the pair of alliance arguments, and a larger existing maxStack is
            // kept.
            guard.add(new InsnNode(POP)); method.instructions.insert(guard); method.maxStack = Math.max(2, method.maxStack); guarded++;
        }
        return guarded;
    }
}
