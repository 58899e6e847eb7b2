// Stand-in for Minecraft's DifficultyInstance (not the real class): the difficulty at a place, growing a little with level age.
package net.minecraft.world;

public class DifficultyInstance {
    private static final float FULL_AGE_TICKS = 1_440_000.0F;

    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        float age = Math.max(0.0F, Math.min(1.0F, levelTime / FULL_AGE_TICKS));
        this.effectiveDifficulty = base.m_19028_() * (0.75F + 0.25F * age);
    }

    public Difficulty m_19049_() {
        return base;
    }

    public float m_19048_() {
        return effectiveDifficulty;
    }
}
