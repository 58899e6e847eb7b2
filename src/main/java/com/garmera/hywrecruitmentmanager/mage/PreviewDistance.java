package com.garmera.hywrecruitmentmanager.mage;

/** Validation and resolution of the preview camera distance. */
public final class PreviewDistance
{
	private PreviewDistance() {}

	/** 0 means automatic framing; other values must lie between 0.5 and 32 blocks. */
	public static double validate(double preference)
	{
		if (!Double.isFinite(preference) || preference < 0.0 || preference > 32.0)
			throw new IllegalArgumentException("Preview distance must be 0 (automatic), or 0.5–32 blocks.");
		if (preference > 0.0 && preference < 0.5)
			throw new IllegalArgumentException("Minimum preview distance is 0.5 blocks.");
		return preference;
	}

	public static double resolve(double preference, double automaticFraming)
	{
		// Zero selects automatic framing clamped to 0.5-24. For example, 40 gives 24 and 0.2 gives
		// 0.5. An invalid preference throws before any clamping.
		return validate(preference) == 0.0 ? Math.max(0.5, Math.min(24.0, automaticFraming)) : preference;
	}
}
