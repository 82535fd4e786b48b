/*
 * Keeps the annotated genes whose Ensembl id is in the genes file, in annotation order, and
 * indexes them by id and by name. The constructor fills the list and both maps once.
 */
package rnaseq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The annotated genes whose ENSG id is listed in the genes file, by ENSG id and by name.
 */
public class GeneNaming {

    /**
     * Package-private so that GenomicCoordinates can scan it directly.
     */
    final List<Gene> genes = new ArrayList<>();
    private final Map<String, Gene> ensgToGene = new HashMap<>();
    private final Map<String, List<Gene>> nameToGenes = new HashMap<>();

    public GeneNaming(String genesFile, String annotationFile) throws IOException {
        final Set<String> ids = GeneAnnotation.readGeneIds(genesFile);
        for (Gene gene : GeneAnnotation.readGenes(annotationFile)) {
            if (ids.contains(gene.getENSG())) {
                genes.add(gene);
                ensgToGene.put(gene.getENSG(), gene);
                nameToGenes.computeIfAbsent(gene.getName(), k -> new ArrayList<>()).add(gene);
            }
        }
    }

    public Gene getGeneForEnsemblId(String ensg) {
        return ensgToGene.get(ensg);
    }

    public List<Gene> getGenes(String name) {
        // An unknown name yields a new empty list, never null, and adding to that list stores
        // nothing in the map.
        return nameToGenes.getOrDefault(name, new ArrayList<>());
    }
}
