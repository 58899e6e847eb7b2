// Stand-in for Minecraft's MobEffectInstance (not the real class): an effect with duration, level and flags; counts down and saves to NBT.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int f_267451_ = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    private MobEffectInstance hiddenEffect;

    public MobEffectInstance(MobEffect effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect, duration, amplifier, ambient, visible, showIcon, null);
    }

    /**
     * No factor data is kept or saved, unlike Minecraft, where darkness instances carry it.
     */
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon,
            MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this.effect = other.effect;
        setDetailsFrom(other);
    }

    private void setDetailsFrom(MobEffectInstance other) {
        this.duration = other.duration;
        this.amplifier = other.amplifier;
        this.ambient = other.ambient;
        this.visible = other.visible;
        this.showIcon = other.showIcon;
    }

    public MobEffect m_19544_() {
        return effect;
    }

    public int m_19557_() {
        return duration;
    }

    public int m_19564_() {
        return amplifier;
    }

    public boolean m_19571_() {
        return ambient;
    }

    public boolean m_19572_() {
        return visible;
    }

    public boolean m_19575_() {
        return showIcon;
    }

    public boolean m_267577_() {
        return duration == f_267451_;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !m_267577_() && (duration < other.duration || other.m_267577_());
    }

    // Merges a newly applied instance of the same effect into this one; true when something changed.
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            if (other.isShorterDurationThan(this)) {
                MobEffectInstance previous = hiddenEffect;
                hiddenEffect = new MobEffectInstance(this);
                hiddenEffect.hiddenEffect = previous;
            }
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (isShorterDurationThan(other)) {
            if (other.amplifier == amplifier) {
                duration = other.duration;
                changed = true;
            } else if (hiddenEffect == null) {
                hiddenEffect = new MobEffectInstance(other);
            } else {
                hiddenEffect.m_19558_(other);
            }
        }
        if (!other.ambient && ambient || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    // One tick: applies the effect when due, counts down, reveals a hidden weaker instance; true while time remains.
    public boolean m_19552_(LivingEntity entity, Runnable onHiddenEffectRevealed) {
        if (duration > 0 || m_267577_()) {
            // An infinite instance passes Integer.MAX_VALUE here, where Minecraft passes the
            // entity's tick count; so infinite regeneration at level 0 (interval 50) gets
            // 2147483647 % 50 = 47 every tick and never heals.
            if (effect.m_6584_(m_267577_() ? Integer.MAX_VALUE : duration, amplifier)) effect.m_6742_(entity, amplifier);
            if (!m_267577_()) duration--;
            if (duration == 0 && hiddenEffect != null) {
                setDetailsFrom(hiddenEffect);
                hiddenEffect = hiddenEffect.hiddenEffect;
                onHiddenEffectRevealed.run();
            }
        }
        return duration > 0 || m_267577_();
    }

    public String m_19576_() {
        return effect.m_19481_();
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128405_("Id", MobEffect.m_19459_(effect));
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        if (id != null) tag.m_128359_("forge:id", id.toString());
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        if (hiddenEffect != null) tag.m_128365_("HiddenEffect", hiddenEffect.m_19555_(new CompoundTag()));
        return tag;
    }

    public static MobEffectInstance m_19560_(CompoundTag tag) {
        MobEffect effect = tag.m_128441_("forge:id")
                ? BuiltInRegistries.f_256974_.m_7745_(new ResourceLocation(tag.m_128461_("forge:id")))
                : MobEffect.m_19453_(tag.m_128451_("Id"));
        return effect == null ? null : load(effect, tag);
    }

    private static MobEffectInstance load(MobEffect effect, CompoundTag tag) {
        int amplifier = tag.m_128445_("Amplifier");
        int duration = tag.m_128451_("Duration");
        boolean ambient = tag.m_128471_("Ambient");
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        boolean showIcon = tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible;
        MobEffectInstance hidden = tag.m_128425_("HiddenEffect", 10) ? load(effect, tag.m_128469_("HiddenEffect")) : null;
        return new MobEffectInstance(effect, duration, Math.max(0, amplifier), ambient, visible, showIcon, hidden);
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Ambient, then duration, then colour; Minecraft orders long-lasting or both-ambient
        // instances by ambient and colour only, and puts infinite ones after finite ones.
        if (ambient != other.ambient) return ambient ? 1 : -1;
        if (duration != other.duration) return Integer.compare(duration, other.duration);
        return Integer.compare(effect.m_19484_(), other.effect.m_19484_());
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MobEffectInstance instance && duration == instance.duration
                && amplifier == instance.amplifier && ambient == instance.ambient && effect.equals(instance.effect);
    }

    @Override
    public int hashCode() {
        return ((effect.hashCode() * 31 + duration) * 31 + amplifier) * 31 + (ambient ? 1 : 0);
    }

    @Override
    public String toString() {
        // Minecraft also appends notes when particles or the icon are hidden.
        return m_19576_() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + (m_267577_() ? "infinite" : duration);
    }
}
