/*
 * Lets the user pick either one sound id or a random pool of ids, preview the choice locally, and
 * pass the resulting id string to a consumer. The id string holds the state in both modes: a pool
 * is stored as SoundChoices.encode output, and pool mode starts on when the initial id contains
 * "|". Preview volume and pitch are kept as text, parsed only when Listen runs, and never passed
 * to the consumer. The current preview is stopped before a new one plays, on reset and when the
 * screen is removed.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.audio.SoundPools;
import com.garmera.hywrecruitmentmanager.editor.data.SoundChoices;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

/** Single-sound and random-pool selector used by feature pickers and replacements. */
public final class SoundSelectionScreen extends EditorFormScreen {
    /**
     * Volume and pitch stay as strings, so typed text may be invalid until listen parses it.
     */
    private String id, volume, pitch;
    private boolean poolMode;
    /**
     * The current preview instance, kept so stop can cancel it.
     */
    private SoundInstance playing;
    private final Consumer<String> save;
    private final boolean allowSilence, allowPool;

    public SoundSelectionScreen(Screen parent, String id, double volume, double pitch,
                                Consumer<String> save) {
        // Defaults: no Silent choice, and pools allowed.
        this(parent, id, volume, pitch, save, false, true);
    }
    public SoundSelectionScreen(Screen parent, String id, double volume, double pitch,
                                Consumer<String> save, boolean allowSilence) {
        this(parent, id, volume, pitch, save, allowSilence, true);
    }
    public SoundSelectionScreen(Screen parent, String id, double volume, double pitch,
                                Consumer<String> save, boolean allowSilence, boolean allowPool) {
        super(parent, "Sound Selection");
        this.id = id;
        this.volume = volume + "";
        this.pitch = pitch + "";
        this.save = save;
        this.allowSilence = allowSilence;
        this.allowPool = allowPool;
        poolMode = id.contains("|");
    }

    private List<ListPickerScreen.Choice> choices() {
        ArrayList<ListPickerScreen.Choice> result = new ArrayList<>();
        // Silent has an empty id, so it is offered only in single mode; pool additions skip empty
        // ids anyway.
        if (allowSilence && !poolMode)
            result.add(new ListPickerScreen.Choice("", "Silent (no sound)"));
        // Registry ids are sorted, and each is also used as its own label.
        ForgeRegistries.SOUND_EVENTS.getKeys().stream().sorted().forEach(k ->
                result.add(new ListPickerScreen.Choice(k.toString(), k.toString())));
        return result;
    }

    @Override
    protected String subtitle() {
        return poolMode ? "One random sound per event. Add up to 64 sounds; each has equal chance."
                : "Select one sound, or create a random pool. Listen plays only for you.";
    }

    @Override
    protected void buildRows() {
        if (allowPool)
            toggle("Random sound pool", poolMode,
                    "Each event chooses one available sound from this list. Off keeps the first sound.",
                    v -> { poolMode = v; if (!v) { var entries = SoundChoices.entries(id); id = entries.isEmpty() ? "" : entries.get(0); } });
        if (poolMode) {
            action("Add sound", "Choose sound",
                    "Listen to sounds below. Duplicate entries are not added.", () -> {
                        // The 64-entry cap is checked before the picker opens.
                        if (SoundChoices.entries(id).size() >= 64) {
                            fail(new IllegalArgumentException("Maximum 64 sounds"));
                            return;
                        }
                        f_96541_.m_91152_(new ListPickerScreen(this, "Add Sound", choices(), next -> {
                            ArrayList<String> values = new ArrayList<>(SoundChoices.entries(id));
                            // Empty picks and duplicates leave the pool unchanged.
                            if (!next.isEmpty() && !values.contains(next)) values.add(next);
                            id = SoundChoices.encode(values);
                        }));
                    });
            List<String> entries = SoundChoices.entries(id);
            for (int i = 0; i < entries.size(); i++) {
                // Each row captures its position, and × decodes the id again at click time before
                // it removes that position.
                int index = i;
                String sound = entries.get(i);
                selection("Sound " + (i + 1), sound,
                        "Click to listen. × removes only this pool entry.", () -> listen(sound),
                        () -> {
                            ArrayList<String> values = new ArrayList<>(SoundChoices.entries(id));
                            values.remove(index);
                            id = SoundChoices.encode(values);
                        });
            }
        } else {
            selection("Sound", SoundChoices.label(id),
                    allowSilence
                            ? "Empty selection silences this original sound. Removing its pair restores native audio."
                            : "Choose a registered sound. Empty plays no sound.",
                    () -> f_96541_.m_91152_(new ListPickerScreen(this, "Choose Sound", choices(), v -> id = v)),
                    () -> id = "");
        }
        field("Preview volume", volume, "0 to 4. The feature's own Volume setting is saved separately.",
                v -> volume = v);
        field("Preview pitch", pitch, "0.1 to 4. The feature's own Pitch setting is saved separately.",
                v -> pitch = v);
        action("Listen", poolMode ? "Play random sound" : "Play sound",
                "Plays only for you; a pool chooses again on each click.", () -> listen(id));
        action("Stop", "Stop sound", "Stops only this preview sound.", this::stop);
    }

    private void listen(String selected) {
        try {
            stop();
            if (selected.isEmpty()) { message = "Silent (no sound)."; return; }
            // Picks one event from the single id or the pool; null counts as unavailable.
            SoundEvent event = SoundPools.choose(selected, RandomSource.m_216327_());
            // A NumberFormatException from bad text is a RuntimeException too, so it also ends in
            // fail.
            double v = Double.parseDouble(volume), p = Double.parseDouble(pitch);
            // Accepts volume from 0 to 4 and pitch from 0.1 to 4; NaN and infinite values are
            // rejected.
            if (event == null || !Double.isFinite(v) || !Double.isFinite(p) ||
                    v < 0 || v > 4 || p < 0.1 || p > 4)
                throw new IllegalArgumentException("Choose an available sound, volume and pitch");
            playing = SimpleSoundInstance.m_119755_(event, (float) p, (float) v);
            f_96541_.m_91106_().m_120367_(playing);
        } catch (RuntimeException bad) { fail(bad); }
    }

    private void stop() {
        // Does nothing when no preview is playing.
        if (playing != null) {
            f_96541_.m_91106_().m_120399_(playing);
            playing = null;
        }
    }

    @Override
    public void m_7861_() { stop(); }

    @Override
    protected void apply() {
        try {
            // Validates the encoded selection before saving
            SoundChoices.entries(id);
            // If decoding throws, the consumer is never called and the error is shown on this
            // screen.
            save.accept(id);
            m_7379_();
        } catch (RuntimeException bad) { fail(bad); }
    }

    @Override
    protected void reset() {
        // Besides clearing the selection, reset stops any preview and turns pool mode off.
        stop();
        id = "";
        poolMode = false;
        volume = "1";
        pitch = "1";
    }
}
