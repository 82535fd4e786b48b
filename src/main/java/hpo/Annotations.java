/*
 * Converts Human Phenotype Ontology data into two outputs: a GMT gene-set file and a JavaScript
 * file of ontology nodes. tabDelimitedToGMT reads term-gene annotations and maps gene names to
 * Ensembl IDs. It then indexes the sorted OBO terms and calls getTermToChildren and
 * addGenesOfChildTerms, so each term's set also holds the genes of all its descendants before it
 * writes one line per non-empty term. parseOBOToJS separately joins the OBO structure with
 * per-term prediction values and GMT gene counts into JSON assigned to JS variables. In both
 * paths, a term's integer index ties its entries across the parallel lists.
 */
package hpo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import rnaseq.GeneAnnotation;

import umcg.genetica.io.text.TextFile;

public class Annotations {

	public static void main(String[] args) throws IOException {
		tabDelimitedToGMT("/Data/RNASeq/GenePrediction/HPO/hp.obo", "/Data/RNASeq/GenePrediction/HPO/ALL_SOURCES_ALL_FREQUENCIES_diseases_to_genes_to_phenotypes.txt", 
				"/Data/RNASeq/GenePrediction/HPO/HPO.gmt");
	}

	public static void tabDelimitedToGMT(String obofile, String annotationfile, String outfilename) throws IOException {
		// Gene names are resolved through this fixed annotation file, not through the arguments;
		// names absent from it are reported and left out of every set.
		final Map<String, String> geneNameToENSG = GeneAnnotation.getGeneNameToENSG("/Data/RNASeq/GeneAnnotation/ENSGToGeneNameHGNCBiotypeChromosomeStartStopStrandAndDescriptionV75.txt.filtered.txt");
		
		TextFile tf = new TextFile(annotationfile, false);
		String line = tf.readLine();	// header
		Map<String, Set<String>> hashTermToGenes = new HashMap<String, Set<String>>();
		Set<String> knownGenes = new HashSet<String>();
		Set<String> unknownGenes = new HashSet<String>();
		
		while ((line = tf.readLine()) != null) {
			final String[] split = line.split("\t");
			final String term = split[3].trim();
			final String freq = split[4].trim();	// not used atm
			// "ORF" is lowercased before lookup, so "C1ORF43" is looked up as "C1orf43".
			final String geneName = split[1].trim().replace("ORF", "orf");
			
			// A term gets an entry even when none of its genes resolve, so the printed term count
			// includes terms with empty sets.
			Set<String> genes = hashTermToGenes.get(term);
			if (genes == null) {
				genes = new HashSet<String>();
				hashTermToGenes.put(term, genes);
			}
			
			final String ensg = geneNameToENSG.get(geneName);
			if (ensg==null) {
				unknownGenes.add(geneName);
			} else {
				knownGenes.add(geneName);
				genes.add(ensg);
			}
		}
		tf.close();

		// Some info/stats on genes
		System.out.println(hashTermToGenes.size()+" unique HPO terms");
		if (!unknownGenes.isEmpty()) {
			System.out.println(knownGenes.size()+" unique known genes");
			System.out.println(unknownGenes.size()+" unique unknown genes:");
			for (String gene : unknownGenes) {
				System.out.println(gene);
			}
		} else {
			System.out.println(knownGenes.size()+" unique known genes, no unknown genes");
		}
		
		List<String> termList = new ArrayList<String>();
		tf = new TextFile(obofile, false);
		int index = 0;

		while ((line = tf.readLine()) != null) {
			line = line.trim();
			// Each OBO stanza starts with an id line; the following lines are scanned for the name
			// and then the def, stopping at the blank line that ends the stanza so values never
			// come from the next term.
			if (line.startsWith("id: ")) {
				final String id = line.replace("id: ", "");
				
				line = tf.readLine().trim();
				String name = "";
				while (!line.startsWith("name: ")  && !line.isEmpty()) {
					line = tf.readLine().trim();
				}
				if (line.startsWith("name: ")) {
					name = line.replace("name: ", "");
				} else {
					System.out.println("Weird obo (name): " + id);
				}
				
				String def = "";
	
				// The def search resumes from the name line, so a def placed before the name in a
				// stanza is not found.
				while (!line.startsWith("def: ")	&& !line.isEmpty()) {
					line = tf.readLine().trim();
				}
				
				if (line.startsWith("def: ")) {
					def = line.replace("def: ", "");
				}
				
				// id, name and def per term
				termList.add(id + "\t" + name + "\t" + def);
			}
		}
		tf.close();
		// Sorting the tab-joined strings orders terms by id first, and each term's position in
		// this order becomes its index into geneSets and the child lists.
		Collections.sort(termList);
		
		Map<String, Integer> termHash = new HashMap<String, Integer>();
		List<Set<String>> geneSets = new ArrayList<Set<String>>();
		for (String term : termList) {
			final String id = term.split("\t")[0];
			// Terms only in the OBO get empty sets so indexes stay aligned; annotated terms
			// missing from the OBO never reach the output.
			Set<String> genesThisTerm = hashTermToGenes.get(id);
			if (genesThisTerm == null) {
				genesThisTerm = new HashSet<String>();
			}
			geneSets.add(genesThisTerm);
			termHash.put(id, index++);
		}

		// map to children
		List<List<Integer>> term2children = getTermToChildren(termHash, obofile);
		// Must run after geneSets is filled, because propagation copies each descendant's direct
		// annotations upward.
		addGenesOfChildTerms(geneSets, termHash, term2children);
		
		TextFile out = new TextFile(outfilename, true);
		for (String term : termList) {
			final String id = term.split("\t")[0];
			final String name = term.split("\t")[1];
			String def = "";
			// A term without a def was stored as "id\tname\t", and split drops the trailing empty
			// field, giving length 2.
			if (term.split("\t").length > 2) {
				def = term.split("\t")[2];
			}

			final Integer indexThisTerm = termHash.get(id);
			final Set<String> genes = geneSets.get(indexThisTerm);
			// Terms still empty after propagation are skipped; each written line is the id, then
			// name and def joined by "|", then one Ensembl ID per tab-separated field.
			if (genes == null || genes.isEmpty()) {
				continue;
			}
			if (!def.isEmpty()) {
				out.write(id + "\t" + name + "|" + def);
			} else {
				out.write(id + "\t" + name);
			}
			for (String gene : genes) {
				out.write("\t" + gene);
			}
			out.writeln();
		}
		out.close();
	}

	/**
	 * Returns, for each term index, the indices of the terms that name it as their is_a parent,
	 * i.e. its direct children. Every list is created up front so parents can be filled in any
	 * file order.
	 */
	public static List<List<Integer>> getTermToChildren(Map<String, Integer> termHash, String obofile) throws IOException {
		TextFile tf = new TextFile(obofile, false);

		Integer lastIndex = null;
		final List<List<Integer>> childrenLists = new ArrayList<List<Integer>>(termHash.size());
		for (String term : termHash.keySet()) {
			childrenLists.add(new ArrayList<Integer>());
		}
		String line = null;
		while ((line = tf.readLine()) != null) {
			line = line.trim();

			if (line.startsWith("id: ")) {
				String id = line.replace("id: ", "");
				lastIndex = termHash.get(id);
				// An id missing from termHash leaves lastIndex null, so that stanza's is_a lines
				// are ignored.
				if (lastIndex == null) {
					System.err.println("Somethings wrong: " + id);
					continue;
				}
			}

			if (line.startsWith("is_a: ") && lastIndex != null) {
				String id = line.replace("is_a: ", "");
				// Cuts the trailing comment: in "HP:0000001 ! All" the '!' sits at 11, so
				// substring(0, 10) keeps the id without the space before it.
				id = id.substring(0, id.indexOf("!") - 1);
				final Integer index = termHash.get(id);
				if (index != null) {
					List<Integer> children = childrenLists.get(index);
					if (children == null) {
						children = new ArrayList<Integer>();
						childrenLists.set(index, children);
						System.err.println("Somethings wrong2");
					}
					children.add(lastIndex);
				}
			}
		}
		tf.close();

		return childrenLists;
	}

	/**
	 * Repeats full passes, unioning each child's set into its parent's, until a pass changes
	 * nothing. One pass may not suffice: with chain A <- B <- C and gene g only on C, if A is
	 * visited before B, g reaches B in the first pass and A only in the second. Sets only grow and
	 * are bounded by the number of genes, so the loop ends with each term holding all its
	 * descendants' genes.
	 */
	public static void addGenesOfChildTerms(List<Set<String>> geneSets, Map<String, Integer> termHash, List<List<Integer>> term2children) {
		boolean ready = false;
		while (!ready) {
			ready = true;
			System.out.println("Adding children's genes... ");
			for (Map.Entry<String, Integer> e : termHash.entrySet()) {

				final int index = e.getValue();
				final Set<String> genes = geneSets.get(index);

				final List<Integer> children = term2children.get(index);
				for (int c : children) {
					final boolean changed = genes.addAll(geneSets.get(c));
					if (changed) {
						ready = false;
					}
				}
			}
		}
		System.out.println("Children's genes added");
	}
	
	/**
	 * Writes hpoIndex, mapping each term id to its position in the OBO file, and hpoNodes, one
	 * object per term with its id, parent and child indices, name, prediction values and gene
	 * count.
	 */
	@SuppressWarnings("unchecked")
	public static void parseOBOToJS(String obofile, String gmtfile, String aucfile, String outfile) throws IOException {

		TextFile tf = new TextFile(aucfile, false);
		// The first AUC line is a header; each later row gives a term and three numbers, of which
		// only the first two are written out.
		String line = tf.readLine();
		
		Map<String, double[]> termsPredicted = new HashMap<String, double[]>();
		while ((line = tf.readLine()) != null) {
			final String[] split = line.split("\t");
			double[] vals = new double[] { Double.parseDouble(split[1]), Double.parseDouble(split[2]), Double.parseDouble(split[3]) }; 
			termsPredicted.put(split[0], vals);
		}
		tf.close();
				
		tf = new TextFile(gmtfile, false);
		Map<String, Integer> termToNumGenes = new HashMap<String, Integer>();
		int index = 0;
		while ((line = tf.readLine()) != null) {
			final String[] split = line.split("\t");
			// In a GMT line the first two fields are id and description, so the rest are genes; a
			// line with 5 fields gives 3.
			termToNumGenes.put(split[0], split.length-2);
		}
		tf.close();
		
		
		List<String> termList = new ArrayList<String>();
		Map<String, Integer> termHash = new HashMap<String, Integer>();
		List<String> nameList = new ArrayList<String>();
		List<List<Integer>> parentsList = new ArrayList<List<Integer>>(); 
		List<List<Integer>> childrenList = new ArrayList<List<Integer>>(); 
		tf = new TextFile(obofile, false);

		// first parse ids so we have all of them indexed
		while ((line = tf.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("id: ")) {
				String id = line.replace("id: ", "");
				termList.add(id);
				System.out.print(id+"\t");
				termHash.put(id, index++);
				parentsList.add(new ArrayList<Integer>());
				childrenList.add(new ArrayList<Integer>());
			} 
			if (line.startsWith("name: ")) {
				nameList.add(line.replace("name: ", ""));
				System.out.println(line.replace("name: ", ""));
			}
		}
		tf.close();
		
		// Names pair with ids by list position only, so one missing name line would shift every
		// later pair; this check only catches a mismatch in the totals.
		if (termList.size() != nameList.size()) {
			System.err.println("Parsing error: Number of names not equal to number of ids");
			return;
		}
		
		System.out.println(termList.size()+" terms read");
		tf = new TextFile(obofile, false);

		Integer lastIndex = null;
		while ((line = tf.readLine()) != null) {
			line = line.trim();

			if (line.startsWith("id: ")) {
				String id = line.replace("id: ", "");
				lastIndex = termHash.get(id);
			}  
			
			// Each is_a line is recorded both ways, as a parent of the current term and as a child
			// of the target, so the p and c arrays mirror each other.
			if (line.startsWith("is_a: ")) {
				line = line.replace("is_a: ","");
				line = line.substring(0, line.indexOf("!")-1); 
				List<Integer> parents = parentsList.get(lastIndex);
				Integer parentIndex = termHash.get(line);
				parents.add(parentIndex);
				List<Integer> childrenOfParent = childrenList.get(parentIndex);
				childrenOfParent.add(lastIndex);
			}
		}
		tf.close();
		
		TextFile out = new TextFile(outfile, true);
		JSONObject obj = new JSONObject();
		
		for (String term : termList) {
			obj.put(term, termHash.get(term));
		}
		String jsonStr = obj.toString();
		out.writeln("var hpoIndex = "+jsonStr+";");
		
		int hasChildren = 0;
		int noChildren = 0;
		JSONArray arr = new JSONArray();
		for (int i = 0; i < termList.size(); ++i) {
			String term = termList.get(i);
			obj = new JSONObject();
			// Keys are short: i is the id, p parents, c children, n name, pv and auc the
			// prediction values, ng the gene count.
			obj.put("i",term); // object setup
			
			// set up parents array
			JSONArray parents = new JSONArray();
			for (Integer parent : parentsList.get(i)) {
				JSONArray a = new JSONArray();
				a.put(parent);
				a.put(0); // relationship type: 0 = is_a
				parents.put(a);
			}
			obj.put("p",parents);

			// set up children array
			JSONArray children = new JSONArray();
			for (Integer child : childrenList.get(i)) {
				JSONArray a = new JSONArray();
				a.put(child);
				a.put(0); // relationship type: 0 = is_a
				children.put(a);
			}
			if (children.length()==0) {
				noChildren++;
			} else {
				hasChildren++;
			}
			obj.put("c",children);
			
			// name
			obj.put("n",nameList.get(i));
			
			// AUCs
			double[] prediction = termsPredicted.get(term);
			if (prediction != null) {
				obj.put("pv", prediction[0]);
				// The second value is rounded to two decimals: 0.8567 becomes 85.67, rounds to 86,
				// then 0.86.
				obj.put("auc",Math.round(prediction[1]*100)/100d);
			}
			final Integer numGenes = termToNumGenes.get(term);
			if (numGenes!=null) {
				obj.put("ng", numGenes);
			} else {
				// Terms absent from the GMT get an explicit count of 0 rather than no key.
				obj.put("ng",0);
			}

			// store object
			arr.put(obj);
		}
		jsonStr = arr.toString();
		out.writeln("var hpoNodes = "+jsonStr+";");
		out.writeln("var rels = {'is_a': 0};");		
		out.close();
		System.out.println(hasChildren+" terms with children");
		System.out.println(noChildren+" terms without children");
	}
}
