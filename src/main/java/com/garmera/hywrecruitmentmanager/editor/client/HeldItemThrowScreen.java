/*
 * Keeps an editable draft of a HeldItemThrowSpec and turns it back into a spec when the form is
 * applied. The constructor copies the initial spec into fields, and buildRows draws one row per
 * field whose callbacks write straight back into that draft. apply then parses the text fields,
 * builds a new spec and passes it to the save callback. If parsing or construction throws, nothing
 * is saved and the screen stays open; reset only reloads the draft from DEFAULT.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.HeldItemThrowSpec;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

public final class HeldItemThrowScreen extends EditorFormScreen {
    /**
     * Called only from apply, and only after every text field has parsed into a spec.
     */
    private final Consumer<HeldItemThrowSpec> save;
    private HeldItemThrowSpec.Style style;
    private HeldItemThrowSpec.Hand hand;
    private boolean consume;
    private boolean itemDamage;
    private boolean rebound;
    /**
     * Gravity and scale are kept as raw text, so half-typed or invalid input survives rebuilds
     * until apply parses it.
     */
    private String gravity;
    private String scale;

    public HeldItemThrowScreen(Screen parent, HeldItemThrowSpec initial,
            Consumer<HeldItemThrowSpec> save) {
        super(parent, "Projectile Source / Held Item");
        this.save = save;
        // Fills the draft before buildRows runs, since every row reads these fields.
        load(initial);
    }

    private void load(HeldItemThrowSpec spec) {
        style = spec.style();
        hand = spec.hand();
        consume = spec.consumeItem();
        gravity = Double.toString(spec.gravity());
        itemDamage = spec.useItemAttackDamage();
        rebound = spec.tridentRebound();
        scale = Double.toString(spec.visualScale());
    }

    @Override protected String subtitle() {
        return "Throw the current equipment stack's appearance, without invoking its native weapon ability.";
    }

    @Override protected void buildRows() {
        action("Projectile source", style.label(),
                "Registered projectile keeps the selected entity type. Held item modes throw a visual copy of the selected hand's current item. An empty hand cannot fire. Item variants are retained; private weapon abilities are not called. Item attack damage is enabled by default; disable it to use the firing rule damage. Arrow/Trident styles stick briefly to blocks; Snowball disappears on contact.",
                () -> {
            // Adding one to the ordinal and taking the remainder by the constant count makes the
            // last style wrap back to the first.
            style = HeldItemThrowSpec.Style.values()[
                    (style.ordinal()+1)%HeldItemThrowSpec.Style.values().length];
            // Each style change overwrites any typed gravity with that style's default: 0.03 for
            // snowball, 0.05 for every other style. rebuild is needed because the rows shown
            // depend on the style.
            gravity = style == HeldItemThrowSpec.Style.SNOWBALL ? "0.03" : "0.05";
            rebuild();
        });
        // REGISTERED hides the hand, consume, damage, scale and gravity rows, but their draft
        // values are still passed to the spec on apply.
        if (style != HeldItemThrowSpec.Style.REGISTERED) {
            action("Equipment hand", hand == HeldItemThrowSpec.Hand.MAIN ? "Main hand" : "Offhand",
                    "Read this hand at each shot. Changing equipment changes subsequent projectiles.", () -> {
                hand = hand == HeldItemThrowSpec.Hand.MAIN ? HeldItemThrowSpec.Hand.OFF
                        : HeldItemThrowSpec.Hand.MAIN;
                rebuild();
            });
            toggle("Consume held item", consume,
                    "Off: keep the equipment. On: consume one item after each successfully spawned projectile, including each burst pellet. Empty hands stop firing. These projectiles cannot be picked up and do not return items.", v -> consume=v);
            toggle("Use item attack damage", itemDamage,
                    "On by default: use the selected item's attack-damage attributes with the standard base of 1, including item attribute data. This replaces Damage override / feature power for direct hits. Does not copy the mob's Strength, edited damage or private melee abilities. Off: use the firing rule's damage; -1 uses Arrow 4, Trident 8, Snowball 0. Armor and army protections still apply.", v -> itemDamage=v);
            // The rebound row appears only for the trident style; for other styles the stored flag
            // is still saved unchanged.
            if (style == HeldItemThrowSpec.Style.TRIDENT) toggle("Rebound after entity hit", rebound,
                    "Off by default. On: after the last allowed pierced target, rebound and fall like a vanilla thrown trident instead of disappearing. Cannot damage another entity afterward. Falls even when launch gravity is zero. No item pickup or Loyalty return.", v -> rebound=v);
            field("Projectile visual scale", scale,
                    "Visual size multiplier from 0.1 to 4. Default 1 preserves this style's existing size. Applies to item models and real tridents, including previews. Does not enlarge the collision box or damage radius.", v -> scale=v);
            field("Projectile gravity", gravity,
                    "0 disables gravity. 0.05 is the arrow/trident default; 0.03 is the snowball default. Allowed 0–1. Speed, spread, damage and impact results use the firing rule's existing settings.", v -> gravity=v);
        }
    }

    @Override protected void apply() {
        try {
            // Bad text makes Double.parseDouble throw NumberFormatException, which the
            // RuntimeException catch sends to fail, so save is skipped.
            save.accept(new HeldItemThrowSpec(style, hand, consume,
                    Double.parseDouble(gravity), itemDamage, rebound, Double.parseDouble(scale)));
            // Reached only after save.accept returns normally.
            m_7379_();
        } catch (RuntimeException e) { fail(e); }
    }
    /**
     * Replaces the draft only; nothing reaches the save callback until apply succeeds.
     */
    @Override protected void reset() { load(HeldItemThrowSpec.DEFAULT); }
}
