package synetia.ui.editor.diff;

import java.util.List;

/**
 * Interface for the diff algorithm.
 *
 */
public interface DiffAlgorithm {

	/**
	 * Computes the difference between 2 arrays.
	 *
	 * @param original   the original text
	 * @param revised    the revised text
	 * @return the patch describing the difference
	 */
	public Patch diff(Object[] original, Object[] revised);

	/**
	 * Computes the difference between 2 lists.
	 *
	 * @param originalList   the original text
	 * @param revisedList    the revised text
	 * @return the patch describing the difference
	 */
	public Patch diff(List<?> originalList, List<?> revisedList);

}
