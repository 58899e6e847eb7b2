/*
 * Edits a particle id and its parameter text, offers every registered particle type in a picker,
 * and can open ParticlePreviewScreen for the current pair. Choosing a new type replaces the
 * parameters with the FeatureParticles defaults for that id. Preview and save both run
 * FeatureParticles.parse on the pair first. If parsing throws, the exception text is shown through
 * message and error and the screen stays open. The Selection reaches the save callback only when
 * parsing succeeds.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.combat.features.FeatureParticles;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraftforge.registries.ForgeRegistries;

/** Selects a particle type and its native parameters. */
public final class ParticleSelectionScreen extends EditorFormScreen {
    public record Selection(String id, String arguments) {}

    private String id;
    private String arguments;
    private final Consumer<Selection> save;

    public ParticleSelectionScreen(Screen parent, String id, String arguments,
            Consumer<Selection> save) {
        super(parent, "Particle Selection");
        this.id = id;
        // A null parameter string becomes an empty string, so the field and parse never receive
        // null.
        this.arguments = arguments == null ? "" : arguments;
        this.save = save;
    }

    @Override
    protected void buildRows() {
        // Registry keys are sorted in their natural order, and each key string is used as both the
        // label and the value of its choice.
        action("Particle", id,
                "All registered particle types. Native parameter formats also work for addon particles.",
                () -> f_96541_.m_91152_(new ListPickerScreen(this, "Choose Particle",
                        ForgeRegistries.PARTICLE_TYPES.getKeys().stream().sorted()
                                .map(k -> new ListPickerScreen.Choice(k.toString(), k.toString()))
                                .toList(),
                        v -> {
                            id = v;
                            arguments = FeatureParticles.defaults(v);
                        })));
        field("Parameters", arguments,
                "Native particle parameters. Dust: red green blue size. Item: item ID with "
                        + "its data. Block: block ID and properties. Vibration: destination X Y"
                        + " Z and arrival ticks. Simple particles need no parameters.",
                16384, true, v -> arguments = v);
        action("Preview particle", "Watch on platform",
                "Shows the selected native particle locally. No unit is modified.", () -> {
                    try {
                        // Parsing before opening the preview keeps a bad parameter string on this
                        // screen with its error shown, rather than opening a preview.
                        ParticleOptions particle = FeatureParticles.parse(id, arguments);
                        f_96541_.m_91152_(new ParticlePreviewScreen(this, particle));
                    } catch (Exception bad) {
                        message = bad.getMessage();
                        error = true;
                    }
                });
    }

    @Override
    protected void apply() {
        try {
            FeatureParticles.parse(id, arguments);
            save.accept(new Selection(id, arguments));
            m_7379_();
        } catch (Exception bad) {
            message = bad.getMessage();
            error = true;
        }
    }

    @Override
    protected void reset() {
        // This only resets the draft. Nothing reaches the save callback until apply succeeds.
        id = "minecraft:end_rod";
        arguments = "";
    }
}
