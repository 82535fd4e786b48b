package rnaseq;

public class Stats {

    public static double mean(double[] v) {
        double sum = 0;
        for (double d : v) {
            sum += d;
        }
        // An empty array gives 0 / 0, which is NaN.
        return sum / v.length;
    }

    /**
     * Sample variance (n - 1) around the given mean.
     */
    public static double variance(double[] v, double mean) {
        double sum = 0;
        for (double d : v) {
            sum += (d - mean) * (d - mean);
        }
        // A single value divides 0 by 0, giving NaN.
        return sum / (v.length - 1);
    }

    public static double variance(double[] v) {
        return variance(v, mean(v));
    }

    /**
     * Sum of (x - meanX)(y - meanY) over n - 1, divided by sqrt(varX * varY): Pearson's r when
     * given the arrays' own means and sample variances.
     */
    public static double correlation(double[] x, double[] y, double meanX, double meanY, double varX, double varY) {
        double sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += (x[i] - meanX) * (y[i] - meanY);
        }
        // x sets the length: a shorter y throws, and the tail of a longer y is ignored.
        return sum / (x.length - 1) / Math.sqrt(varX * varY);
    }
}
