/*
 * Keeps a per-thread stack of scope frames. enter pushes a frame and returns it as a token, and
 * leave must receive that token to pop it. While frames are active, attributeRead(Object) records
 * the entity in each one; attributeRead(String, Object) then reports whether the innermost frame
 * with a matching method key saw a given attacker. speciesRelaxed marks the innermost frame, and a
 * later event-typed entry with the same key comes back blocked.
 */
package com.garmera.hywrecruitmentmanager.combat;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Per-thread stack of native damage call frames, recording which entities
 * read attack damage while each frame is active.
 */
public final class NativeDamageCallScope {
    private static final class Frame {
        final String method;
        /**
         * Readers are compared by identity, not equals.
         */
        final Set<Object> readers = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean speciesRelaxed;
        boolean blocked;

        Frame(String method) {
            this.method = method;
        }
    }

    private static final ThreadLocal<Deque<Frame>> FRAMES = new ThreadLocal<>();

    private NativeDamageCallScope() {}

    public static Object enter(String method) {
        Deque<Frame> frames = FRAMES.get();
        if (frames == null) {
            frames = new ArrayDeque<>();
            FRAMES.set(frames);
        }
        Frame frame = new Frame(method);
        // The check runs before the push, so the new frame never matches itself.
        if ((method.contains("Lnet/minecraftforge/event") || method.contains("Lnet/neoforged/bus/api/Event;"))
                && frames.stream().anyMatch(outer -> outer.method.equals(method)
                        && outer.speciesRelaxed)) {
            frame.blocked = true;
        }
        frames.push(frame);
        return frame;
    }

    public static boolean blocked(Object token) {
        return token instanceof Frame frame && frame.blocked;
    }

    /**
     * Marks the innermost frame, so re-entrant event callbacks for the same
     * method are blocked.
     */
    public static void speciesRelaxed() {
        Deque<Frame> frames = FRAMES.get();
        if (frames != null && !frames.isEmpty()) frames.peek().speciesRelaxed = true;
    }

    public static void leave(Object token) {
        Deque<Frame> frames = FRAMES.get();
        // Unknown tokens are ignored. Popping continues down to the token, so inner frames never
        // left are discarded too.
        if (frames == null || !(token instanceof Frame frame) || !frames.contains(frame)) return;
        while (!frames.isEmpty() && frames.pop() != frame) {
        }
        if (frames.isEmpty()) FRAMES.remove();
    }

    public static void attributeRead(Object entity) {
        Deque<Frame> frames = FRAMES.get();
        if (frames == null) return;
        for (Frame frame : frames) frame.readers.add(entity);
    }

    public static Boolean attributeRead(String method, Object attacker) {
        Deque<Frame> frames = FRAMES.get();
        if (frames == null) return null;
        // ArrayDeque iterates from the most recently pushed frame, so the innermost frame with a
        // matching key answers.
        for (Frame frame : frames) if (frame.method.equals(method)) return frame.readers.contains(attacker);
        return null;
    }
}
