/*
 * Shows a loading screen whose counter rises by a fixed step on each update, reporting every value
 * up to 100 to an optional listener, then moves to the next screen unless that id is -1. Call load
 * first to fetch the images and reset the counter, and unload to drop the images. The constructor
 * sets the static bar height and border width from the device type, so the last screen built sets
 * them for every instance.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressScreen extends Screen
{
  // Attributes
  static int barHeight = 6;
  public static int borderWidth = 1;
  String bottomImageName;
  String topImageName;
  String caption;
  int progressStep;
  OptionListener progressListener;
  Image bottomImage;
  Image topImage;
  int progress;
  int nextScreenId;


  // Constructor
  public ProgressScreen(int screenId, OptionListener progressListener, int progressStep, String bottomImageName, String topImageName, String caption, int nextScreenId)
  {
    super(screenId);
    this.nextScreenId = nextScreenId;
    this.progressListener = progressListener;
    this.progressStep = progressStep;
    this.bottomImageName = bottomImageName;
    this.topImageName = topImageName;
    this.caption = caption;
    int border, bar;
    switch (AppMidlet.deviceType)
    {
      case 0:
      {
        bar = 4;
        border = 0;
        break;
      }
      case 1:
      {
        bar = 6;
        border = 1;
        break;
      }
      case 2:
      {
        bar = 8;
        border = 1;
        break;
      }
      default:
      {
        // An unknown device type leaves the static sizes as they were, though the instance fields
        // are already set.
        return;
      }
    }
    barHeight = bar;
    borderWidth = border;
  }


  // Methods
  public final void load()
  {
    bottomImage = null;
    if (bottomImageName != null) bottomImage = AppMidlet.loadImage(bottomImageName);
    if (topImageName != null) topImage = AppMidlet.loadImage(topImageName);
    progress = 0;
  }


  public final void unload()
  {
    bottomImage = null;
    topImage = null;
  }


  public final void update(long previousTime, long currentTime)
  {
    // With a step of 30, the listener sees 0, 30, 60 and 90, and the next update, at 120, switches
    // screens.
    if (progress <= 100)
    {
      if (progressListener != null) progressListener.onStep(progress);
      progress += progressStep;
    }
    else
    {
      if (nextScreenId != -1) AppMidlet.switchScreen(nextScreenId);
    }
  }


  public final Command getLeftCommand()
  {
    // The select command is offered only when there is a screen to go to.
    if (nextScreenId != -1)
    {
      return AppMidlet.app.cmdSelect;
    }
    return super.getLeftCommand();
  }


  public final void paint(Graphics g)
  {
    int w, h;

    // background
    g.setColor(0x2668ab);
    g.fillRect(0, 0, AppMidlet.clipWidth, AppMidlet.clipHeight);
    AppMidlet.drawBackground(g);

    // The frame height is both borders plus the bar plus one, so a bar of 6 with a border of 1
    // gives 9.
    h = borderWidth * 2 + barHeight + 1;
    // The caption sits a third of the way down the space above the bar, or lower if the top image
    // is taller.
    int topHeight = (AppMidlet.clipHeight - h) / 3;

    if (bottomImage != null)
    {
      g.drawImage(bottomImage, 0, AppMidlet.clipHeight, Graphics.LEFT | Graphics.BOTTOM);
    }
    if (topImage != null)
    {
      g.drawImage(topImage, (AppMidlet.clipWidth >> 1), 0, Graphics.HCENTER | Graphics.TOP);
      topHeight = Math.max(topHeight, topImage.getHeight());
    }

    // With no next screen, the bar stays drawn even after the counter passes 100.
    if ((progress <= 100) || (nextScreenId == -1))
    {
      g.setColor(0x4474cf);
      g.fillRect(1, AppMidlet.clipHeight - 1 - h, AppMidlet.clipWidth - 2 + 1, h);
      g.setColor(0x2668ab);
      g.drawRect(2, AppMidlet.clipHeight - 1 - h + 1, AppMidlet.clipWidth - 2 - 2, h - 3);
      g.setColor(0x4372ca);
      g.fillRect(3, AppMidlet.clipHeight - 1 - h + 2, AppMidlet.clipWidth - 2 - 3, h - 4);
      g.setColor(0xffffff);
      // The fill is the inner width scaled by the percentage: a width of 176 with a border of 1
      // gives 171, which is 85 at progress 50.
      w = AppMidlet.clipWidth - 2 * (1 + borderWidth) - 1;
      w = w * progress / 100;
      // Progress can pass 100 by up to progressStep - 1, and the bar still draws then when
      // nextScreenId is -1, so the fill is capped.
      if (w > (AppMidlet.clipWidth - 2 * (1 + borderWidth) - 1))
      {
        w = AppMidlet.clipWidth - 2 * (1 + borderWidth) - 1;

      }
      g.fillRect((1 + borderWidth) + 1, (AppMidlet.clipHeight - 1 - h + borderWidth) + 1, w, barHeight - 1);

    }

    if (caption != null)
    {
      AppMidlet.drawTextClipped(g, 0, caption, AppMidlet.clipWidth >> 1, topHeight, AppMidlet.clipWidth, 0xffffff, Graphics.HCENTER | Graphics.TOP);
    }
  }


  public final void onKeyPressed(int key, int code)
  {
    // Keys are accepted from exactly 100, while update still reports 100 and waits one more step
    // before switching.
    if (progress >= 100)
    {
      if (((key == AppMidlet.keyLeftSoft) || (key == AppMidlet.keySelect))
          && (nextScreenId != -1))
      {
        AppMidlet.switchScreen(nextScreenId);
        return;
      }
    }
  }
}
