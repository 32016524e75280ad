package synetia.common.ui;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Fonts for source text.
 */
public final class SWTFontUtils {

    private static final String MONOSPACED = "synetia.common.ui.monospaced"; //$NON-NLS-1$

    private SWTFontUtils() {}

    /**
     * A fixed-pitch font (Courier New on Windows, Menlo on macOS, else Monospace) of 10 points,
     * kept in the JFace font registry, which disposes it. Call on the UI thread.
     */
    public static Font getMonospacedFont() {
        FontRegistry registry = JFaceResources.getFontRegistry();
        // Registered once per registry; later calls return the same font.
        if (!registry.hasValueFor(MONOSPACED)) {
            String platform = SWT.getPlatform();
            String name = "win32".equals(platform) ? "Courier New" //$NON-NLS-1$ //$NON-NLS-2$
                    : "cocoa".equals(platform) ? "Menlo" : "Monospace"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            registry.put(MONOSPACED, new FontData[] { new FontData(name, 10, SWT.NORMAL) });
        }
        // The registry owns the font, so callers must not dispose it.
        return registry.get(MONOSPACED);
    }
}
