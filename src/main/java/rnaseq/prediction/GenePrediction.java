/*
 * Reads a component-by-gene matrix and a GMT file and keeps each gene set with more than minGenes
 * matrix genes. For each kept term it builds member and non-member gene index tables, and for each
 * gene a mirrored profile with its mean and variance. It then splits the terms into contiguous
 * ranges that PredictionTask scores on a fixed thread pool. Every task gets the same tables and
 * result arrays, which are read only after all futures have returned, to write a per-term P value,
 * AUC and gene-count file and a term-by-gene z-score file.
 */
package rnaseq.prediction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rnaseq.Stats;

import umcg.genetica.io.text.TextFile;
import umcg.genetica.math.matrix.DoubleMatrixDataset;

/**
 * Scores the gene sets of a GMT file against a component matrix (rows components, columns
 * genes) with PredictionTask's Welch t-test path, over one platform that spans every component.
 * Usage: GenePrediction matrix gmt outputPrefix minimumGenes
 */
public class GenePrediction {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenePrediction.class);

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        final DoubleMatrixDataset<String, String> dataset = new DoubleMatrixDataset<>(args[0]);
        final String outputPrefix = args[2];
        // Also passed to each task as absMinItems.
        final int minGenes = Integer.parseInt(args[3]);
        final int nrGenes = dataset.nrCols;
        final int nrTCs = dataset.nrRows;

        // GMT: term id, description, genes; genes missing from the matrix are ignored
        final List<String> termList = new ArrayList<>();
        // TreeSet keeps each term's column indices sorted and drops a gene named twice on one
        // line.
        final List<Set<Integer>> termGenes = new ArrayList<>();
        final TextFile gmt = new TextFile(args[1], false);
        String line;
        while ((line = gmt.readLine()) != null) {
            final String[] split = line.split("\t");
            final Set<Integer> genes = new TreeSet<>();
            // Fields 0 and 1 are the term id and the description; gene names start at index 2.
            for (int i = 2; i < split.length; i++) {
                final Integer gene = dataset.hashCols.get(split[i]);
                if (gene != null) {
                    genes.add(gene);
                }
            }
            // The leave-one-out profile must still have absMinItems genes.
            if (genes.size() > minGenes) {
                termList.add(split[0]);
                termGenes.add(genes);
            } else {
                // With minGenes 3, a term with exactly three matrix genes, like SHORT in the
                // tests, is logged here and appears in neither output file.
                LOGGER.info("Term {} has {} genes in the data, not more than {}: skipped", split[0], genes.size(), minGenes);
            }
        }
        gmt.close();
        // From here on a term is indexed by its position among the kept terms, in GMT order.
        final int nrTerms = termList.size();
        final String[] terms = termList.toArray(new String[nrTerms]);

        // assignedTerms is indexed gene then term, while the three tables below are indexed term
        // then platform and have a single platform slot, 0.
        final boolean[][] assignedTerms = new boolean[nrGenes][nrTerms];
        final int[] nrAssigned = new int[nrTerms];
        final int[][][] termTCDataIndices = new int[nrTerms][1][];
        final Set<Integer>[][] termTCDataIndicesSet = new Set[nrTerms][1];
        final int[][][] nonTermTCDataIndices = new int[nrTerms][1][];
        for (int term = 0; term < nrTerms; term++) {
            final Set<Integer> genes = termGenes.get(term);
            nrAssigned[term] = genes.size();
            termTCDataIndicesSet[term][0] = genes;
            termTCDataIndices[term][0] = new int[genes.size()];
            // Member and non-member arrays together hold every gene index once, each ascending
            // because the gene loop runs upward; 40 genes with members 0-7 give 8 and 32 entries.
            nonTermTCDataIndices[term][0] = new int[nrGenes - genes.size()];
            int assignedIndex = 0;
            int notAssignedIndex = 0;
            for (int gene = 0; gene < nrGenes; gene++) {
                if (genes.contains(gene)) {
                    assignedTerms[gene][term] = true;
                    termTCDataIndices[term][0][assignedIndex++] = gene;
                } else {
                    nonTermTCDataIndices[term][0][notAssignedIndex++] = gene;
                }
            }
        }

        // Every gene has every component; its data is mirrored (value, -value) per component, as
        // PredictionTask builds its profiles.
        final int[] allTCs = new int[nrTCs];
        for (int tc = 0; tc < nrTCs; tc++) {
            allTCs[tc] = tc;
        }
        final int[][] geneDataIndices = new int[nrGenes][];
        // Each component fills two slots, the value at 2·tc and its negation at 2·tc+1, so the
        // mean is near 0; values 1.5 and -0.5 over two components become 1.5, -1.5, -0.5, 0.5.
        final double[][] geneData = new double[nrGenes][nrTCs * 2];
        final double[] geneMeans = new double[nrGenes];
        final double[] geneVariances = new double[nrGenes];
        for (int gene = 0; gene < nrGenes; gene++) {
            // All genes share this one allTCs array, which nothing changes after it is filled.
            geneDataIndices[gene] = allTCs;
            for (int tc = 0; tc < nrTCs; tc++) {
                geneData[gene][tc * 2] = dataset.rawData[tc][gene];
                geneData[gene][(tc * 2) + 1] = -dataset.rawData[tc][gene];
            }
            geneMeans[gene] = Stats.mean(geneData[gene]);
            // Stats.variance divides by n − 1, here 2·nrTCs − 1.
            geneVariances[gene] = Stats.variance(geneData[gene], geneMeans[gene]);
        }

        // Rows start as null.
        final double[][] zScores = new double[nrTerms][];
        final double[][] termGeneZScores = new double[nrTerms][nrGenes];
        final double[] pValues = new double[nrTerms];
        final double[] aucs = new double[nrTerms];

        final int nrThreads = Runtime.getRuntime().availableProcessors();
        // Ceiling division: 10 terms on 4 threads give 3 per thread, so the ranges are 0-2, 3-5,
        // 6-8 and 9-9.
        final int termsPerThread = (nrTerms + nrThreads - 1) / nrThreads;
        final ExecutorService executor = Executors.newFixedThreadPool(nrThreads);
        final List<Future<?>> futures = new ArrayList<>();
        // The loop stops once a range would start past the last term, so few terms use fewer tasks
        // than threads, and zero terms submit none.
        for (int thread = 0; thread * termsPerThread < nrTerms; thread++) {
            final int start = thread * termsPerThread;
            // end is inclusive, hence the − 1.
            final int end = Math.min(nrTerms, start + termsPerThread) - 1;
            // Platform 0 spans components 0..nrTCs − 1, tNotWMW true selects the t-test path, and
            // subsets is never set here.
            futures.add(executor.submit(new PredictionTask.Builder(dataset)
                    .number(thread)
                    .terms(terms)
                    .assignedTerms(assignedTerms)
                    .termTCDataIndices(termTCDataIndices)
                    .termTCDataIndicesSet(termTCDataIndicesSet)
                    .nonTermTCDataIndices(nonTermTCDataIndices)
                    .geneDataIndices(geneDataIndices)
                    .platformStartIndices(new int[]{0})
                    .platformStopIndices(new int[]{nrTCs - 1})
                    .geneData(geneData)
                    .geneMeans(geneMeans)
                    .geneVariances(geneVariances)
                    .nrAssigned(nrAssigned)
                    .zScores(zScores)
                    .pValues(pValues)
                    .aucs(aucs)
                    .termGeneZScores(termGeneZScores)
                    .start(start)
                    .end(end)
                    .tNotWMW(true)
                    .absMinItems(minGenes)
                    .build()));
        }
        try {
            for (Future<?> future : futures) {
                // get rethrows a task's failure as an ExecutionException that main passes on
                // before any output file is opened; the finally still shuts the pool down.
                future.get();
            }
        } finally {
            executor.shutdown();
        }

        final TextFile aucOut = new TextFile(outputPrefix + "_AUC.txt", true);
        aucOut.writeln("Term\tP\tAUC\tGenes");
        for (int term = 0; term < nrTerms; term++) {
            // The gene count is the number of the term's genes found in the matrix, not the number
            // listed in the GMT line.
            aucOut.writeln(terms[term] + "\t" + pValues[term] + "\t" + aucs[term] + "\t" + nrAssigned[term]);
        }
        aucOut.close();

        final TextFile predictionsOut = new TextFile(outputPrefix + "_GenePredictions.txt", true);
        predictionsOut.write("Term");
        // Header columns follow the matrix column order, which matches the gene indices used in
        // each row below.
        for (String gene : dataset.colObjects) {
            predictionsOut.write("\t" + gene);
        }
        predictionsOut.writeln();
        for (int term = 0; term < nrTerms; term++) {
            predictionsOut.write(terms[term]);
            for (int gene = 0; gene < nrGenes; gene++) {
                predictionsOut.write("\t" + termGeneZScores[term][gene]);
            }
            predictionsOut.writeln();
        }
        predictionsOut.close();
        LOGGER.info("{} terms scored, written to {}_AUC.txt and {}_GenePredictions.txt", nrTerms, outputPrefix, outputPrefix);
    }
}
