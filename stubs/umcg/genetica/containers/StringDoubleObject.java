/*
 * Stand-in for the umcg.genetica library's StringDoubleObject, which no registry here serves:
 * a string with a double.
 */
package umcg.genetica.containers;

public class StringDoubleObject {

	public String stringValue;
	public double doubleValue;

	public StringDoubleObject(String stringValue, double doubleValue) {
		this.stringValue = stringValue;
		this.doubleValue = doubleValue;
	}
}
