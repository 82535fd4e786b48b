package rnaseq.prediction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenePredictionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Components as rows, 40 genes G0..G39 as columns; genes 0-7 share one pattern across the
     * components, the others are noise.
     */
    private File writeMatrix(int nrTCs) throws Exception {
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
        Files.write(gmt.toPath(), ("PATTERN\tpatterned\tG0\tG1\tG2\tG3\tG4\tG5\tG6\tG7\tNOT_IN_MATRIX\n"
                + "OTHER\tunrelated\tG10\tG14\tG18\tG22\tG26\tG30\n"
                + "SHORT\ttoo few in the matrix\tG20\tG21\tG22\tNOT_IN_MATRIX\n").getBytes("UTF-8"));
        final String prefix = tmp.getRoot() + "/out";

        GenePrediction.main(new String[]{matrixFile.getPath(), gmt.getPath(), prefix, "3"});

        final List<String> aucs = Files.readAllLines(new File(prefix + "_AUC.txt").toPath());
        assertEquals(3, aucs.size());
        assertEquals("Term\tP\tAUC\tGenes", aucs.get(0));
        final String[] patterned = aucs.get(1).split("\t");
        assertEquals("PATTERN", patterned[0]);
        assertTrue(Double.parseDouble(patterned[1]) < 1e-3);
        assertTrue(Double.parseDouble(patterned[2]) > 0.95);
        assertEquals("8", patterned[3]);
        assertTrue(aucs.get(2).startsWith("OTHER\t"));

        final List<String> predictions = Files.readAllLines(new File(prefix + "_GenePredictions.txt").toPath());
        assertEquals(3, predictions.size());
        assertTrue(predictions.get(0).startsWith("Term\tG0\tG1\t"));
        final String[] z = predictions.get(1).split("\t");
        assertEquals("PATTERN", z[0]);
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
}
