// Stand-in for the Hundred Years War mod's ProjectileMathUtils (not the real class): ballistic launch angles.
package ydmsama.hundred_years_war.main.utils;

public final class ProjectileMathUtils {
    private ProjectileMathUtils() {
    }

    /**
     * The two launch angles (radians) that reach a point horizontal blocks away and height blocks up at the given
     * speed and gravity: index 0 the high arc, index 1 the direct one. Both NaN when the point is out of reach.
     */
    public static double[] calculateLaunchAngles(double speed, double gravity, double horizontal, double height) {
        double v2 = speed * speed;
        double root = v2 * v2 - gravity * (gravity * horizontal * horizontal + 2.0D * height * v2);
        if (root < 0.0D || horizontal <= 0.0D || gravity <= 0.0D) {
            return new double[] {Double.NaN, Double.NaN};
        }
        double sqrt = Math.sqrt(root);
        return new double[] {
                Math.atan((v2 + sqrt) / (gravity * horizontal)),
                Math.atan((v2 - sqrt) / (gravity * horizontal))
        };
    }
}
