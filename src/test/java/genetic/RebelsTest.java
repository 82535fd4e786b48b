/*
 * Runs Rebels.main on small inputs written at the fixed paths it reads, then checks the
 * per-lincRNA score lines it logs to standard error. The inputs are a two-column matrix whose row
 * order sets each gene's index, a lower-triangle table of shorts, an annotation and a gene list.
 * The expected scores add each nearby gene's absolute z times a distance weight.
 */
package genetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import rnaseq.FixedPathFiles;

public class RebelsTest {

	private static final String PCA = "/Data/PublicRNASeq/PCA/expression_table.genelevel.v71.htseq.QuantileNormalized.Log2Transformed.ProbesCentered.SamplesZTransformed.CovariatesRemoved.PCAOverSamplesPrincipalComponents.121Components";
	private static final String ANNOTATION = "/Data/PublicRNASeq/GeneAnnotation/ENSGToGeneNameHGNCBiotypeChromosomeStartStopStrandAndDescriptionV71.txt";

	// Matrix rows, in this order
	private static final String[] ROWS = { "ENSGL1", "ENSGL2", "ENSGP1", "ENSGP2", "ENSGP4", "ENSGP6", "ENSGP5" };

	@Rule
	public FixedPathFiles fixed = new FixedPathFiles();

	@Test
	public void logsTheDistanceWeightedMeanAbsZScoreOfEachLincRNA() throws Exception {
		String matrix = "Gene\tPC1\tPC2\n";
		for (String row : ROWS) {
			// All rows carry the same two values; what matters is their order, which fixes each
			// gene's index in the table below.
			matrix += row + "\t1.0\t-1.0\n";
		}
		fixed.write(PCA + ".binary", matrix);

		// stored values: z = (value - 32768) / 100
		final int[][] stored = new int[ROWS.length][ROWS.length];
		// By the mapping above, 32768 stands for z 0, so only the cells set next carry a signal.
		for (int[] row : stored) {
			Arrays.fill(row, 32768);
		}
		// stored[i][j] pairs row gene i with column gene j; index 2 is ENSGP1 and index 0 is
		// ENSGL1.
		stored[2][0] = 33018;	// L1-P1: z 2.5
		stored[3][0] = 32568;	// L1-P2: z -2.0
		stored[4][0] = 40000;	// L1-P4 on another chromosome: must not count
		stored[6][0] = 33268;	// L1-P5 at the window's edge: z 5.0
		stored[5][1] = 32468;	// L2-P6: z -3.0
		final ByteArrayOutputStream dat = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(dat);
		// Only cells with j ≤ i are written, row by row: 1 + 2 + … + 7 = 28 shorts, or 56 bytes,
		// each written high byte first by DataOutputStream.
		for (int i = 0; i < ROWS.length; i++) {
			for (int j = 0; j <= i; j++) {
				out.writeShort(stored[i][j]);
			}
		}
		fixed.write(PCA + ".CorrelationMatrix.dat", dat.toByteArray());

		fixed.write(ANNOTATION, "Ensembl Gene ID\tName\tHGNC\tBiotype\tChr\tStart\tEnd\tStrand\tDescription\n"
				+ "ENSGL1\tLINC1\t\tlincRNA\t1\t1000000\t1010000\t1\tlinc 1\n"
				+ "ENSGL2\tLINC2\t\tlincRNA\t1\t5000000\t5002000\t1\tlinc 2\n"
				+ "ENSGP1\tPC1\t1\tprotein_coding\t1\t1100000\t1120000\t1\tcoding 1\n"
				+ "ENSGP2\tPC2\t2\tprotein_coding\t1\t800000\t900000\t1\tcoding 2\n"
				+ "ENSGP3\tPC3\t3\tprotein_coding\t1\t1200000\t1300000\t1\tnot in the matrix\n"
				+ "ENSGP4\tPC4\t4\tprotein_coding\t2\t1000000\t1010000\t1\tother chromosome\n"
				+ "ENSGP5\tPC5\t5\tprotein_coding\t1\t400000\t500500\t1\tat the window's edge\n"
				+ "ENSGP6\tPC6\t6\tprotein_coding\t1\t5050000\t5060000\t1\tcoding 6\n"
				+ "ENSGP7\tPC7\t7\tprotein_coding\t1\t300000\t499999\t1\tjust outside the window\n");
		fixed.write("/Data/PublicRNASeq/GeneAnnotation/Genes.txt", "ENSGL1\nENSGL2\nENSGP1\nENSGP2\nENSGP3\nENSGP4\nENSGP5\nENSGP6\nENSGP7\n");

		final PrintStream err = System.err;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The autoflushing stream captures everything logged to standard error, and the finally
		// restores the real stream even when main throws.
		System.setErr(new PrintStream(log, true));
		try {
			Rebels.main(new String[0]);
		} finally {
			System.setErr(err);
		}

		final List<String[]> scores = new ArrayList<>();
		for (String line : log.toString().split("\n")) {
			if (line.contains("Score:\t")) {
				// Cutting at the marker makes field 0 "Score:", field 1 the id, field 2 the name,
				// field 3 the score and field 4 the count.
				scores.add(line.substring(line.indexOf("Score:\t")).split("\t"));
			}
		}
		assertEquals(2, scores.size());
		// L1's midpoint is 1005000: P1 at 105000 (weight 0.79), P2 at 155000 (0.69), P5 at 554750,
		// beyond the window (0)
		assertEquals("ENSGL1", scores.get(0)[1]);
		assertEquals("LINC1", scores.get(0)[2]);
		// (2.5·0.79 + 2.0·0.69) / 3 = 3.355 / 3 ≈ 1.1183; P2's negative z counts as 2.0.
		assertEquals((2.5 * 0.79 + 2.0 * 0.69) / 3, Double.parseDouble(scores.get(0)[3]), 1e-9);
		// trim drops any trailing whitespace left on the last field.
		assertEquals("3", scores.get(0)[4].trim());
		// L2's midpoint is 5001000: P6 at 54000 (weight 0.892)
		assertEquals("ENSGL2", scores.get(1)[1]);
		// 3.0 · 0.892 = 2.676, and P6's negative z counts as 3.0.
		assertEquals(3.0 * 0.892, Double.parseDouble(scores.get(1)[3]), 1e-9);
		assertEquals("1", scores.get(1)[4].trim());
		assertTrue(log.toString().contains("ENSGP3 not found in data!!"));
	}
}
