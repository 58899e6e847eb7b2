// Stand-in for the Hundred Years War mod's RenderingEntityTracker (not the real class): marks when entities are drawn as previews, so render optimisations stay out of the way.
package ydmsama.hundred_years_war.client.utils;

public final class RenderingEntityTracker {
    private static int previewDepth;
    private static int suppressionDepth;

    private RenderingEntityTracker() {
    }

    public static boolean isPreviewRendering() {
        return previewDepth > 0;
    }

    public static boolean isOptimizationSuppressed() {
        return suppressionDepth > 0 || previewDepth > 0;
    }

    public static void runWithPreviewRendering(Runnable action) {
        previewDepth++;
        try {
            action.run();
        } finally {
            previewDepth--;
        }
    }

    public static void runWithOptimizationSuppressed(Runnable action) {
        suppressionDepth++;
        try {
            action.run();
        } finally {
            suppressionDepth--;
        }
    }
}
