/*
 * Holds one annotated gene as immutable values: Ensembl id, name, biotype, chromosome and a
 * start..stop position. The constructor sets them once and getters read them; GeneAnnotation
 * builds each one from one annotation line.
 */
package rnaseq;

public class Gene {

    private final String ensg;
    private final String name;
    private final String biotype;
    private final String chromosome;
    private final int start;
    private final int stop;

    public Gene(String ensg, String name, String biotype, String chromosome, int start, int stop) {
        this.ensg = ensg;
        this.name = name;
        this.biotype = biotype;
        this.chromosome = chromosome;
        this.start = start;
        this.stop = stop;
    }

    public String getENSG() {
        return ensg;
    }

    public String getName() {
        return name;
    }

    public String getBiotype() {
        return biotype;
    }

    public String getChromosome() {
        return chromosome;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return stop;
    }

    @Override
    public String toString() {
        // Only the id and the name, joined by a tab, such as ENSGL1, a tab, then LINC1; biotype
        // and position are left out.
        return ensg + "\t" + name;
    }
}
