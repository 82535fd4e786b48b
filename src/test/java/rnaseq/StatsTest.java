/*
 * Checks Stats on x = 1..4 and y = 2, 4, 5, 9: mean 2.5, sample variance 5/3 (squares sum to 5,
 * divided by 3), both variance overloads agreeing, and Pearson's r = 11/√130 ≈ 0.965.
 */
package rnaseq;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatsTest {

    @Test
    public void sampleVarianceAndPearsonCorrelation() {
        final double[] x = {1, 2, 3, 4};
        final double[] y = {2, 4, 5, 9};
        assertEquals(2.5, Stats.mean(x), 1e-12);
        assertEquals(5d / 3, Stats.variance(x), 1e-12);
        assertEquals(Stats.variance(y), Stats.variance(y, Stats.mean(y)), 0);
        // Pearson's r of x and y: sxy / sqrt(sxx * syy) = 11 / sqrt(5 * 26)
        final double r = Stats.correlation(x, y, Stats.mean(x), Stats.mean(y), Stats.variance(x), Stats.variance(y));
        assertEquals(11 / Math.sqrt(5 * 26), r, 1e-12);
    }
}
