/*
 * Lists and applies natural variant choices for a mob. Registered adapters are asked first, in
 * registration order. The first one that supports the mob owns both the listing and the applying.
 * Otherwise built-in cases cover sheep, llamas, cats, frogs, enum-based variant holders and a
 * class-name-detected elephant. Choice ids carry a prefix ("sheep:", "llama:", "cat:", "frog:",
 * "enum:", "alex_tusked:") that applyChecked dispatches on. The public methods turn runtime and
 * linkage errors into an empty list or false.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime.random;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.item.DyeColor;

/** Natural-variant choices, with a registry of optional extension adapters. */
public final class NaturalVariants {
    /**
     * The id is what apply receives back; the label is for display only.
     */
    public record Choice(String id, String label) {}

    /**
     * For the built-in checks to be bypassed, supports must return true. apply is reached only
     * with an id that this adapter's own choices listed.
     */
    public interface Adapter {
        boolean supports(Mob mob);
        List<Choice> choices(Mob mob);
        boolean apply(Mob mob, String choiceId);
    }

    /**
     * A copy-on-write list lets lookups iterate a snapshot while register or unregister run
     * concurrently.
     */
    private static final List<Adapter> EXTENSIONS = new CopyOnWriteArrayList<>();

    private NaturalVariants() {
    }

    public static void register(Adapter adapter) {
        // At most 64 adapters: with 64 already registered, the next call throws. A null adapter is
        // rejected after the size check.
        if (EXTENSIONS.size() >= 64) throw new IllegalStateException("Too many variant adapters");
        EXTENSIONS.add(Objects.requireNonNull(adapter));
    }

    public static void unregister(Adapter adapter) {
        // Removes by equals. Removing an unregistered adapter has no effect.
        EXTENSIONS.remove(adapter);
    }

    public static List<Choice> choices(Mob mob) {
        try { return choicesChecked(mob); } catch (RuntimeException | LinkageError unsupported) { return List.of(); }
    }

    private static List<Choice> choicesChecked(Mob mob) {
        for (Adapter adapter : EXTENSIONS) {
            try {
                // The first supporting adapter decides, even if it lists nothing. An adapter that
                // throws, or returns an invalid list via bounded, is skipped and the next one is
                // tried.
                if (adapter.supports(mob)) return bounded(adapter.choices(mob));
            } catch (RuntimeException | LinkageError ignored) {
                // A third-party adapter may fail; isolate it from the rest of the editor.
            }
        }
        // One choice per dye color. For example, name "light_blue" gives id "sheep:light_blue" and
        // label "Light blue".
        if (mob instanceof Sheep) return java.util.Arrays.stream(DyeColor.values())
                .map(value -> new Choice("sheep:" + value.m_41065_(), title(value.m_41065_())))
                .toList();
        if (mob instanceof Llama) return List.of(
                new Choice("llama:0", "Cream"), new Choice("llama:1", "White"),
                new Choice("llama:2", "Brown"), new Choice("llama:3", "Gray"));
        // Registry keys are sorted. The id holds the full key, while the label uses only the path.
        if (mob instanceof Cat) return BuiltInRegistries.f_256754_.m_6566_().stream()
                .sorted().map(value -> new Choice("cat:" + value, title(value.m_135815_()))).toList();
        if (mob instanceof Frog) return BuiltInRegistries.f_256770_.m_6566_().stream()
                .sorted().map(value -> new Choice("frog:" + value, title(value.m_135815_()))).toList();
        // Any variant holder whose current variant is an enum lists all constants of that enum,
        // but only up to 64. Larger enums fall through to the remaining checks.
        if (mob instanceof VariantHolder<?> holder && holder.m_28554_() instanceof Enum<?> value) {
            Enum<?>[] constants = value.getDeclaringClass().getEnumConstants();
            if (constants.length <= 64) return java.util.Arrays.stream(constants)
                    .map(entry -> new Choice("enum:" + entry.name(), title(entry.name()))).toList();
        }
        if (elephant(mob)) return List.of(
                new Choice("alex_tusked:false", "Untusked (native attributes)"),
                new Choice("alex_tusked:true", "Tusked (native attributes)"));
        return List.of();
    }

    public static boolean apply(Mob mob, String choiceId) {
        // Rejects null or empty ids before any adapter or built-in is consulted.
        if (choiceId == null || choiceId.isEmpty()) return false;
        try { return applyChecked(mob, choiceId); } catch (RuntimeException | LinkageError unsupported) { return false; }
    }

    private static boolean applyChecked(Mob mob, String choiceId) {
        for (Adapter adapter : EXTENSIONS) {
            try {
                // A supporting adapter's apply runs only if the id appears in its validated list.
                // Either way, the built-ins are never tried for that mob.
                if (adapter.supports(mob)) return bounded(adapter.choices(mob)).stream()
                        .anyMatch(choice -> choice.id().equals(choiceId)) && adapter.apply(mob, choiceId);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // Re-lists the built-in choices so unknown ids are rejected before parsing. For example,
        // "llama:9" fails here rather than reaching parseInt.
        if (choices(mob).stream().noneMatch(choice -> choice.id().equals(choiceId))) return false;
        if (mob instanceof Sheep sheep && choiceId.startsWith("sheep:")) {
            for (DyeColor color : DyeColor.values()) {
                if (choiceId.equals("sheep:" + color.m_41065_())) {
                    sheep.m_29855_(color);
                    return true;
                }
            }
        }
        if (mob instanceof Llama llama && choiceId.startsWith("llama:")) {
            // substring(6) drops "llama:", so "llama:2" passes 2 to m_262458_.
            llama.m_28464_(Llama.Variant.m_262458_(Integer.parseInt(choiceId.substring(6))));
            return true;
        }
        if (mob instanceof Cat cat && choiceId.startsWith("cat:")) {
            // substring(4) drops "cat:", leaving the full registry key built by choicesChecked.
            cat.m_28464_(BuiltInRegistries.f_256754_.m_7745_(
                    new ResourceLocation(choiceId.substring(4))));
            return true;
        }
        if (mob instanceof Frog frog && choiceId.startsWith("frog:")) {
            frog.m_28464_(BuiltInRegistries.f_256770_.m_7745_(
                    new ResourceLocation(choiceId.substring(5))));
            return true;
        }
        // A raw VariantHolder allows passing the looked-up constant to the setter without a type
        // mismatch.
        if (mob instanceof VariantHolder holder && holder.m_28554_() instanceof Enum<?> value
                && choiceId.startsWith("enum:")) {
            holder.m_28464_(Enum.valueOf(value.getDeclaringClass(), choiceId.substring(5)));
            return true;
        }
        if (elephant(mob) && choiceId.startsWith("alex_tusked:")) {
            try {
                // substring(12) drops "alex_tusked:". The setter is invoked reflectively only when
                // the current state differs, and a missing method yields false.
                boolean target = Boolean.parseBoolean(choiceId.substring(12));
                if ((boolean) mob.getClass().getMethod("isTusked").invoke(mob) != target) {
                    mob.getClass().getMethod("setTusked", boolean.class).invoke(mob, target);
                }
                return true;
            } catch (ReflectiveOperationException | LinkageError incompatible) {
                return false;
            }
        }
        return false;
    }

    private static boolean elephant(Mob mob) {
        // Walks the superclass chain, so subclasses of the named elephant class also match.
        for (Class<?> type = mob.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("com.github.alexthe666.alexsmobs.entity.EntityElephant")) return true;
        }
        return false;
    }

    /**
     * Adapter lists are limited to 64 entries, with ids and labels at most 256 characters. Ids
     * must be non-blank and unique, and labels non-null. Violations throw, and the caller's catch
     * turns that into skipping the adapter.
     */
    private static List<Choice> bounded(List<Choice> choices) {
        if (choices.size() > 64) throw new IllegalArgumentException("Variant adapter lists more than 64 choices");
        HashSet<String> ids = new HashSet<>();
        for (Choice choice : choices) {
            if (choice == null || choice.id() == null || choice.id().isBlank() || choice.id().length() > 256
                    || choice.label() == null || choice.label().length() > 256
                    || !ids.add(choice.id())) {
                throw new IllegalArgumentException("Invalid or repeated variant adapter choice");
            }
        }
        return List.copyOf(choices);
    }

    private static String title(String value) {
        // Lower-cases, swaps underscores for spaces and capitalizes the first character. For
        // example, "RED_SANDSTONE" becomes "Red sandstone", and an empty string is returned as is.
        String lower = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
