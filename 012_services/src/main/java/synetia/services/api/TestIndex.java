/*
 * Standalone check of how a TreeRangeMap stores offset ranges, as Index does: it fills closed
 * ranges with tokens and prints each range's endpoints.
 */
package synetia.services.api;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

public class TestIndex {

	public static void main(String[] args) {
	
		RangeMap<Integer, Object> map = TreeRangeMap.create();
		
		map.put(Range.closed(880, 880), ";");
        map.put(Range.closed(885, 889), "dsply");
        map.put(Range.closed(891, 904), "name.firstname");
		map.put(Range.closed(905, 905), ";");
		map.put(Range.closed(910, 914), "dsply");
		map.put(Range.closed(916, 919), "name");
		map.put(Range.closed(920, 920), ";");        
		map.put(Range.closed(925, 938), "reverseGeocode");
		map.put(Range.closed(939, 939), "(");
		
		// asMapOfRanges iterates in ascending order, so the output starts with "880 / 880" and
		// ends with "939 / 939".
		for (Range<Integer> range : map.asMapOfRanges().keySet()) {
			System.out.println("Range: " + range.lowerEndpoint() + " / " + range.upperEndpoint());
		}
	}	

}
