/*
 * Stand-in for the umcg.genetica library's WilcoxonMannWhitney, which no registry here serves.
 * The p-value comes from commons-math3's Mann-Whitney U test (two-sided, normal approximation,
 * average ranks for ties); the AUC is the U of the first group over |a| * |b|.
 */
package umcg.genetica.math.stats;

import org.apache.commons.math3.stat.inference.MannWhitneyUTest;
import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

public class WilcoxonMannWhitney {

	private double auc;

	public double returnWilcoxonMannWhitneyPValue(double[] a, double[] b) {
		final double[] both = new double[a.length + b.length];
		System.arraycopy(a, 0, both, 0, a.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		final double[] ranks = new NaturalRanking(NaNStrategy.FIXED, TiesStrategy.AVERAGE).rank(both);
		double rankSumA = 0;
		for (int i = 0; i < a.length; i++) {
			rankSumA += ranks[i];
		}
		auc = (rankSumA - a.length * (a.length + 1) / 2d) / ((double) a.length * b.length);
		return new MannWhitneyUTest().mannWhitneyUTest(a, b);
	}

	/** The AUC of the last call's first group against its second. */
	public double getAUC() {
		return auc;
	}
}
