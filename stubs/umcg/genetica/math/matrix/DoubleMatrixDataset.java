/*
 * Stand-in for the umcg.genetica library's DoubleMatrixDataset, which no registry here serves.
 * It reads a tab-separated text matrix whatever the file's extension (a ".binary" name too):
 * the first line is a corner label and then the column names, each further line a row name and
 * then one value per column.
 */
package umcg.genetica.math.matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import umcg.genetica.io.text.TextFile;

public class DoubleMatrixDataset<R, C> {

	public int nrRows;
	public int nrCols;
	public double[][] rawData;
	public List<C> colObjects = new ArrayList<>();
	public Map<R, Integer> hashRows = new HashMap<>();
	public Map<C, Integer> hashCols = new HashMap<>();

	@SuppressWarnings("unchecked")
	public DoubleMatrixDataset(String fileName) throws IOException {
		final TextFile tf = new TextFile(fileName, false);
		String[] header = tf.readLine().split("\t");
		for (int c = 1; c < header.length; c++) {
			colObjects.add((C) header[c]);
			hashCols.put((C) header[c], c - 1);
		}
		nrCols = colObjects.size();
		final List<double[]> rows = new ArrayList<>();
		String line;
		while ((line = tf.readLine()) != null) {
			final String[] split = line.split("\t");
			final double[] values = new double[nrCols];
			for (int c = 0; c < nrCols; c++) {
				values[c] = Double.parseDouble(split[c + 1]);
			}
			hashRows.put((R) split[0], rows.size());
			rows.add(values);
		}
		tf.close();
		nrRows = rows.size();
		rawData = rows.toArray(new double[nrRows][]);
	}
}
