/*
 * Shows a text screen, with optional top and bottom images and a title, over the level that it
 * repaints each frame, and lets the up and down keys scroll the text. The text is wrapped into
 * lines lazily on paint. When progressStep is positive, each update passes the current progress to
 * the listener's onStep and then adds the step, until progress passes 100. Until then, paint
 * leaves out the two action images and only the scroll keys work. Once loaded, select sends
 * leftAction and the right soft or back key sends rightAction, each only where its image is set
 * and the action is not -1.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text screen: help, about, the save-to-phone offers and the classic record screens. With a
 * positive step it also loads its listener's level while it shows, as ProgressScreen does, and
 * takes no action until that is done.
 */
public final class UiMetrics extends Screen {

	/**
	 * Spacing around text, shared by every screen like OptionMenu's gap.
	 */
	public static int margin = 2;

	OptionListener listener;
	String topImageName;
	String bottomImageName;
	String title;
	String text;
	int progressStep;
	int progress;
	Image sideImage;
	int leftAction;
	Image cornerImage;
	int rightAction;
	Command leftCommand;
	Command rightCommand;
	Image topImage;
	Image bottomImage;
	String[] lines;
	int scrollLine;

	public UiMetrics(int screenId, OptionListener listener, String topImageName, String bottomImageName, String title,
		String text, int progressStep, Image sideImage, int leftAction, Image cornerImage, int rightAction,
		Command leftCommand, Command rightCommand) {

		super(screenId);
		this.listener = listener;
		this.topImageName = topImageName;
		this.bottomImageName = bottomImageName;
		this.title = title;
		this.text = text;
		this.progressStep = progressStep;
		this.sideImage = sideImage;
		this.leftAction = leftAction;
		this.cornerImage = cornerImage;
		this.rightAction = rightAction;
		this.leftCommand = leftCommand;
		this.rightCommand = rightCommand;

		// This overwrites the static margin that every screen shares, so the screen built last
		// sets the spacing for all of them. An unknown device type leaves the margin as it was.
		switch (AppMidlet.deviceType) {
			case 0:
				margin = 1;
				break;

			case 1:
				margin = 2;
				break;

			case 2:
				margin = 3;
				break;

			default:
				return;
		}
	}

	public final void setText(String text) {
		this.text = text;
		lines = null;
	}

	public final void load() {
		topImage = topImageName != null ? AppMidlet.loadImage(topImageName) : null;
		bottomImage = bottomImageName != null ? AppMidlet.loadImage(bottomImageName) : null;
		lines = null;
		scrollLine = 0;
		progress = 0;
	}

	public final void unload() {
		topImage = null;
		bottomImage = null;
		lines = null;
	}

	private boolean loaded() {
		// With a step of 25, updates call onStep with 0, 25, 50, 75 and 100. Progress then reaches
		// 125 and the screen counts as loaded. A step of zero or less counts as loaded at once.
		return progressStep <= 0 || progress > 100;
	}

	public final void update(long previousTime, long currentTime) {
		if (!loaded()) {
			listener.onStep(progress);
			progress += progressStep;
		}
	}

	/**
	 * Wraps each paragraph of the text to the screen width.
	 */
	private void wrap(int width) {
		Vector all = new Vector();
		// Null text is treated as one empty paragraph. Each '\n' ends a paragraph, so text ending
		// in '\n' gets one more, empty paragraph.
		String rest = text != null ? text : "";
		while (rest != null) {
			int nl = rest.indexOf('\n');
			String paragraph = nl >= 0 ? rest.substring(0, nl) : rest;
			rest = nl >= 0 ? rest.substring(nl + 1) : null;
			// A null result from wrapText adds no lines for that paragraph.
			String[] wrapped = AppMidlet.wrapText(1, paragraph, width);
			for (int i = 0; wrapped != null && i < wrapped.length; i++) {
				all.addElement(wrapped[i]);
			}
		}
		lines = new String[all.size()];
		all.copyInto(lines);
	}

	private int textTop() {
		int y = margin;
		if (topImage != null) {
			y += topImage.getHeight();
		}
		if (title != null) {
			y += AppMidlet.fontHeight(0) + margin;
		}
		return y;
	}

	private int visibleLines() {
		// With clipHeight 320, textTop 40, menuBarHeight 30, margin 2 and a font height of 14, the
		// height is 248, and 248 / 16 gives 15 lines.
		int height = AppMidlet.clipHeight - textTop() - AppMidlet.menuBarHeight - margin;
		return Math.max(1, height / (AppMidlet.fontHeight(1) + margin));
	}

	public final void paint(Graphics g) {
		g.setColor(0x2668ab);
		g.fillRect(0, 0, AppMidlet.clipWidth, AppMidlet.clipHeight);
		AppMidlet.drawBackground(g);
		AppMidlet.app.updateLevel();
		AppMidlet.app.paintLevel(g);

		if (topImage != null) {
			g.drawImage(topImage, AppMidlet.clipWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if (bottomImage != null) {
			g.drawImage(bottomImage, AppMidlet.clipWidth >> 1, AppMidlet.clipHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (title != null) {
			AppMidlet.drawTextCentered(g, 0, title, AppMidlet.clipWidth >> 1, textTop() - margin,
					AppMidlet.clipWidth - margin * 2, Graphics.BOTTOM | Graphics.HCENTER);
		}

		// lines is null after load, setText or unload, so the text is wrapped here to the current
		// width. Two margins are left on each side: one for the box and one for the text inset.
		if (lines == null) {
			wrap(AppMidlet.clipWidth - margin * 4);
		}
		int pitch = AppMidlet.fontHeight(1) + margin;
		int y = textTop();
		int count = visibleLines();
		g.setColor(0x1154bb);
		// The box is sized for count rows even when fewer lines remain to draw.
		g.fillRect(margin, y - margin, AppMidlet.clipWidth - margin * 2, count * pitch + margin);
		for (int i = scrollLine; i < lines.length && i < scrollLine + count; i++, y += pitch) {
			AppMidlet.drawText(g, 1, lines[i], margin * 2, y, 0xffffff, Graphics.TOP | Graphics.LEFT);
		}

		if (!loaded()) {
			return;
		}
		if (sideImage != null) {
			g.drawImage(sideImage, AppMidlet.clipWidth >> 1, AppMidlet.clipHeight - margin, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (cornerImage != null) {
			g.drawImage(cornerImage, AppMidlet.clipWidth - margin, AppMidlet.clipHeight - margin, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public final void onKeyPressed(int key, int code) {
		if (key == AppMidlet.keyDown || key == Canvas.KEY_NUM8) {
			// Down stops once the last line is on view. Before the first paint, lines is null and
			// down does nothing.
			if (lines != null && scrollLine + visibleLines() < lines.length) {
				scrollLine++;
			}
		} else if (key == AppMidlet.keyUp || key == Canvas.KEY_NUM2) {
			if (scrollLine > 0) {
				scrollLine--;
			}
		}

		// The scroll keys above still work during loading, but the actions wait until loading is
		// done.
		if (!loaded() || listener == null) {
			return;
		}
		if ((key == AppMidlet.keySelect || key == Canvas.KEY_NUM5) && sideImage != null && leftAction != -1) {
			listener.onOptionSelected(leftAction, 0);
		} else if ((key == AppMidlet.keyRightSoft || key == AppMidlet.keyBack) && cornerImage != null && rightAction != -1) {
			listener.onOptionSelected(rightAction, 0);
		}
	}

	public final Command getLeftCommand() {
		return leftCommand;
	}

	public final Command getRightCommand() {
		return rightCommand;
	}
}
