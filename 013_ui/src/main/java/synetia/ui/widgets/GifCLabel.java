package synetia.ui.widgets;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Composite;

/**
 * A CLabel whose image is an animated GIF: the frames are shown one after the other, each for its
 * own delay, while the label is visible.
 */
public class GifCLabel extends CLabel {

	private Image[] frames = new Image[0];
	private int[] delays = new int[0];
	private int current;

	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			// Rescheduling stops once the label is disposed or fewer than two frames are left.
			if (isDisposed() || frames.length < 2) {
				return;
			}
			// While hidden, the frame does not advance, but the timer keeps running at the current
			// frame's delay.
			if (isVisible()) {
				current = (current + 1) % frames.length;
				setImage(frames[current]);
			}
			getDisplay().timerExec(delays[current], this);
		}
	};

	public GifCLabel(Composite parent, int style) {
		super(parent, style);
		addDisposeListener(e -> disposeFrames());
	}

	/**
	 * Loads the frames of the GIF and starts the animation; a null stream or unreadable data
	 * leaves the label without image.
	 */
	public void setGifImage(InputStream stream) {
		// -1 cancels a pending run of the animation before the frames it reads are disposed.
		getDisplay().timerExec(-1, animation);
		setImage(null);
		disposeFrames();
		if (stream == null) {
			return;
		}
		ImageData[] data;
		ImageLoader loader = new ImageLoader();
		try {
			data = loader.load(stream);
		} catch (Exception e) {
			return;
		}
		frames = new Image[data.length];
		delays = new int[data.length];
		// The GIF's logical screen size, else the first frame's size: a 0×0 screen with a 32×32
		// first frame gives a 32×32 canvas.
		int width = loader.logicalScreenWidth > 0 ? loader.logicalScreenWidth : data[0].width;
		int height = loader.logicalScreenHeight > 0 ? loader.logicalScreenHeight : data[0].height;
		// Each frame is drawn over the previous one, as GIF frames may cover only a part of the
		// image.
		Image canvas = new Image(getDisplay(), width, height);
		GC gc = new GC(canvas);
		gc.setBackground(getBackground());
		gc.fillRectangle(0, 0, width, height);
		for (int i = 0; i < data.length; i++) {
			// Drawn at its own offset and freed at once. The stored frame is a full copy of the
			// canvas as it stands after this frame.
			Image frame = new Image(getDisplay(), data[i]);
			gc.drawImage(frame, data[i].x, data[i].y);
			frame.dispose();
			frames[i] = new Image(getDisplay(), canvas.getImageData());
			// A delay of 0 (or none) is shown as 100 ms, as browsers do.
			delays[i] = data[i].delayTime > 1 ? data[i].delayTime * 10 : 100;
			// Background disposal clears the frame's area only after it was captured, so the next
			// frame starts from the background there. Other disposal methods leave the canvas as
			// drawn.
			if (data[i].disposalMethod == SWT.DM_FILL_BACKGROUND) {
				gc.fillRectangle(data[i].x, data[i].y, data[i].width, data[i].height);
			}
		}
		gc.dispose();
		canvas.dispose();
		current = 0;
		setImage(frames[0]);
		if (frames.length > 1) {
			getDisplay().timerExec(delays[0], animation);
		}
	}

	/**
	 * Also runs on dispose. The empty arrays make the animation stop at its length check.
	 */
	private void disposeFrames() {
		for (Image frame : frames) {
			frame.dispose();
		}
		frames = new Image[0];
		delays = new int[0];
	}
}
