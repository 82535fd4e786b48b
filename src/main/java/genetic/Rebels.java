package genetic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rnaseq.Gene;
import rnaseq.GeneAnnotation;
import rnaseq.GeneNaming;
import rnaseq.GenomicCoordinates;

import umcg.genetica.containers.StringDoubleObject;
import umcg.genetica.math.matrix.DoubleMatrixDataset;
import umcg.genetica.math.matrix.SymmetricShortDistanceMatrix;
import umcg.genetica.util.StringDoubleObjectSorterSortOnDouble;

public class Rebels {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Rebels.class);
	
	public static void main(String[] args) throws IOException, FileNotFoundException, ClassNotFoundException {
		final DoubleMatrixDataset<String, String> dataset = new DoubleMatrixDataset<>("/Data/PublicRNASeq/PCA/expression_table.genelevel.v71.htseq.QuantileNormalized.Log2Transformed.ProbesCentered.SamplesZTransformed.CovariatesRemoved.PCAOverSamplesPrincipalComponents.121Components.binary");
		
		// Must be sized to the dataset row count so row indices from hashRows address the matrix.
		final SymmetricShortDistanceMatrix correlationMatrix = new SymmetricShortDistanceMatrix(dataset.nrRows);
		correlationMatrix.load(new File("/Data/PublicRNASeq/PCA/expression_table.genelevel.v71.htseq.QuantileNormalized.Log2Transformed.ProbesCentered.SamplesZTransformed.CovariatesRemoved.PCAOverSamplesPrincipalComponents.121Components.CorrelationMatrix.dat"));
		
		final GeneNaming gn = new GeneNaming("/Data/PublicRNASeq/GeneAnnotation/Genes.txt", "/Data/PublicRNASeq/GeneAnnotation/ENSGToGeneNameHGNCBiotypeChromosomeStartStopStrandAndDescriptionV71.txt");
		
		final List<String> genes = GeneAnnotation.getGenesByBiotype("/Data/PublicRNASeq/GeneAnnotation/ENSGToGeneNameHGNCBiotypeChromosomeStartStopStrandAndDescriptionV71.txt", "/Data/PublicRNASeq/GeneAnnotation/Genes.txt", "lincrna");
		for (String gene : genes) {
			Rebels.getRebellionCoeff(gene, dataset, correlationMatrix, gn, 500000);
		}
		
	}
	
	/**
	 * 
	 * @param geneStr HGNC name or ENSG ID for your gene
	 * @param dataset expression matrix, used for getting index in correlation matrix
	 * @param correlationMatrix should contain correlations between all genes (combined with dataset)
	 * @param gn To get mappings between ENSG, HGNC and coordinates
	 * @param windowSize The window around your gene; correlations of genes closer to your gene are weighted more
	 * @throws IOException
	 */
	private static void getRebellionCoeff(String geneStr, final DoubleMatrixDataset<String, String> dataset, final SymmetricShortDistanceMatrix correlationMatrix, final GeneNaming gn, final int windowSize) throws IOException {
		Gene gene = gn.getGeneForEnsemblId(geneStr);
		if (gene == null) {
			final List<Gene> genes = gn.getGenes(geneStr);
			if (genes.isEmpty()) {
				LOGGER.info("No genes found for "+geneStr+"!!!");
				return;
			}
			// With several matches for a name, the first one wins, so the result depends on the
			// order GeneNaming returns.
			if (genes.size()>1) {
				LOGGER.info(genes.size()+" genes found for "+geneStr+", using the first one");
			}
			gene=genes.get(0);
		}
		
		// Unboxing throws if the chosen gene's ENSG is absent from the dataset rows.
		final int geneIndex = dataset.hashRows.get(gene.getENSG());
		// Midpoint of the gene, used as the reference for every neighbour's distance; the integer
		// division rounds down.
		final int avg = (gene.getStop() + gene.getStart()) / 2;
		final List<Gene> genesInRegion = GenomicCoordinates.getGenesInRegion(gn, gene.getChromosome(), gene.getStart() - windowSize, gene.getStop() + windowSize);
		LOGGER.info(genesInRegion.size()+" genes found in region [-"+windowSize+" kb, "+windowSize+" kb] from "+gene.getName());
		
		final StringDoubleObjectSorterSortOnDouble sorter = new StringDoubleObjectSorterSortOnDouble();
 		final Vector<StringDoubleObject> v = new Vector<>();
 		for (Gene g : genesInRegion) {
 			if ("protein_coding".equals(g.getBiotype())) {
	 			final int distance = Math.abs(avg - (g.getStop()+g.getStart())/2 );
	 			final StringDoubleObject o = new StringDoubleObject(g.getENSG(), distance);
	 			v.add(o);
 			}
 		}
 		// Sorts neighbours by distance, nearest first; the sum does not depend on the order.
 		sorter.sort(v);
		
 		int nrGenesUsed=0;
		double avgWeightedAbsZScore = 0;
		for (StringDoubleObject sdo : v) {
			final String ensg = sdo.stringValue;
			final Integer i = dataset.hashRows.get(ensg);
			if (i==null) {
				LOGGER.info(ensg+" not found in data!!");
				continue;
			}
			
			final int storedValue = correlationMatrix.get(geneIndex, i);
			// The matrix stores each value as an unsigned short offset by 32768 and scaled by 100,
			// so a stored 33018 gives a z-score of 2.5 and 32768 gives 0.
			final double zScore = (storedValue - 32768d) / 100d;
			
			// Weight falls linearly with distance between gene midpoints: at distance 0 the weight
			// is 1, at 250000 with a 500000 window it is 0.5. Genes beyond the window, which the
			// region query can return because it pads the gene's own edges, not its midpoint, get 0.
			avgWeightedAbsZScore += Math.abs(zScore) * Math.max(0, windowSize-sdo.doubleValue)/windowSize;
			
			nrGenesUsed++;
		}
		// If no protein-coding neighbour is present in the data, nrGenesUsed is 0 and the score
		// becomes NaN.
		avgWeightedAbsZScore /= nrGenesUsed;
		
		LOGGER.info("Score:\t"+gene+"\t"+avgWeightedAbsZScore+"\t"+nrGenesUsed);
	}
}
