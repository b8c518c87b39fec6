/*
 * Thread-safe accumulator of long samples, as every method synchronizes on the instance. It tracks
 * count, sum, sum of squares, min, max and last value, from which it derives the mean and the
 * sample standard deviation.
 */
package obrilia;

public class Stats {
    private long count;
    private long min;
    private long max;
    private long sum;
    private long last;
    private long squares;

    public Stats() {
        reset();
    }

    public synchronized void add(long amount) {
        sum += amount;
        squares += (amount * amount);
        min = amount < min ? amount : min;
        max = amount > max ? amount : max;
        last = amount;
        count++;
        // A negative sum of squares is taken as overflow and clears all state, including the
        // sample just added.
        if (squares < 0) {
            reset();
        }
    }

    public synchronized void reset() {
        sum = 0;
        squares = 0;
        count = 0;
        // Extreme starting values let the first sample replace both; with no samples getMin
        // returns Long.MAX_VALUE and getMax Long.MIN_VALUE.
        max = Long.MIN_VALUE;
        min = Long.MAX_VALUE;
        last = 0;
    }

    public synchronized double getMean() {
        double val = 0;
        if (count > 0) {
            val = ((double) sum) / ((double) count);
        }
        return val;
    }

    public synchronized double getStdDev() {
        double val = 0;
        if (count > 1) {
            // Sample variance from running sums: (squares - sum squared / count) / (count - 1).
            // E.g. samples 2 and 4: (20 - 36/2) / 1 = 2, so the result is about 1.414.
            val = Math.sqrt(((double) (squares) - (((double) sum * sum) / (double) count))
                    / (double) (count - 1));
        }
        return val;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getSum() {
        return sum;
    }

    public synchronized long getMax() {
        return max;
    }

    public synchronized long getMin() {
        return min;
    }

    public synchronized long getLast() {
        return last;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Stats{");
        sb.append("count=").append(count);
        sb.append(", sum=").append(sum);
        sb.append(", aver=").append(getMean());
        sb.append(", min=").append(min);
        sb.append(", max=").append(max);
        sb.append(", last=").append(last);
        sb.append(", squares=").append(squares);
        sb.append('}');
        return sb.toString();
    }
}
