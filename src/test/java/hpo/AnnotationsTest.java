/*
 * Checks two Annotations converters on tiny inputs in a temporary folder. tabDelimitedToGMT turns
 * an ontology and gene-phenotype lines into GMT lines in which each term lists the Ensembl ids of
 * its own genes and its descendants' genes. parseOBOToJS writes three JavaScript lines: the term
 * index, the nodes and the relation types. The gene annotation is read from a fixed path, so it
 * goes through FixedPathFiles.
 */
package hpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rnaseq.FixedPathFiles;

public class AnnotationsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public FixedPathFiles fixed = new FixedPathFiles();

	// HP:0000001 <- HP:0000118 <- HP:0000707 <- HP:0001250, and HP:0040279 <- HP:0000001
	private static final String OBO = "format-version: 1.2\n\n"
			+ "[Term]\nid: HP:0000001\nname: All\n\n"
			+ "[Term]\nid: HP:0000118\nname: Phenotypic abnormality\ndef: \"An abnormality.\" [HPO:x]\nis_a: HP:0000001 ! All\n\n"
			+ "[Term]\nid: HP:0000707\nname: Nervous system\nis_a: HP:0000118 ! Phenotypic abnormality\n\n"
			+ "[Term]\nid: HP:0001250\nname: Seizure\nis_a: HP:0000707 ! Nervous system\n\n"
			+ "[Term]\nid: HP:0040279\nname: Frequency\nis_a: HP:0000001 ! All\n\n";

	/**
	 * Writes UTF-8 content to a new file in the test's temporary folder and returns its path.
	 */
	private String write(String name, String content) throws Exception {
		final File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}

	private Map<String, Set<String>> readGmt(String path) throws Exception {
		final Map<String, Set<String>> gmt = new HashMap<>();
		for (String line : Files.readAllLines(new File(path).toPath())) {
			final String[] split = line.split("\t");
			// Maps each term id to the genes from column 2 on; if an id repeats, the last line
			// wins.
			gmt.put(split[0], new HashSet<>(Arrays.asList(split).subList(2, split.length)));
		}
		return gmt;
	}

	@Test
	public void gmtHoldsEachTermsAndDescendantsGenesAsEnsgIds() throws Exception {
		// Names here are mixed case while the annotations below give C1ORF112, and the test still
		// expects ENSG00000000460, so the name lookup must ignore case.
		fixed.write("/Data/RNASeq/GeneAnnotation/ENSGToGeneNameHGNCBiotypeChromosomeStartStopStrandAndDescriptionV75.txt.filtered.txt",
				"Ensembl Gene ID\tName\tHGNC\tBiotype\tChr\tStart\tEnd\tStrand\tDescription\n"
				+ "ENSG00000144285\tSCN1A\t10585\tprotein_coding\t2\t166845670\t166984524\t-1\tsodium channel\n"
				+ "ENSG00000000460\tC1orf112\t25565\tprotein_coding\t1\t169631245\t169863408\t1\torf 112\n"
				+ "ENSG00000141510\tTP53\t11998\tprotein_coding\t17\t7565097\t7590856\t-1\tp53\n");
		// The first line is a # header; NOSUCHGENE has no annotation entry and is expected nowhere
		// in the output.
		final String annotations = write("annotations.txt", "#header\n"
				+ "OMIM:1\tSCN1A\t6323\tHP:0001250\tSeizure\n"
				+ "OMIM:2\tC1ORF112\t55732\tHP:0000707\tNervous system\n"
				+ "OMIM:3\tNOSUCHGENE\t1\tHP:0000707\tNervous system\n"
				+ "OMIM:4\tTP53\t7157\tHP:0000118\tPhenotypic abnormality\n");
		final String gmtPath = tmp.getRoot() + "/HPO.gmt";

		Annotations.tabDelimitedToGMT(write("hp.obo", OBO), annotations, gmtPath);

		final Map<String, Set<String>> gmt = readGmt(gmtPath);
		final Set<String> all = new HashSet<>(Arrays.asList("ENSG00000144285", "ENSG00000000460", "ENSG00000141510"));
		// TP53 sits on HP:0000118 and the other two genes sit below it, so the root and HP:0000118
		// both gather all three.
		assertEquals(all, gmt.get("HP:0000001"));
		assertEquals(all, gmt.get("HP:0000118"));
		assertEquals(new HashSet<>(Arrays.asList("ENSG00000144285", "ENSG00000000460")), gmt.get("HP:0000707"));
		assertEquals(new HashSet<>(Arrays.asList("ENSG00000144285")), gmt.get("HP:0001250"));
		// No gene reaches HP:0040279, so it gets no GMT line at all.
		assertFalse(gmt.containsKey("HP:0040279"));
		final List<String> lines = Files.readAllLines(new File(gmtPath).toPath());
		assertTrue(lines.contains("HP:0001250\tSeizure\tENSG00000144285"));
		// The second line is HP:0000118, and its description is the name, a bar, then the def
		// text.
		assertTrue(lines.get(1).startsWith("HP:0000118\tPhenotypic abnormality|\"An abnormality.\" [HPO:x]\t"));
	}

	@Test
	public void jsNodesCarryRelationsAucAndGeneCounts() throws Exception {
		// G1 to G3 are just names; each node's gene count, ng, comes from these GMT lines.
		final String gmt = write("HPO.gmt", "HP:0000001\tAll\tG1\tG2\tG3\nHP:0000118\tPhenotypic abnormality\tG1\tG2\n");
		// HP:9999999 is not in the ontology, and the five nodes checked below include no node for
		// it.
		final String auc = write("prediction_AUC.txt", "Term\tP\tAUC\tGenes\nHP:0000118\t1.5E-5\t0.8765\t2\nHP:9999999\t0.5\t0.5\t10\n");
		final String out = tmp.getRoot() + "/hpo.js";

		Annotations.parseOBOToJS(write("hp.obo", OBO), gmt, auc, out);

		final List<String> lines = Files.readAllLines(new File(out).toPath());
		assertEquals(3, lines.size());
		// Strips the variable prefix and the semicolon so that the rest parses as JSON.
		final JSONObject index = new JSONObject(lines.get(0).replace("var hpoIndex = ", "").replace(";", ""));
		assertEquals(1, index.getInt("HP:0000118"));
		final JSONArray nodes = new JSONArray(lines.get(1).replace("var hpoNodes = ", "").replace(";", ""));
		// One node per ontology term, in file order: HP:0000001, HP:0000118, HP:0000707,
		// HP:0001250, HP:0040279.
		assertEquals(5, nodes.length());
		final JSONObject root = nodes.getJSONObject(0);
		assertEquals("All", root.getString("n"));
		// Each pair is a node index and a relation index: the root's children are nodes 1 and 4,
		// linked by relation 0, which the third line maps to is_a.
		assertEquals("[[1,0],[4,0]]", root.getJSONArray("c").toString());
		assertEquals(3, root.getInt("ng"));
		assertFalse(root.has("auc"));
		final JSONObject abnormality = nodes.getJSONObject(1);
		assertEquals("[[0,0]]", abnormality.getJSONArray("p").toString());
		assertEquals("[[2,0]]", abnormality.getJSONArray("c").toString());
		// 0.8765 is expected back as 0.88, that is, rounded to two decimals.
		assertEquals(0.88, abnormality.getDouble("auc"), 0);
		assertEquals(1.5E-5, abnormality.getDouble("pv"), 0);
		assertEquals(2, abnormality.getInt("ng"));
		// Node 3, HP:0001250, has no GMT line, so its count is 0.
		assertEquals(0, nodes.getJSONObject(3).getInt("ng"));
		assertEquals("var rels = {'is_a': 0};", lines.get(2));
	}
}
