/*
 * Stand-in for the umcg.genetica library's StringDoubleObjectSorterSortOnDouble, which no
 * registry here serves: sorts on doubleValue, smallest first.
 */
package umcg.genetica.util;

import java.util.Comparator;
import java.util.List;

import umcg.genetica.containers.StringDoubleObject;

public class StringDoubleObjectSorterSortOnDouble {

	public void sort(List<StringDoubleObject> list) {
		list.sort(Comparator.comparingDouble(o -> o.doubleValue));
	}
}
