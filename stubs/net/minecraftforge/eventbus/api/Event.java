// Stand-in for Forge's Event (not the real class): the cancellation, result and phase state of a posted event.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    private boolean canceled;
    private Result result = Result.DEFAULT;
    private EventPriority phase;

    public boolean isCancelable() {
        return marked(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        // Forge throws UnsupportedOperationException here, not IllegalStateException.
        if (!isCancelable()) {
            throw new IllegalStateException("Attempted to cancel the non-cancelable event " + getClass().getName());
        }
        canceled = cancel;
    }

    public boolean hasResult() {
        return marked(HasResult.class);
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }

    public EventPriority getPhase() {
        return phase;
    }

    public void setPhase(EventPriority value) {
        phase = value;
    }

    private boolean marked(Class<? extends java.lang.annotation.Annotation> marker) {
        for (Class<?> type = getClass(); type != Event.class; type = type.getSuperclass()) {
            if (type.isAnnotationPresent(marker)) {
                return true;
            }
        }
        return false;
    }
}
