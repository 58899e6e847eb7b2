/*
 * Reads compiled class files with ASM to decide, for each method and each source line, whether a
 * call there takes an operand derived from the ATTACK_DAMAGE attribute, and whether the method
 * contains a hurt call. `inspect` builds one MethodContract per name-plus-descriptor key. The
 * whole-method flag comes from `readsDamage`, which recurses through same-class calls. Per-line
 * flags come from `lineReads`, which runs an Analyzer with DependencyInterpreter so each stack
 * value carries every instruction it was derived from; ReturnedValueContracts follows called
 * methods' return values across classes. CONTRACTS caches results per runtime class, and
 * `isIndependentNativeDamage` matches live stack frames to them, corrected by
 * NativeDamageCallScope's recorded reads.
 */
package com.garmera.hywrecruitmentmanager.combat;

import cpw.mods.modlauncher.api.INameMappingService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

public final class NativeDamageAttributeContract {
    /**
     * RETAIN_CLASS_REFERENCE is required because both stack walks call getDeclaringClass, which
     * throws UnsupportedOperationException on a walker created without this option.
     */
    private static final StackWalker WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * damages is true when the body contains a hurt call. attributeDamage is the whole-method
     * verdict, used as a fallback for lines with no entry. lineAttributeReads maps a source line
     * to whether any call on it takes an attribute-derived operand. uncertainLines holds lines
     * where a returned value could not be resolved.
     */
    private record MethodContract(
            boolean damages,
            boolean attributeDamage,
            Map<Integer, Boolean> lineAttributeReads,
            Set<Integer> uncertainLines
    ) {}

    /**
     * ClassValue computes each runtime class's map once and keeps it. An unreadable class file or
     * any failure yields an empty map, so every lookup for that class returns null.
     */
    private static final ClassValue<Map<String, MethodContract>> CONTRACTS =
            new ClassValue<>() {
                @Override
                protected Map<String, MethodContract> computeValue(Class<?> type) {
                    // The absolute resource path is the binary name with dots turned into slashes;
                    // nested classes keep their '$', which matches their class file name.
                    try (InputStream bytes = type.getResourceAsStream(
                            "/" + type.getName().replace('.', '/') + ".class")) {
                        if (bytes == null) return Map.of();
                        ClassNode node = new ClassNode();
                        // SKIP_FRAMES is enough because the Analyzer recomputes frames itself.
                        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
                        HashMap<String, MethodContract> contracts = new HashMap<>(
                                NativeDamageAttributeContract.inspect(
                                        node, new ReturnedValueContracts(type.getClassLoader())));
                        // Each contract is also stored under the remapped method name with the
                        // same descriptor, so a stack frame reporting the runtime name still finds
                        // it; putIfAbsent keeps any entry already under that key.
                        for (MethodNode method : node.methods) {
                            String mapped = ObfuscationReflectionHelper.remapName(
                                    INameMappingService.Domain.METHOD, method.name);
                            contracts.putIfAbsent(mapped + method.desc,
                                    contracts.get(method.name + method.desc));
                        }
                        return Map.copyOf(contracts);
                    } catch (Exception | LinkageError unavailable) {
                        return Map.of();
                    }
                }
            };

    private NativeDamageAttributeContract() {}

    public static Map<String, Boolean> attributeReads(ClassNode node) {
        LinkedHashMap<String, Boolean> result = new LinkedHashMap<>();
        // Only the whole-method flag is kept, keyed by name plus descriptor.
        inspect(node).forEach((key, value) -> result.put(key, value.attributeDamage));
        return result;
    }

    public static Boolean attributeReadAtLine(ClassNode node, String methodKey, int sourceLine) {
        MethodContract contract = inspect(node).get(methodKey);
        // Null means an unknown method key, or a line with no analyzed call, including when
        // analysis of the method failed.
        return contract == null ? null : contract.lineAttributeReads.get(sourceLine);
    }

    /**
     * The metadata classes are registered before inspecting, so returned values of calls into them
     * can be followed even though the loader is null. The result is true only for a line that was
     * analyzed, has a false read flag, and is not uncertain.
     */
    public static boolean independentDamageAtLine(ClassNode node, String methodKey, int sourceLine,
            Map<String, ClassNode> metadata) {
        ReturnedValueContracts returned = new ReturnedValueContracts(null);
        returned.nodes.putAll(metadata);
        MethodContract contract = inspect(node, returned).get(methodKey);
        return contract != null && Boolean.FALSE.equals(contract.lineAttributeReads.get(sourceLine))
                && !contract.uncertainLines.contains(sourceLine);
    }

    private static Map<String, MethodContract> inspect(ClassNode node) {
        return inspect(node, new ReturnedValueContracts(null));
    }

    private static Map<String, MethodContract> inspect(ClassNode node, ReturnedValueContracts returned) {
        // Registering the inspected class first lets returned-value lookups into its own methods
        // resolve without a loader.
        returned.nodes.put(node.name, node);
        Map<String, MethodNode> methods = new HashMap<>();
        for (MethodNode method : node.methods) methods.put(method.name + method.desc, method);
        Map<String, MethodContract> contracts = new HashMap<>();
        for (MethodNode method : node.methods) {
            boolean damage = false;
            for (AbstractInsnNode instruction : method.instructions)
                if (instruction instanceof MethodInsnNode call && isHurt(call)) damage = true;
            Set<Integer> uncertain = new HashSet<>();
            contracts.put(method.name + method.desc, new MethodContract(damage,
                    readsDamage(method, node.name, methods, new HashSet<>(), 0),
                    lineReads(node.name, method, methods, returned, uncertain), Set.copyOf(uncertain)));
        }
        return Map.copyOf(contracts);
    }

    private static boolean readsDamage(MethodNode method, String owner,
            Map<String, MethodNode> methods, Set<String> visited, int depth) {
        // The depth cap of 6 and the visited set stop cycles. The visited set is shared by the
        // whole search, so a method reached a second time counts as false.
        if (depth > 6 || !visited.add(method.name + method.desc)) return false;
        for (AbstractInsnNode instruction : method.instructions) {
            // Only a GETSTATIC of the attribute field counts here, under either of the two field
            // names.
            if (instruction instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETSTATIC
                    && field.owner.equals("net/minecraft/world/entity/ai/attributes/Attributes")
                    && (field.name.equals("ATTACK_DAMAGE") || field.name.equals("f_22281_"))) return true;
            if (instruction instanceof MethodInsnNode call) {
                if ((call.name.equals("doHurtTarget") || call.name.equals("m_7327_"))
                        && call.desc.equals("(Lnet/minecraft/world/entity/Entity;)Z")) return true;
                // Only calls whose owner is exactly this class are followed; inherited or foreign
                // bodies are not searched.
                MethodNode nested = call.owner.equals(owner) ? methods.get(call.name + call.desc) : null;
                if (nested != null && readsDamage(nested, owner, methods, visited, depth + 1)) return true;
            }
        }
        return false;
    }

    private static boolean isHurt(MethodInsnNode call) {
        return (call.name.equals("hurt") || call.name.equals("m_6469_"))
                && call.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z");
    }

    private static Map<Integer, Boolean> lineReads(String owner, MethodNode method,
            Map<String, MethodNode> methods, ReturnedValueContracts returned,
            Set<Integer> uncertain) {
        try {
            // The analyzer returns one frame per instruction, aligned with instruction indices.
            // That is why index advances for labels and line nodes too. A frame is null for
            // unreachable code.
            Frame<SourceValue>[] frames = new Analyzer<>(new DependencyInterpreter()).analyze(owner, method);
            Map<Integer, Boolean> lines = new HashMap<>();
            // Calls before the first LineNumberNode are skipped, since line stays -1.
            int line = -1;
            int index = 0;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof LineNumberNode number) line = number.line;
                if (instruction instanceof MethodInsnNode call && line >= 0 && frames[index] != null) {
                    Frame<SourceValue> frame = frames[index];
                    boolean reads = false;
                    // For a hurt call only the top stack entry, the float amount, is checked.
                    // Other calls check one entry per declared argument, counting down from the
                    // top; the receiver is never examined. For example, a descriptor
                    // (Lnet/minecraft/world/entity/Entity;F)Z checks the top two entries.
                    int operands = isHurt(call)
                            ? 1 : Type.getArgumentTypes(call.desc).length;
                    for (int offset = 0; offset < operands && offset < frame.getStackSize(); offset++) {
                        SourceValue value = frame.getStack(frame.getStackSize() - 1 - offset);
                        reads |= dependsOnDamage(value, owner, methods);
                        // A null verdict marks the whole line uncertain, even if another operand
                        // on it already proved a read.
                        Boolean returnedAttribute = returned.depends(value, new HashSet<>(), 0);
                        if (returnedAttribute == null) uncertain.add(line);
                        else reads |= returnedAttribute;
                    }
                    // Several calls on one line are OR-combined, so one dependent call marks the
                    // line as reading.
                    lines.merge(line, reads, Boolean::logicalOr);
                }
                index++;
            }
            return Map.copyOf(lines);
        } catch (AnalyzerException | RuntimeException unavailable) {
            // An analysis failure discards all per-line information for this method.
            return Map.of();
        }
    }

    private static boolean dependsOnDamage(SourceValue value, String owner, Map<String, MethodNode> methods) {
        if (value == null) return false;
        // The value's instruction set is its whole derivation, so a read of the attribute field
        // anywhere in it counts, whatever its opcode. So does a call to a method of this class
        // whose body reads damage.
        for (AbstractInsnNode instruction : value.insns) {
            if (instruction instanceof FieldInsnNode field
                    && field.owner.equals("net/minecraft/world/entity/ai/attributes/Attributes")
                    && (field.name.equals("ATTACK_DAMAGE") || field.name.equals("f_22281_")))
                return true;
            if (instruction instanceof MethodInsnNode call && call.owner.equals(owner)) {
                MethodNode nested = methods.get(call.name + call.desc);
                if (nested != null && readsDamage(nested, owner, methods, new HashSet<>(), 0))
                    return true;
            }
        }
        return false;
    }

    /**
     * SourceInterpreter alone records only the instruction that produced a value. Here each
     * produced value holds that instruction plus all instructions of its inputs. For example,
     * GETSTATIC ATTACK_DAMAGE, then getAttributeValue, D2F and FMUL yield a float whose set still
     * contains the GETSTATIC.
     */
    private static final class DependencyInterpreter extends SourceInterpreter {
        DependencyInterpreter() { super(Opcodes.ASM9); }

        private SourceValue dependencies(SourceValue result, AbstractInsnNode instruction, SourceValue... inputs) {
            // A null result from the base interpreter is passed through unchanged.
            if (result == null) return null;
            Set<AbstractInsnNode> dependencies = new HashSet<>();
            dependencies.add(instruction);
            for (SourceValue value : inputs) if (value != null) dependencies.addAll(value.insns);
            return new SourceValue(result.size, dependencies);
        }

        /**
         * Returning the input itself makes loads, stores and DUPs keep the full dependency set
         * instead of replacing it with the load instruction.
         */
        @Override public SourceValue copyOperation(AbstractInsnNode instruction, SourceValue value) {
            return value;
        }

        @Override public SourceValue unaryOperation(AbstractInsnNode instruction, SourceValue value) {
            return dependencies(super.unaryOperation(instruction, value), instruction, value);
        }

        @Override public SourceValue binaryOperation(AbstractInsnNode instruction,
                SourceValue a, SourceValue b) {
            return dependencies(super.binaryOperation(instruction, a, b), instruction, a, b);
        }

        @Override public SourceValue ternaryOperation(AbstractInsnNode instruction,
                SourceValue a, SourceValue b, SourceValue c) {
            return dependencies(super.ternaryOperation(instruction, a, b, c), instruction, a, b, c);
        }

        @Override public SourceValue naryOperation(AbstractInsnNode instruction,
                List<? extends SourceValue> values) {
            return dependencies(super.naryOperation(instruction, values), instruction,
                    values.toArray(SourceValue[]::new));
        }
    }

    /**
     * Follows method return values that feed a damage operand back to reads of
     * ATTACK_DAMAGE, searching superclasses for inherited bodies. Missing,
     * abstract or native bodies are uncertain.
     */
    private static final class ReturnedValueContracts {
        /**
         * With a null loader, only classes already placed in nodes can be resolved.
         */
        final ClassLoader loader;
        final Map<String, ClassNode> nodes = new HashMap<>();
        /**
         * Optional.empty records an uncertain result, so it stays distinct from a missing entry,
         * which means not yet computed.
         */
        final Map<String, Optional<Boolean>> returns = new HashMap<>();

        ReturnedValueContracts(ClassLoader loader) { this.loader = loader; }

        /**
         * Three-valued result: true when the derivation reads the attribute field or contains a
         * call whose return value is proved to depend on it. Null when some followed call could
         * not be resolved, and false otherwise.
         */
        Boolean depends(SourceValue value, Set<String> visiting, int depth) {
            if (value == null) return false;
            boolean unknown = false;
            // A type instruction naming a numeric box type in the derivation means an
            // object-returning call may be unboxed into the operand. Such calls are then followed
            // instead of skipped.
            boolean boxedNumber = value.insns.stream().anyMatch(i -> i instanceof TypeInsnNode cast
                    && Set.of("java/lang/Number", "java/lang/Float", "java/lang/Double",
                        "java/lang/Integer", "java/lang/Long").contains(cast.desc));
            for (AbstractInsnNode instruction : value.insns) {
                if (instruction instanceof FieldInsnNode field
                        && field.owner.equals("net/minecraft/world/entity/ai/attributes/Attributes")
                        && (field.name.equals("ATTACK_DAMAGE") || field.name.equals("f_22281_")))
                    return true;
                if (instruction instanceof MethodInsnNode call) {
                    Type result = Type.getReturnType(call.desc);
                    // Calls returning void, boolean, arrays or non-numeric objects are not
                    // followed, nor are calls that pureValueCall accepts. For example, a
                    // ForgeConfigSpec value's get is skipped.
                    boolean skipReturnedValue = result.getSort() == Type.VOID
                            || result.getSort() == Type.BOOLEAN
                            || result.getSort() == Type.ARRAY
                            || (result.getSort() == Type.OBJECT && !boxedNumber && !Set.of(
                                    "java/lang/Number", "java/lang/Float", "java/lang/Double",
                                    "java/lang/Integer", "java/lang/Long")
                                    .contains(result.getInternalName()))
                            || pureValueCall(call);
                    if (skipReturnedValue) continue;
                    Boolean dependency = returned(call, visiting, depth + 1);
                    if (Boolean.TRUE.equals(dependency)) return true;
                    if (dependency == null) unknown = true;
                }
            }
            return unknown ? null : false;
        }

        /**
         * These calls are treated as carrying no returned attribute dependency. For
         * getAttributeValue(Attribute), the attribute argument is already in the dependency set
         * and caught by the field check in depends.
         */
        private static boolean pureValueCall(MethodInsnNode call) {
            if (call.owner.equals("java/lang/Math") || call.owner.equals("java/lang/StrictMath")
                    || call.owner.equals("java/lang/Number")
                    || call.owner.startsWith("net/minecraft/util/RandomSource"))
                return true;
            if (call.owner.startsWith("net/minecraftforge/common/ForgeConfigSpec$")
                    && call.name.equals("get"))
                return true;
            if (Set.of("net/minecraft/core/Vec3i", "net/minecraft/core/BlockPos",
                    "net/minecraft/world/phys/Vec3", "net/minecraft/world/phys/shapes/VoxelShape",
                    "net/minecraft/util/Mth").contains(call.owner))
                return true;
            return (call.name.equals("getAttributeValue") || call.name.equals("m_21133_"))
                    && call.desc.equals("(Lnet/minecraft/world/entity/ai/attributes/Attribute;)D");
        }

        private Boolean returned(MethodInsnNode call, Set<String> visiting, int depth) {
            String key = call.owner + "." + call.name + call.desc;
            Optional<Boolean> cached = returns.get(key);
            // Cached results, including uncertain ones, are reused across all callers of this
            // instance.
            if (cached != null) return cached.orElse(null);
            // Exceeding depth 6, or re-entering a key already on the current path, gives null
            // without caching, because this exits before the cache write.
            if (depth > 6 || !visiting.add(key)) return null;
            Boolean result = null;
            try {
                ClassNode node = node(call.owner);
                MethodNode method = null;
                // The owner class is searched first, then each superclass in turn. Within one
                // class the last matching candidate wins, and the chain ends when superName is
                // null.
                while (node != null) {
                    for (MethodNode candidate : node.methods)
                        if (candidate.name.equals(call.name) && candidate.desc.equals(call.desc))
                            method = candidate;
                    if (method != null) break;
                    node = node(node.superName);
                }
                if (method == null || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                    result = null;
                } else {
                    Frame<SourceValue>[] frames = new Analyzer<>(new DependencyInterpreter())
                            .analyze(node.name, method);
                    boolean unknown = false;
                    boolean attribute = false;
                    int index = 0;
                    for (AbstractInsnNode instruction : method.instructions) {
                        int opcode = instruction.getOpcode();
                        // The range IRETURN to ARETURN covers every value-returning opcode but not
                        // plain RETURN.
                        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.ARETURN && frames[index] != null) {
                            Frame<SourceValue> frame = frames[index];
                            Boolean dependency = depends(frame.getStack(frame.getStackSize() - 1), visiting, depth);
                            if (dependency == null) unknown = true;
                            else attribute |= dependency;
                        }
                        index++;
                    }
                    // One dependent return makes the method true. Otherwise any unresolved return
                    // makes it null, and only all-false returns give false.
                    result = attribute ? true : unknown ? null : false;
                }
            } catch (Exception | LinkageError unavailable) {
                result = null;
            } finally { visiting.remove(key); }
            returns.put(key, Optional.ofNullable(result));
            return result;
        }

        /**
         * Resolves an internal name from the cache or loads it through the loader. Failed loads
         * are not cached and are retried on the next lookup.
         */
        private ClassNode node(String name) throws IOException {
            if (name == null) return null;
            if (nodes.containsKey(name)) return nodes.get(name);
            if (loader == null) return null;
            try (InputStream bytes = loader.getResourceAsStream(name + ".class")) {
                if (bytes == null) return null;
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
                nodes.put(name, node);
                return node;
            }
        }
    }

    /**
     * True when the native frames on the current stack reach a hurt call whose
     * damage operand does not depend on ATTACK_DAMAGE. The walk stops at the
     * mod's own AI or game-test frames; framework frames are skipped.
     */
    public static boolean isIndependentNativeDamage(Mob attacker, LivingEntity victim) {
        return WALKER.walk(stream -> {
            boolean foundNativeHurt = false;
            // Frames arrive innermost first, and at most 80 are examined.
            for (StackWalker.StackFrame frame : stream.limit(80).toList()) {
                Class<?> type = frame.getDeclaringClass();
                String name = type.getName();
                String method = frame.getMethodName();
                // Stripping the prefixes makes the method name match the contract key.
                if (method.startsWith("hyrm$nativeCallback$"))
                    method = method.substring("hyrm$nativeCallback$".length());
                boolean nativeBody = method.startsWith("hyrm$nativeDamage$");
                if (nativeBody) method = method.substring("hyrm$nativeDamage$".length());
                // Frames from the mod's own package are skipped. Reaching its ai or gametest
                // packages ends the walk with whatever was found so far.
                if (name.startsWith("com.garmera.hywrecruitmentmanager.")) {
                    if (name.startsWith("com.garmera.hywrecruitmentmanager.combat.ai.")
                            || name.startsWith("com.garmera.hywrecruitmentmanager.gametest."))
                        return foundNativeHurt;
                    continue;
                }
                // A doHurtTarget frame on a LivingEntity subclass returns false at once.
                if ((method.equals("doHurtTarget") || method.equals("m_7327_"))
                        && LivingEntity.class.isAssignableFrom(type))
                    return false;
                // Framework and JDK frames are passed over, as is the victim's own hurt frame.
                if (name.startsWith("net.minecraft.") || name.startsWith("net.minecraftforge.")
                        || name.startsWith("org.spongepowered.")
                        || name.startsWith("java.") || name.startsWith("jdk.")
                        || ((method.equals("hurt") || method.equals("m_6469_")) && type.isInstance(victim)))
                    continue;
                MethodContract contract = CONTRACTS.get(type).get(method + frame.getDescriptor());
                // An unknown frame is skipped before any native hurt is found, but ends the walk
                // with false after one.
                if (contract == null)
                    if (foundNativeHurt) return false; else continue;
                if (contract.uncertainLines.contains(frame.getLineNumber())) return false;
                // The line's flag is used, or the whole-method flag when the line has no entry.
                boolean alreadyAttribute = contract.lineAttributeReads.getOrDefault(
                        frame.getLineNumber(), contract.attributeDamage);
                Boolean actualRead = NativeDamageCallScope.attributeRead(
                        name + "." + method + frame.getDescriptor(), attacker);
                // The runtime record can only clear a static read verdict, never set one. For
                // example, if the line is marked as reading but the scope for this method saw no
                // read by the attacker, the frame is treated as independent.
                if (alreadyAttribute && actualRead != null) alreadyAttribute = actualRead;
                if (alreadyAttribute) return false;
                if (contract.damages) foundNativeHurt = true;
            }
            // Reaching the end of the stack, or the 80-frame limit, returns whether a native hurt
            // was found.
            return foundNativeHurt;
        });
    }

    /**
     * Describes the damage contract of each non-framework frame on the current
     * stack for diagnostics.
     */
    public static List<Map<String, Object>> diagnostic(Mob attacker) {
        return WALKER.walk(stream -> {
            ArrayList<Map<String, Object>> trace = new ArrayList<>();
            for (StackWalker.StackFrame frame : stream.limit(80).toList()) {
                String owner = frame.getClassName();
                String method = frame.getMethodName();
                // Unlike the damage walk, sponge frames are not skipped here.
                if (owner.startsWith("com.garmera.hywrecruitmentmanager.")
                        || owner.startsWith("net.minecraft.")
                        || owner.startsWith("net.minecraftforge.")
                        || owner.startsWith("java.") || owner.startsWith("jdk."))
                    continue;
                if (method.startsWith("hyrm$nativeCallback$"))
                    method = method.substring("hyrm$nativeCallback$".length());
                if (method.startsWith("hyrm$nativeDamage$"))
                    method = method.substring("hyrm$nativeDamage$".length());
                MethodContract contract = CONTRACTS.get(frame.getDeclaringClass())
                        .get(method + frame.getDescriptor());
                LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                row.put("class", owner);
                row.put("method", method + frame.getDescriptor());
                row.put("line", frame.getLineNumber());
                Boolean read = NativeDamageCallScope.attributeRead(
                        owner + "." + method + frame.getDescriptor(), attacker);
                // UNSCOPED means no active scope frame has this exact method key.
                row.put("actualScopedAttributeRead", read == null ? "UNSCOPED" : read);
                if (contract != null) {
                    row.put("damageCall", contract.damages);
                    row.put("attributeDependency", contract.lineAttributeReads
                            .getOrDefault(frame.getLineNumber(), contract.attributeDamage));
                    row.put("uncertainOperand", contract.uncertainLines
                            .contains(frame.getLineNumber()));
                } else {
                    row.put("contract", "UNAVAILABLE");
                }
                trace.add(row);
            }
            return trace;
        });
    }
}
