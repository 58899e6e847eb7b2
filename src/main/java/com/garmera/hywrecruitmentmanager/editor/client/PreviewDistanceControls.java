/*
 * Holds a preview distance as either one of four presets (Auto 0, Near 1.5, Medium 6, Far 16) or
 * as Custom text, and builds a cycling button plus a text box for it. mode indexes NAMES, and
 * values below 4 also index VALUES. Mode 4 reads custom through PreviewDistance.validate. Callers
 * check valid() before using distance(). The restart callback lets the owning screen rebuild its
 * scene after a change.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.mage.PreviewDistance;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Cycling preset and custom-value controls for a preview distance. */
public final class PreviewDistanceControls {
    private static final String[] NAMES = {"Auto", "Near", "Medium", "Far", "Custom"};
    private static final double[] VALUES = {0, 1.5, 6, 16};
    private int mode;
    private String custom = "6";
    private EditBox field;
    /**
     * valid() applies this lower bound to non-zero distances; zero is accepted as Auto.
     */
    private final double minimum;

    public PreviewDistanceControls() { this(0.5); }
    public PreviewDistanceControls(double minimum) { this.minimum = minimum; }

    public void select(double distance) {
        PreviewDistance.validate(distance);
        // Defaults to Custom holding the value's text, and switches to a preset only on an exact
        // match. Example: 6.0 gives Medium, while 5.9 stays Custom.
        mode = 4;
        custom = Double.toString(distance);
        for (int i = 0; i < VALUES.length; i++) if (VALUES[i] == distance) { mode = i; break; }
    }

    public double distance() {
        return mode < 4 ? VALUES[mode]
                : PreviewDistance.validate(Double.parseDouble(custom));
    }

    public boolean valid() {
        try {
            double value = distance();
            // Parse and validation failures make distance() throw, and that counts as invalid
            // here.
            return value == 0 || value >= minimum;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    public void add(Font font, int x, int y, int width,
            Consumer<AbstractWidget> add,
            Runnable restart) {
        Button button = Button.m_253074_(
                Component.m_237113_("Distance: " + NAMES[mode]),
                b -> {
                    mode = (mode + 1) % NAMES.length;
                    b.m_93666_(Component
                            .m_237113_("Distance: " + NAMES[mode]));
                    field.f_93624_ = mode == 4;
                    // Restart runs only for a usable distance, so cycling to Custom while the text
                    // is bad does not rebuild.
                    if (valid()) restart.run();
                }).m_252987_(x, y, Math.max(60, width - 68), 20).m_253136_();
        button.m_257544_(Tooltip.m_257550_(
                Component.m_237113_(
                        "Auto uses a distance suitable for this ability. Near: "
                                + "1.5, Medium: 6, Far: 16 blocks. Custom: "
                                + minimum + "–32"
                                + ". Only the preview changes.")));
        add.accept(button);
        field = new EditBox(font, x + Math.max(60, width - 68) + 4, y, 60, 20,
                Component.m_237113_("Custom preview distance"));
        field.m_94199_(6);
        field.m_94144_(custom);
        field.f_93624_ = mode == 4;
        field.m_94151_(v -> {
            custom = v;
            // Each edit is stored even when it is invalid; restart runs only when distance()
            // returns normally.
            try { distance(); restart.run(); } catch (RuntimeException ignored) {}
        });
        field.m_257544_(Tooltip.m_257550_(
                Component.m_237113_(
                        "Distance in blocks. The scene restarts after you finish typing.")));
        add.accept(field);
    }

    public void tick() { if (field != null) field.m_94120_(); }
}
