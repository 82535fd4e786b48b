/*
 * Runs GenePrediction end to end on a seeded random matrix of 40 genes in which genes 0-7 follow
 * one shared pattern across the components. One test checks both output files, one checks that a
 * failing task ends the run with no output, and one builds a PredictionTask directly to score the
 * rank-sum path and the t-test path with subsets. Each test writes its inputs to its own temporary
 * folder.
 */
package rnaseq.prediction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rnaseq.Stats;

import umcg.genetica.math.matrix.DoubleMatrixDataset;

public class GenePredictionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Components as rows, 40 genes G0..G39 as columns; genes 0-7 share one pattern across the
     * components, the others are noise.
     */
    private File writeMatrix(int nrTCs) throws Exception {
        // Seed 1 makes the matrix the same on every run, so the thresholds asserted below hold
        // from run to run.
        final Random random = new Random(1);
        final double[] pattern = new double[nrTCs];
        for (int tc = 0; tc < nrTCs; tc++) {
            pattern[tc] = random.nextGaussian();
        }
        final StringBuilder matrix = new StringBuilder("TC");
        for (int gene = 0; gene < 40; gene++) {
            matrix.append("\tG").append(gene);
        }
        for (int tc = 0; tc < nrTCs; tc++) {
            matrix.append("\nTC").append(tc);
            for (int gene = 0; gene < 40; gene++) {
                final double noise = random.nextGaussian();
                // Genes 0-7 get 2·pattern plus 0.3·noise and so correlate strongly with each
                // other; every other gene is pure noise.
                matrix.append('\t').append(gene < 8 ? 2 * pattern[tc] + 0.3 * noise : noise);
            }
        }
        final File matrixFile = tmp.newFile("matrix.txt");
        Files.write(matrixFile.toPath(), matrix.append('\n').toString().getBytes("UTF-8"));
        return matrixFile;
    }

    @Test
    public void patternedTermIsPredictedAndShortTermLeftOut() throws Exception {
        final File matrixFile = writeMatrix(8);
        final File gmt = tmp.newFile("sets.gmt");
        // PATTERN keeps 8 matrix genes and OTHER keeps 6, while SHORT keeps 3, which is not more
        // than the minimum of 3, so SHORT is skipped.
        Files.write(gmt.toPath(), ("PATTERN\tpatterned\tG0\tG1\tG2\tG3\tG4\tG5\tG6\tG7\tNOT_IN_MATRIX\n"
                + "OTHER\tunrelated\tG10\tG14\tG18\tG22\tG26\tG30\n"
                + "SHORT\ttoo few in the matrix\tG20\tG21\tG22\tNOT_IN_MATRIX\n").getBytes("UTF-8"));
        final String prefix = tmp.getRoot() + "/out";

        GenePrediction.main(new String[]{matrixFile.getPath(), gmt.getPath(), prefix, "3"});

        final List<String> aucs = Files.readAllLines(new File(prefix + "_AUC.txt").toPath());
        // A header line plus PATTERN and OTHER, in GMT order.
        assertEquals(3, aucs.size());
        assertEquals("Term\tP\tAUC\tGenes", aucs.get(0));
        final String[] patterned = aucs.get(1).split("\t");
        assertEquals("PATTERN", patterned[0]);
        assertTrue(Double.parseDouble(patterned[1]) < 1e-3);
        assertTrue(Double.parseDouble(patterned[2]) > 0.95);
        // 8, not 9: the name missing from the matrix is not counted.
        assertEquals("8", patterned[3]);
        assertTrue(aucs.get(2).startsWith("OTHER\t"));

        final List<String> predictions = Files.readAllLines(new File(prefix + "_GenePredictions.txt").toPath());
        assertEquals(3, predictions.size());
        // Columns follow the matrix order, G0, G1 and so on.
        assertTrue(predictions.get(0).startsWith("Term\tG0\tG1\t"));
        final String[] z = predictions.get(1).split("\t");
        assertEquals("PATTERN", z[0]);
        // Every patterned gene must outscore every noise gene: 8 × 32 = 256 comparisons.
        for (int gene = 0; gene < 8; gene++) {
            for (int other = 8; other < 40; other++) {
                assertTrue(Double.parseDouble(z[gene + 1]) > Double.parseDouble(z[other + 1]));
            }
        }
    }

    @Test
    public void failingTaskStopsTheRunWithoutOutput() throws Exception {
        // Two components leave the gene correlations no degrees of freedom: the task throws.
        final File matrixFile = writeMatrix(2);
        // With a minimum of 1, PATTERN's four genes are enough to keep the term, so a task really
        // runs.
        final File gmt = tmp.newFile("sets.gmt");
        Files.write(gmt.toPath(), "PATTERN\tpatterned\tG0\tG1\tG2\tG3\n".getBytes("UTF-8"));
        final String prefix = tmp.getRoot() + "/out";
        try {
            GenePrediction.main(new String[]{matrixFile.getPath(), gmt.getPath(), prefix, "1"});
            fail("a failing PredictionTask must stop the run");
        } catch (ExecutionException expected) {
            assertFalse(new File(prefix + "_AUC.txt").exists());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rankSumProfileAndSubsetLeaveOutScoreThePatternedTerm() throws Exception {
        // GenePrediction runs neither mode, so the task is built here: one term of genes 0-7,
        // one platform of 8 components.
        final DoubleMatrixDataset<String, String> dataset = new DoubleMatrixDataset<>(writeMatrix(8).getPath());
        // One term column; genes 0-7 are its members.
        final boolean[][] assignedTerms = new boolean[40][1];
        final Set<Integer> termGenes = new HashSet<>();
        // Non-members 8..39 in ascending order, as GenePrediction builds them.
        final int[] nonTermGenes = new int[32];
        final int[] allTCs = {0, 1, 2, 3, 4, 5, 6, 7};
        final int[][] geneDataIndices = new int[40][];
        // 16 slots per gene: 8 components, each stored as value and negation.
        final double[][] geneData = new double[40][16];
        // Means stay 0, which matches mirrored profiles, and variances below are taken around 0
        // accordingly.
        final double[] geneMeans = new double[40];
        final double[] geneVariances = new double[40];
        final int[] subsets = new int[40];
        for (int gene = 0; gene < 40; gene++) {
            assignedTerms[gene][0] = gene < 8;
            if (gene < 8) {
                termGenes.add(gene);
            } else {
                nonTermGenes[gene - 8] = gene;
            }
            geneDataIndices[gene] = allTCs;
            for (int tc = 0; tc < 8; tc++) {
                geneData[gene][tc * 2] = dataset.rawData[tc][gene];
                geneData[gene][(tc * 2) + 1] = -dataset.rawData[tc][gene];
            }
            geneVariances[gene] = Stats.variance(geneData[gene], 0);
            // gene % 4 places the members two per subset: 0, 1, 2, 3, 0, 1, 2, 3.
            subsets[gene] = gene % 4;
        }
        // Both modes run on this thread through run(), each with fresh result arrays; only the
        // t-test mode gets subsets, and the rank-sum mode gets null.
        for (boolean tNotWMW : new boolean[]{false, true}) {
            final double[] pValues = new double[1];
            final double[] aucs = new double[1];
            new PredictionTask.Builder(dataset).terms(new String[]{"PATTERN"}).assignedTerms(assignedTerms)
                    .termTCDataIndices(new int[][][]{{{0, 1, 2, 3, 4, 5, 6, 7}}})
                    .termTCDataIndicesSet(new Set[][]{{termGenes}}).nonTermTCDataIndices(new int[][][]{{nonTermGenes}})
                    .geneDataIndices(geneDataIndices).platformStartIndices(new int[]{0}).platformStopIndices(new int[]{7})
                    .geneData(geneData).geneMeans(geneMeans).geneVariances(geneVariances).nrAssigned(new int[]{8})
                    .zScores(new double[1][]).pValues(pValues).aucs(aucs).termGeneZScores(new double[1][40])
                    .subsets(tNotWMW ? subsets : null).end(0).tNotWMW(tNotWMW).absMinItems(3).build().run();
            // Loose thresholds that both modes must meet on the same patterned term.
            assertTrue(pValues[0] < 0.01);
            assertTrue(aucs[0] > 0.8);
        }
    }
}
