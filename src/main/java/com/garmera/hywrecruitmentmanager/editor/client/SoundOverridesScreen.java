/*
 * Edits a map from original sound id to replacement id, seeded from an initial SoundOverridesSpec
 * and handed back as a new spec on apply. Rows are built from the current state: an add action, a
 * suggestion row for each suggested sound not yet paired, and an editable row for each pair. A
 * replacement is chosen in SoundSelectionScreen with silence allowed, and choosing the original
 * itself drops the pair.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.SoundChoices;
import com.garmera.hywrecruitmentmanager.editor.data.SoundOverridesSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

/** Editor for original-to-replacement sound pairs. */
public final class SoundOverridesScreen extends EditorFormScreen {
    /**
     * Insertion order keeps the pair rows in a stable order.
     */
    private final Map<String, String> replacements = new LinkedHashMap<>();
    private final List<String> suggested;
    private final Consumer<SoundOverridesSpec> save;

    public SoundOverridesScreen(Screen parent, String title, SoundOverridesSpec initial,
                                List<String> suggested, Consumer<SoundOverridesSpec> save) {
        super(parent, title);
        replacements.putAll(initial.replacements());
        this.suggested = List.copyOf(suggested);
        this.save = save;
    }

    @Override
    protected String subtitle() {
        return "Choose a replacement or Silent. Removing a pair restores its original sound.";
    }

    @Override
    protected void buildRows() {
        action("Add sound replacement", "Choose original sound",
                "All registered sounds are available, including mod sounds. Only this unit or spell is affected.", () -> {
                    // The 64-pair cap is checked before the picker opens, so no pick is made only
                    // to be rejected.
                    if (replacements.size() >= 64) {
                        fail(new IllegalArgumentException("Maximum 64 replacements"));
                        return;
                    }
                    f_96541_.m_91152_(new SoundSelectionScreen(this, "", 1, 1,
                            id -> { if (!id.isEmpty()) replacements.putIfAbsent(id, id); }, false, false));
                });
        for (String original : suggested) {
            // A suggestion that is already paired shows only its pair row.
            if (!replacements.containsKey(original))
                action(original, "Native — change",
                        "Suggested native sound: " + original + ". Some mods play additional sounds; use Choose original sound to add those.",
                        () -> choose(original));
        }
        // Iterates over a snapshot so the removal callbacks do not act on a live view of the map.
        for (var pair : new ArrayList<>(replacements.entrySet())) {
            selection(pair.getKey(), SoundChoices.label(pair.getValue()),
                    "Original: " + pair.getKey() + "\nReplacement: " + SoundChoices.label(pair.getValue()) +
                            "\n× restores this sound's native behavior.",
                    () -> choose(pair.getKey()), () -> replacements.remove(pair.getKey()));
        }
    }

    private void choose(String original) {
        // The selector opens on the current replacement, or on the original when the sound has no
        // pair yet.
        f_96541_.m_91152_(new SoundSelectionScreen(this, replacements.getOrDefault(original, original), 1, 1,
                replacement -> {
                    // Picking the original removes the pair, which restores native audio; an empty
                    // id (Silent) is stored as a real replacement.
                    if (replacement.equals(original)) replacements.remove(original);
                    else replacements.put(original, replacement);
                }, true));
    }

    @Override
    protected void apply() {
        try {
            // The spec may reject the map; a RuntimeException is reported through fail and the
            // screen stays open.
            save.accept(new SoundOverridesSpec(replacements));
            m_7379_();
        } catch (RuntimeException bad) {
            fail(bad);
        }
    }

    @Override
    protected void reset() {
        replacements.clear();
    }
}
