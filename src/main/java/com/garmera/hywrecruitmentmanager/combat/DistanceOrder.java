/*
 * Iterates a list in ascending order of distances computed once in the constructor, using a binary
 * min-heap of indices built fresh for each iterator. Elements come out one by one, so a caller
 * that stops early never sorts the rest.
 */
package com.garmera.hywrecruitmentmanager.combat;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.ToDoubleFunction;

final class DistanceOrder<T> implements Iterable<T> {
    private final List<T> values;
    private final double[] distances;

    DistanceOrder(List<T> values, ToDoubleFunction<T> distance) {
        this.values = values;
        this.distances = new double[values.size()];
        for (int i = 0; i < distances.length; i++) distances[i] = distance.applyAsDouble(values.get(i));
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<>() {
            // Holds indices into values; each iterator owns its heap, so several iterations over
            // one DistanceOrder run independently.
            final int[] heap = new int[values.size()];
            int size = heap.length;

            {
                for (int i = 0; i < size; i++) heap[i] = i;
                // Heapifies bottom-up from the last parent; e.g. with size 5 it sifts index 1,
                // then index 0.
                for (int i = size / 2 - 1; i >= 0; i--) down(i);
            }

            private boolean before(int a, int b) {
                int compared = Double.compare(distances[a], distances[b]);
                // Ties are broken by index, so equal distances come out in list order and the
                // sequence is deterministic.
                return compared < 0 || compared == 0 && a < b;
            }

            private void down(int at) {
                int value = heap[at];
                for (int child = at * 2 + 1; child < size; child = at * 2 + 1) {
                    if (child + 1 < size && before(heap[child + 1], heap[child])) child++;
                    if (!before(heap[child], value)) break;
                    heap[at] = heap[child];
                    at = child;
                }
                heap[at] = value;
            }

            @Override public boolean hasNext() { return size > 0; }

            @Override public T next() {
                if (size == 0) throw new NoSuchElementException();
                int first = heap[0];
                // Moves the last leaf to the root and sifts it down, shrinking the heap by one;
                // the removed root is the nearest remaining element.
                heap[0] = heap[--size];
                if (size > 0) down(0);
                return values.get(first);
            }
        };
    }
}
