/*
 * Maps character offsets to values through ranges of offsets.
 */
package synetia.services.api;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

public class Index {
	
	private RangeMap<Integer, Object> positionalStore = TreeRangeMap.create();
	
	public Object get(int offset) {
		
		// Null when no stored range covers the offset.
		return positionalStore.get(offset);
	}
	
	public void add(int offset, int length, Object value) {
		
		// A value covers offset through offset+length-1, so add(885, 5, x) covers 885 to 889. An
		// overlapping put overwrites the overlapped part.
		positionalStore.put(Range.closed(offset, offset + length - 1), value);
	}
}
