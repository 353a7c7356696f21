/*
 * Runs one level of the game on screen: it drives a Stage engine, shows a timer and score HUD,
 * plays queued sound effects and, at the end, shows a records table whose selected name can be
 * typed with multi-tap keypad input. Loading comes first: onStep(0) creates the engine, the frame
 * table and the particle table, and later onStep calls prefetch the shared static players in
 * slices. load then saves the run as resumable and calls restartLevel, so the engine must already
 * exist. Each update moves the game through three phases. In play, engine time is the frame stamp
 * minus all paused time. In the countdown, the remaining time drains into the score. In the score
 * phase, the table slides in and the select key saves records and switches to another screen.
 * keysHeld, soundQueue and the players array are state shared by input, engine callbacks and
 * per-frame updates.
 */
package game;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import mm3d.InputHandler;
import mm3d.Stage;

public final class GameScreen extends Screen implements OptionListener, InputHandler
{
	/**
	 * 1 means the results rows are fully in place; 0 means they are still sliding in. endLevel
	 * picks the value from AppMidlet.deviceSpeed.
	 */
	private int scrollMode;
	/**
	 * The moment the score phase began. The slide-in animation measures its progress from here.
	 */
	private long startTime;
	/**
	 * Base time for the caret blink. Resetting it on input makes the caret show at once for a full
	 * 400 ms.
	 */
	private long lastInputTime;
	/**
	 * Slide-in progress in 1024ths, from 0 to FACTOR_SCROLL, where 1024 means the rows are in
	 * their final place.
	 */
	private int scrollOffset;
	private static final int SCROLL_TIME = 600;
	/**
	 * Whole seconds of time left. The countdown drains it, and the HUD shows it after play ends.
	 */
	private int timeLeft;
	/**
	 * Time units drained per 1000 ms, chosen so the whole drain takes DECAY_DURATION. For example,
	 * 90 seconds left gives 90*1000/2000 = 45.
	 */
	private int decayRate;
	private long finishTime;

	/**
	 * Counts players prefetched by the latest preparePlayers call only, because each call resets
	 * it to 0.
	 */
	private int loadedCount;
	/**
	 * Next sound index to prepare, so that successive loading steps continue where the last one
	 * stopped.
	 */
	private int loadIndex;
	private static final int SOUND_COUNT = 36;
	/**
	 * Index i is the sound number used by playSound and players[i]. ".mid" is appended
	 * when loading. The bonus1 path appears at 5 and 32, and each gets its own player.
	 */
	private String [] soundPaths = {
		"/sound/beep1", "/sound/beep2", "/sound/bird", "/sound/black_marble",
		"/sound/blob", "/sound/bonus1", "/sound/broken", "/sound/cage_down",
		"/sound/cage_up", "/sound/catapult", "/sound/collision1", "/sound/collision2",
		"/sound/crawler", "/sound/dizzy", "/sound/elevator", "/sound/fall1",
		"/sound/fall2", "/sound/game_over", "/sound/goal", "/sound/hammer",
		"/sound/hoover", "/sound/jump", "/sound/jumpfield", "/sound/minis",
		"/sound/respawn1", "/sound/respawn2", "/sound/rods", "/sound/tube",
		"/sound/bomb", "/sound/info", "/sound/score", "/sound/score_ready",
		"/sound/bonus1", "/sound/speed", "/sound/dispenser", "/sound/colorgate"
	};
	/**
	 * Static, so the players are shared by every GameScreen. releasePlayers empties the array when
	 * leaving.
	 */
	public static Player [] players = new Player [SOUND_COUNT];
	/**
	 * preparePlayers sets each entry it handles to 0.
	 */
	public static int [] playerLoaded = new int [SOUND_COUNT];

	private static final int FRAME_COUNT = 1;
	private static final int PARTICLE_DURATION = 4;
	private static final int PARTICLE_FRAME_SET = 0;
	private static final int PARTICLE_X = 1;
	private static final int PARTICLE_Y = 2;
	private static final int PARTICLE_TIME = 3;
	/**
	 * One image array per frame set. initFrames creates the outer array and releaseFrames drops
	 * it.
	 */
	private Image [][] frames;
	/**
	 * One row per particle slot: frame set, x, y, start time and duration, indexed by the
	 * PARTICLE_ constants. A start time of -1 marks a free slot.
	 */
	private long [][] effects;

	/**
	 * Multi-tap letter groups. Indexes 0 to 9 follow the keypad digits, 10 is used for '*' and 11
	 * for '#'. The constructor fills only 0 to 9, so groups 10 and 11 stay empty and the length
	 * check in onKeyPressed ignores those keys.
	 */
	private char [][] letters =
	{
		new char [0],new char [0],new char [0],new char [0],new char [0],
		new char [0],new char [0],new char [0],new char [0],new char [0],
		new char [0],new char [0]
	};
	/**
	 * Time of the last letter tap, or -1 when no tap is pending. A pending tap lets the same key
	 * cycle the last letter.
	 */
	private long lastKeyTime;
	/**
	 * Position inside the current group for the letter being cycled.
	 */
	private int letterIndex;
	/**
	 * Group of the pending tap. onKeyPressed keeps a local of the same name for the group of the
	 * new key.
	 */
	private int letterGroup;
	private int lastKey = -1;

	private static final int PHASE_PLAY = 0;
	private static final int PHASE_SCORE = 1;
	private static final int PHASE_COUNTDOWN = 2;
	private static final int PARTICLE_TOTAL = 10;
	/**
	 * World and level picked at construction. Both index AppMidlet.levelSizes and the record
	 * tables.
	 */
	private int worldIndex;
	private int levelIndex;
	/**
	 * Outcome code used for the caption and the select-key branch: 2 to 4 are completions, and 1
	 * and 5 lead back to worldMenu.
	 */
	private int levelResult;
	/**
	 * Row of the records table being edited, or -1 when no name can be typed.
	 */
	private int selectedRow;
	/**
	 * Screen id switched to after a completion is confirmed.
	 */
	private int clearedTarget;
	/**
	 * Screen id used for results 1 and 5. After a completion, the OptionMenu with this id is also
	 * moved to the next entry.
	 */
	private int worldMenu;
	/**
	 * Horizontal gap between the slide-in starting points of successive rows.
	 */
	private int rowStagger;
	public boolean classicMode;
	private int phase;
	/**
	 * HUD and icon inset in pixels. It is 4 by default and 3 for device types 0, 1 and 2.
	 */
	private int margin = 4;
	/**
	 * Width of the two-digit seconds field: the widest digit image times TIMER_DIGITS.
	 */
	private int timerWidth;
	/**
	 * Dithered snapshot of the last game frame, drawn behind the results table.
	 */
	private Image background;
	/**
	 * Milliseconds spent paused since the clock started. It is subtracted from frame stamps so
	 * that pauses do not count as play time.
	 */
	public long pausedTotal;
	public long pauseStart;
	public long elapsed;
	public long previousElapsed;
	/**
	 * Clock origin for play. A value of -1 means the next play update starts the clock at
	 * AppMidlet.now.
	 */
	public long startStamp;
	/**
	 * Highest whole second of elapsed time seen so far.
	 */
	public long maxSeconds;

	private static final long DECAY_DURATION = 2000L;
	private static final long WAIT_DURATION = 4000L;
	/**
	 * Within this many milliseconds, pressing the same key again cycles the last letter instead of
	 * adding a new one.
	 */
	private static final long TAP_TIMEOUT = 1500L;

	/**
	 * Fixed-point scale for the slide-in, where 1024 means fully in place.
	 */
	private static final long FACTOR_SCROLL = 1024L;
	private boolean paused;
	private int score;
	private Image [] digitImages;
	private static final int DIGIT_COUNT = 10;
	private static final int DIGIT_TIMER_0 = 0;
	private static final int DIGIT_TIMER_1 = 1;
	private static final int DIGIT_TIMER_2 = 2;
	private static final int DIGIT_TIMER_3 = 3;
	private static final int DIGIT_TIMER_4 = 4;
	private static final int DIGIT_TIMER_5 = 5;
	private static final int DIGIT_TIMER_6 = 6;
	private static final int DIGIT_TIMER_7 = 7;
	private static final int DIGIT_TIMER_8 = 8;
	private static final int DIGIT_TIMER_9 = 9;
	/**
	 * The separator image sits after the ten digits. This is why digitImages has DIGIT_COUNT + 1
	 * slots.
	 */
	private static final int DIGIT_TIMER_DELIM = 10;
	private static final int TIMER_DIGITS = 2;
	private static final int SCORE_DIGITS = 5;
	/**
	 * Slots: 0 left, 1 right, 2 up, 3 down, 4 select, 5 to 14 the digits 0 to 9. The array is
	 * passed to engine.update.
	 */
	private boolean [] keysHeld = new boolean [15];
	private Stage engine;
	/**
	 * Pending sounds as {sound, priority, elapsed} arrays, kept in descending priority order.
	 */
	private Vector soundQueue = new Vector();
	/**
	 * Clamp for the score, which fits the five HUD digits.
	 */
	private static final int SCORE_MAX = 99999;
	private static final int SCORE_MIN = 0;
	/**
	 * Stores the level and its two exit screens, and fills the letter groups from the text table.
	 * Images, engine and sounds are built later by onStep and load.
	 */
	public GameScreen(int id, int world, int level, int clearedTarget, int worldMenu, boolean classic)
	{
		super(id);

		worldIndex = world;
		levelIndex = level;
		this.clearedTarget = clearedTarget;
		this.worldMenu = worldMenu;
		classicMode = classic;

		scrollMode = 1;
		// Makes the first play update start the clock.
		startStamp = -1L;
		loadIndex = 0;
		switch (AppMidlet.deviceType)
		{
			case 0:
			{
				margin = 3;
				break;
			}
			case 1:
			{
				margin = 3;
				break;
			}
			case 2:
			{
				margin = 3;
				break;
			}
		}

		// Letter groups for keypad digits 0 to 9, in order.
		letters[0] = Strings.texts[ 149 ].toCharArray();
		letters[1] = Strings.texts[ 150 ].toCharArray();
		letters[2] = Strings.texts[ 151 ].toCharArray();
		letters[3] = Strings.texts[ 152 ].toCharArray();
		letters[4] = Strings.texts[ 153 ].toCharArray();
		letters[5] = Strings.texts[ 154 ].toCharArray();
		letters[6] = Strings.texts[ 155 ].toCharArray();
		letters[7] = Strings.texts[ 156 ].toCharArray();
		letters[8] = Strings.texts[ 157 ].toCharArray();
		letters[9] = Strings.texts[ 158 ].toCharArray();
	}

	/**
	 * Loads the HUD digit images and measures the timer. When the screen is not paused, it also
	 * stores this level as the resumable run and restarts it.
	 */
	public final void load()
	{
		// For example, a 240-pixel-wide clip gives a stagger of 24 pixels per row.
		rowStagger = AppMidlet.clipWidth / 10;
		if (rowStagger < 0)
		{
			rowStagger = 1;
		}

		digitImages = new Image [DIGIT_COUNT + 1];
		digitImages[DIGIT_TIMER_0      ] = AppMidlet.loadImage( "0.png"  );
		digitImages[DIGIT_TIMER_1      ] = AppMidlet.loadImage( "1.png"  );
		digitImages[DIGIT_TIMER_2      ] = AppMidlet.loadImage( "2.png"  );
		digitImages[DIGIT_TIMER_3      ] = AppMidlet.loadImage( "3.png"  );
		digitImages[DIGIT_TIMER_4      ] = AppMidlet.loadImage( "4.png"  );
		digitImages[DIGIT_TIMER_5      ] = AppMidlet.loadImage( "5.png"  );
		digitImages[DIGIT_TIMER_6      ] = AppMidlet.loadImage( "6.png"  );
		digitImages[DIGIT_TIMER_7      ] = AppMidlet.loadImage( "7.png"  );
		digitImages[DIGIT_TIMER_8      ] = AppMidlet.loadImage( "8.png"  );
		digitImages[DIGIT_TIMER_9      ] = AppMidlet.loadImage( "9.png"  );
		digitImages[DIGIT_TIMER_DELIM  ] = AppMidlet.loadImage( "dp.png" );

		timerWidth = 0;
		// Only the ten digits are measured. The separator is placed separately in paintHud.
		for (int i = 0; i < DIGIT_COUNT; i++)
		{
			// Null entries are skipped, so a missing image only leaves it out of the maximum. For
			// example, a widest digit of 9 pixels gives timerWidth 18.
			if (digitImages != null
				&& digitImages[i] != null
				&& digitImages[i].getWidth() > timerWidth)
			{
				timerWidth = digitImages[i].getWidth();
			}
		}
		timerWidth *= TIMER_DIGITS;

		// When the screen is paused, the level and its clock are left as they are.
		if (!paused)
		{
			startStamp = -1L;
			AppMidlet.resumeWorld = worldIndex;
			AppMidlet.resumeLevel = levelIndex;
			// 1 is stored for classic mode and 2 otherwise.
			AppMidlet.gameMode = ( classicMode
				? 1
				: 2
			);
			AppMidlet.app.refreshModeItem();
			AppMidlet.saveGameState();

			// restartLevel starts the engine and resets score and keys, and resetTimers then arms
			// the clock for the first update. This relies on onStep(0) having created the engine.
			restartLevel();
			resetTimers();
		}
	}

	/**
	 * Drops images and particles but keeps the engine and players. clearParticles needs the table
	 * built by onStep(0).
	 */
	public final void unload()
	{
		digitImages = null;
		background = null;

		clearParticles();
		releaseFrames();
	}

	/**
	 * beginstamp and endstamp bound the current frame. Nothing advances while the pause menu is
	 * up.
	 */
	public final void update(long beginstamp, long endstamp)
	{
		if (paused)
		{
			return;
		}

		switch (phase)
		{
			case PHASE_PLAY:
			{
				// On the first play frame, elapsed is 0 and the origin becomes AppMidlet.now.
				if (startStamp < 0)
				{
					elapsed = 0;
					previousElapsed = 0;
					maxSeconds = 0;
					startStamp = AppMidlet.now;
				}
				else
				{
					// For example, endstamp 10500, pausedTotal 2000 and startStamp 3000 give 5500
					// ms of play.
					elapsed = (endstamp - pausedTotal) - startStamp;
					previousElapsed = (beginstamp - pausedTotal) - startStamp;
				}

				long seconds = elapsed / 1000L;
				if (seconds > maxSeconds)
				{
					maxSeconds = seconds;
				}

				// a level is aborted after one hour
				if ((elapsed / 1000) > 3600)
				{
					// The engine is disposed before endLevel captures the results.
					stopEngine();
					endLevel(5);
				}
				else
				{
					updateEngine(elapsed, previousElapsed);
					// The sound queue is aged against the same play clock that stamped its
					// entries.
					playPendingSound((int)elapsed);
				}
				break;
			}
			case PHASE_SCORE:
			{
				// Milliseconds since the score phase began. Once it reaches 600, the slide is
				// marked finished and stays at 1024.
				int scrollTime = (int)(endstamp - startTime);
				if ((scrollMode != 1) && (scrollTime >= SCROLL_TIME))
				{
					scrollMode = 1;
				}

				// For example, 300 ms into the slide gives 1024*300/600 = 512, so the rows are
				// halfway in.
				scrollOffset = ( (scrollMode != 1)
					? ( (int)FACTOR_SCROLL * scrollTime / SCROLL_TIME
				)
				: ( (int)FACTOR_SCROLL
				));

				// A negative scrollTime would give a negative offset, so the offset is clamped at
				// 0.
				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}
				break;
			}
			case PHASE_COUNTDOWN:
			{
				// Only the play phase updates elapsed and previousElapsed. Each countdown frame
				// therefore reuses the last play interval, and playPendingSound sees a fixed time.
				updateCountdown();
				playPendingSound((int)elapsed);
				break;
			}
		}
	}

	public final void paint(Graphics g)
	{
		switch (phase)
		{
			case PHASE_PLAY:
			{
				// The engine reports milliseconds; the HUD takes whole seconds.
				paintAll(g, engine.getTimeLeft() / 1000);
				// Widescreen layouts put the pause icon bottom left; others put it bottom right.
				if (AppMidlet.widescreen)
				{
					g.drawImage(AppMidlet.imgPause, margin, AppMidlet.clipHeight - margin, Graphics.BOTTOM | Graphics.LEFT);
				}
				else
				{
					g.drawImage(AppMidlet.imgPause, AppMidlet.clipWidth - margin, AppMidlet.clipHeight - margin, Graphics.BOTTOM | Graphics.RIGHT);
				}
				break;
			}
			case PHASE_SCORE:
			{
				// Uses the end-of-level snapshot if one was taken, otherwise a flat fill.
				if (background != null)
				{
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.setColor(0x2668AB);
					g.fillRect(0, 0, AppMidlet.clipWidth, AppMidlet.clipHeight);
				}

				// The caption is picked by levelResult, with a default for any other value.
				String caption = Strings.texts[ 87 ];

				switch (levelResult)
				{
					case 1:
					{
						caption = Strings.texts[ 87 ];
						break;
					}
					case 2:
					{
						caption = Strings.texts[ 89 ];
						break;
					}
					case 3:
					{
						caption = Strings.texts[ 90 ];
						break;
					}
					case 4:
					{
						caption = Strings.texts[ 91 ];
						break;
					}
					case 5:
					{
						caption = Strings.texts[ 88 ];
						break;
					}
				}

				int scroll = 0;

				// Each record row holds {name String, score Integer}.
				Object [] [] records = currentRecords();
				if (records.length > 0)
				{
					// The first row starts farthest out, and each later row is rowStagger closer,
					// so rows arrive staggered. With 3 rows and rowStagger 24, the offsets are 48,
					// 24 and 0.
					scroll = rowStagger * (records.length - 1);
				}

				int inset;
				int barWd;
				int scoreLeft;
				int rowBackX;
				int barWidth;
				int boxLeft;
				// Bar and text positions for both layouts. For example, without widescreen, margin
				// 4 and width 240 give inset 4, scoreLeft 16, barWidth 114, boxLeft 122 and
				// rowBackX 118.
				if (AppMidlet.widescreen)
				{
					inset = 25;
					scoreLeft = 33;
					barWd = 25;
					barWidth = (AppMidlet.clipWidth / 2) - barWd - 12;
					boxLeft = (AppMidlet.clipWidth / 2) + 12;
					rowBackX = (AppMidlet.clipWidth / 2) - 12;
				}
				else
				{
					inset = margin;
					scoreLeft = inset * 4;
					barWd = 5;
					barWidth = (AppMidlet.clipWidth / 2) - inset - inset / 2;
					boxLeft = (AppMidlet.clipWidth / 2) + inset / 2;
					rowBackX = (AppMidlet.clipWidth / 2) - inset / 2;
				}

				// For example, rowBackX 118 and scroll 48 give x 166. At scrollOffset 512, slide
				// is 83; at 1024 it is 0.
				int x = rowBackX + scroll;
				// rows slide in from the sides while scrollOffset grows to 1024
				int slide = x * ((int)FACTOR_SCROLL - scrollOffset) / (int)FACTOR_SCROLL;
				int offset = (margin >> 1);
				// The table starts two font lines below the top and is then pushed down by half
				// the unused height, which centres it vertically.
				int y = AppMidlet.fontHeight(0) * 2 + margin;
				int rh = AppMidlet.fontHeight(0) + margin;
				int dh = AppMidlet.clipHeight - AppMidlet.menuBarHeight - rh * records.length - AppMidlet.fontHeight(0) * 2 - margin;

				y += (dh >> 1);

				// The caption sits just above the first row.
				AppMidlet.drawTextCentered(g, 0, caption, AppMidlet.clipWidth >> 1, y - margin, AppMidlet.clipWidth - (inset * 2), Graphics.BOTTOM | Graphics.HCENTER);

				for (int i = 0; i < records.length; i++, y += rh)
				{
					// The row offset shrinks as scroll drops by rowStagger per row. With slide 166
					// and scroll 48, 24 and 0, the rows start at 118, 142 and 166 pixels out.
					int ax = slide - scroll;
					// Once slide has fallen below this row's scroll, the row stays in place.
					if (ax < 0)
					{
						ax = 0;
					}
					String s1 = (String)records[i][0];
					String s2 = ((Integer)records[i][1]).toString();

					// The edited row uses orange bars and other rows use blue. The left bar holds
					// the name, the right bar the score.
					if (i == selectedRow)
					{
						OptionMenu.drawRoundedBar( g, inset - ax, y, barWidth, AppMidlet.fontHeight(0) + 1, 0xE97738, 0xAA5222, 0xF2B28E, 0xEC8D59, 176 );
						OptionMenu.drawRoundedBar( g, boxLeft + ax, y, (AppMidlet.clipWidth / 2) - inset - (inset >> 1), AppMidlet.fontHeight(0) + 1, 0xE97738, 0xAA5222, 0xF2B28E, 0xEC8D59, 176 );
					}
					else
					{
						OptionMenu.drawRoundedBar( g, inset - ax, y, barWidth, AppMidlet.fontHeight(0) + 1, 0x2279FF, 0x1154BB, 0x82B3FF, 0x478FFF, 176 );
						OptionMenu.drawRoundedBar( g, boxLeft + ax, y, (AppMidlet.clipWidth / 2) - inset - (inset >> 1), AppMidlet.fontHeight(0) + 1, 0x2279FF, 0x1154BB, 0x82B3FF, 0x478FFF, 176 );
					}

					AppMidlet.drawText(g, 0, s1, scoreLeft - ax, y + offset, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
					int stringLength = s1.length();
					int nameWidth = AppMidlet.textWidth(0, s1);

					if (i == selectedRow)
					{
						// The caret is hidden while a tap is pending or the name is full. Pushing
						// lastInputTime forward makes it reappear visible as soon as typing can
						// resume.
						if ( ( (lastKeyTime != -1) && ( (AppMidlet.now - lastKeyTime) <= TAP_TIMEOUT
						) ) || (stringLength >= AppMidlet.recordNameLength)
						)
						{
							lastInputTime = AppMidlet.now;
						}
						else
						{
							// The caret blinks in 400 ms halves. For example, 900 ms gives 2,
							// which is even, so the caret is drawn.
							int curSequence = (int)(AppMidlet.now - lastInputTime) / 400;

							if ( (curSequence % 2) == 0 )
							{
								// A two-pixel vertical caret placed just after the name.
								int cx = barWd - ax + nameWidth + 8;
								g.setColor(0xFFFFFF);
								g.drawLine(cx, y + offset, cx, y + AppMidlet.fontHeight(0));
								g.drawLine(cx + 1, y + offset, cx + 1, y + AppMidlet.fontHeight(0));
							}
						}
					}

					// The score is right-aligned and moves out to the right by the same offset the
					// name moves left.
					AppMidlet.drawText(g, 0, s2, AppMidlet.clipWidth - scoreLeft + ax, y + offset, 0xFFFFFF, Graphics.TOP | Graphics.RIGHT);

					scroll -= rowStagger;
				}

				// The clear icon appears only while a name can be edited.
				if (selectedRow >= 0)
				{
					if (AppMidlet.widescreen)
					{
						g.drawImage(AppMidlet.imgClear, margin, AppMidlet.clipHeight - margin, Graphics.BOTTOM | Graphics.LEFT);
					}
					else
					{
						g.drawImage(AppMidlet.imgClear, AppMidlet.clipWidth - margin, AppMidlet.clipHeight - margin, Graphics.BOTTOM | Graphics.RIGHT);
					}
				}

				if (AppMidlet.widescreen)
				{
					g.drawImage(AppMidlet.imgOk, margin, AppMidlet.clipHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
				}
				else
				{
					g.drawImage(AppMidlet.imgOk, AppMidlet.clipWidth >> 1, AppMidlet.clipHeight - margin, Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;
			}
			case PHASE_COUNTDOWN:
			{
				// Shows the draining time instead of the engine's time.
				paintAll(g, timeLeft);
				break;
			}
		}
	}

	/**
	 * Draws number with at least n digits, zero-padded, using digit images, and returns the drawn
	 * width. For example, 7 with n 2 draws "07", and 123 with n 2 draws "123".
	 */
	private int drawNumber(Graphics g, int x, int y, int number, int n)
	{
		int c = x;
		n--;
		if (n < 0)
		{
			n = 0;
		}

		// Widens the field while the number needs more digits, with n capped at DIGIT_COUNT.
		while ( (pow(10, n + 1) <= number) && (n < DIGIT_COUNT) )
		{
			n++;
		}

		for (int p = pow(10, n); p >= 1; p /= 10)
		{
			int d = number / p;
			// Digits outside 0 to 9, as produced by negative numbers, are skipped rather than
			// indexed.
			if ( (d >= 0) && (d < DIGIT_COUNT) )
			{
				g.drawImage(digitImages[d], x, y, Graphics.TOP | Graphics.LEFT);
				x += digitImages[d].getWidth();
			}
			number %= p;
		}
		return (x - c);
	}

	/**
	 * Same digit walk as drawNumber, but only sums widths. paintHud uses it to place the minutes
	 * before drawing them.
	 */
	private int measureNumber(int number, int n)
	{
		int w = 0;
		n--;
		if (n < 0)
		{
			n = 0;
		}

		while ( (pow(10, n + 1) <= number) && (n < DIGIT_COUNT) )
		{
			n++;
		}

		for (int p = pow(10, n); p >= 1; p /= 10)
		{
			int d = number / p;
			if ( (d >= 0) && (d < DIGIT_COUNT) )
			{
				w += digitImages[d].getWidth();
			}
			number %= p;
		}
		return (w);
	}

	/**
	 * Integer power by repeated multiplication. An n of 0 or less gives 1.
	 */
	private static int pow(int number, int n)
	{
		int result = 1;
		for (int i = n; i > 0; i--)
		{
			result *= number;
		}
		return (result);
	}

	/**
	 * Sets the keysHeld slot for key. Device key codes are tested before the character codes '0'
	 * to '9', so a code matching both takes the earlier slot.
	 */
	private void setKeyHeld(int key)
	{
		if (key == AppMidlet.keyUp)
		{
			keysHeld[2] = true;
		}
		else if (key == AppMidlet.keyDown)
		{
			keysHeld[3] = true;
		}
		else if (key == AppMidlet.keyLeft)
		{
			keysHeld[0] = true;
		}
		else if (key == AppMidlet.keyRight)
		{
			keysHeld[1] = true;
		}
		else if (key == AppMidlet.keySelect)
		{
			keysHeld[4] = true;
		}
		else if (key == '0')
		{
			keysHeld[5] = true;
		}
		else if (key == '1')
		{
			keysHeld[6] = true;
		}
		else if (key == '2')
		{
			keysHeld[7] = true;
		}
		else if (key == '3')
		{
			keysHeld[8] = true;
		}
		else if (key == '4')
		{
			keysHeld[9] = true;
		}
		else if (key == '5')
		{
			keysHeld[10] = true;
		}
		else if (key == '6')
		{
			keysHeld[11] = true;
		}
		else if (key == '7')
		{
			keysHeld[12] = true;
		}
		else if (key == '8')
		{
			keysHeld[13] = true;
		}
		else if (key == '9')
		{
			keysHeld[14] = true;
		}
	}

	/**
	 * Action 0 behaves exactly as if the goal had been reached.
	 */
	public final void onCheat(int action)
	{
		switch (action)
		{
			case 0:
			{
				onGoalReached();
				break;
			}
		}
	}

	/**
	 * key is the logical key used for held state and navigation, and code is the character used
	 * for letters. Keys are ignored during the countdown.
	 */
	public final void onKeyPressed(int key, int code)
	{
		switch (phase)
		{
			case PHASE_PLAY:
			{
				// The held slot is set even for the pause key. endPause clears every slot
				// afterwards.
				setKeyHeld(key);

				if ( (key == AppMidlet.keyRightSoft) || (key == AppMidlet.keyBack) )
				{
					pause();
					break;
				}
				break;
			}
			case PHASE_SCORE:
			{
				if (selectedRow >= 0)
				{
					// Local group for the new key. The field this.letterGroup keeps the group of
					// the pending tap.
					int letterGroup = -1;
					switch (code)
					{
						case '#':
						{
							letterGroup = 11;
							break;
						}
						case '*':
						{
							letterGroup = 10;
							break;
						}
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
						{
							letterGroup = code - '0';
							break;
						}
					}

					// Unmapped codes and the empty '*' and '#' groups make no edit.
					if ( (letterGroup != -1) && (letters[letterGroup].length > 0) )
					{
						String name = (String)(currentRecords())[selectedRow][0];
						StringBuffer newName = new StringBuffer(name);
						// The same key again within TAP_TIMEOUT cycles the last letter through its
						// group. For example, a group of three letters goes first, second, third,
						// first.
						if ( (lastKeyTime != -1)
							&& ( (AppMidlet.now - lastKeyTime) <= TAP_TIMEOUT ) && (lastKey == key) )
						{
							if ( (letters[this.letterGroup].length > 0) && (newName.length() > 0) )
							{
								letterIndex = (letterIndex + 1) % letters[this.letterGroup].length;
								newName.setCharAt(newName.length() - 1, letters[this.letterGroup][letterIndex]);
							}
						}
						else
						{
							// A new tap appends the group's first letter. If the name is already
							// recordNameLength long, it replaces the last letter instead.
							int l = newName.length();
							this.letterGroup = letterGroup;
							letterIndex = 0;
							if (l < AppMidlet.recordNameLength)
							{
								newName.append(letters[this.letterGroup][letterIndex]);
							}
							else
							{
								newName.setCharAt(newName.length() - 1, letters[this.letterGroup][letterIndex]);
							}
						}
						(currentRecords())[selectedRow][0] = newName.toString();
						lastKeyTime = AppMidlet.now;
					}

					// Left, right soft and clear each delete one letter and cancel any pending
					// tap. The caret timer restarts so the caret shows at once.
					if ( ( (key == AppMidlet.keyLeft
							)
						|| (key == AppMidlet.keyRightSoft
						)
						|| (key == AppMidlet.keyClear
						)
					)
					)
					{
						String name = (String)(currentRecords())[selectedRow][0];
						int l = name.length();
						if (l > 0)
						{
							name = name.substring(0, l - 1);
							(currentRecords())[selectedRow][0] = name;
						}
						lastKeyTime = -1;
						lastInputTime = AppMidlet.now;
					}

					lastKey = key;
				}

				// The select key confirms. Results 1 and 5 leave for worldMenu without saving.
				// Results 2 to 4 save records only when a row was being edited, then go to
				// clearedTarget.
				if (key == AppMidlet.keySelect)
				{
					switch (levelResult)
					{
						case 1:
						case 5:
						{
							// Both exits drop the engine and free the players before leaving.
							// isMenuScreen decides what startLevel is given.
							detachEngine();
							releasePlayers();
							AppMidlet.app.startLevel(isMenuScreen(worldMenu));
							AppMidlet.switchScreen(worldMenu);
							break;
						}
						case 2:
						case 3:
						case 4:
						{
							// Records are saved only when a new row was entered.
							if (selectedRow >= 0)
							{
								if (classicMode)
								{
									AppMidlet.app.saveClassicRecords(worldIndex);
								}
								else
								{
									AppMidlet.app.saveLevelRecords(worldIndex, levelIndex);
								}
							}
							detachEngine();
							releasePlayers();

							// Moves the world menu to its next entry in level mode, except for the
							// second-to-last level of a world that is still locked and the last
							// level of world 2.
							if ( !classicMode
								&& ( (levelIndex != (AppMidlet.levelSizes[worldIndex] - 1 - 1))
									|| AppMidlet.worldUnlocked[worldIndex] )
								&& ( (levelIndex != (AppMidlet.levelSizes[worldIndex] - 1))
									|| (worldIndex != 2)
								)
							)
							{
								((OptionMenu)AppMidlet.findScreen(worldMenu)).moveNext();
							}

							AppMidlet.app.startLevel(isMenuScreen(clearedTarget));
							AppMidlet.switchScreen(clearedTarget);
							break;
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Returns true only for screen ids below 1000.
	 */
	private static boolean isMenuScreen(int screenId)
	{
		if (screenId >= 1000)
		{
			return (false);
		}
		else if (screenId >= 2000)
		{
			return (false);
		}
		return (true);
	}

	/**
	 * Returns the table held by AppMidlet, so writes to its rows change the stored records.
	 */
	private Object [] [] currentRecords()
	{
		return ( (classicMode)
			? ( (AppMidlet.classicRecords)[worldIndex]
		)
		: ( (AppMidlet.levelRecords)[worldIndex] [levelIndex]
		)
		);
	}

	/**
	 * Clears the slot that setKeyHeld sets, in every phase.
	 */
	public final void onKeyReleased(int key)
	{
		if (key == AppMidlet.keyUp)
		{
			keysHeld[2] = false;
		}
		else if (key == AppMidlet.keyDown)
		{
			keysHeld[3] = false;
		}
		else if (key == AppMidlet.keyLeft)
		{
			keysHeld[0] = false;
		}
		else if (key == AppMidlet.keyRight)
		{
			keysHeld[1] = false;
		}
		else if (key == AppMidlet.keySelect)
		{
			keysHeld[4] = false;
		}
		else if (key == '0')
		{
			keysHeld[5] = false;
		}
		else if (key == '1')
		{
			keysHeld[6] = false;
		}
		else if (key == '2')
		{
			keysHeld[7] = false;
		}
		else if (key == '3')
		{
			keysHeld[8] = false;
		}
		else if (key == '4')
		{
			keysHeld[9] = false;
		}
		else if (key == '5')
		{
			keysHeld[10] = false;
		}
		else if (key == '6')
		{
			keysHeld[11] = false;
		}
		else if (key == '7')
		{
			keysHeld[12] = false;
		}
		else if (key == '8')
		{
			keysHeld[13] = false;
		}
		else if (key == '9')
		{
			keysHeld[14] = false;
		}
	}

	/**
	 * In play, this shows the pause menu over a dithered snapshot, if memory allows, and stops the
	 * engine clock. A second call while paused does nothing. In the score phase it only stops the
	 * music.
	 */
	public final void pause()
	{
		if (phase == PHASE_PLAY)
		{
			if (!paused)
			{
				Image background = null;
				if (AppMidlet.deviceMemory != 0)
				{
					background = Image.createImage(AppMidlet.clipWidth, AppMidlet.clipHeight);
					Graphics g = background.getGraphics();
					paintAll(g, engine.getTimeLeft() / 1000);
					AppMidlet.drawDither(g);
				}
				paused = true;
				// Wall-clock stamp, matched by endPause to add the pause length to pausedTotal.
				pauseStart = System.currentTimeMillis();
				suspendEngine();

				Vector soundChoices = new Vector();
				soundChoices.addElement(Strings.texts[ 33 ]);
				soundChoices.addElement(Strings.texts[ 34 ]);

				Vector vibrationChoices = new Vector();
				vibrationChoices.addElement(Strings.texts[ 33 ]);
				vibrationChoices.addElement(Strings.texts[ 34 ]);

				Vector tiltChoices = new Vector();
				tiltChoices.addElement(Strings.texts[ 33 ]);
				tiltChoices.addElement(Strings.texts[ 34 ]);

				Vector items = new Vector();

				// Each item is {command, label, type}. Choice items add a choice list and a
				// current index, where 0 means on. The command values are the cases handled in
				// onOptionSelected.
				items.addElement( new Object [] {
					new Integer(1),
					Strings.texts[ 92 ],
					new Integer(1)
				}
				);
				if (AppMidlet.deviceSound == 1)
				{
					items.addElement( new Object [] {
						new Integer(8),
						Strings.texts[ 97 ],
						new Integer(1),
						soundChoices,
						new Integer( (AppMidlet.effectsOn)
							? 0
						: 1
						)
					}
					);
				}
				if (AppMidlet.deviceVibration == 1)
				{
					items.addElement( new Object [] {
						new Integer(9),
						Strings.texts[ 98 ],
						new Integer(1),
						vibrationChoices,
						new Integer( (AppMidlet.vibrationOn)
							? 0
						: 1
						)
					}
					);
				}
				if (AppMidlet.deviceSensor == 1)
				{
					items.addElement( new Object [] {
						new Integer(10),
						Strings.texts[ 99 ],
						new Integer(1),
						tiltChoices,
						new Integer( (AppMidlet.tiltOn)
							? 0
						: 1
						)
					}
					);
				}
				items.addElement( new Object [] {
					new Integer(2),
					Strings.texts[ 93 ],
					new Integer(1)
				}
				);

				// Vector.copyInto fills the Object[][] that the menu expects.
				Object [] [] opts = new Object [items.size()] [];
				items.copyInto(opts);

				OptionMenu menu = new OptionMenu(0,
					this,
					background,
					null,
					null,
					null,
					null,
					AppMidlet.imgOk,
					AppMidlet.keySelect,
					AppMidlet.imgBack,
					1,
					AppMidlet.app.cmdOk,
					AppMidlet.app.cmdAlt,
					opts
					);

				// The menu becomes the scene first, then its alignment is set.
				AppMidlet.gameCanvas.setScene(menu);
				menu.setAlignMode(1);
			}
		}
		else if (phase == PHASE_SCORE)
		{
			AppMidlet.stopMusic();
		}
	}

	/**
	 * In play, this closes the pause and resets engine tilt. In the score phase it restarts the
	 * results music.
	 */
	public final void resume()
	{
		if (phase == PHASE_PLAY)
		{
			if (paused)
			{
				endPause();
				clearEngineTilt();
			}
		}
		else if (phase == PHASE_SCORE)
		{
			AppMidlet.app.playMusic(1);
		}
	}

	/**
	 * Clears every held key so no key stays marked held from before the pause. For example,
	 * pauseStart 5000 and a current time of 8000 add 3000 ms to pausedTotal.
	 */
	private void endPause()
	{
		for (int k = 0; k < 15; k++)
		{
			keysHeld[k] = false;
		}

		pausedTotal += (System.currentTimeMillis() - pauseStart);
		paused = false;
	}

	/**
	 * One loading step for a progress value from 0 to 100. Step 0 builds the engine, and every
	 * step prefetches sounds up to progress*36/100 before passing the step to the engine. For
	 * example, 50 loads up to index 17, and 100 loads all 36.
	 */
	public final void onStep(int progress)
	{
		switch (progress)
		{
			case 0:
			{
				paused = false;
				// Created here and nowhere else in this class, so load, paint and update all rely
				// on step 0 having run.
				engine = new Stage(levelIndex, worldIndex, classicMode);
				engine.callback = this;

				initFrames();
				initParticles();
				break;
			}
		}

		preparePlayers( (progress < 100)
			? ( (progress * SOUND_COUNT) / 100
		)
		: SOUND_COUNT
		);

		engine.loadStep(progress);
	}

	public final void vibrateDevice()
	{
		AppMidlet.vibrate();
	}

	/**
	 * Queues sound effects. Nothing is queued while effects are off. An earlier entry for the same
	 * sound is replaced. Each entry stores {sound, priority, elapsed}.
	 */
	public final void playSound(int sound, int priority)
	{
		if (!AppMidlet.effectsOn)
		{
			return;
		}

		// After a removal, the next element shifts into index i, so i is not advanced.
		int i = 0;
		while (i < soundQueue.size())
		{
			Object [] item = (Object [])soundQueue.elementAt(i);
			int inCommand = ((Integer)item[0]).intValue();
			if (inCommand == sound)
			{
				soundQueue.removeElementAt(i);
				continue;
			}
			i++;
		}

		// the queue is kept sorted by descending priority
		for (i = 0; i < soundQueue.size(); i++)
		{
			Object [] item = (Object [])soundQueue.elementAt(i);
			int inPriority = ((Integer)item[1]).intValue();
			if (priority > inPriority)
			{
				break;
			}
		}

		// New entries go after existing ones of equal priority. For example, with priorities 90
		// and 10 queued, a new 50 goes to index 1 and a new 10 to index 2.
		Object item[] = new Object [] {
			new Integer(sound), new Integer(priority), new Integer((int)elapsed)
		}
		;
		soundQueue.insertElementAt(item, i);
	}

	/**
	 * Starts at most one sound, and only when no player is playing. Entries are popped from the
	 * head, and stale or unloaded ones are discarded. A start that throws still consumes its
	 * entry.
	 */
	private void playPendingSound(int currentTime)
	{
		if (findPlayingPlayer() >= 0)
		{
			return;
		}

		while (soundQueue.size() > 0)
		{
			Object [] item = (Object [])soundQueue.elementAt(0);
			soundQueue.removeElementAt(0);
			int command = ((Integer)item[0]).intValue();
			int inTime = ((Integer)item[2]).intValue();
			// For example, an entry stamped at 2000 and checked at 4000 is 2000 ms old and is
			// dropped.
			int maxElapsed = currentTime - inTime;
			// sounds queued more than 1.5 seconds ago are dropped
			if ( (maxElapsed < 1500)
				&& (players[command] != null) )
			{
				try
				{
					players[command].start();
				}
				catch (MediaException e)
				{
				}
				break;
			}
		}
	}

	/**
	 * Index of the first player that is STARTED, or -1 if there is none.
	 */
	private static int findPlayingPlayer()
	{
		for (int i = 0; i < SOUND_COUNT; i++)
		{
			if ( (players[i] != null)
				&& (players[i].getState() == Player.STARTED) )
			{
				return (i);
			}
		}
		return ( -1);
	}

	/**
	 * True while the player for this sound is playing.
	 */
	public final boolean isSoundPlaying(int sound)
	{
		// A sound without a player counts as not playing.
		return ( (players[sound] == null)
			? (false)
		: (players[sound].getState() == Player.STARTED)
		);
	}

	/**
	 * Empties the queue and closes each player according to its state, then nulls the slot. If a
	 * call throws, that slot keeps its player and the loop continues. Resetting loadIndex makes
	 * the next loading start from sound 0.
	 */
	private void releasePlayers()
	{
		soundQueue.removeAllElements();
		for (int i = 0; i < SOUND_COUNT; i++)
		{
			try
			{
				if (players[i] != null)
				{
					switch (players[i].getState())
					{
						case Player.CLOSED:
						{
							players[i] = null;
							break;
						}
						case Player.UNREALIZED:
						{
							players[i].close();
							players[i] = null;
							break;
						}
						case Player.REALIZED:
						{
							players[i].close();
							players[i] = null;
							break;
						}
						case Player.PREFETCHED:
						{
							players[i].deallocate();
							players[i].close();
							players[i] = null;
							break;
						}
						case Player.STARTED:
						{
							players[i].stop();
							players[i].deallocate();
							players[i].close();
							players[i] = null;
							break;
						}
					}
				}
			}
			catch (MediaException e)
			{
			}
		}
		loadedCount = 0;
		loadIndex = 0;
	}

	/**
	 * Creates and prefetches MIDI players from loadIndex up to maxCommand, replacing any existing
	 * player in each slot. Any exception leaves that slot null. For example, loadIndex 18 and
	 * maxCommand 36 prepare sounds 18 to 35.
	 */
	private void preparePlayers(int maxCommand)
	{
		String contentType = "audio/midi";
		String extension = ".mid";
		loadedCount = 0;
		int i = loadIndex;
		for ( ; (i < maxCommand) && (i < SOUND_COUNT); i++)
		{
			playerLoaded[i] = 0;
			try
			{
				if (players[i] != null)
				{
					switch (players[i].getState())
					{
						case Player.CLOSED:
						{
							players[i] = null;
							break;
						}
						case Player.UNREALIZED:
						{
							players[i].close();
							players[i] = null;
							break;
						}
						case Player.REALIZED:
						{
							players[i].close();
							players[i] = null;
							break;
						}
						case Player.PREFETCHED:
						{
							players[i].deallocate();
							players[i].close();
							players[i] = null;
							break;
						}
						case Player.STARTED:
						{
							players[i].stop();
							players[i].deallocate();
							players[i].close();
							players[i] = null;
							break;
						}
					}
				}

				String file = soundPaths[i] + extension;
				InputStream input = getClass().getResourceAsStream(file);

				players[i] = Manager.createPlayer(input, contentType);

				players[i].prefetch();
				loadedCount++;
				// Skips the null assignment that follows, which is reached only after an
				// exception.
				continue;
			}
			catch (MediaException ex)
			{
			}
			catch (Exception ex)
			{
			}
			players[i] = null;
		}
		// The next call resumes from here.
		loadIndex = Math.min(maxCommand, SOUND_COUNT);
	}

	/**
	 * Handles pause-menu commands. For choice items, param 0 means on.
	 */
	public final void onOptionSelected(int command, int param)
	{
		switch (command)
		{
			case 1:
			{
				AppMidlet.gameCanvas.setScene(this);
				resume();
				break;
			}
			case 2:
			{
				// Leaving the level: the pause is closed, the engine disposed and dropped, the
				// players freed, and screen 3 shown.
				endPause();
				stopEngine();
				detachEngine();

				releasePlayers();

				AppMidlet.app.startLevel(true);
				AppMidlet.switchScreen(3);
				break;
			}
			case 3:
			{
				endPause();
				stopEngine();
				// restartLevel starts the engine again after it was disposed, and resetTimers
				// restarts the clock.
				restartLevel();
				AppMidlet.gameCanvas.setScene(this);
				resetTimers();
				break;
			}
			case 4:
			{
				AppMidlet.switchScreen(id);
				break;
			}
			case 5:
			case 6:
			case 7:
			{
				detachEngine();
				releasePlayers();

				AppMidlet.resumeWorld = worldIndex;
				AppMidlet.resumeLevel = levelIndex;
				AppMidlet.gameMode = ( classicMode
					? 1
					: 2
				);
				AppMidlet.app.refreshModeItem();
				AppMidlet.saveGameState();

				AppMidlet.app.startLevel(true);
				// Commands 5, 6 and 7 open screens 16, 17 and 18, after storing this level as the
				// resumable run.
				AppMidlet.switchScreen(16 + (command - 5));
				break;
			}
			case 8:
			{
				// Unlike commands 9 and 10, this does not call saveGameState.
				AppMidlet.effectsOn = (param == 0);
				AppMidlet.soundOn = AppMidlet.effectsOn;
				AppMidlet.app.refreshSoundItem();
				break;
			}
			case 9:
			{
				AppMidlet.vibrationOn = (param == 0);
				AppMidlet.app.refreshVibrationItem();
				AppMidlet.saveGameState();
				break;
			}
			case 10:
			{
				AppMidlet.tiltOn = (param == 0);
				AppMidlet.app.refreshTiltItem();
				AppMidlet.saveGameState();

				// The tilt timer is created or released to match the new setting.
				if (AppMidlet.tiltOn)
				{
					engine.createTimer();
				}
				else
				{
					engine.pause();
					engine.releaseTimer();
				}
				break;
			}
		}
	}

	/**
	 * Returns to play with cleared keys and clocks, then starts the engine. Classic mode carries
	 * the score and time from the previous level; level mode starts at 0.
	 */
	private void restartLevel()
	{
		for (int k = 0; k < 15; k++)
		{
			keysHeld[k] = false;
		}

		pausedTotal = 0;
		elapsed = 0;
		maxSeconds = 0;
		phase = PHASE_PLAY;
		background = null;
		engine.begin(AppMidlet.tiltOn);
		if (classicMode)
		{
			score = AppMidlet.carriedScore;
			engine.player.addEnergy(AppMidlet.carriedTime, false);
		}
		else
		{
			score = 0;
		}

		paused = false;
	}

	/**
	 * Results 2 to 4 are completions that update progress and records. Other results clear the saved
	 * run.
	 */
	private void endLevel(int levelResult)
	{
		this.levelResult = levelResult;

		// Sounds stop before the results are shown.
		releasePlayers();

		background = null;
		// Snapshot of the final frame with timeLeft on the HUD, dithered for the results
		// background.
		if (AppMidlet.deviceMemory != 0)
		{
			background = Image.createImage(AppMidlet.clipWidth, AppMidlet.clipHeight);
			Graphics g = background.getGraphics();
			paintAll(g, timeLeft);
			AppMidlet.drawDither(g);
		}

		// No row is editable and no tap is pending until a record row is assigned.
		selectedRow = -1;
		lastKeyTime = -1L;
		letterIndex = -1;
		letterGroup = 0;
		lastKey = -1;

		boolean stayInResultsMenu = false;

		// Results other than 2, 3 and 4 clear the carried score, time and game mode. In classic
		// mode the table is then shown without an editable row.
		if ( (levelResult != 4)
			&& (levelResult != 2) && (levelResult != 3))
		{
			AppMidlet.gameMode = 0;
			AppMidlet.carriedScore = 0;
			AppMidlet.carriedTime = 0;
			AppMidlet.app.refreshModeItem();
			AppMidlet.saveGameState();

			if (classicMode)
			{
				stayInResultsMenu = true;
			}
		}
		else
		{
			advanceSavedPosition();
			AppMidlet.gameMode = 0;
			// Points earned in this level. For example, a carried score of 1200 and a score of
			// 1750 give 550.
			AppMidlet.levelPoints = score - AppMidlet.carriedScore;
			AppMidlet.carriedScore = score;
			AppMidlet.carriedTime = engine.getTimeLeft() / 1000;
			AppMidlet.app.refreshModeItem();
			AppMidlet.saveGameState();

			// A record is added in level mode, or in classic mode only on the last level of a
			// world. The returned index becomes the row the name editor writes into.
			if ( ( classicMode
					&& (levelIndex == (AppMidlet.levelSizes[worldIndex] - 1))
				)
				|| !classicMode
			)
			{
				selectedRow = (classicMode
						? AppMidlet.app.recordScoreForWorld("", score, worldIndex)
					: AppMidlet.app.recordScore("", score, worldIndex, levelIndex)
				);

				stayInResultsMenu = true;
			}

			// Classic mode unlocks the world from level index 4 onward.
			if ( (levelIndex >= 4) && classicMode && !AppMidlet.worldUnlocked[worldIndex])
			{
				AppMidlet.unlockWorld(worldIndex);
			}
		}

		// Level mode always shows the table.
		if (!classicMode)
		{
			stayInResultsMenu = true;
		}

		if (stayInResultsMenu)
		{
			AppMidlet.app.playMusic(1);
			phase = PHASE_SCORE;
			startTime = AppMidlet.now;
			lastInputTime = AppMidlet.now;
			// Devices with deviceSpeed above 0 animate the slide; others show the rows in place at
			// once.
			if (AppMidlet.deviceSpeed > 0)
			{
				scrollMode = 0;
				scrollOffset = 0;
			}
			else
			{
				scrollMode = 1;
				scrollOffset = (int)FACTOR_SCROLL;
			}
			return;
		}

		// Only a classic completion that shows no table reaches this point.
		detachEngine();
		AppMidlet.switchScreen(clearedTarget);
	}

	/**
	 * When advanceCursor succeeds, the saved position becomes next, but only if
	 * isBeforeCursor(next, savedPosition) holds. When it fails and next is the last level,
	 * gameCompleted is set and saved once. Returns true only when something was stored.
	 */
	private boolean advanceSavedPosition()
	{
		int[] next = new int [2];
		int[] position = new int [2];
		int[] savedPosition = new int [2];
		position[0] = worldIndex;
		position[1] = levelIndex;
		savedPosition[0] = AppMidlet.savedWorld;
		savedPosition[1] = AppMidlet.savedLevel;

		boolean advanced = AppMidlet.advanceCursor(position, next);
		if (advanced)
		{
			if (!AppMidlet.isBeforeCursor(next, savedPosition))
			{
				return (false);
			}

			AppMidlet.app.setSavedPosition(next[0], next[1]);
			AppMidlet.app.refreshLevelItems();
		}
		else if (AppMidlet.isLastLevel(next[0], next[1]))
		{
			if (AppMidlet.gameCompleted)
			{
				return (false);
			}

			AppMidlet.gameCompleted = true;
			AppMidlet.saveGameState();
		}
		else
		{
			return (false);
		}
		return (true);
	}

	private void updateEngine(long time, long previousTime)
	{
		// The engine reads keysHeld directly and gets the previous and current play times.
		engine.update(keysHeld, previousTime, time);
	}

	/**
	 * Draws the world, then the particles, then the HUD on top. It is used both for live frames
	 * and for snapshots.
	 */
	private void paintAll(Graphics g, int seconds)
	{
		engine.render(g, elapsed);
		drawParticles(g, elapsed);
		paintHud(g, seconds);
	}

	private void paintHud(Graphics g, int seconds)
	{
		// For example, 125 seconds becomes 2 minutes and 5 seconds.
		int minutes = seconds / 60;
		seconds %= 60;

		if ( (digitImages != null) && (digitImages[DIGIT_TIMER_0] != null) )
		{
			int width = measureNumber(minutes, 1);
			// x is where the separator goes: left of the seconds field and margin, and also left
			// of the minutes width.
			int x = AppMidlet.clipWidth - width - timerWidth - margin;
			int y = margin;
			drawNumber(g, x - width, y, minutes, 1);
			g.drawImage(digitImages[DIGIT_TIMER_DELIM], x, y, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, x + digitImages[DIGIT_TIMER_DELIM].getWidth(), y, seconds, TIMER_DIGITS);
			drawNumber(g, margin, y, score, SCORE_DIGITS);
		}

		// Text fallback when digit images are missing. For example, score 42 and 125 seconds show
		// "00042" and "02:05".
		if ( (digitImages == null) || (digitImages[DIGIT_TIMER_0] == null) )
		{
			String str1 = "" + score;
			if (score < 10)
			{
				str1 = "0000" + str1;
			}
			else if (score < 100)
			{
				str1 = "000" + str1;
			}
			else if (score < 1000)
			{
				str1 = "00" + str1;
			}
			else if (score < 10000)
			{
				str1 = "0" + str1;
			}
			String str2 = "" + minutes;
			String str3 = "" + seconds;

			if (minutes < 10)
			{
				str2 = "0" + str2;
			}
			if (seconds < 10)
			{
				str3 = "0" + str3;
			}

			g.setFont(AppMidlet.fonts[0]);
			g.setColor(0xFFFFFF);
			g.drawString(str1, margin, margin, Graphics.TOP | Graphics.LEFT);
			g.drawString(str2 + ":" + str3, AppMidlet.clipWidth - margin, margin, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Arms the clock so the next play update sets startStamp. This also leaves any pause state.
	 */
	private void resetTimers()
	{
		pausedTotal = 0;
		startStamp = -1;
		paused = false;
		phase = PHASE_PLAY;
	}

	private void stopEngine()
	{
		engine.dispose();
	}

	private void suspendEngine()
	{
		engine.pause();
	}

	private void clearEngineTilt()
	{
		engine.resetTilt();
	}

	private void detachEngine()
	{
		// After this, engine calls need a new onStep(0).
		engine = null;
	}

	/**
	 * Keeps the score between 0 and 99999. For example, 99950 plus 100 gives 99999.
	 */
	public final void addScore(int points)
	{
		this.score += points;
		if (this.score < SCORE_MIN)
		{
			this.score = SCORE_MIN;
		}
		if (this.score > SCORE_MAX)
		{
			this.score = SCORE_MAX;
		}
	}

	/**
	 * levelResult is 2 for a normal level, 3 for the last level of a world and 4 for the last level
	 * of the last world. The countdown runs only when records will be shown.
	 */
	public final void onGoalReached()
	{
		levelResult = ( (levelIndex == (AppMidlet.levelSizes[worldIndex] - 1))
			? ( (worldIndex == AppMidlet.levelSizes.length - 1)
				? 4
				: 3
			)
			: 2
		);

		// A classic level that is not the last in its world ends at once, without draining time
		// into the score.
		if ( ( classicMode
				&& (levelIndex == (AppMidlet.levelSizes[worldIndex] - 1))
			)
			|| !classicMode
		)
		{
			enterFinish(levelResult);
		}
		else
		{
			endLevel(levelResult);
		}
	}

	public final void onTimeUp(int result)
	{
		// Captured for the end-of-level snapshot.
		timeLeft = engine.getTimeLeft() / 1000;
		endLevel(result);
	}

	public final Command getLeftCommand()
	{
		return ( AppMidlet.app.cmdHelp );
	}

	/**
	 * Starts draining the remaining seconds into the score, so the drain finishes in about
	 * DECAY_DURATION.
	 */
	private void enterFinish(int levelResult)
	{
		this.levelResult = levelResult;
		phase = PHASE_COUNTDOWN;
		timeLeft = engine.getTimeLeft() / 1000;
		decayRate = (timeLeft * 1000) / ((int)DECAY_DURATION);
		finishTime = AppMidlet.now;
	}

	/**
	 * Each frame drains at least one unit and adds points for it. The tick sound is requeued at
	 * priority 10 whenever it is not playing, and sound 31 is queued at priority 90 on reaching
	 * zero. Afterwards the level ends once WAIT_DURATION has passed, or once half of
	 * DECAY_DURATION has passed and the tick sound has stopped.
	 */
	private void updateCountdown()
	{
		if (timeLeft > 0)
		{
			int deltaTime = (int)(elapsed - previousElapsed);
			// For example, decayRate 45 over a 40 ms interval gives 1. Any result below 1 is
			// raised to 1 so the drain always ends.
			int delta = (decayRate * deltaTime) / 1000;
			if (delta <= 0)
			{
				delta = 1;
			}
			// Stops exactly at zero.
			if ( (timeLeft - delta) < 0 )
			{
				delta = timeLeft;
			}

			timeLeft -= delta;
			// Each drained unit adds Stage.getBlockSize() points, still clamped by addScore.
			addScore(delta * Stage.getBlockSize());

			if (timeLeft == 0)
			{
				playSound(31, 90);
			}
			else if (isSoundPlaying(30))
			{
				return;
			}
			else
			{
				playSound(30, 10);
			}
		}
		else if ( ( (AppMidlet.now - finishTime) > WAIT_DURATION )
				|| ( ( (AppMidlet.now - finishTime) > (DECAY_DURATION / 2) )
					&& !isSoundPlaying(30)
				)
		)
		{
			endLevel(levelResult);
		}
	}

	/**
	 * PARTICLE_TOTAL slots of five values each, all marked free.
	 */
	private void initParticles()
	{
		effects = new long [PARTICLE_TOTAL] [5];
		clearParticles();
	}

	private void clearParticles()
	{
		for (int i = 0; i < PARTICLE_TOTAL; i++)
		{
			effects[i] [PARTICLE_TIME] = -1L;
		}
	}

	private void initFrames()
	{
		frames = new Image [FRAME_COUNT] [];
	}

	private void releaseFrames()
	{
		frames = null;
	}

	/**
	 * Frees slots older than their duration, then draws each active slot's frame in proportion to
	 * its age. For example, 250 ms into a 400 ms effect with 3 frames shows frame 1.
	 */
	private void drawParticles(Graphics g, long time)
	{
		for (int i = 0; i < PARTICLE_TOTAL; i++)
		{
			if ( (effects[i] [PARTICLE_TIME] != -1) && ( (time - effects[i] [PARTICLE_TIME]) > effects[i][PARTICLE_DURATION]))
			{
				effects[i] [PARTICLE_TIME] = -1L;
			}
			if (effects[i] [PARTICLE_TIME] != -1)
			{
				int frame = (int)( ( (time - effects[i] [PARTICLE_TIME]) * frames[(int)effects[i][PARTICLE_FRAME_SET]].length) / effects[i][PARTICLE_DURATION] );
				if (frame < 0)
				{
					frame = 0;
				}
				if (frame >= frames[(int)effects[i][PARTICLE_FRAME_SET]].length)
				{
					frame = frames[(int)effects[i][PARTICLE_FRAME_SET]].length - 1;
				}
				g.drawImage(frames[(int) (effects[i] [PARTICLE_FRAME_SET])] [frame], (int) (effects[i] [PARTICLE_X]), (int) (effects[i] [PARTICLE_Y]), Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Bit k of bits sets keys[k], for k from 0 to 14. For example, bits 0x11 sets slots 0 and 4
	 * and clears the rest.
	 */
	public static void unpackKeys(boolean [] keys, int bits)
	{
		for (int i = 1, k = 0; k < 15; i <<= 1, k++)
		{
			keys[k] = ( (bits & i) != 0 );
		}
	}
}
