/*
 * A scrolling option menu screen. Each row in items is an Object array: an Integer id at [0], a
 * label at [1], an Integer enabled flag at [2] (1 means enabled), and optionally a Vector of
 * choice strings at [3] with the current choice index at [4], or an Integer value at [5]. load()
 * sizes the menu and restores the selection, so it must run before paint. update() drives a 450 ms
 * highlight blend that key presses start. paint() draws each row as a translucent bar through
 * drawRoundedBar, and onKeyPressed walks enabled rows and reports ids to the OptionListener.
 */
package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu extends Screen {

	/**
	 * 1 means idle with no blend; key presses set 0, and update() puts it back to 1 once 450 ms
	 * have passed.
	 */
	private int animState;
	private long animStartTime;
	/**
	 * Fixed point in 0..1024; animOffset is always 1024 minus this, so the new row fades in by one
	 * while the old row fades out by the other.
	 */
	private int animProgress;
	private int animOffset;

	/**
	 * A value of 1 centres the rows vertically when no scrolling is needed; any other value puts
	 * them a third of the way down the free space.
	 */
	private int alignMode;

	Image backgroundImage;
	String backgroundImageName;
	String centerImageName;
	String topImageName;
	String title;

	OptionListener listener;
	Object[][] items;
	/**
	 * Set by load() from computeWidth; paint centres rows of this width.
	 */
	int contentWidth;
	int minWidth;
	int maxWidth;

	Image sideImage;
	Image cornerImage;
	int leftAction;
	int rightAction;
	Command leftCommand;
	Command rightCommand;
	boolean forceReset;
	Image centerImage;
	Image topImage;
	/**
	 * Holds -1 when no row is enabled, and the select handling then ignores activation.
	 */
	int selectedIndex;
	/**
	 * The row that just lost the highlight, kept for the blend; load() sets it to -1 so no stale
	 * row blends.
	 */
	int previousIndex;
	/**
	 * Pixels of list content scrolled above the top of the viewport.
	 */
	int scrollOffset;
	/**
	 * Visible list height in pixels, reduced by both arrow image heights when the list scrolls.
	 */
	int viewportHeight;

	/**
	 * Shared by all menus and reused while the bar size stays the same, so rows of equal size
	 * reallocate nothing.
	 */
	private static Image highlightBuffer;
	private static int[] pixelBuffer;
	/**
	 * These are static, so constructing any OptionMenu changes the spacing for every menu.
	 */
	static int gap;
	static int inset;

	public OptionMenu(int screenId, OptionListener listener, Image backgroundImage, String backgroundImageName,
		String centerImageName, String topImageName, String title, Image sideImage, int leftAction,
		Image cornerImage, int rightAction, Command leftCommand, Command rightCommand,
		Object[][] items) {

		super(screenId);

		alignMode = 0;

		this.listener = listener;
		this.backgroundImage = backgroundImage;
		this.backgroundImageName = backgroundImageName;
		this.centerImageName = centerImageName;
		this.items = items;
		this.topImageName = topImageName;
		this.title = title;
		this.sideImage = sideImage;
		this.cornerImage = cornerImage;
		this.leftAction = leftAction;
		this.rightAction = rightAction;
		this.viewportHeight = 0;
		this.leftCommand = leftCommand;
		this.rightCommand = rightCommand;
		this.forceReset = true;
		// findDefaultIndex reads items, which is why items is assigned above.
		this.selectedIndex = findDefaultIndex();

		// For any other device type the statics keep whatever values they already hold.
		switch (AppMidlet.deviceType) {
			case 0:
				gap = 1;
				inset = 4;
				break;

			case 1:
				gap = 2;
				inset = 6;
				break;

			case 2:
				gap = 3;
				inset = 9;
				break;

			default:
				return;
		}
	}

	public final void onHide() {
	}

	public final Command getRightCommand() {
		return rightCommand;
	}

	public final Command getLeftCommand() {
		return leftCommand;
	}

	/**
	 * n rows with n-1 gaps between them; for example 5 rows, font height 14 and gap 2 give 70 + 8
	 * = 78.
	 */
	private int computeContentHeight() {
		return items.length > 0 ? items.length * AppMidlet.fontHeight(0) + (items.length - 1) * gap : 0;
	}

	/**
	 * Widest row plus inset on both sides, kept within minWidth..maxWidth. With minWidth 180,
	 * maxWidth 216 and inset 6, a 200 px label gives 212, and a 220 px label gives 232, which is
	 * clamped to 216.
	 */
	private int computeWidth() {
		int width = minWidth;

		for (int i = 0; i < items.length; i++) {
			int itemWidth = measureItem(i) + 2 * inset;
			if (itemWidth > width) {
				width = itemWidth;
			}
		}

		if (width > maxWidth) {
			width = maxWidth;
		}

		return width;
	}

	private boolean hasChoices(int idx) {
		return items[idx].length > 3 && items[idx][3] != null;
	}

	private boolean hasValueLabel(int idx) {
		return items[idx].length > 5 && items[idx][5] != null;
	}

	/**
	 * A choice row reserves room for its widest choice, so the row never grows as choices cycle.
	 * Value rows return minWidth because they are drawn as two half-screen bars instead.
	 */
	private int measureItem(int idx) {
		int itemWidth = 0;

		if (hasChoices(idx)) {
			int maxChoiceWidth = 0;
			Vector choices = (Vector) items[idx][3];

			for (Enumeration e = choices.elements(); e.hasMoreElements(); ) {
				int w = AppMidlet.textWidth(0, (String) e.nextElement());
				if (w > maxChoiceWidth) {
					maxChoiceWidth = w;
				}
			}

			itemWidth = AppMidlet.textWidth(0, (String) items[idx][1]) + AppMidlet.textWidth(0, "[] ") + maxChoiceWidth;
		} else if (hasValueLabel(idx)) {
			itemWidth = minWidth;
		} else {
			itemWidth = AppMidlet.textWidth(0, (String) items[idx][1]);
		}

		return itemWidth;
	}

	public final void load() {
		centerImage = null;
		topImage = null;

		// minWidth and maxWidth must be set before computeWidth reads them.
		// With clipWidth 240, this gives 180 and 216. The menu width then stays between those two
		// values.
		minWidth = AppMidlet.clipWidth * 3 / 4;
		maxWidth = AppMidlet.clipWidth * 9 / 10;
		contentWidth = computeWidth();

		// Images are reloaded on each load and dropped again in unload().
		if (backgroundImageName != null) {
			backgroundImage = AppMidlet.loadImage(backgroundImageName);
		}

		if (centerImageName != null) {
			centerImage = AppMidlet.loadImage(centerImageName);
		}

		if (topImageName != null) {
			topImage = AppMidlet.loadImage(topImageName);
		}

		// Mirrors the rowY steps in paint: the larger of gap and the top image height, plus one
		// text row for the title. With clipHeight 320, gap 2, a 40 px top image and font height
		// 14, the header is 56 and the viewport is 262.
		int headerHeight = gap;
		if (topImage != null) {
			headerHeight = Math.max(headerHeight, topImage.getHeight());
		}

		if (title != null) {
			headerHeight += AppMidlet.fontHeight(0) + gap;
		}

		viewportHeight = AppMidlet.clipHeight - gap - headerHeight;
		// If the header leaves no room, fall back to one row of height.
		if (viewportHeight < 0) {
			viewportHeight = AppMidlet.fontHeight(0) + gap;
		}

		scrollOffset = 0;

		// forceReset, which the constructor sets true, restarts at the first enabled row;
		// otherwise the old selection survives only if it is still in range and enabled.
		if (forceReset || selectedIndex < 0 || selectedIndex >= items.length) {
			selectedIndex = findDefaultIndex();
		} else {
			boolean selectedEnabled = ((Integer) items[selectedIndex][2]).intValue() == 1;
			if (!selectedEnabled) {
				selectedIndex = findDefaultIndex();
			}
		}

		previousIndex = -1;

		// The arrows' height comes out of the viewport before scrolling, so scrollToSelected works
		// with the final height.
		if (needsScrolling()) {
			viewportHeight = viewportHeight - (AppMidlet.imgArrowTextEnabled.getHeight() + AppMidlet.imgArrowBarEnabled.getHeight());
			scrollToSelected();
		}

		// Progress 1024 with state 1 means the menu appears fully highlighted with no blend.
		animStartTime = AppMidlet.now;
		animProgress = 1024;
		animOffset = 0;
		animState = 1;
	}

	public final void setForceReset(boolean val) {
		forceReset = val;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Takes the first enabled row with this id; a disabled match does not stop the search. The
	 * selection moves without an animation or scrolling.
	 */
	public final boolean selectById(int id) {
		for (int i = 0; i < items.length; i++) {
			if (((Integer) items[i][0]).intValue() == id) {
				boolean enabled = ((Integer) items[i][2]).intValue() == 1;
				if (enabled) {
					selectedIndex = i;
					return true;
				}
			}
		}

		return false;
	}

	public final void unload() {
		backgroundImage = null;
		centerImage = null;
		topImage = null;
	}

	/**
	 * Example: 225 ms after a key press, progress is 225 * 1024 / 450 = 512 and offset is 512. A
	 * start time later than currentTime gives a negative value, which is clamped to 0.
	 */
	public final void update(long previousTime, long currentTime) {
		int elapsed = (int) (currentTime - animStartTime);

		if (animState != 1 && elapsed >= 450) {
			animState = 1;
		}

		if (animState != 1) {
			animProgress = elapsed * 1024 / 450;
		} else {
			animProgress = 1024;
			animOffset = 0;
		}

		if (animProgress < 0) {
			animProgress = 0;
		}

		animOffset = 1024 - animProgress;
	}

	public final void paint(Graphics g) {
		int x = (AppMidlet.clipWidth - contentWidth) / 2;
		// Vertical padding of text inside a bar, and also the horizontal gap between the two half
		// bars of a value row; gap 2 gives 2.
		int textOffsetX = (gap >> 1) + 1;
		// The level is updated and redrawn behind the menu on every frame.
		AppMidlet.app.updateLevel();
		AppMidlet.app.paintLevel(g);

		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, AppMidlet.clipHeight, Graphics.BOTTOM | Graphics.LEFT);
		}

		int rowY = gap;
		if (topImage != null) {
			g.drawImage(topImage, AppMidlet.clipWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			rowY = Math.max(rowY, topImage.getHeight());
		}

		// Must equal the pitch used by computeContentHeight and scrollToSelected, or the arrows
		// and scrolling drift from the rows.
		int rowPitch = AppMidlet.fontHeight(0) + gap;
		if (title != null) {
			rowY += AppMidlet.fontHeight(0) + gap;
		}

		if (centerImage != null) {
			g.drawImage(centerImage, AppMidlet.clipWidth >> 1, AppMidlet.clipHeight - AppMidlet.menuBarHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (needsScrolling()) {
			g.drawImage(canScrollUp() ? AppMidlet.imgArrowTextEnabled : AppMidlet.imgArrowTextDisabled, AppMidlet.clipWidth >> 1,
					rowY, Graphics.TOP | Graphics.HCENTER);

			g.drawImage(canScrollDown() ? AppMidlet.imgArrowBarEnabled : AppMidlet.imgArrowBarDisabled, AppMidlet.clipWidth >> 1,
					rowY + AppMidlet.imgArrowTextEnabled.getHeight() + viewportHeight, Graphics.TOP | Graphics.HCENTER);
		} else {
			// Example: a viewport of 262 with 5 rows of pitch 16 leaves 182 px free; mode 1 shifts
			// the rows down 91, and other modes shift them down 60.
			if (alignMode == 1) {
				rowY += (viewportHeight - rowPitch * items.length) / 2;
			} else {
				rowY += (viewportHeight - rowPitch * items.length) / 3;
			}
		}

		// Drawn after rowY has been shifted, so the title sits bottom-aligned just above the first
		// row.
		if (title != null) {
			AppMidlet.drawTextCentered(g, 0, title, AppMidlet.clipWidth >> 1, rowY - gap, AppMidlet.clipWidth - gap * 2, Graphics.BOTTOM | Graphics.HCENTER);
		}

		// Rows are clipped to the viewport and moved up by scrollOffset; the clip is reset after
		// the loop so footer images are not cut off.
		if (needsScrolling()) {
			rowY += AppMidlet.imgArrowTextEnabled.getHeight();
			g.setClip(0, rowY, AppMidlet.clipWidth, viewportHeight);
			rowY -= scrollOffset;
		}

		int itemWidth = contentWidth - (inset << 1);
		// Half the screen minus the gap at the edge and the gap at the centre; value rows draw one
		// bar on each side of the centre.
		int barWidth = (AppMidlet.clipWidth >> 1) - gap - textOffsetX;

		for (int i = 0; i < items.length; i++) {
			int drawY = rowY;
			int drawX = x;
			boolean enabled = ((Integer) items[i][2]).intValue() == 1;
			boolean isSelected = i == selectedIndex;
			boolean isPrevious = i == previousIndex;
			boolean useHighlight = isSelected || isPrevious;

			// Unhighlighted rows are blue, except disabled plain rows, which are grey; disabled
			// value rows still use the blue palette.
			if (!useHighlight) {
				if (enabled) {
					if (hasValueLabel(i)) {
						drawRoundedBar(g, gap, drawY, barWidth, AppMidlet.fontHeight(0) + 1,
								0x2279FF, 0x1154BB, 0x82B3FF, 0x478FFF, 0x80);
						drawRoundedBar(g, (AppMidlet.clipWidth >> 1) + textOffsetX, drawY, barWidth,
								AppMidlet.fontHeight(0) + 1,
								0x2279FF, 0x1154BB, 0x82B3FF, 0x478FFF, 0x80);
					} else {
						drawRoundedBar(g, drawX, drawY, contentWidth, AppMidlet.fontHeight(0) + 1,
								0x2279FF, 0x1154BB, 0x82B3FF, 0x478FFF, 0x80);
					}
				} else {
					if (hasValueLabel(i)) {
						drawRoundedBar(g, gap, drawY, barWidth, AppMidlet.fontHeight(0) + 1,
								0x2279FF, 0x1154BB, 0x82B3FF, 0x478FFF, 0x80);
						drawRoundedBar(g, (AppMidlet.clipWidth >> 1) + textOffsetX, drawY, barWidth,
								AppMidlet.fontHeight(0) + 1,
								0x2279FF, 0x1154BB, 0x82B3FF, 0x478FFF, 0x80);
					} else {
						drawRoundedBar(g, drawX, drawY, contentWidth, AppMidlet.fontHeight(0) + 1,
								0x879FC5, 0x6D809D, 0xBBC9DE, 0x9BAFCF, 0x80);
					}
				}
			} else {
				// The previous row defaults to blue at opacity 0xB0, and the selected row is
				// opaque orange. During a blend, only the previous row mixes the two palettes,
				// weighted by animOffset as it falls from 1024 to 0.
				int bodyColor = 0x2279FF;
				int stripeColor = 0x1154BB;
				int glossColor = 0x82B3FF;
				int glossEdgeColor = 0x478FFF;
				int opacity = 0xB0;

				if (isSelected) {
					bodyColor = 0xE97738;
					stripeColor = 0xAA5222;
					glossColor = 0xF2B28E;
					glossEdgeColor = 0xEC8D59;
					opacity = 0xFF;
				}

				if (animState != 1 && isPrevious) {
					bodyColor = AppMidlet.blendColor(0x2279FF, 0xE97738, animOffset);
					stripeColor = AppMidlet.blendColor(0x1154BB, 0xAA5222, animOffset);
					glossColor = AppMidlet.blendColor(0x82B3FF, 0xF2B28E, animOffset);
					glossEdgeColor = AppMidlet.blendColor(0x478FFF, 0xEC8D59, animOffset);
					opacity = AppMidlet.blendColor(0xB0, 0xFF, animOffset);
				}

				if (hasValueLabel(i)) {
					drawRoundedBar(g, gap, drawY, barWidth, AppMidlet.fontHeight(0) + 1,
							bodyColor, stripeColor, glossColor, glossEdgeColor, opacity);
					drawRoundedBar(g, (AppMidlet.clipWidth >> 1) + textOffsetX, drawY, barWidth,
							AppMidlet.fontHeight(0) + 1,
							bodyColor, stripeColor, glossColor, glossEdgeColor, opacity);
				} else {
					drawRoundedBar(g, drawX, drawY, contentWidth, AppMidlet.fontHeight(0) + 1,
							bodyColor, stripeColor, glossColor, glossEdgeColor, opacity);
				}
			}

			// Disabled rows use grey text. During a blend, the selected text mixes by animProgress
			// and the previous text by animOffset.
			int textColor = 0xD1DCFF;

			if (enabled) {
				if (isSelected) {
					textColor = 0xFFFFFF;
				}

				if (animState != 1) {
					if (isSelected) {
						textColor = AppMidlet.blendColor(0xD1DCFF, 0xFFFFFF, animProgress);
					}

					if (isPrevious) {
						textColor = AppMidlet.blendColor(0xD1DCFF, 0xFFFFFF, animOffset);
					}
				}
			} else {
				textColor = 0xB0B0B0;
			}

			// The label takes 65% of the inner width and the bracketed current choice takes the
			// rest; with an inner width of 200 that is 130 and 70.
			if (hasChoices(i)) {
				int choiceIdx = ((Integer) items[i][4]).intValue();
				Vector choices = (Vector) items[i][3];
				AppMidlet.drawTextClipped(g, 0, (String) items[i][1], drawX + inset, drawY + textOffsetX,
						itemWidth * 65 / 100, textColor, Graphics.TOP | Graphics.LEFT);
				AppMidlet.drawTextClipped(g, 0, "[" + (String) choices.elementAt(choiceIdx) + "]", drawX + inset + itemWidth * 65 / 100,
						drawY + textOffsetX, itemWidth * 35 / 100, textColor, Graphics.TOP | Graphics.LEFT);
			} else if (hasValueLabel(i)) {
				// Value rows always use white text, with the label in the left bar and the number
				// right-aligned at the screen's right edge.
				AppMidlet.drawTextClipped(g, 0, (String) items[i][1], gap + inset, drawY + textOffsetX,
						barWidth - (inset << 1), 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
				AppMidlet.drawTextClipped(g, 0, ((Integer) items[i][5]).toString(), AppMidlet.clipWidth - inset - gap, drawY + textOffsetX,
						barWidth - (inset << 1), 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);
			} else {
				AppMidlet.drawTextClipped(g, 0, (String) items[i][1], drawX + inset, drawY + textOffsetX,
						itemWidth, textColor, Graphics.TOP | Graphics.LEFT);
			}

			rowY += rowPitch;
		}

		if (needsScrolling()) {
			g.setClip(0, 0, AppMidlet.clipWidth, AppMidlet.clipHeight);
		}

		// Widescreen layouts place the side image at the left middle and the corner image at the
		// bottom left; other layouts use the bottom centre and bottom right.
		if (AppMidlet.widescreen) {
			if (sideImage != null) {
				g.drawImage(sideImage, gap, AppMidlet.clipHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
			}

			if (cornerImage == null) {
				return;
			}

			g.drawImage(cornerImage, gap, AppMidlet.clipHeight - gap, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			if (sideImage != null) {
				g.drawImage(sideImage, AppMidlet.clipWidth >> 1, AppMidlet.clipHeight - gap, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (cornerImage == null) {
				return;
			}

			g.drawImage(cornerImage, AppMidlet.clipWidth - gap, AppMidlet.clipHeight - gap, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Paints the bar into an offscreen image over a pure red fill, then copies the pixels with
	 * opacity in the alpha byte so red becomes fully transparent. The colour arguments must avoid
	 * exact 0xFF0000, or those pixels would vanish too.
	 */
	public static void drawRoundedBar(Graphics g, int x, int y, int width, int height,
		int bodyColor, int stripeColor, int glossColor, int glossEdgeColor, int opacity) {

		if (highlightBuffer == null || highlightBuffer.getWidth() != width || highlightBuffer.getHeight() != height) {
			highlightBuffer = Image.createImage(width, height);
			pixelBuffer = new int[width * height];
		}

		// Pure red marks pixels that become fully transparent below
		Graphics bg = highlightBuffer.getGraphics();
		bg.setColor(0xFF0000);
		bg.fillRect(0, 0, width, height);

		// With height 15 and width 200, capWidth is 7 and fillWidth is 193. The top half starts at
		// x 7 and the bottom half at x 0, and the two triangles slant the top-left and
		// bottom-right ends.
		int capWidth = height >> 1;
		int fillWidth = width - capWidth;
		int savedClipX = bg.getClipX();
		int savedClipY = bg.getClipY();
		int savedW = bg.getClipWidth();
		int savedH = bg.getClipHeight();

		bg.setColor(bodyColor);
		bg.fillRect(capWidth, 0, fillWidth, capWidth);
		bg.fillRect(0, capWidth, fillWidth, capWidth);

		bg.fillTriangle(capWidth, 0, 0, capWidth, capWidth, capWidth);

		bg.fillTriangle(width, capWidth - 1,
				width - capWidth - 1, height - 1,
				width - capWidth - 1, height - capWidth - 1);

		bg.setColor(stripeColor);
		// Stripes are clipped to the inner area and then the saved clip is restored, so the
		// outline below is not cut. Each stripe is 3 px wide, every 8 px, slanting down-left;
		// starting them up to width + capWidth lets their lower parts reach the right end.
		bg.clipRect(3, 6, width - 6, height - 8);

		for (int lx = capWidth + 2; lx < width + capWidth; lx += 8) {
			bg.drawLine(lx - 1, 0, lx - height - 1, height);
			bg.drawLine(lx, 0, lx - height, height);
			bg.drawLine(lx + 1, 0, lx - height + 1, height);
		}

		bg.setClip(savedClipX, savedClipY, savedW, savedH);

		// The gloss lines sit at fixed rows 3 to 6, which assumes a bar taller than 7 px.
		bg.setColor(glossEdgeColor);
		bg.drawLine(capWidth + 2, 3, (capWidth + fillWidth) - 2, 3);

		bg.setColor(glossColor);
		bg.drawLine(capWidth + 1, 4, (capWidth + fillWidth) - 3, 4);
		bg.drawLine(capWidth, 5, (capWidth + fillWidth) - 4, 5);

		bg.setColor(glossEdgeColor);
		bg.drawLine(capWidth - 1, 6, (capWidth + fillWidth) - 5, 6);

		// The outline traces the six-sided shape, so everything outside it stays red and turns
		// transparent below.
		bg.setColor(0xAED3EA);

		bg.drawLine(capWidth, 0, width, 0);

		bg.drawLine(width, 0, width, capWidth - 1);

		bg.drawLine(width, capWidth - 1, width - capWidth - 1, height - 1);

		bg.drawLine(width - capWidth - 1, height - 1, 0, height - 1);

		bg.drawLine(0, height - 1, 0, capWidth);

		bg.drawLine(0, capWidth, capWidth, 0);

		// For example, opacity 0xB0 makes each kept pixel 0xB0RRGGBB.
		int alpha = opacity << 24;
		highlightBuffer.getRGB(pixelBuffer, 0, width, 0, 0, width, height);

		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				int pixel = pixelBuffer[(py * width + px)] & 0xFFFFFF;
				pixelBuffer[(py * width + px)] = pixel == 0xFF0000 ? 0 : (pixel | alpha);
			}
		}

		g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
	}

	/**
	 * Index of the first enabled row, or -1 if none is enabled.
	 */
	private int findDefaultIndex() {
		for (int i = 0; i < items.length; i++) {
			if (((Integer) items[i][2]).intValue() == 1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Walks forward with wraparound and stops when it gets back to idx. With 5 rows and idx 4, it
	 * checks 0, 1, 2 and 3. If no other row is enabled, idx comes back unchanged.
	 */
	private int nextEnabledIndex(int idx) {
		if (idx < 0) {
			return findDefaultIndex();
		}

		if (items.length == 0) {
			return idx;
		}

		int start = idx;
		for (int cur = (idx + 1) % items.length; cur != start; cur = (cur + 1) % items.length) {
			if (((Integer) items[cur][2]).intValue() == 1) {
				return cur;
			}
		}

		return idx;
	}

	private int prevEnabledIndex(int idx) {
		if (idx < 0) {
			return findDefaultIndex();
		}

		if (items.length == 0) {
			return idx;
		}

		int start = idx;
		// Adding items.length keeps the modulo non-negative: with 5 rows, idx 0 steps to 4.
		for (int cur = (items.length + idx - 1) % items.length; cur != start; cur = (items.length + cur - 1) % items.length) {
			if (((Integer) items[cur][2]).intValue() == 1) {
				return cur;
			}
		}

		return idx;
	}

	/**
	 * Unlike a key press, this starts no blend, so the old row keeps the plain blue highlight
	 * palette.
	 */
	public final void moveNext() {
		int next = nextEnabledIndex(selectedIndex);

		if (next != selectedIndex) {
			previousIndex = selectedIndex;
			selectedIndex = next;
			if (needsScrolling()) {
				scrollToSelected();
			}
		}
	}

	public final void onKeyPressed(int key, int code) {
		if (items.length > 0) {
			int nextIdx;

			// The blend restarts only when the selection actually moves.
			if (key == AppMidlet.keyDown || key == Canvas.KEY_NUM8) {
				nextIdx = nextEnabledIndex(selectedIndex);

				if (nextIdx != selectedIndex) {
					previousIndex = selectedIndex;
					animStartTime = AppMidlet.now;
					animState = 0;
					animProgress = 0;
				}

				selectedIndex = nextIdx;
				if (needsScrolling()) {
					scrollToSelected();
				}
			} else if (key == AppMidlet.keyUp || key == Canvas.KEY_NUM2) {
				nextIdx = prevEnabledIndex(selectedIndex);

				if (nextIdx != selectedIndex) {
					previousIndex = selectedIndex;
					animStartTime = AppMidlet.now;
					animState = 0;
					animProgress = 0;
				}

				selectedIndex = nextIdx;
				if (needsScrolling()) {
					scrollToSelected();
				}
			}

			// When these actions fire they take precedence over activating the selected row.
			if (key == AppMidlet.keySelect && sideImage != null &&
					leftAction != -1 && leftAction != AppMidlet.keySelect && listener != null) {
				listener.onOptionSelected(leftAction, 0);
				return;
			}

			if (key == AppMidlet.keyRightSoft && cornerImage != null &&
					rightAction != -1 && rightAction != AppMidlet.keySelect && listener != null) {
				listener.onOptionSelected(rightAction, 0);
				return;
			}

			// When rightAction equals keySelect, the right soft key activates the selected row
			// instead of firing an action.
			if (selectedIndex >= 0 && (key == AppMidlet.keySelect || key == Canvas.KEY_NUM5 ||
					(rightAction == AppMidlet.keySelect && key == AppMidlet.keyRightSoft))) {

				// Choices wrap around; an empty Vector yields 0. The stored index is updated
				// before the listener gets the id and the new choice.
				if (hasChoices(selectedIndex)) {
					int choiceIdx = ((Integer) items[selectedIndex][4]).intValue();
					Vector choices = (Vector) items[selectedIndex][3];

					int nextChoice = 0;
					if (choices.size() > 0) {
						nextChoice = (choiceIdx + 1) % choices.size();
					}

					items[selectedIndex][4] = new Integer(nextChoice);
					if (listener != null) {
						listener.onOptionSelected(((Integer) items[selectedIndex][0]).intValue(), nextChoice);
						return;
					}
				} else if (listener != null) {
					listener.onOptionSelected(((Integer) items[selectedIndex][0]).intValue(), 0);
					return;
				}
			}

			// The back key repeats the right soft key action, but only when the corner image is
			// the back or exit image.
			if (key == AppMidlet.keyBack && (cornerImage == AppMidlet.imgBack || cornerImage == AppMidlet.imgExit) &&
					rightAction != -1 && rightAction != AppMidlet.keySelect && listener != null) {
				listener.onOptionSelected(rightAction, 0);
			}
		}
	}

	public final void onRelease() {
	}

	/**
	 * Example: with font height 14, gap 2, index 10 and a viewport of 100, the row spans 160..176.
	 * At offset 0 its bottom overflows, so the offset becomes 76.
	 */
	private void scrollToSelected() {
		int itemTop = selectedIndex * (AppMidlet.fontHeight(0) + gap);
		int itemBottom = itemTop + AppMidlet.fontHeight(0) + 2;

		if (itemTop - scrollOffset < 0) {
			scrollOffset = itemTop;
		}

		if (itemBottom - scrollOffset > viewportHeight) {
			scrollOffset = itemBottom - viewportHeight;
		}
	}

	private boolean canScrollUp() {
		return scrollOffset > 0;
	}

	private boolean canScrollDown() {
		// The +1 covers the last row's bar, which is one pixel taller than the font.
		return computeContentHeight() + 1 > scrollOffset + viewportHeight;
	}

	private boolean needsScrolling() {
		return computeContentHeight() + 1 > viewportHeight;
	}

	public final void setAlignMode(int mode) {
		alignMode = mode;
	}

	/**
	 * Cheat 1 unlocks all three worlds and saves the settings. Cheat 2 clears unlocks and all
	 * saved progress, saves the settings and game state, then switches to screen 3.
	 */
	public final void onCheat(int cheat) {
		if (cheat == 1) {
			AppMidlet.unlockAll = true;
			for (int i = 0; i < 3; i++) {
				AppMidlet.worldUnlocked[i] = true;
			}

			AppMidlet.app.saveSettings();
		}

		if (cheat == 2) {
			AppMidlet.unlockAll = false;

			for (int i = 0; i < 3; i++) {
				AppMidlet.worldUnlocked[i] = false;
			}

			AppMidlet.savedWorld = 0;
			AppMidlet.savedLevel = 0;
			AppMidlet.resumeWorld = 0;
			AppMidlet.resumeLevel = 0;
			AppMidlet.carriedScore = 0;
			AppMidlet.carriedTime = 0;
			AppMidlet.gameMode = 0;
			AppMidlet.gameCompleted = false;

			AppMidlet.app.saveSettings();
			AppMidlet.localeCode = "unknown";
			AppMidlet.saveGameState();
			AppMidlet.switchScreen(3);
		}
	}
}
