/*
 * Drives the game display: a frame loop started through run calls the current Screen's update and
 * then paints it, either straight to the canvas or into a back buffer that is copied rotated when
 * AppMidlet.widescreen is set. paint, the frame loop's update, the key methods and commandAction
 * share the object's lock, so a scene is never updated, drawn and given input at once. Key presses
 * first pass through a cheat sequence matcher and then through mapKey before reaching the scene.
 * hideNotify and showNotify pause and resume the loop and the music, and setScene swaps scenes
 * together with their soft-key commands. Sizes, the clock and device settings live in static
 * AppMidlet fields that all these methods read.
 */
package game;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The main game canvas. Owns the render loop thread and the back buffer
 * used for rotated display, and forwards input to the active Screen.
 * Also recognises cheat key sequences and shows timed messages.
 *
 * Extends GameCanvas for low-level rendering and back-buffered display.
 */
public final class GameScreen2 extends GameCanvas implements Runnable, CommandListener {

   /**
    * Each row is one key sequence, and its index is what onCheat receives. A sequence can only
    * start on its first code, and if two rows shared a first code the lower index would win.
    */
   public static final int[][] cheatCodes = {{ 42, 56, 56, 55, 52, 54, 52, 35},{ 35, 57, 56, 55, 51, 42},{ 49, 56, 57, 55, 54, 54, 35}};
   /**
    * When true, the next paint fills the logical area with a flat colour instead of the scene and
    * message, then clears the flag, so it covers a single frame.
    */
   private boolean clearPending = false;
   int cheatIndex;
   /**
    * Index of the cheatCodes row being matched, or -1 for none; cheatIndex counts how many of that
    * row's codes have matched so far.
    */
   int cheatMatch = -1;
   /**
    * Time on the AppMidlet.now clock when the message stops drawing; -1 means no message, since
    * renderMessage needs a positive value.
    */
   private long messageExpiry;
   private String[] messageLines;

   /**
    * Volatile: the frame loop reads it without the lock while setScene clears and sets it on the
    * key and command threads.
    */
   private volatile Screen scene;
   private Image backBuffer;
   private boolean needsInit = true;
   private volatile boolean active = true;
   private boolean paused = false;
   private volatile boolean running = true;
   private int lastKey;
   private long fpsWindowStart;
   private int frameCount = 0;
   /**
    * Starts 10 seconds in the past, so the first active frame is already past the 5000 ms gap and
    * sets the lights at once; resume resets it for the same reason.
    */
   private long lastBacklightTime = -10000L;
   Command softKeyLeft;
   Command softKeyRight;
   Graphics canvasGraphics;

    public GameScreen2() {
        // false keeps key events flowing to keyPressed and the other key methods instead of
        // suppressing game keys.
        super(false);
        scene = null;
        lastKey = Integer.MAX_VALUE;
        messageExpiry = -1L;
        messageLines = null;
    }

    /**
     * Full-screen mode can change getWidth and getHeight, which is why run calls this after
     * setFullScreenMode and paint calls it on its first pass.
     */
    public final void resizeBuffer() {
        AppMidlet.canvasWidth = this.getWidth();
        AppMidlet.canvasHeight = this.getHeight();
        if (AppMidlet.widescreen) {
            AppMidlet.clipWidth = AppMidlet.canvasHeight;
            AppMidlet.clipHeight = AppMidlet.canvasWidth;
        } else {
            AppMidlet.clipWidth = AppMidlet.canvasWidth;
            AppMidlet.clipHeight = AppMidlet.canvasHeight;
        }

        // The buffer always has the logical size: with a 240x320 canvas rotated, clipWidth is
        // 320, clipHeight 240 and the buffer is 320x240.
        this.backBuffer = Image.createImage(AppMidlet.canvasHeight, AppMidlet.canvasWidth);
    }

    /**
     * Called both by the system and by the frame loop; on the first call it also builds the two
     * fonts in AppMidlet.fonts, bold italic at index 0 and plain at index 1.
     */
    public final void paint(Graphics graphics) {
        synchronized(this) {
            if(this.needsInit) {
               this.resizeBuffer();
               AppMidlet.fonts = new Font[2];
               AppMidlet.fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
               AppMidlet.fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

              this.needsInit = false;
            }

            try {
               Graphics target = graphics;
               if(AppMidlet.widescreen) {
                  // Without a buffer, nothing can be drawn in widescreen mode, so the frame is
                  // skipped.
                  if(this.backBuffer == null) {
                     return;
                  }

                  target = this.backBuffer.getGraphics();
               }

               if(this.clearPending) {
                  this.clearPending = false;
                  target.setColor(16777215);
                  target.fillRect(0, 0, AppMidlet.clipWidth, AppMidlet.clipHeight);
               } else {
                  if(this.scene != null) {
                     target.setClip(0, 0, AppMidlet.clipWidth, AppMidlet.clipHeight);
                     this.scene.paint(target);
                  } else {
                     target.setColor(4671303);
                     target.fillRect(0, 0, AppMidlet.clipWidth, AppMidlet.clipHeight);
                  }

                  // Drawn after the scene so the message box sits on top of it.
                  this.renderMessage(target, AppMidlet.now);
               }

               if(AppMidlet.widescreen) {
                  // copy the logical-size buffer to the canvas rotated by 270 degrees
                  target.setClip(0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight);
                  graphics.drawRegion(this.backBuffer, 0, 0, AppMidlet.canvasHeight, AppMidlet.canvasWidth, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
               }
            } catch (Exception e) {
               // Exceptions while drawing are printed and dropped, so one bad frame neither ends
               // the loop nor breaks a system repaint.
               e.printStackTrace();
            }

         }
    }

    /**
     * Runs setup once, then loops until stop clears running.
     */
    public final void run() {
        AppMidlet.runStartTime = AppMidlet.now = System.currentTimeMillis();
        this.fpsWindowStart = AppMidlet.now;
        this.frameCount = 0;
       AppMidlet.switchScreen(1);
        this.setFullScreenMode(true);
        this.resizeBuffer();
        AppMidlet.display.setCurrent(this);
        this.setCommandListener(this);
      canvasGraphics = this.getGraphics();

        // While paused, active is false and each pass just sleeps half a second, so nothing is
        // updated or drawn until resume.
        while(this.running) {
            if(this.active) {
               // lastFrameTime gets the previous frame's timestamp, so update receives the previous
               // and current times.
               AppMidlet.lastFrameTime = AppMidlet.now;
               AppMidlet.now = System.currentTimeMillis();

                // keep the backlight on
                if(AppMidlet.now - this.lastBacklightTime > 5000L) {
                  this.lastBacklightTime = AppMidlet.now;
                  DeviceControl.setLights(0, 100);
                }

                if(this.scene != null) {
                  synchronized(this) {
                     try {
                       this.scene.update(AppMidlet.lastFrameTime, AppMidlet.now);
                     } catch (Exception e) {
                       e.printStackTrace();
                     }
                  }
                }

                  if(this.scene != null) {
                     // The loop paints into the GameCanvas off-screen Graphics itself, and
                     // flushGraphics then shows it; the 1 ms sleep lets the key and system threads
                     // get the lock.
                     this.paint(canvasGraphics);
                     this.flushGraphics();

                     try {
                        Thread.sleep(1L);
                     } catch (InterruptedException e) {
                     }
                  }

                  // Counts frames in a window just over 5 seconds long, reset along with the
                  // window start.
                  ++this.frameCount;
                  if(AppMidlet.now - this.fpsWindowStart > 5000L) {
                     this.fpsWindowStart = AppMidlet.now;
                     this.frameCount = 0;
                  }
            } else {
               AppMidlet.sleepMillis(500);
            }
        }

    }

    /**
     * The cheat matcher sees the raw code, so sequences use physical keys whatever the rotation,
     * while the scene receives both the remapped and the raw code. Example: the second row's first
     * key sets cheatMatch 1 and cheatIndex 0, and the check below then matches that same key, so
     * cheatIndex becomes 1.
     */
    protected final void keyPressed(int keyCode) {
        synchronized(this) {
            if(this.cheatMatch == -1) {
                int i = 0;

                for(; i < cheatCodes.length; ++i) {
                    if(cheatCodes[i][0] == keyCode) {
                       this.cheatMatch = i;
                       this.cheatIndex = 0;
                        break;
                    }
                }
            }

            if(this.cheatMatch != -1) {
                if(this.cheatIndex < cheatCodes[this.cheatMatch].length && keyCode == cheatCodes[this.cheatMatch][this.cheatIndex]) {
                  ++this.cheatIndex;
                    // Finishing a row reports its index and resets, so the same sequence can be
                    // entered again.
                    if(this.cheatIndex == cheatCodes[this.cheatMatch].length) {
                        if(this.scene != null) {
                           this.scene.onCheat(this.cheatMatch);
                        }

                      this.cheatIndex = 0;
                      this.cheatMatch = -1;
                    }
                } else {
                  // A wrong key drops the match; that key is not tried as the start of another
                  // sequence, only the next key is.
                  this.cheatIndex = 0;
                  this.cheatMatch = -1;
                }
            }

            this.lastKey = mapKey(keyCode);
            if(this.scene != null) {
               this.scene.onKeyPressed(this.lastKey, keyCode);
            }

         }
    }

    protected final void keyReleased(int keyCode) {
        synchronized(this) {
           this.lastKey = mapKey(keyCode);
            if(this.scene != null) {
               this.scene.onKeyReleased(this.lastKey);
            }

         }
    }

    /**
     * Repeats only update lastKey; the scene gets no event for them.
     */
    protected final void keyRepeated(int keyCode) {
        synchronized(this) {
           this.lastKey = mapKey(keyCode);
         }
    }

    // Remaps direction keys when the display is rotated.
    private static int mapKey(int keyCode) {
        // Quarter-turn remap: each direction key becomes the next one round, e.g. the up arrow
        // becomes the right one and the right arrow the down one.
        if(AppMidlet.widescreen) {
            if(keyCode == KEY_NUM2) {
                return KEY_NUM6;
            } else if(keyCode == KEY_NUM4) {
                return KEY_NUM2;
            } else if(keyCode == KEY_NUM8) {
                return KEY_NUM4;
            } else if(keyCode == KEY_NUM6) {
                return KEY_NUM8;
            } else if(keyCode == AppMidlet.keyUp) {
                return AppMidlet.keyRight;
            } else if(keyCode == AppMidlet.keyLeft) {
                return AppMidlet.keyUp;
            } else if(keyCode == AppMidlet.keyDown) {
                return AppMidlet.keyLeft;
            } else {
                return keyCode == AppMidlet.keyRight ? AppMidlet.keyDown : keyCode;
            }
        } else {
            return keyCode;
        }
    }

    /**
     * Turns soft-key commands into key presses when AppMidlet.deviceNeedsCommands is set: mode 1
     * maps OK to select and BACK to the right soft key, and mode 2 swaps them. STOP ends the
     * MIDlet in every mode, even with no scene.
     */
    public final void commandAction(Command command, Displayable displayable) {
        synchronized(this) {
            if(this.scene != null) {
                if(AppMidlet.deviceNeedsCommands == 1) {
                    if(command.getCommandType() == Command.OK) {
                       this.scene.onKeyPressed(mapKey(AppMidlet.keySelect), AppMidlet.keySelect);
                    }

                    if(command.getCommandType() == Command.BACK) {
                       this.scene.onKeyPressed(mapKey(AppMidlet.keyRightSoft), AppMidlet.keyRightSoft);
                    }
                } else if(AppMidlet.deviceNeedsCommands == 2) {
                    if(command.getCommandType() == Command.OK) {
                       this.scene.onKeyPressed(mapKey(AppMidlet.keyRightSoft), AppMidlet.keyRightSoft);
                    }

                    if(command.getCommandType() == Command.BACK) {
                       this.scene.onKeyPressed(mapKey(AppMidlet.keySelect), AppMidlet.keySelect);
                    }
                }
            }

            if(command.getCommandType() == Command.STOP) {
              AppMidlet.app.notifyDestroyed();
            }

         }
    }

    /**
     * The paused flag makes the scene pause and music stop happen once per pause, while active is
     * cleared on every call to idle the frame loop.
     */
    public final void pause() {
        if(!this.paused) {
            this.paused = true;
            if(this.scene != null) {
               this.scene.pause();
            }

           AppMidlet.stopMusic();
        }

        this.active = false;
    }

    public final void resume() {
        if(this.paused) {
            this.paused = false;
            if(this.scene != null) {
               this.scene.resume();
            }

            // Music comes back only while a level is active, using the track in
            // AppMidlet.currentMusic.
            if(AppMidlet.app.isLevelActive()) {
               AppMidlet.app.playMusic(AppMidlet.currentMusic);
            }
        }

        this.active = true;
        this.lastBacklightTime = -10000L;
    }

    protected final void hideNotify() {
        this.pause();
    }

    protected final void showNotify() {
        this.resume();
    }

    /**
     * A null argument is ignored and leaves the current scene. The old scene is unloaded and the
     * field cleared before the new one loads, so the loop and key methods skip the scene during
     * load and garbage collection. An exception from load or the command calls is swallowed, and
     * the new scene is installed anyway.
     */
    public final void setScene(Screen scene) {
        if(scene == null) {
            return;
        }

        if(this.scene != null) {
            this.scene.unload();
        }

        this.scene = null;
        System.gc();

        try {
            if(scene != null) {
               scene.load();
                if(AppMidlet.deviceNeedsCommands != 0) {
                    if(this.softKeyLeft != null) {
                      this.removeCommand(this.softKeyLeft);
                    }

                    if(this.softKeyRight != null) {
                      this.removeCommand(this.softKeyRight);
                    }
                }

                if(AppMidlet.deviceNeedsCommands != 0) {
                  this.softKeyLeft = scene.getLeftCommand();
                  this.softKeyRight = scene.getRightCommand();
                    if(this.softKeyLeft != null) {
                      this.addCommand(this.softKeyLeft);
                    }

                    if(this.softKeyRight != null) {
                      this.addCommand(this.softKeyRight);
                    }
                }
            }
        } catch (Exception e) {
        }

        this.scene = scene;
    }

    /**
     * Ends the frame loop after its current pass; the scene and music are left alone.
     */
    public final void stop() {
        this.running = false;
    }

    public final synchronized void showMessage(String text, long duration) {
      messageExpiry = AppMidlet.now + duration;
      // Lines wrap to clipWidth - 4, leaving the 2-pixel border on each side.
      messageLines = AppMidlet.wrapText(1, text, AppMidlet.clipWidth - 4);

    }

    private synchronized void renderMessage(Graphics graphics, long now) {
        // After expiry the lines are kept but no longer drawn.
        if(this.messageExpiry > 0L && now < this.messageExpiry && this.messageLines != null && this.messageLines.length > 0) {
            this.drawMessageBox(graphics);
        }
    }

    private void drawMessageBox(Graphics graphics) {
        int startY=  UiMetrics.margin;
        // Each line takes the font height plus one margin; the box adds 4 pixels for its 2-pixel
        // frame at top and bottom.
        int textHeight = this.messageLines.length * (AppMidlet.fontHeight(1) + UiMetrics.margin);
        int boxHeight = textHeight + 4;
        int boxWidth = AppMidlet.clipWidth;
        int measured;
        // A single line that fits gets a box of its own width; several lines or a too-wide line
        // use the full clip width.
        if(this.messageLines.length == 1 && (measured = AppMidlet.textWidth(1, this.messageLines[0])) <= AppMidlet.clipWidth - 4) {
           boxWidth = measured;
        }

        int frameWidth = boxWidth + 4;
        // Centred: with clipWidth 240 and a 100-pixel line, frameWidth is 104 and frameX is 68.
        int frameX = AppMidlet.clipWidth - frameWidth >> 1;
        graphics.setColor(4486351);
        graphics.fillRoundRect(frameX, startY, frameWidth, boxHeight, 3, 3);
        graphics.setColor(2517163);
        graphics.drawRect(frameX + 1, startY + 1, frameWidth - 3, boxHeight - 3);
        graphics.setColor(4420298);
        graphics.fillRect(frameX + 2, startY + 2, frameWidth - 4, boxHeight - 4);
        // Text starts 3 pixels below the box top and 2 pixels in from its left edge, inside the
        // frame.
        startY += 3;
        frameX += 2;
        graphics.setClip(0, startY, AppMidlet.clipWidth, textHeight);
        graphics.setColor(13753599);
        int i = 0;

        while(i < this.messageLines.length) {
            int y;
            if((y = startY + i * (AppMidlet.fontHeight(1) + UiMetrics.margin)) + (AppMidlet.fontHeight(1) + UiMetrics.margin) >= startY && y - (AppMidlet.fontHeight(1) + UiMetrics.margin) <= startY + textHeight) {
               // Each line is centred on frameX plus half of boxWidth, the middle of the inner
               // box.
               AppMidlet.drawText(graphics, 1, this.messageLines[i], frameX + boxWidth / 2, y, 13753599, Graphics.TOP | Graphics.HCENTER);
            }

            ++i;
        }

        // Restores the full logical clip so later drawing in the frame is not cut off.
        graphics.setClip(0, 0, AppMidlet.clipWidth, AppMidlet.clipHeight);
    }
}
