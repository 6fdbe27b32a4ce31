package kd.bos.db.datasource;

import java.util.Arrays;

/**
 * Smooth weighted round robin: every pick adds each weight to its current value, takes the largest
 * and lowers it by the sum of the weights. Weights 2,1 give 0,1,0, 0,1,0, ... A weight of 0 or less
 * is never picked, unless no weight is positive; then all are picked in turn.
 */
class SmoothWeightedBalancing {

    private final int[] weights;
    private final int[] current;
    private final int total;
    private int next;

    SmoothWeightedBalancing(int[] weights) {
        this.weights = new int[weights.length];
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            this.weights[i] = Math.max(weights[i], 0);
            sum += this.weights[i];
        }
        this.current = new int[weights.length];
        this.total = sum;
    }

    /**
     * The index of the next pick, -1 when there are no weights.
     */
    synchronized int getNextIndex() {
        if (weights.length == 0) {
            return -1;
        }
        if (total == 0) {
            int index = next;
            next = (next + 1) % weights.length;
            return index;
        }
        int best = -1;
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] > 0) {
                current[i] += weights[i];
                if (best == -1 || current[i] > current[best]) {
                    best = i;
                }
            }
        }
        current[best] -= total;
        return best;
    }

    @Override
    public synchronized String toString() {
        return "weights=" + Arrays.toString(weights) + ", current=" + Arrays.toString(current);
    }
}
