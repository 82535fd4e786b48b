/*
 * Stand-in for the umcg.genetica library's SymmetricShortDistanceMatrix, which no registry here
 * serves. The file holds size*(size+1)/2 big-endian unsigned 16-bit values: the lower triangle
 * with its diagonal, row by row (i = 0..size-1, j = 0..i).
 */
package umcg.genetica.math.matrix;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SymmetricShortDistanceMatrix {

	private final char[] values;

	public SymmetricShortDistanceMatrix(int size) {
		values = new char[(int) ((long) size * (size + 1) / 2)];
	}

	public void load(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			for (int k = 0; k < values.length; k++) {
				values[k] = in.readChar();
			}
		}
	}

	/** The stored value for genes i and j, in either order. */
	public int get(int i, int j) {
		if (j > i) {
			return get(j, i);
		}
		return values[(int) ((long) i * (i + 1) / 2 + j)];
	}
}
