import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements MIDlet part of e-book viewer application.
 * Paints book pages, handles commands and user input.
 */
public class TBookMIDlet extends MIDlet implements
				CommandListener, Runnable {

	/** Form kind: no extra commands are added */
	private static final int FORM_PLAIN = 0;

	/** Form kind: "Apply" and "Cancel" commands are added */
	private static final int FORM_SETUP = 100;

	/** Form kind: only "Ok" command is added */
	private static final int FORM_INFO = 101;

	/** Application state: black screen before start */
	private static final int STATE_BLACK = 0;

	/** Application state: white blank screen */
	private static final int STATE_BLANK = 1;

	/** Application state: splash screen */
	private static final int STATE_SPLASH = 2;

	/** Application state: book is shown */
	private static final int APP_RUN = 3;

	/** Finalize application execution cycle */
	private static final int APP_FINISH = 100;

	/** Application event code: do nothing */
	private static final int EVENT_NONE = 0;

	/** Application event code: show page at the given position */
	private static final int EVENT_SHOW = 1;

	/** Application event code: turn to next book page */
	private static final int EVENT_NEXT = 2;

	/** Application event code: turn to previous book page */
	private static final int EVENT_PREV = 3;

	/** Application event code: find text in a book */
	private static final int EVENT_SEARCH = 4;

	/** Application event code: show the current page again */
	private static final int EVENT_MAIN = 5;

	/** Application event code: repaint the current page into the buffer */
	private static final int EVENT_REPAINT = 6;

	/** Application event code: initialize the book */
	private static final int EVENT_INIT = 7;

	/** Internal key code used to open the main menu */
	private static final int KEY_MENU = 8;

	/** Labels of contents levels */
	private static final String[] SECTION_LABELS =
		{"Introduction", "Chapter", "  Section"};

	/** Help texts as pairs: key, action */
	private static final String[] HELP_TEXTS = {
		"Dial, Left softkey, Fire: ", "Open main menu",
		"Key 1: ", "Setup autoscrolling options",
		"Key 2: ", "Setup display options",
		"Key 3: ", "Setup backlight options",
		"Key 4: ", "Open navigator menu",
		"Key 5: ", "Save bookmark",
		"Key 6: ", "Open saved bookmarks",
		"Key 7: ", "Change font",
		"Key 8: ", "Find text",
		"Key 9: ", "Search again",
		"Key 0: ", "Date and Time",
		"Keys *, Up, Left: ", "Go to previous page",
		"Keys #, Down, Right  ", "Go to next page"
	};

	/** Main menu items */
	private static final String[] MENU_ITEMS = {
		"5: Save BookMark", "6: Load BookMark", "4: Navigator", "8: Find text",
		"2: Display options", "3: BackLight options", "1: Autoscroll options",
		"0: Date and Time", "Book info", "Help", "About", "Exit"
	};

	/**
	 * Debug information collected during application initialization.
	 */
	private static String errorLog = "";

	/** Number of saved bookmarks */
	private final int bookmarkCount = 5;

	/** Canvas provider, device specific */
	private TBookCanvasInit canvasInit;

	/** Canvas to show book pages */
	private Canvas canvas;

	private Display display;

	/** Back color components */
	private int backColorR;
	private int backColorG;
	private int backColorB;

	/** Font color components */
	private int fontColorR;
	private int fontColorG;
	private int fontColorB;

	/** Backlight control is available (Nokia DeviceControl class found) */
	private boolean hasBacklightControl;

	/** J2ME profile version: MIDP 2 or older */
	private boolean midp2;

	/** Indexes of book blocks which are currently cached */
	private int[] cachedBlocks;

	/** The type of selected font for text rendering */
	private int fontType;

	/** Count of integers read from glyph files */
	private int fontCounter;

	/** Current glyph data file index */
	private int fontFileIndex;

	/**
	 * Glyph tables, selected by the low four bits of a character code.
	 * Each entry has the format:
	 * <code>code, width, column1, column2, ...</code>
	 */
	private int[][] glyphTable;

	/** Indicates that a system font is used instead of glyph tables */
	private boolean useSystemFont;

	/** System font for text rendering */
	private Font systemFont;

	/** Font type table: face, style, size for each type 1..12 */
	private int[] fontSpecs;

	/** Stream used to read config and font resources */
	private DataInputStream dataStream;

	/** Cached blocks of book text, 4096 chars per block */
	private char[][] blockCache;

	/**
	 * Contents entries.
	 * Bits 0-3: section level plus one, bits 8-31: position in book.
	 */
	private int[] contentsOffsets;

	/** Book size in characters */
	private int bookSize;

	/**
	 * Data storage, record layout:
	 * 1  - openCount + 1
	 * 2  - bookmarkPosition1
	 * 3  - bookmarkName1
	 * ....
	 * 10 - bookmarkPosition5
	 * 11 - bookmarkName5
	 * 12 - backlightMode
	 * 13 - backlightLevel
	 * 14 - rotate
	 * 15 - wordWrap
	 * 16 - lineSpacing
	 * 17 - charSpacing
	 * 18 - backColorR
	 * 19 - backColorG
	 * 20 - backColorB
	 * 21 - fontColorR
	 * 22 - fontColorG
	 * 23 - fontColorB
	 * 24 - autoScroll
	 * 25 - autoScrollDelay
	 * 26 - openCount
	 * 27 - readingSecondsBefore
	 * 28 - searchText
	 * 29 - fontType
	 * 30 - password
	 */
	private RecordStore recordStore;

	/** Positions of saved bookmarks */
	private int[] bookmarkPositions;

	/** Names of saved bookmarks */
	private String[] bookmarkNames;

	/** Line spacing index: 0 for -1, 1 for 0, 2 for +1 */
	private int lineSpacing;

	/** Extra space between characters */
	private int charSpacing;

	/** Break lines on word boundaries */
	private boolean wordWrap;

	/** Show text rotated by 90 degrees */
	private boolean rotate;

	/** Reading time in seconds from previous sessions */
	private int readingSecondsBefore;

	/** System time when the book was opened in this session */
	private long sessionStart;

	/** Number of characters on the shown page */
	private int pageLength;

	/** 1 if the entered password should be saved */
	private int savePasswordMode;

	/** Hash to check the password against */
	private int passwordHash;

	/** Current password, also used to decode the book text */
	private int password;

	/** Set when any key was pressed */
	private boolean anyKeyPressed;

	/** Current application state */
	private int appState;

	/** Application state painted last */
	private int lastPaintedState;

	/** Last system time when user pressed a key or a command */
	private long lastActivityTime;

	/** Backlight mode: 0 off, 1 on, 2..5 on for 10..40 seconds */
	private int backlightMode;

	/** Backlight brightness */
	private int backlightLevel;

	/** System time when the main menu was opened */
	private long menuOpenTime;

	/** System time when the last page was shown */
	private long lastAutoScrollTime;

	/** Indicates that the page buffer waits to be drawn on canvas */
	private boolean bufferPending;

	/** Small image used as a bullet in forms */
	private Image pointImage;

	/** Canvas size */
	private int clipWidth;
	private int clipHeight;

	/** Height of a text line */
	private int lineHeight;

	/** Main menu */
	private List menuList;

	/** Temporary form */
	private Form tempForm;

	/** Current line has right-to-left characters */
	private boolean rightToLeft;

	/** The event taken by the worker thread and its argument */
	private int takenEvent;
	private int takenArg;

	/** Posted event and its argument */
	private int eventCode;
	private int eventArg;

	/** Current book position */
	private int position;

	/** Position and length of the prepared next page */
	private int targetPosition;
	private int targetLength;

	/** Autoscrolling parameters */
	private boolean autoScroll;
	private int autoScrollDelay;

	/** Times application was opened */
	private int openCount;

	/** Texts read from config */
	private String bookTitle;
	private String fontDetails;
	private String makerDetails;
	private String version = "4.7";

	/** Form controls */
	private Gauge gauges[];
	private ChoiceGroup choiceGroups[];
	private TextField textFields[];

	/** Forms */
	private Form autoscrollForm;
	private Form displayForm;
	private Form bookmarksForm;
	private Form navigatorForm;
	private Form backlightForm;
	private Form passwordForm;
	private Form searchForm;

	/** Progress form shows while search is running */
	private Form searchProgressForm;

	/** List of book contents */
	private List contentsList;

	/** Search parameters */
	private String searchText;
	private boolean searchFromStart;
	private boolean searchMatchCase;
	private boolean searchCancelled;

	/** Commands */
	private Command okCmd;
	private Command exitCmd;
	private Command gotoCmd;
	private Command cancelCmd;
	private Command selectCmd;
	private Command applyCmd;
	private Command menuCmd;

	/** Page buffer image */
	private Image pageBuffer;

	/** Book page is shown and accepts keys */
	private boolean displayActive;

	/** Splash screen image */
	private Image splashImage;

	/** Encoded texts for the splash screen */
	private short[] titleCodes;
	private short[] footerCodes;

	/** Paint statistics */
	private int maxPaintMillis;
	private int maxLetters;

	/** Worker thread */
	private Thread worker;

	/** Decode a string from an array of codes, each code xored with its index */
	private String decode(short[] codes) {
		char[] codeChars = new char[codes.length];
		for (int i = 0; i < codes.length; i++) {
			// Code i is xored with index i, and the same xor turns text into codes.
			codeChars[i] = (char) ((codes[i] ^ i) & 0xffff);
		}
		return new String(codeChars);
	}

	/** Sleep for some milliseconds */
	private void sleepMs(int time) {
		try {
			Thread.sleep(time);
		}
		catch (Exception ex) {
		}
	}

	public void startApp() {
	}

	/** Save the reading state on application exit */
	public void destroyApp(boolean unconditional) {
		try {
			// State is saved only once, since APP_FINISH also ends the worker loop.
			if (appState == APP_RUN) {
				appState = APP_FINISH;
				// A silent bookmark at the current position becomes bookmark 0, which the next
				// start opens. At position 0 none is added.
				if (position > 0)
					addBookmark(true);
				saveState();
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Draw one character, with the system font or with glyph tables.
	 * Returns the width of the character.
	 */
	private int drawChar(
					Graphics g, // target graphics
					int x, int y, // pixel coordinate
					char ch
	) {
		// Codes below 32, including newline and the picture markers 1 and 2, take no space.
		if (ch < 32)
			return 0;
		if (useSystemFont) {
			g.setFont(systemFont);
			g.drawChar(ch,
							x, y,
							Graphics.LEFT | Graphics.TOP
			);
			return systemFont.charWidth(ch);
		}
		else {
			int i;

			/** Glyph width, i.e. number of columns */
			int width = 0;

			/** Glyph table index */
			int table = ch & 0xf;

			/** Index in the glyph table */
			int index = 0;
			// Each table is a run of entries: code, width, then width column masks. The step skips
			// width + 1 ints from the width field to the next code. Example table {65, 2, m1, m2,
			// 66, 1, m3}: index checks code 65 at 0, then moves to 1 + 2 + 1 = 4 and checks code 66
			// there.
			for (; index < glyphTable[table].length - 1;
							index += glyphTable[table][index] + 1) {
				index++;
				if (glyphTable[table][index - 1] == ch) {
					width = glyphTable[table][index];
					break;
				}
			}
			// A code missing from its table gives width 0 and draws nothing. glyphWidth returns
			// the same 0, so measuring and drawing agree.
			if (width > 0) {
				index++;
				if (!rotate) {
					for (i = 0; i < width; i++, index++) {
						// Bit j of a column mask is pixel row j from the top, and each run of set
						// bits is filled with one rectangle. Example: mask 0b0110 draws one 1x2
						// rectangle at rows 1-2. An int holds at most 32 rows.
						int mask = glyphTable[table][index];
						int run = 0;
						int j = 0;
						for (; j < lineHeight; j++) {
							if ((mask & 1) != 0) {
								run++;
							}
							else if (run != 0) {
								g.fillRect(x + i, y + j - run, 1, run);
								run = 0;
							}
							mask >>= 1;
						}
						if (run != 0) {
							g.fillRect(x + i, y + j - run, 1, run);
						}
					}
				}
				else {
					// Rotated glyphs turn a quarter: font columns go down the screen from y, and
					// font rows go left from x.
					for (i = 0; i < width; i++, index++) {
						int mask = glyphTable[table][index];

						/** Length of the current run of set pixels */
						int run = 0;

						/** Current font row index */
						int row = 0;
						for (; row < lineHeight; row++) {
							if ((mask & 1) != 0) {
								run++;
							}
							else if (run != 0) {
								g.fillRect(x - row, y + i, run, 1);
								run = 0;
							}
							mask >>= 1;
						}
						if (run != 0) {
							g.fillRect(x - row, y + i, run, 1);
						}
					}
				}
			}
			return width;
		}
	}

	/** Fill the whole canvas with a color */
	private void fillCanvas(Graphics graphics, int color) {
		// This also records the canvas size used by the paging code.
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		graphics.setColor(color);
		graphics.fillRect(0, 0, clipWidth, clipHeight);
	}

	/**
	 * Paint an embedded picture.
	 * The picture reference is the character next to the marker
	 * in the reading direction.
	 * Returns the number of lines covered by the picture.
	 */
	private int drawPicture(Graphics g, int x, int y, int step,
					boolean forward, int offset) {
		Image image = null;
		char ch;
		if (forward) {
			ch = readCharAt(offset + 1);
		}
		else {
			ch = readCharAt(offset - 1);
		}
		try {
			/** Number of lines covered by the image */
			int fillLines = 0;

			/** Image file extension */
			String ext = "";

			/** Bits 12-15: file type */
			switch ((ch >> 12) & 0xf) {
			case 1:
				ext = ".jpg";
				break;
			case 2:
				ext = ".png";
				break;
			case 3:
				ext = ".gif";
				break;
			case 4:
				ext = ".bmp";
				break;
			}

			/** Bits 0-11: file index */
			image = Image.createImage("/pic" + (ch & 0xfff) + ext);
			if (image == null) {
				image = Image.createImage(step, step);
			}
			if (!rotate) {
				int imageW = image.getWidth();
				int centerW = 1;
				// Images narrower than the canvas are centred; wider ones start at x 1.
				if (imageW < clipWidth) {
					centerW = (clipWidth - imageW) >> 1;
				}
				int imageH = image.getHeight();
				// Lines covered are rounded up, and the image is centred in them. Example: height
				// 30 with a step of 13 covers 3 lines, with margin = (39 - 30) / 2 = 4 px.
				fillLines = imageH / step;
				if (imageH % step > 0) {
					fillLines++;
				}
				int margin = (fillLines * step - imageH) >> 1;
				if (forward) {
					if (y + imageH < clipHeight) {
						y += margin;
					}
				}
				else {
					// Going backward, y is the bottom line of the picture, so the image moves up
					// to end on that line.
					if (y - imageH > step) {
						y = y - imageH + step - margin;
					}
					else {
						y = y - imageH + step;
					}
				}
				g.drawImage(image, centerW, y, Graphics.LEFT | Graphics.TOP);
			}
			else if (midp2) {
				int imageH = image.getWidth();
				int centerH = 1;
				if (imageH < clipHeight) {
					centerH = (clipHeight - imageH) >> 1;
				}
				int imageW = image.getHeight();
				fillLines = imageW / step;
				if (imageW % step > 0) {
					fillLines++;
				}
				int margin = (fillLines * step - imageW) >> 1;
				if (forward) {
					if (x - imageW > step) {
						x -= margin;
					}
				}
				else {
					if (x + imageW < clipWidth) {
						x = x + imageW - step + margin;
					}
					else {
						x = x + imageW - step;
					}
				}
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
								Sprite.TRANS_MIRROR_ROT90,
								x, centerH,
								Graphics.RIGHT | Graphics.TOP);
			}
			else {
				int imageW = image.getHeight();
				int centerH = 1;
				if (imageW < clipHeight) {
					centerH = (clipHeight - imageW) >> 1;
				}
				int imageH = image.getWidth();
				fillLines = imageH / step;
				if (imageH % step > 0) {
					fillLines++;
				}
				int margin = (fillLines * step - imageH) >> 1;
				if (forward) {
					if (x - imageH > step) {
						x -= margin;
					}
				}
				else {
					if (x + imageH < clipWidth) {
						x = x + imageH - step + margin;
					}
					else {
						x = x + imageH - step;
					}
				}
				g.drawImage(image, x, centerH,
								Graphics.RIGHT | Graphics.TOP);
			}
			// Any failure loading or drawing returns 0 lines, so the picture covers no following
			// lines.
			return fillLines;
		}
		catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Paint a book page starting (forward) or ending (backward)
	 * at the given position, with the position bar.
	 * Returns the number of characters on the page.
	 */
	private int paintPage(Graphics g, int start, boolean forward) {
		/** Text coordinate along a line when not rotated */
		int x = 0;

		/** Text coordinate along a line when rotated */
		int y = 0;
		long startMs = System.currentTimeMillis();
		g.setColor(backColorR, backColorG, backColorB);
		g.fillRect(0, 0, clipWidth, clipHeight);
		g.setColor(fontColorR, fontColorG, fontColorB);
		int cursor = start;

		/** Distance between lines */
		int step = lineHeight + (lineSpacing - 1);

		/** Lines still covered by a picture */
		int padding = 0;
		// Line spacing index 0..2 adds -1..+1 px. Example: lineHeight 12 with index 2 gives step
		// 13, and a 208 px canvas holds 208 / 13 = 16 lines.
		if (!rotate) {
			int lineSteps = clipHeight / step;
			int lineY;
			if (forward) {
				lineY = 0;
			}
			else {
				// Backward painting starts at the bottom line and climbs, so the page ends exactly
				// at start.
				lineY = (lineSteps - 1) * step;
			}
			for (int i = 0; i < lineSteps; i++) {
				if (padding > 0) {
					padding--;
					if (forward) {
						lineY += step;
					}
					else {
						lineY -= step;
					}
					continue;
				}
				int rowLength = findRowLength(cursor, forward, clipWidth);
				if (rowLength >= 0) {
					if (rowLength == 0)
						break;
					if (rightToLeft) {
						x = clipWidth - 4;
					}
					else {
						x = 1;
					}

					/** Blanks at the start of a line are skipped */
					boolean blank = true;
					if (!forward) {
						// Going backward the row is found by its end, so the cursor first moves to
						// the row start and stays there for the next search.
						cursor -= rowLength;
					}
					for (int k = 0; k < rowLength; k++) {
						char code = readCharAt(cursor + k);
						if (code == 0) {
							break;
						}
						// Leading blanks of a row are not drawn, so a wrapped line does not begin
						// indented.
						if (!blank || !isBlank(code)) {
							if (rightToLeft) {
								// Right-to-left rows step left by the char width before drawing,
								// since drawChar draws to the right of x.
								x = x - glyphWidth(code) - charSpacing;
								drawChar(g, x, lineY, code);
							}
							else {
								x = x + drawChar(g, x, lineY, code) + charSpacing;
							}
							blank = false;
						}
					}
				}
				else {
					// A negative row length means a picture at the cursor. padding is the number
					// of lines it covers, this one included, so the next padding - 1 lines are
					// skipped.
					padding = drawPicture(g, x, lineY, step, forward, cursor);
					rowLength = -rowLength;
					// A picture that would run past the last line, on any but the first line,
					// consumes no chars and is left for the next page.
					if (i + padding > lineSteps && i != 0) {
						rowLength = 0;
					}
					if (padding > 0) {
						padding--;
					}
					if (!forward) {
						cursor -= rowLength;
					}
				}
				if (forward) {
					cursor += rowLength;
					lineY += step;
				}
				else {
					lineY -= step;
				}
			}
			if (bookSize == 0) {
				g.setColor(255, 0, 0);
				g.fillRect(clipWidth - 1, 0, 1, clipHeight);
			}
			else {
				// Green marks the part read, red the rest. Example: cursor 4000 of bookSize 8000
				// on a 208 px canvas marks 104 px. The product cursor * clipHeight must stay below
				// 2^31.
				int barLen = (cursor * clipHeight) / bookSize;
				g.setColor(0, 255, 0);
				g.fillRect(clipWidth - 1, 0, 1, barLen);
				g.setColor(255, 0, 0);
				g.fillRect(clipWidth - 1, barLen, 1, clipHeight);
				g.setColor(0);
				g.fillRect(clipWidth - 2, barLen - 2, 2, 4);
			}
		}
		else {
			// Lines go from right to left
			int lineSteps = clipWidth / step;
			int lineX;
			if (forward) {
				lineX = clipWidth;
			}
			else {
				lineX = clipWidth - (lineSteps - 1) * step;
			}
			for (int i = 0; i < lineSteps; i++) {
				if (padding > 0) {
					padding--;
					if (forward) {
						lineX -= step;
					}
					else {
						lineX += step;
					}
					continue;
				}
				int rowLength = findRowLength(cursor, forward, clipHeight);
				if (rowLength >= 0) {
					if (rowLength == 0)
						break;
					if (rightToLeft) {
						y = clipHeight - 4;
					}
					else {
						y = 1;
					}
					boolean blank = true;
					if (!forward) {
						cursor -= rowLength;
					}
					for (int k = 0; k < rowLength; k++) {
						char code = readCharAt(cursor + k);
						if (code == 0) {
							break;
						}
						if (!blank || !isBlank(code)) {
							if (rightToLeft) {
								y = y - glyphWidth(code) - charSpacing;
								drawChar(g, lineX, y, code);
							}
							else {
								y = y + drawChar(g, lineX, y, code) + charSpacing;
							}
							blank = false;
						}
					}
				}
				else {
					padding = drawPicture(g, lineX, y, step, forward, cursor);
					rowLength = -rowLength;
					if (i + padding > lineSteps && i != 0) {
						rowLength = 0;
					}
					if (padding > 0) {
						padding--;
					}
					if (!forward) {
						cursor -= rowLength;
					}
				}
				if (forward) {
					cursor += rowLength;
					lineX -= step;
				}
				else {
					lineX += step;
				}
			}
			if (bookSize == 0) {
				g.setColor(255, 0, 0);
				g.fillRect(0, clipHeight - 1, clipWidth, 1);
			}
			else {
				// Rotated lines run from right to left, so the read part of the bar fills from the
				// right edge.
				int barLen = (cursor * clipWidth) / bookSize;
				g.setColor(0, 255, 0);
				g.fillRect(clipWidth - barLen, clipHeight - 1, barLen, 1);
				g.setColor(255, 0, 0);
				g.fillRect(0, clipHeight - 1, clipWidth - barLen, 1);
				g.setColor(0);
				g.fillRect(clipWidth - barLen - 2, clipHeight - 2, 4, 2);
			}
		}
		int painted;
		if (forward) {
			painted = cursor - start;
		}
		else {
			painted = start - cursor;
		}
		// Timing is kept for the page with the most letters; showBookInfo reports that figure.
		if (painted > maxLetters) {
			maxPaintMillis = (int) (System.currentTimeMillis() - startMs);
			maxLetters = painted;
		}
		return painted;
	}

	/**
	 * Draw the page buffer on canvas if it is pending
	 * and wake up the thread waiting for it.
	 */
	private void paintBuffer(Graphics graphics) {
		if (pageBuffer == null)
			return;
		synchronized (pageBuffer) {
			if (bufferPending) {
				graphics.drawImage(pageBuffer, 0, 0,
								Graphics.LEFT | Graphics.TOP);
			}
			// The flag is cleared and the worker woken even when nothing was drawn, so showPage
			// does not wait for a second paint.
			bufferPending = false;
			pageBuffer.notify();
		}
	}

	/** Paint splash screen */
	private void paintSplash(Graphics graphics) {
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();

		/** A clip height of 144 is treated as 208 */
		if (clipHeight == 144) {
			clipHeight = 208;
		}
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, clipWidth, clipHeight);
		if (splashImage != null)
			graphics.drawImage(splashImage,
							(clipWidth - splashImage.getWidth()) >> 1,
							(clipHeight - splashImage.getHeight()) >> 1,
							Graphics.LEFT | Graphics.TOP);
		/** Big title font */
		Font font = Font.getFont(
						Font.FACE_SYSTEM,
						Font.STYLE_BOLD,
						Font.SIZE_MEDIUM
		);
		graphics.setFont(font);
		String text = decode(titleCodes) + " " + version;
		int textWidth = font.stringWidth(text);
		int textX = (clipWidth - textWidth) >> 1;
		int textY = 8;
		if (splashImage != null) {
			graphics.setColor(0xffff00);
			graphics.drawString(text,
							textX + 1, textY + 1,
							Graphics.LEFT | Graphics.TOP);
		}
		graphics.setColor(0);
		graphics.drawString(text,
						textX, textY,
						Graphics.LEFT | Graphics.TOP);
		font =
						Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);

		/** Current footer text line height */
		int footerHeight = font.getHeight();
		text = decode(footerCodes);
		textWidth = font.stringWidth(text);
		textX = (clipWidth - textWidth) >> 1;
		textY = clipHeight - footerHeight - 2;
		if (splashImage != null) {
			graphics.setColor(0xffff00);
			graphics.drawString(text,
							textX + 1, textY + 1,
							Graphics.LEFT | Graphics.TOP);
		}
		graphics.setColor(0);
		graphics.drawString(text,
						textX, textY,
						Graphics.LEFT | Graphics.TOP);
	}

	/** Paint canvas according to the application state */
	public synchronized void paint(Graphics g) {
		try {
			switch (appState) {
			case STATE_BLACK:
				fillCanvas(g, 0);
				break;
			case STATE_BLANK:
				if (midp2)
					canvasInit.setScreenMode(true);
				fillCanvas(g, 0xffffff);
				break;
			case STATE_SPLASH:
				paintSplash(g);
				break;
			default:
				paintBuffer(g);
				break;
			}
			// waitForPaint compares with this value to learn that a state reached the screen.
			lastPaintedState = appState;
		}
		catch (Exception ex) {
			showFatalError(new String[] {"paint ", ex.getClass().toString()});
		}
	}

	//Handle canvas key events
	public synchronized void keyPressed(int keyCode, int gameAction) {
		lastActivityTime = System.currentTimeMillis();
		anyKeyPressed = true;
		if (appState == APP_RUN) {
			// Keys are ignored while a form is shown. showForm clears displayActive, and showPage
			// sets it again.
			if (!displayActive)
				return;
			int key = keyCode;
			// Negative codes are device soft and special keys. With game action UP they turn back
			// a page instead of opening the menu.
			switch (key) {
			// Soft keys and other special keys open the menu, with UP they page back
			case -11:
			case -10:
			case -7:
			case -6:
			case -1:
				if (gameAction == Canvas.UP)
					key = Canvas.KEY_STAR;
				else
					key = KEY_MENU;
				break;
			// Codes 21 and 22 open the menu only on MIDP 2 and are ignored otherwise.
			case 21:
			case 22:
				if (!midp2)
					return;
				key = KEY_MENU;
				break;
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				break;
			default:
				// Any other key is mapped by game action: up and left go back, right and down go
				// forward.
				switch (gameAction) {
				case Canvas.UP:
					key = Canvas.KEY_STAR;
					break;
				case Canvas.LEFT:
					key = Canvas.KEY_STAR;
					break;
				case Canvas.RIGHT:
					key = Canvas.KEY_POUND;
					break;
				case Canvas.DOWN:
					key = Canvas.KEY_POUND;
					break;
				case Canvas.FIRE:
					key = KEY_MENU;
					break;
				}
				break;
			}
			switch (key) {
			// Main menu
			case KEY_MENU:
				showMenu();
				return;
			case Canvas.KEY_STAR:
				autoScroll = false;
				postEvent(EVENT_PREV, 0);
				break;
			// Date and time
			case Canvas.KEY_NUM0:
				autoScroll = false;
				showDateTime();
				return;
			// Autoscroll options form
			case Canvas.KEY_NUM1:
				showAutoscrollForm();
				return;
			// Display options form
			case Canvas.KEY_NUM2:
				showDisplayForm();
				return;
			// Backlight options form
			case Canvas.KEY_NUM3:
				showBacklightForm();
				return;
			// Navigator
			case Canvas.KEY_NUM4:
				showNavigator();
				return;
			// Save bookmark
			case Canvas.KEY_NUM5:
				addBookmark(false);
				return;
			// Bookmarks list
			case Canvas.KEY_NUM6:
				showBookmarks();
				return;
			// Switch font
			case Canvas.KEY_NUM7:
				// Types run 0..12 and wrap to 0, where 0 selects the glyph tables.
				fontType++;
				if (fontType > 12)
					fontType = 0;
				applyFont();
				postEvent(EVENT_SHOW, position);
				return;
			// Find text
			case Canvas.KEY_NUM8:
				autoScroll = false;
				showSearchForm();
				return;
			// Find next text
			case Canvas.KEY_NUM9:
				if (searchText != null && searchText.length() > 0) {
					autoScroll = false;
					searchCancelled = false;
					// The search starts one char past the current position, so the match on screen
					// is not found again.
					postEvent(EVENT_SEARCH, position + 1);
					showSearchProgress(position + 1);
				}
				return;
			default:
				autoScroll = false;
				postEvent(EVENT_NEXT, 0);
				break;
			}
		}
	}

	/** Show main menu */
	private void showMenu() {
		menuList = new List("Menu", List.IMPLICIT);
		for (int i = 0; i < MENU_ITEMS.length; i++) {
			menuList.append(MENU_ITEMS[i], null);
		}
		menuList.addCommand(selectCmd);
		menuList.addCommand(cancelCmd);
		if (midp2)
			menuList.setSelectCommand(selectCmd);
		showForm(menuList, FORM_PLAIN);
		menuOpenTime = System.currentTimeMillis();
	}

	/**
	 * Show book contents list, with sections numbered
	 * within their chapters.
	 */
	private void showContents() {

		/** Number of contents levels */
		int maxSection = SECTION_LABELS.length;

		/** Counters of items per level */
		int[] sectionNumbers = new int[maxSection];

		contentsList = new List("Contents", List.IMPLICIT);
		for (int i = 0; i < contentsOffsets.length; i++) {
			/** Bits 0-3: level plus one */
			int level = (contentsOffsets[i] - 1) & 0xf;
			// Example: entry 0x123402 has level bits 2, so level = 1, a "Chapter" at position
			// 0x1234 = 4660. Level bits 0 give level = 15, and the entry is skipped.
			if (level >= maxSection) {
				continue;
			}
			String section = SECTION_LABELS[level];

			/** Restart numbering of the next level */
			if (level < maxSection - 1) {
				// Each new entry restarts the numbering of the level below it.
				sectionNumbers[level + 1] = 0;
			}
			// The first level is listed without a number.
			if (level > 0) {
				sectionNumbers[level]++;
				section = section + " " + sectionNumbers[level];
			}
			contentsList.append(section, null);
		}
		contentsList.addCommand(gotoCmd);
		contentsList.addCommand(cancelCmd);
		if (midp2)
			contentsList.setSelectCommand(gotoCmd);
		showForm(contentsList, FORM_PLAIN);
	}

	/**
	 * Show the page buffer on canvas, wait until it is drawn,
	 * then prepare the next page in the buffer.
	 */
	private int showPage() {
		display.setCurrent(canvas);
		if (pageBuffer == null)
			return 0;
		// The worker must wait until paint has copied the buffer to the screen, because the same
		// image is overwritten with the next page right after this block.
		synchronized (pageBuffer) {
			try {
				bufferPending = true;
				canvas.repaint();
				pageBuffer.wait();
			}
			catch (Exception ex) {
			}
		}
		lastAutoScrollTime = System.currentTimeMillis();
		displayActive = true;
		Graphics graphics = pageBuffer.getGraphics();
		// The next page starts where the shown one ends. EVENT_NEXT only adopts targetPosition and
		// targetLength, so anything that changes position must repaint the buffer before it is
		// shown.
		targetPosition = position + pageLength;
		targetLength = paintPage(graphics, targetPosition, true);
		return targetLength;
	}

	/** Show navigator form */
	private void showNavigator() {
		navigatorForm =
						new Form("Navigator");
		choiceGroups[0] = new ChoiceGroup("Go to", Choice.EXCLUSIVE);
		if (contentsOffsets != null) {
			choiceGroups[0].append("Contents", null);
		}
		choiceGroups[0].append("First page", null);
		choiceGroups[0].append("Last page", null);
		choiceGroups[0].append("Position (%)", null);
		choiceGroups[0].setSelectedIndex(0, true);
		navigatorForm.append(choiceGroups[0]);
		textFields[0] = new TextField(null,
						Integer.toString(position * 100 / bookSize),
						5, TextField.NUMERIC);
		navigatorForm.append(textFields[0]);
		navigatorForm.addCommand(gotoCmd);
		navigatorForm.addCommand(cancelCmd);
		showForm(navigatorForm, FORM_PLAIN);
	}

	/** Show saved bookmarks */
	private void showBookmarks() {
		bookmarksForm = new Form("BookMarks");
		choiceGroups[0] = new ChoiceGroup("Saved bookmarks", Choice.EXCLUSIVE);
		/** Number of appended items in bookmarks list */
		int items = 0;
		for (int i = 0; i < bookmarkCount; i++) {
			// Position 0 marks an empty slot, so a bookmark at the book start is not listed.
			if (bookmarkPositions[i] > 0) {
				choiceGroups[0].append(
								(bookmarkPositions[i] * 100) / bookSize +
												"%, " + bookmarkNames[i],
								null
				);
				items++;
			}
		}
		if (items > 0) {
			choiceGroups[0].setSelectedIndex(0, true);
		}
		bookmarksForm.append(choiceGroups[0]);
		if (items > 0) {
			bookmarksForm.addCommand(gotoCmd);
		}
		bookmarksForm.addCommand(cancelCmd);
		showForm(bookmarksForm, FORM_PLAIN);
	}

	/** Show search form */
	private void showSearchForm() {
		searchForm = new Form("Search");
		textFields[0] = new TextField("Find Text", searchText,
						40, TextField.ANY);
		searchForm.append(textFields[0]);
		choiceGroups[0] =
						new ChoiceGroup("Search options",
										Choice.MULTIPLE);
		choiceGroups[0].append("From start of book", null);
		choiceGroups[0].append("Match case", null);
		choiceGroups[0].setSelectedIndex(0, searchFromStart);
		choiceGroups[0].setSelectedIndex(1, searchMatchCase);
		searchForm.append(choiceGroups[0]);
		showForm(searchForm, FORM_SETUP);
	}

	/** Show search progress */
	private void showSearchProgress(int startPosition) {
		searchProgressForm = new Form("Searching for");
		gauges[0] = new Gauge(searchText, false,
						bookSize - 1, startPosition);
		searchProgressForm.append(gauges[0]);
		searchProgressForm.addCommand(cancelCmd);
		showForm(searchProgressForm, FORM_PLAIN);
	}

	/** Auto scroll options form */
	private void showAutoscrollForm() {
		autoscrollForm = new Form("Autoscrolling");
		choiceGroups[0] = new ChoiceGroup(null, Choice.MULTIPLE);
		choiceGroups[0].append("Autoscrolling", null);
		choiceGroups[0].setSelectedIndex(0, autoScroll);
		autoscrollForm.append(choiceGroups[0]);
		textFields[0] = new TextField("Delay",
						Integer.toString(autoScrollDelay),
						4, TextField.NUMERIC);
		autoscrollForm.append(textFields[0]);
		showForm(autoscrollForm, FORM_SETUP);
	}

	/** Display options form */
	private void showDisplayForm() {
		displayForm = new Form("Display setup");
		choiceGroups[0] = new ChoiceGroup(null, Choice.MULTIPLE);
		choiceGroups[0].append("Rotate", null);
		choiceGroups[0].setSelectedIndex(0, rotate);
		displayForm.append(choiceGroups[0]);
		choiceGroups[1] = new ChoiceGroup(null, Choice.MULTIPLE);
		choiceGroups[1].append("Word wrap", null);
		choiceGroups[1].setSelectedIndex(0, wordWrap);
		displayForm.append(choiceGroups[1]);
		choiceGroups[2] = new ChoiceGroup("Line spacing", Choice.EXCLUSIVE);
		choiceGroups[2].append("-1", null);
		choiceGroups[2].append("0", null);
		choiceGroups[2].append("+1", null);
		choiceGroups[2].setSelectedIndex(lineSpacing, true);
		displayForm.append(choiceGroups[2]);
		choiceGroups[3] = new ChoiceGroup("Char spacing", Choice.EXCLUSIVE);
		choiceGroups[3].append("-1", null);
		choiceGroups[3].append("0", null);
		choiceGroups[3].append("+1", null);
		choiceGroups[3].setSelectedIndex(charSpacing + 1, true);
		displayForm.append(choiceGroups[3]);
		textFields[0] = new TextField(
						"Font type (0-12)",
						Integer.toString(fontType),
						2,
						TextField.NUMERIC);
		displayForm.append(textFields[0]);
		gauges[0] = new Gauge("Back color (R)",
						true, 255, backColorR);
		displayForm.append(gauges[0]);
		gauges[1] = new Gauge("Back color (G)",
						true, 255, backColorG);
		displayForm.append(gauges[1]);
		gauges[2] = new Gauge("Back color (B)",
						true, 255, backColorB);
		displayForm.append(gauges[2]);
		gauges[3] = new Gauge("Font color (R)",
						true, 255, fontColorR);
		displayForm.append(gauges[3]);
		gauges[4] = new Gauge("Font color (G)",
						true, 255, fontColorG);
		displayForm.append(gauges[4]);
		gauges[5] = new Gauge("Font color (B)",
						true, 255, fontColorB);
		displayForm.append(gauges[5]);
		showForm(displayForm, FORM_SETUP);
	}

	/** Backlight options form */
	private void showBacklightForm() {
		if (!hasBacklightControl) {
			tempForm = new Form("BackLight setup");
			tempForm.append(new StringItem(
							"Backlight control works on Nokia phones only",
							" "
			));
			showForm(tempForm, FORM_INFO);
		}
		else {
			backlightForm = new Form("BackLight setup");
			choiceGroups[0] = new ChoiceGroup(
							"BackLight",
							Choice.EXCLUSIVE
			);
			choiceGroups[0].append("Always off", null);
			choiceGroups[0].append("Always on", null);
			choiceGroups[0].append("10 sec", null);
			choiceGroups[0].append("20 sec", null);
			choiceGroups[0].append("30 sec", null);
			choiceGroups[0].append("40 sec", null);
			choiceGroups[0].setSelectedIndex(backlightMode, true);
			backlightForm.append(choiceGroups[0]);
			gauges[0] = new Gauge("Brightness (1-100%)",
							true, 100, backlightLevel);
			backlightForm.append(gauges[0]);
			showForm(backlightForm, FORM_SETUP);
		}
	}

	/** Show some information about book */
	private void showBookInfo() {
		tempForm = new Form("Information");
		tempForm.append(pointImage);
		tempForm.append(new StringItem(
						"Book details: ",
						bookTitle + "  \n"
		));
		tempForm.append(pointImage);
		tempForm.append(new StringItem(
						"Book statistics:  ",
						"Size " + bookSize + " byte(s), readed "
										+ position * 100 / bookSize
										+ "%, total reading time " + readingTime()
										+ ", book was opend " + openCount + " time(s)  \n"
		));
		tempForm.append(pointImage);
		tempForm.append(new StringItem(
						"Book maker details: ",
						makerDetails + "  \n"
		));
		tempForm.append(pointImage);
		tempForm.append(new StringItem(
						"Font details: ",
						fontDetails + "  \n"
		));
		tempForm.append(pointImage);
		String statistics = "Max paint time " + maxPaintMillis +
						" ms, max letters in screen " + maxLetters;
		if (maxPaintMillis != 0) {
			statistics = statistics + ", perfomance " +
							(maxLetters * 1000) / maxPaintMillis + " letters/sec";
		}
		tempForm.append(new StringItem("Statistics: ", statistics));
		showForm(tempForm, FORM_INFO);
	}

	/** Show help */
	private void showHelp() {
		tempForm = new Form("Help");
		for (int k = 0, i = 0; i < HELP_TEXTS.length >> 1; i++) {
			tempForm.append(pointImage);
			tempForm.append(new StringItem(
							HELP_TEXTS[k++],
							HELP_TEXTS[k++] + "\n"
			));
		}
		showForm(tempForm, FORM_INFO);
	}

	/** Show application version and author details */
	private void showAbout() {
		tempForm = new Form("About");
		tempForm.append(
						new StringItem("Version: ", "mjBookReader " + version + "  \n"));
		tempForm.append(pointImage);
		tempForm.append(
						new StringItem("Author: ", "Sample Author, 2003-2007  \n"));
		tempForm.append(
						new StringItem("WWW: ", "www.reader-site.example  \n"));
		tempForm.append(
						new StringItem("Email: ", "info@reader-site.example  \n"));
		showForm(tempForm, FORM_INFO);
	}

	/** Show current date, time and reading statistics */
	private void showDateTime() {
		Calendar time = Calendar.getInstance();
		tempForm = new Form("Date and Time");
		time.setTime(new Date());
		tempForm.append(new StringItem(
						"Date: ",
						twoDigits(time.get(Calendar.DATE)) + "." +
										twoDigits(time.get(Calendar.MONTH) + 1) + "." +
										time.get(Calendar.YEAR) + "\n"
		));
		tempForm.append(new StringItem(
						"Time: ",
						twoDigits(time.get(Calendar.HOUR_OF_DAY)) + ":" +
										twoDigits(time.get(Calendar.MINUTE)) + ":" +
										twoDigits(time.get(Calendar.SECOND)) + "\n"
		));
		tempForm.append(pointImage);
		tempForm.append(new StringItem(
						"Total reading time: ",
						readingTime() + "\n"
		));
		tempForm.append(new StringItem(
						"Book was opened: ",
						openCount + " time(s)\n"
		));
		showForm(tempForm, FORM_INFO);
	}

	/** Show password form */
	private void showPasswordForm() {
		passwordForm = new Form("Password protection");
		textFields[0] = new TextField("Password", Integer.toString(password),
						20, TextField.NUMERIC);
		passwordForm.append(textFields[0]);
		showForm(passwordForm, FORM_INFO);
	}

	/** Show a form with commands of the given kind */
	private void showForm(Displayable displayable, int kind) {
		switch (kind) {
		case FORM_SETUP:
			displayable.addCommand(applyCmd);
			displayable.addCommand(cancelCmd);
			break;
		case FORM_INFO:
			displayable.addCommand(okCmd);
			break;
		default:
			break;
		}
		displayable.setCommandListener(this);
		displayActive = false;
		display.setCurrent(displayable);
		// Every form posts EVENT_REPAINT because showPage leaves the following page in the buffer.
		// Repainting the current position makes the later EVENT_MAIN show the page the reader
		// left. The search progress form is excluded: events share one slot, and a repaint would
		// overwrite the EVENT_SEARCH posted just before it.
		if (displayable != searchProgressForm) {
			postEvent(EVENT_REPAINT, 0);
		}
	}

	/** Show a form with error details and an exit command */
	public void showFatalError(String[] messages) {
		tempForm = new Form("Fatal error");
		if (messages != null) {
			for (int i = 0; i < messages.length; i++) {
				tempForm.append(messages[i]);
			}
		}
		// exitCmd is created only here, and commandAction compares against it.
		exitCmd = new Command("Exit", Command.EXIT, 10);
		tempForm.addCommand(exitCmd);
		tempForm.setCommandListener(this);
		displayActive = false;
		display.setCurrent(tempForm);
	}

	/** Find text in the book, return its position or -1 */
	private int findText(int startPosition, String searchText) {
		int scanned = 0;
		if (searchText == null || searchText.length() == 0) {
			return -1; // no search string defined
		}
		sleepMs(200);
		if (!searchMatchCase) {
			searchText = searchText.toLowerCase();
		}

		/** First symbol of search text */
		char firstChar = searchText.charAt(0);

		/** Length of search text */
		int textLength = searchText.length();

		/** Current char offset in book text */
		int pageOffset = startPosition;
		while (pageOffset < bookSize) {
			char ch = readCharAt(pageOffset);
			if (!searchMatchCase) {
				ch = Character.toLowerCase(ch);
			}
			if (ch == firstChar) {
				/** Nonzero while the text matches */
				int match = 1;
				// If fewer chars remain than the pattern length, no later match fits, so the whole
				// search ends with -1.
				if (textLength > (bookSize - pageOffset))
					return -1;
				for (int tp = 1; tp < textLength; tp++) {
					char nextChar = readCharAt(pageOffset + tp);
					if (!searchMatchCase) {
						nextChar = Character.toLowerCase(nextChar);
					}
					if (nextChar != searchText.charAt(tp)) {
						match = 0;
						break;
					}
				}
				if (match != 0) {
					return pageOffset;
				}
			}
			pageOffset++;
			scanned++;
			// The gauge moves every 1024 chars.
			if ((scanned & 1023) == 0)
				gauges[0].setValue(pageOffset);
			if (searchCancelled)
				return -1;
		}
		return -1;
	}

	/** Handle commands of menus and forms */
	public void commandAction(Command command, Displayable displayable) {
		lastActivityTime = System.currentTimeMillis();
		if (command == exitCmd) {
			destroyApp(true);
			notifyDestroyed();
		}
		if (command == menuCmd) {
			showMenu();
			return;
		}
		if (displayable == menuList) {
			// Commands arriving within 400 ms of opening the menu do not pick an item.
			if (menuOpenTime + 400L > System.currentTimeMillis()) {
				return;
			}
			if (command != cancelCmd) {
				switch (menuList.getSelectedIndex()) {
				case 0:
					addBookmark(false);
					return;
				case 1:
					showBookmarks();
					return;
				case 2:
					showNavigator();
					return;
				case 3:
					showSearchForm();
					return;
				case 4:
					showDisplayForm();
					return;
				case 5:
					showBacklightForm();
					return;
				case 6:
					showAutoscrollForm();
					return;
				case 7:
					showDateTime();
					return;
				case 8:
					showBookInfo();
					return;
				case 9:
					showHelp();
					return;
				case 10:
					showAbout();
					return;
				case 11:
					destroyApp(true);
					notifyDestroyed();
					return;
				}
			}
		}
		if (displayable == displayForm && command == applyCmd) {
			rotate = choiceGroups[0].isSelected(0);
			wordWrap = choiceGroups[1].isSelected(0);
			lineSpacing = choiceGroups[2].getSelectedIndex();
			// Choice index 0..2 maps back to char spacing -1..+1, the inverse of showDisplayForm.
			charSpacing = choiceGroups[3].getSelectedIndex() - 1;
			try {
				fontType = Integer.parseInt(textFields[0].getString());
				// An unparsable font type throws before applyFont, so the previous type stays.
				applyFont();
			}
			catch (Exception ex) {
			}
			backColorR = gauges[0].getValue();
			backColorG = gauges[1].getValue();
			backColorB = gauges[2].getValue();
			fontColorR = gauges[3].getValue();
			fontColorG = gauges[4].getValue();
			fontColorB = gauges[5].getValue();
			saveState();
			postEvent(EVENT_SHOW, position);
			return;
		}
		if (displayable == backlightForm && command == applyCmd) {
			backlightMode = choiceGroups[0].getSelectedIndex();
			backlightLevel = gauges[0].getValue();
			saveState();
		}

		if (displayable == contentsList && contentsOffsets != null && command != cancelCmd) {
			/** Selected contents index */
			int i = contentsList.getSelectedIndex();
			// showContents lists no entry whose level it skips, so each skipped entry up to the
			// selected one moves the array index on by one.
			for (int j = 0; j <= i; j++) {
				if (((contentsOffsets[j] - 1) & 0xf) >= SECTION_LABELS.length)
					i++;
			}
			contentsList = null;
			// Bits 8-31: position in book
			postEvent(EVENT_SHOW, (contentsOffsets[i] >> 8) & 0xffffff);
			return;
		}
		if (displayable == navigatorForm && command == gotoCmd) {
			int k = 0;
			// Without contents the first choice is "First page", so the index is shifted by one to
			// keep the case numbers.
			if (contentsOffsets == null) {
				k++;
			}
			switch (choiceGroups[0].getSelectedIndex() + k) {
			case 0:
				showContents();
				return;
			case 1:
				postEvent(EVENT_SHOW, 0);
				return;
			case 2:
				// A position past the end makes run paint the last page backward from bookSize -
				// 1.
				postEvent(EVENT_SHOW, bookSize + 1);
				return;
			case 3: {
				int offset;
				try {
					offset =
									Integer.parseInt(textFields[0].getString());
					// 100 % and above become 101, so the result reaches at least bookSize and
					// opens the last page. Example: 50 % of 8000 is 4000.
					if (offset >= 100) {
						offset = 101;
					}
				}
				catch (Exception ex) {
					// Non-numeric input opens the book start.
					offset = 0;
				}
				postEvent(EVENT_SHOW, offset * bookSize / 100);
				return;
			}
			}
		}
		if (displayable == bookmarksForm && command == gotoCmd) {
			/** Selected bookmark index */
			int i = choiceGroups[0].getSelectedIndex();
			if (i >= 0) {
				postEvent(EVENT_SHOW, bookmarkPositions[i]);
				return;
			}
		}
		if (displayable == autoscrollForm && command == applyCmd) {
			autoScroll = choiceGroups[0].isSelected(0);
			int delay;
			try {
				delay =
								Integer.parseInt(textFields[0].getString());
				// A delay below one second, or an unparsable one, keeps the previous delay.
				if (delay < 1) {
					delay = autoScrollDelay;
				}
			}
			catch (Exception ex) {
				delay = autoScrollDelay;
			}
			autoScrollDelay = delay;
			saveState();
		}
		if (displayable == searchForm && command == applyCmd) {
			searchText = textFields[0].getString().trim();
			searchFromStart = choiceGroups[0].isSelected(0);
			searchMatchCase = choiceGroups[0].isSelected(1);
			searchCancelled = false;
			if (searchFromStart) {
				postEvent(EVENT_SEARCH, 0);
				showSearchProgress(0);
			}
			else {
				postEvent(EVENT_SEARCH, position);
				showSearchProgress(position);
			}
			return;
		}
		if (displayable == searchProgressForm && command == cancelCmd) {
			// findText checks this flag after every char, so the scan stops soon after.
			searchCancelled = true;
			return;
		}
		if (displayable == passwordForm) {
			try {
				password =
								Integer.parseInt(textFields[0].getString());
			}
			catch (Exception ex) {
			}
			// A wrong password exits the application.
			if (checkPassword(password)) {
				// Slots 0 and 1 are marked empty so their blocks are read again and decoded with
				// the password just entered.
				cachedBlocks[0] = -1;
				cachedBlocks[1] = -1;
				postEvent(EVENT_SHOW, 0);
			}
			else {
				destroyApp(true);
				notifyDestroyed();
			}
			return;
		}
		// Commands not handled above, such as Cancel and Ok, return to the page that EVENT_REPAINT
		// left in the buffer.
		postEvent(EVENT_MAIN, 0);
	}

	/** Format integer value with at least 2 digits */
	private String twoDigits(int n) {
		return (n < 10 ? "0" : "") + Integer.toString(n);
	}

	/**
	 * Create commands and buffers, read book config,
	 * load the saved state and the font.
	 */
	private void initData() {
		cancelCmd = new Command("Cancel", Command.CANCEL, 90);
		applyCmd = new Command("Apply", Command.OK, 20);
		gotoCmd = new Command("GoTo", Command.OK, 20);
		selectCmd = new Command("Select", Command.OK, 20);
		okCmd = new Command("Ok", Command.CANCEL, 20);
		menuCmd = new Command("Menu", Command.HELP, 10);
		choiceGroups = new ChoiceGroup[10];
		textFields = new TextField[10];
		gauges = new Gauge[10];
		bookmarkPositions = new int[bookmarkCount];
		bookmarkNames = new String[bookmarkCount];

		/** Default colors: black text on white background */
		backColorR = 0xff;
		backColorG = 0xff;
		backColorB = 0xff;
		fontColorR = 0;
		fontColorG = 0;
		fontColorB = 0;

		/** Type of font */
		fontType = 1;

		/** Create new glyphs table */
		glyphTable = new int[16][];

		/** No cached book blocks */
		cachedBlocks = new int[4];
		for (int i = 0; i < cachedBlocks.length; i++) {
			cachedBlocks[i] = -1;
		}

		/** Text cache for book blocks */
		blockCache = new char[4][4096];
		contentsOffsets = null;
		try {
			// cfg.dat is read in this fixed order: ints, four length-prefixed strings, the
			// password hash and save mode, then the contents count and entries. A failure keeps
			// whatever was read before it.
			dataStream = new DataInputStream(getClass().getResourceAsStream("/cfg.dat"));

			/** Book text size in characters */
			bookSize = dataStream.readInt();
			lineSpacing = dataStream.readInt();
			charSpacing = dataStream.readInt();
			wordWrap = dataStream.readInt() != 0;
			rotate = dataStream.readInt() != 0;
			backColorR = dataStream.readInt();
			backColorG = dataStream.readInt();
			backColorB = dataStream.readInt();
			fontColorR = dataStream.readInt();
			fontColorG = dataStream.readInt();
			fontColorB = dataStream.readInt();
			bookTitle = readString(dataStream);
			fontDetails = readString(dataStream);
			makerDetails = readString(dataStream);
			version = readString(dataStream);

			/** Password protection */
			passwordHash = dataStream.readInt();
			savePasswordMode = dataStream.readInt();

			/** Contents entries */
			int contentCount = dataStream.readInt();
			if (contentCount > 0) {
				contentsOffsets = new int[contentCount];
				for (int i = 0; i < contentCount; i++) {
					contentsOffsets[i] = dataStream.readInt();
				}
			}
		}
		catch (Exception ex) {
		}
		try {
			dataStream.close();
		}
		catch (Exception ex) {
		}
		// A missing or empty config gives a size of 8000, which keeps the divisions by bookSize
		// away from zero.
		if (bookSize <= 0) {
			bookSize = 8000;
		}
		try {
			pointImage = Image.createImage("/point.png");
		}
		catch (Exception ex) {
		}
		// 30 settings records plus 2 x 5 spare ones are created, 40 in all, so setRecord finds ids
		// 1..30.
		openStore(30 + bookmarkCount * 2);
		// Saved state overrides the config values. applyFont must follow, because loadState sets
		// rotate and fontType.
		loadState();
		applyFont();
		openCount++;
		searchFromStart = true;
	}

	/** Check the password against the hash of book details */
	private boolean checkPassword(int testPassword) {
		int hash = 0;
		String details = bookTitle +
						fontDetails +
						makerDetails;
		// Only the first 16 chars of title, font and maker details enter the hash, and a shorter
		// concatenation throws StringIndexOutOfBoundsException. Each step shifts left, so early
		// chars end in the high bits.
		for (int i = 0; i < 16; i++) {
			hash = (hash << 1) ^ (
							(details.charAt(i) ^ testPassword ^ i) & 0xffff);
		}
		return hash == passwordHash;
	}

	/** Open record store and create missing records */
	private void openStore(int init) {
		try {
			recordStore = RecordStore.openRecordStore("book", true);

			/** Number of existing records */
			int recordCount = recordStore.getNumRecords();
			if (recordCount < init) {
				for (int i = recordCount; i < init; i++) {
					// New records hold a single NUL char, which loadString reads as absent.
					saveString(-1, null);
				}
			}
		}
		catch (RecordStoreException ex) {
		}
	}

	/**
	 * Read next integer from font files.
	 * Command 0 starts reading, 1 continues, other values close the stream.
	 * Each font file holds 2048 integers.
	 */
	private int readFontValue(int command) throws IOException {
		switch (command) {
		case 0:
			fontCounter = 0;
			fontFileIndex = -1;
			break;
		case 1:
			break;
		default:
			// Any command other than 0 or 1 closes the current stream and returns -1.
			dataStream.close();
			return -1;
		}
		// Each font file holds 2048 ints. Example: counter 2048 opens font1.dat.
		int i = fontCounter >> 11;
		if (i != fontFileIndex) {
			if (fontFileIndex >= 0) {
				dataStream.close();
			}
			fontFileIndex = i;
			dataStream = new DataInputStream(getClass().getResourceAsStream("/font" + i + ".dat"));
		}
		fontCounter++;
		return dataStream.readInt();
	}

	/** Read a string stored as length and chars */
	private String readString(DataInputStream stream) throws IOException {
		int length = stream.readInt();
		char codeChars[] = new char[length];
		for (int i = 0; i < length; i++) {
			codeChars[i] = stream.readChar();
		}
		return new String(codeChars);
	}

	/** Select the font by font type, loading glyph tables if needed */
	private void applyFont() {
		// System fonts serve types 1..12 only when not rotated, since drawChar draws rotated text
		// from glyph tables alone. Example: type 4 uses fontSpecs[9..11], system bold medium.
		if (fontType >= 1 && fontType <= 12 && !rotate) {
			int i = (fontType - 1) * 3;
			systemFont = Font.getFont(fontSpecs[i], fontSpecs[i + 1], fontSpecs[i + 2]);
			lineHeight = systemFont.getHeight();
			useSystemFont = true;
		}
		else {
			useSystemFont = false;
			try {
				lineHeight = readFontValue(0);
				// After the line height, the glyph files hold 16 tables, each given as a length
				// followed by that many ints.
				for (int i = 0; i < 16; i++) {
					int length = readFontValue(1);
					glyphTable[i] = new int[length];
					for (int j = 0; j < length; j++) {
						glyphTable[i][j] = readFontValue(1);
					}
				}
				readFontValue(2);
				return;
			}
			catch (Throwable ex) {
				// Any failure falls back to type 1 unrotated. That call takes the system font
				// branch, so the recursion ends.
				fontType = 1;
				rotate = false;
				applyFont();
			}
		}
	}

	/** Load the reading state from the record store */
	private void loadState() {
		// Record ids must follow saveState one for one and match the layout listed on recordStore.
		int recordId = 1;
		openCount = loadInt(recordId++, 0);
		for (int i = 0; i < bookmarkCount; i++) {
			bookmarkPositions[i] = loadInt(recordId++, 0);
			bookmarkNames[i] = loadString(recordId++, "");
		}
		backlightMode = loadInt(recordId++, 1);
		backlightLevel = loadInt(recordId++, 100);
		rotate = loadBool(recordId++, false);
		wordWrap = loadBool(recordId++, true);
		lineSpacing = loadInt(recordId++, 1);
		charSpacing = loadInt(recordId++, 0);
		backColorR = loadInt(recordId++, backColorR);
		backColorG = loadInt(recordId++, backColorG);
		backColorB = loadInt(recordId++, backColorB);
		fontColorR = loadInt(recordId++, fontColorR);
		fontColorG = loadInt(recordId++, fontColorG);
		fontColorB = loadInt(recordId++, fontColorB);
		autoScroll = loadBool(recordId++, false);
		autoScrollDelay = loadInt(recordId++, 3);
		openCount = loadInt(recordId++, 0);
		readingSecondsBefore = loadInt(recordId++, 0);
		searchText = loadString(recordId++, null);
		fontType = loadInt(recordId++, 0);
		password = loadInt(recordId++, password);
	}

	/** Save the reading state to the record store */
	private void saveState() {
		int recordId = 1;
		saveInt(recordId++, openCount + 1);
		for (int i = 0; i < bookmarkCount; i++) {
			saveInt(recordId++, bookmarkPositions[i]);
			saveString(recordId++, bookmarkNames[i]);
		}
		saveInt(recordId++, backlightMode);
		saveInt(recordId++, backlightLevel);
		saveBool(recordId++, rotate);
		saveBool(recordId++, wordWrap);
		saveInt(recordId++, lineSpacing);
		saveInt(recordId++, charSpacing);
		saveInt(recordId++, backColorR);
		saveInt(recordId++, backColorG);
		saveInt(recordId++, backColorB);
		saveInt(recordId++, fontColorR);
		saveInt(recordId++, fontColorG);
		saveInt(recordId++, fontColorB);
		saveBool(recordId++, autoScroll);
		saveInt(recordId++, autoScrollDelay);
		saveInt(recordId++, openCount);
		// readingSecondsBefore is not updated here. Repeated saves in one session write the same
		// base plus the growing session time, so nothing is added twice.
		saveInt(recordId++, readingSecondsBefore +
						(int) ((System.currentTimeMillis() - sessionStart) / 1000));
		saveString(recordId++, searchText);
		saveInt(recordId++, fontType);
		// Unless save mode is 1, 0 is stored in place of the entered password.
		if (savePasswordMode == 1) {
			saveInt(recordId++, password);
		}
		else {
			saveInt(recordId++, 0);
		}
	}

	/** Save boolean parameter */
	private void saveBool(int idx, boolean value) {
		if (value)
			saveInt(idx, 1);
		else
			saveInt(idx, 0);
	}

	/** Save int parameter */
	private void saveInt(int idx, int value) {
		saveString(idx, Integer.toString(value));
	}

	/**
	 * Save string parameter, two bytes per char.
	 * A negative index adds a new record.
	 */
	private void saveString(int idx, String value) {
		try {
			if (value == null) {
				// Null is stored as one NUL char, which loadString returns as the default.
				value = "\0";
			}
			byte[] b = new byte[value.length() << 1];
			for (int i = 0; i < value.length(); i++) {
				char v = value.charAt(i);
				// Each char is stored big-endian in two bytes, the order loadString reassembles.
				b[i << 1] = (byte) ((v >> 8) & 0xff);
				b[(i << 1) + 1] = (byte) (v & 0xff);
			}
			// A negative index appends a record. Otherwise the record must already exist.
			if (idx < 0) {
				recordStore.addRecord(b, 0, b.length);
			}
			else {
				recordStore.setRecord(idx, b, 0, b.length);
			}
		}
		catch (RecordStoreException ex) {
		}
	}

	/** Read boolean parameter at position idx from stored state */
	private boolean loadBool(int idx, boolean defaultValue) {
		// 3 is neither 0 nor 1, so a missing or unreadable record yields defaultValue.
		switch (loadInt(idx, 3)) {
		case 0:
			return false;
		case 1:
			return true;
		default:
			return defaultValue;
		}
	}

	/**
	 * Read int parameter at position idx from stored state
	 * or return defaultValue, if it wrong.
	 */
	private int loadInt(int idx, int defaultValue) {
		try {
			// A missing record returns the default's own text, which parses back to defaultValue.
			return Integer.parseInt(
							loadString(idx, Integer.toString(defaultValue)));
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}

	/** Read string parameter at position idx from record store */
	private String loadString(int idx, String defaultValue) {
		try {
			byte[] b = recordStore.getRecord(idx);
			if (b == null || b.length < 1) {
				return defaultValue;
			}
			char[] ch = new char[b.length >> 1];
			for (int i = 0; i < ch.length; i++) {
				ch[i] = (char) ((b[i << 1] & 0xff) << 8 |
								b[(i << 1) + 1] & 0xff);
			}
			// A single NUL char marks a saved null.
			if (ch.length == 1 && ch[0] == 0) {
				return defaultValue;
			}
			return new String(ch);
		}
		catch (RecordStoreException ex) {
			return defaultValue;
		}
	}

	/**
	 * Add a bookmark at the current position,
	 * named by the text found there.
	 */
	private void addBookmark(boolean silent) {
		int markPosition = position;
		// Positions are kept at least 100 chars before the end so the name can read 100 chars.
		// Books shorter than that clamp to 0.
		if (bookSize - markPosition < 100)
			markPosition = bookSize - 100;
		if (markPosition < 0)
			markPosition = 0;
		// A bookmark at an existing position is not added again.
		for (int i = bookmarkCount - 1; i >= 0; i--) {
			if (bookmarkPositions[i] == markPosition)
				return;
		}
		// The list shifts down and the oldest, index 4, is dropped. Index 0 is the newest, which
		// EVENT_INIT opens.
		for (int i = bookmarkCount - 1; i > 0; i--) {
			bookmarkPositions[i] = bookmarkPositions[i - 1];
			bookmarkNames[i] = bookmarkNames[i - 1];
		}
		bookmarkPositions[0] = markPosition;

		/** Length of the name */
		int nameLength = 0;

		/** Name text with blanks collapsed */
		char[] text = new char[50];
		// Leading blanks are dropped and later runs of chars up to 32 collapse to one space. The
		// name stops at 40 chars.
		for (int i = 0; i < 100; i++) {
			char ch = readCharAt(markPosition + i);
			if (ch <= 32) {
				if (nameLength > 0 && text[nameLength - 1] != ' ')
					text[nameLength++] = ' ';
			}
			else {
				text[nameLength++] = ch;
			}
			if (nameLength >= 40) {
				break;
			}
		}
		bookmarkNames[0] = new String(text, 0, nameLength);
		if (!silent) {
			saveState();
			tempForm = new Form("BookMark");
			tempForm.append(pointImage);
			tempForm.append(new StringItem("BookMark saved", null));
			showForm(tempForm, FORM_INFO);
		}
	}

	public TBookMIDlet() {
		titleCodes = new short[] {109, 107, 64, 108, 107, 110};
		footerCodes = new short[] {
						119, 118, 117, 45, 105, 111, 117, 104,
						110, 125, 36, 101, 97, 35, 124, 122
		};

		fontSpecs = new int[] {
						Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL,
						Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL,
						Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
						Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
						Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE,
						Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE,
						Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL,
						Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL,
						Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
						Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
						Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE,
						Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE
		};

		appState = STATE_BLACK;
		try {
			splashImage = Image.createImage("/splash.png");
		}
		catch (Exception ex) {
		}
		hasBacklightControl = false;
		midp2 = false;
		try {
			String profiles = System.getProperty("microedition.profiles");
			// The profile string needs a '2' past its first char; "MIDP-2.0" gives index 5.
			midp2 = (profiles.indexOf("2") > 0);
			// Class.forName throws when the class is absent, leaving hasBacklightControl false.
			if (Class.forName("com.nokia.mid.ui.DeviceControl") != null) {
				hasBacklightControl = true;
			}
		}
		catch (Throwable ex) {
		}

		/** Initialization step, logged on errors */
		int initStep = 0;
		display = Display.getDisplay(this);
		if (hasBacklightControl) {
			try {
				/** Nokia specific canvas */
				Class c;
				// The device canvas is loaded by name. Any failure falls back to TBookCanvas with
				// backlight control off.
				if (midp2) {
					c = Class.forName("TBookN2Canvas");
				}
				else {
					c = Class.forName("TBookN1Canvas");
				}
				initStep = 1;
				canvasInit = (TBookCanvasInit) c.newInstance();
			}
			catch (Throwable ex) {
				logInit(initStep, ex);
				hasBacklightControl = false;
			}
		}
		if (!hasBacklightControl) {
			try {
				initStep = 2;
				canvasInit = new TBookCanvas();
			}
			catch (Throwable ex) {
				logInit(initStep, ex);
				showFatalError(new String[] {"init display", errorLog});
				return;
			}
		}
		initStep = 3;
		canvasInit.setMidlet(this);
		canvas = canvasInit.getCanvas();
		initStep = 4;
		display.setCurrent(canvas);
		initStep = 5;
		canvas.repaint();
		logInit(initStep, null);
		lastAutoScrollTime = System.currentTimeMillis();
		lastActivityTime = lastAutoScrollTime;
		worker = new Thread(this);
		worker.start();
		// Initialization goes on in the worker after the blank and splash screens.
		postEvent(EVENT_INIT, 0);
	}

	/**
	 * Log information about application capabilities
	 * as a part of startup progress.
	 */
	private void logInit(int initStep, Throwable ex) {
		String message = initStep + ":" +
						midp2 + "," +
						hasBacklightControl + "," +
						canvas;
		if (ex != null) {
			message = message + "," + ex.getClass().getName() + " " +
							ex.getMessage();
		}
		// New entries go before older ones.
		errorLog = message + ";" + errorLog;
	}

	/**
	 * Read character from the cached book blocks,
	 * loading and decoding the block if needed.
	 */
	private char readCharAt(int offset) {

		/** Book block index */
		int block = offset >> 12;

		/** Cache slot for the block */
		int slot = block & 3;
		// Blocks hold 4096 chars, and block n always uses slot n & 3, so two blocks four apart
		// evict each other. Example: offset 10000 is block 2, slot 2, index 10000 & 4095 = 1808.
		if (cachedBlocks[slot] != block) {
			cachedBlocks[slot] = block;
			try {
				/** Block reader */
				DataInputStream data = new DataInputStream(
								getClass().getResourceAsStream("/book" + block + ".dat"));
				int i = 0;
				try {
					for (int k = 0; k < 4096; k++) {
						// Every stored char is xored with the password, so blocks cached under an
						// earlier password must be read again after it changes.
						blockCache[slot][i++] =
										(char) (data.readChar() ^ password);
					}
				}
				catch (EOFException ex) {
				}
				// A short last block is padded with zeros. paintPage stops a row at char 0, and
				// drawChar draws nothing for it.
				for (int k = i; k < 4096; k++) {
					blockCache[slot][k] = 0;
				}
				data.close();
			}
			catch (Exception ex) {
				System.out.println("data io error: " + ex.getMessage());
			}
		}
		return blockCache[slot][offset & 4095];
	}

	/** Measure the width of a character */
	private int glyphWidth(char ch) {
		if (useSystemFont) {
			return systemFont.charWidth(ch);
		}
		else {
			/** Glyph table index */
			int table = ch & 0xf;

			/** Index in the glyph table */
			int index = 0;
			for (; index < glyphTable[table].length - 1;
							index += glyphTable[table][index] + 1) {
				index++;
				if (glyphTable[table][index - 1] == ch)
					return glyphTable[table][index];
			}
			return 0; // char not found in this glyphTable
		}
	}

	/** Take the posted event */
	private synchronized int takeEvent() {
		takenEvent = eventCode;
		takenArg = eventArg;
		eventCode = EVENT_NONE;
		return takenEvent;
	}

	/** Post an event for the worker thread */
	private synchronized void postEvent(int code, int arg) {
		// Events share a single slot, so a later post replaces one the worker has not yet taken.
		// The lock is the MIDlet itself, the same one paint and keyPressed hold.
		eventCode = code;
		eventArg = arg;
	}

	/** Total reading time as hh:mm:ss */
	private String readingTime() {
		int seconds = readingSecondsBefore +
						(int) ((System.currentTimeMillis() - sessionStart) / 1000);
		// Example: 3725 s gives 01:02:05. Hours above 99 print three digits.
		return twoDigits(seconds / 3600) + ":" +
						twoDigits((seconds % 3600) / 60) + ":" +
						twoDigits(seconds % 60);
	}

	/**
	 * Find the number of characters which fit on a line of the given width.
	 * Returns -3 at a picture marker.
	 */
	private int findRowLength(int start, boolean forward, int width) {
		// Starting at 1 and allowing width - 4 leaves room for the one-pixel left margin and the
		// position bar at the far edge.
		int rowWidth = 1;

		/** width - borders */
		int maxWidth = width - 4;
		int prevWordEnd = -1;
		rightToLeft = false;
		int i = start;
		char ch;
		if (forward) {
			for (; i < bookSize; i++) {
				ch = readCharAt(i);
				// Code 1 ends a forward scan and code 2 a backward one. paintPage skips three
				// chars after the -3 returned here and reads the picture reference next to the
				// marker, so a picture is marker, reference, marker. A marker later in the line
				// ends the line before it.
				if (ch == 1) {
					if (i == start) {
						return -3;
					}
					else {
						return i - start;
					}
				}
				else {
					rightToLeft |= isRtl(ch);
					if (isNewline(ch)) {
						// The newline is counted in the forward line, so the next line starts
						// after it.
						return i - start + 1;
					}
					else if (isBreak(ch)) {
						prevWordEnd = i;
					}
					rowWidth += glyphWidth(ch);
					rowWidth += charSpacing;
					if (rowWidth >= maxWidth) {
						// With word wrap, the line ends after the last '.', ',' or blank seen. A
						// word longer than the line is cut at the char that overflowed.
						if (wordWrap) {
							if (prevWordEnd > start) {
								return prevWordEnd - start + 1;
							}
							else {
								return i - start;
							}
						}
						else {
							return i - start;
						}
					}
				}
			}
			// The forward scan ran off the end of the book, so the rest of it fits as one line.
			return bookSize - start;
		}
		else {
			for (i = start; i >= 0; i--) {
				ch = readCharAt(i);
				if (ch == 2) {
					if (i == start) {
						return -3;
					}
					else {
						return start - i;
					}
				}
				else {
					rightToLeft |= isRtl(ch);
					if (isNewline(ch)) {
						// Going backward, a newline at the start position belongs to the line that
						// ends there and is passed over. An earlier newline ends the line without
						// being counted.
						if (i != start) {
							return start - i;
						}
					}
					else if (isBreak(ch)) {
						prevWordEnd = i;
					}
					rowWidth += glyphWidth(ch);
					rowWidth += charSpacing;
					if (rowWidth >= maxWidth) {
						if (wordWrap) {
							// Break chars from the last break found up to start are skipped, so
							// the line begins at the first non-break char after it.
							if (prevWordEnd >= i) {
								/** Skip breaks after the last word */
								int j = prevWordEnd;
								for (; j < start; j++) {
									if (!isBreak(readCharAt(j))) {
										return start - j;
									}
								}
								return start - i;
							}
							else {
								return start - i;
							}
						}
						else {
							return start - i;
						}
					}
				}
			}
		}
		// Reaching the book start returns start, so paintPage moves the cursor back to 0.
		return start;
	}

	/** Printable characters are above code 32 */
	private boolean isPrintable(char ch) {
		return (ch > 32);
	}

	/** New line start */
	private boolean isNewline(char ch) {
		return (ch == '\n');
	}

	/** Space and control characters */
	private boolean isBlank(char ch) {
		return (ch <= 32);
	}

	/** Characters after which a line may break */
	private boolean isBreak(char ch) {
		return (ch == '.' || ch == ',' || ch <= ' ');
	}

	/** Check whether a character is of a right-to-left script */
	private boolean isRtl(char ch) {
		// 1424 to 2047 is U+0590 to U+07FF, which holds the Hebrew and Arabic blocks. One such
		// char makes the whole line right-aligned.
		return ch >= 1424 && ch <= 2047;
	}

	/** Worker thread: handles posted events */
	public void run() {
		long sysTime;

		/** Last taken event, for error reports */
		int event = -1;
		boolean autoBacklightWorked = true;
		try {
			sleepMs(200);
			appState = STATE_BLANK;
			waitForPaint(STATE_BLANK);
			appState = STATE_SPLASH;
			waitForPaint(STATE_SPLASH);
			// Called from the worker itself, isAlive is always true, so the loop ends only through
			// the APP_FINISH return or an exception.
			while (worker.isAlive()) {
				event = takeEvent();
				switch (event) {
				case EVENT_NONE: {
					sleepMs(100);
					if (appState == APP_FINISH)
						return;
					sysTime = System.currentTimeMillis();
					// autoScrollDelay is in seconds: 3 turns the page after 3000 ms. showPage also
					// resets lastAutoScrollTime, so a manual turn restarts the wait.
					if (autoScroll && displayActive &&
									lastAutoScrollTime + autoScrollDelay * 1000 < sysTime) {
						postEvent(EVENT_NEXT, 0);
						lastAutoScrollTime = sysTime;
					}
					if (hasBacklightControl && autoBacklightWorked) {
						try {
							int currentLevel = 0;
							switch (backlightMode) {
							case 1:
								currentLevel = backlightLevel;
								break;
							default:
								// In every mode but 1, autoscrolling keeps the light at the set
								// level.
								if (autoScroll) {
									currentLevel = backlightLevel;
									break;
								}
								// Modes 2..5 keep the light on for 10..40 s after the last key or
								// command; mode 3 gives 20000 ms. Mode 0 gives -10000 ms and stays
								// off.
								if (lastActivityTime + 10000 * (backlightMode - 1) >= sysTime) {
									currentLevel = backlightLevel;
								}
								break;
							}
							canvasInit.setLight(currentLevel);
						}
						catch (Throwable ex) {
							// One failure stops all further backlight calls for the session.
							autoBacklightWorked = false;
						}
					}
				}
				continue;
				case EVENT_SHOW:
					break;
				case EVENT_NEXT: {
					// The next page is already prepared in the buffer
					position = targetPosition;
					pageLength = targetLength;
					showPage();
				}
				continue;
				case EVENT_PREV: {
					// At the start the first page is painted forward. Otherwise the page ending at
					// position is painted backward, and its length is the step back.
					if (position <= 0) {
						position = 0;
						pageLength = paintPage(pageBuffer.getGraphics(), position, true);
					}
					else {
						pageLength = paintPage(pageBuffer.getGraphics(), position, false);
					}
					position -= pageLength;
					if (position < 0) {
						position = 0;
					}
					showPage();
				}
				continue;
				case EVENT_SEARCH: {
					int pos = findText(takenArg, searchText);
					if (pos == -1) {
						if (searchCancelled)
							searchProgressForm.setTitle("Cancelled");
						else {
							searchProgressForm.setTitle("Not Found");
							gauges[0].setValue(bookSize - 1);
						}
						// Ok replaces Cancel. Its command reaches EVENT_MAIN in commandAction and
						// returns to the page, so the buffer gets the current page again.
						pageLength = paintPage(pageBuffer.getGraphics(), position, true);
						searchProgressForm.removeCommand(cancelCmd);
						searchProgressForm.addCommand(okCmd);
						continue;
					}
					position = pos;
					pageLength = paintPage(pageBuffer.getGraphics(), position, true);
					showPage();
				}
				continue;
				case EVENT_MAIN: {
					showPage();
				}
				continue;
				case EVENT_REPAINT:
					pageLength = paintPage(pageBuffer.getGraphics(), position, true);
					continue;
				case EVENT_INIT:
					initData();

					// Keep the splash screen for a while or until a key is pressed
					for (int i = 0; i < 10; i++) {
						// The splash stays up to 10 x 200 ms = 2 s, less after a key press.
						sleepMs(200);
						if (anyKeyPressed)
							break;
					}
					// The buffer takes the canvas size recorded by the last paintSplash.
					pageBuffer =
									Image.createImage(clipWidth, clipHeight);
					sessionStart = System.currentTimeMillis();
					appState = APP_RUN;
					splashImage = null;
					if (!midp2 && !hasBacklightControl) {
						canvas.addCommand(menuCmd);
						canvas.setCommandListener(this);
					}
					// Opening needs the stored password to match; otherwise the password form
					// decides.
					if (checkPassword(password)) {
						// Open at the last bookmark
						takenArg = bookmarkPositions[0];
						break;
					}
					showPasswordForm();
					continue;
				default:
					continue;
				}
				position = takenArg;
				// Positions at or past the end paint the last page backward from bookSize - 1.
				if (position >= bookSize) {
					position = bookSize - 1;
					pageLength = paintPage(pageBuffer.getGraphics(), position, false);
					position -= pageLength;
				}
				else {
					pageLength = paintPage(pageBuffer.getGraphics(), position, true);
				}
				showPage();
			}
			return;
		}
		catch (Exception e) {
			showFatalError(new String[] {
											"run " + event,
											e.getClass() + " " + e.getMessage()});
		}
	}

	public void pauseApp() {
	}

	/** Repaint canvas until the required state is painted, at most 10 times */
	private void waitForPaint(int requiredState) {
		// Up to 10 tries, 200 ms apart, so about 2 s before going on without the state painted.
		for (int count = 0; count < 10; count++) {
			if (lastPaintedState == requiredState)
				return;
			canvas.repaint();
			sleepMs(200);
		}
	}
}
