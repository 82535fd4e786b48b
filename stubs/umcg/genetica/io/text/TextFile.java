/*
 * Stand-in for the umcg.genetica library's TextFile, which no registry here serves. Only the
 * members this project calls: a line reader or a writer for a plain text file.
 */
package umcg.genetica.io.text;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TextFile {

	private BufferedReader in;
	private BufferedWriter out;

	public TextFile(String path, boolean write) throws IOException {
		if (write) {
			out = new BufferedWriter(new FileWriter(path));
		} else {
			in = new BufferedReader(new FileReader(path));
		}
	}

	/** The next line, or null at the end of the file. */
	public String readLine() throws IOException {
		return in.readLine();
	}

	public void write(String s) throws IOException {
		out.write(s);
	}

	public void writeln() throws IOException {
		out.write('\n');
	}

	public void writeln(String s) throws IOException {
		out.write(s);
		out.write('\n');
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
		} else {
			out.close();
		}
	}
}
