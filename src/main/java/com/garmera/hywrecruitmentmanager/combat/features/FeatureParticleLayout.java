/*
 * Computes indicator particle positions around an origin for circle, square and sphere shapes, and
 * picks a default count from tuning.
 */
package com.garmera.hywrecruitmentmanager.combat.features;

import com.garmera.hywrecruitmentmanager.editor.data.FeatureTuning;

import java.util.ArrayList;
import java.util.List;

/** Shared geometry and bounds for feature indicators. */
public final class FeatureParticleLayout {
	public static final int MAX_INDICATOR = 256;

	public record Point(double x, double y, double z) {}

	private FeatureParticleLayout() {}

	/**
	 * A count of 0 means default: 36 for SPHERE, 24 otherwise; fractions are truncated.
	 */
	public static int count(FeatureTuning tuning) {
		int selected = (int) tuning.number("indicatorCount");
		return selected == 0 ? tuning.value("shape").equals("SPHERE") ? 36 : 24 : selected;
	}

	/**
	 * Radius must be finite and in 0..64, count in 1..256; other shapes give a ring at height
	 * 0.08.
	 */
	public static List<Point> points(String shape, double radius, int count) {
		if (!Double.isFinite(radius) || radius < 0 || radius > 64 || count < 1 || count > MAX_INDICATOR)
			throw new IllegalArgumentException("Invalid indicator geometry");
		ArrayList<Point> points = new ArrayList<>(count);
		int horizontal = shape.equals("SPHERE") ? Math.max(1, count - count / 3) : count;
		for (int i = 0; i < count; i++) {
			double a = i * 2 * Math.PI / horizontal;
			double x = Math.cos(a) * radius;
			double y = 0.08;
			double z = Math.sin(a) * radius;
			if (shape.equals("SQUARE")) {
				// q picks a side and f the fraction along it: count 8, i 3 gives q 1.5, side 1, so
				// x radius, z 0.
				double q = 4D * i / count;
				int side = (int) q;
				double f = q - side;
				x = switch (side) {
					case 0 -> -radius + 2 * radius * f;
					case 1 -> radius;
					case 2 -> radius - 2 * radius * f;
					default -> -radius;
				};
				z = switch (side) {
					case 0 -> -radius;
					case 1 -> -radius + 2 * radius * f;
					case 2 -> radius;
					default -> radius - 2 * radius * f;
				};
			}
			// Count 36 puts 24 points on the flat ring and 12 on a vertical ring in the x-y plane.
			if (shape.equals("SPHERE") && i >= horizontal) {
				a = (i - horizontal) * 2 * Math.PI / (count - horizontal);
				x = Math.cos(a) * radius;
				y = Math.sin(a) * radius;
				z = 0;
			}
			points.add(new Point(x, y, z));
		}
		return List.copyOf(points);
	}
}
