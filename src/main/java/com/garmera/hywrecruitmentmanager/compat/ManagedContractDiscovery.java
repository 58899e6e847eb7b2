/*
 * Scans every class file of the loaded mod files while Forge is loading. It indexes the headers of
 * classes outside the Forge and own-mod packages for ancestry lookups, and fully parses those that
 * a transform predicate or a net/minecraft/world/ method descriptor flags. Classes accepted by
 * matchesContract are split into class and interface target lists. When either list has entries,
 * the Mixin service's bytecode provider is swapped by reflection for MarkerProvider, which
 * rewrites the @Mixin targets of the two marker mixins to those lists. entity() answers Entity
 * ancestry through the shared TYPES index and ENTITIES cache, and both are emptied when install
 * finishes.
 */
package com.garmera.hywrecruitmentmanager.compat;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.ServiceNotAvailableError;

/**
 * Finds native entity/attack contracts among the classes of the loaded mod files, then exposes
 * them through the generic discovered-contract Mixin targets.
 */
final class ManagedContractDiscovery {
    static final String MARKER = "com.garmera.hywrecruitmentmanager.mixin.ManagedDiscoveredContractMixin";
    static final String INTERFACE_MARKER =
            "com.garmera.hywrecruitmentmanager.mixin.ManagedDiscoveredInterfaceContractMixin";
    private static final Logger LOG = LogManager.getLogger();
    /**
     * Internal name to header-only ClassNode (no code, debug info or frames) for every indexed
     * class, filled during the scan and read by entity() during matching.
     */
    private static final Map<String, ClassNode> TYPES = new HashMap<>();
    /**
     * Memo of entity() answers per internal name, including false answers for types that could not
     * be resolved.
     */
    private static final Map<String, Boolean> ENTITIES = new HashMap<>();
    /**
     * Dotted class names that MarkerProvider injects; install replaces the list with an immutable
     * copy.
     */
    private static List<String> targets = List.of();
    private static List<String> interfaceTargets = List.of();
    /**
     * Set only after the provider swap succeeds; a scan that finds no targets returns early and
     * leaves it false, so getMixins adds nothing and a later call scans again.
     */
    private static boolean installed;

    private ManagedContractDiscovery() {}

    static void install() {
        if (installed) {
            return;
        }
        var service = MixinService.getService();
        // The original provider serves ancestry lookups during matching and becomes
        // MarkerProvider's delegate.
        var provider = service.getBytecodeProvider();
        try {
            // A missing loading mod list throws NullPointerException, which reaches the outer
            // catch and resets all state.
            var mods = Objects.requireNonNull(FMLLoader.getLoadingModList(), "Forge mod discovery is not ready");
            // Insertion-ordered, so the target lists follow mod file order and then walk order.
            var candidates = new LinkedHashMap<String, byte[]>();
            for (var info : mods.getModFiles()) {
                var root = info.getFile().getSecureJar().getRootPath();
                try (var paths = Files.walk(root)) {
                    // The walk is collected into a list before any file is read, while the stream
                    // stays open inside the try-with-resources.
                    for (var path : paths.filter(path -> path.toString().endsWith(".class")).toList()) {
                        try {
                            var bytes = Files.readAllBytes(path);
                            var header = new ClassNode();
                            // Header-only parse: method names and descriptors survive but method
                            // bodies do not, which is all the cheap prefilters below need.
                            new ClassReader(bytes).accept(header, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
                                    | ClassReader.SKIP_FRAMES);
                            // Index the header of every eligible type so ancestry can be resolved later.
                            if (!header.name.startsWith("net/minecraftforge/")
                                    && !header.name.startsWith("com/garmera/hywrecruitmentmanager/")
                                    && !header.name.equals("module-info")) {
                                TYPES.put(header.name, header);
                                // && binds tighter than ||, so the client-package skip applies
                                // only on a dedicated server; skipped classes stay in TYPES for
                                // ancestry but never become candidates.
                                if (isMixin(header)
                                        || FMLLoader.getDist() == Dist.DEDICATED_SERVER
                                        && header.name.startsWith("net/minecraft/client/")) {
                                    continue;
                                }
                                var callbackContract = ManagedCallbackTransform.hasCallbacks(header);
                                // Cheap header prefilter: a class survives if the callback check,
                                // any of the three transform checks, or any method descriptor
                                // mentioning net/minecraft/world/ accepts it; the full match
                                // happens in the second pass.
                                if (!callbackContract && !NativeFlightStateTransform.hasFlightSetters(header)
                                        && !NativeConversionStateTransform.matches(header)
                                        && !NativeSleepStateTransform.matches(header)
                                        && !header.methods.stream().anyMatch(method ->
                                        method.desc.contains("net/minecraft/world/"))) {
                                    continue;
                                }
                                candidates.put(header.name, bytes);
                            }
                        } catch (IOException | RuntimeException | LinkageError unavailable) {
                            // An unreadable class is skipped without disabling discovery.
                            LOG.debug("Skipping unreadable optional army contract {}: {}",
                                    path, unavailable.toString());
                        }
                    }
                }
            }
            // Matching runs only after every file is indexed, so entity() can follow superclasses
            // that are declared in files walked later.
            var selected = new ArrayList<String>();
            var selectedInterfaces = new ArrayList<String>();
            for (var entry : candidates.entrySet()) {
                try {
                    var node = new ClassNode();
                    // Read the full class, including code, for contract matching.
                    new ClassReader(entry.getValue()).accept(node, 0);
                    // Interfaces go to their own list because they get their own marker mixin.
                    if (matchesContract(node, provider)) {
                        ((node.access & Opcodes.ACC_INTERFACE) != 0 ? selectedInterfaces : selected)
                                .add(node.name.replace('/', '.'));
                    }
                } catch (RuntimeException | LinkageError unavailable) {
                    LOG.debug("Skipping unavailable optional army contract {}: {}",
                            entry.getKey(), unavailable.toString());
                }
            }
            targets = List.copyOf(selected);
            interfaceTargets = List.copyOf(selectedInterfaces);
            // With the index cleared, later entityType calls resolve unindexed names through
            // OptionalMixinCatalog and the provider instead.
            TYPES.clear();
            ENTITIES.clear();
            // With nothing to target, the provider is left untouched and installed stays false.
            if (targets.isEmpty() && interfaceTargets.isEmpty()) {
                return;
            }
            // getDeclaredField looks only at the service's concrete class, so a service without a
            // bytecodeProvider field throws NoSuchFieldException and ends in the reset branch.
            var field = service.getClass().getDeclaredField("bytecodeProvider");
            field.setAccessible(true);
            field.set(service, new MarkerProvider(provider));
            installed = true;
            LOG.info("Discovered {} native entity/attack contracts and {} interface contracts for shared army compatibility",
                    targets.size(), interfaceTargets.size());
        } catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError error) {
            // Any failure, including a failed reflective swap, empties both lists and caches so
            // that mixins() reports nothing.
            TYPES.clear();
            ENTITIES.clear();
            targets = List.of();
            interfaceTargets = List.of();
            installed = false;
            // Discovery failures leave only the core army mixins active.
            LOG.debug("Optional native army contract discovery is unavailable; keeping core army mixins enabled", error);
        }
    }

    /**
     * Ors the transform predicates; because && binds tighter than ||, Entity ancestry is checked
     * only for the callback, entity-alliance, controller-query, ride-input, conversion, sleep and
     * flight predicates, while the others accept on their own. Each entity() call gets a fresh
     * visiting set but shares the ENTITIES cache. Example: a class matched only by
     * NativeRideInputTransform whose superclass chain ends at java/lang/Object is rejected.
     */
    static boolean matchesContract(ClassNode node, IClassBytecodeProvider provider) {
        try {
            var callback = ManagedCallbackTransform.hasCallbacks(node)
                    && entity(node.name, provider, new HashSet<>());
            // Contracts that name entity APIs additionally require proven Entity ancestry.
            return callback || NativeFactionRelationTransform.matches(node)
                    || ManagedSpeciesMixinPlugin.hasDamageSpeciesGuards(node)
                    || NativeEntityAllianceTransform.matches(node)
                    && entity(node.name, provider, new HashSet<>())
                    || NativeSpeciesExclusionTransform.matches(node)
                    || NativeCandidateAllianceTransform.matches(node)
                    || NativeCarrierCombatTransform.matches(node)
                    || NativeControllerQueryTransform.matches(node) && entity(node.name, provider, new HashSet<>())
                    || NativeRideInputTransform.matches(node) && entity(node.name, provider, new HashSet<>())
                    || NativeConversionStateTransform.matches(node) && entity(node.name, provider, new HashSet<>())
                    || NativeSleepStateTransform.matches(node) && entity(node.name, provider, new HashSet<>())
                    || NativeDamageCallTransform.hasDamageMethods(node)
                    || NativeFlightStateTransform.hasFlightSetters(node)
                    && entity(node.name, provider, new HashSet<>());
        } catch (IOException | ClassNotFoundException | RuntimeException | LinkageError unavailable) {
            LOG.debug("Skipping unavailable optional army contract {}: {}", node.name, unavailable.toString());
            return false;
        }
    }

    static boolean installed() { return installed; }

    /**
     * ASM leaves either annotation list null when it has no entries, so both are null-checked
     * before streaming.
     */
    private static boolean isMixin(ClassNode node) {
        return (node.visibleAnnotations != null && node.visibleAnnotations.stream()
                .anyMatch(annotation -> annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")))
                || (node.invisibleAnnotations != null && node.invisibleAnnotations.stream()
                .anyMatch(annotation -> annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")));
    }

    /**
     * Names are relative to the mixin package, and each marker is listed only when its own target
     * list has entries.
     */
    static List<String> mixins() {
        var mixins = new ArrayList<String>();
        if (!targets.isEmpty()) {
            mixins.add("ManagedDiscoveredContractMixin");
        }
        if (!interfaceTargets.isEmpty()) {
            mixins.add("ManagedDiscoveredInterfaceContractMixin");
        }
        return List.copyOf(mixins);
    }

    /**
     * Repeats matchesContract's callback test (callbacks plus Entity ancestry) for postApply,
     * resolving through the Mixin service's current bytecode provider.
     */
    static boolean wrapsCallbacks(ClassNode node) {
        try {
            return ManagedCallbackTransform.hasCallbacks(node)
                    && entity(node.name, MixinService.getService().getBytecodeProvider(), new HashSet<>());
        } catch (IOException | ClassNotFoundException | RuntimeException | LinkageError error) {
            LOG.debug("Skipping unavailable native callback ancestry {}: {}", node.name, error.toString());
            return false;
        }
    }

    // Any failure while resolving the ancestry counts as not an entity.
    static boolean entityType(String name) {
        try {
            // Unlike the other callers, this also catches ServiceNotAvailableError, thrown when no
            // Mixin service can be obtained.
            return entity(name, MixinService.getService().getBytecodeProvider(), new HashSet<>());
        } catch (IOException | ClassNotFoundException | RuntimeException | LinkageError | ServiceNotAvailableError unavailable) {
            return false;
        }
    }

    /**
     * Recursive superclass walk: null or java/lang/Object gives false,
     * net/minecraft/world/entity/Entity gives true, and anything else takes its cached answer or
     * its superclass's answer. Interfaces resolve false because their superName is
     * java/lang/Object. Example: for A extends B extends Entity, entity(A) recurses to B and then
     * to Entity, caching true for B and then for A.
     */
    private static boolean entity(String name, IClassBytecodeProvider provider,
                                  Set<String> visiting) throws IOException, ClassNotFoundException {
        if (name == null || name.equals("java/lang/Object")) {
            return false;
        }
        if (name.equals("net/minecraft/world/entity/Entity")) {
            return true;
        }
        var known = ENTITIES.get(name);
        if (known != null) {
            return known;
        }
        // A name already on the current path means a cycle; it returns false without caching, so
        // another path can still resolve it.
        if (!visiting.add(name)) {
            return false;
        }
        var node = TYPES.get(name);
        if (node == null) {
            // Unindexed types are only asked of Mixin when the optional catalog can resolve them.
            if (!OptionalMixinCatalog.canResolve(name)) {
                ENTITIES.put(name, false);
                return false;
            }
            // The provider takes dotted names; its ClassNotFoundException or IOException
            // propagates to the caller's catch.
            node = provider.getClassNode(name.replace('/', '.'));
        }
        var result = entity(node.superName, provider, visiting);
        ENTITIES.put(name, result);
        return result;
    }

    /**
     * Passes every request through to the original provider, except requests for the two marker
     * mixins, whose nodes are edited before Mixin reads their annotations.
     */
    private record MarkerProvider(IClassBytecodeProvider delegate)
            implements IClassBytecodeProvider {
        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return mark(name, delegate.getClassNode(name));
        }

        @Override
        public ClassNode getClassNode(String name, boolean transformers) throws ClassNotFoundException, IOException {
            return mark(name, delegate.getClassNode(name, transformers));
        }

        private ClassNode mark(String name, ClassNode node) {
            // Names may arrive with either separator, so both forms are normalised before
            // comparing.
            var canonical = name.replace('/', '.');
            if (!canonical.equals(MARKER) && !canonical.equals(INTERFACE_MARKER)) {
                return node;
            }
            var selected = canonical.equals(INTERFACE_MARKER) ? interfaceTargets : targets;
            if (node.invisibleAnnotations != null) {
                for (var annotation : node.invisibleAnnotations) {
                    if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                        // ASM stores annotation values as a flat name/value list, so even indexes
                        // hold names and the next slot holds the value; the targets value is
                        // replaced with a mutable copy of the selected list.
                        for (int index = 0; index < annotation.values.size(); index += 2) {
                            if (annotation.values.get(index).equals("targets")) {
                                annotation.values.set(index + 1, new ArrayList<>(selected));
                            }
                        }
                    }
                }
            }
            return node;
        }
    }
}
