package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each items row holds [0] an Integer id, [1] a String label, [2] an Integer that is 1 when
 * enabled, and optionally [3] a Vector of choice strings, [4] an Integer choice index and [5] an
 * Integer value label.
 */
public final class OptionMenu extends Screen {

	private int animState;
	private long animStartTime;
	private int animProgress;
	private int animOffset;

	private int alignMode;

	Image headerImage;
	String headerImageName;
	String centerImageName;
	String bottomImageName;
	String footerText;

	OptionListener listener;
	Object[][] items;
	int contentWidth;
	int maxHeight;
	int maxListHeight;

	Image sideImage;
	Image cornerImage;
	int leftAction;
	int rightAction;
	Command leftCommand;
	Command rightCommand;
	boolean forceReset;
	Image centerImage;
	Image bottomImage;
	int selectedIndex;
	int previousIndex;
	int scrollOffset;
	int viewportHeight;

	private static Image highlightBuffer;
	private static int[] pixelBuffer;
	static int gap;
	static int inset;

	public OptionMenu(int screenId, OptionListener listener, Image headerImage, String headerImageName,
		String centerImageName, String bottomImageName, String footerText, Image sideImage, int leftAction,
		Image cornerImage, int rightAction, Command leftCommand, Command rightCommand,
		Object[][] items) {

		super(screenId);

		alignMode = 0;

		this.listener = listener;
		this.headerImage = headerImage;
		this.headerImageName = headerImageName;
		this.centerImageName = centerImageName;
		this.items = items;
		this.bottomImageName = bottomImageName;
		this.footerText = footerText;
		this.sideImage = sideImage;
		this.cornerImage = cornerImage;
		this.leftAction = leftAction;
		this.rightAction = rightAction;
		this.viewportHeight = 0;
		this.leftCommand = leftCommand;
		this.rightCommand = rightCommand;
		this.forceReset = true;
		this.selectedIndex = findDefaultIndex();

		// gap and inset are static, so they apply to every menu. An unknown device type leaves the
		// values set earlier.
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

	private int computeContentHeight() {
		// n rows are separated by n-1 gaps. With 5 rows, font height 12 and gap 2, this is 60 + 8
		// = 68.
		return items.length > 0 ? items.length * AppMidlet.fontHeight(0) + (items.length - 1) * gap : 0;
	}

	private int computeWidth() {
		int width = maxHeight;

		for (int i = 0; i < items.length; i++) {
			int itemWidth = measureItem(i) + 2 * inset;
			if (itemWidth > width) {
				width = itemWidth;
			}
		}

		if (width > maxListHeight) {
			width = maxListHeight;
		}

		return width;
	}

	private boolean hasChoices(int idx) {
		return items[idx].length > 3 && items[idx][3] != null;
	}

	private boolean hasValueLabel(int idx) {
		return items[idx].length > 5 && items[idx][5] != null;
	}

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
			itemWidth = maxHeight;
		} else {
			itemWidth = AppMidlet.textWidth(0, (String) items[idx][1]);
		}

		return itemWidth;
	}

	public final void load() {
		centerImage = null;
		bottomImage = null;

		// maxHeight and maxListHeight must be set before computeWidth reads them.
		int contentHeight = computeContentHeight();
		// With clipWidth 240, this gives 180 and 216. The menu width then stays between those two
		// values.
		maxHeight = AppMidlet.clipWidth * 3 / 4;
		maxListHeight = AppMidlet.clipWidth * 9 / 10;
		contentWidth = computeWidth();

		if (headerImageName != null) {
			headerImage = null;
			headerImage = AppMidlet.loadImage(headerImageName);
		}

		if (centerImageName != null) {
			centerImage = AppMidlet.loadImage(centerImageName);
		}

		if (bottomImageName != null) {
			bottomImage = AppMidlet.loadImage(bottomImageName);
		}

		int footerHeight = gap;
		if (bottomImage != null) {
			footerHeight = Math.max(footerHeight, bottomImage.getHeight());
		}

		if (footerText != null) {
			footerHeight += AppMidlet.fontHeight(0) + gap;
		}

		int topOffset = 0;
		int effectiveHeight = AppMidlet.clipHeight - gap - footerHeight;

		viewportHeight = effectiveHeight;
		// If the footer leaves no room, fall back to one row of height.
		if (viewportHeight < 0) {
			viewportHeight = AppMidlet.fontHeight(0) + gap;
		}

		scrollOffset = 0;

		// Keep the old selection only when no reset is asked for and the row is still in range and
		// enabled.
		if (forceReset || selectedIndex < 0 || selectedIndex >= items.length) {
			selectedIndex = findDefaultIndex();
		} else {
			boolean selectedEnabled = ((Integer) items[selectedIndex][2]).intValue() == 1;
			if (!selectedEnabled) {
				selectedIndex = findDefaultIndex();
			}
		}

		previousIndex = -1;

		// The viewport must shrink by the two arrow heights before scrollToSelected, which
		// measures against it.
		if (needsScrolling()) {
			viewportHeight = viewportHeight - (AppMidlet.imgArrowTextEnabled.getHeight() + AppMidlet.imgArrowBarEnabled.getHeight());
			scrollToSelected();
		}

		// animState 1 means no transition, so the menu appears fully settled.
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
	 * The first enabled row with the id wins. Disabled matches are skipped, and the selection is
	 * unchanged when false is returned.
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
		headerImage = null;
		centerImage = null;
		bottomImage = null;
	}

	public final void update(long previousTime, long currentTime) {
		int elapsed = (int) (currentTime - animStartTime);

		if (animState != 1 && elapsed >= 450) {
			animState = 1;
		}

		if (animState != 1) {
			// This is fixed-point progress over 450 ms, where 1024 means done. At 225 ms it is 225
			// * 1024 / 450 = 512.
			animProgress = elapsed * 1024 / 450;
		} else {
			animProgress = 1024;
			animOffset = 0;
		}

		if (animProgress < 0) {
			animProgress = 0;
		}

		// animOffset always runs opposite to animProgress. The previous row fades out while the
		// selected row fades in.
		animOffset = 1024 - animProgress;
	}

	public final void paint(Graphics g) {
		int x = (AppMidlet.clipWidth - contentWidth) / 2;
		int textOffsetX = (gap >> 1) + 1;
		AppMidlet.app.updateLevel();
		AppMidlet.app.paintLevel(g);

		if (headerImage != null) {
			// Anchor 36 is BOTTOM|LEFT. Below, 17 is TOP|HCENTER, 33 is BOTTOM|HCENTER, 6 is
			// VCENTER|LEFT and 40 is BOTTOM|RIGHT.
			g.drawImage(headerImage, 0, AppMidlet.clipHeight, 36);
		}

		int bottomOffset = gap;
		if (bottomImage != null) {
			g.drawImage(bottomImage, AppMidlet.clipWidth >> 1, 0, 17);
			bottomOffset = Math.max(bottomOffset, bottomImage.getHeight());
		}

		// Despite its name, footerHeight here is the row pitch used to step each row down.
		int footerHeight = AppMidlet.fontHeight(0) + gap;
		if (footerText != null) {
			bottomOffset += AppMidlet.fontHeight(0) + gap;
		}

		int menuBarH = AppMidlet.menuBarHeight;

		if (centerImage != null) {
			g.drawImage(centerImage, AppMidlet.clipWidth >> 1, AppMidlet.clipHeight - menuBarH, 33);
		}

		if (needsScrolling()) {
			g.drawImage(canScrollUp() ? AppMidlet.imgArrowTextEnabled : AppMidlet.imgArrowTextDisabled, AppMidlet.clipWidth >> 1,
					bottomOffset, 17);

			g.drawImage(canScrollDown() ? AppMidlet.imgArrowBarEnabled : AppMidlet.imgArrowBarDisabled, AppMidlet.clipWidth >> 1,
					bottomOffset + AppMidlet.imgArrowTextEnabled.getHeight() + viewportHeight, 17);
		} else {
			// Without scrolling, mode 1 centres the rows in the spare height. Any other mode puts
			// a third of the spare height above them.
			if (alignMode == 1) {
				bottomOffset += (viewportHeight - footerHeight * items.length) / 2;
			} else {
				bottomOffset += (viewportHeight - footerHeight * items.length) / 3;
			}
		}

		if (footerText != null) {
			AppMidlet.drawTextCentered(g, 0, footerText, AppMidlet.clipWidth >> 1, bottomOffset - gap, AppMidlet.clipWidth - gap * 2, 33);
		}

		if (needsScrolling()) {
			bottomOffset += AppMidlet.imgArrowTextEnabled.getHeight();
			// The list is clipped to the viewport while rows are drawn. The clip is reset to the
			// full screen afterwards so the side and corner images are not cut.
			g.setClip(0, bottomOffset, AppMidlet.clipWidth, viewportHeight);
			bottomOffset -= scrollOffset;
		}

		int itemWidth = contentWidth - (inset << 1);
		// A value-label row is split into two half-screen bars. With clipWidth 240, gap 2 and
		// textOffsetX 2, each bar is 116 wide.
		int barWidth = (AppMidlet.clipWidth >> 1) - gap - textOffsetX;

		for (int i = 0; i < items.length; i++) {
			int drawY = bottomOffset;
			int drawX = x;
			boolean enabled = ((Integer) items[i][2]).intValue() == 1;
			boolean isSelected = i == selectedIndex;
			boolean isPrevious = i == previousIndex;
			boolean useHighlight = isSelected || isPrevious;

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
				int strokeTop = 0x2279FF;
				int fillTop = 0x1154BB;
				int strokeBottom = 0x82B3FF;
				int fillBottom = 0x478FFF;
				int opacity = 0xB0;

				if (isSelected) {
					strokeTop = 0xE97738;
					fillTop = 0xAA5222;
					strokeBottom = 0xF2B28E;
					fillBottom = 0xEC8D59;
					opacity = 0xFF;
				}

				// During a transition the previous row blends from the selected orange back toward
				// blue as animOffset falls.
				if (animState != 1 && isPrevious) {
					strokeTop = AppMidlet.blendColor(0x2279FF, 0xE97738, animOffset);
					fillTop = AppMidlet.blendColor(0x1154BB, 0xAA5222, animOffset);
					strokeBottom = AppMidlet.blendColor(0x82B3FF, 0xF2B28E, animOffset);
					fillBottom = AppMidlet.blendColor(0x478FFF, 0xEC8D59, animOffset);
					opacity = AppMidlet.blendColor(0xB0, 0xFF, animOffset);
				}

				if (hasValueLabel(i)) {
					drawRoundedBar(g, gap, drawY, barWidth, AppMidlet.fontHeight(0) + 1,
							strokeTop, fillTop, strokeBottom, fillBottom, opacity);
					drawRoundedBar(g, (AppMidlet.clipWidth >> 1) + textOffsetX, drawY, barWidth,
							AppMidlet.fontHeight(0) + 1,
							strokeTop, fillTop, strokeBottom, fillBottom, opacity);
				} else {
					drawRoundedBar(g, drawX, drawY, contentWidth, AppMidlet.fontHeight(0) + 1,
							strokeTop, fillTop, strokeBottom, fillBottom, opacity);
				}
			}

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

			if (hasChoices(i)) {
				int choiceIdx = ((Integer) items[i][4]).intValue();
				Vector choices = (Vector) items[i][3];
				AppMidlet.drawTextClipped(g, 0, (String) items[i][1], drawX + inset, drawY + textOffsetX,
						itemWidth * 65 / 100, textColor, 20);
				AppMidlet.drawTextClipped(g, 0, "[" + (String) choices.elementAt(choiceIdx) + "]", drawX + inset + itemWidth * 65 / 100,
						drawY + textOffsetX, itemWidth * 35 / 100, textColor, 20);
			} else if (hasValueLabel(i)) {
				AppMidlet.drawTextClipped(g, 0, (String) items[i][1], gap + inset, drawY + textOffsetX,
						barWidth - (inset << 1), 0xFFFFFF, 20);
				AppMidlet.drawTextClipped(g, 0, ((Integer) items[i][5]).toString(), AppMidlet.clipWidth - inset - gap, drawY + textOffsetX,
						barWidth - (inset << 1), 0xFFFFFF, 24);
			} else {
				AppMidlet.drawTextClipped(g, 0, (String) items[i][1], drawX + inset, drawY + textOffsetX,
						itemWidth, textColor, 20);
			}

			bottomOffset += footerHeight;
		}

		if (needsScrolling()) {
			g.setClip(0, 0, AppMidlet.clipWidth, AppMidlet.clipHeight);
		}

		if (AppMidlet.widescreen) {
			if (sideImage != null) {
				g.drawImage(sideImage, gap, AppMidlet.clipHeight >> 1, 6);
			}

			if (cornerImage == null) {
				return;
			}

			g.drawImage(cornerImage, gap, AppMidlet.clipHeight - gap, 36);
		} else {
			if (sideImage != null) {
				g.drawImage(sideImage, AppMidlet.clipWidth >> 1, AppMidlet.clipHeight - gap, 33);
			}

			if (cornerImage == null) {
				return;
			}

			g.drawImage(cornerImage, AppMidlet.clipWidth - gap, AppMidlet.clipHeight - gap, 40);
		}
	}

	public static void drawRoundedBar(Graphics g, int x, int y, int width, int height,
		int strokeTop, int fillTop, int strokeBottom, int fillBottom, int opacity) {

		// The bar is drawn into a static off-screen image shared by every menu, and the image is
		// reallocated only when the width or height changes. Rows of one size therefore reuse a
		// single buffer.
		if (highlightBuffer == null || highlightBuffer.getWidth() != width || highlightBuffer.getHeight() != height) {
			highlightBuffer = Image.createImage(width, height);
			pixelBuffer = new int[width * height];
		}

		// Pure red marks pixels that become fully transparent below
		Graphics bg = highlightBuffer.getGraphics();
		// Pure red is the transparency key. No colour passed in may be exactly 0xFF0000, or those
		// pixels vanish too.
		bg.setColor(0xFF0000);
		bg.fillRect(0, 0, width, height);

		// This is half the bar height and sets the slanted ends. A height of 13 gives 6.
		int capWidth = height >> 1;
		int strokeOffset = 0 + (0 + capWidth);
		int strokeY = 0 + capWidth;
		int fillWidth = 0 + width - capWidth;
		int savedClipX = bg.getClipX();
		int savedClipY = bg.getClipY();
		int savedW = bg.getClipWidth();
		int savedH = bg.getClipHeight();

		bg.setColor(strokeTop);
		bg.fillRect(strokeOffset, 0, fillWidth, capWidth);
		bg.fillRect(0, strokeY, fillWidth, capWidth);

		bg.fillTriangle(strokeOffset, 0, 0, strokeY, strokeOffset, strokeY);

		bg.fillTriangle(0 + width, strokeY - 1,
				0 + width - capWidth - 1, 0 + height - 1,
				0 + width - capWidth - 1, 0 + height - capWidth - 1);

		bg.setColor(fillTop);
		bg.clipRect(3, 6, width - 6, height - 8);

		// Diagonal stripes, three pixels wide, repeat every 8 pixels. They are clipped to the
		// inner rectangle set just above.
		for (int lx = strokeOffset + 2; lx < 0 + width + capWidth; lx += 8) {
			bg.drawLine(lx - 1, 0, lx - height - 1, 0 + height);
			bg.drawLine(lx, 0, lx - height, 0 + height);
			bg.drawLine(lx + 1, 0, lx - height + 1, 0 + height);
		}

		// The clip must be restored before the edge lines, or the outline would be cut off by the
		// stripe clip.
		bg.setClip(savedClipX, savedClipY, savedW, savedH);

		bg.setColor(fillBottom);
		bg.drawLine(strokeOffset + 2, 3, (strokeOffset + fillWidth) - 2, 3);

		bg.setColor(strokeBottom);
		bg.drawLine(strokeOffset + 1, 4, (strokeOffset + fillWidth) - 3, 4);
		bg.drawLine(strokeOffset, 5, (strokeOffset + fillWidth) - 4, 5);

		bg.setColor(fillBottom);
		bg.drawLine(strokeOffset - 1, 6, (strokeOffset + fillWidth) - 5, 6);

		bg.setColor(0xAED3EA);

		bg.drawLine(strokeOffset, 0, 0 + width, 0);

		bg.drawLine(0 + width, 0, 0 + width, strokeY - 1);

		bg.drawLine(0 + width, strokeY - 1, 0 + width - capWidth - 1, 0 + height - 1);

		bg.drawLine(0 + width - capWidth - 1, 0 + height - 1, 0, 0 + height - 1);

		bg.drawLine(0, 0 + height - 1, 0, strokeY);

		bg.drawLine(0, strokeY, strokeOffset, 0);

		// Opacity fills the top byte, so 0xB0 becomes 0xB0000000 on every opaque pixel.
		int alpha = opacity << 24;
		highlightBuffer.getRGB(pixelBuffer, 0, width, 0, 0, width, height);

		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				// The alpha byte is masked off before comparing, so only the RGB value decides
				// transparency.
				int pixel = pixelBuffer[(py * width + px)] & 0xFFFFFF;
				pixelBuffer[(py * width + px)] = pixel == 0xFF0000 ? 0 : (pixel | alpha);
			}
		}

		g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
	}

	/**
	 * Returns -1 when no row is enabled. Callers then hold -1 as the selection.
	 */
	private int findDefaultIndex() {
		for (int i = 0; i < items.length; i++) {
			if (((Integer) items[i][2]).intValue() == 1) {
				return i;
			}
		}

		return -1;
	}

	private int nextEnabledIndex(int idx) {
		if (idx < 0) {
			idx = findDefaultIndex();
			return idx;
		}

		if (items.length == 0) {
			return idx;
		}

		int start = idx;
		// The search wraps around and stops back at the start. With 4 rows and idx 3, it checks 0,
		// 1 and 2, and returns idx if none of them is enabled.
		for (int cur = (idx + 1) % items.length; cur != start; cur = (cur + 1) % items.length) {
			if (((Integer) items[cur][2]).intValue() == 1) {
				return cur;
			}
		}

		return idx;
	}

	private int prevEnabledIndex(int idx) {
		if (idx < 0) {
			idx = findDefaultIndex();
			return idx;
		}

		if (items.length == 0) {
			return idx;
		}

		int start = idx;
		// Adding items.length keeps the modulo non-negative. With idx 0 and 4 rows, the search
		// starts at 3.
		for (int cur = (items.length + idx - 1) % items.length; cur != start; cur = (items.length + cur - 1) % items.length) {
			if (((Integer) items[cur][2]).intValue() == 1) {
				return cur;
			}
		}

		return idx;
	}

	/**
	 * Unlike key navigation, this moves the selection without restarting the highlight transition.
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

			// 56, 50 and 53 are the keypad codes for '8', '2' and '5'.
			if (key == AppMidlet.keyDown || key == 56) {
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
			} else if (key == AppMidlet.keyUp || key == 50) {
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

			// Soft-key actions are checked before selection activation, so a shown side or corner
			// image takes the key first.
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
			if (selectedIndex >= 0 && (key == AppMidlet.keySelect || key == 53 ||
					(rightAction == AppMidlet.keySelect && key == AppMidlet.keyRightSoft))) {

				if (hasChoices(selectedIndex)) {
					int choiceIdx = ((Integer) items[selectedIndex][4]).intValue();
					Vector choices = (Vector) items[selectedIndex][3];

					int nextChoice = 0;
					if (choices.size() > 0) {
						// The choice index wraps back to 0. An empty Vector leaves it at 0.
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

			// Back fires rightAction only when the corner image is the back or exit image.
			if (key == AppMidlet.keyBack && (cornerImage == AppMidlet.imgBack || cornerImage == AppMidlet.imgExit) &&
					rightAction != -1 && rightAction != AppMidlet.keySelect && listener != null) {
				listener.onOptionSelected(rightAction, 0);
			}
		}
	}

	public final void onRelease() {
	}

	private void scrollToSelected() {
		// Row pitch is font height plus gap, the same pitch paint uses to step rows.
		int itemTop = selectedIndex * (AppMidlet.fontHeight(0) + gap);
		int itemBottom = itemTop + AppMidlet.fontHeight(0) + 2;

		// If the row is taller than the viewport, the bottom check below runs last and wins.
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
		return computeContentHeight() + 1 > scrollOffset + viewportHeight;
	}

	private boolean needsScrolling() {
		return computeContentHeight() + 1 > viewportHeight;
	}

	public final void setAlignMode(int mode) {
		alignMode = mode;
	}

	public final void onCheat(int cheat) {
		if (cheat == 1) {
			AppMidlet.unlockAll = true;
			for (int i = 0; i < 3; i++) {
				AppMidlet.worldUnlocked[i] = true;
			}

			AppMidlet.app.saveSettings();
		}

		// Resets the unlocks and saved progress for all 3 worlds, saves, then switches to screen
		// 3.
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
