/*
 * Asks the compile result service to delete the result shown in the compile result view, keyed by
 * the path of that result's source.
 */
package synetia.ui.compile;

import jakarta.inject.Inject;

import synetia.ui.api.ICompileResultService;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Handler to delete compile results.
 * 
 */
public class DeleteCompileResultHandler {

	@Inject
	private ICompileResultService compileResultService;

	@Inject
	private EPartService partService;

	/**
	 * Delete compile result.
	 */
	@Execute
	public void execute() {

		MPart part = partService.findPart(CompileResultView.ID);

		// Nothing happens when the view part is not found or shows no result.
		if (part != null) {

			CompileResult result = ((CompileResultView) part.getObject())
					.getCurrentCompileResult();

			if (result != null) {
				compileResultService.deleteCompileResult(result.getSource()
						.getPath());
			}
		}
	}
}
