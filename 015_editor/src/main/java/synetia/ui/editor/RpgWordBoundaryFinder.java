package synetia.ui.editor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.Region;

/**
 * Finds the word at an offset, where blanks, parentheses and the RPG operator characters act as
 * delimiters.
 */
public class RpgWordBoundaryFinder implements WordBoundaryFinder
{

	List<Character> boundaryChars = Arrays.asList(new Character[] { ' ', '(', ')', ':', ';', '.', '-', '+', '*', '/', '\'', '=' });
	
	/* (non-Javadoc)
	 * @see synetia.ui.editor.WordBoundaryFinder#findBoundary(java.lang.String, int)
	 */
	@Override
	public Region findBoundary(String s, int offset) throws Exception
	{
		// Null, blank-only or past-the-end input returns null instead of a region.
		if(s == null || s.trim().isEmpty())
			return null;
		
		if(offset >= s.length())
			return null;
		
		// Find char that represents the start of a word boundary.
		int left = offset, right = offset;
		// At offset 0 the left edge stays 0; the scan includes the offset's own character.
		if(offset > 0)
		{
			for(int x = offset; x >= 0; --x)
			{
				char c = s.charAt(x);
				if(boundaryChars.contains(c))
				{				
					left = x == offset ? x : x + 1;
					break;
				}
				
				if(x == 0)
					left = 0;
				
			}
		}
		
		// Find char that represents the end of a word boundary.
		int length = s.length();
		for(int x = offset; x < length; ++x)
		{
			char c = s.charAt(x);
			if(boundaryChars.contains(c))
			{
				// In "a(bc)" at offset 2, left is 2 and right is 3, giving region (2, 2).
				right = x - 1;
				break;
			}
			
			if(x == length - 1)
				right = length - 1;
		}
		
		// If the offset itself is a delimiter, right ends up one less than left, giving a
		// zero-length region.
		return new Region(left, right - left + 1);
	}

}
