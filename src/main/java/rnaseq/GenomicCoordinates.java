package rnaseq;

import java.util.ArrayList;
import java.util.List;

public class GenomicCoordinates {

    /**
     * The genes of gn on the chromosome that overlap start..stop, both ends included.
     */
    public static List<Gene> getGenesInRegion(GeneNaming gn, String chromosome, int start, int stop) {
        final List<Gene> result = new ArrayList<>();
        for (Gene gene : gn.genes) {
            // Both ends count: a gene at 100..200 overlaps a query of 200..300.
            if (gene.getChromosome().equals(chromosome) && gene.getStart() <= stop && gene.getStop() >= start) {
                result.add(gene);
            }
        }
        return result;
    }
}
