/*
 * Immutable settings for throwing a held item as a projectile. The compact constructor fills null
 * parts with defaults and checks ranges, and REGISTERED style leaves the feature disabled.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

public record HeldItemThrowSpec(
    Style style, Hand hand, boolean consumeItem, double gravity,
    Boolean useItemAttackDamage, boolean tridentRebound, Double visualScale) {
    public enum Style {
        REGISTERED("Registered projectile"),
        ARROW("Held item / Arrow"),
        TRIDENT("Held item / Trident"),
        SNOWBALL("Held item / Snowball");
        private final String label;
        Style(String label) { this.label = label; }
        public String label() { return label; }
    }
    public enum Hand { MAIN, OFF }

    /**
     * Shorter form used by DEFAULT: item attack damage on, no trident rebound, visual scale 1.0.
     */
    public HeldItemThrowSpec(Style style, Hand hand, boolean consumeItem, double gravity) {
        this(style, hand, consumeItem, gravity, true, false, 1.0d);
    }

    public static final HeldItemThrowSpec DEFAULT = new HeldItemThrowSpec(Style.REGISTERED, Hand.MAIN, false, 0.05d);

    /**
     * Nulls become REGISTERED, MAIN, true and 1.0 before the checks. Gravity must be finite within
     * 0–1 and scale within 0.1–4, otherwise IllegalArgumentException, so NaN fails too.
     */
    public HeldItemThrowSpec {
        style = style == null ? Style.REGISTERED : style;
        hand = hand == null ? Hand.MAIN : hand;
        useItemAttackDamage = useItemAttackDamage == null || useItemAttackDamage;
        visualScale = visualScale == null ? 1d : visualScale;
        if (!Double.isFinite(gravity) || gravity < 0d || gravity > 1d) throw new IllegalArgumentException("Projectile gravity must be 0–1");
        if (!Double.isFinite(visualScale) || visualScale < 0.1d || visualScale > 4d)
            throw new IllegalArgumentException("Projectile visual scale must be 0.1–4");
    }
    public boolean enabled() { return style != Style.REGISTERED; }
}
