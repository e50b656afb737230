/*
 * Runs a full-screen reader that shows nested menus and text pages, drawn with a bitmap-font
 * renderer over themed bars and a background. The run thread reads /sys/settings.txt, prepares
 * colours, bar images and the splash, then enters loadMenu for main.mnu. A menu file gives
 * title/target pairs: a target ending in ".mnu" recurses into loadMenu with menuDepth raised,
 * "[exit]" asks to quit, and any other target opens loadText. The key and pointer callbacks only
 * write static fields, which the polling loops read and clear. Drawing goes into the shared
 * off-screen graphics and appears on flushGraphics; a clip-limited repaint refreshes the clock
 * once a second.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class ReaderCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * Off-screen graphics of this GameCanvas, set in the constructor; every draw routine writes
     * here and nothing appears until flushGraphics.
     */
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set to 1 in run only when the settings flag is 'y' and the background image was loaded,
     * resized and blended; drawBackground reads it.
     */
    private static int hasBackground;
    /**
     * Holds the answer to the sound prompt in run: 1 after the left label, 0 after the right one
     * or when music is off in settings.
     */
    private static int soundEnabled;
    /**
     * Taken from the bar images after they are widened and possibly doubled, so the content area
     * is screenHeight - (topBarHeight + bottomBarHeight).
     */
    private static int topBarHeight;
    private static int bottomBarHeight;
    private static int backgroundColor;
    private static int textColor;
    private static int clockColor;
    private static int clockShadowColor;
    private static int selectionColor;
    private static int selectionBorderColor;
    /**
     * Written by the event callbacks and read by the busy loop in waitForInput and the other
     * loops; keyReleased sets it back to 0, so it is non-zero only while a key is down.
     */
    private static volatile int heldKey;
    /**
     * Set on each press and not cleared on release, so a short tap is still seen by the next loop
     * pass; the loops clear it after they act.
     */
    private static int pressedKey;
    /**
     * Game action of the last pressed key, or 0 when the code has none.
     */
    private static int gameAction;
    /**
     * Filled by keyRepeated while a key is held; the menu loops copy it into gameAction so holding
     * UP or DOWN keeps moving the selection.
     */
    private static int repeatedAction;
    private static int rightSoftKey;
    private static int leftSoftKey;
    /**
     * Pixels the text moves for one UP or DOWN press when auto-scroll is off.
     */
    private static int lineScroll;
    /**
     * Pixels moved per loop pass while auto-scrolling; the key and drag adjustments change it by
     * one and never raise it past 10 or lower it below 1.
     */
    private static int autoScrollSpeed;
    private static int fontHeight;
    /**
     * Height of the bitmap font from TextRenderer, used to centre labels and the clock inside the
     * bars.
     */
    private static int lineHeight;
    /**
     * Height of one menu row: twice lineHeight on touch screens, lineHeight + 2 otherwise, set in
     * run before the first menu.
     */
    private static int rowHeight;
    /**
     * Toggled by the 0 key during auto-scroll and passed as the drawScrollbar flag while
     * auto-scroll runs; run starts it at 0.
     */
    private static int autoScrollBar;
    private static Font font;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image topBarImage;
    private static Image bottomBarImage;
    private static Calendar calendar;
    /**
     * Per-level menu state indexed by menuDepth; 51 slots let depths 0 to 50 be stored.
     */
    private static String[] menuTitles = new String[51];
    private static String[] menuFiles = new String[51];
    /**
     * Remembers the selected row at each depth, so returning to a menu selects the item that was
     * opened; it is reset to 0 when a level is left with back.
     */
    private static int[] menuSelection = new int[51];
    private static int menuDepth;
    public static ReaderCanvas instance;
    /**
     * Coordinates of the last press; the drag code moves pointerY to dragY after each step, so the
     * next drag delta is measured from there.
     */
    private static int pointerX;
    private static int pointerY;
    private static int dragY;
    /**
     * 1 when the finger moved up since the last step (dragY < pointerY), 2 when it moved down, 0
     * when idle or released.
     */
    private static int dragDirection;
    private static boolean touched;
    private static Command openCommand;
    private static Command backCommand;
    private static TextBox linkBox;

    public ReaderCanvas() {
        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated, which
        // the loops depend on.
        super(false);
        // Full-screen mode is set before reading the size, so width and height cover the whole
        // display.
        this.setFullScreenMode(true);
        instance = this;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        graphics = this.getGraphics();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        fontHeight = font.getHeight();
        dragDirection = 0;
        dragY = 0;
        pointerY = 0;
        pointerX = 0;
        Resources.open("font/sys.dat", 0);
        openCommand = new Command("Korvin", Command.OK, 1);
        backCommand = new Command("Orqaga", Command.BACK, 0);
        // All loading and the menu loops run on this thread, so the constructor returns at once
        // and the callbacks stay free to update the input fields.
        new Thread(this).start();
    }

    // Parses "r,g,b" or "a,r,g,b" into a packed colour value.
    private static int parseColor(String text) {
        // Splits the text on commas into parts; for example "255,0,128" gives "255", "0", "128".
        Vector parts = new Vector();
        int index = 0;

        try {
            while(true) {
                int comma;
                if ((comma = text.indexOf(',')) != -1) {
                    parts.addElement(text.substring(0, comma));
                    text = text.substring(comma + 1, text.length());
                    continue;
                }

                // Text after the last comma is added only if it is non-empty, so a trailing comma
                // adds no part.
                if (text.length() != 0) {
                    parts.addElement(text);
                }
                break;
            }
        } catch (Exception e) {
        }

        int alpha;
        // Four or more parts mean the first is alpha, placed in the top byte; "10,255,0,128" gives
        // 10 << 24 = 167772160 for alpha.
        if (parts.size() > 3) {
            alpha = Integer.parseInt((String)parts.elementAt(index++)) << 24;
        } else {
            alpha = 0;
        }

        // Red, green and blue are shifted and added: "255,0,128" gives 16711680 + 0 + 128 =
        // 16711808. The parts are summed without masking, so a component over 255 carries into the
        // next byte.
        int color = alpha + ((Integer.parseInt((String)parts.elementAt(index++)) << 16) + (Integer.parseInt((String)parts.elementAt(index++)) << 8) + Integer.parseInt((String)parts.elementAt(index)));
        return color;
    }

    /**
     * Fills with backgroundColor first, so areas the image leaves uncovered still show the theme
     * colour; the image was resized to the screen in run.
     */
    private static void drawBackground() {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (hasBackground == 1) {
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    private static void drawBars() {
        // The bottom bar is drawn at screenHeight - bottomBarHeight so its lower edge meets the
        // screen bottom.
        graphics.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(bottomBarImage, 0, screenHeight - bottomBarHeight, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawClock() {
        // A new Calendar is taken on each call, so the clock shows the time of this repaint.
        calendar = Calendar.getInstance();
        String hours = calendar.get(Calendar.HOUR_OF_DAY) + "";
        String minutes = calendar.get(Calendar.MINUTE) + "";
        // Single digits get a leading zero: 9 hours and 5 minutes become "09:05".
        if (hours.length() == 1) {
            hours = '0' + hours;
        }

        if (minutes.length() == 1) {
            minutes = '0' + minutes;
        }

        String clock = hours + ":" + minutes;
        int clockWidth = TextRenderer.stringWidth(clock);
        int clockX = screenWidth / 2 - clockWidth / 2;
        // Centres one text line in the bottom bar: with screenHeight 320, bottomBarHeight 20 and
        // lineHeight 10, clockY is 320 - (10 + 5) = 305.
        int clockY = screenHeight - (bottomBarHeight / 2 + lineHeight / 2);
        // outline first, then the clock itself on top
        TextRenderer.setColor(clockShadowColor);
        TextRenderer.drawString(clock, clockX + 1, clockY);
        TextRenderer.drawString(clock, clockX - 1, clockY);
        TextRenderer.drawString(clock, clockX, clockY + 1);
        TextRenderer.drawString(clock, clockX, clockY - 1);
        TextRenderer.setColor(clockColor);
        TextRenderer.drawString(clock, clockX, clockY);
        // TextRenderer colour is shared state, so it is set back to textColor for the text and
        // labels drawn after the clock.
        TextRenderer.setColor(textColor);
    }

    /**
     * Public wrapper so code outside this class can push the off-screen buffer to the display.
     */
    public final void flush() {
        this.flushGraphics();
    }

    private static void drawTitles(String title, String leftLabel, String rightLabel) {
        // Title goes centred in the top bar. Both soft labels sit on the same line, centred in the
        // bottom bar, inset 3 px from the edges.
        TextRenderer.drawString(title, screenWidth / 2 - TextRenderer.stringWidth(title) / 2, topBarHeight / 2 - lineHeight / 2);
        TextRenderer.drawString(leftLabel, 3, screenHeight - (bottomBarHeight / 2 + lineHeight / 2));
        TextRenderer.drawString(rightLabel, screenWidth - TextRenderer.stringWidth(rightLabel) - 3, screenHeight - (bottomBarHeight / 2 + lineHeight / 2));
    }

    // Returns 1 for a tap on the left soft label, 2 for the right one, 3 for the title bar, else 0.
    private static int pollTouchZone() {
        int zone;
        // Uses the coordinates of the last press. Comparisons are strict, so a tap exactly at x =
        // screenWidth / 2, for example x = 120 on a 240 px screen, or at x = 0 gives zone 0.
        if (pointerY > screenHeight - bottomBarHeight) {
            if (pointerX > 0 & pointerX < screenWidth / 2) {
                zone = 1;
            } else if (pointerX < screenWidth & pointerX > screenWidth / 2) {
                zone = 2;
            } else {
                zone = 0;
            }
        } else if (pointerY > 0 & pointerY < topBarHeight) {
            zone = 3;
        } else {
            zone = 0;
        }

        // The coordinates are cleared only when a zone is hit, so one tap is reported once, while
        // taps inside the content area stay for TextLayout.tap.
        if (zone != 0) {
            pointerY = 0;
            pointerX = 0;
        }

        return zone;
    }

    private void paintText(String title, int hasLinks, int position, int contentHeight, int drawScrollbar) {
        String linkLabel = "";
        // The left soft label is filled in only when the page found a [url] section, the same
        // condition under which loadText opens the link list.
        if (hasLinks == 1) {
            linkLabel = "Silka";
        }

        drawBackground();
        // The text is clipped to the area between the bars, so lines scrolled past the edges
        // cannot draw over the bar images painted next.
        graphics.setClip(0, topBarHeight, screenWidth, screenHeight - (topBarHeight + bottomBarHeight));
        TextRenderer.paint();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBars();
        drawClock();
        // The scrollbar is drawn only when the text is taller than the content area and the caller
        // passes a non-zero drawScrollbar.
        if (contentHeight > screenHeight - (topBarHeight + bottomBarHeight) && drawScrollbar != 0) {
            Scrollbar.setPosition(position);
            Scrollbar.paint();
        }

        drawTitles(title, linkLabel, "Orqaga");
        this.flushGraphics();
    }

    private void paintMenu(String title, String rightLabel, int contentHeight, int viewHeight, int visibleRows, int full) {
        // With full == 0, every later draw is clipped to the bottom bar, and the clip is restored
        // after the flush. So the clock is redrawn, and the items and the scrollbar are left as
        // they are.
        if (full == 0) {
            graphics.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        }

        drawBackground();
        if (full != 0) {
            TextLayout.paintBackground();
            TextLayout.paintItems();
        }

        if (contentHeight > viewHeight && full != 0) {
            // The position is the row just past the last visible one: firstRow 3 with rowOffset 5
            // and 8 visible rows gives 3 + 1 + 8 = 12.
            Scrollbar.setPosition(TextLayout.firstRow + (TextLayout.rowOffset == 0 ? 0 : 1) + visibleRows);
            Scrollbar.paint();
        }

        drawBars();
        drawClock();
        drawTitles(title, "", rightLabel);
        this.flushGraphics();
        if (full == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

    }

    private static String ellipsize(String text) {
        int maxWidth = screenWidth;
        // Text narrower than the screen comes back unchanged; otherwise it is cut at the first
        // prefix wider than screenWidth - 10.
        if (TextRenderer.stringWidth(text) >= maxWidth) {
            for(int length = 0; length < text.length(); ++length) {
                if (TextRenderer.stringWidth(text.substring(0, length)) > maxWidth - 10) {
                    // One more character is dropped before adding "...": if the 20-character
                    // prefix is the first too wide, the result is the first 19 characters plus
                    // "...".
                    text = text.substring(0, length - 1) + "...";
                    return text;
                }
            }
            // Reached when no shorter prefix exceeds the limit, since the loop stops before the
            // full length; the text comes back unchanged.
            return text;
        }

        return text;
    }

    /**
     * Shows one menu level and runs its input loop. It returns on back at depth above 0 or on a
     * failed network load; deeper menus and text pages run inside its loop, and on their return
     * this level rebuilds the shared TextLayout from its own saved titles.
     */
    private void loadMenu(String title, String file) throws Exception {
        long lastPaint = 0L;
        String shortTitle = ellipsize(title);
        // The dimming overlay is drawn only on displays with at least 256 alpha levels; the colour
        // value is passed to ImageUtil.fillAlpha as it is.
        if (NDGE.display.numAlphaLevels() >= 256) {
            ImageUtil.fillAlpha(graphics, 0, topBarHeight, screenWidth, screenHeight - (topBarHeight + bottomBarHeight), 2130706432);
        }

        String exitPrompt = "Nahotki bizni tark etayapsiz?";
        // Input is cleared, so the key or tap that opened this menu is not handled again by the
        // new loop.
        dragY = 0;
        pointerY = 0;
        heldKey = 0;
        repeatedAction = 0;
        gameAction = 0;
        pressedKey = 0;
        touched = false;
        String rightLabel;
        // The root level offers an exit label on the right; deeper levels offer going back.
        if (menuDepth == 0) {
            rightLabel = "Chiqish";
        } else {
            rightLabel = "Orqaga";
        }
        // Title and file are recorded only for depths below 50, keeping writes inside the 51-slot
        // arrays.
        if (menuDepth < 50) {
            menuTitles[menuDepth] = shortTitle;
            menuFiles[menuDepth] = file;
        }

        Vector targets = new Vector();
        Vector titles = new Vector();
        TextLayout.clear();
        if (!file.startsWith("http://")) {
            TextLoader.open("/sys/" + file);
        } else {
            TextLoader.open(file);

            // TextLoader.status 0 means the fetch is still pending; this thread waits in 1 ms
            // steps until it changes.
            while (TextLoader.status == 0) {
                Thread.sleep(1L);
            }

            TextLoader.complete();
            switch (TextLoader.status) {
                case -2:
                    this.showMessage("O'qishda xato");
                    // On failure a message is shown, then the call returns to the menu one level
                    // up, the one the failing menu was chosen from, which shows its items again.
                    --menuDepth;
                    return;
                case -1:
                    this.showMessage("Yoqishda xato");
                    --menuDepth;
                    return;
                default:
                    break;
            }
        }

        // menu files hold pairs of lines: item title, then its target
        while(true) {
            // Each pass reads a title line and then a target line; an empty line at end of file
            // ends the list.
            String itemTitle = TextLoader.readLine().trim();
            if (TextLoader.isEof() && itemTitle.length() == 0) {
                break;
            }

            // A title whose target line is missing at end of file is dropped, so titles and
            // targets stay paired by index.
            String itemTarget = TextLoader.readLine().trim();
            if (TextLoader.isEof() && itemTarget.length() == 0) {
                break;
            }

            TextLayout.add(itemTitle);
            titles.addElement(itemTitle);
            targets.addElement(itemTarget);
        }

        TextLoader.close();
        int itemCount = TextLayout.getCount();
        int contentHeight;
        int viewTop;
        int viewHeight;
        // A menu at least as tall as the content area fills it from the top bar down; a shorter
        // one is centred.
        if ((contentHeight = TextLayout.getHeight()) >= screenHeight - (topBarHeight + bottomBarHeight)) {
            viewTop = topBarHeight;
            viewHeight = screenHeight - (topBarHeight + bottomBarHeight);
        } else {
            // short menus are centred vertically
            viewTop = screenHeight / 2 - contentHeight / 2;
            viewHeight = screenHeight - (screenHeight / 2 - contentHeight / 2 + bottomBarHeight);
        }

        // Whole rows that fit: 190 px of view with 20 px rows gives 9.
        int visibleRows = viewHeight / rowHeight;
        TextLayout.setBounds(5, viewTop, screenWidth - 10, viewHeight);
        // Restores the row remembered for this depth, 0 on the first visit.
        TextLayout.select(menuSelection[menuDepth]);
        if (contentHeight > viewHeight) {
            // The scrollbar is set up only when the items overflow the view; paintMenu checks the
            // same condition before drawing it.
            Scrollbar.init(screenWidth - 4, viewTop, viewHeight, visibleRows, visibleRows, TextLayout.getCount(), graphics);
            lastPaint = System.currentTimeMillis();
        }

        paintMenu(shortTitle, rightLabel, contentHeight, viewHeight, visibleRows, 1);

        while(true) {
            int zone = pollTouchZone();
            // Dragging scrolls only when the menu overflows its view; a drag on a short menu falls
            // through to the plain input branch.
            if (dragDirection != 0 && contentHeight > viewHeight) {
                switch (dragDirection) {
                    case 1: {
                        int offset;
                        // Finger moved up: the scroll offset in pixels grows by the drag distance.
                        // With rowHeight 20, firstRow 2, rowOffset 5 and a 30 px drag, offset 75
                        // gives firstRow 3 and rowOffset 15.
                        if ((offset = TextLayout.firstRow * rowHeight + TextLayout.rowOffset + (pointerY - dragY)) + viewHeight < contentHeight) {
                            TextLayout.firstRow = offset / rowHeight;
                            TextLayout.rowOffset = offset - TextLayout.firstRow * rowHeight;
                            break;
                        }
                        if (contentHeight > viewHeight) {
                            // Past the end, the view is pinned to the last rows: 20 items,
                            // viewHeight 190, rowHeight 20 give firstRow 20 - 9 - 1 = 10 and
                            // rowOffset 10 * 20 - 190 = 10.
                            TextLayout.firstRow = itemCount - viewHeight / rowHeight - 1;
                            TextLayout.rowOffset = (itemCount - TextLayout.firstRow) * rowHeight - viewHeight;
                        }
                        break;
                    }
                    case 2: {
                        int offset;
                        // Finger moved down: the offset shrinks by the drag distance; at zero or
                        // below the view snaps to the top row.
                        if ((offset = TextLayout.firstRow * rowHeight + TextLayout.rowOffset - (dragY - pointerY)) > 0) {
                            TextLayout.firstRow = offset / rowHeight;
                            TextLayout.rowOffset = offset - TextLayout.firstRow * rowHeight;
                            break;
                        }
                        TextLayout.rowOffset = 0;
                        TextLayout.firstRow = 0;
                        break;
                    }
                    default:
                        break;
                }

                // Moving pointerY to dragY makes the next drag step measure only the movement
                // since this one, so the list follows the finger instead of accelerating.
                pointerY = dragY;
                lastPaint = System.currentTimeMillis();
                paintMenu(shortTitle, rightLabel, contentHeight, viewHeight, visibleRows, 1);
            } else if (heldKey != 0 | pressedKey != 0 | repeatedAction != 0 | zone != 0 | touched) {
                lastPaint = System.currentTimeMillis();
                if (repeatedAction != 0) {
                    gameAction = repeatedAction;
                }

                // A touch inside the list lets TextLayout pick the row; whether that tap activates
                // it is read back through getActivated.
                if (touched) {
                    TextLayout.tap(pointerX, pointerY);
                }

                if (gameAction == UP) {
                    TextLayout.moveUp();
                } else if (gameAction == DOWN) {
                    TextLayout.moveDown();
                } else if (gameAction == FIRE | TextLayout.getActivated() == 1) {
                    int selected = TextLayout.getSelectedIndex();
                    String selectedText = TextLayout.getSelectedText();
                    // The selection and the scroll position are saved, so this level can be
                    // restored after the chosen item returns.
                    menuSelection[menuDepth] = selected;
                    int row = TextLayout.firstRow;
                    int rowOffset = TextLayout.rowOffset;
                    // The target "[exit]" is matched after lower-casing and trimming, so "[EXIT] "
                    // also asks to quit.
                    if (targets.elementAt(selected).toString().toLowerCase().trim().equals("[exit]")) {
                        if (this.confirm(exitPrompt, 1) != 0) {
                            NDGE.midlet.destroyApp(true);
                        }
                    } else if (((String)targets.elementAt(selected)).endsWith(".mnu")) {
                        // The depth is raised before the call, so the submenu records its title
                        // and file at the new level. Going back returns here.
                        ++menuDepth;
                        this.loadMenu(selectedText, (String)targets.elementAt(selected));
                    } else {
                        this.loadText(selectedText, targets.elementAt(selected).toString());
                    }

                    // A submenu, a link list or a failed load left its own items in the list, so
                    // this menu's items go back in it, scrolled as they were. The scrollbar is
                    // rebuilt for this menu too, because a submenu or a text page reconfigured it.
                    TextLayout.clear();
                    for (int item = 0; item < titles.size(); item++) {
                        TextLayout.add(titles.elementAt(item).toString());
                    }

                    TextLayout.setBounds(5, viewTop, screenWidth - 10, viewHeight);
                    TextLayout.firstRow = row;
                    TextLayout.rowOffset = rowOffset;
                    TextLayout.select(menuSelection[menuDepth]);
                    Scrollbar.init(screenWidth - 4, viewTop, viewHeight, visibleRows, visibleRows, TextLayout.getCount(), graphics);
                } else if (pressedKey == rightSoftKey | pressedKey == KEY_POUND | zone == 2) {
                    pressedKey = 0;
                    heldKey = 0;
                    repeatedAction = 0;
                    gameAction = 0;
                    touched = false;
                    // At the root, back asks to quit instead of leaving the loop, so the root
                    // loadMenu call does not return here.
                    if (menuDepth == 0) {
                        if (this.confirm(exitPrompt, 1) != 0) {
                            NDGE.midlet.destroyApp(true);
                        }
                    } else {
                        // The remembered row for the level being left is reset, so opening it
                        // again starts at its first item.
                        menuSelection[menuDepth] = 0;
                        // After the decrement the depth is clamped into 0 to 50, keeping the array
                        // index in range.
                        if (--menuDepth < 0 | menuDepth > 50) {
                            menuDepth = 0;
                        }

                        // returns to the menu one level up, which opened this one
                        return;
                    }
                }

                paintMenu(shortTitle, rightLabel, contentHeight, viewHeight, visibleRows, 1);
                // While a key is repeating the input fields are kept, so the next pass moves the
                // selection again.
                if (repeatedAction == 0) {
                    pressedKey = 0;
                    heldKey = 0;
                    repeatedAction = 0;
                    gameAction = 0;
                    touched = false;
                }
            }

            // refresh the clock once a second
            if (System.currentTimeMillis() - lastPaint >= 1000L) {
                // A repaint clipped to the bottom bar once a second, measured from the last full
                // repaint, keeps the clock current.
                paintMenu(shortTitle, rightLabel, contentHeight, viewHeight, visibleRows, 0);
            }

            Thread.sleep(1L);
            // TextLayout.update is called on every pass, idle or not.
            TextLayout.update();
        }
    }

    /**
     * Draws white text over whatever is on screen, without clearing it, then blocks until back is
     * given.
     */
    public final void showMessage(String message) {
        graphics.setColor(255, 255, 255);
        // Wrapping is used when the message is too wide or contains '\r'. Otherwise one
        // centred line is drawn.
        if (!(font.stringWidth(message) < screenWidth & message.indexOf('\r') == -1)) {
            // Wrapped lines start at the top bar with a 10 px margin on each side and stop before
            // a line would reach the bottom bar.
            int lineY = topBarHeight;
            Vector wrapped;
            String[] lines = new String[(wrapped = TextRenderer.wrap(message, screenWidth - 20)).size()];
            wrapped.copyInto(lines);
            System.gc();
            for (int line = 0; line < lines.length; line++) {
                graphics.drawString(lines[line], 10, lineY, Graphics.TOP | Graphics.LEFT);
                if ((lineY += fontHeight) >= screenHeight - bottomBarHeight) {
                    break;
                }
            }
        } else {
            // A single short line is centred both ways with the system font.
            graphics.drawString(message, screenWidth / 2 - font.stringWidth(message) / 2, screenHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        }

        this.flushGraphics();

        try {
            int zone;
            do {
                // The loop watches heldKey, so the right soft key or # must still be down when
                // polled; a tap on the right half of the bottom bar also ends the wait.
                zone = pollTouchZone();
            } while (!(heldKey == rightSoftKey | heldKey == KEY_POUND | zone == 2));

            // Input is cleared, so the key that dismissed the message is not handled again by the
            // caller.
            repeatedAction = 0;
            gameAction = 0;
            pressedKey = 0;
            heldKey = 0;
            touched = false;
        } catch (Exception e) {
        }
    }

    /**
     * Loads one text page and runs its reading loop until back is given, opening the link list
     * from inside. It returns into the calling menu loop, which then restores its own items.
     */
    private void loadText(String title, String file) throws Exception {
        String shortTitle = ellipsize(title);
        // The renderer is reset before loading, so images and text from the previous page do not
        // carry over.
        TextRenderer.reset();
        System.gc();
        String content = "";
        Vector linkUrls = new Vector();
        Vector linkTitles = new Vector();
        int hasLinks = 0;
        int imageCount = 0;
        int autoScroll = 0;
        int scrollOffset = 0;
        long lastPaint = 0L;
        // The overlay is flushed at once, so the dimmed screen shows while the file loads.
        if (NDGE.display.numAlphaLevels() >= 256) {
            ImageUtil.fillAlpha(graphics, 0, topBarHeight, screenWidth, screenHeight - (topBarHeight + bottomBarHeight), 2130706432);
            this.flushGraphics();
        }

        if (!file.startsWith("http://")) {
            TextLoader.open("/text/" + file);
        } else {
            TextLoader.open(file);

            while (TextLoader.status == 0) {
                Thread.sleep(1L);
            }

            TextLoader.complete();
            switch (TextLoader.status) {
                // On a failed fetch the message is shown and the call returns, leaving the
                // caller's menu loop to restore its list.
                case -2:
                    this.showMessage("O'qishda xato");
                    return;
                case -1:
                    this.showMessage("Yoqishda xato");
                    return;
                default:
                    break;
            }
        }

        while(true) {
            String line = TextLoader.readLine().trim();
            if (TextLoader.isEof() && line.length() == 0) {
                break;
            }

            // Each line is appended unless the [url] branch below turns this off.
            int appendLine = 1;
            // an [img] line is followed by the image file name
            if (line.toLowerCase().equals("[img]")) {
                // The line after [img] names a file under /img/. That line is not trimmed, unlike
                // the others. In the text the image becomes a placeholder numbered in load order,
                // so the second image gives "[IMG 1]".
                TextRenderer.addImage(ImageUtil.loadImage("/img/" + TextLoader.readLine()));
                line = "[IMG " + Integer.toString(imageCount) + "]";
                ++imageCount;
                appendLine = 1;
            }

            // an [url] line starts the list of title/address pairs
            if (line.toLowerCase().equals("[url]")) {
                line = TextLoader.readLine().trim();
                // An empty line at end of file right after [url] ends loading with no link added.
                if (TextLoader.isEof() && line.length() == 0) {
                    break;
                }

                appendLine = 0;
                linkTitles.addElement(line);
                linkUrls.addElement(TextLoader.readLine().trim());
                hasLinks = 1;

                while(true) {
                    String linkTitle = TextLoader.readLine().trim();
                    if (!TextLoader.isEof() || linkTitle.length() != 0) {
                        String linkUrl = TextLoader.readLine().trim();
                        if (!TextLoader.isEof() || linkUrl.length() != 0) {
                            linkTitles.addElement(linkTitle);
                            linkUrls.addElement(linkUrl);
                            continue;
                        }
                    }
                    break;
                }
            }

            if (appendLine == 1) {
                // Each kept line gets '\r' after it, so lines "a" and "b" become "a\rb\r".
                content = content + line + String.valueOf('\r');
            }
        }

        TextLoader.close();
        drawBackground();
        // Text starts 5 px from the left and is screenWidth - 9 wide, leaving 4 px at the right
        // edge where the scrollbar is placed at screenWidth - 4.
        TextRenderer.setBounds(5, topBarHeight, screenWidth - 4 - 5, screenHeight - (topBarHeight + bottomBarHeight));
        int textHeight;
        // setText returns the total text height; the scrollbar is built only when that exceeds the
        // content area.
        if ((textHeight = TextRenderer.setText(content)) > screenHeight - (topBarHeight + bottomBarHeight)) {
            // The initial offset is kept so the scrollbar can be rebuilt the same way after the
            // link list reconfigures it.
            scrollOffset = TextRenderer.getOffset();
            Scrollbar.init(screenWidth - 4, topBarHeight, screenHeight - (topBarHeight + bottomBarHeight), screenHeight - (topBarHeight + bottomBarHeight), scrollOffset, textHeight, graphics);
            lastPaint = System.currentTimeMillis();
        }

        System.gc();
        this.paintText(shortTitle, hasLinks, TextRenderer.getOffset(), textHeight, 1);
        // One page of scrolling for LEFT and RIGHT equals the content area height.
        int pageHeight = screenHeight - (topBarHeight + bottomBarHeight);
        // Input is cleared, so the press that opened the page is not taken as a scroll command.
        heldKey = 0;
        gameAction = 0;
        pressedKey = 0;
        touched = false;

        while(true) {
            // The pass scrolls when auto-scroll is on or a drag is in progress, then repaints
            // before input is handled.
            if (autoScroll != 0 | dragDirection != 0) {
                if (autoScroll != 0) {
                    // Auto-scroll turns itself off once the renderer offset equals the text
                    // height.
                    if (TextRenderer.getOffset() == textHeight) {
                        autoScroll = 0;
                    } else {
                        TextRenderer.scrollDown(autoScrollSpeed);
                    }
                }

                // while auto-scrolling, dragging changes the speed instead of the position
                switch (dragDirection) {
                    // Finger moved up: during auto-scroll the speed rises by one and the drag is
                    // consumed; otherwise the text scrolls down by the drag distance.
                    case 1:
                        if (autoScroll != 0) {
                            if (autoScrollSpeed < 10) {
                                ++autoScrollSpeed;
                            }

                            dragDirection = 0;
                        } else {
                            TextRenderer.scrollDown(pointerY - dragY);
                        }

                        pointerY = dragY;
                        break;
                    // Finger moved down: during auto-scroll the speed drops by one; otherwise the
                    // text scrolls up by the drag distance.
                    case 2:
                        if (autoScroll != 0) {
                            if (autoScrollSpeed > 1) {
                                --autoScrollSpeed;
                            }

                            dragDirection = 0;
                        } else {
                            TextRenderer.scrollUp(dragY - pointerY);
                        }

                        pointerY = dragY;
                        break;
                    default:
                        break;
                }

                lastPaint = System.currentTimeMillis();
                // While auto-scrolling the scrollbar follows the 0-key toggle; otherwise it is
                // requested.
                this.paintText(shortTitle, hasLinks, TextRenderer.getOffset(), textHeight, autoScroll != 0 ? autoScrollBar : 1);
            }

            int zone = pollTouchZone();
            if (heldKey != 0 | pressedKey != 0 | zone != 0) {
                // During auto-scroll UP slows the speed and DOWN raises it; otherwise they move
                // the text by lineScroll pixels.
                if (gameAction == UP) {
                    if (autoScroll != 0) {
                        if (autoScrollSpeed > 1) {
                            --autoScrollSpeed;
                        }
                    } else {
                        lastPaint = System.currentTimeMillis();
                        TextRenderer.scrollUp(lineScroll);
                    }
                } else if (gameAction == DOWN) {
                    if (autoScroll != 0) {
                        if (autoScrollSpeed < 10) {
                            ++autoScrollSpeed;
                        }
                    } else {
                        lastPaint = System.currentTimeMillis();
                        TextRenderer.scrollDown(lineScroll);
                    }
                } else if (gameAction == RIGHT) {
                    lastPaint = System.currentTimeMillis();
                    // heldKey and gameAction stay set while a direction key is down, so this
                    // branch runs on each pass; the 100 ms pause spaces out page jumps.
                    TextRenderer.scrollDown(pageHeight);
                    Thread.sleep(100L);
                } else if (gameAction == LEFT) {
                    lastPaint = System.currentTimeMillis();
                    TextRenderer.scrollUp(pageHeight);
                    Thread.sleep(100L);
                } else if (pressedKey == KEY_NUM3) {
                    if (autoScroll == 0) {
                        lastPaint = System.currentTimeMillis();
                        TextRenderer.scrollUp(textHeight);
                    }
                } else if (pressedKey == KEY_NUM9) {
                    if (autoScroll == 0) {
                        lastPaint = System.currentTimeMillis();
                        TextRenderer.scrollDown(textHeight);
                    }
                } else if (pressedKey == KEY_NUM0 && autoScroll != 0) {
                    autoScrollBar = autoScrollBar != 0 ? 0 : 1;
                } else if (gameAction == FIRE) {
                    // FIRE toggles auto-scroll; clearing heldKey and gameAction keeps one press
                    // from toggling again on the next pass.
                    heldKey = 0;
                    gameAction = 0;
                    if (autoScroll == 0) {
                        autoScroll = 1;
                    } else {
                        autoScroll = 0;
                    }
                } else if (zone == 3) {
                    if (autoScroll == 0) {
                        if (this.confirm("Avtoskrolni yoqish?", 1) != 0) {
                            autoScroll = 1;
                        }
                    } else if (this.confirm("\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0430\u0432\u0442\u043e\u0441\u043a\u0440\u043e\u043b\u043b?", 1) != 0) {
                        autoScroll = 0;
                    }
                } else {
                    // Back comes from the right soft key, the # key held, or a tap on the right
                    // half of the bottom bar.
                    if (heldKey == rightSoftKey || heldKey == KEY_POUND || zone == 2) {
                        repeatedAction = 0;
                        gameAction = 0;
                        pressedKey = 0;
                        heldKey = 0;
                        touched = false;
                        // The renderer is reset on the way out, so the page's images and text are
                        // released before the caller continues.
                        TextRenderer.reset();
                        System.gc();
                        // Leaving the page returns into the caller's menu loop, which puts its
                        // items back in the list that the links used.
                        return;
                    }

                    // the left soft key opens the list of links found in the text
                    if ((pressedKey == leftSoftKey || heldKey == KEY_STAR || zone == 1) && hasLinks != 0) {
                        pressedKey = 0;
                        // The shared TextLayout now holds link titles in place of the menu items;
                        // the calling menu loop refills it after loadText returns.
                        TextLayout.clear();
                        for (int link = 0; link < linkTitles.size(); link++) {
                            TextLayout.add(linkTitles.elementAt(link).toString());
                        }

                        int linksHeight = TextLayout.getHeight();
                        int viewTop = topBarHeight;
                        int viewHeight;
                        // The link list always uses the full content area below the top bar.
                        int visibleRows = (viewHeight = screenHeight - (topBarHeight + bottomBarHeight)) / rowHeight;
                        long linksPaint = 0L;
                        String backLabel = "Orqaga";
                        TextLayout.setBounds(5, viewTop, screenWidth - 10, viewHeight);
                        // The scrollbar is set up only when the links overflow the view.
                        if (TextLayout.getHeight() > viewHeight) {
                            Scrollbar.init(screenWidth - 4, viewTop, viewHeight, visibleRows, visibleRows, TextLayout.getCount(), graphics);
                            linksPaint = System.currentTimeMillis();
                        }

                        paintMenu(shortTitle, backLabel, linksHeight, viewHeight, visibleRows, 1);

                        while (true) {
                            int linksZone = pollTouchZone();
                            // Drag scrolling follows the same offset rules as in loadMenu, using
                            // the link count for the end position.
                            if (dragDirection != 0 && linksHeight > viewHeight) {
                                switch (dragDirection) {
                                    case 1: {
                                        int offset;
                                        if ((offset = TextLayout.firstRow * rowHeight + TextLayout.rowOffset + (pointerY - dragY)) + viewHeight < linksHeight) {
                                            TextLayout.firstRow = offset / rowHeight;
                                            TextLayout.rowOffset = offset - TextLayout.firstRow * rowHeight;
                                            break;
                                        }
                                        if (linksHeight > viewHeight) {
                                            TextLayout.firstRow = TextLayout.getCount() - viewHeight / rowHeight - 1;
                                            TextLayout.rowOffset = (TextLayout.getCount() - TextLayout.firstRow) * rowHeight - viewHeight;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        int offset;
                                        if ((offset = TextLayout.firstRow * rowHeight + TextLayout.rowOffset - (dragY - pointerY)) > 0) {
                                            TextLayout.firstRow = offset / rowHeight;
                                            TextLayout.rowOffset = offset - TextLayout.firstRow * rowHeight;
                                            break;
                                        }
                                        TextLayout.rowOffset = 0;
                                        TextLayout.firstRow = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }

                                pointerY = dragY;
                                linksPaint = System.currentTimeMillis();
                                paintMenu(shortTitle, backLabel, linksHeight, viewHeight, visibleRows, 1);
                            } else if (heldKey != 0 || repeatedAction != 0 || linksZone != 0 || touched) {
                                linksPaint = System.currentTimeMillis();
                                if (repeatedAction != 0) {
                                    gameAction = repeatedAction;
                                }

                                if (touched) {
                                    TextLayout.tap(pointerX, pointerY);
                                }

                                if (gameAction == UP) {
                                    TextLayout.moveUp();
                                } else if (gameAction == DOWN) {
                                    TextLayout.moveDown();
                                }

                                // show the chosen address in an editable box
                                if (gameAction == FIRE || TextLayout.getActivated() == 1) {
                                    try {
                                        (linkBox = new TextBox(null, linkUrls.elementAt(TextLayout.getSelectedIndex()).toString().trim(), 1000, TextField.ANY)).setCommandListener(this);
                                        linkBox.addCommand(openCommand);
                                        linkBox.addCommand(backCommand);
                                        NDGE.display.setCurrent(linkBox);
                                    } catch (Exception e) {
                                    }
                                }

                                // Back leaves the link list for the text loop, rebuilding the text
                                // scrollbar from the saved offset when the text overflows.
                                if (pressedKey == rightSoftKey | pressedKey == KEY_POUND | linksZone == 2) {
                                    repeatedAction = 0;
                                    gameAction = 0;
                                    pressedKey = 0;
                                    heldKey = 0;
                                    touched = false;
                                    if (textHeight > screenHeight - (topBarHeight + bottomBarHeight)) {
                                        Scrollbar.init(screenWidth - 4, topBarHeight, screenHeight - (topBarHeight + bottomBarHeight), screenHeight - (topBarHeight + bottomBarHeight), scrollOffset, textHeight, graphics);
                                        lastPaint = System.currentTimeMillis();
                                    }
                                    break;
                                }

                                paintMenu(shortTitle, backLabel, linksHeight, viewHeight, visibleRows, 1);
                                // Input is cleared unless a key is repeating, so a held direction
                                // keeps moving the selection.
                                if (repeatedAction == 0) {
                                    gameAction = 0;
                                    repeatedAction = 0;
                                    pressedKey = 0;
                                    heldKey = 0;
                                    touched = false;
                                }

                                this.flushGraphics();
                            }

                            // A clock repaint clipped to the bottom bar once a second, measured
                            // from the last full repaint of the list.
                            if (System.currentTimeMillis() - linksPaint >= 1000L) {
                                paintMenu(shortTitle, backLabel, linksHeight, viewHeight, visibleRows, 0);
                            }

                            Thread.sleep(5L);
                            TextLayout.update();
                        }
                    }
                }

                // Without auto-scroll the page is repainted after handling. During auto-scroll
                // gameAction and heldKey are cleared, so one UP or DOWN press changes the speed by
                // one step and not on every pass.
                if (autoScroll == 0) {
                    this.paintText(shortTitle, hasLinks, TextRenderer.getOffset(), textHeight, 1);
                } else {
                    gameAction = 0;
                    heldKey = 0;
                }

                // pressedKey is cleared after each handled pass, so the key-3, key-9 and key-0
                // actions run once per press.
                pressedKey = 0;
            }

            if (System.currentTimeMillis() - lastPaint >= 1000L) {
                // The once-a-second repaint passes drawScrollbar 0, so that frame shows no
                // scrollbar until the next repaint that requests it.
                this.paintText(shortTitle, hasLinks, TextRenderer.getOffset(), textHeight, 0);
            }

            Thread.sleep(1L);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are handled only for the current link box; other displayables are ignored.
        if (displayable == linkBox) {
            if (command == openCommand) {
                try {
                    // The edited text in the box, not the stored address, is passed to
                    // platformRequest; exceptions are ignored and the box stays up.
                    NDGE.midlet.platformRequest(linkBox.getString());
                } catch (Exception e) {
                }
            } else if (command == backCommand) {
                // Back returns the display to this canvas and drops the box, so a later selection
                // builds a new one.
                NDGE.display.setCurrent(instance);
                linkBox = null;
            }
        }

    }

    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
        // Both fields take the code: pressedKey survives release for one handled pass, heldKey
        // only while the key is down.
        heldKey = keyCode;

        try {
            // getGameAction can throw for a code it does not accept, which leaves gameAction at 0.
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = 0;
        }

    }

    public final void keyReleased(int keyCode) {
        // pressedKey is left as it is, so a press released before the next loop pass is still
        // handled.
        repeatedAction = 0;
        gameAction = 0;
        heldKey = 0;
    }

    public final void keyRepeated(int keyCode) {
        try {
            // A repeat with no game action sets repeatedAction to 0, which stops repeating.
            repeatedAction = this.getGameAction(keyCode);
        } catch (Exception e) {
            repeatedAction = 0;
        }

    }

    public final void pointerPressed(int x, int y) {
        // touched stays true until release or until a loop clears it after handling the tap.
        touched = true;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        // Release ends any drag and clears the tap, so loops stop scrolling once the finger is
        // lifted.
        dragY = 0;
        dragDirection = 0;
        pointerY = 0;
        pointerX = 0;
        touched = false;
    }

    public final void pointerDragged(int x, int y) {
        dragDirection = 0;
        dragY = y;
        // Direction is judged against pointerY, which the loops move to dragY after each step; no
        // vertical movement leaves dragDirection at 0.
        if (y < pointerY) {
            dragDirection = 1;
        } else if (dragY > pointerY) {
            dragDirection = 2;
        }

    }

    // Busy-waits until a key or touch arrives or the time runs out.
    private static void waitForInput(long duration) {
        long start = System.currentTimeMillis();

        // Returns early as soon as a key is down or the screen is touched, otherwise after
        // duration milliseconds.
        while (heldKey == 0 && !touched && System.currentTimeMillis() - start < duration) {
        }

    }

    /**
     * Shows a prompt with two soft labels and blocks until one is chosen: 1 for the left label or
     * left bar tap, 0 for the right label or right bar tap.
     */
    private int confirm(String prompt, int withBackground) {
        // Input is cleared first, so the key that led here is not taken as the answer.
        pointerY = 0;
        pointerX = 0;
        gameAction = 0;
        pressedKey = 0;
        heldKey = 0;
        touched = false;
        int result = 0;
        // With withBackground 0 the screen is cleared to black, as the sound prompt in run needs
        // before the themed background exists.
        if (withBackground != 0) {
            drawBackground();
        } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        drawBars();
        // The prompt is centred horizontally and drawn one font height above the middle.
        TextRenderer.drawString(prompt, screenWidth / 2 - TextRenderer.stringWidth(prompt) / 2, screenHeight / 2 - fontHeight);
        drawTitles("", "Ha", "Yo'q");
        this.flushGraphics();

        try {
            while (true) {
                int zone = pollTouchZone();
                // Only pressedKey and bar taps count; keys other than the two soft keys are
                // ignored and the loop keeps waiting.
                if (pressedKey != 0 | zone != 0) {
                    if (pressedKey == leftSoftKey | zone == 1) {
                        result = 1;
                        break;
                    }

                    if (pressedKey == rightSoftKey | zone == 2) {
                        result = 0;
                        break;
                    }
                }

                Thread.sleep(5L);
            }
        } catch (Exception e) {
        }

        // Input is cleared again, so the answer key does not act on the caller's screen.
        pointerY = 0;
        pointerX = 0;
        gameAction = 0;
        pressedKey = 0;
        heldKey = 0;
        touched = false;
        return result;
    }

    /**
     * Startup sequence: settings, colours, soft-key codes, images, bitmap font, splash, optional
     * music, logo, then the root menu. Any exception along the way lands in the empty catch at the
     * end and stops the thread.
     */
    public final void run() {
        try {
            byte[] resourceTag = {112, 117, 98, 108, 105, 99};
            String separator = "-";
            String tmp;
            // each settings line holds a value followed by "-" and a description
            TextLoader.open("/sys/settings.txt");
            // Only the text before the first "-" is kept, so "0,0,0-background" gives "0,0,0"; a
            // line without "-" makes substring throw and stops startup.
            String bgColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String textColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String menuTextColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String accentColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String scrollbarColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String scrollbarBackColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String selectionColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String selectionBorderColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String clockColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String clockShadowColorText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String backgroundAlphaText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            // For the two flag lines only the first character matters; 'y' turns on the background
            // image or the music prompt.
            char backgroundFlag = TextLoader.readLine().charAt(0);
            char musicFlag = TextLoader.readLine().charAt(0);
            String lineScrollText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String autoScrollSpeedText = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            String musicExtension = (tmp = TextLoader.readLine()).substring(0, tmp.indexOf(separator));
            Resources.setKey(resourceTag, 0);
            TextLoader.close();
            lineScroll = Integer.parseInt(lineScrollText);
            autoScrollSpeed = Integer.parseInt(autoScrollSpeedText);
            int backgroundAlpha = Integer.parseInt(backgroundAlphaText);
            backgroundColor = parseColor(bgColorText);
            textColor = parseColor(textColorText);
            clockColor = parseColor(clockColorText);
            clockShadowColor = parseColor(clockShadowColorText);
            selectionColor = parseColor(selectionColorText);
            selectionBorderColor = parseColor(selectionBorderColorText);
            Scrollbar.setColors(parseColor(scrollbarColorText), parseColor(scrollbarBackColorText));
            // Soft-key codes are detected once here; every loop compares pressedKey or heldKey
            // with them.
            SoftKeys.detect();
            rightSoftKey = SoftKeys.getRightSoftKey();
            leftSoftKey = SoftKeys.getLeftSoftKey();
            Image splash = Resources.getImage(0);
            if (backgroundFlag == 'y') {
                // The background is resized when either side differs from the screen, then blended
                // with the alpha read from settings.
                if ((backgroundImage = ImageUtil.loadImage("/img/fon.png")).getWidth() != screenWidth | backgroundImage.getHeight() != screenHeight) {
                    backgroundImage = ImageUtil.resize(backgroundImage, screenWidth, screenHeight);
                }

                backgroundImage = ImageUtil.blend(backgroundImage, backgroundAlpha);
                hasBackground = 1;
            }

            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Bar images are stretched only when narrower than the screen.
            if ((topBarImage = ImageUtil.loadImage("/img/soft_1.png")).getWidth() < screenWidth) {
                topBarImage = ImageUtil.resize(topBarImage, screenWidth, topBarImage.getHeight());
            }

            if ((bottomBarImage = ImageUtil.loadImage("/img/soft_2.png")).getWidth() < screenWidth) {
                bottomBarImage = ImageUtil.resize(bottomBarImage, screenWidth, bottomBarImage.getHeight());
            }

            // On screens taller than 320 px both bars are doubled in height; the bar heights are
            // read only after this, so the layout follows the final images.
            if (screenHeight > 320) {
                topBarImage = ImageUtil.resize(topBarImage, screenWidth, topBarImage.getHeight() << 1);
                bottomBarImage = ImageUtil.resize(bottomBarImage, screenWidth, bottomBarImage.getHeight() << 1);
            }

            topBarHeight = topBarImage.getHeight();
            bottomBarHeight = bottomBarImage.getHeight();
            if ((logoImage = ImageUtil.loadImage("/img/logo.png")).getWidth() != screenWidth | logoImage.getHeight() != screenHeight) {
                logoImage = ImageUtil.resize(logoImage, screenWidth, screenHeight);
            }

            // A splash wider than the screen is resized to a screenWidth square.
            if (splash.getWidth() > screenWidth) {
                splash = ImageUtil.resize(splash, screenWidth, screenWidth);
            }

            TextRenderer.setScale(1);
            TextRenderer.setSpacing(0);
            // The bitmap font is loaded before getFontHeight, so lineHeight and everything centred
            // with it use this font.
            TextRenderer.loadFont("/font/font");
            TextRenderer.setColor(textColor);
            TextLayout.setTextColors(textColor, parseColor(menuTextColorText));
            TextRenderer.setAccentColor(parseColor(accentColorText));
            lineHeight = TextRenderer.getFontHeight();
            TextLayout.setHighlightColors(selectionColor, selectionBorderColor);
            int width = splash.getWidth();
            int height = splash.getHeight();
            // The fade runs only with at least 256 alpha levels: alpha 30 to 245 in steps of 5 is
            // 44 frames of up to 30 ms each, about 1.3 s, ending early on a key or touch.
            if (NDGE.display.numAlphaLevels() >= 256) {
                // fade the splash in until it is opaque or the user interrupts
                Image faded = ImageUtil.fade(splash, 0);
                for (int alpha = 30; alpha < 250 && !(heldKey != 0 | touched); alpha += 5) {
                    faded = ImageUtil.fade(faded, alpha);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(faded, screenWidth / 2 - width / 2, screenHeight / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
                    this.flushGraphics();
                    waitForInput(30L);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splash, screenWidth / 2 - width / 2, screenHeight / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
                this.flushGraphics();
                Thread.sleep(1500L);
            }

            // The splash then stays up to 2 s more, or less if a key or touch arrives.
            waitForInput(2000L);
            System.gc();
            // The sound prompt is shown only when the music flag is 'y'; the file name is "music."
            // plus the extension from settings.
            if (musicFlag == 'y' && (soundEnabled = this.confirm("Ovoz yoqilsinmi?", 0)) != 0) {
                ImageUtil.loadSound("music.".concat(musicExtension));
                ImageUtil.playSound();
            }

            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            this.flushGraphics();
            Thread.sleep(1500L);
            // taller rows make menu items easier to tap
            if (this.hasPointerEvents()) {
                rowHeight = lineHeight << 1;
            } else {
                rowHeight = lineHeight + 2;
            }
            TextLayout.setRowHeight(rowHeight);
            // Starts with the scrollbar hidden during auto-scroll until key 0 shows it.
            autoScrollBar = 0;
            System.gc();
            // The root menu loop keeps running until the application is destroyed from an exit
            // prompt.
            this.loadMenu("Menu", "main.mnu");
        } catch (Exception e) {
        }
    }
}
