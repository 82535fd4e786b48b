/*
 * Scores, for each term in an inclusive range, how closely each gene's expression pattern matches
 * a per-TC profile of that term. For every term, run first builds the profile from assigned
 * against non-assigned genes, platform by platform, as Welch t-test z-scores or
 * Wilcoxon-Mann-Whitney AUCs. It then correlates each gene's TC values with that profile,
 * rebuilding the profile without the gene (or its subset) when the gene is itself assigned, and
 * turns each correlation into a z-score. A Wilcoxon-Mann-Whitney test between assigned and
 * non-assigned gene z-scores gives the term's p-value and AUC, and every result goes into
 * builder-supplied arrays at the term's index.
 */
package rnaseq.prediction;

import cern.jet.random.StudentT;
import cern.jet.random.engine.DRand;
import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rnaseq.Stats;

import umcg.genetica.math.matrix.DoubleMatrixDataset;
import umcg.genetica.math.stats.WilcoxonMannWhitney;

/**
 * As a Runnable, one task covers only terms start to end and writes only those term indices of the
 * output arrays; its random engine and distribution caches belong to it alone.
 */
public class PredictionTask implements Runnable {

    /**
     * Identifies the task in its log lines only.
     */
    private int number;
    /**
     * Source of randomness handed to every StudentT this task builds; only the cdf of those
     * distributions is used here.
     */
    private DRand randomEngine;
    /**
     * Expression matrix read as rawData[tc][gene]: rows (nrRows) are TCs, columns (nrCols) are
     * genes.
     */
    private DoubleMatrixDataset<String, String> dataset;
    private String[] terms;
    /**
     * Indexed [gene][term]; its outer length is taken as the gene count when sizing the
     * non-assigned z array.
     */
    private boolean[][] assignedTerms;
    /**
     * Per term and platform, the gene columns of the assigned group; the profiles read rawData at
     * these columns.
     */
    private int[][][] termTCDataIndices;
    /**
     * Per term and platform, the set whose membership of a left-out gene decides whether one group
     * array is made one shorter.
     */
    private Set<Integer>[][] termTCDataIndicesSet;
    /**
     * Per term and platform, the gene columns of the comparison group.
     */
    private int[][][] nonTermTCDataIndices;
    /**
     * Per gene, the TC rows its correlation with a term profile is computed over; an empty entry
     * yields a NaN gene z-score.
     */
    private int[][] geneDataIndices;
    /**
     * Inclusive TC row ranges, one per platform: platform p covers rows platformStartIndices[p] to
     * platformStopIndices[p].
     */
    private int[] platformStartIndices;
    private int[] platformStopIndices;
    /**
     * Per-gene mean, variance and data handed to Stats.correlation when no platform is dropped for
     * that gene.
     */
    private double[] geneMeans;
    private double[] geneVariances;
    private double[][] geneData;
    /**
     * Per term, the number of assigned genes; sizes the assigned z array and, subtracted from the
     * gene count, the non-assigned one.
     */
    private int[] nrAssigned;
    /**
     * Output: per term, the per-TC profile built in run; also read back when scoring non-assigned
     * genes.
     */
    private double[][] zScores;
    /**
     * Output, together with aucs: per term, the WMW p-value and AUC comparing assigned against
     * non-assigned gene z-scores.
     */
    private double[] pValues;
    private double[] aucs;
    /**
     * Output: [term][gene] correlation z-score, or NaN for a gene without TCs.
     */
    private double[][] termGeneZScores;
    /**
     * Per gene subset number; when non-null, an assigned gene is scored against a profile that
     * drops every gene in its subset instead of the gene alone.
     */
    private int[] subsets;
    /**
     * Only checked in run, which throws when it is set and a gene gets scored.
     */
    private boolean absoluteValues;
    /**
     * When true, run stores the term profiles and skips gene scoring, p-values and AUCs.
     */
    private boolean onlyProfile;
    /**
     * First and last term index processed, both inclusive.
     */
    private int start;
    private int end;
    /**
     * Caches keyed by degrees of freedom: this one by TC count for correlations, the next by
     * thousandths of the Welch df.
     */
    private Map<Integer, StudentT> tDistMap;
    private Map<Integer, StudentT> tDistUnequalVariancesMap;
    /**
     * Selects Welch t-test z-score profiles when true, per-TC WMW AUC profiles when false.
     */
    private boolean tNotWMW;
    /**
     * Smallest assigned-group size on a platform for calculateZScoreProfile to fill that
     * platform's TCs.
     */
    private int absMinItems;

    /**
     * Collects the task's inputs and output arrays; each setter keeps the reference it is given
     * and returns the builder for chaining.
     */
    public static class Builder {

        private DoubleMatrixDataset<String, String> dataset;
        private int number;
        private String[] terms;
        private boolean[][] assignedTerms;
        private int[][][] termTCDataIndices;
        private Set<Integer>[][] termTCDataIndicesSet;
        private int[][][] nonTermTCDataIndices;
        private int[][] geneDataIndices;
        private int[] platformStartIndices;
        private int[] platformStopIndices;
        private double[] geneMeans;
        private double[] geneVariances;
        private double[][] geneData;
        private int[] nrAssigned;
        private double[][] zScores;
        private double[] pValues;
        private double[] aucs;
        private double[][] termGeneZScores;
        private int[] subsets;
        private boolean absoluteValues;
        private boolean onlyProfile;
        private int start;
        private int end;
        private int absMinItems;
        private boolean tNotWMW;

        public Builder(DoubleMatrixDataset<String, String> dataset) {
            this.dataset = dataset;
        }

        public Builder number(int value) {
            this.number = value;
            return this;
        }

        public Builder terms(String[] value) {
            this.terms = value;
            return this;
        }

        public Builder assignedTerms(boolean[][] value) {
            this.assignedTerms = value;
            return this;
        }

        public Builder termTCDataIndices(int[][][] value) {
            this.termTCDataIndices = value;
            return this;
        }

        public Builder platformStartIndices(int[] value) {
            this.platformStartIndices = value;
            return this;
        }

        public Builder platformStopIndices(int[] value) {
            this.platformStopIndices = value;
            return this;
        }

        public Builder geneData(double[][] value) {
            this.geneData = value;
            return this;
        }

        public Builder geneMeans(double[] value) {
            this.geneMeans = value;
            return this;
        }

        public Builder geneVariances(double[] value) {
            this.geneVariances = value;
            return this;
        }

        public Builder termTCDataIndicesSet(Set<Integer>[][] value) {
            this.termTCDataIndicesSet = value;
            return this;
        }

        public Builder nonTermTCDataIndices(int[][][] value) {
            this.nonTermTCDataIndices = value;
            return this;
        }

        public Builder geneDataIndices(int[][] value) {
            this.geneDataIndices = value;
            return this;
        }

        public Builder nrAssigned(int[] value) {
            this.nrAssigned = value;
            return this;
        }

        public Builder zScores(double[][] value) {
            this.zScores = value;
            return this;
        }

        public Builder pValues(double[] value) {
            this.pValues = value;
            return this;
        }

        public Builder aucs(double[] value) {
            this.aucs = value;
            return this;
        }

        public Builder termGeneZScores(double[][] value) {
            this.termGeneZScores = value;
            return this;
        }

        public Builder subsets(int[] value) {
            this.subsets = value;
            return this;
        }

        public Builder absoluteValues(boolean value) {
            this.absoluteValues = value;
            return this;
        }

        public Builder onlyProfile(boolean value) {
            this.onlyProfile = value;
            return this;
        }

        public Builder start(int value) {
            this.start = value;
            return this;
        }

        public Builder end(int value) {
            this.end = value;
            return this;
        }

        public Builder tNotWMW(boolean value) {
            this.tNotWMW = value;
            return this;
        }

        public Builder absMinItems(int absMinItems) {
            this.absMinItems = absMinItems;
            return this;
        }

        /**
         * Performs no checks: anything not set stays null, zero or false. Arrays are shared by
         * reference, so results the task writes into zScores, pValues, aucs and termGeneZScores
         * are seen by whoever passed them in.
         */
        public PredictionTask build() {
            PredictionTask pt = new PredictionTask(dataset);
            pt.number = number;
            pt.terms = terms;
            pt.assignedTerms = assignedTerms;
            pt.termTCDataIndices = termTCDataIndices;
            pt.termTCDataIndicesSet = termTCDataIndicesSet;
            pt.nonTermTCDataIndices = nonTermTCDataIndices;
            pt.geneDataIndices = geneDataIndices;
            pt.platformStartIndices = platformStartIndices;
            pt.platformStopIndices = platformStopIndices;
            pt.geneData = geneData;
            pt.geneMeans = geneMeans;
            pt.geneVariances = geneVariances;
            pt.nrAssigned = nrAssigned;
            pt.zScores = zScores;
            pt.pValues = pValues;
            pt.aucs = aucs;
            pt.termGeneZScores = termGeneZScores;
            pt.subsets = subsets;
            pt.absoluteValues = absoluteValues;
            pt.onlyProfile = onlyProfile;
            pt.start = start;
            pt.end = end;
            pt.absMinItems = absMinItems;
            pt.tNotWMW = tNotWMW;
            return pt;
        }

    }

    /**
     * Private so tasks come only from Builder; each task makes its own DRand and caches, so tasks
     * on different threads share none of them.
     */
    private PredictionTask(DoubleMatrixDataset<String, String> dataset) {
        this.dataset = dataset;
        randomEngine = new DRand();
        tDistMap = new HashMap<>();
        tDistUnequalVariancesMap = new HashMap<>();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PredictionTask.class);

    /**
     * Processes terms start to end in order. For each term the profile is stored in zScores[term]
     * first, because the non-assigned branch reads it back; then, unless onlyProfile, every gene
     * is scored against it and the two groups of gene z-scores are compared.
     */
    @Override
    public void run() {

        // WMW analysis
        WilcoxonMannWhitney wmw = new WilcoxonMannWhitney();

        Set<Integer> geneDataLengths = new TreeSet<>();
        for (int gene = 0; gene < dataset.nrCols; gene++) {
            geneDataLengths.add(geneDataIndices[gene].length);
        }

        // calculate zscores
        for (int term = start; term <= end; term++) {
            // Every platform counts, unless calculateZScoreProfile, which resets it, finds fewer
            // than absMinItems genes on it. The non-assigned branch reads it to decide which TCs
            // to keep.
            boolean[] isPlatformIncluded = new boolean[platformStartIndices.length];
            Arrays.fill(isPlatformIncluded, true);
            // With tNotWMW false the profile holds per-TC AUCs, which the later steps mirror and
            // correlate exactly as they do z-scores.
            if (tNotWMW) {
                zScores[term] = calculateZScoreProfile(term, -1, isPlatformIncluded);
            } else {
                zScores[term] = calculateZScoreProfileWMW(term, -1);
            }

            // NaN diagnostics are printed only once per term
            boolean isFuckedUp = false;

            // With onlyProfile set, termGeneZScores, pValues and aucs for this term are left
            // untouched.
            if (!onlyProfile) {
                int assignedIndex = 0;
                int notAssignedIndex = 0;
                // Both sizes assume nrAssigned[term] equals the number of genes with
                // assignedTerms[gene][term] set; genes without TCs fill no slot, and the unused
                // tail is trimmed after the loop.
                double[] assignedZ = new double[nrAssigned[term]];
                double[] notAssignedZ = new double[assignedTerms.length - nrAssigned[term]];

                for (int gene = 0; gene < dataset.nrCols; gene++) {

                    // A gene with no TC rows cannot be correlated, so it gets NaN and joins
                    // neither group for the WMW test.
                    if (geneDataIndices[gene].length < 1) {
                        LOGGER.warn("No TCs for gene {}: {}", gene, dataset.colObjects.get(gene));
                        termGeneZScores[term][gene] = Double.NaN;
                    } else {

                        // Thrown at the first gene with TCs whenever absoluteValues is set, which
                        // ends this task's run.
                        if (absoluteValues) {
                            throw new UnsupportedOperationException("Working with absolute values doesn't work anymore.");
                        }

                        double z;
                        // An assigned gene helped build the term profile, so it is scored against
                        // a profile recomputed without it, keeping it from matching its own
                        // contribution.
                        if (assignedTerms[gene][term]) {

                            // recalculate z score given the gene is assigned

                            // first check which platforms were included
                            // and exclude gene from this platform.
                            boolean[] isPlatformIncludedThisGene = new boolean[platformStartIndices.length];
                            // Starts all true and only calculateZScoreProfile clears entries, so
                            // with the WMW profile or with subsets every platform stays in.
                            Arrays.fill(isPlatformIncludedThisGene, true);
                            double[] zExcluded = null;
                            // subsets == null leaves out this gene alone; otherwise every gene
                            // sharing its subset number is dropped, and that path uses the Welch
                            // profile whatever tNotWMW says.
                            if (subsets == null) {
                                // leave out only this gene
                                if (tNotWMW) {
                                    zExcluded = calculateZScoreProfile(term, gene, isPlatformIncludedThisGene);
                                } else {
                                    zExcluded = calculateZScoreProfileWMW(term, gene);
                                }
                            } else {
                                // leave out the whole subset of this gene
                                zExcluded = calculateZScoreProfileExcludingSubset(term, subsets[gene]);
                            }

                            // Gathers every TC row of each platform that fell below absMinItems
                            // without this gene, so those rows, left at zero in zExcluded, are not
                            // correlated.
                            Set<Integer> tcsToExclude = null;
                            for (int platform = 0; platform < platformStartIndices.length; platform++) {
                                if (!isPlatformIncludedThisGene[platform]) {
                                    LOGGER.info("Term {}: Platform {} was skipped.", term, platform);
                                    if (tcsToExclude == null) {
                                        tcsToExclude = new HashSet<>();
                                    }
                                    for (int i = platformStartIndices[platform]; i <= platformStopIndices[platform]; i++) {
                                        tcsToExclude.add(i);
                                    }
                                }
                            }
                            // Default case: all of the gene's TCs are used; profileData is
                            // reallocated below in both branches.
                            int nrTCs = geneDataIndices[gene].length;
                            double[] profileData = new double[nrTCs * 2];
                            double[] geneDataTemp = null;
                            if (tcsToExclude != null) {
                                // leave out the TCs of skipped platforms,
                                // each remaining TC gets a + and - value
                                Set<Integer> tcsToEventuallyInclude = new HashSet<>();
                                // The set removes duplicate rows and drops the skipped platforms'
                                // rows; its iteration order is arbitrary, but profileData and
                                // geneDataTemp are filled in the same pass, so each TC's values
                                // stay paired.
                                for (int tc : geneDataIndices[gene]) {
                                    tcsToEventuallyInclude.add(tc);
                                }
                                tcsToEventuallyInclude.removeAll(tcsToExclude);
                                nrTCs = tcsToEventuallyInclude.size();
                                profileData = new double[nrTCs * 2];
                                geneDataTemp = new double[nrTCs * 2];

                                int tci = 0;
                                for (int tc : tcsToEventuallyInclude) {
                                    if (tci >= nrTCs) {
                                        LOGGER.warn("Mind the gap? Nr platforms: {}, included: {}", platformStartIndices.length, Arrays.toString(isPlatformIncludedThisGene));
                                        break;
                                    }
                                    profileData[tci * 2] = zExcluded[tc];
                                    profileData[(tci * 2) + 1] = -zExcluded[tc];
                                    // The gene's raw values are mirrored in the same slots as the
                                    // profile, e.g. TCs with z 1.5 and -0.4 give profile [1.5,
                                    // -1.5, -0.4, 0.4] beside gene values [a, -a, b, -b].
                                    geneDataTemp[tci * 2] = dataset.rawData[tc][gene];
                                    geneDataTemp[(tci * 2) + 1] = -dataset.rawData[tc][gene];
                                    tci++;
                                }
                            } else {
                                profileData = new double[nrTCs * 2];
                                int tci = 0;
                                for (int tc : geneDataIndices[gene]) {
                                    profileData[tci * 2] = zExcluded[tc];
                                    profileData[(tci * 2) + 1] = -zExcluded[tc];
                                    tci++;
                                }
                            }
                            // profile data is symmetric around zero
                            double profileMean = 0;
                            // Variance is taken around the fixed mean 0, which the +z/-z pairs
                            // make exact.
                            double profileVariance = Stats.variance(profileData, profileMean);

                            // One distribution per TC count with nrTCs - 2 degrees of freedom;
                            // each TC counts once although profileData holds two mirrored values
                            // per TC.
                            StudentT tDist = tDistMap.get(nrTCs);
                            if (tDist == null) {
                                tDist = new StudentT(nrTCs - 2, randomEngine);
                                tDistMap.put(nrTCs, tDist);
                            }
                            double correlation;
                            // geneDataTemp is non-null only when platforms were dropped; then its
                            // variance is recomputed, otherwise the precomputed geneData and
                            // geneVariances are used.
                            if (geneDataTemp != null) {
                                correlation = Stats.correlation(geneDataTemp, profileData, geneMeans[gene], profileMean, Stats.variance(geneDataTemp), profileVariance);
                            } else {
                                correlation = Stats.correlation(geneData[gene], profileData, geneMeans[gene], profileMean, geneVariances[gene], profileVariance);
                            }
                            // assignedIndex counts filled slots so the array can be trimmed before
                            // the WMW test.
                            z = correlationToZScore(correlation, nrTCs, tDist);
                            assignedZ[assignedIndex++] = z;
                        } else {
                            // not assigned: use the base profile of the term

                            // first check which platforms were included
                            Set<Integer> tcsToExclude = null;
                            // Uses isPlatformIncluded as left by the base profile build, so the
                            // same platforms are dropped for every non-assigned gene of this term.
                            for (int platform = 0; platform < platformStartIndices.length; platform++) {
                                if (!isPlatformIncluded[platform]) {
                                    LOGGER.info("Term {}: Platform {} was skipped in base profile creation.", term, platform);
                                    if (tcsToExclude == null) {
                                        tcsToExclude = new HashSet<>();
                                    }
                                    for (int i = platformStartIndices[platform]; i <= platformStopIndices[platform]; i++) {
                                        tcsToExclude.add(i);
                                    }
                                }
                            }
                            int nrTCs = geneDataIndices[gene].length;
                            double[] profileData = new double[nrTCs * 2];
                            double[] geneDataTemp = null;
                            if (tcsToExclude != null) {
                                Set<Integer> tcsToEventuallyInclude = new HashSet<>();
                                for (int tc : geneDataIndices[gene]) {
                                    tcsToEventuallyInclude.add(tc);
                                }
                                tcsToEventuallyInclude.removeAll(tcsToExclude);
                                nrTCs = tcsToEventuallyInclude.size();
                                profileData = new double[nrTCs * 2];
                                geneDataTemp = new double[nrTCs * 2];

                                int tci = 0;
                                for (int tc : tcsToEventuallyInclude) {
                                    if (tci >= nrTCs) {
                                        LOGGER.warn("Mind the gap? Nr platforms: {}, included: {}", platformStartIndices.length, Arrays.toString(isPlatformIncluded));
                                        break;
                                    }
                                    // Non-assigned genes are scored against the shared base
                                    // profile zScores[term], with no recomputation per gene.
                                    profileData[tci * 2] = zScores[term][tc];
                                    profileData[(tci * 2) + 1] = -zScores[term][tc];
                                    geneDataTemp[tci * 2] = dataset.rawData[tc][gene];
                                    geneDataTemp[(tci * 2) + 1] = -dataset.rawData[tc][gene];
                                    tci++;
                                }
                            } else {
                                profileData = new double[nrTCs * 2];
                                int tci = 0;
                                for (int tc : geneDataIndices[gene]) {
                                    profileData[tci * 2] = zScores[term][tc];
                                    profileData[(tci * 2) + 1] = -zScores[term][tc];
                                    tci++;
                                }
                            }
                            // profile data is symmetric around zero
                            double profileMean = 0;
                            double profileVariance = Stats.variance(profileData, profileMean);

                            StudentT tDist = tDistMap.get(nrTCs);
                            if (tDist == null) {
                                tDist = new StudentT(nrTCs - 2, randomEngine);
                                tDistMap.put(nrTCs, tDist);
                            }

                            double correlation;
                            if (geneDataTemp != null) {
                                correlation = Stats.correlation(geneDataTemp, profileData, geneMeans[gene], profileMean, Stats.variance(geneDataTemp), profileVariance);
                            } else {
                                correlation = Stats.correlation(geneData[gene], profileData, geneMeans[gene], profileMean, geneVariances[gene], profileVariance);
                            }
                            z = correlationToZScore(correlation, nrTCs, tDist);
                            // Reports the group counts when the non-assigned array is already
                            // full, which means nrAssigned[term] does not match assignedTerms; the
                            // next write would then be out of range.
                            if (notAssignedIndex == notAssignedZ.length) {
                                System.out.println("Problem! " + term + ", " + gene + ", " + assignedZ.length + ", " + notAssignedZ.length + ", " + assignedIndex + ", " + notAssignedIndex);
                            }
                            notAssignedZ[notAssignedIndex++] = z;
                            // isFuckedUp limits the NaN dump to the first NaN non-assigned gene of
                            // the term; assigned genes are not checked.
                            if (!isFuckedUp && Double.isNaN(z)) {
                                System.out.println("term " + term + ", gene " + gene + " nonassigned NaNs");
                                System.out.println("correlation " + correlation + ", genemean " + geneMeans[gene] + ", profileMean " + profileMean + ", genevar " + geneVariances[gene] + ", profilevar " + profileVariance);
                                if (geneDataTemp != null) {
                                    System.out.println("genedatatemp not null");
                                    System.out.println(profileData.length + " " + geneDataTemp.length + " " + Arrays.toString(isPlatformIncluded));
                                } else {
                                    System.out.println("genedatatemp null");
                                    System.out.println(profileData.length + " " + geneData[gene].length + " " + Arrays.toString(isPlatformIncluded));
                                }
                                isFuckedUp = true;
                            }
                        }
                        // Stored for both groups; the no-TC case above writes NaN instead.
                        termGeneZScores[term][gene] = z;
                    }
                }
                // Genes with no TCs filled neither array, so only the filled entries are compared.
                assignedZ = Arrays.copyOf(assignedZ, assignedIndex);
                notAssignedZ = Arrays.copyOf(notAssignedZ, notAssignedIndex);
                // Compares assigned against non-assigned gene z-scores; getAUC must be read right
                // after, since it reports the last test run on wmw.
                pValues[term] = wmw.returnWilcoxonMannWhitneyPValue(assignedZ, notAssignedZ);
                aucs[term] = wmw.getAUC();
                // Progress is counted within the task's own range, e.g. start 10 and end 19 log
                // terms 1/10 to 10/10.
                LOGGER.info("Thread {}: Term {}/{}: {}\tp {}\tauc {}",
                        this.number, (term - start + 1), (end - start + 1), terms[term], pValues[term], aucs[term]);
            }
        }
        LOGGER.info("Thread {} ({} terms) finished.", this.number, (end - start + 1));
    }

    /**
     * Calculates per-TC z-scores of a Welch's t-test between the genes in the
     * term and the other genes, optionally leaving one gene out.
     */
    private double[] calculateZScoreProfile(int term, int excludeGeneIndex, boolean[] isPlatformIncluded) {
        // Same as the four-argument form without recording degrees of freedom.
        return calculateZScoreProfile(term, excludeGeneIndex, isPlatformIncluded, null);
    }

    /**
     * Builds one value per TC row. For each platform the flag is cleared and the two group arrays
     * sized, one shorter on the side holding excludeGeneIndex when that gene occurs on this
     * platform. Only when the assigned group has at least absMinItems genes is each TC in the
     * platform's range filled with a Welch z-score and the flag set back; TCs of skipped platforms
     * keep the default 0. isPlatformIncluded is an output the caller reads afterwards.
     */
    private double[] calculateZScoreProfile(int term, int excludeGeneIndex, boolean[] isPlatformIncluded, double[] dfs) {
        double[] z = new double[dataset.nrRows];
        double[] assigned = null;
        double[] notAssigned = null;
        boolean excludeGeneInAssigned = false;
        boolean excludeGeneInNotAssigned = false;

        for (int platform = 0; platform < platformStartIndices.length; platform++) {
            isPlatformIncluded[platform] = false;
            // -1 means nothing is left out, as run passes for the base profile.
            if (excludeGeneIndex > -1 && termTCDataIndicesSet[term][platform].contains(excludeGeneIndex)) {
                // leave the excluded gene out of the group that holds it
                if (assignedTerms[excludeGeneIndex][term]) {
                    assigned = new double[termTCDataIndices[term][platform].length - 1];
                    notAssigned = new double[nonTermTCDataIndices[term][platform].length];
                    excludeGeneInAssigned = true;
                } else {
                    assigned = new double[termTCDataIndices[term][platform].length];
                    notAssigned = new double[nonTermTCDataIndices[term][platform].length - 1];
                    excludeGeneInNotAssigned = true;
                }
            } else {
                assigned = new double[termTCDataIndices[term][platform].length];
                notAssigned = new double[nonTermTCDataIndices[term][platform].length];
            }
            // Checked against the assigned group after any exclusion, e.g. with absMinItems 5,
            // five assigned genes including the left-out one leave four, so the platform is
            // skipped for that gene only.
            if (assigned.length >= absMinItems) {
                for (int tc = platformStartIndices[platform]; tc <= platformStopIndices[platform]; tc++) {

                    // Counters restart per TC because the same two arrays are refilled for every
                    // row of the platform.
                    int assignedIndex = 0;
                    int notAssignedIndex = 0;
                    if (excludeGeneInAssigned) {
                        for (int gene : termTCDataIndices[term][platform]) {
                            if (gene != excludeGeneIndex) {
                                assigned[assignedIndex++] = this.dataset.rawData[tc][gene];
                            }
                        }
                        for (int gene : nonTermTCDataIndices[term][platform]) {
                            notAssigned[notAssignedIndex++] = this.dataset.rawData[tc][gene];
                        }
                    } else if (excludeGeneInNotAssigned) {
                        for (int gene : nonTermTCDataIndices[term][platform]) {
                            if (gene != excludeGeneIndex) {
                                notAssigned[notAssignedIndex++] = this.dataset.rawData[tc][gene];
                            }
                        }
                        for (int gene : termTCDataIndices[term][platform]) {
                            assigned[assignedIndex++] = this.dataset.rawData[tc][gene];
                        }
                    } else {
                        for (int gene : termTCDataIndices[term][platform]) {
                            assigned[assignedIndex++] = this.dataset.rawData[tc][gene];
                        }
                        for (int gene : nonTermTCDataIndices[term][platform]) {
                            notAssigned[notAssignedIndex++] = this.dataset.rawData[tc][gene];
                        }
                    }

                    // weighByDF is false, so the raw Welch z-score is stored; dfs, when non-null,
                    // gets the scaled df per TC.
                    z[tc] = getZScoreFromWelchsTTest(tc, assigned, notAssigned, false, dfs);

                }

                isPlatformIncluded[platform] = true;
            }

        }
        return z;
    }

    /**
     * Calculates per-TC Wilcoxon-Mann-Whitney AUCs between the genes in the
     * term and the other genes, optionally leaving one gene out.
     */
    private double[] calculateZScoreProfileWMW(int term, int excludeGeneIndex) {

        // Per TC it stores the AUC of assigned against non-assigned genes, not a z-score; there is
        // no absMinItems check, so every platform's TCs are filled.
        WilcoxonMannWhitney wmw = new WilcoxonMannWhitney();

        double[] wmwAUCs = new double[dataset.nrRows];
        double[] assigned = null;
        double[] notAssigned = null;
        boolean excludeGeneInAssigned = false;
        boolean excludeGeneInNotAssigned = false;

        for (int platform = 0; platform < platformStartIndices.length; platform++) {
            if (excludeGeneIndex > -1 && termTCDataIndicesSet[term][platform].contains(excludeGeneIndex)) {
                // leave the excluded gene out of the group that holds it
                if (assignedTerms[excludeGeneIndex][term]) {
                    assigned = new double[termTCDataIndices[term][platform].length - 1];
                    notAssigned = new double[nonTermTCDataIndices[term][platform].length];
                    excludeGeneInAssigned = true;
                } else {
                    assigned = new double[termTCDataIndices[term][platform].length];
                    notAssigned = new double[nonTermTCDataIndices[term][platform].length - 1];
                    excludeGeneInNotAssigned = true;
                }
            } else {
                assigned = new double[termTCDataIndices[term][platform].length];
                notAssigned = new double[nonTermTCDataIndices[term][platform].length];
            }
            for (int tc = platformStartIndices[platform]; tc <= platformStopIndices[platform]; tc++) {

                int assignedIndex = 0;
                int notAssignedIndex = 0;
                if (excludeGeneInAssigned) {
                    for (int gene : termTCDataIndices[term][platform]) {
                        if (gene != excludeGeneIndex) {
                            assigned[assignedIndex++] = this.dataset.rawData[tc][gene];
                        }
                    }
                    for (int gene : nonTermTCDataIndices[term][platform]) {
                        notAssigned[notAssignedIndex++] = this.dataset.rawData[tc][gene];
                    }
                } else if (excludeGeneInNotAssigned) {
                    for (int gene : nonTermTCDataIndices[term][platform]) {
                        if (gene != excludeGeneIndex) {
                            notAssigned[notAssignedIndex++] = this.dataset.rawData[tc][gene];
                        }
                    }
                    for (int gene : termTCDataIndices[term][platform]) {
                        assigned[assignedIndex++] = this.dataset.rawData[tc][gene];
                    }
                } else {
                    for (int gene : termTCDataIndices[term][platform]) {
                        assigned[assignedIndex++] = this.dataset.rawData[tc][gene];
                    }
                    for (int gene : nonTermTCDataIndices[term][platform]) {
                        notAssigned[notAssignedIndex++] = this.dataset.rawData[tc][gene];
                    }
                }

                // The returned p-value is discarded; getAUC reads the AUC of the call just made,
                // so the two calls must stay in this order.
                wmw.returnWilcoxonMannWhitneyPValue(assigned, notAssigned);
                wmwAUCs[tc] = wmw.getAUC();

            }
        }
        return wmwAUCs;
    }

    /**
     * Like the Welch profile, but for each platform it drops from both groups every gene whose
     * subsets entry equals excludeSubsetIndex, then fills each TC of the platform with a Welch
     * z-score. It applies no absMinItems threshold and sets no platform flags.
     */
    private double[] calculateZScoreProfileExcludingSubset(int term, int excludeSubsetIndex) {
        double[] z = new double[dataset.nrRows];
        double[] assigned = null;
        double[] notAssigned = null;

        for (int platform = 0; platform < platformStartIndices.length; platform++) {

            List<Integer> assignedList = new ArrayList<>();
            List<Integer> notAssignedList = new ArrayList<>();
            for (int sample : termTCDataIndices[term][platform]) {
                // The gene indices, named sample here, index subsets, so subsets needs an entry
                // for every gene column in the group lists.
                if (subsets[sample] != excludeSubsetIndex) {
                    assignedList.add(sample);
                }
            }
            for (int sample : nonTermTCDataIndices[term][platform]) {
                if (subsets[sample] != excludeSubsetIndex) {
                    notAssignedList.add(sample);
                }
            }
            int[] assignedI = new int[assignedList.size()];
            for (int i = 0; i < assignedI.length; i++) {
                assignedI[i] = assignedList.get(i);
            }
            int[] notAssignedI = new int[notAssignedList.size()];
            for (int i = 0; i < notAssignedI.length; i++) {
                notAssignedI[i] = notAssignedList.get(i);
            }

            // The index lists are fixed per platform, so the value arrays are allocated once and
            // refilled for each TC.
            assigned = new double[assignedI.length];
            notAssigned = new double[notAssignedI.length];

            for (int tc = platformStartIndices[platform]; tc <= platformStopIndices[platform]; tc++) {

                int assignedIndex = 0;
                int notAssignedIndex = 0;
                for (int sample : assignedI) {
                    assigned[assignedIndex++] = this.dataset.rawData[tc][sample];
                }
                for (int sample : notAssignedI) {
                    notAssigned[notAssignedIndex++] = this.dataset.rawData[tc][sample];
                }

                z[tc] = getZScoreFromWelchsTTest(tc, assigned, notAssigned);

            }
        }

        return z;
    }

    /**
     * Converts a Pearson correlation over nrTCs points into a t statistic with nrTCs - 2 degrees
     * of freedom, takes its lower-tail probability and maps it to a normal z-score with the same
     * sign.
     */
    private double correlationToZScore(double correlation, int nrTCs, StudentT tDist) {
        // Example: r = 0.5 and nrTCs = 14 give (1 - 0.25) / 12 = 0.0625, root 0.25, so t = 2; the
        // lower tail at -2 gives p, and z = -normalInverse(p) is positive.
        double t = correlation / Math.sqrt((1 - (correlation * correlation)) / (nrTCs - 2));
        double pValue = 0;
        double zScore = 0;
        // Both branches take the lower tail at -|t|, keeping p at or below 0.5, and restore the
        // sign by negating for positive t. The floor 2e-323 keeps p above zero, where the inverse
        // normal has no finite value, so extreme correlations end at a large finite z.
        if (t < 0) {
            pValue = tDist.cdf(t);
            if (pValue < 2e-323) {
                pValue = 2e-323;
            }
            zScore = Probability.normalInverse(pValue);
        } else {
            pValue = tDist.cdf(-t);
            if (pValue < 2e-323) {
                pValue = 2e-323;
            }
            zScore = -Probability.normalInverse(pValue);
        }
        return zScore;
    }

    /**
     * Plain Welch z-score without df weighting or df recording.
     */
    private double getZScoreFromWelchsTTest(int tc, double[] v1, double[] v2) {
        return getZScoreFromWelchsTTest(tc, v1, v2, false, null);
    }

    /**
     * Welch's t statistic for v1 against v2, turned into a z-score through a Student t
     * distribution with the Welch-Satterthwaite df. dfs, if given, receives the scaled df at index
     * tc; weighByDF multiplies the z-score by the df.
     */
    private double getZScoreFromWelchsTTest(int tc, double[] v1, double[] v2, boolean weighByDF, double[] dfs) {
        int n1 = v1.length;
        int n2 = v2.length;
        double mean1 = Stats.mean(v1);
        double mean2 = Stats.mean(v2);
        double var1 = Stats.variance(v1, mean1);
        double var2 = Stats.variance(v2, mean2);

        // The standard error uses each group's own variance, so unequal variances are allowed;
        // e.g. means 3 and 1 with var1/n1 = var2/n2 = 1 give t = 2 / sqrt(2), about 1.41.
        double t = (mean1 - mean2) / Math.sqrt((var1 / n1) + (var2 / n2));
        // Welch-Satterthwaite degrees of freedom, stored as thousandths
        int df = (int) (1000.0 * ((((var1 / n1) + (var2 / n2)) * ((var1 / n1) + (var2 / n2))) / ((((var1 / n1) * (var1 / n1)) / (n1 - 1)) + (((var2 / n2) * (var2 / n2)) / (n2 - 1)))));

        // Example: var1/n1 = var2/n2 = 1 with n1 = n2 = 11 gives 4 / (1/10 + 1/10) = 20, stored as
        // 20000. It is recorded before the checks, so a negative value still reaches dfs.
        if (dfs != null) {
            dfs[tc] = df;
        }

        // A negative value yields NaN and no distribution is built.
        if (df < 0) {
            System.err.println("df negative: " + df);
            return Double.NaN;
        }
        // Zero, which also results when both variances are 0 because NaN casts to 0 as an int, is
        // raised to 1, that is 0.001 degrees of freedom.
        if (df == 0) {
            df = 1;
        } else if ((df / 1000.0) > (2 * v1.length)) {
        }

        // The integer thousandths key the cache, so a distribution is reused for every df that
        // truncates to the same 0.001 step.
        StudentT tDist = tDistUnequalVariancesMap.get(df);
        if (tDist == null) {
            // If StudentT rejects the df, the message is printed and NaN returned; nothing is
            // cached for that key, so it is tried again on the next call.
            try {
                tDist = new StudentT((df / 1000.0), this.randomEngine);
                tDistUnequalVariancesMap.put(df, tDist);
            } catch (IllegalArgumentException ex) {
                System.out.println(ex.getMessage() + " (df " + (df / 1000.0) + ")");
                return Double.NaN;
            }
        }

        double z;
        // Same lower-tail, floored, sign-restoring conversion as correlationToZScore.
        if (t < 0) {
            double p = tDist.cdf(t);
            if (p < 2e-323) {
                p = 2e-323;
            }
            z = Probability.normalInverse(p);
        } else {
            double p = tDist.cdf(-t);
            if (p < 2e-323) {
                p = 2e-323;
            }
            z = -Probability.normalInverse(p);
        }
        // With weighByDF, e.g. z = 2 and a stored df of 20000 give 2 * 20 = 40.
        return weighByDF ? z * df / 1000.0 : z;
    }
}
