/*
 * Mixin config plugin that builds the optional mixin catalog and runs contract discovery when it
 * loads, then lists the catalog's mixins plus the discovery marker mixins when discovery
 * installed. After each mixin is applied, postApply selects bytecode transforms by mixin name and
 * gates entity-specific ones on ManagedContractDiscovery.entityType. It also rewrites same-species
 * instanceof checks in damage-related methods into static ManagedDiplomacy guard calls.
 * hasDamageSpeciesGuards is the read-only detector that discovery uses to choose targets.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Conditionally adapts isolated mixins to optional modded targets. */
public final class ManagedSpeciesMixinPlugin implements IMixinConfigPlugin {
    /**
     * Compared as a full name, while most other mixins are matched by suffix.
     */
    private static final String ADAPTER =
            "com.garmera.hywrecruitmentmanager.mixin.ManagedOptionalSpeciesAllianceMixin";
    /**
     * Order matters: discovery's ancestry walk consults OptionalMixinCatalog.canResolve, so the
     * catalog is installed first.
     */
    @Override public void onLoad(String mixinPackage) {
        OptionalMixinCatalog.install();
        ManagedContractDiscovery.install();
    }
    @Override public String getRefMapperConfig() { return null; }
    /**
     * Every listed mixin applies; selection happens in getMixins and postApply instead.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * The marker mixins are added only when discovery completed the provider swap.
     */
    @Override public List<String> getMixins() {
        var result = new ArrayList<>(OptionalMixinCatalog.mixins());
        if (ManagedContractDiscovery.installed()) {
            result.addAll(ManagedContractDiscovery.mixins());
        }
        return result;
    }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    /**
     * Branches are independent, so one mixin can trigger several of them; for the markers, the
     * transforms below run in this fixed order.
     */
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (mixinClassName.endsWith(".ManagedHywEpicFightRangeMixin")) {
            HywEpicFightRangeContract.adapt(targetClass);
        }
        // Discovered contracts get the spawn-reason rewrite only on proven entity types.
        if (mixinClassName.endsWith(".PreviewMobSpawnReasonMixin")
                || (ManagedContractDiscovery.MARKER.equals(mixinClassName)
                || ManagedContractDiscovery.INTERFACE_MARKER.equals(mixinClassName))
                && ManagedContractDiscovery.entityType(targetClass.name)) {
            PreviewSpawnReasonTransform.apply(targetClass);
        }
        if (mixinClassName.endsWith(".ManagedVanillaControllerScopeMixin")) {
            NativeControllerQueryTransform.apply(targetClass);
        }
        if (ADAPTER.equals(mixinClassName)
                || mixinClassName.endsWith(".ManagedOptionalDamageFiltersMixin")) {
            adaptDamageSpeciesGuards(targetClass);
        }
        // Transforms without an entityType gate run on every discovered target, interfaces
        // included; entityType is re-evaluated for each gate and is answered from the ENTITIES
        // memo after the first call.
        if (ManagedContractDiscovery.MARKER.equals(mixinClassName)
                || ManagedContractDiscovery.INTERFACE_MARKER.equals(mixinClassName)) {
            if (ManagedContractDiscovery.entityType(targetClass.name)) {
                // Entity APIs are only wrapped on proven entity types.
                NativeControllerQueryTransform.apply(targetClass);
                NativeRideInputTransform.apply(targetClass);
            }
            adaptDamageSpeciesGuards(targetClass);
            NativeSpeciesExclusionTransform.apply(targetClass);
            NativeFactionRelationTransform.apply(targetClass);
            NativeCandidateAllianceTransform.apply(targetClass);
            NativeCarrierCombatTransform.apply(targetClass);
            if (ManagedContractDiscovery.entityType(targetClass.name)) {
                NativeEntityAllianceTransform.apply(targetClass);
            }
            // wrapsCallbacks also requires the callback predicate, not just Entity ancestry.
            if (ManagedContractDiscovery.wrapsCallbacks(targetClass)) {
                ManagedCallbackTransform.wrapCallbacks(targetClass);
            }
            if (ManagedContractDiscovery.entityType(targetClass.name)) {
                NativeProjectileHitTransform.apply(targetClass);
            }
            NativeDamageCallTransform.wrapDamageMethods(targetClass);
            NativeFlightStateTransform.wrapFlightSetters(targetClass);
            if (ManagedContractDiscovery.entityType(targetClass.name)) {
                // Conversion, sleep and daylight-replacement guards apply to entities only.
                NativeConversionStateTransform.guard(targetClass);
                NativeSleepStateTransform.apply(targetClass);
                NativeDaylightConversionTransform.guardReplacements(targetClass,
                        ManagedContractDiscovery::entityType);
            }
        }
    }

    /** Replaces same-species instanceof rejections with ManagedDiplomacy guards; returns the count. */
    public static int adaptDamageSpeciesGuards(ClassNode node) {
        int changed = 0;
        for (MethodNode method : node.methods) {
            // Only instance methods are adapted.
            if ((method.access & Opcodes.ACC_STATIC) != 0) {
                continue;
            }
            // Three roles: incoming is hurt or m_6469_ taking (DamageSource, float) and returning
            // boolean; collision is canHitEntity or m_5603_ taking an Entity and returning
            // boolean; projectileHit is any method taking an EntityHitResult and returning void.
            boolean incoming = (method.name.equals("hurt") || method.name.equals("m_6469_"))
                    && method.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z");
            boolean collision = (method.name.equals("canHitEntity") || method.name.equals("m_5603_"))
                    && method.desc.equals("(Lnet/minecraft/world/entity/Entity;)Z");
            boolean projectileHit = method.desc.equals("(Lnet/minecraft/world/phys/EntityHitResult;)V");
            boolean damages = false;
            // Looks for any call named hurt or m_6469_ with the damage descriptor, whatever its
            // owner.
            for (var iterator = method.instructions.iterator(); iterator.hasNext();) {
                var instruction = iterator.next();
                if (instruction instanceof MethodInsnNode call && (call.name.equals("hurt")
                        || call.name.equals("m_6469_"))
                        && call.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z")) {
                    damages = true;
                }
            }
            // Methods that are neither hurt nor canHitEntity are adapted only if they call hurt.
            if (!damages && !incoming && !collision) {
                continue;
            }
            // Only foreign instanceof checks that reject or skip damage are replaced.
            for (var instruction : method.instructions.toArray()) {
                // Java and vanilla types are kept; incoming and collision methods need the check
                // to lead straight to return false, while other methods need it to jump over a
                // hurt call.
                if (!(instruction instanceof TypeInsnNode check) || check.getOpcode() != Opcodes.INSTANCEOF
                        || check.desc.startsWith("java/") || check.desc.startsWith("net/minecraft/")
                        || (incoming || collision ? !immediatelyRejectsDamage(check)
                        : !skipsDamage(check))) {
                    continue;
                }
                // The object under test is already on the stack from the instanceof; the guard
                // also receives the checked Class, this, and for incoming and projectile-hit
                // methods the first argument. Its boolean result replaces the instanceof's int, so
                // the following branch is unchanged. Example: in hurt, `if (x instanceof Foo)
                // return false;` becomes incomingSpeciesGuard(x, Foo.class, this, source).
                var replacement = new InsnList();
                replacement.add(new LdcInsnNode(Type.getObjectType(check.desc)));
                replacement.add(new VarInsnNode(Opcodes.ALOAD, 0));
                if (incoming || projectileHit) {
                    replacement.add(new VarInsnNode(Opcodes.ALOAD, 1));
                }
                // Role order decides the guard: incoming (Object, Class, Entity, DamageSource),
                // collision (Object, Class, Entity), projectile hit (Object, Class, Entity,
                // EntityHitResult), and otherwise damageSpeciesGuard (Object, Class, Object).
                replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                        "com/garmera/hywrecruitmentmanager/combat/ManagedDiplomacy",
                        incoming ? "incomingSpeciesGuard"
                                : (collision ? "projectileCollisionSpeciesGuard" :
                                (projectileHit ? "projectileSpeciesGuard" : "damageSpeciesGuard")),
                        "(Ljava/lang/Object;Ljava/lang/Class;"
                                + (incoming || projectileHit || collision ? "Lnet/minecraft/world/entity/Entity;" : "Ljava/lang/Object;")
                                + (incoming ? "Lnet/minecraft/world/damagesource/DamageSource;"
                                : (projectileHit ? "Lnet/minecraft/world/phys/EntityHitResult;" : "")) + ")Z",
                        false));
                method.instructions.insertBefore(check, replacement);
                method.instructions.remove(check);
                // Room for the guard's pushed arguments.
                method.maxStack += 3;
                ++changed;
            }
        }
        return changed;
    }

    // Uses the same detection as adaptDamageSpeciesGuards without rewriting anything.
    public static boolean hasDamageSpeciesGuards(ClassNode node) {
        for (MethodNode method : node.methods) {
            // Only instance methods are adapted.
            if ((method.access & Opcodes.ACC_STATIC) != 0) {
                continue;
            }
            boolean incoming = (method.name.equals("hurt") || method.name.equals("m_6469_"))
                    && method.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z");
            boolean collision = (method.name.equals("canHitEntity") || method.name.equals("m_5603_"))
                    && method.desc.equals("(Lnet/minecraft/world/entity/Entity;)Z");
            boolean damages = false;
            // The projectile-hit role is not computed here, because it changes only which call is
            // emitted, not whether a check matches.
            for (var instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call && (call.name.equals("hurt")
                        || call.name.equals("m_6469_"))
                        && call.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z")) {
                    damages = true;
                }
            }
            if (!incoming && !damages && !collision) {
                continue;
            }
            for (var instruction : method.instructions) {
                if (instruction instanceof TypeInsnNode check && check.getOpcode() == Opcodes.INSTANCEOF
                        && !check.desc.startsWith("java/") && !check.desc.startsWith("net/minecraft/")
                        && (incoming || collision ? immediatelyRejectsDamage(check)
                        : skipsDamage(check))) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Skips pseudo-instructions such as labels, line numbers and frames, which ASM reports with
     * opcode -1; returns null at the end of the list.
     */
    private static AbstractInsnNode executableAfter(AbstractInsnNode node) {
        do {
            node = node.getNext();
        } while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * IFEQ falls through when instanceof succeeded, so the next real instruction is checked; IFNE
     * jumps when it succeeded, so the target label is followed. Either path must be ICONST_0
     * followed by IRETURN. Example: instanceof Foo; IFEQ L; ICONST_0; IRETURN matches.
     */
    private static boolean immediatelyRejectsDamage(TypeInsnNode check) {
        var next = executableAfter(check);
        // Matches an instanceof branch whose matching path goes straight to `return false`.
        if (!(next instanceof JumpInsnNode jump)) {
            return false;
        } else if (jump.getOpcode() == Opcodes.IFEQ) {
            next = executableAfter(jump);
        } else if (jump.getOpcode() == Opcodes.IFNE) {
            next = executableAfter(jump.label);
        } else {
            return false;
        }
        return next != null && next.getOpcode() == Opcodes.ICONST_0
                && (next = executableAfter(next)) != null && next.getOpcode() == Opcodes.IRETURN;
    }

    /**
     * Walks forward in list order from the IFNE to its label and reports whether a hurt call lies
     * in between; a backward jump never meets its label and yields false.
     */
    private static boolean skipsDamage(TypeInsnNode check) {
        AbstractInsnNode next;
        for (next = check.getNext(); next != null && next.getOpcode() < 0; next = next.getNext()) {}
        // An IFNE on the instanceof result must jump over a hurt call.
        if (!(next instanceof JumpInsnNode jump) || jump.getOpcode() != Opcodes.IFNE) {
            return false;
        }
        boolean hurt = false;
        for (var fallback = jump.getNext(); fallback != null; fallback = fallback.getNext()) {
            if (fallback == jump.label) {
                return hurt;
            }
            if (fallback instanceof MethodInsnNode call && (call.name.equals("hurt") || call.name.equals("m_6469_"))
                    && call.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z")) {
                hurt = true;
            }
        }
        return false;
    }
}
