package rnaseq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import umcg.genetica.io.text.TextFile;

public class GeneAnnotation {

    /**
     * Reads the gene annotation file: a header line, then tab-separated ENSG id, gene name, HGNC,
     * biotype, chromosome, start, stop, strand and description.
     */
    static List<Gene> readGenes(String annotationFile) throws IOException {
        final List<Gene> genes = new ArrayList<>();
        final TextFile tf = new TextFile(annotationFile, false);
        String line = tf.readLine();    // header
        while ((line = tf.readLine()) != null) {
            final String[] split = line.split("\t");
            // Column 2, HGNC, is skipped. A line with fewer than seven fields, or a non-numeric
            // start or stop, throws and ends the read.
            genes.add(new Gene(split[0], split[1], split[3], split[4], Integer.parseInt(split[5]), Integer.parseInt(split[6])));
        }
        tf.close();
        return genes;
    }

    /**
     * The ENSG ids in the first column of each line of the genes file.
     */
    static Set<String> readGeneIds(String genesFile) throws IOException {
        final Set<String> ids = new HashSet<>();
        final TextFile tf = new TextFile(genesFile, false);
        String line;
        while ((line = tf.readLine()) != null) {
            // Unlike readGenes, this skips no header: every line's first field counts, and a blank
            // line adds an empty id.
            ids.add(line.split("\t")[0].trim());
        }
        tf.close();
        return ids;
    }

    /**
     * The ENSG ids of the genes file whose biotype matches, ignoring case.
     */
    public static List<String> getGenesByBiotype(String annotationFile, String genesFile, String biotype) throws IOException {
        final Set<String> ids = readGeneIds(genesFile);
        final List<String> result = new ArrayList<>();
        for (Gene gene : readGenes(annotationFile)) {
            // The result follows annotation file order; genes absent from the genes file are
            // dropped.
            if (ids.contains(gene.getENSG()) && biotype.equalsIgnoreCase(gene.getBiotype())) {
                result.add(gene.getENSG());
            }
        }
        return result;
    }

    /**
     * A name shared by several genes maps to the last of them read.
     */
    public static Map<String, String> getGeneNameToENSG(String annotationFile) throws IOException {
        final Map<String, String> nameToENSG = new HashMap<>();
        for (Gene gene : readGenes(annotationFile)) {
            nameToENSG.put(gene.getName(), gene.getENSG());
        }
        return nameToENSG;
    }
}
