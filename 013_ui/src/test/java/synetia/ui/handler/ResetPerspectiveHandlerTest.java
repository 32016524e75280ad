/*
 * Loads the product's real application model from Application.e4xmi and gives its first window a
 * bare Eclipse context. That context holds a real model service, an event broker proxy and a part
 * service proxy. The start part is run twice on the window, and the perspective stack must still
 * hold only the perspective the first run selected. The outline is then removed from that
 * perspective, and the reset handler is created and executed by injection from the same context.
 * Reset must leave one perspective in the stack: a new one with the id synetia.perspective, in
 * which the outline is found again.
 */
package synetia.ui.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.List;

import synetia.application.part.SwitchPerspectivePart;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.internal.workbench.E4XMIResourceFactory;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.internal.workbench.PlaceholderResolver;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.impl.ApplicationPackageImpl;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPlaceholderResolver;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.Test;

/**
 * J39: reset perspective brings a closed view back from the application model's perspective snippet; the start shows
 * the perspective once.
 */
class ResetPerspectiveHandlerTest {

	@Test
	void resetRestoresClosedOutline() throws Exception {
		// Registers the application model package so the classes named in the e4xmi file resolve
		// while it is read.
		ApplicationPackageImpl.init();
		ResourceSetImpl set = new ResourceSetImpl();
		// Without a factory for the e4xmi extension, the resource set could not parse the file.
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("e4xmi", new E4XMIResourceFactory());
		// The path is relative to the working directory, so the test must run from its module
		// folder beside 004_part.
		Resource resource = set.getResource(URI.createFileURI(new java.io.File("../004_part/src/main/resources/Application.e4xmi").getAbsolutePath()), true);
		MApplication application = (MApplication) resource.getContents().get(0);
		MWindow window = application.getChildren().get(0);

		IEclipseContext ctx = EclipseContextFactory.create();
		// Every boolean broker method answers true and every other one answers null, so publishing
		// and subscribing report success while nothing is delivered.
		ctx.set(IEventBroker.class, (IEventBroker) Proxy.newProxyInstance(IEventBroker.class.getClassLoader(),
				new Class<?>[] { IEventBroker.class }, (p, m, a) -> m.getReturnType() == boolean.class ? true : null));
		ctx.set(IExtensionRegistry.class, RegistryFactory.createRegistry(null, null, null));
		ctx.set(EPlaceholderResolver.class, new PlaceholderResolver());
		EModelService modelService = new ModelServiceImpl(ctx);
		// Only switchPerspective has an effect: it selects the perspective in its parent stack,
		// which is what the test reads back through getSelectedElement. Every other call does
		// nothing.
		EPartService partService = (EPartService) Proxy.newProxyInstance(EPartService.class.getClassLoader(), new Class<?>[] { EPartService.class },
				(p, m, a) -> {
					if (m.getName().equals("switchPerspective") && a[0] instanceof MPerspective persp)
						persp.getParent().setSelectedElement(persp);
					return null;
				});
		ctx.set(EModelService.class, modelService);
		ctx.set(EPartService.class, partService);
		ctx.set(MApplication.class, application);
		ctx.set(MWindow.class, window);
		// The window's context is the one holding the services.
		window.setContext(ctx);

		// the start (SwitchPerspectivePart): the snippet's copy is the window's perspective; a start on the workbench
		// restored from the workspace shows the perspective it holds and adds none
		MPerspectiveStack stack = (MPerspectiveStack) modelService.find("synetia.application.perspectiveStack", application);
		SwitchPerspectivePart start = new SwitchPerspectivePart();
		// The first run copies the snippet into the stack and selects it; the second run finds
		// that perspective and must not add another.
		start.switchToStartPerspective(null, partService, modelService, application, window);
		MPerspective started = stack.getSelectedElement();
		start.switchToStartPerspective(null, partService, modelService, application, window);
		// Exactly one child remains, the one the first run selected.
		assertEquals(List.of(started), stack.getChildren());
		MUIElement outline = modelService.find("synetia.ui.outline", started);
		// Detaching the outline from its container stands for the user closing the view.
		outline.getParent().getChildren().remove(outline);
		assertNull(modelService.find("synetia.ui.outline", started));

		// make creates the handler with injection from ctx, and invoke calls its @Execute method
		// with the same context.
		ContextInjectionFactory.invoke(ContextInjectionFactory.make(ResetPerspectiveHandler.class, ctx), Execute.class, ctx);

		assertEquals(1, stack.getChildren().size());
		MPerspective fresh = stack.getSelectedElement();
		// Reset replaces the perspective object instead of patching the old one.
		assertNotSame(started, fresh);
		assertEquals("synetia.perspective", fresh.getElementId());
		assertNotNull(modelService.find("synetia.ui.outline", fresh));
	}
}
