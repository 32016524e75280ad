/*
 * Part of the stand-in for Nebula PaperClips (not on Maven Central), written anew: the device and
 * GC a print is laid out and drawn with; converts points (1/72 inch) to device pixels and keeps
 * the fonts it creates until disposed.
 */
package org.eclipse.nebula.paperclips.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

public class PrintContext {

    private final Device device;
    private final GC gc;
    private final Point dpi;
    private final Map<FontData, Font> fonts = new HashMap<>();

    public PrintContext(Device device, GC gc) {
        this.device = device;
        this.gc = gc;
        this.dpi = device.getDPI();
    }

    public GC getGC() {
        return gc;
    }

    /** Points to pixels across the page. */
    public int toPixelsX(int points) {
        return Math.round(points * dpi.x / 72f);
    }

    /** Points to pixels down the page. */
    public int toPixelsY(int points) {
        return Math.round(points * dpi.y / 72f);
    }

    /** The font for the data on this device, created once. */
    public Font getFont(FontData fontData) {
        return fonts.computeIfAbsent(fontData, fd -> new Font(device, fd));
    }

    public void dispose() {
        for (Font f : fonts.values()) {
            f.dispose();
        }
        fonts.clear();
    }
}
