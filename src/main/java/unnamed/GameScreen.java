/*
 * Draws every screen of the game and turns key presses and time into engine calls. The constructor
 * builds a GameEngine with a 240 by 320 view, copies its view size, hands it bankLoadOrder and the
 * launch parameter, and then starts a thread. That thread's run loop calls engine.update,
 * repaints, waits for the paint and sleeps out the rest of the frame delay. paint stores the
 * Graphics in a field and calls engine.render; the draw methods here read engine fields and draw
 * through that stored Graphics. Images come from packed resource files into the images banks, and
 * tile_def holds the frame rectangles that drawRegionAt and drawRegionFrom cut from a bank's
 * sheet.
 */
package unnamed;

import app.game.Enemy;
import app.game.Entity;
import app.game.GameData;
import app.game.GameEngine;
import app.game.Hero;
import app.game.Listener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScreen runs the game loop thread, maps key codes to game buttons and
 * draws the game's screens, menus, panels and effects for the engine.
 */
public class GameScreen extends FullCanvas implements Listener, Runnable {
    // Core engine reference
    GameEngine engine;
    /**
     * Set by the constructor; run ends through the static GameMIDlet.exit rather than through this
     * reference.
     */
    GameMIDlet midlet;

    // Frame timing
    public int frameDelay = 160;

    // Screen dimensions (from engine)
    public int screenWidth;
    /**
     * The view size and center are copied from the engine once, in the constructor. Layouts in
     * this class mix these with fixed coordinates such as (70, 80) or y 299 that match the 240 by
     * 320 view the constructor requests.
     */
    public int screenHeight;
    public int centerX;
    public int centerY;

    // Key code constants
    final int KEY_SOFTKEY1 = -6;      // Left soft key
    /**
     * keyToButton matches the same literal codes rather than these fields, so changing a value
     * here does not change the mapping.
     */
    final int KEY_SOFTKEY2 = -7;      // Right soft key
    final int KEY_SEND = -10;         // Send/call key
    final int KEY_SOFTKEY3 = -5;      // Center key
    final int KEY_LEFT_ARROW = -3;    // Left arrow
    final int KEY_RIGHT_ARROW = -4;   // Right arrow
    final int KEY_DOWN_ARROW = -2;    // Down arrow
    final int KEY_UP_ARROW = -1;      // Up arrow

    // Graphics contexts
    Graphics graphics;
    /**
     * Obtained anew from graphics through DirectUtils on every paint, so it always wraps the
     * current frame's Graphics.
     */
    DirectGraphics directGraphics;
    Font font;
    /**
     * Indexed by bank number. A bank holds either one sheet in element 0, cut into frames through
     * tile_def by drawRegionAt and drawRegionFrom, or one separate image per frame, indexed
     * directly; loadImageSet decides which from the file's image count.
     */
    Image[][] images = new Image[45][]; // loaded image banks

    final byte code0  = 0;
    final byte code1  = 1;
    final byte code2  = 2;
    final byte code3  = 3;
    final byte code4  = 4;
    final byte code5  = 5;
    final byte code6  = 6;
    final byte code7  = 7;
    final byte code8  = 8;
    final byte code9  = 9;
    final byte code10 = 10;
    final byte code11 = 11;
    final byte code12 = 12;
    final byte code13 = 13;
    final byte code14 = 14;
    final byte code15 = 15;
    final byte code16 = 16;
    final byte code17 = 17;
    final byte code18 = 18;
    final byte code19 = 19;
    final byte code20 = 20;
    final byte code21 = 21;
    final byte code22 = 22;
    final byte code23 = 23;
    final byte code24 = 24;
    final byte code25 = 25;
    final byte code26 = 26;
    final byte code27 = 27;
    final byte code28 = 28;
    final byte code29 = 29;
    final byte code30 = 30;
    final byte code31 = 31;
    final byte code32 = 32;
    final byte code33 = 33;
    final byte code34 = 34;
    final byte code35 = 35;
    final byte code36 = 36;
    final byte code37 = 37;
    final byte code38 = 38;
    final byte code39 = 39;
    final byte code40 = 40;
    final byte code41 = 41;
    final byte code42 = 42;
    final byte code43 = 43;
    final byte code44 = 44;
    final byte code45 = 45;

    // Image bank load order handed to the engine
    public int[] bankLoadOrder = {
            37, 38, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
            23, 25, 24, 26, 27, 33, 34, 35, 36, 39, 40, 42, 43, 44, 41
    };

    private final int offsetA = 20, offsetB = 24, offsetC = 36, offsetD = 40, offsetE = 33, offsetF = 17;
    private final int offsetG = 3, offsetH = 10, offsetI = 6;

    // Per facing: {transform bit, unused anchor, x direction}
    private short[][] transforms = {{0, 20, -1}, {2, 24, 1}};
    /**
     * Identity map from a part's orientation code 0..7 to the transform value passed to
     * drawRegion, so the code stored in the data is used as the transform as it is.
     */
    int[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7};

    // Anchor to use for each frame orientation, per facing
    private int[][] flipTable = {
        {20, 36, 24, 40, 20, 36, 24, 40},
        {24, 40, 20, 36, 24, 40, 20, 36}
    };

    /** True when the game loop has been stopped. */
    public boolean stopped = false;

    /**
     * Colors are 0xRRGGBB ints, the form Graphics.setColor(int) takes.
     */
    private int bright_text_color = 16771001;
    private int normal_text_color = 13745819; // normal menu item text color
    private int title_color = 13745819;       // title and general text color
    private int dim_color = 8947848;          // disabled text color
    private int screen_bg_color = 1189162;    // screen background color
    private int shadow_color = 1580065;
    private int accent_color = 16711680;       // red accent color
    byte[] dirs = {-2, 2, 0, 0};
    /**
     * Indexed by equipment slot 0, 1 and 2 in drawSlotLabel.
     */
    public String[] slot_names = {"\u6b66\u5668", "\u94e0\u7532", "\u9a6c\u5339"};
    public String[] title_text = {"\u6162\u901f", "\u5e38\u901f", "\u5feb\u901f"};
    /**
     * Pixel offsets cycled by tickCount % 4 so that paging arrows move 1, 2, 3, 2 pixels and
     * repeat.
     */
    private byte[] arrow_bob = {1, 2, 3, 2};
    /**
     * Working values of drawTileLayer kept in fields; range_start and range_end bound the tile
     * list of one layer, and tile_right and tile_bottom are the far corner passed to rectsOverlap.
     */
    private int range_start = 0;
    private int range_end = 0;
    private int tile_offset = 0;
    private int sprite_x = 0;
    private int tile_right = 0;
    private int sprite_y = 0;
    private int tile_bottom = 0;
    /**
     * One frame number per block of the 5 by 6 transition grid, 30 blocks in all. -1 marks a block
     * not placed yet; updateTransition resets every entry to -1 at transition tick 0.
     */
    private byte[] block_frames = new byte[30];
    /**
     * Block indices in reveal order, walking the 5-column grid clockwise from the top-left inward:
     * 0..4 along the top, 9, 14, 19, 24, 29 down the right side, 28..25 back along the bottom, 20,
     * 15, 10, 5 up the left, and so on to 17 at the center.
     */
    private final byte[] spiral_order = {0, 1, 2, 3, 4, 9, 14, 19, 24, 29, 28, 27, 26, 25, 20, 15, 10, 5, 6, 7, 8, 13, 18, 23, 22, 21, 16, 11, 12, 17};
    /**
     * Picked with randomOffset(0, 2) when a transition starts. At the final fill tick, 0 sets
     * every block to frame 1 and 1 sets every block to frame 2; any other value keeps the random
     * frames.
     */
    private byte fill_style = 0;
    /**
     * Highest spiral_order position shown at each transition tick: tick 1 shows positions 0..1,
     * tick 2 shows 0..3, rising by two per tick until tick 16 shows all 30. Its length, 17, is
     * also the tick on which drawFlashFrame draws the final fill.
     */
    private final byte[] frame_counts = {0, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 28, 29};
    /**
     * An x, y pair per block at block * 2 and block * 2 + 1, set when the block first appears and
     * moved by shiftFlash.
     */
    private short[] block_positions = new short[60];
    /**
     * Loop state of drawSpriteFrames: the transform of the current part and the offset of that
     * part in its frameData row.
     */
    int part_transform = 0;
    int part_offset = 0;
    // Crest table: {frame, dx, dy} per crest type
    private byte[] crest_table = new byte[]{4, 0, 0, 3, 0, 0, 2, -1, -3, 5, -2, -2, 6, -1, -7};
    private final byte code0_mode0 = 0;
    private final byte code1_mode1 = 1;
    private final byte code2_mode2 = 2;
    private final byte code3_mode3 = 3;
    private final byte code4_mode4 = 4;
    private final byte code5_mode5 = 5;
    private final byte code7_mode7 = 7;
    /**
     * Built by loadMapImage as a mutable copy of the map picture with crests drawn on it;
     * drawMapInfo draws it, so loadMapImage must have succeeded before the mini map is shown.
     */
    private Image mini_map_image = null;
    /**
     * Per bank, one {x, y, width, height} row per frame from engine.loadMapData. drawRegionAt and
     * drawRegionFrom read all four columns and nextX reads the width in column 2.
     */
    public short[][][] tile_def = new short[45][][];

    /**
     * The thread is started last, so the view fields, loadOrder and launchParam are already set on
     * the engine when run first calls engine.update.
     */
    public GameScreen(GameMIDlet midlet, String launchParam) {
        this.midlet = midlet;
        // The engine receives this screen as its Listener and is asked for a 240 by 320 view.
        engine = new GameEngine(this, 240, 320);
        this.screenWidth = engine.viewWidth;
        this.screenHeight = engine.viewHeight;
        this.centerX = engine.viewCenterX;
        this.centerY = engine.viewCenterY;
        engine.loadOrder = bankLoadOrder;
        engine.launchParam = launchParam;
        new Thread(this).start();
    }

    /**
     * Game loop. Runs on its own thread, updates the engine and repaints.
     */
    public void run() {
        // Any exception leaves the loop; the two calls after the catch still run, so an error in
        // update or drawing pauses the engine and closes the application.
        try {
            long startTime;
            while (!this.stopped) {
                // frameDelay is reset every frame, so slow motion ends on the first frame after
                // slowMoTimer reaches 0.
                this.frameDelay = 60;
                startTime = System.currentTimeMillis();
                if (engine.slowMoTimer > 0) {
                    this.frameDelay = 150;
                }
                engine.update();
                repaint();
                // serviceRepaints blocks until the pending paint has run, so the time measured
                // below covers both the update and the drawing of this frame.
                serviceRepaints();
                // startTime now holds the elapsed milliseconds. With 20 ms of work and a 60 ms
                // delay the thread sleeps 40 ms; a frame that took longer than the delay is
                // followed by no sleep at all.
                startTime = System.currentTimeMillis() - startTime;
                if (startTime < this.frameDelay) {
                    Thread.sleep(this.frameDelay - startTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        engine.onPause();
        GameMIDlet.exit();
    }

    /**
     * Paint callback, sets up graphics and delegates to engine rendering.
     */
    public void paint(Graphics g) {
        // Every draw helper uses this field, so they only draw correctly during the paint call
        // that set it.
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Resets the clip every frame, because helpers such as drawHintLine and drawMainMenu narrow
        // it and must not leak a clip into the next frame.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Face 0, style 0 and size 8 are the system face, plain style and small size; this font
        // also drives the stringWidth measures in drawHintLine, drawLabelNumber and
        // drawCommanderTag.
        font = Font.getFont(0, 0, 8);
        graphics.setFont(font);
        engine.render();
    }

    /**
     * Key pressed event handler; maps key code to game button.
     */
    public void keyPressed(int keyCode) {
        // Keys with no mapping still reach the engine, as button -1.
        engine.onKeyPressed(keyToButton(keyCode));
    }

    /**
     * Key released event handler; maps key code to game button.
     */
    public void keyReleased(int keyCode) {
        engine.onKeyReleased(keyToButton(keyCode));
    }

    /**
     * Converts a platform key code to a game button ID, or -1 if unmapped.
     */
    private int keyToButton(int keyCode) {
        // The arrow keys and the digits 2, 8, 4, 6 and 5 map to the same buttons 0..4, so either
        // key set moves and confirms. Soft keys give 5 and 6, and the other digits and * and #
        // give 10..16; ids 7, 8 and 9 are never produced.
        int buttonKey = -1;
        switch (keyCode) {
            case -7: // right soft key
                buttonKey = 6;
                break;
            case -6: // left soft key
                buttonKey = 5;
                break;
            case -5: // center key
            case 53: // '5'
                buttonKey = 4;
                break;
            case -4: // right arrow
            case 54: // '6'
                buttonKey = 3;
                break;
            case -3: // left arrow
            case 52: // '4'
                buttonKey = 2;
                break;
            case -2: // down arrow
            case 56: // '8'
                buttonKey = 1;
                break;
            case -1: // up arrow
            case 50: // '2'
                buttonKey = 0;
                break;
            case 35: // '#'
                buttonKey = 16;
                break;
            case 42: // '*'
                buttonKey = 15;
                break;
            case 48: // '0'
                buttonKey = 14;
                break;
            case 49: // '1'
                buttonKey = 10;
                break;
            case 51: // '3'
                buttonKey = 11;
                break;
            case 55: // '7'
                buttonKey = 12;
                break;
            case 57: // '9'
                buttonKey = 13;
                break;
            default:
                break;
        }
        return buttonKey;
    }

    /**
     * Called when the application goes to background; switches the engine
     * to its pause state and remembers the previous one.
     */
    protected void hideNotify() {
        // States 0, 1 and 9 are left as they are. Skipping 9, the state set here, means a second
        // hide does not overwrite resumeState with 9 and lose the state to return to.
        if (engine.currentState != 0 && engine.currentState != 1 && engine.currentState != 9) {
            engine.resumeState = engine.currentState;
            engine.currentState = 9;
            engine.onPause();
        }
    }

    protected void showNotify() {
    }

    /**
     * Fills the entire screen with the given color.
     */
    public void fillBackground(int color) {
        fillRect(0, 0, screenWidth, screenHeight, color);
    }

    /**
     * Clears the screen to black.
     */
    public void clearScreen() {
        fillRect(0, 0, screenWidth, screenHeight, 0);
    }

    /**
     * Draws a filled rectangle with the given position, size, and color.
     */
    private void fillRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Triggers garbage collection and yields the current thread.
     */
    public void collectGarbage() {
        // Called after references to images are dropped, as in clearImage, storeImageRegions and
        // drawSoundPrompt, so the memory can be reclaimed before more images are decoded.
        Runtime.getRuntime().gc();
        Thread.yield();
    }

    /**
     * Draws a text string at the given position with the specified color.
     */
    public void drawText(String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the startup logo sequence, loading the needed image banks first.
     */
    public void drawStartupLogos() {
        // Nothing is drawn until a paint has set graphics.
        if (graphics == null) {
            return;
        }
        // Banks 0 and 32 are loaded on the first call only. drawDataLoading later draws
        // images[32][8], and drawSoundPrompt drops the first three images of bank 0.
        if (images[0] == null) {
            loadImageSet(0);
            loadImageSet(32);
        }
        // After this tickCount is at least 50, so the drawing below reduces to images[0][3]
        // centered (anchor 3) on black for ticks 50..79 and a plain black screen from tick 80.
        if (engine.tickCount < 50) {
            engine.tickCount = 50;
        }
        clearScreen();
        if (engine.tickCount < 35) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(61, 208, engine.tickCount * 8, 20);
            graphics.drawImage(images[0][1], 61, 208, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (engine.tickCount > 15) {
                graphics.drawImage(images[0][0], 61, 108, 20);
            }
        } else if (engine.tickCount < 50) {
            fillRect(0, 0, screenWidth, screenHeight, 16777215);
        } else if (engine.tickCount < 80 && engine.tickCount >= 50) {
            graphics.drawImage(images[0][3], screenWidth >> 1, screenHeight >> 1, 3);
        }
    }

    /**
     * Draws the data loading progress indicator with percentage text.
     */
    public void drawDataLoading() {
        // tickCount - 1 is the progress against the 40 entries of bankLoadOrder; for example tick
        // 21 shows 20 * 100 / 40 = 50%.
        int bankCount = bankLoadOrder.length;
        if (graphics == null) {
            return;
        }
        // Once progress passes the last bank the method returns without drawing, leaving the
        // screen unchanged.
        if (engine.tickCount - 1 > bankCount) {
            return;
        }
        clearScreen();
        graphics.setColor(bright_text_color);
        graphics.drawString(new StringBuffer().append("\u6570\u636e\u8f7d\u5165\u4e2d").append((engine.tickCount - 1) * 100 / bankCount)
                .append("%").toString(), centerX, screenHeight - 50, 33);
        fillRect(70, 80, 98, 103, 3746085);
        // The bar grows downward from y 80 inside a 103 px frame: at 20 of 40, scaleValue gives 20
        // * 100 * 103 / 40 / 100 = 51 px.
        fillRect(70, 80, 98, scaleValue(engine.tickCount - 1, bankCount, 103), 8457485);
        // The frame image goes last so it lies over both fills.
        graphics.drawImage(images[32][8], 70, 80, 20);
    }

    /**
     * Draws a prompt asking the player to enable or disable sound.
     */
    public void drawSoundPrompt() {
        clearScreen();
        // The first three images of bank 0 are released on the first call; testing images[0][0]
        // keeps later calls from repeating it. images[0][3] and images[0][4], which drawTitleImage
        // uses, are kept.
        if (images[0][0] != null) {
            images[0][0] = null;
            images[0][1] = null;
            images[0][2] = null;
            collectGarbage();
        }
        graphics.setColor(bright_text_color);
        graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", centerX, centerY, 33);
        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the two choices in the bottom-left
        // and bottom-right corners.
        graphics.drawString("\u662f", 0, screenHeight - 3, 36);
        graphics.drawString("\u5426", screenWidth, screenHeight - 3, 40);
    }

    /**
     * Draws the title animation and the blinking "press 5" prompt.
     */
    public void drawPressKeyHint() {
        // Ticks 15..23 step through sprite groups 9..17 as an intro animation; from tick 24 group
        // 17 stays on screen and the prompt blinks.
        if (engine.tickCount >= 15) {
            if (engine.tickCount < 24) {
                drawSpriteGroup(9 + (engine.tickCount - 15), 0, 0, 0);
            } else {
                drawSpriteGroup(17, 0, 0, 0);
                // bitAnd(t >> 1, 2) is (t >> 1) & 1, so the color switches every two ticks: ticks
                // 24 and 25 use the first color, ticks 26 and 27 use 0.
                graphics.setColor(bitAnd(engine.tickCount >> 1, 2) == 0 ? 16775065 : 0);
                graphics.drawString("\u63095\u952e\u8fdb\u5165", screenWidth - 5, centerY - 55, 24);
            }
        }
        // The color is left at 0 for whatever draws after this method.
        graphics.setColor(0);
    }

    /**
     * Draws the main menu with a scrolling item list, badges, title and hint line.
     */
    public void drawMainMenu() {
        // Group 0 fills the whole screen with screen_bg_color before its parts are drawn.
        drawSpriteGroup(0, 0, 0, 0);
        // The clip keeps the sliding rows and labels inside y 60..259 so they cannot cover the
        // title or the hint line.
        graphics.setClip(0, 60, screenWidth, 200);
        String[] menuItems = {"\u65b0\u7684\u5f00\u59cb", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
                "\u5e2e\u52a9", "\u9f99\u864e\u699c", "\u5173\u4e8e", "\u9000\u51fa"};
        // menuSlideOffset moves the row backgrounds up 10 px per step while the menu slides.
        for (int i = 0; i < 6; i++) {
            drawSpriteGroup(2, 0, centerX, 40 + i * 50 - engine.menuSlideOffset * 10);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Badges are drawn with the full clip and only while no slide is running.
        if (!engine.menuSlideActive) {
            drawBadges();
        }
        graphics.setClip(0, 60, screenWidth, 200);
        for (int i = 0; i < menuItems.length; i++) {
            String item = menuItems[i];
            int itemX = centerX;
            // Rows are 50 px apart counted from menuFrom, so row menuFrom sits at y 90 and the row
            // before it at y 40.
            int itemY = 90 + (i - engine.menuFrom) * 50;
            // The scroll shift is scaled by the distance between menuFrom and menuScroll. Jumping more
            // than one row moves further per scroll step.
            int scrollAdj = GameEngine.absInt(engine.menuScroll - engine.menuFrom) * engine.menuSlideOffset * 10;
            // For example menuFrom 2, menuScroll 3 and menuSlideOffset 2 give scrollAdj 1 * 2 * 10
            // = 20, lifting every label 20 px; anchor 33 is BOTTOM|HCENTER, so itemY is the bottom
            // of the text.
            drawText(item, itemX, itemY - scrollAdj, 33,
                    i == engine.mainMenuIndex ? bright_text_color : normal_text_color);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(bright_text_color);
        // The title is drawn after the clip reset, so it shows at y 7 above the clipped list.
        graphics.drawString("\u4e3b\u83dc\u5355", centerX, 7, 17);
        graphics.setColor(title_color);
        drawHintLine(GameData.hints[0]);
        drawButtons("ok", "cancel");
    }

    /**
     * Draws the confirmation dialog for restarting the game.
     */
    public void drawResetConfirm() {
        // confirmChoice 0 puts highlight group 4 on the left choice at centerX - 60 and any other
        // value on the right one; the two unselected boxes of group 5 are drawn first so the
        // highlight lies over one of them.
        int selectedIdx = engine.confirmChoice;
        drawSpriteGroup(0, 0, 0, 0);
        drawSpriteGroup(6, 0, 0, 0);
        // Group 3 also fills a 208 by 127 rectangle at (x + 15, y + 83) with screen_bg_color
        // before its parts.
        drawSpriteGroup(3, 0, 0, 0);
        drawSpriteGroup(5, 0, centerX - 60, 190);
        drawSpriteGroup(5, 0, centerX + 60, 190);
        drawSpriteGroup(4, 0, selectedIdx == 0 ? centerX - 60 : centerX + 60, 190);
        graphics.setColor(bright_text_color);
        graphics.drawString("\u91cd\u65b0\u5f00\u59cb\uff0c\u5b58\u6863\u6e05\u7a7a?", centerX, 130, 33);
        graphics.drawString("\u662f", centerX - 60, 190, 33);
        graphics.drawString("\u5426", centerX + 60, 190, 33);
        drawHintLine(GameData.hints[1]);
        drawButtons("ok", "cancel");
    }

    /**
     * Draws the settings screen with the volume slider.
     */
    public void drawSettings() {
        drawSpriteGroup(0, 0, 0, 0);
        drawText("\u8bbe\u7f6e", centerX, 3, 17, bright_text_color);
        drawText(new StringBuffer().append("\u97f3\u91cf\uff1a").append(engine.volume).toString(), centerX, 96, 17, bright_text_color);
        // Volume 0..9 fills up to 101 px: volume 3 gives 3 * 100 * 101 / 9 / 100 = 33 px and
        // volume 9 the full 101.
        fillRect(70, 169, scaleValue(engine.volume, 9, 101), 13, 16062224);
        // Drawn after the fill, so the group's parts lie over the volume bar.
        drawSpriteGroup(31, 0, 0, 0);
        drawHintLine(GameData.hints[6]);
        drawButtons("", "cancel");
    }

    /**
     * Draws the help screen, ten lines per page.
     */
    public void drawHelp() {
        drawSpriteGroup(0, 0, 0, 0);
        drawText("\u5e2e\u52a9", centerX, 7, 17, bright_text_color);
        int endLine = engine.helpPage * 10 + 10;
        if (endLine >= GameData.helpLines.length) {
            endLine = GameData.helpLines.length;
        }
        drawLinesRange(GameData.helpLines, 20, 50, 20, 20, bright_text_color, engine.helpPage * 10, endLine);
        // Pages 5 to 8 add bank 21 icons beside their text; lines are 20 px apart from y 50, and
        // the icon y values 56, 96, 136, 176, 216 fall on every second line.
        switch (engine.helpPage) {
            case 5:
                drawRegionAt(21, 74, 35, 96, 20);
                drawRegionAt(21, 76, 35, 136, 20);
                drawRegionAt(21, 77, 35, 176, 20);
                break;
            case 6:
                drawRegionAt(21, 45, 35, 56, 20);
                drawRegionAt(21, 52, 35, 96, 20);
                drawRegionAt(21, 68, 35, 136, 20);
                drawRegionAt(21, 53, 35, 176, 20);
                break;
            case 7:
                drawRegionAt(21, 83, 44, 100, 3);
                drawRegionAt(21, 83, 42, 143, 3);
                drawRegionAt(21, 83, 47, 140, 3);
                drawRegionAt(21, 83, 43, 179, 3);
                drawRegionAt(21, 83, 39, 183, 3);
                drawRegionAt(21, 83, 45, 185, 3);
                drawRegionAt(21, 61, 44, 220, 3);
                break;
            case 8:
                drawRegionAt(21, 54, 35, 56, 17);
                drawRegionAt(21, 78, 35, 96, 17);
                drawRegionAt(21, 48, 35, 136, 17);
                drawRegionAt(21, 79, 35, 176, 17);
                drawRegionAt(21, 49, 35, 216, 17);
                break;
            default:
                break;
        }
        // helpPage is 0-based, so it is shown as helpPage + 1 over helpPageCount.
        graphics.drawString(new StringBuffer().append(engine.helpPage + 1).append("/").append(engine.helpPageCount).toString(), centerX, 280, 33);
        // Paging arrows move in opposite directions on the same arrow_bob offset, so they pulse
        // toward each other.
        drawRegionAt(12, 46, centerX - 24 + arrow_bob[engine.tickCount % arrow_bob.length], 270, 10);
        // Anchor 10 is VCENTER|RIGHT for the left arrow and 6 is VCENTER|LEFT for this one, so
        // both arrows extend away from the counter; frames 46 and 47 of bank 12 serve as left and
        // right arrows here, in drawEquipSlots and in drawRanking.
        drawRegionAt(12, 47, centerX + 24 - arrow_bob[engine.tickCount % arrow_bob.length], 270, 6);
        drawHintLine("4\u30016\u952e\u7ffb\u9875\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
        drawButtons("", "cancel");
    }

    /**
     * Draws the about screen with credits and support contact info.
     */
    public void drawAbout() {
        drawSpriteGroup(0, 0, 0, 0);
        drawText("\u5173\u4e8e", centerX, 7, 17, bright_text_color);
        graphics.drawString("\u5185\u5bb9\u63d0\u4f9b\uff1a", 10, 50, 20);
        graphics.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", 10, 80, 20);
        graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 20, 110, 20);
        graphics.drawString("4000000000", 20, 140, 20);
        graphics.drawString("010-00000000", 20, 170, 20);
        drawHintLine(GameData.hints[0]);
        drawButtons("", "cancel");
    }

    /**
     * Draws the screen asking the player to press 5 to return.
     */
    public void drawKeyReturn() {
        clearScreen();
        drawText("\u63095\u952e\u8fd4\u56de", centerX, centerY, 33, bright_text_color);
        drawButtons("ok", "");
    }

    /**
     * Draws the pause menu.
     */
    public void drawPauseMenu() {
        drawSpriteGroup(0, 0, 0, 0);
        String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u6700\u5f3a\u5957\u88c5", "\u6e38\u620f\u8bbe\u7f6e",
                "\u5e2e\u52a9", "\u8fd4\u56de\u83dc\u5355"};
        // Five row backgrounds 40 px apart from y 80; the labels below use the same points.
        for (int i = 0; i < 5; i++) {
            drawSpriteGroup(2, 0, centerX, 80 + i * 40);
        }
        drawBadges();
        for (int i = 0; i < 5; i++) {
            // pauseMenuIndex picks the bright color; a value outside 0..4 leaves every label in
            // the normal color.
            drawText(pauseMenuItems[i], centerX, 80 + i * 40, 33,
                    i == engine.pauseMenuIndex ? bright_text_color : normal_text_color);
        }
        drawHintLine(GameData.hints[0]);
        drawButtons("ok", "cancel");
    }

    /**
     * Draws the stage evaluation screen after a stage ends.
     */
    public void drawStageEvaluation() {
        drawSpriteGroup(0, 0, 0, 0);
        graphics.setColor(bright_text_color);
        String[] ranks = {"\u504f\u5c06", "\u536b\u5c06\u519b", "\u8f66\u9a91\u5c06\u519b",
                "\u9aa0\u9a91\u5927\u5c06\u519b"};
        // ranks and rankColors are parallel arrays indexed by stageRank, which must be 0..3.
        int[] rankColors = {11706957, 12549951, 14960923, 16646144};
        drawText("\u9636\u6bb5\u8bc4\u4ef7", centerX, 7, 17, bright_text_color);
        drawLabelNumber("\u9636\u6bb5\u8017\u65f6\uff1a", engine.statValues[0], 40, 50);
        drawLabelNumber("\u6700\u9ad8\u8fde\u51fb\uff1a", engine.statValues[1], 40, 70);
        drawLabelNumber("\u6740\u4eba\u603b\u6570\uff1a", engine.statValues[2], 40, 90);
        drawLabelNumber("\u6740\u5c06\u603b\u6570\uff1a", engine.statValues[3], 40, 110);
        drawLabelNumber("\u4f24\u8840\u6bd4\u7387\uff1a", engine.statValues[4], 40, 130);
        // tickCount / 3 % 3 is 0 for three ticks of every nine (0..2, 9..11, ...), so the rank
        // shows in its own color a third of the time.
        if (engine.tickCount / 3 % 3 == 0) {
            drawText(new StringBuffer().append("\u9636\u6bb5\u8bc4\u4ef7\uff1a").append(ranks[engine.stageRank]).toString(), 30, 180, 20, rankColors[engine.stageRank]);
        } else {
            drawText(new StringBuffer().append("\u9636\u6bb5\u8bc4\u4ef7\uff1a").append(ranks[engine.stageRank]).toString(), 30, 180, 20, bright_text_color);
        }
        drawHintLine(GameData.hints[5]);
        drawButtons("", "cancel");
    }

    /**
     * Draws the equipment replacement screen: the inventory slot bar on top
     * and the comparison panel for the selected weapon, armor or horse.
     */
    public void drawEquipReplace() {
        drawSpriteGroup(0, 0, 0, 0);
        // comboStep serves as the mode of this screen: below 3 the panel compares the selection
        // with the equipped item, from 3 on it shows the newly obtained item.
        byte currentTab = engine.comboStep;
        byte slot = engine.equipTab;
        drawText("\u88c5\u5907\u66ff\u6362", centerX, 7, 17, bright_text_color);
        // A positive saveValues[2] shows the five-slot bar; otherwise drawEquipSingle shows a
        // single slot.
        if (engine.saveValues[2] > 0) {
            drawEquipSlots(engine.equipCursor[slot], engine.equipScroll[slot], slot, 46);
        } else {
            drawEquipSingle(engine.equipCursor[slot], engine.equipScroll[slot], slot, 46);
        }
        // Four 1 px lines outline the info panel from (21, 69) to (215, 163).
        fillRect(21, 69, 1, 95, 13796117);
        fillRect(21, 69, 194, 1, 13796117);
        fillRect(21, 163, 194, 1, 13796117);
        fillRect(215, 69, 1, 95, 13796117);
        if (slot == 0) {
            // currentTab / 3 is 0 for tabs 0..2 (compare with equipped) and 1 or more for tabs from 3
            // (show the newly obtained item).
            drawEquipInfo(engine.weaponSlot, engine.equipCursor[slot], currentTab / 3);
        } else if (slot == 1) {
            drawArmorPanel(engine.armorSlot, engine.equipCursor[slot], currentTab / 3);
        } else if (slot == 2) {
            drawSteedPanel(engine.steedSlot, engine.equipCursor[slot], currentTab / 3);
        }
        // Below mode 3 the label appears whenever the slot has an equipped item, that is when its
        // equipped index is 0 or more.
        if (currentTab < 3) {
            if (slot == 0 && engine.weaponSlot >= 0 || slot == 1 && engine.armorSlot >= 0 || slot == 2 && engine.steedSlot >= 0) {
                drawText("\u5df2\u88c5\u5907", 220, 255, 24, 261944);
            }
        } else if (engine.taskRewardShown > 0) {
            drawText("\u4efb\u52a1\u5956\u52b1", 220, 255, 24, accent_color);
        } else {
            drawRegionAt(21, 54, 220, 270, 40);
        }
        drawButtons("ok", "cancel");
    }

    /**
     * Draws the five-slot inventory bar with the cursor on the selected slot,
     * item icons, equipped markers and paging arrows.
     *
     * @param inventoryIndex selected inventory index
     * @param firstIndex     first inventory index shown
     * @param slot           equipment slot (0=weapon, 1=armor, 2=horse)
     * @param slotY          y position
     */
    private void drawEquipSlots(int inventoryIndex, byte firstIndex, int slot, int slotY) {
        // Box frames come in pairs: 71 with cursor 70 for armor and horses, 73 with cursor 72 for
        // weapons, since the cursor is drawn with boxFrame - 1.
        int boxFrame = 71;
        // Five consecutive indices starting at firstIndex. The ++ on the parameter only changes
        // the local copy. These indices must exist in the slot's item array.
        byte[] indices = {firstIndex, ++firstIndex, ++firstIndex, ++firstIndex, ++firstIndex};
        if (slot == 0) {
            boxFrame = 73;
        }
        // equipPageRows must not exceed 5, the length of indices.
        for (int i = 0; i < engine.equipPageRows; i++) {
            // Slots are 30 px apart from x 46; icons are centered 12 px inside the box (anchor 3),
            // and the equipped marker hangs from the slot's lower right (anchor 40).
            drawRegionAt(21, boxFrame, 46 + i * 30, slotY, 20);
            // An entry with a negative code is empty and shows only its box.
            int itemCode = itemIndexFor(slot, indices[i]);
            if (itemCode >= 0) {
                drawRegionAt(21, GameData.itemIcons[itemCode], 58 + i * 30, slotY + 12, 3);
                if (isEquipped(slot, indices[i])) {
                    drawRegionAt(21, 22, 56 + i * 30, slotY + 20, 40);
                }
            }
        }
        // The cursor x is relative to the first shown index: firstIndex 3 and inventoryIndex 5
        // give 46 + 2 * 30 = 106.
        drawRegionAt(21, boxFrame - 1, 46 + (inventoryIndex - indices[0]) * 30, slotY, 20);
        // Paging arrows at both screen edges move inward and back with arrow_bob.
        drawRegionAt(12, 46, 24 + arrow_bob[engine.tickCount % arrow_bob.length], slotY + 12, 10);
        drawRegionAt(12, 47, screenWidth - 24 - arrow_bob[engine.tickCount % arrow_bob.length], slotY + 12, 6);
    }

    /**
     * Draws a single inventory slot with the cursor, item icon and equipped marker.
     *
     * @param inventoryIndex selected inventory index
     * @param firstIndex     inventory index shown
     * @param slot           equipment slot (0=weapon, 1=armor, 2=horse)
     * @param slotY          y position
     */
    private void drawEquipSingle(int inventoryIndex, byte firstIndex, int slot, int slotY) {
        int boxFrame = 71;
        // Same layout as drawEquipSlots with one slot. Because the cursor x uses inventoryIndex -
        // firstIndex, any other selection moves the cursor outside the single box.
        byte[] indices = {firstIndex};
        if (slot == 0) {
            boxFrame = 73;
        }
        final int slotCount = 1;
        for (int i = 0; i < slotCount; i++) {
            drawRegionAt(21, boxFrame, 46 + i * 30, slotY, 20);
            int itemCode = itemIndexFor(slot, indices[i]);
            if (itemCode >= 0) {
                drawRegionAt(21, GameData.itemIcons[itemCode], 58 + i * 30, slotY + 12, 3);
                if (isEquipped(slot, indices[i])) {
                    drawRegionAt(21, 22, 56 + i * 30, slotY + 20, 40);
                }
            }
        }
        drawRegionAt(21, boxFrame - 1, 46 + (inventoryIndex - indices[0]) * 30, slotY, 20);
    }

    /**
     * Returns the item code for the given slot type and inventory index.
     */
    private int itemIndexFor(int slot, int indexInArray) {
        // The inventory arrays hold byte codes; a slot outside 0..2 returns -1, the same as an
        // empty entry.
        byte itemCode = -1;
        switch (slot) {
            case 0:
                itemCode = engine.weaponIds[indexInArray];
                break;
            case 1:
                itemCode = engine.armorIds[indexInArray];
                break;
            case 2:
                itemCode = engine.steedIds[indexInArray];
                break;
            default:
                break;
        }
        return itemCode;
    }

    /**
     * Checks whether the given inventory index is the equipped item of the slot.
     */
    private boolean isEquipped(int slot, int indexInArray) {
        // Compares with the index stored in weaponSlot, armorSlot or steedSlot; a negative stored
        // index marks nothing as equipped for any non-negative inventory index.
        return slot == 0 && indexInArray == engine.weaponSlot ||
                slot == 1 && indexInArray == engine.armorSlot ||
                slot == 2 && indexInArray == engine.steedSlot;
    }

    /**
     * Draws the map with the tab selection bar and hint text at the bottom.
     */
    public void drawSelectBar() {
        // The full map is drawn first; the hint panel 58 px above the bottom and the tab row go
        // over it.
        drawWorldMap();
        drawPanel(0, screenHeight - 58, screenWidth, 20);
        drawText("4\u30016\u952e\u9009\u62e9\uff0c5\u952e\u786e\u8ba4", centerX, screenHeight - 38, 33, bright_text_color);
        String[] tabLabels = {"\u4fe1\u606f", "\u6b66\u5668", "\u94e0\u7532", "\u9a6c\u5339"};
        // Tabs are 60 px apart from x 30, so menuEntryCount must not exceed 4, the number of
        // labels. The selected tab uses highlight group 4 and sits 2 px higher than the others.
        for (int i = 0; i < engine.menuEntryCount; i++) {
            if (i == engine.menuCursor) {
                drawSpriteGroup(4, 0, 30 + i * 60, screenHeight - 62);
                drawText(tabLabels[i], 30 + i * 60, screenHeight - 63, 33, bright_text_color);
            } else {
                drawSpriteGroup(5, 0, 30 + i * 60, screenHeight - 60);
                drawText(tabLabels[i], 30 + i * 60, screenHeight - 61, 33, normal_text_color);
            }
        }
    }

    /**
     * Draws the screen shown after finishing the game.
     */
    public void drawGameCleared() {
        drawSpriteGroup(0, 0, 0, 0);
        drawText("\u606d\u559c\u901a\u5173", centerX, 7, 17, bright_text_color);
        drawText("\u6f7c\u5173\u6218\u8d25\u671b\u98ce\u9003\uff0c", centerX, 50, 17, bright_text_color);
        drawText("\u5b5f\u5fb7\u6006\u60f6\u8131\u9526\u888d\u3002", centerX, 70, 17, bright_text_color);
        drawText("\u5251\u5272\u9aed\u9aef\u5e94\u4e27\u80c6\uff0c", centerX, 90, 17, bright_text_color);
        drawText("\u9a6c\u8d85\u58f0\u4ef7\u76d6\u5929\u9ad8\u3002", centerX, 110, 17, bright_text_color);
        drawText("\u8fdb\u5165\u731b\u5c06\u96be\u5ea6\uff01", centerX, 130, 17, bright_text_color);
        drawText("\u654c\u4eba\u66f4\u52a0\u51f6\u731b\uff01", centerX, 150, 17, bright_text_color);
        drawText("\u5956\u52b1\u66f4\u591a\u5b9d\u7bb1\uff01", centerX, 170, 17, bright_text_color);
        drawHintLine(GameData.hints[5]);
        drawButtons("", "cancel");
    }

    /**
     * Draws the flashing game-over view of the battle field with the status panel.
     */
    public void drawBattleField() {
        // For ten ticks the background alternates every tick between 16711680 and 16777215, then
        // stays on 16711680.
        if (engine.tickCount >= 10) {
            fillBackground(16711680);
        } else {
            fillBackground(engine.tickCount % 2 == 0 ? 16711680 : 16777215);
        }
        int fieldOffsetX = engine.cameraX;
        int fieldOffsetY = engine.cameraY;
        // Drops, then the draw list, then enemies, so each later list is drawn over the earlier
        // ones; no tile layers are drawn on this screen.
        drawSprites(engine.drops, fieldOffsetX, fieldOffsetY);
        drawSprites(engine.drawList, fieldOffsetX, fieldOffsetY);
        drawSprites(engine.enemies, fieldOffsetX, fieldOffsetY);
        // Between ticks 10 and 29 group 32 loses one part every five ticks: tick 10 passes 5 parts
        // to drawSpriteSubset and tick 25 passes 2; before tick 10 the whole group is drawn.
        if (engine.tickCount < 30 && engine.tickCount >= 10) {
            drawSpriteSubset(32, 0, 0, 0, 5 - (engine.tickCount - 10) / 5);
        } else if (engine.tickCount < 10) {
            drawSpriteGroup(32, 0, 0, 0);
        }
        // While shakeTimer is 0 or more, group 36 + effectTimer is drawn over the field.
        if (engine.shakeTimer >= 0) {
            drawSpriteGroup(36 + engine.effectTimer, 0, 0, 0);
        }
        // 1000 is passed as maxRage, the rage value at which the bar counts as full.
        drawStatusPanel(engine.player.hp, engine.player.maxHp, engine.player.hpPercent, engine.steedSlot, engine.steedStamina, engine.steedMaxStamina, engine.energyLow, engine.energyHigh, 1000, engine.blinkTick, engine.player.skillIcon);
        drawTargetGeneral(engine.targetIndex);
        drawCounter(engine.chestCount);
        drawComboCounter(engine.comboHits, engine.achievementLevel);
        // While milestoneTimer is 0 or more, group 40 + killMilestone is drawn.
        if (engine.milestoneTimer >= 0) {
            drawSpriteGroup(40 + engine.killMilestone, 0, 0, 0);
        }
        // effectSlots is read as four-int entries up to index 60, fifteen entries.
        drawMarks(engine.effectSlots, engine.effectLife, 60, 4);
    }

    public void noOpDraw() {
    }

    /**
     * Draws the map tiles of one layer that intersect the screen.
     */
    public void drawTileLayer(int tileBank, int layerIndex, int stageId, int offsetX, int offsetY) {
        // tileRanges holds ten shorts per stage, a start and an end tile index for each of five
        // layers at stageId * 10 + layer * 2; stage 1 layer 2 reads entries 14 and 15.
        int rangeIndex = stageId * 10 + layerIndex * 2;
        this.range_start = GameData.tileRanges[rangeIndex++];
        range_end = GameData.tileRanges[rangeIndex];
        if (this.range_start != range_end) {
            // Each tile takes four entries in tileIndices: x, y and the frame at offsets 0..2;
            // offset 3 is not read here.
            for (int i = this.range_start; i < range_end; i++) {
                tile_offset = i * 4;
                sprite_x = GameData.tileIndices[tile_offset] + offsetX;
                sprite_y = GameData.tileIndices[tile_offset + 1] + offsetY;
                // This holds the tile's right edge: x plus the frame width,
                // taken from tileProps at frame * 2.
                tile_right = sprite_x + GameData.tileProps[GameData.tileIndices[tile_offset + 2] << 1];
                // This holds the tile's bottom edge: y plus the frame height,
                // from tileProps at frame * 2 + 1.
                tile_bottom = sprite_y + GameData.tileProps[(GameData.tileIndices[tile_offset + 2] << 1) + 1];
                // The screen and the tile are both given as two corners; only tiles that pass
                // rectsOverlap are drawn, so tiles outside the view cost no drawImage call.
                if (engine.rectsOverlap(0, 0, screenWidth, screenHeight, sprite_x, sprite_y, tile_right, tile_bottom)) {
                    // Tiles are drawn from the per-image form of the bank, images[bank][frame],
                    // not as regions of a sheet.
                    graphics.drawImage(this.images[tileBank][GameData.tileIndices[tile_offset + 2]], sprite_x, sprite_y, 20);
                }
            }
        }
    }

    public void noOpDraw(int value) {
    }

    public void noOpUpdate() {
    }

    /**
     * Draws the world map view with tiles, actors, markers, status panel and overlays.
     */
    public void drawWorldMap() {
        clearScreen();
        int baseOffsetX = engine.cameraX;
        int baseOffsetY = engine.cameraY;
        int stageIdx = engine.currentArea;
        // bitAnd(quakeTimer, 2) is quakeTimer & 1: even values shift the view 1 px right and 1 px
        // down, odd values 1 px left.
        if (engine.quakeTimer > 0) {
            baseOffsetX += bitAnd(engine.quakeTimer, 2) == 0 ? 1 : -1;
            baseOffsetY += bitAnd(engine.quakeTimer, 2) == 0 ? 1 : 0;
        }
        // While the scene is loading only the player is drawn, and only from load step 2;
        // everything else, including the HUD, is skipped.
        if (!engine.sceneReady && engine.sceneLoadStep > 0) {
            if (engine.player != null && engine.sceneLoadStep > 1) {
                drawSpriteFrames(engine.player.frameAt(baseOffsetX, baseOffsetY));
            }
            return;
        }
        // sceneShown becomes 1 on the first frame that gets past the loading check.
        if (engine.sceneShown == 0) {
            engine.sceneShown = 1;
        }
        // In a duel (duelIndex 0 or more) only drops, the draw list and enemies are drawn: no tile
        // layers, boss sprites, camp tags or event actors.
        if (engine.duelIndex >= 0) {
            drawSprites(engine.drops, baseOffsetX, baseOffsetY);
            drawSprites(engine.drawList, baseOffsetX, baseOffsetY);
            drawSprites(engine.enemies, baseOffsetX, baseOffsetY);
        } else {
            // Layers 0, 1 and 2 go under the sprites and layer 4 over them; layer 3 is not drawn
            // by this method.
            drawTileLayer(engine.stageImageBank, 0, stageIdx, baseOffsetX, baseOffsetY);
            drawTileLayer(engine.stageImageBank, 1, stageIdx, baseOffsetX, baseOffsetY);
            drawTileLayer(engine.stageImageBank, 2, stageIdx, baseOffsetX, baseOffsetY);
            drawSpriteList(engine.bossSprites, baseOffsetX, baseOffsetY);
            drawSprites(engine.drops, baseOffsetX, baseOffsetY);
            drawSprites(engine.drawList, baseOffsetX, baseOffsetY);
            // In camp a name tag is drawn for each spot whose campSpotOpen entry is positive,
            // after drops and the draw list and before enemies, so enemies can cover tags.
            if (engine.inCamp) {
                for (int i = 0; i < engine.campSpotOpen.length; i++) {
                    if (engine.campSpotOpen[i] > 0) {
                        drawCommanderTag(baseOffsetX, baseOffsetY, i);
                    }
                }
            }
            drawSprites(engine.enemies, baseOffsetX, baseOffsetY);
            drawSpriteList(engine.eventActors, baseOffsetX, baseOffsetY);
            drawTileLayer(engine.stageImageBank, 4, stageIdx, baseOffsetX, baseOffsetY);
        }
        if (engine.overlayVisible) {
            drawSprites(engine.layerOverlay, baseOffsetX, baseOffsetY);
        }
        if (engine.shakeTimer >= 0) {
            drawSpriteGroup(36 + engine.effectTimer, 0, 0, 0);
        }
        // In camp with a spot selected, a text panel for that spot replaces the status panel.
        if (engine.inCamp && engine.campSpotIndex >= 0) {
            drawPanel(0, this.screenHeight - 60, screenWidth, 60);
            drawWrappedText(this.graphics, GameData.markerTexts[engine.campSpots[engine.campSpotIndex][3]], 4, this.screenHeight - 56, screenWidth - 8, 60, bright_text_color);
        } else {
            drawStatusPanel(engine.player.hp, engine.player.maxHp, engine.player.hpPercent, engine.steedSlot, engine.steedStamina, engine.steedMaxStamina, engine.energyLow, engine.energyHigh, 1000, engine.blinkTick, engine.player.skillIcon);
        }
        drawTargetGeneral(engine.targetIndex);
        drawCounter(engine.chestCount);
        drawComboCounter(engine.comboHits, engine.achievementLevel);
        if (engine.milestoneTimer >= 0) {
            drawSpriteGroup(40 + engine.killMilestone, 0, 0, 0);
        }
        drawMarks(engine.effectSlots, engine.effectLife, 60, 4);
        drawItemPickup(engine.dialogTimer, 24, engine.dialogKind, engine.dialogArg, 4);
        if (engine.miniMapShown > 0) {
            drawMapInfo(engine.cellState, engine.taskMapMarks, engine.currentStage, engine.tickCount, engine.currentArea);
        }
        drawKillInfo(engine.taskCounters, engine.conditions, engine.taskStatus, engine.hudCounterType, engine.hudCounterGoal, engine.timerRow, engine.timerRunState);
        // The scrolling offer needs saveValues[0] * saveValues[2] positive, saveValues[4] zero,
        // the prompt not hidden and currentStage above 2. It starts at the right edge and moves 3
        // px left per tick, repeating every 200 ticks.
        if (engine.saveValues[0] * engine.saveValues[2] > 0 && engine.saveValues[4] == 0 && !engine.suitPromptHidden && engine.currentStage > 2) {
            drawOutlinedText("0\u952e\u8d2d\u4e70\u6700\u5f3a\u5957\u88c5", screenWidth - engine.tickCount % 200 * 3, this.screenHeight - 60, 36, 0, bright_text_color);
        }
    }

    /**
     * Draws the running task's progress line and, if timed, its timer.
     */
    private void drawKillInfo(int[] values, short[][] goals, int status, int counterIndex, int target, int timerIndex, int timerState) {
        // Only status 1 draws anything. The kill-all hint and the counter both use the point (3,
        // 39), and the counter is drawn second.
        if (status == 1) {
            if (engine.killAllHint > 0) {
                drawOutlinedText("\u6740\u6b7b\u5168\u90e8\u654c\u4eba\uff01", 3, 39, 20, 0, bright_text_color);
            }
            if (counterIndex >= 0) {
                // Drawn as the counter value over the goal, for example 7/20, after the text in
                // taskText[4].
                drawOutlinedText(new StringBuffer().append(GameData.taskText[4]).append(values[counterIndex]).append("/").append(target).toString(), 3, 39, 20, 0, bright_text_color);
            }
            // The timer shows only for a goal row whose third value is 0 or more while timerState
            // is 0; its ticks always come from values[13].
            if (timerIndex >= 0 && timerState == 0 && goals[timerIndex][2] >= 0) {
                drawTimer(values[13]);
            }
        }
    }

    /**
     * Draws the task timer in m:ss format at the bottom center of the screen.
     * The value is in 1/16 seconds.
     */
    private void drawTimer(int ticks) {
        // 1000 ticks give 1000 >> 4 = 62 seconds, so minutes 1, tens 0 and ones 2.
        int minutes = (ticks >> 4) / 60;
        int seconds = (ticks >> 4) % 60;
        int secondsOnes = seconds % 10;
        int secondsTens = seconds / 10;
        // The frame at the center is skipped when ticks is a whole multiple of 16, so it
        // disappears once per second.
        if (ticks % 16 != 0) {
            drawRegionAt(40, 18, centerX, screenHeight - 69, 3);
        }
        // Seconds are left-anchored right of center and minutes right-anchored left of it, leaving
        // the gap at centerX for the frame drawn above.
        drawNumberAt(10, secondsTens, centerX + 5, screenHeight - 60, 36);
        drawNumberAt(10, secondsOnes, centerX + 25, screenHeight - 60, 36);
        drawNumberAt(10, minutes, centerX - 5, screenHeight - 60, 40);
    }

    /**
     * Draws the sliding item pickup popup and the item icon above the player.
     */
    private void drawItemPickup(int popupTimer, int slideStart, int item, int exp, int slideEnd) {
        // As popupTimer decreases from above slideStart the popup rises 8 px per tick toward y 260
        // (timer 26 puts it at 276), rests at 260 down to slideEnd, and below slideEnd it is drawn
        // at 320 - timer * 8.
        if (popupTimer >= 0) {
            if (popupTimer > slideStart) {
                drawItemPopup(260 + (popupTimer - slideStart) * 8, item, exp);
            } else if (popupTimer < slideEnd) {
                drawItemPopup(320 - popupTimer * 8, item, exp);
            } else {
                drawItemPopup(260, item, exp);
            }
            // Above 18, an icon is drawn over the player: at timer 24 its top anchor is 70 px
            // above the player's screen position, less 16, and each lower timer value lifts it 3
            // px more.
            if (popupTimer > 18) {
                int unitX = engine.player.x + engine.cameraX;
                int unitY = engine.player.y + engine.cameraY;
                unitY = unitY - 70 - (slideStart - popupTimer) * 3;
                drawRegionAt(21, 71, unitX, unitY + 16, 3);
                drawRegionAt(21, 70, unitX, unitY + 16, 3);
                drawRegionAt(21, GameData.itemIcons[item], unitX, unitY + 16, 3);
            }
        }
    }

    /**
     * Draws text with a 1px outline, then the fill-colored text on top.
     */
    public void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor, int fillColor) {
        // Four copies offset by one pixel form the outline; the fill copy has to be drawn last to
        // stay on top.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws a name bubble above a map marker.
     */
    public void drawCommanderTag(int viewportX, int viewportY, int index) {
        // campSpots[index][1] and [2] are the spot's map position, and [3] indexes markerNames and
        // markerTexts.
        int anchorX = viewportX + engine.campSpots[index][1];
        int anchorY = viewportY + engine.campSpots[index][2] - 75;
        // The tag's bottom edge ends up 80 px above the spot.
        anchorY -= 5;
        // The half-width is half the name's width plus 10 px of padding; a 36 px name gives a 56
        // px panel.
        int halfWidth = font.stringWidth(GameData.markerNames[engine.campSpots[index][3]]) / 2 + 10;
        drawPanel(anchorX - halfWidth, anchorY - 25, halfWidth * 2, 25);
        // Markers 1 and 11 get an extra inner fill in color 255 inside the panel border.
        if (engine.campSpots[index][3] == 1 || engine.campSpots[index][3] == 11) {
            fillRect(anchorX - halfWidth + 3, anchorY - 22, halfWidth * 2 - 6, 19, 255);
        }
        // The selected spot's name flashes: (blinkTick >> 1) % 3 is 0 for two ticks of every six.
        drawText(GameData.markerNames[engine.campSpots[index][3]], anchorX, anchorY - 3, 33,
                engine.campSpotIndex == index && (engine.blinkTick >> 1) % 3 == 0 ? 16711680 : bright_text_color);
    }

    /**
     * Draws the item pickup popup bar with the item icon and its effect text.
     */
    public void drawItemPopup(int y, int item, int exp) {
        drawPanel(0, y, screenWidth, 32);
        // An item code of 0 or less draws only the empty panel.
        if (item > 0) {
            drawRegionAt(21, 71, 56, y + 16, 3);
            drawRegionAt(21, 70, 56, y + 16, 3);
            drawRegionAt(21, GameData.itemIcons[item], 56, y + 16, 3);
            // itemTypes from 32 up pick the text: 32..36 fixed lines and 37..40 the experience
            // gained; other types draw no text.
            switch (GameData.itemTypes[item] - 32) {
                case 0:
                    drawText("\u52a0\u6ee1\u5fc5\u6740", 88, y + 26, 36, bright_text_color);
                    break;
                case 1:
                    drawText("\u52a030%\u751f\u547d", 88, y + 26, 36, bright_text_color);
                    break;
                case 2:
                    drawText("\u52a050%\u751f\u547d", 88, y + 26, 36, bright_text_color);
                    break;
                case 3:
                    drawText("\u52a0\u6ee1\u751f\u547d", 88, y + 26, 36, bright_text_color);
                    break;
                case 4:
                    drawText("\u83b7\u5f97\u5b9d\u7bb1", 88, y + 26, 36, bright_text_color);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    graphics.setColor(bright_text_color);
                    drawLabelNumber("\u7ecf\u9a8c+", exp, centerX, y + 4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws each entity of the list at the given offset.
     */
    public void drawSprites(Vector spriteList, int offsetX, int offsetY) {
        // Each element must be an Entity; frameAt turns the offset into the record that
        // drawSpriteFrames draws.
        int count = spriteList.size();
        for (int i = 0; i < count; i++) {
            drawSpriteFrames(((Entity) spriteList.elementAt(i)).frameAt(offsetX, offsetY));
        }
    }

    /**
     * Draws the combo counter on the right side of the screen.
     */
    public void drawComboCounter(int count, int level) {
        // From level 3 the count uses digit set 10 with frame 7 of bank 35. Otherwise, while
        // comboTimer is below 20 and on every third tick, digit set 20 flashes without the frame;
        // the rest of the time set 0 with the frame is shown.
        if (count > 0) {
            if (level > 2) {
                drawNumberAt(10, count, 216, 82, 40);
                drawRegionAt(35, 7, 218, 59, 20);
            } else if (engine.comboTimer < 20 && engine.comboTimer % 3 == 0) {
                drawNumberAt(20, count, 216, 82, 40);
            } else {
                drawNumberAt(0, count, 216, 80, 40);
                drawRegionAt(35, 7, 217, 61, 20);
            }
        }
    }

    /**
     * Draws the counter icon and number in the top-left corner.
     */
    public void drawCounter(int value) {
        // Nothing is shown while the value is 0 or less.
        if (value > 0) {
            drawRegionAt(35, 8, 0, 0, 20);
            drawNumberAt(20, value, 30, 10, 20);
        }
    }

    /**
     * Draws the info bar of the targeted general, if any.
     */
    public void drawTargetGeneral(int index) {
        if (index >= 0) {
            drawGeneralBar(engine.enemyUnits[index]);
        }
    }

    /**
     * Draws a general's portrait, name, HP bar and rank marker at the top right.
     */
    private void drawGeneralBar(Hero targetHero) {
        // The portrait is chosen by the general's kind and right-anchored 2 px from the screen
        // edge.
        drawRegionAt(36, GameData.portraits[targetHero.kind], screenWidth - 2, 2, 24);
        drawRegionAt(33, 19, screenWidth, 2, 24);
        fillRect(113, 7, 73, 10, 2557187);
        // The HP bar is 73 px wide: hp 50 of 200 gives 50 * 100 * 73 / 200 / 100 = 18 px.
        fillRect(113, 7, scaleValue(targetHero.hp, targetHero.maxHp, 73), 10, 16062224);
        drawRegionAt(33, 18, 189, 5, 24);
        drawRegionAt(33, 17, 189, 30, 24);
        graphics.setColor(bright_text_color);
        graphics.drawString(GameData.generalNames[targetHero.kind], 184, 33, 24);
        // The rank bar is 15 - 5 * rank px wide: 15, 10 and 5 for ranks 0..2, and nothing from
        // rank 3, since fillRect draws nothing for a width of 0 or less.
        fillRect(217, 50, 15 - 5 * targetHero.rank, 5, 1835008);
        // A general with no HP left gets frame 0 of bank 33 over the bar area.
        if (targetHero.hp <= 0) {
            drawRegionAt(33, 0, 190, 6, 20);
        }
    }

    /**
     * Draws the bottom status panel: HP, rage, experience and horse stamina bars,
     * the level number and the skill / rage indicators.
     */
    public void drawStatusPanel(int heroHP, int heroMaxHP, int heroHpPercent, int horseIndex, int horseStamina,
                                int horseMaxStamina, int heroRage, int heroSuperRage, int maxRage, int animFrame, int skillIcon) {
        // Bar backgrounds come first: HP at y 273, rage at 286, experience at 299, each 65 px, and
        // horse stamina at (180, 288).
        fillRect(66, 273, 65, 8, 0);
        fillRect(66, 286, 65, 8, 0);
        fillRect(66, 299, 65, 8, 0);
        fillRect(180, 288, 45, 8, 0);

        // At 20% HP or less the HP bar switches color every tick, since bitAnd(animFrame, 2) is
        // animFrame & 1.
        if (heroHpPercent <= 20 && bitAnd(animFrame, 2) == 0) {
            fillRect(66, 273, scaleValue(heroHP, heroMaxHP, 65), 8, 16777215);
        } else {
            fillRect(66, 273, scaleValue(heroHP, heroMaxHP, 65), 8, 16062224);
        }

        // Three rage states: with super rage full the whole bar flashes; with normal rage full the
        // bar flashes and super rage progress is drawn over it; otherwise plain rage progress is
        // shown.
        if (heroSuperRage == maxRage) {
            fillRect(66, 286, 65, 8, bitAnd(animFrame, 2) == 0 ? 16777215 : 513787);
        } else if (heroRage == maxRage) {
            fillRect(66, 286, 65, 8, bitAnd(animFrame, 2) == 0 ? 16777215 : 1646072);
            fillRect(66, 286, scaleValue(heroSuperRage, maxRage, 65), 8, 513787);
        } else {
            fillRect(66, 286, scaleValue(heroRage, maxRage, 65), 8, 1646072);
        }

        // Experience within the current level, scaled over its span; levelLength 0 would throw.
        fillRect(66, 299, scaleValue(engine.expPoints - engine.levelStart, engine.levelLength, 65), 8, 1092913);

        // While mounted (player.horse 0 or more) stamina is shown; on foot a block covers the
        // stamina area.
        if (engine.player.horse >= 0) {
            fillRect(180, 288, scaleValue(horseStamina, horseMaxStamina, 45), 8, 11800661);
        } else {
            fillRect(143, 286, 82, 13, 2169344);
        }

        drawRegionAt(33, 20, 0, this.screenHeight, 36);

        if (engine.player.horse >= 0) {
            // (tickCount >> 4) % 2 is 1 for 16 ticks out of every 32, so frame 23 blinks slowly
            // while mounted.
            if ((engine.tickCount >> 4) % 2 == 1) {
                drawRegionAt(33, 23, 154, 300, 20);
            }
        } else {
            drawRegionAt(33, 22, 184, 286, 17);
        }

        drawRegionAt(33, 21, 17, 252, 20);
        graphics.setColor(16383388);
        // playerLevel is 0-based and shown plus 1; drawNumber mode 2 right-aligns it so the last
        // digit ends at x 59.
        drawNumber(engine.playerLevel + 1, 59, 256, 2);

        // At grade 0 or 1 the skill icon shows only once rage reaches 225; higher grades show it
        // whenever skillIcon is 0 or more.
        if (skillIcon >= 0) {
            if (engine.player.grade <= 1) {
                if (heroRage >= 225) {
                    // 18 + bitAnd(animFrame >> 2, 2) alternates between groups 18 and 19 every
                    // four frames.
                    drawSpriteGroup(18 + bitAnd(animFrame >> 2, 2), 0, -1, -1);
                    drawRegionAt(35, skillIcon, 171, 275, 3);
                }
            } else {
                drawSpriteGroup(18 + bitAnd(animFrame >> 2, 2), 0, -1, -1);
                drawRegionAt(35, skillIcon, 171, 275, 3);
            }
        }

        // bitAnd(animFrame, 4) is animFrame & 3, which cycles through these four frames of bank 17
        // one per tick.
        byte[] superRageFrames = {1, 2, 3, 4};
        if (heroSuperRage == maxRage) {
            drawSpriteGroup(20 + bitAnd(animFrame >> 2, 2), 0, -1, -1);
            drawRegionAt(17, superRageFrames[bitAnd(animFrame, superRageFrames.length)], 214, 281, 33);
            drawRegionAt(35, 9, 214, 275, 3);
        } else if (heroRage == maxRage) {
            // Full normal rage uses the same alternating groups 20 and 21 and the icon, without
            // the extra frames of bank 17.
            drawSpriteGroup(20 + bitAnd(animFrame >> 2, 2), 0, -1, -1);
            drawRegionAt(35, 9, 214, 275, 3);
        }
    }

    /**
     * Scales value/maxValue to 0..maxResult, capped at maxResult.
     */
    private int scaleValue(int value, int maxValue, int maxResult) {
        // Multiplies before dividing to keep integer precision: 37 of 120 scaled to 65 gives 37 *
        // 100 * 65 / 120 / 100 = 20. maxValue 0 throws ArithmeticException, a negative value gives
        // a negative width that fillRect ignores, and value * 100 * maxResult must stay within int
        // range.
        int scaled = value * 100 * maxResult / maxValue / 100;
        return scaled > maxResult ? maxResult : scaled;
    }

    /**
     * Unlike the Enemy[] overload of drawSprites, entries that are not visible or are hidden are
     * skipped; every element must be non-null.
     */
    public void drawSpriteList(Enemy[] spriteList, int offsetX, int offsetY) {
        if (spriteList != null) {
            for (int i = 0; i < spriteList.length; i++) {
                if (spriteList[i].visible && !spriteList[i].hidden) {
                    drawSpriteFrames(spriteList[i].frameAt(offsetX, offsetY));
                }
            }
        }
    }

    /**
     * Draws every actor of the array; the blinking actor only every third tick.
     */
    public void drawSprites(Enemy[] spriteList, int offsetX, int offsetY) {
        if (spriteList != null) {
            for (int i = 0; i < spriteList.length; i++) {
                if (engine.blinkingActor != i || engine.tickCount % 3 == 0) {
                    drawSpriteFrames(spriteList[i].frameAt(offsetX, offsetY));
                }
            }
        }
    }

    public void drawRectRed(int[] region, int offsetX, int offsetY) {
        graphics.setColor(16711680);
        // The width is the absolute difference of region[2] and region[0], while the height
        // region[3] - region[1] is used as it is.
        graphics.drawRect(region[0] + offsetX, region[1] + offsetY, GameEngine.absInt(region[2] - region[0]), region[3] - region[1]);
    }

    public void drawRectGreen(int[] region, int offsetX, int offsetY) {
        graphics.setColor(65280);
        graphics.drawRect(region[0] + offsetX, region[1] + offsetY, GameEngine.absInt(region[2] - region[0]), region[3] - region[1]);
    }

    /**
     * Draws the duel result screen with the streak records.
     */
    public void drawRecords() {
        drawSpriteGroup(0, 0, 0, 0);
        // A duelResult of 0 shows only frame 10 of bank 40 at the center.
        if (engine.duelResult == 0) {
            drawRegionAt(40, 10, centerX, centerY, 3);
        } else {
            // duelRound - 1 is compared with the stored best in bestStats[4]; only a larger value
            // shows the new-record line.
            int newRecord = engine.duelRound - 1;
            if (newRecord > engine.bestStats[4]) {
                drawText(new StringBuffer().append("\u65b0\u7eaa\u5f55\u8fde\u6311\u6b66\u5c06\uff1a").append(newRecord).append("\u5458").toString(), centerX, 70, 17, accent_color);
            }
            // A stored best of 0 is shown with dashes instead of a number.
            if (engine.bestStats[4] > 0) {
                drawText(new StringBuffer().append("\u8fde\u6311\u6b66\u5c06\u7eaa\u5f55\uff1a").append(engine.bestStats[4]).append("\u5458").toString(), centerX, 100, 17, bright_text_color);
            } else {
                drawText("\u8fde\u6311\u6b66\u5c06\u7eaa\u5f55\uff1a--\u5458", centerX, 100, 17, bright_text_color);
            }
            // Above 20 the excess is shown, so a count of 23 shows 3.
            if (newRecord > 20) {
                drawText(new StringBuffer().append("\u5956\u52b1\u5b9d\u7bb1\uff1a").append(newRecord - 20).append("\u5458").toString(), centerX, 130, 17, bright_text_color);
                drawText("\u5b9d\u7bb1\u5b8c\u6210\u4efb\u52a1\u540e\u5f00\u542f", centerX, 160, 17, bright_text_color);
            }
        }
        drawHintLine(GameData.hints[5]);
        drawButtons("", "cancel");
    }

    /**
     * Up to tick 30 images[0][3] is centered on black; after that images[0][4] is drawn
     * bottom-centered (anchor 33) at the screen center on a filled background. Nothing is drawn
     * until a paint has set graphics.
     */
    public void drawTitleImage() {
        if (graphics == null) {
            return;
        }
        clearScreen();
        if (engine.tickCount <= 30) {
            graphics.drawImage(images[0][3], centerX, centerY, 3);
        } else {
            fillBackground(16777215);
            graphics.drawImage(images[0][4], centerX, centerY, 33);
        }
    }

    public void drawStoryDialog() {
        drawWorldMap();
        // Event 2 shows storyTexts[6] in a large panel. Other events show the current line, with
        // the previous line drawn first, so when one sits in the top panel and the other in the
        // bottom panel both stay visible.
        if (engine.storyEventId == 2) {
            drawPanel(10, 30, screenWidth - 20, screenHeight - 88);
            drawWrappedText(this.graphics, GameData.storyTexts[6], 15, 39, screenWidth - 30, 200, bright_text_color);
        } else {
            drawPanel(0, screenHeight - 70, screenWidth, 70);
            if (engine.storyStep > 0) {
                drawStoryPanel(engine.storyEventId, engine.storyStep - 1);
            }
            drawStoryPanel(engine.storyEventId, engine.storyStep);
        }
        // The continue prompt is hidden one tick in four; before tutorialStep 4 a different prompt
        // text is shown.
        if (engine.tickCount % 4 != 0) {
            if (engine.tutorialStep >= 4) {
                if (engine.storyEventId == 2) {
                    drawText("\u63095\u952e\u7ee7\u7eed", centerX, screenHeight - 60, 33, bright_text_color);
                } else {
                    drawText("\u63095\u952e\u7ee7\u7eed", centerX, screenHeight - 2, 33, bright_text_color);
                }
            } else {
                drawText("\u63090\u952e\u7ee7\u7eed", centerX, screenHeight - 2, 33, bright_text_color);
            }
        }
        // A y offset of 0 puts the soft key icons on the bottom edge instead of 21 px above it.
        drawSoftkeys("ok", "cancel", 0);
    }

    /**
     * Draws one story line: non-positive entries at the top with a portrait,
     * positive entries at the bottom.
     */
    public void drawStoryPanel(int storyIndex, int line) {
        // An entry of 0 or less draws storyTexts[-entry] in the top panel beside the portrait, so
        // -4 draws storyTexts[4]; a positive entry draws storyTexts[entry] in the bottom panel.
        short entry = GameData.storyScripts[storyIndex][line];
        // Drawn for every line, bottom-left anchored at the top edge of the bottom panel.
        drawRegionAt(36, 0, 0, screenHeight - 70, 36);
        if (entry <= 0) {
            drawPanel(0, 0, screenWidth, 60);
            if (engine.portraitIndex >= 0) {
                drawRegionAt(36, engine.portraitIndex, 5, 5, 20);
            }
            drawWrappedText(this.graphics, GameData.storyTexts[-entry], 55, 5, screenWidth - 48, 64, bright_text_color);
        } else {
            drawPanel(0, screenHeight - 70, screenWidth, 70);
            drawWrappedText(this.graphics, GameData.storyTexts[entry], 2, screenHeight - 66, screenWidth - 4, 60, bright_text_color);
        }
        drawBadges();
    }

    /**
     * Runs the screen transition: black borders, then a full black frame,
     * with tiles appearing in a spiral order.
     */
    public void updateTransition() {
        // Works only with a positive transitionStage and a Graphics. At timer 0 every block is
        // reset to unplaced and a new fill_style is chosen.
        if (engine.transitionStage > 0 && graphics != null) {
            if (engine.transitionTimer == 0) {
                for (int initIdx = 0; initIdx < block_frames.length; initIdx++) {
                    block_frames[initIdx] = -1;
                }
                fill_style = (byte) GameEngine.randomOffset(0, 2);
            }
            graphics.setColor(0);
            // Stage 1 blacks out a 3 px border at the sides and 2 px at the top and bottom; stage
            // 2 blacks out the whole screen before the blocks are drawn.
            if (engine.transitionStage == 2) {
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                graphics.fillRect(0, 0, 3, screenHeight);
                graphics.fillRect(0, 0, screenWidth, 2);
                graphics.fillRect(screenWidth - 3, 0, 3, screenHeight);
                graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
            }
            // The timer is raised before drawing, so a transition starting at 0 first draws
            // frame_counts[1], two blocks. Tick 16 shows all 30, tick 17 switches to stage 2 and
            // draws the final fill, and ticks 18..30 draw only the black screen and bars.
            engine.transitionTimer++;
            if (engine.transitionTimer == 17) {
                engine.transitionStage = 2;
            }
            // After tick 30 the transition ends; transitionTimer -1 means the next increment starts
            // again from 0.
            if (engine.transitionTimer > 30) {
                engine.transitionStage = 0;
                engine.transitionTimer = -1;
                return;
            }
            drawFlashFrame();
        }
    }

    public void drawFlashFrame() {
        // 10 px black bars are drawn at the top and bottom on every transition frame.
        fillRect(0, 0, screenWidth, 10, 0);
        fillRect(0, screenHeight - 10, screenWidth, 10, 0);
        int blocksPerRow = 5;
        // While transitionTimer is below 17, more spiral blocks appear each tick; block b has its
        // position fixed on first appearance.
        if (engine.transitionTimer < frame_counts.length) {
            for (int i = 0; i <= frame_counts[engine.transitionTimer]; i++) {
                byte blockIdx = spiral_order[i];
                if (block_frames[blockIdx] < 0) {
                    // A block gets a random frame of bank 36 from randomOffset(3, 19) the first
                    // time it appears and keeps it afterwards.
                    block_frames[blockIdx] = (byte) GameEngine.randomOffset(3, 19);
                    // Blocks sit on a 48 by 50 px grid: block b goes to x 3 + (b % 5) * 48 and y
                    // 12 + (b / 5) * 50, so block 7 goes to (99, 62).
                    block_positions[blockIdx * 2] = (short) (3 + blockIdx % blocksPerRow * 48);
                    block_positions[blockIdx * 2 + 1] = (short) (2 + blockIdx / blocksPerRow * 50 + 10);
                }
                drawRegionAt(36, block_frames[blockIdx], block_positions[blockIdx * 2], block_positions[blockIdx * 2 + 1], 20);
            }
        } else if (engine.transitionTimer == frame_counts.length) {
            if (fill_style == 0) {
                for (int allFillIdx = 0; allFillIdx < block_frames.length; allFillIdx++) {
                    block_frames[allFillIdx] = 1;
                }
            }
            if (fill_style == 1) {
                for (int allFillIdx = 0; allFillIdx < block_frames.length; allFillIdx++) {
                    block_frames[allFillIdx] = 2;
                }
            }
            for (int i = 0; i < block_frames.length; i++) {
                drawRegionAt(36, block_frames[i], block_positions[i * 2], block_positions[i * 2 + 1], 20);
            }
        }
    }

    /**
     * Moves every block's stored position; blocks not placed yet are moved too, but their position
     * is overwritten when they first appear.
     */
    public void shiftFlash(int dx, int dy) {
        for (int i = 0; i < block_frames.length; i++) {
            block_positions[i * 2] += dx;
            block_positions[i * 2 + 1] += dy;
        }
    }

    /**
     * Loads image bank imageIndex from its packed PNG file. A single image is
     * kept as a sheet together with its frame table from the engine.
     */
    public void loadImageSet(int imageIndex) {
        // The bank is cleared before the file is read. Files are /data/pic/<bank>.png in the
        // packed format that loadImages reads, with a byte shift of 7.
        images[imageIndex] = null;
        Image[] slices = loadImages(new StringBuffer().append("/data/pic/").append(imageIndex).append(".png").toString(), 7);
        // Several images are kept as separate images, indexed directly by frame; a single image
        // becomes a sheet whose frames come from tile_def. If the file can't be read, loadImages
        // returns null and slices.length throws.
        if (slices.length > 1) {
            images[imageIndex] = slices;
        } else {
            tile_def[imageIndex] = engine.loadMapData(imageIndex);
            images[imageIndex] = new Image[1];
            images[imageIndex][0] = slices[0];
        }
    }

    /**
     * Loads image bank imageIndex with the palette paletteId swapped in.
     */
    public void loadImageFromData(int imageIndex, int paletteId) {
        // The palette-swapped bytes are decoded as a single sheet; tile_def for the bank is not
        // reloaded here, so it must already hold this bank's frame table before drawRegionAt uses
        // it.
        images[imageIndex] = null;
        byte[] imageData = buildImageData(paletteId, imageIndex);
        images[imageIndex] = new Image[] {Image.createImage(imageData, 0, imageData.length)};
    }

    /**
     * Reloads the palette-swapped image banks 3, 4 and 5 when the requested
     * variants differ from the loaded ones.
     */
    public void setPalette(int weaponCode, int horseCode) {
        // Each table maps a code 0..8 to a variant: weaponCode 5 picks terrain variant 2 and
        // ground variant 0, and horseCode 7 and 8 both pick skin variant 7.
        byte[] bank4Variants = {0, 0, 1, 1, 2, 2, 3, 3, 3};
        byte[] bank5Variants = {0, 0, 0, 0, 0, 0, 1, 1, 1};
        byte[] variantBanks = {6, 7, 8, 9};
        byte[] bank3Variants = {0, 1, 2, 3, 4, 5, 6, 7, 7};
        // horseCode must be 0..8. The bank is reloaded only when the chosen palette changes, since
        // decoding is costly.
        if (horseCode >= 0 && engine.skinPalette != bank3Variants[horseCode]) {
            engine.skinPalette = bank3Variants[horseCode];
            // Bank 3 takes palette file skinPalette + 6, so files 6..13.
            loadImageFromData(3, engine.skinPalette + 6);
        }
        // A negative weaponCode is treated as 0.
        if (weaponCode < 0) {
            weaponCode = 0;
        }
        if (engine.terrainPalette != bank4Variants[weaponCode]) {
            // Every fifth value in frameData[0] is a part's bank; parts that point at the bank of
            // the old variant are redirected to the new one, changing frameData in place. The loop
            // runs before terrainPalette is updated because it looks up the old bank through it.
            for (int i = 0; i < GameData.frameData[0].length; i += 5) {
                if (GameData.frameData[0][i] == variantBanks[engine.terrainPalette]) {
                    GameData.frameData[0][i] = variantBanks[bank4Variants[weaponCode]];
                }
            }
            engine.terrainPalette = bank4Variants[weaponCode];
            // Bank 4 takes palette files 0..3 and bank 5 takes file 4 or 5.
            loadImageFromData(4, engine.terrainPalette);
        }
        if (engine.groundPalette != bank5Variants[weaponCode]) {
            engine.groundPalette = bank5Variants[weaponCode];
            loadImageFromData(5, engine.groundPalette + 4);
        }
    }

    /**
     * Cuts an image into the frames of its frame table and stores them in bank imageIndex.
     */
    void storeImageRegions(int imageIndex, Image image) {
        // Each frame becomes its own image cut from the sheet with transform 0, so afterwards
        // images[bank][frame] can be drawn whole, as drawRegionImage does.
        tile_def[imageIndex] = engine.loadMapData(imageIndex);
        int frameCount = tile_def[imageIndex].length;
        images[imageIndex] = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            images[imageIndex][i] = Image.createImage(image, tile_def[imageIndex][i][0], tile_def[imageIndex][i][1], tile_def[imageIndex][i][2], tile_def[imageIndex][i][3], 0);
        }
        this.collectGarbage();
    }

    /**
     * Reads a packed file of PNG images: a 4-byte count, 4-byte sizes, then the
     * image data with every byte shifted by offset. Returns null on error.
     */
    private Image[] loadImages(String resPath, int offset) {
        // The file holds a big-endian image count, one big-endian size per image, then the images
        // back to back. Each data byte is stored with offset added, so subtracting it restores the
        // PNG bytes in byte arithmetic: a stored 3 minus 7 becomes (byte) -4, that is 0xFC.
        byte[] buf = new byte[4];
        int[] pngSizes;
        byte[] dataBuf;
        try {
            // A missing resource gives a null stream; the first read then throws and the catch
            // returns null.
            InputStream in = this.getClass().getResourceAsStream(resPath);
            // read returns -1 at the end of the stream, so a short file fills the remaining bytes
            // with -1 instead of raising an error.
            for (int i = 0; i < 4; i++) {
                buf[i] = (byte) in.read();
            }
            int imgCount = this.readInt(buf);
            byte[] sizeBytes = new byte[imgCount * 4];
            pngSizes = new int[imgCount];
            int len = imgCount * 4;
            for (int i = 0; i < len; ++i) {
                sizeBytes[i] = (byte) in.read();
            }
            int totalSize = 0;
            for (int i = 0; i < pngSizes.length; ++i) {
                pngSizes[i] = this.readInt4(sizeBytes[i * 4], sizeBytes[i * 4 + 1], sizeBytes[i * 4 + 2], sizeBytes[i * 4 + 3]);
                totalSize += pngSizes[i];
            }
            dataBuf = new byte[totalSize];
            for (int i = 0; i < totalSize; ++i) {
                dataBuf[i] = (byte) (in.read() - offset);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // This local array has the same name as the images field and hides it inside this method.
        Image[] images = new Image[pngSizes.length];
        int pos = 0;
        try {
            for (int i = 0; i < pngSizes.length; i++) {
                // Each image is decoded straight from its slice of the shared buffer, starting
                // where the previous one ended.
                images[i] = Image.createImage(dataBuf, pos, pngSizes[i]);
                pos += pngSizes[i];
            }
            return images;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the raw bytes of the index-th image of a packed PNG file.
     * Returns null on error or if the index is out of range.
     */
    private byte[] loadBytes(String resPath, int offset, int index) {
        // Reads the whole file as loadImages does, then copies out one image: with sizes 100, 250
        // and 80, index 2 starts at byte 350.
        byte[] buf = new byte[4];
        int[] pngSizes;
        byte[] dataBuf;
        try {
            InputStream in = this.getClass().getResourceAsStream(resPath);
            for (int i = 0; i < 4; i++) {
                buf[i] = (byte) in.read();
            }
            int imgCount = this.readInt(buf);
            byte[] sizeBytes = new byte[imgCount * 4];
            pngSizes = new int[imgCount];
            int len = imgCount * 4;
            for (int i = 0; i < len; ++i) {
                sizeBytes[i] = (byte) in.read();
            }
            int totalSize = 0;
            for (int i = 0; i < pngSizes.length; ++i) {
                pngSizes[i] = this.readInt4(sizeBytes[i * 4], sizeBytes[i * 4 + 1], sizeBytes[i * 4 + 2], sizeBytes[i * 4 + 3]);
                totalSize += pngSizes[i];
            }
            dataBuf = new byte[totalSize];
            for (int i = 0; i < totalSize; ++i) {
                dataBuf[i] = (byte) (in.read() - offset);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (index >= pngSizes.length) {
            return null;
        }

        int pos = 0;
        for (int i = 0; i < index; i++) {
            pos += pngSizes[i];
        }

        byte[] imageBytes = new byte[pngSizes[index]];
        for (int i = 0; i < imageBytes.length; i++) {
            imageBytes[i] = dataBuf[pos + i];
        }
        return imageBytes;
    }

    /**
     * Combines 4 bytes into a 32-bit integer in big-endian order.
     */
    public int readInt4(byte b1, byte b2, byte b3, byte b4) {
        // Each byte is masked to 0..255 before shifting so negative bytes don't sign-extend: 0x00,
        // 0x00, 0x01, 0x2C gives 300.
        return (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | b4 & 0xFF;
    }

    /**
     * Reads a 32-bit integer from a 4-byte array in big-endian order.
     */
    public int readInt(byte[] bytes) {
        return this.readInt4(bytes[0], bytes[1], bytes[2], bytes[3]);
    }

    /**
     * Releases an image bank and runs garbage collection.
     */
    public void clearImage(int imageIndex) {
        images[imageIndex] = null;
        collectGarbage();
    }

    /**
     * Returns true if no images are loaded for the given image bank index.
     */
    public boolean isImageMissing(int imageIndex) {
        return images[imageIndex] == null;
    }

    /**
     * Draws the parts of an animation frame record
     * {frame table, first part, end part, x, y, facing}; each part is
     * five values: bank, frame, dx, dy, orientation.
     */
    public void drawSpriteFrames(int[] frameRecord) {
        // part_transform and part_offset are fields rather than locals, so this method must not run
        // re-entrantly or from two threads at once.
        part_offset = frameRecord[1];
        // Offsets run from the record's first to its end part, five values per part; an end equal
        // to the start draws nothing.
        while (part_offset < frameRecord[2]) {
            // The part's orientation is XORed with the facing bit: orientation 0 with facing 1
            // becomes 2, a mirror, and 2 becomes 0. A result of 0 takes the plain drawRegionAt
            // path.
            part_transform = frameOrder[GameData.frameData[frameRecord[0]][part_offset + 4]] ^ transforms[frameRecord[5]][0];
            if (part_transform == 0) {
                // dx is multiplied by the facing's x direction and subtracted, so dx 5 lands at x
                // + 5 for facing 0 and x - 5 for facing 1; dy is added unchanged, and the anchor
                // is looked up by the part's own orientation, not the XORed one.
                drawRegionAt(GameData.frameData[frameRecord[0]][part_offset], GameData.frameData[frameRecord[0]][part_offset + 1],
                        frameRecord[3] - GameData.frameData[frameRecord[0]][part_offset + 2] * transforms[frameRecord[5]][2],
                        frameRecord[4] + GameData.frameData[frameRecord[0]][part_offset + 3],
                        flipTable[frameRecord[5]][GameData.frameData[frameRecord[0]][part_offset + 4]]);
            } else {
                drawRegionFrom(GameData.frameData[frameRecord[0]][part_offset], GameData.frameData[frameRecord[0]][part_offset + 1],
                        frameRecord[3] - GameData.frameData[frameRecord[0]][part_offset + 2] * transforms[frameRecord[5]][2],
                        frameRecord[4] + GameData.frameData[frameRecord[0]][part_offset + 3],
                        flipTable[frameRecord[5]][GameData.frameData[frameRecord[0]][part_offset + 4]], part_transform);
            }
            part_offset += 5;
        }
    }

    /**
     * Bank 39 is used as separate images here, indexed by the frame in crest_table.
     */
    private void drawCrest(Graphics g, int index, int x, int y) {
        int i = index * 3;
        g.drawImage(images[39][crest_table[i]], x + crest_table[i + 1], y + crest_table[i + 2], 20);
    }

    /**
     * Draws the mini map with the blinking current-area marker and, in marker
     * mode, the legend panel.
     */
    private void drawMapInfo(byte[] regions, short[] route, int area, int animFrame, int stageIdx) {
        // The caller passes currentStage as area, so groupRanges[area + 22] starts that stage's
        // part list, and currentArea * 5 moves to the area's own part, whose values 2 and 3 are
        // its x and y. They are used as screen positions here, while loadMapImage subtracts 260,
        // the mini map's top at screenHeight - 60, to draw into the image.
        int areaPart = GameData.groupRanges[area + 22] + engine.currentArea * 5;
        graphics.drawImage(mini_map_image, 0, screenHeight - 60, 20);
        // bitAnd(animFrame, 3) is animFrame & 2, so the area marker shows for two ticks and hides
        // for two.
        if (bitAnd(animFrame, 3) != 0) {
            graphics.drawImage(images[39][1], GameData.groupParts[areaPart + 2], GameData.groupParts[areaPart + 3], 20);
            graphics.drawImage(images[39][0], GameData.groupParts[areaPart + 2] - 1, GameData.groupParts[areaPart + 3] - 1, 20);
        }
        // The legend shows in camp except while hint 10 is active; drawActiveHint calls this
        // method for hint 10, and there the legend stays off.
        if (engine.inCamp && engine.activeHint != 10) {
            drawPanel(20, 80, screenWidth - 40, 145);
            byte[] buildingTypes = {6, 2, 1, 5, 3};
            String[] descriptions = {"\u519b\u8425\u6240\u5728\u533a\u57df", "\u4efb\u52a1\u76ee\u6807\u533a\u57df",
                    "\u5f53\u524d\u6240\u5728\u533a\u57df", "\u654c\u519b\u4e3b\u5c06\u6240\u5728\u533a\u57df",
                    "\u4efb\u52a1\u63a8\u8350\u8def\u5f84"};
            // Legend icons are images 6, 2, 1, 5 and 3 of bank 39, 25 px apart from y 100; the
            // blinking image 0 is drawn over the third row at y 150.
            for (int i = 0; i < buildingTypes.length; ++i) {
                graphics.drawImage(images[39][buildingTypes[i]], 33, 100 + 25 * i, 3);
                drawText(descriptions[i], 45, 90 + 25 * i, 20, bright_text_color);
            }
            if (bitAnd(animFrame, 3) != 0) {
                graphics.drawImage(images[39][0], 33, 150, 3);
            }
        }
    }

    /**
     * Draws a composite sprite group, preceded by a fill for some groups.
     */
    private void drawSpriteGroup(int groupIndex, int facingIndex, int x, int y) {
        // Groups 0, 3, 34, 35 and 48 first fill a background; 34, 35 and 48 then add 1 px stripes
        // on every other row.
        switch (groupIndex) {
            case 0:
                fillBackground(screen_bg_color);
                break;
            case 3:
                fillRect(x + 15, y + 83, 208, 127, screen_bg_color);
                break;
            case 34:
                fillRect(56, 111, 127, 64, 2169088);
                for (int i = 0; i < 64; i += 2) {
                    fillRect(56, 111 + i, 127, 1, 4666881);
                }
                break;
            case 35:
                fillRect(56, 109, 128, 108, 2169088);
                for (int i = 0; i < 108; i += 2) {
                    fillRect(56, 109 + i, 128, 1, 4666881);
                }
                break;
            case 48:
                fillRect(36, 62, 168, 174, 2169088);
                for (int i = 0; i < 174; i += 2) {
                    fillRect(36, 62 + i, 168, 1, 4666881);
                }
                break;
            default:
                break;
        }
        // groupRanges[g] and groupRanges[g + 1] bound the group's parts in groupParts, five values
        // each: bank, frame, dx, dy and orientation.
        short partStart = GameData.groupRanges[groupIndex];
        short partEnd = GameData.groupRanges[groupIndex + 1];
        // Groups 9..17, the intro frames of drawPressKeyHint, are drawn as whole images from
        // per-image banks with no transform; all other groups are cut from sheets.
        if (groupIndex >= 9 && groupIndex <= 17) {
            for (int i = partStart; i < partEnd; i += 5) {
                graphics.drawImage(images[GameData.groupParts[i]][GameData.groupParts[i + 1]], x - GameData.groupParts[i + 2] * transforms[facingIndex][2], y + GameData.groupParts[i + 3], 20);
            }
        } else {
            for (int i = partStart; i < partEnd; i += 5) {
                // Callers here pass facing 0, so the part's orientation is used as the transform
                // as it is.
                drawRegionFrom(GameData.groupParts[i], GameData.groupParts[i + 1], x - GameData.groupParts[i + 2] * transforms[facingIndex][2], y + GameData.groupParts[i + 3],
                        flipTable[facingIndex][GameData.groupParts[i + 4]], frameOrder[GameData.groupParts[i + 4]]);
            }
        }
    }

    /**
     * Draws the first counter parts of a sprite group.
     */
    private void drawSpriteSubset(int spriteGroupIdx, int flip, int offsetX, int offsetY, int partCount) {
        // At most partCount parts are drawn, never past the group's end: partCount 2 on a
        // five-part group draws parts 0 and 1.
        short startOffset = GameData.groupRanges[spriteGroupIdx];
        int endOffset = startOffset + partCount * 5;
        if (endOffset > GameData.groupRanges[spriteGroupIdx + 1]) {
            endOffset = GameData.groupRanges[spriteGroupIdx + 1];
        }
        for (int i = startOffset; i < endOffset; i += 5) {
            drawRegionFrom(GameData.groupParts[i], GameData.groupParts[i + 1], offsetX - GameData.groupParts[i + 2] * transforms[flip][2], offsetY + GameData.groupParts[i + 3],
                    flipTable[flip][GameData.groupParts[i + 4]], frameOrder[GameData.groupParts[i + 4]] ^ transforms[flip][0]);
        }
    }

    /**
     * run sees the flag before its next frame.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Draws the soft key icons at the default height.
     */
    public void drawButtons(String ok, String cancel) {
        // 21 px above the bottom is the height used by the menu screens.
        drawSoftkeys(ok, cancel, 21);
    }

    /**
     * Draws the soft key icons; an empty or null label hides its key.
     */
    public void drawSoftkeys(String ok, String cancel, int y_offset) {
        // Labels are compared by reference; string literals are interned, so callers must pass the
        // literals "ok" and "cancel". Either key shows frame 6 for "ok" and 5 for "cancel", and
        // other non-empty text shows the opposite frame.
        if (ok != "" && ok != null) {
            drawRegionAt(12, ok == "ok" ? 6 : 5, 0, screenHeight - y_offset, 36);
        }
        if (cancel != "" && cancel != null) {
            drawRegionAt(12, cancel == "cancel" ? 5 : 6, screenWidth, screenHeight - y_offset, 40);
        }
    }

    /**
     * Builds PNG bytes from the first image of a packed file with its palette
     * bytes (from offset 41) replaced by the given palette.
     */
    public byte[] buildImageData(int paletteId, int imageIndex) {
        // Only image 0 of the packed file is used. In a PNG whose PLTE chunk follows IHDR, the
        // 8-byte signature and 25-byte IHDR chunk end at byte 33 and PLTE's length and type take 8
        // more, so palette data starts at byte 41.
        byte[] result = loadBytes(new StringBuffer().append("/data/pic/").append(imageIndex).append(".png").toString(), 7, 0);
        // readColorData returns null when the .ad file can't be read, and palette.length then
        // throws.
        byte[] palette = this.readColorData(paletteId);
        for (int i = 0; i < palette.length; i++) {
            result[41 + i] = palette[i];
        }
        return result;
    }

    /**
     * Reads palette data from a .ad file: a 4-byte total length followed by the data.
     */
    private byte[] readColorData(int paletteIndex) {
        byte[] res = null;
        try {
            DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/data/pic/").append(paletteIndex).append(".ad").toString()));
            byte[] lengthBytes = new byte[4];
            for (int k = 0; k < 4; k++) {
                lengthBytes[k] = inputStream.readByte();
            }
            // The length in the header includes its own four bytes.
            res = new byte[this.readInt(lengthBytes) - 4];
            inputStream.readFully(res);
            inputStream.close();
        } catch (Exception e) {
            // Errors are only logged, so a null result reaches the caller.
            System.out.println("getColor ERROR!");
        }
        return res;
    }

    /**
     * Dumps all pixel values of an image to stdout for debugging.
     */
    private void dumpPixels(Image image) {
        // A newline comes before every sixteenth value, since bitAnd(i, 16) is i & 15.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if (bitAnd(i, 16) == 0) {
                System.out.println("");
            }
            System.out.print(new StringBuffer().append("\t").append(Integer.toHexString(rgb[i])).toString());
        }
    }

    /**
     * Draws a number with rectangle-built digits in the current color.
     *
     * @param number the integer to draw
     * @param x_pos  x base position
     * @param y_pos  y base position
     * @param anchor alignment mode (0 left; 2, 3 right; 4, 5, 7 centered; 1, 3, 5, 7 raised)
     * @return x position 3 pixels past the number (before it for modes 2 and 3)
     */
    private int drawNumber(int number, int x_pos, int y_pos, int anchor) {
        int digit_ox = x_pos;
        int digit_y = y_pos;
        int width = 6;
        String num_str = Integer.toString(number);
        int len = num_str.length();
        // Digit cells are 6 px wide; 123 in mode 4 starts at x - 9 + 1 = x - 8, since 6 * 3 >> 1
        // is 9.
        switch (anchor) {
            case 1:
                digit_y -= 8;
                break;
            case 2:
                digit_ox -= width * len;
                break;
            case 3:
                digit_ox -= width * len;
                digit_y -= 8;
                break;
            case 4:
                digit_ox -= width * len >> 1;
                digit_ox++;
                break;
            case 5:
                digit_ox -= width * len >> 1;
                digit_ox++;
                digit_y -= 8;
                break;
            case 7:
                digit_ox -= width * len >> 1;
                digit_ox++;
                digit_y -= 4;
                break;
            default:
                break;
        }
        for (int i = 0; i < len; i++) {
            // charAt(i) - '0' gives 0..9 for digits; a minus sign gives -3, which draws nothing
            // but still takes a cell.
            drawDigit(num_str.charAt(i) - '0', digit_ox + i * width, digit_y);
        }
        // Modes 2 and 3 return 3 px left of the number, the others 3 px right of it, so callers
        // can chain the next item.
        if (anchor != 3 && anchor != 2) {
            return digit_ox + len * width + 3;
        }
        return digit_ox - 3;
    }

    /**
     * Draws a single digit (0-9) with filled rectangles.
     */
    private void drawDigit(int digit, int x_pos, int y_pos) {
        // Digits are 5 px wide and 9 px tall, built from 1 px strokes in the current color; a
        // value outside 0..9 draws nothing.
        switch (digit) {
            case 0:
                graphics.fillRect(x_pos, y_pos, 5, 1);
                graphics.fillRect(x_pos, y_pos, 1, 9);
                graphics.fillRect(x_pos + 4, y_pos, 1, 9);
                graphics.fillRect(x_pos, y_pos + 8, 5, 1);
                break;
            case 1:
                graphics.fillRect(x_pos + 1, y_pos, 3, 1);
                graphics.fillRect(x_pos + 2, y_pos, 1, 9);
                graphics.fillRect(x_pos + 1, y_pos + 8, 3, 1);
                break;
            case 2:
                graphics.fillRect(x_pos, y_pos, 5, 1);
                graphics.fillRect(x_pos, y_pos, 1, 2);
                graphics.fillRect(x_pos + 4, y_pos, 1, 5);
                graphics.fillRect(x_pos, y_pos + 8, 5, 1);
                graphics.fillRect(x_pos, y_pos + 4, 5, 1);
                graphics.fillRect(x_pos, y_pos + 4, 1, 5);
                graphics.fillRect(x_pos + 4, y_pos + 6, 1, 2);
                break;
            case 3:
                graphics.fillRect(x_pos, y_pos, 5, 1);
                graphics.fillRect(x_pos, y_pos, 1, 3);
                graphics.fillRect(x_pos, y_pos + 6, 1, 3);
                graphics.fillRect(x_pos + 4, y_pos, 1, 9);
                graphics.fillRect(x_pos, y_pos + 8, 5, 1);
                graphics.fillRect(x_pos + 2, y_pos + 4, 3, 1);
                break;
            case 4:
                graphics.fillRect(x_pos, y_pos, 1, 7);
                graphics.fillRect(x_pos + 3, y_pos, 1, 9);
                graphics.fillRect(x_pos, y_pos + 7, 5, 1);
                break;
            case 5:
                graphics.fillRect(x_pos, y_pos, 5, 1);
                graphics.fillRect(x_pos, y_pos, 1, 4);
                graphics.fillRect(x_pos, y_pos + 6, 1, 3);
                graphics.fillRect(x_pos + 4, y_pos + 3, 1, 5);
                graphics.fillRect(x_pos, y_pos + 8, 5, 1);
                graphics.fillRect(x_pos, y_pos + 3, 5, 1);
                break;
            case 6:
                graphics.fillRect(x_pos, y_pos, 5, 1);
                graphics.fillRect(x_pos, y_pos, 1, 9);
                graphics.fillRect(x_pos + 4, y_pos, 1, 2);
                graphics.fillRect(x_pos + 4, y_pos + 3, 1, 6);
                graphics.fillRect(x_pos, y_pos + 8, 5, 1);
                graphics.fillRect(x_pos, y_pos + 3, 5, 1);
                break;
            case 7:
                graphics.fillRect(x_pos, y_pos, 5, 1);
                graphics.fillRect(x_pos, y_pos, 1, 3);
                graphics.fillRect(x_pos + 4, y_pos, 1, 9);
                break;
            case 8:
                graphics.fillRect(x_pos, y_pos, 5, 1);
                graphics.fillRect(x_pos, y_pos, 1, 9);
                graphics.fillRect(x_pos + 4, y_pos, 1, 9);
                graphics.fillRect(x_pos, y_pos + 8, 5, 1);
                graphics.fillRect(x_pos, y_pos + 4, 5, 1);
                break;
            case 9:
                graphics.fillRect(x_pos, y_pos, 5, 1);
                graphics.fillRect(x_pos, y_pos, 1, 6);
                graphics.fillRect(x_pos, y_pos + 7, 1, 2);
                graphics.fillRect(x_pos + 4, y_pos, 1, 9);
                graphics.fillRect(x_pos, y_pos + 8, 5, 1);
                graphics.fillRect(x_pos, y_pos + 5, 5, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Draws all visible badge actors.
     */
    private void drawBadges() {
        // engine.buttons may be null; the visible entries are drawn with no offset.
        if (engine.buttons != null) {
            for (int i = 0; i < engine.buttons.length; i++) {
                if (!engine.buttons[i].hidden && engine.buttons[i].visible) {
                    drawSpriteFrames(engine.buttons[i].frameAt(0, 0));
                }
            }
        }
    }

    /**
     * Draws text character by character with line wrapping; '|' starts a new line.
     *
     * @param graphic graphics context to render to
     * @param text    string to draw
     * @param x_pos   starting x position
     * @param y_pos   starting y position
     * @param width   wrap width in pixels
     * @param height  not used
     * @param color   text color
     */
    void drawWrappedText(Graphics graphic, String text, int x_pos, int y_pos, int width, int height, int color) {
        int char_width = 18;
        int line_height = 20;
        // Half of what width leaves after whole 18 px cells indents each line.
        int line_indent = width % char_width / 2;
        int x = x_pos + line_indent;
        int y = y_pos;
        graphic.setColor(color);
        char[] chars = text.toCharArray();
        // An empty text throws here, since chars[0] is read before the loop.
        char c = chars[0];
        for (int i = 0; i < chars.length; i++) {
            c = chars[i];
            if (c == '|') {
                x = x_pos + line_indent;
                y += line_height;
            } else {
                graphic.drawChar(c, x, y, 20);
                x += char_width;
                // A line wraps once the next cell would pass x_pos + width; with x_pos 4 and width
                // 232, as the camp text uses, the indent is 8 and a line holds 12 characters.
                if (x > x_pos + width - char_width) {
                    x = x_pos + line_indent;
                    y += line_height;
                }
            }
        }
    }

    /**
     * Draws the task description and its reward (an item or experience).
     */
    private void drawTaskText() {
        graphics.drawString("\u4efb\u52a1\u63cf\u8ff0:", 30, 50, 20);
        drawWrappedText(this.graphics, GameData.taskText[1], 40, 70, screenWidth - 50, 100, bright_text_color);
        graphics.drawString("\u4efb\u52a1\u5956\u52b1:", 30, 140, 20);
        graphics.setColor(261944);
        int boxFrame = 71;
        // Rewards 0..8 use the weapon box frames 73 and 72, as weapons do in drawEquipSlots; a
        // negative taskReward stands for an experience reward of -taskReward.
        if (engine.taskReward >= 0 && engine.taskReward < 9) {
            boxFrame = 73;
        }
        drawRegionAt(21, boxFrame, 40, 170, 20);
        if (engine.taskReward >= 0) {
            drawRegionAt(21, GameData.itemIcons[engine.taskReward], 52, 182, 3);
            graphics.drawString(GameData.itemNames[engine.taskReward], 80, 170, 20);
        } else {
            drawRegionAt(21, 61, 52, 182, 3);
            graphics.drawString("\u5f53\u524d\u7ecf\u9a8c\uff1a", 20, 200, 20);
            // The bar shows experience within the current level; on six ticks of every nine the
            // gain is overlaid from the current value to the current value plus the reward.
            drawBar(40, 240, 160, 10, 4731404, 16774054, 0, 1092913, engine.expPoints - engine.levelStart, engine.levelLength);
            if (engine.tickCount / 3 % 3 != 0) {
                graphics.setColor(261944);
                graphics.drawString(new StringBuffer().append("\u7ecf\u9a8c+").append(-engine.taskReward).toString(), 80, 170, 20);
                drawProgressPanel(40, 240, 160, 10, accent_color, engine.expPoints - engine.levelStart, engine.expPoints - engine.levelStart + -engine.taskReward, engine.levelLength);
            }
        }
        drawRegionAt(21, boxFrame - 1, 40, 170, 20);
        graphics.setColor(bright_text_color);
    }

    public void drawTaskMenu() {
        drawSpriteGroup(0, 0, 0, 0);
        drawText(GameData.taskText[0], centerX, 3, 17, bright_text_color);
        drawTaskText();
        String[] taskMenuOptions = {"\u63a5\u53d7\u4efb\u52a1", "\u5b8c\u6210\u4efb\u52a1", "\u67e5\u770b\u4efb\u52a1"};
        graphics.setColor(bright_text_color);
        // Option 1 turns to the accent color every fourth tick; comboStep must be 0..2 to index
        // the three options.
        if (engine.comboStep == 1 && engine.tickCount % 4 == 0) {
            graphics.setColor(accent_color);
        }
        graphics.drawString(taskMenuOptions[engine.comboStep], 30, 270, 20);
        drawHintLine(GameData.hints[9]);
        drawButtons("ok", "cancel");
    }

    public void drawSingleGeneral() {
        drawSpriteGroup(0, 0, 0, 0);
        drawText("\u5355\u6311\u6b66\u5c06", centerX, 7, 17, bright_text_color);
        drawLabelNumber("\u7b49\u7ea7\uff1a", engine.playerLevel + 1, 20, 50);
        drawLabelNumber("\u653b\u51fb\uff1a", engine.attack, 20, 70);
        drawLabelNumber("\u9632\u5fa1\uff1a", engine.defense, centerX, 70);
        drawLabelNumber("\u751f\u547d\uff1a", engine.playerMaxHp, 20, 90);
        drawLabelNumber("\u91cd\u51fb\uff1a", engine.critChance, centerX, 90);
        // cycle moves through 0, 1 and 2 every three ticks, so the three lines take turns in the
        // accent color.
        int cycle = engine.tickCount / 3 % 3;
        if (cycle == 0) {
            graphics.setColor(accent_color);
        } else {
            graphics.setColor(bright_text_color);
        }
        graphics.drawString("\u8fde\u6311\u4e8c\u5341\u5458\u6b66\u5c06\u5956\u52b1\u5b9d\u7bb1", 20, 150, 20);
        if (cycle == 1) {
            graphics.setColor(accent_color);
        } else {
            graphics.setColor(bright_text_color);
        }
        graphics.drawString("\u6b64\u5904\u6b66\u5c06\u90fd\u662f\u6700\u5f3a\u72b6\u6001", 20, 170, 20);
        if (cycle == 2) {
            graphics.setColor(accent_color);
        } else {
            graphics.setColor(bright_text_color);
        }
        graphics.drawString("\u91c7\u7528\u8f66\u8f6e\u6218\u4e2d\u9014\u4e0d\u52a0\u8840", 20, 190, 20);
        drawHintLine(GameData.hints[8]);
        drawButtons("ok", "cancel");
    }

    /**
     * Draws an up or down arrow with the difference between two stat values.
     */
    public void drawCompare(int x, int y, int v1, int v2) {
        // Equal values draw nothing. Callers pass the equipped or new value as v1 and the selected
        // item's value as v2, so frame 67 shows when v1 is higher and frame 59 when v2 is higher,
        // each with the difference.
        if (v1 > v2) {
            graphics.setColor(16710402);
            drawRegionAt(21, 67, x + 4, y, 20);
            drawNumber(v1 - v2, x + 16, y, 0);
        } else if (v1 < v2) {
            graphics.setColor(3866350);
            drawRegionAt(21, 59, x + 4, y, 20);
            drawNumber(v2 - v1, x + 16, y, 0);
        }
    }

    public void drawCampaign() {
        drawSpriteGroup(0, 0, 0, 0);
        // stageListOpen 0 shows the scrolling list of campaigns; any other value shows the stage
        // progress and intro of currentLevel.
        if (engine.stageListOpen == 0) {
            drawText("\u6218\u5f79\u9009\u62e9", centerX, 7, 17, bright_text_color);
            byte firstCampaign = engine.campaignScroll;
            // Five rows from campaignScroll; visibleRows must not exceed 5, and every row index
            // must exist in campaignProgress and campaignNames. A negative campaignProgress entry
            // dims its name.
            byte[] campaignRows = {firstCampaign, (byte) (firstCampaign + 1), (byte) (firstCampaign + 2),
                    (byte) (firstCampaign + 3), (byte) (firstCampaign + 4)};
            for (int i = 0; i < engine.visibleRows; i++) {
                if (engine.campaignProgress[campaignRows[i]] >= 0) {
                    drawText(GameData.campaignNames[campaignRows[i]], centerX, 50 + i * 25, 17, bright_text_color);
                } else {
                    drawText(GameData.campaignNames[campaignRows[i]], centerX, 50 + i * 25, 17, dim_color);
                }
            }
            // The current campaign is drawn again in the accent color at its row, 25 px per row
            // below campaignScroll.
            drawText(GameData.campaignNames[engine.currentLevel], centerX, 50 + 25 * (engine.currentLevel - engine.campaignScroll), 17, accent_color);
            drawRegionAt(12, 11, 200, 58, 20);
            drawRegionAt(12, 4, 200, 128, 20);
            drawRegionAt(12, 3, 200, 79, 20);
            // The scroll thumb moves 0..60 px: level 4 with nine names gives 4 * 100 * 60 / 8 /
            // 100 = 30.
            drawRegionAt(12, 10, 200, 66 + scaleValue(engine.currentLevel, GameData.campaignNames.length - 1, 60), 20);
            drawHintLine(GameData.hints[0]);
            graphics.drawImage(images[41][engine.currentLevel], centerX, 188, 17);
        } else {
            int nameX = 36;
            int nameY = 50;
            int iconY = nameY + 8;
            int iconX = nameX - 8;
            drawText("\u6218\u5f79\u8fdb\u5ea6", centerX, 7, 17, bright_text_color);
            for (int stageIndex = 0; stageIndex < engine.stageIds.length; ++stageIndex) {
                // Stages after campaignStage use image 4 of bank 39 and dim text, the current
                // stage image 2 and accent text, earlier stages image 3 and bright text.
                if (stageIndex > engine.campaignStage) {
                    graphics.drawImage(images[39][4], iconX, iconY + stageIndex * 20, 3);
                    drawText(GameData.stageNames[engine.stageIds[stageIndex]], nameX, nameY + stageIndex * 20, 20, dim_color);
                } else if (stageIndex == engine.campaignStage) {
                    graphics.drawImage(images[39][2], iconX, iconY + stageIndex * 20, 3);
                    drawText(GameData.stageNames[engine.stageIds[stageIndex]], nameX, nameY + stageIndex * 20, 20, accent_color);
                } else {
                    graphics.drawImage(images[39][3], iconX, iconY + stageIndex * 20, 3);
                    drawText(GameData.stageNames[engine.stageIds[stageIndex]], nameX, nameY + stageIndex * 20, 20, bright_text_color);
                }
                drawHintLine(GameData.hints[8]);
            }
            // Intros under 77 characters are drawn as they are; longer ones scroll up 2 px per
            // tick inside a clip from y 140, from y 280 and restarting every 180 ticks.
            if (GameData.campaignIntros[engine.currentLevel].length() < 77) {
                drawWrappedText(this.graphics, GameData.campaignIntros[engine.currentLevel], 12, 140, screenWidth - 24, 136, bright_text_color);
            } else {
                graphics.setClip(0, 140, screenWidth, 140);
                drawWrappedText(this.graphics, GameData.campaignIntros[engine.currentLevel], 12, 280 - engine.tickCount % 180 * 2, screenWidth - 24, 136, bright_text_color);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        drawButtons("", "cancel");
    }

    public void drawFollowSelect() {
        drawSpriteGroup(0, 0, 0, 0);
        // Bank 41 is loaded the first time this screen is drawn, before the preview image below
        // reads it.
        if (this.isImageMissing(41)) {
            this.loadImageSet(41);
        }
        byte firstFollow = engine.pursuitScroll;
        byte[] rowOrder = {firstFollow, (byte) (firstFollow + 1), (byte) (firstFollow + 2),
                (byte) (firstFollow + 3), (byte) (firstFollow + 4)};
        // Always five rows from pursuitScroll, so followNames needs at least pursuitScroll + 5
        // entries.
        drawLinesAt(GameData.followNames, 22, 50, 25, 20, bright_text_color, rowOrder);
        drawText(GameData.followNames[engine.pursuitCursor], 22, 50 + 25 * (engine.pursuitCursor - engine.pursuitScroll), 20, accent_color);
        drawRegionAt(12, 11, 200, 58, 20);
        drawRegionAt(12, 4, 200, 128, 20);
        drawRegionAt(12, 3, 200, 79, 20);
        drawRegionAt(12, 10, 200, 66 + scaleValue(engine.pursuitCursor, GameData.followNames.length - 1, 60), 20);
        drawText("\u8ffd\u88ad\u9009\u62e9", centerX, 7, 17, bright_text_color);
        // followData holds followStride values per entry; the value at offset 1 picks the preview
        // image in bank 41.
        graphics.drawImage(images[41][GameData.followData[engine.pursuitCursor * GameData.followStride + 1]], centerX, 188, 17);
        drawHintLine(GameData.hints[0]);
        drawButtons("ok", "cancel");
    }

    /**
     * Draws the map with the duel introduction and countdown.
     */
    public void drawBattleStart() {
        // targetIndex is set to 0 before the map is drawn, so the bar of enemyUnits[0] is shown
        // over it.
        engine.targetIndex = 0;
        drawWorldMap();
        int countdownTicks = engine.duelStartTimer;
        // A timer of 64 and above shows the matchup title, 16..63 a countdown of timer >> 4 (3, 2,
        // then 1), and 1..15 the start text; 0 or less shows the plain map.
        if (countdownTicks > 0) {
            if (countdownTicks >= 64) {
                drawPanel(30, centerY - 50, screenWidth - 60, 30);
                drawText(new StringBuffer().append("\u9a6c\u8d85\u5355\u6311").append(GameData.generalNames[engine.enemyUnits[0].kind]).toString(), centerX, centerY - 50, 17,
                        bright_text_color);
            } else if (countdownTicks >= 16) {
                drawNumberAt(10, countdownTicks >> 4, centerX - 4, centerY - 30, 36);
            } else {
                drawPanel(50, centerY - 50, screenWidth - 100, 30);
                drawText("\u5f00\u59cb\u6218\u6597", centerX, centerY - 50, 17, bright_text_color);
            }
        }
    }

    /**
     * Draws a label followed by a number; returns the x position after the number.
     */
    private int drawLabelNumber(String text, int value, int x_pos, int y_pos) {
        // The number sits 5 px right of the label and 4 px lower; the returned x lets callers
        // continue the line, as drawMainInfo does.
        int text_width = font.stringWidth(text);
        graphics.drawString(text, x_pos, y_pos, 20);
        return drawNumber(value, x_pos + text_width + 5, y_pos + 4, 0);
    }

    /**
     * Draws a bordered progress bar filled to value/max_value.
     */
    public void drawBar(int x_pos, int y_pos, int width, int height, int border_color, int background_color, int fill_color1, int fill_color2, int value, int max_value) {
        // Three fills, each inset 1 px, make the border, the gap and the track; the fill is scaled
        // to the track width, so width 160 gives a 156 px track.
        fillRect(x_pos, y_pos, width, height, border_color);
        fillRect(x_pos + 1, y_pos + 1, width - 2, height - 2, background_color);
        fillRect(x_pos + 2, y_pos + 2, width - 4, height - 4, fill_color1);
        fillRect(x_pos + 2, y_pos + 2, scaleValue(value, max_value, width - 4), height - 4, fill_color2);
    }

    /**
     * Draws the part of a progress bar between the values from and to.
     */
    public void drawProgressPanel(int x_pos, int y_pos, int width, int height, int color, int from, int to, int max_value) {
        // Overlays the span from..to on a track of width - 4. endW is not capped, so a gain past
        // the level end draws its overflow again from the left: width 160, max 100, from 80 and to
        // 120 give startW 124 and endW 187, so 31 px are drawn at the left and 32 px from 124 to
        // 156.
        int startW = scaleValue(from, max_value, width - 4);
        int endW = to * (width - 4) / max_value;
        if (endW > width - 4) {
            fillRect(x_pos + 2, y_pos + 2, endW - width + 4, height - 4, color);
            endW = width - 4;
        }
        fillRect(x_pos + 2 + startW, y_pos + 2, endW - startW, height - 4, color);
    }

    /**
     * Draws the hero info screen: level, stats, experience, campaign, stage and task state.
     */
    public void drawMainInfo() {
        drawSpriteGroup(0, 0, 0, 0);
        graphics.setColor(16704518);
        drawText("\u4e3b\u89d2\u4fe1\u606f", 16, 7, 20, bright_text_color);
        drawLabelNumber("\u4e3b\u89d2\u7b49\u7ea7\uff1a", engine.playerLevel + 1, 20, 50);
        drawLabelNumber("\u653b\u51fb\uff1a", engine.attack, 20, 90);
        drawLabelNumber("\u9632\u5fa1\uff1a", engine.defense, centerX, 90);
        drawLabelNumber("\u751f\u547d\uff1a", engine.playerMaxHp, 20, 110);
        drawLabelNumber("\u91cd\u51fb\uff1a", engine.critChance, centerX, 110);
        drawBar(70, 70, 153, 16, 4731404, 16774054, 0, 1092913, engine.expPoints - engine.levelStart, engine.levelLength);
        graphics.setColor(bright_text_color);
        // From playerLevel 98, shown as level 99, the experience numbers are replaced by a fixed
        // text with dashes.
        if (engine.playerLevel < 98) {
            int textWidth = drawLabelNumber("\u7ecf\u9a8c\uff1a", engine.expPoints - engine.levelStart, 20, 70);
            // Frame 64 of bank 21 sits between current and needed experience, at the x that
            // drawLabelNumber returned.
            drawRegionAt(21, 64, textWidth, 74, 20);
            drawNumber(engine.levelLength, textWidth + 8, 74, 0);
        } else {
            graphics.drawString("\u7ecf\u9a8c\uff1a-/-", 20, 70, 20);
        }
        graphics.drawImage(images[39][2], 30, 172, 17);
        // The nine numerals are indexed by currentLevel and campaignStage, which must both be
        // 0..8.
        String[] chineseNumbers = {"\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d"};
        graphics.drawString(
                new StringBuffer().append("\u7b2c").append(chineseNumbers[engine.currentLevel]).append("\u6218\u5f79").toString(), 20,
                130, 20);
        graphics.drawString(
                new StringBuffer().append("\u7b2c").append(chineseNumbers[engine.campaignStage]).append("\u9636\u6bb5").toString(), 20,
                150, 20);
        // With a task taken, status 2 and status 1 each add their own line under the task name;
        // with no task a single line says so.
        if (engine.taskId >= 0 && engine.taskStatus > 0) {
            drawText(GameData.taskText[0], 40, 170, 20, bright_text_color);
            if (engine.taskStatus == 2) {
                drawText("\u4efb\u52a1\u5b8c\u6210", 40, 188, 20, bright_text_color);
            } else if (engine.taskStatus == 1) {
                drawText("\u4efb\u52a1\u8fdb\u884c\u4e2d", 40, 188, 20, bright_text_color);
            }
        } else {
            drawText("\u6ca1\u6709\u63a5\u53d7\u4efb\u52a1", 40, 170, 20, bright_text_color);
        }
        drawHintLine(GameData.hints[5]);
        drawButtons("", "cancel");
    }

    /**
     * Draws a slot label (weapon/armor/horse), highlighted when selected.
     *
     * @param slotIndex     slot index
     * @param selectedIndex selected slot index
     * @param level         label is drawn only when non-negative
     */
    private void drawSlotLabel(int slotIndex, int selectedIndex, int level) {
        // Labels are 42 px apart from x 36, and a negative level draws an empty string in place of
        // the name.
        drawText(level >= 0 ? slot_names[slotIndex] : "", 36 + slotIndex * 42, 110, 33,
                slotIndex == selectedIndex ? bright_text_color : normal_text_color);
    }

    public void drawRanking() {
        drawSpriteGroup(0, 0, 0, 0);
        drawText("\u9f99\u864e\u699c", centerX, 7, 17, bright_text_color);
        // Page 0 pairs each campaign name with a rank from campaignRanks; any other page shows the
        // values in bestStats.
        if (engine.rankingPage == 0) {
            drawLines(GameData.campaignNames, 10, 70, 25, 20, bright_text_color);
            String[] playerRankTypes = {"\u504f\u5c06", "\u536b\u5c06\u519b", "\u8f66\u9a91\u5c06\u519b",
                    "\u9aa0\u9a91\u5927\u5c06\u519b"};
            int[] rankColorTable = {11706957, 12549951, 14960923, 16646144};
            for (int i = 0; i < engine.campaignRanks.length; i++) {
                // One rank at a time is drawn in its rank color, moving to the next row every
                // three ticks.
                if (engine.tickCount / 3 % engine.campaignRanks.length == i) {
                    graphics.setColor(rankColorTable[engine.campaignRanks[i]]);
                } else {
                    graphics.setColor(bright_text_color);
                }
                graphics.drawString(playerRankTypes[engine.campaignRanks[i]], centerX + 20, 70 + i * 25, 20);
            }
        } else {
            drawLabelNumber("\u5355\u9636\u6bb5\u6700\u9ad8\u8fde\u51fb\u6570\uff1a", engine.bestStats[1], 10, 100);
            drawLabelNumber("\u5355\u9636\u6bb5\u6700\u9ad8\u6740\u4eba\u6570\uff1a", engine.bestStats[2], 10, 130);
            drawLabelNumber("\u5355\u9636\u6bb5\u6700\u9ad8\u6740\u5c06\u6570\uff1a", engine.bestStats[3], 10, 160);
            drawLabelNumber("\u5355\u6311\u6700\u9ad8\u8fde\u6218\u6b21\u6570\uff1a", engine.bestStats[4], 10, 190);
            // A time of 0 is shown as a dash instead of a number.
            if (engine.bestStats[0] == 0) {
                graphics.drawString("\u5355\u9636\u6bb5\u6700\u77ed\u65f6\u95f4(\u79d2)\uff1a-", 10, 70, 20);
            } else {
                drawLabelNumber("\u5355\u9636\u6bb5\u6700\u77ed\u65f6\u95f4(\u79d2)\uff1a", engine.bestStats[0], 10, 70);
            }
        }
        graphics.drawString(new StringBuffer().append(engine.rankingPage + 1).append("/2").toString(), centerX, 280, 33);
        drawRegionAt(12, 46, centerX - 24 + arrow_bob[engine.tickCount % arrow_bob.length], 270, 10);
        drawRegionAt(12, 47, centerX + 24 - arrow_bob[engine.tickCount % arrow_bob.length], 270, 6);
        drawHintLine("4\u30016\u952e\u7ffb\u9875\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
        drawButtons("", "cancel");
    }

    /**
     * Draws the campaign victory screen, revealing the medals step by step
     * and then the campaign rating.
     */
    public void drawVictoryScreen() {
        fillBackground(screen_bg_color);
        int shiftX = 0;
        int shiftY = 0;
        if (engine.quakeTimer > 0) {
            shiftX += bitAnd(engine.quakeTimer, 2) == 0 ? 1 : -1;
            shiftY += bitAnd(engine.quakeTimer, 2) == 0 ? 1 : 0;
        }
        drawSpriteGroup(0, 0, shiftX, shiftY);
        drawText("\u6218\u5f79\u80dc\u5229", shiftX + centerX, shiftY + 7, 17, bright_text_color);
        // medalsShown 1..4 adds one medal per step, each case redrawing the earlier ones; 5 adds
        // the rating, in its color on three ticks of every nine, and the soft keys once the quake
        // has stopped. Values above 5 or below 0 return before the campaign name is drawn.
        switch (engine.medalsShown) {
            case 0:
                break;
            case 1:
                drawRegionAt(40, 11, shiftX + 32, shiftY + 130, 20);
                break;
            case 2:
                drawRegionAt(40, 12, shiftX + 86, shiftY + 130, 20);
                drawRegionAt(40, 11, shiftX + 32, shiftY + 130, 20);
                break;
            case 3:
                drawRegionAt(40, 13, shiftX + 91, shiftY + 185, 20);
                drawRegionAt(40, 12, shiftX + 86, shiftY + 130, 20);
                drawRegionAt(40, 11, shiftX + 32, shiftY + 130, 20);
                break;
            case 4:
                drawRegionAt(40, 14, shiftX + 146, shiftY + 185, 20);
                drawRegionAt(40, 13, shiftX + 91, shiftY + 185, 20);
                drawRegionAt(40, 12, shiftX + 86, shiftY + 130, 20);
                drawRegionAt(40, 11, shiftX + 32, shiftY + 130, 20);
                break;
            case 5:
                if (engine.quakeTimer <= 0) {
                    drawButtons("", "cancel");
                    drawHintLine(GameData.hints[5]);
                }
                String[] ranks = {"\u504f\u5c06", "\u536b\u5c06\u519b", "\u8f66\u9a91\u5c06\u519b",
                        "\u9aa0\u9a91\u5927\u5c06\u519b"};
                int[] rankColors = {11706957, 12549951, 14960923, 16646144};
                if (engine.tickCount / 3 % 3 == 0) {
                    drawText(new StringBuffer().append("\u6218\u5f79\u8bc4\u4ef7\uff1a").append(ranks[engine.stageRank]).toString(),
                            shiftX + 20, shiftY + 244, 20, rankColors[engine.stageRank]);
                    drawRegionAt(40, 14, shiftX + 146, shiftY + 185, 20);
                    drawRegionAt(40, 13, shiftX + 91, shiftY + 185, 20);
                    drawRegionAt(40, 12, shiftX + 86, shiftY + 130, 20);
                    drawRegionAt(40, 11, shiftX + 32, shiftY + 130, 20);
                } else {
                    drawText(new StringBuffer().append("\u6218\u5f79\u8bc4\u4ef7\uff1a").append(ranks[engine.stageRank]).toString(),
                            shiftX + 20, shiftY + 244, 20, bright_text_color);
                    drawRegionAt(40, 14, shiftX + 146, shiftY + 185, 20);
                    drawRegionAt(40, 13, shiftX + 91, shiftY + 185, 20);
                    drawRegionAt(40, 12, shiftX + 86, shiftY + 130, 20);
                    drawRegionAt(40, 11, shiftX + 32, shiftY + 130, 20);
                }
                break;
            default:
                return;
        }
        // The finished campaign is currentLevel - 1, so currentLevel must be 1..8 here.
        String[] chineseNumbers = {"\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b"};
        drawText(new StringBuffer().append("\u6218\u5f79").append(chineseNumbers[engine.currentLevel - 1]).toString(),
                shiftX + centerX, shiftY + 50, 17, bright_text_color);
        drawText(GameData.campaignNames[engine.currentLevel - 1], shiftX + centerX, shiftY + 75, 17, bright_text_color);
    }

    /**
     * Draws frame boxIndex + 1, then frame boxIndex over it, the same pair drawEquipSlots uses as
     * box and cursor, then centers the icon 12 px inside.
     */
    private void drawSmallIcon(int itemId, int x, int y, int boxIndex) {
        drawRegionAt(21, boxIndex + 1, x, y, 20);
        drawRegionAt(21, boxIndex, x, y, 20);
        drawRegionAt(21, GameData.itemIcons[itemId], x + 12, y + 12, 3);
    }

    public void drawTaskResult() {
        drawSpriteGroup(0, 0, 0, 0);
        drawText("\u4efb\u52a1\u7ed3\u7b97", centerX, 3, 17, bright_text_color);
        drawTaskText();
        drawHintLine("5\u952e\u83b7\u53d6\u5956\u52b1");
        drawButtons("ok", "");
    }

    /**
     * Draws the selected weapon's stats and, below, the equipped weapon
     * (mode 0) or the newly obtained one, with the attack difference.
     */
    public void drawEquipInfo(int currentWeapon, int selected, int infoType) {
        int weaponAtk = 0;
        // A negative id at the selected index shows a placeholder text and leaves weaponAtk 0 for
        // the comparison below.
        if (engine.weaponIds[selected] >= 0) {
            graphics.setColor(bright_text_color);
            byte weaponItem = engine.weaponIds[selected];
            weaponAtk = engine.weaponAttacks[selected];
            int weaponSkill = engine.weaponSkills[selected];
            graphics.drawString(GameData.itemNames[weaponItem], 30, 70, 20);
            // weaponSkills holds an item id; 0 or less means the weapon has no skill.
            if (weaponSkill > 0) {
                graphics.drawString(GameData.itemNames[weaponSkill], 60, 120, 20);
                drawRegionAt(21, GameData.itemIcons[weaponSkill], 30, 120, 20);
            } else {
                graphics.drawString("\u65e0\u6280\u80fd", 30, 120, 20);
            }
            drawLabelNumber("\u653b\u51fb+", weaponAtk, 30, 95);
        } else {
            graphics.drawString("\u672a\u9009\u4e2d\u6b66\u5668", 30, 70, 20);
        }
        graphics.setColor(261944);
        // infoType 0 compares with the equipped weapon; any other value shows the newly obtained
        // item from newItemId.
        if (infoType == 0) {
            if (currentWeapon >= 0) {
                byte equippedItem = engine.weaponIds[currentWeapon];
                int equippedAtk = engine.weaponAttacks[currentWeapon];
                int equippedSkill = engine.weaponSkills[currentWeapon];
                graphics.drawString(new StringBuffer().append("\u5f53\u524d\u88c5\u5907\uff1a").append(GameData.itemNames[equippedItem]).toString(), 30, 180, 20);
                if (equippedSkill > 0) {
                    graphics.drawString(GameData.itemNames[equippedSkill], 60, 230, 20);
                    drawRegionAt(21, GameData.itemIcons[equippedSkill], 30, 230, 20);
                } else {
                    graphics.drawString("\u65e0\u6280\u80fd", 30, 230, 20);
                }
                drawLabelNumber("\u653b\u51fb+", equippedAtk, 30, 205);
                // The difference is drawn at (centerX, 100), beside the selected weapon's attack
                // at y 95.
                drawCompare(centerX, 100, equippedAtk, weaponAtk);
            } else {
                graphics.drawString("\u672a\u88c5\u5907\u6b66\u5668", 30, 180, 20);
            }
        } else {
            graphics.drawString(
                    new StringBuffer().append("\u65b0\u83b7\u5f97\u88c5\u5907\uff1a").append(GameData.itemNames[engine.newItemId]).toString(), 30, 180,
                    20);
            if (engine.newItemSkill > 0) {
                graphics.drawString(GameData.itemNames[engine.newItemSkill], 60, 230, 20);
                drawRegionAt(21, GameData.itemIcons[engine.newItemSkill], 30, 230, 20);
            } else {
                graphics.drawString("\u65e0\u6280\u80fd", 30, 230, 20);
            }
            drawLabelNumber("\u653b\u51fb+", engine.newItemMainStat, 30, 205);
            drawCompare(centerX, 100, engine.newItemMainStat, weaponAtk);
        }
    }

    /**
     * Same layout as drawEquipInfo with defense and HP rows at y 95 and 120 for the selection and
     * 205 and 230 below, and two comparisons at y 100 and 125.
     */
    private void drawArmorPanel(int currentArmor, int selectedArmor, int showWhich) {
        int armorDef = 0;
        int armorHp = 0;
        if (engine.armorIds[selectedArmor] >= 0) {
            graphics.setColor(bright_text_color);
            byte armorItem = engine.armorIds[selectedArmor];
            armorDef = engine.armorDefenses[selectedArmor];
            armorHp = engine.armorHps[selectedArmor];
            int armorSkill = engine.armorSkills[selectedArmor];
            graphics.drawString(GameData.itemNames[armorItem], 30, 70, 20);
            if (armorSkill > 0) {
                graphics.drawString(GameData.itemNames[armorSkill], 60, 145, 20);
                drawRegionAt(21, GameData.itemIcons[armorSkill], 30, 145, 20);
            } else {
                graphics.drawString("\u65e0\u6280\u80fd", 30, 145, 20);
            }
            drawLabelNumber("\u9632\u5fa1+", armorDef, 30, 95);
            drawLabelNumber("\u751f\u547d+", armorHp, 30, 120);
        } else {
            graphics.drawString("\u672a\u9009\u4e2d\u94e0\u7532", 30, 70, 20);
        }
        graphics.setColor(261944);
        if (showWhich == 0) {
            if (currentArmor >= 0) {
                byte equippedItem = engine.armorIds[currentArmor];
                int equippedDef = engine.armorDefenses[currentArmor];
                int equippedHp = engine.armorHps[currentArmor];
                int equippedSkill = engine.armorSkills[currentArmor];
                graphics.drawString(GameData.itemNames[equippedItem], 30, 180, 20);
                if (equippedSkill > 0) {
                    graphics.drawString(GameData.itemNames[equippedSkill], 60, 255, 20);
                    drawRegionAt(21, GameData.itemIcons[equippedSkill], 30, 255, 20);
                } else {
                    graphics.drawString("\u65e0\u6280\u80fd", 30, 255, 20);
                }
                drawLabelNumber("\u9632\u5fa1+", equippedDef, 30, 205);
                drawLabelNumber("\u751f\u547d+", equippedHp, 30, 230);
                drawCompare(centerX, 100, equippedDef, armorDef);
                drawCompare(centerX, 125, equippedHp, armorHp);
            } else {
                graphics.drawString("\u672a\u88c5\u5907\u94e0\u7532", 30, 180, 20);
            }
        } else {
            graphics.drawString(GameData.itemNames[engine.newItemId], 30, 180, 20);
            if (engine.newItemSkill > 0) {
                graphics.drawString(GameData.itemNames[engine.newItemSkill], 60, 255, 20);
                drawRegionAt(21, GameData.itemIcons[engine.newItemSkill], 30, 255, 20);
            } else {
                graphics.drawString("\u65e0\u6280\u80fd", 30, 255, 20);
            }
            drawLabelNumber("\u9632\u5fa1+", engine.newItemMainStat, 30, 205);
            drawLabelNumber("\u751f\u547d+", engine.newItemSubStat, 30, 230);
            drawCompare(centerX, 100, engine.newItemMainStat, armorDef);
            drawCompare(centerX, 125, engine.newItemSubStat, armorHp);
        }
    }

    private void drawSteedPanel(int currentSteed, int selectedSteed, int showWhich) {
        int steedDef = 0;
        int steedStamina = 0;
        if (engine.steedIds[selectedSteed] >= 0) {
            graphics.setColor(bright_text_color);
            byte steedItem = engine.steedIds[selectedSteed];
            steedDef = engine.steedDefenses[selectedSteed];
            steedStamina = engine.steedStaminas[selectedSteed];
            int steedSkill = engine.steedSkills[selectedSteed];
            // When engine.isUnmarked is false two text lines replace the stats, but steedDef and
            // steedStamina are still set, so the comparisons below use the selected horse's
            // values.
            if (engine.isUnmarked(selectedSteed)) {
                graphics.drawString(GameData.itemNames[steedItem], 30, 70, 20);
                if (steedSkill > 0) {
                    graphics.drawString(GameData.itemNames[steedSkill], 60, 145, 20);
                    drawRegionAt(21, GameData.itemIcons[steedSkill], 30, 145, 20);
                } else {
                    graphics.drawString("\u65e0\u6280\u80fd", 30, 145, 20);
                }
                drawLabelNumber("\u9632\u5fa1+", steedDef, 30, 95);
                drawLabelNumber("\u8010\u529b+", steedStamina, 30, 120);
            } else {
                graphics.drawString("\u6b64\u9a6c\u4f53\u529b\u8017\u5c3d\uff0c\u56de\u5230", 30, 70, 20);
                graphics.drawString("\u4e2d\u519b\u5e10\u5373\u53ef\u518d\u6b21\u9a91\u4e58\uff01", 30, 95, 20);
            }
        } else {
            graphics.drawString("\u672a\u9009\u4e2d\u9a6c\u5339", 30, 70, 20);
        }
        graphics.setColor(261944);
        if (showWhich == 0) {
            if (currentSteed >= 0) {
                byte equippedItem = engine.steedIds[currentSteed];
                int equippedDef = engine.steedDefenses[currentSteed];
                int equippedStamina = engine.steedStaminas[currentSteed];
                int equippedSkill = engine.steedSkills[currentSteed];
                graphics.drawString(new StringBuffer().append("\u5f53\u524d\u88c5\u5907\uff1a").append(GameData.itemNames[equippedItem]).toString(), 30, 180, 20);
                if (equippedSkill > 0) {
                    graphics.drawString(GameData.itemNames[equippedSkill], 60, 255, 20);
                    drawRegionAt(21, GameData.itemIcons[equippedSkill], 30, 255, 20);
                } else {
                    graphics.drawString("\u65e0\u6280\u80fd", 30, 255, 20);
                }
                drawLabelNumber("\u9632\u5fa1+", equippedDef, 30, 205);
                drawLabelNumber("\u8010\u529b+", equippedStamina, 30, 230);
                drawCompare(centerX, 100, equippedDef, steedDef);
                drawCompare(centerX, 125, equippedStamina, steedStamina);
            } else {
                graphics.drawString("\u672a\u88c5\u5907\u9a6c\u5339", 30, 180, 20);
            }
        } else {
            graphics.drawString(
                    new StringBuffer().append("\u65b0\u83b7\u5f97\u88c5\u5907\uff1a").append(GameData.itemNames[engine.newItemId]).toString(), 30, 180,
                    20);
            if (engine.newItemSkill > 0) {
                graphics.drawString(GameData.itemNames[engine.newItemSkill], 60, 255, 20);
                drawRegionAt(21, GameData.itemIcons[engine.newItemSkill], 30, 255, 20);
            } else {
                graphics.drawString("\u65e0\u6280\u80fd", 30, 255, 20);
            }
            drawLabelNumber("\u9632\u5fa1+", engine.newItemMainStat, 30, 205);
            drawLabelNumber("\u8010\u529b+", engine.newItemSubStat, 30, 230);
            drawCompare(centerX, 100, engine.newItemMainStat, steedDef);
            drawCompare(centerX, 125, engine.newItemSubStat, steedStamina);
        }
    }

    public void drawControlsHelp() {
        drawWorldMap();
        String[] hints = {"3\u952e\u7279\u6b8a\u653b\u51fb", "9\u952e\uff1a\u91ca\u653e\u5fc5\u6740\u653b\u51fb",
                "9\u952e\uff1a\u91ca\u653e\u8d85\u5fc5\u6740\u653b\u51fb",
                "1\u952e\uff1a\u6309\u4f4f\u67e5\u770b\u5c0f\u5730\u56fe",
                "7\u952e\uff1a\u4e0a\u9a6c\u6216\u4e0b\u9a6c"};
        // promptType 0 shows a six-line panel and returns; other values pick one line from hints
        // over a smaller panel.
        if (engine.promptType == 0) {
            drawPanel(0, 60, screenWidth, 150);
            drawLines(new String[]{"3\u952e\uff1a\u7279\u6b8a\u653b\u51fb1",
                    "\u7279\u6b8a\u653b\u51fb1\u4f1a\u6d88\u8017\u6012\u6c14",
                    "5+3\u952e\uff1a\u7279\u6b8a\u653b\u51fb2", "5+5+3\u952e\uff1a\u7279\u6b8a\u653b\u51fb3",
                    "5+5+5+3\u952e\uff1a\u7279\u6b8a\u653b\u51fb4", "\u63090\u952e\u786e\u8ba4"}, centerX, 82, 20, 17, bright_text_color);
            return;
        }
        drawPanel(0, 75, screenWidth, 66);
        drawText(hints[engine.promptType], centerX, 82, 17, bright_text_color);
        drawText("\u63090\u952e\u786e\u8ba4", centerX, 112, 17, bright_text_color);
    }

    /**
     * Draws "label old -> new" for the level-up panel.
     */
    private void drawStatLine(String label, int labelX, int y, int oldValue, int newValue) {
        // The old value, frame 60 of bank 21, then the new value, each 10 px apart: a 36 px label
        // at x 20 puts the old value at x 66.
        drawText(label, labelX, y, 20, bright_text_color);
        int numberX = labelX + font.stringWidth(label);
        y += 5;
        numberX += 10;
        numberX = drawNumber(oldValue, numberX, y, 0) + 10;
        drawRegionAt(21, 60, numberX, y, 20);
        numberX += 10;
        graphics.setColor(16710402);
        drawNumber(newValue, numberX, y, 0);
    }

    /**
     * Draws the current tutorial or level-up hint.
     */
    public void drawActiveHint() {
        if (engine.activeHint == 7) {
            drawSpriteGroup(33, 0, 0, 0);
            return;
        }
        switch (engine.activeHint) {
            case 13:
                drawPanel(15, 80, screenWidth - 30, 170);
                drawText("\u4eba\u7269\u5347\u7ea7\u4e86\uff01", centerX, 90, 17, accent_color);
                // levelStats holds levelStride values per level, and offsets 0, 1 and 2 give the
                // three stats shown; the panel compares row playerLevel with row playerLevel + 1,
                // so that next row must exist.
                drawStatLine("\u7b49\u7ea7\uff1a", 20, 115, engine.playerLevel, engine.playerLevel + 1);
                drawStatLine("\u653b\u51fb\uff1a", 20, 140, GameData.levelStats[engine.playerLevel * GameData.levelStride],
                        GameData.levelStats[(engine.playerLevel + 1) * GameData.levelStride]);
                drawStatLine("\u9632\u5fa1\uff1a", 20, 165, GameData.levelStats[engine.playerLevel * GameData.levelStride + 1],
                        GameData.levelStats[(engine.playerLevel + 1) * GameData.levelStride + 1]);
                drawStatLine("\u751f\u547d\uff1a", 20, 190, GameData.levelStats[engine.playerLevel * GameData.levelStride + 2],
                        GameData.levelStats[(engine.playerLevel + 1) * GameData.levelStride + 2]);
                drawText("\u63095\u952e\u7ee7\u7eed", centerX, 220, 17, bright_text_color);
                break;
            case 14:
                drawPanel(15, 50, screenWidth - 30, 100);
                drawText("\u83b7\u5f97\u9a6c\u5339\uff01", 20, 55, 20, bright_text_color);
                drawText("7\u952e\u5207\u6362\u4e0a\u4e0b\u9a6c\uff01", 20, 75, 20, bright_text_color);
                drawText("\u53f3\u8f6f\u952e\u53ef\u4ee5\u66f4\u6362\u9a6c\u5339\uff01", 20, 95, 20, bright_text_color);
                drawText("\u9a6c\u8010\u529b\u964d\u4e3a0\u5219\u4f1a\u9003\u8dd1\uff01", 20, 115, 20, bright_text_color);
                break;
            case 15:
                drawPanel(15, 50, screenWidth - 30, 100);
                drawText("\u83b7\u5f97\u6b66\u5668\uff01", 20, 55, 20, bright_text_color);
                drawText("\u9644\u5e26\u523a\u51fb\u5f3a\u5316\u548c\u821e\u51fb", 20, 75, 20, bright_text_color);
                drawText("\u5f3a\u5316\u6280\u80fd\u7684\u6b66\u5668\u4f1a\u6709", 20, 95, 20, bright_text_color);
                drawText("\u66f4\u52a0\u5f3a\u529b\u7684\u62db\u5f0f\u54e6\uff01", 20, 115, 20, bright_text_color);
                break;
            case 16:
                drawPanel(15, 50, screenWidth - 30, 100);
                drawText("\u83b7\u5f97\u94e0\u7532\uff01", 20, 55, 20, bright_text_color);
                drawText("\u6b66\u5668\u3001\u94e0\u7532\u3001\u9a6c\u5339\u5404", 20, 75, 20, bright_text_color);
                drawText("\u670910\u4e2a\u7a7a\u95f4\u5b58\u653e\uff0c", 20, 95, 20, bright_text_color);
                drawText("\u5f53\u7a7a\u95f4\u6ee1\u540e\u53ef\u4ee5\u66ff\u6362\uff01", 20, 115, 20, bright_text_color);
                break;
            default:
                // The panel appears between hintTimer 3 and hintDuration - 4; the edge ticks 2 and
                // hintDuration - 3 show nothing, and outside that a white line is drawn.
                if (engine.hintTimer >= 2 && engine.hintTimer <= engine.hintDuration - 3) {
                    if (engine.hintTimer != 2 && engine.hintTimer != engine.hintDuration - 3) {
                        drawPanel(0, 65, screenWidth, 40);
                        drawText(GameData.hintTitles[engine.activeHint], centerX, 74, 17, bright_text_color);
                        if (engine.activeHint == 10 && engine.hintMode != 1) {
                            drawMapInfo(engine.cellState, engine.taskMapMarks, engine.currentStage, engine.tickCount, engine.currentArea);
                        }
                    }
                } else {
                    fillRect(0, 69, screenWidth, 2, 16777215);
                }
                break;
        }
    }

    /**
     * Draws an array of lines spaced by line_spacing starting at (x_pos, y_pos).
     */
    public void drawLines(String[] lines, int x_pos, int y_pos, int line_spacing, int anchor, int color) {
        graphics.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x_pos, y_pos + i * line_spacing, anchor);
        }
    }

    /**
     * Draws the lines of the given indices, one per row.
     *
     * @param lines        full string array
     * @param x_pos        x position
     * @param y_pos        starting y
     * @param line_spacing vertical spacing between lines
     * @param anchor       text anchor
     * @param color        text color
     * @param item_ids     line indices to draw
     */
    public void drawLinesAt(String[] lines, int x_pos, int y_pos, int line_spacing, int anchor, int color, byte[] item_ids) {
        graphics.setColor(color);
        // Row i shows lines[item_ids[i]], so every id must be a valid index into lines.
        for (int i = 0; i < item_ids.length; i++) {
            graphics.drawString(lines[item_ids[i]], x_pos, y_pos + i * line_spacing, anchor);
        }
    }

    /**
     * Draws a subrange of lines from an array.
     *
     * @param from starting index (inclusive)
     * @param to   ending index (exclusive)
     */
    public void drawLinesRange(String[] lines, int x_pos, int y_pos, int line_spacing, int anchor, int color, int from, int to) {
        graphics.setColor(color);
        int k = 0;
        // k starts at 0, so the first line shown is at y_pos whatever from is.
        for (int i = from; i < to; i++) {
            graphics.drawString(lines[i], x_pos, y_pos + k * line_spacing, anchor);
            k++;
        }
    }

    /**
     * Draws a framed panel with corner ornaments.
     */
    public void drawPanel(int x_pos, int y_pos, int width, int height) {
        // Four fills 1 px apart make a double border around the inner fill; corner frames 14, 13,
        // 12 and 11 of bank 33 are then anchored to the top-left (20), bottom-left (36), top-right
        // (24) and bottom-right (40) corners.
        fillRect(x_pos, y_pos, width, height, 1835008);
        fillRect(x_pos + 1, y_pos + 1, width - 2, height - 2, 11695618);
        fillRect(x_pos + 2, y_pos + 2, width - 4, height - 4, 1835008);
        fillRect(x_pos + 3, y_pos + 3, width - 6, height - 6, 2169088);
        drawRegionAt(33, 14, x_pos, y_pos, 20);
        drawRegionAt(33, 13, x_pos, y_pos + height, 36);
        drawRegionAt(33, 12, x_pos + width, y_pos, 24);
        drawRegionAt(33, 11, x_pos + width, y_pos + height, 40);
    }

    /**
     * Draws a number with digit frames of image bank 34, starting at frame
     * fontBase; right-anchored numbers are drawn from the last digit.
     */
    private void drawNumberAt(int fontBase, int number, int x_pos, int y_pos, int anchor) {
        // The digit frame is fontBase + digit, so the digit sets start at frames 0, 10 and 20 of
        // bank 34. Left anchors lay digits left to right; right anchors go from the last digit
        // leftward so the number ends at x_pos: 42 with anchor 24 draws 2 at x_pos and 4 one frame
        // width to its left. Other anchors draw nothing.
        String num_str = Integer.toString(number);
        int len = num_str.length();
        int frame_ox = x_pos;
        if (anchor == 20 || anchor == 36) {
            for (int i = 0; i < len; i++) {
                int frame_no = fontBase + num_str.charAt(i) - '0';
                drawRegionAt(34, frame_no, frame_ox, y_pos, anchor);
                frame_ox = nextX(34, frame_no, frame_ox, anchor);
            }
        }
        if (anchor == 24 || anchor == 40) {
            for (int i = len - 1; i >= 0; i--) {
                int frame_no = fontBase + num_str.charAt(i) - '0';
                drawRegionAt(34, frame_no, frame_ox, y_pos, anchor);
                frame_ox = nextX(34, frame_no, frame_ox, anchor);
            }
        }
    }

    /**
     * Returns the x position after a frame for the given anchor.
     */
    public int nextX(int imageIndex, int frameIndex, int currentPixelX, int anchor) {
        // Left anchors 20 and 36 step right and right anchors 24 and 40 step left; any other
        // anchor leaves x unchanged.
        switch (anchor) {
            case 20:
                // Every anchor advances by the frame width (column 2).
                return currentPixelX + tile_def[imageIndex][frameIndex][2];
            case 24:
                return currentPixelX - tile_def[imageIndex][frameIndex][2];
            case 36:
                return currentPixelX + tile_def[imageIndex][frameIndex][2];
            case 40:
                return currentPixelX - tile_def[imageIndex][frameIndex][2];
            default:
                return currentPixelX;
        }
    }

    /**
     * Draws the floating numbers of the buffer (type, value, x, y per entry).
     */
    public void drawMarks(int[] data, int effect_lifetime, int max_index, int stride) {
        // With an effect_lifetime of 10, types 8 and up use digit set 10 and types 0..7 use set 0.
        for (int i = 0; i < max_index; i += stride) {
            // Each entry is four ints; a type at effect_lifetime - 2 or above uses the alternate digit set,
            // a negative type is an empty entry.
            if (data[i] >= effect_lifetime - 2) {
                drawNumberAt(10, data[i + 1], data[i + 2], data[i + 3], 36);
            } else if (data[i] >= 0) {
                drawNumberAt(0, data[i + 1], data[i + 2], data[i + 3], 36);
            }
        }
    }

    /**
     * Returns a & (b - 1).
     */
    public int bitAnd(int a, int b) {
        // For a power of two b and non-negative a this equals a % b, as in bitAnd(7, 4) = 3; with
        // b 2 it tests for an odd value.
        return a & b - 1;
    }

    /**
     * Loads the mini map image and draws the region crests and route points onto it.
     */
    public void loadMapImage(int mapIdx) {
        // Reads /data/pic/39<mapIdx>.png, so mapIdx 2 reads 392.png; createImage(width, height)
        // makes a mutable image so the crests can be drawn onto the copy.
        try {
            Image image = Image.createImage(new StringBuffer().append("/data/pic/39").append(mapIdx).append(".png").toString());
            mini_map_image = Image.createImage(image.getWidth(), image.getHeight());
            Graphics mapGC = mini_map_image.getGraphics();
            mapGC.drawImage(image, 0, 0, 20);
            // Crests and marks are drawn only while a task is taken (taskId 0 or more).
            if (engine.taskId >= 0) {
                int stageMapIdx = engine.currentStage + 22;
                short range_start = GameData.groupRanges[stageMapIdx];
                short range_end = GameData.groupRanges[stageMapIdx + 1];
                byte[] region = engine.cellState;
                int part = range_start;
                int regionIdx = 0;
                // One part of the stage's map list per cell, five values each; regionIdx walks
                // cellState in step with the parts, and y minus 260 turns the screen position into
                // a position in the image.
                while (part < range_end) {
                    // A cell for which findTileEntry is 0 or more gets crest 1 first, under any
                    // state crest.
                    if (engine.findTileEntry(regionIdx) >= 0) {
                        drawCrest(mapGC, 1, GameData.groupParts[part + 2], GameData.groupParts[part + 3] - 260);
                    }
                    // cellState values 2..4 draw the crest of that number and 0 and 1 draw none; 5
                    // and up draw crest 3 with crest 2 3 px higher on top.
                    if (region[regionIdx] < 5) {
                        if (region[regionIdx] > 1) {
                            drawCrest(mapGC, region[regionIdx], GameData.groupParts[part + 2], GameData.groupParts[part + 3] - 260);
                        }
                    } else {
                        drawCrest(mapGC, 3, GameData.groupParts[part + 2], GameData.groupParts[part + 3] - 260);
                        drawCrest(mapGC, 2, GameData.groupParts[part + 2], GameData.groupParts[part + 3] - 3 - 260);
                    }
                    part += 5;
                    ++regionIdx;
                }
                // taskMapMarks holds x, y pairs; each pair gets image 7 of bank 39 centered on it.
                if (engine.taskMapMarks != null) {
                    for (int i = 0; i < engine.taskMapMarks.length; i += 2) {
                        mapGC.drawImage(images[39][7], engine.taskMapMarks[i], engine.taskMapMarks[i + 1] - 260, 3);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a hint line at the bottom, centered if it fits in 230 pixels,
     * scrolling otherwise.
     */
    private void drawHintLine(String hint) {
        // Hints up to 230 px are centered on the bottom edge. Longer ones scroll left 3 px per
        // tick inside a clip from y 299, starting at x 230 and restarting after w + 230 px, so the
        // text has fully left before it comes back.
        int w = font.stringWidth(hint);
        if (w <= 230) {
            drawText(hint, centerX, screenHeight - 2, 33, bright_text_color);
        } else {
            graphics.setClip(6, 299, screenWidth - 12, 25);
            drawText(hint, 230 - engine.tickCount * 3 % (w + 230), 299, 20, bright_text_color);
        }
        // The clip is reset whichever branch ran, so no narrowed clip is left for later drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the loading progress of the current load list.
     */
    public void drawLoadProgress() {
        // Progress is tickCount over the length of the current script's code list: tick 15 of 60
        // shows 25% and a 45 px bar of the 180 px track.
        clearScreen();
        drawText(new StringBuffer().append("\u6570\u636e\u8f7d\u5165\u4e2d").append(engine.tickCount * 100 / engine.scriptCodes[engine.scriptId].length).append("%").toString(),
                centerX, screenHeight - 24, 33, bright_text_color);
        fillRect(30, screenHeight - 20, scaleValue(engine.tickCount, engine.scriptCodes[engine.scriptId].length, screenWidth - 60), 5, 16062224);
    }

    /**
     * Draws frame frameIndex of the sheet in bank index with a transform.
     */
    protected void drawRegionFrom(int index, int frameIndex, int x_pos, int y_pos, int anchor, int trans) {
        // The bank must be a sheet: element 0 is cut to the frame's {x, y, width, height} from
        // tile_def and drawn with the given transform.
        graphics.drawRegion(images[index][0], tile_def[index][frameIndex][0], tile_def[index][frameIndex][1], tile_def[index][frameIndex][2], tile_def[index][frameIndex][3], trans, x_pos, y_pos, anchor);
    }

    /**
     * Draws the whole image frameIndex of bank index with a transform.
     */
    protected void drawRegionImage(int index, int frameIndex, int x_pos, int y_pos, int anchor, int trans) {
        // For banks of separate images; the whole image is the region.
        graphics.drawRegion(images[index][frameIndex], 0, 0, images[index][frameIndex].getWidth(), images[index][frameIndex].getHeight(), trans, x_pos, y_pos, anchor);
    }

    /**
     * Draws frame frameIndex of the sheet in bank index at (x_pos, y_pos).
     */
    public void drawRegionAt(int index, int frameIndex, int x_pos, int y_pos, int anchor) {
        // Same as drawRegionFrom with transform 0.
        graphics.drawRegion(images[index][0], tile_def[index][frameIndex][0], tile_def[index][frameIndex][1], tile_def[index][frameIndex][2], tile_def[index][frameIndex][3], 0, x_pos, y_pos, anchor);
    }

    public void noOpRefresh() {
    }

    /**
     * Draws the SMS purchase screen for the current offer and its sending progress.
     */
    public void drawSmsText() {
        drawSpriteGroup(0, 0, 0, 0);
        String[] paywallTexts = {"\u5c06\u519b\u679c\u7136\u52c7\u731b\u8fc7\u4eba\uff01\u51ed\u501f\u5c06\u519b\u7684\u5b9e\u529b\uff0c\u80fd\u5426\u6700\u7ec8\u66ff\u7236\u96ea\u6068\uff1f\u53ea\u9700\uff14\u5143\u5373\u53ef\u5168\u90e8\u5f00\u542f\u516b\u5927\u6218\u5f79\uff0c\u9a6c\u8d85\u7684\u547d\u8fd0\u5168\u7531\u4f60\u6765\u638c\u63a7\uff01",
                "\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c\u5c06\u519b\u53ef\u7acb\u5373\u6ee1\u8840\u6ee1\u5fc5\u6740\u590d\u6d3b\uff0c\u5e76\u989d\u5916\u83b7\u5f97\uff15\u4e2a\u5b9d\u7bb1\uff01\u8fd8\u4f1a\u76f4\u63a5\u63d0\u5347\uff15\u7ea7\uff01\u4e14\u5f53\u524d\u9636\u6bb5\u53ef\u4ee5\u65e0\u9650\u4f7f\u7528\u5fc5\u6740\uff01\u8fd9\u4e00\u5207\u53ea\u9700\uff12\u5143\uff0c",
                "\u5c06\u519b\u884c\u56ca\u5df2\u6ee1\uff0c\u53ea\u9700\uff12\u5143\u5373\u53ef\u4e00\u6b21\u6027\u6269\u5145\u5230\u5341\u4e2a\u884c\u56ca\uff01",
                "\u5230\u8fbe\uff11\uff15\u7ea7\u65f6\uff1a|\u53ea\u9700\uff12\u5143\u5373\u53ef\u5f00\u542f\u5347\u7ea7\u4e0a\u9650\u5230\uff19\uff19\u7ea7\uff0c",
                "  \u5168\u5957\u6700\u5f3a\u88c5\u5907\u4e00\u6b21\u8d2d\u9f50\uff01|  \u53ea\u9700\uff18\u5143\uff0c\u6700\u5f3a\u7684\u6b66\u5668\u3001\u94e0\u7532\u3001\u6218\u9a6c\u4e00\u6b21\u6027\u5168\u90fd\u5f52\u4f60\uff01",
                "\u66f4\u597d\u7684\u6218\u9a6c\u9700\u8981\u66f4\u9ad8\u7684\u9a91\u672f\u624d\u53ef\u4ee5\u9a91\u4e58\uff0c\u53ea\u9700\uff12\u5143\u5373\u53ef\u83b7\u5f97\u9ad8\u7ea7\u9a91\u672f\uff0c\u4f7f\u5c06\u519b\u53ef\u4ee5\u9a91\u4e58\u6240\u6709\u7684\u9ad8\u7ea7\u6218\u9a6c\uff01"};
        graphics.setColor(bright_text_color);
        String ending = "\u53f3\u952e\u8fd4\u56de";
        String prompt;
        // saveVersion picks the offer. While saveFlags[saveVersion] is 0 the offer text and send
        // key are shown; otherwise two lines show saveFlags[saveVersion] and
        // GameData.smsCounts[saveVersion] minus it.
        if (engine.saveFlags[engine.saveVersion] == 0) {
            // Each '|' in the joined text starts a new line in drawWrappedText, so "||" leaves an
            // empty line.
            drawWrappedText(this.graphics,
                    new StringBuffer().append(paywallTexts[engine.saveVersion]).append("|\u9700\u53d1").append(GameData.smsCounts[engine.saveVersion])
                            .append("\u6761\u77ed\u4fe1\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39|")
                            .append("|\u611f\u8c22\u60a8\u652f\u6301\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb").toString(),
                    10, 50, screenWidth - 10, 55, bright_text_color);
            // Offer 2 adds two lines in the accent color on four ticks of every six.
            if (engine.saveVersion == 2 && engine.tickCount / 2 % 3 != 0) {
                graphics.setColor(accent_color);
                graphics.drawString("\u5982\u679c\u4e0d\u6269\u5145\u884c\u56ca\uff0c", 20, 220, 20);
                graphics.drawString("\u5c06\u4e22\u5931\u83b7\u5f97\u6b66\u5668\uff01", 20, 250, 20);
                graphics.setColor(bright_text_color);
            }
            drawButtons("ok", "");
            prompt = new StringBuffer().append("\u5de6\u952e\u53d1\u9001\uff0c").append(ending).toString();
        } else {
            graphics.drawString(new StringBuffer().append("\u5df2\u53d1\u9001").append(engine.saveFlags[engine.saveVersion])
                    .append("\u6761\u77ed\u4fe1").toString(), 20, 90, 20);
            graphics.drawString(new StringBuffer().append("\u8fd8\u9700\u53d1\u9001").append(GameData.smsCounts[engine.saveVersion] - engine.saveFlags[engine.saveVersion])
                    .append("\u6761\u77ed\u4fe1").toString(), 20, 115, 20);
            prompt = new StringBuffer().append("\u5de6\u952e\u7ee7\u7eed\u53d1\u9001\uff0c").append(ending).toString();
        }
        drawHintLine(prompt);
        drawButtons("", "cancel");
    }

    /**
     * Draws the SMS sending status (sending, failed, succeeded).
     */
    public void drawSmsStatus() {
        // dirFlag 1, 2 and 3 each pick a status text; any other value draws an empty string.
        drawSpriteGroup(0, 0, 0, 0);
        graphics.setColor(bright_text_color);
        String statusText = "";
        if (engine.dirFlag == 1) {
            statusText = "\u77ed\u4fe1\u53d1\u9001\u4e2d\uff01";
        }
        if (engine.dirFlag == 2) {
            statusText = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff01";
        }
        if (engine.dirFlag == 3) {
            statusText = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff01";
        }
        graphics.drawString(statusText, centerX, 90, 33);
        drawHintLine("\u53f3\u952e\u8fd4\u56de");
        drawButtons("", "cancel");
    }

    /**
     * Draws the item gain popup for the current reward type:
     * 1 = current vs. new equipment, 2 = new equipment, 3 = treasure chests.
     */
    public void drawGainItems() {
        drawSpriteGroup(0, 0, 0, 0);
        int colX = 58;
        int statsY = 136;
        int lineOffset = 20;
        int iconBox = 70;
        // rewardStep 1 compares the equipped item with the new one in two columns, 2 shows the new
        // item alone and 3 the chest count. The hint at the end indexes gotoTexts with rewardStep,
        // so 0 and 4 show only the background and a hint.
        switch (engine.rewardStep) {
            case 1:
                drawSpriteGroup(48, 0, 0, 0);
                graphics.setColor(bright_text_color);
                drawText("\u5f53\u524d\u88c5\u5907\uff1a", 40, 70, 20, bright_text_color);
                drawText("\u65b0\u5f97\u88c5\u5907\uff1a", 124, 70, 20, 261944);
                int newColumnX = 124;
                int y1 = 110;
                int y1SubOffset = 20;
                graphics.setColor(bright_text_color);
                switch (engine.newItemKind) {
                    case 0:
                        // Weapons use the box frames 72 and 73 through drawSmallIcon; armor and
                        // horses keep 70 and 71.
                        iconBox = 72;
                        // The left column is filled only when an item of this kind is equipped.
                        if (engine.weaponSlot >= 0) {
                            graphics.drawString(GameData.itemNames[engine.weaponIds[engine.weaponSlot]], 40, 90, 20);
                            drawSmallIcon(engine.weaponIds[engine.weaponSlot], 40, 106, iconBox);
                            drawLabelNumber("\u653b\u51fb", engine.weaponAttacks[engine.weaponSlot], 40, 130);
                            if (engine.weaponSkills[engine.weaponSlot] > 0) {
                                graphics.drawString(GameData.itemNames[engine.weaponSkills[engine.weaponSlot]], 40, 150, 20);
                            } else {
                                graphics.drawString("\u65e0\u6280\u80fd", 40, 150, 20);
                            }
                        }
                        graphics.setColor(261944);
                        drawLabelNumber("\u653b\u51fb", engine.newItemMainStat, newColumnX, y1 + y1SubOffset);
                        if (engine.newItemSkill > 0) {
                            graphics.drawString(GameData.itemNames[engine.newItemSkill], newColumnX, y1 + y1SubOffset * 2, 20);
                            drawRegionAt(21, GameData.itemIcons[engine.newItemSkill], newColumnX, y1 + y1SubOffset * 3, 20);
                            // This break leaves the kind switch early, so the no-skill text below
                            // is not drawn.
                            break;
                        }
                        graphics.drawString("\u65e0\u6280\u80fd", newColumnX, y1 + y1SubOffset * 2, 20);
                        break;
                    case 1:
                        if (engine.armorSlot >= 0) {
                            graphics.drawString(GameData.itemNames[engine.armorIds[engine.armorSlot]], 40, 90, 20);
                            drawSmallIcon(engine.armorIds[engine.armorSlot], 40, 106, iconBox);
                            drawLabelNumber("\u9632\u5fa1", engine.armorDefenses[engine.armorSlot], 40, 130);
                            drawLabelNumber("\u751f\u547d", engine.armorHps[engine.armorSlot], 40, 150);
                            if (engine.armorSkills[engine.armorSlot] > 0) {
                                graphics.drawString(GameData.itemNames[engine.armorSkills[engine.armorSlot]], 40, 170, 20);
                            } else {
                                graphics.drawString("\u65e0\u6280\u80fd", 40, 170, 20);
                            }
                        }
                        graphics.setColor(261944);
                        drawLabelNumber("\u9632\u5fa1", engine.newItemMainStat, newColumnX, y1 + y1SubOffset);
                        drawLabelNumber("\u751f\u547d", engine.newItemSubStat, newColumnX, y1 + y1SubOffset * 2);
                        if (engine.newItemSkill > 0) {
                            graphics.drawString(GameData.itemNames[engine.newItemSkill], newColumnX, y1 + y1SubOffset * 3, 20);
                            drawRegionAt(21, GameData.itemIcons[engine.newItemSkill], newColumnX, y1 + y1SubOffset * 4, 20);
                            break;
                        }
                        graphics.drawString("\u65e0\u6280\u80fd", newColumnX, y1 + y1SubOffset * 3, 20);
                        break;
                    case 2:
                        if (engine.steedSlot >= 0) {
                            graphics.drawString(GameData.itemNames[engine.steedIds[engine.steedSlot]], 40, 90, 20);
                            drawSmallIcon(engine.steedIds[engine.steedSlot], 40, 106, iconBox);
                            drawLabelNumber("\u9632\u5fa1", engine.steedDefenses[engine.steedSlot], 40, 130);
                            drawLabelNumber("\u8010\u529b", engine.steedStaminas[engine.steedSlot], 40, 150);
                            if (engine.steedSkills[engine.steedSlot] > 0) {
                                graphics.drawString(GameData.itemNames[engine.steedSkills[engine.steedSlot]], 40, 170, 20);
                            } else {
                                graphics.drawString("\u65e0\u6280\u80fd", 40, 170, 20);
                            }
                        }
                        graphics.setColor(261944);
                        drawLabelNumber("\u9632\u5fa1", engine.newItemMainStat, newColumnX, y1 + y1SubOffset);
                        drawLabelNumber("\u8010\u529b", engine.newItemSubStat, newColumnX, y1 + y1SubOffset * 2);
                        if (engine.newItemSkill > 0) {
                            graphics.drawString(GameData.itemNames[engine.newItemSkill], newColumnX, y1 + y1SubOffset * 3, 20);
                            drawRegionAt(21, GameData.itemIcons[engine.newItemSkill], newColumnX, y1 + y1SubOffset * 4, 20);
                            break;
                        }
                        graphics.drawString("\u65e0\u6280\u80fd", newColumnX, y1 + y1SubOffset * 3, 20);
                        break;
                    default:
                        break;
                }
                // The new item's name and icon are drawn for every kind, after the kind switch.
                graphics.drawString(GameData.itemNames[engine.newItemId], newColumnX, 90, 20);
                drawSmallIcon(engine.newItemId, 124, 106, iconBox);
                break;
            case 2:
                drawSpriteGroup(35, 0, 0, 0);
                graphics.setColor(261944);
                graphics.drawString(GameData.itemNames[engine.newItemId], 100, 115, 20);
                switch (engine.newItemKind) {
                    case 0:
                        iconBox = 72;
                        drawLabelNumber("\u653b\u51fb+", engine.newItemMainStat, colX, statsY);
                        if (engine.newItemSkill > 0) {
                            drawText(GameData.itemNames[engine.newItemSkill], colX + 30, statsY + lineOffset, 20, accent_color);
                            drawRegionAt(21, GameData.itemIcons[engine.newItemSkill], colX, statsY + lineOffset, 20);
                            break;
                        }
                        drawText("\u65e0\u6280\u80fd", colX, statsY + lineOffset, 20, bright_text_color);
                        break;
                    case 1:
                        drawLabelNumber("\u9632\u5fa1+", engine.newItemMainStat, colX, statsY);
                        drawLabelNumber("\u751f\u547d+", engine.newItemSubStat, colX, statsY + lineOffset);
                        if (engine.newItemSkill > 0) {
                            drawText(GameData.itemNames[engine.newItemSkill], colX + 30, statsY + lineOffset * 2, 20, accent_color);
                            drawRegionAt(21, GameData.itemIcons[engine.newItemSkill], colX, statsY + lineOffset * 2, 20);
                            break;
                        }
                        graphics.drawString("\u65e0\u6280\u80fd", colX, statsY + lineOffset * 2, 20);
                        break;
                    case 2:
                        drawLabelNumber("\u9632\u5fa1+", engine.newItemMainStat, colX, statsY);
                        drawLabelNumber("\u8010\u529b+", engine.newItemSubStat, colX, statsY + lineOffset);
                        if (engine.newItemSkill > 0) {
                            drawText(GameData.itemNames[engine.newItemSkill], colX + 30, statsY + lineOffset * 2, 20, accent_color);
                            drawRegionAt(21, GameData.itemIcons[engine.newItemSkill], colX, statsY + lineOffset * 2, 20);
                            break;
                        }
                        graphics.drawString("\u65e0\u6280\u80fd", colX, statsY + lineOffset * 2, 20);
                        break;
                    default:
                        break;
                }
                // The box, its highlight frame and the icon come after the stats, using iconBox as
                // the kind set it: 72 for weapons, 70 otherwise.
                drawRegionAt(21, iconBox + 1, 64, 110, 20);
                drawRegionAt(21, iconBox, 64, 110, 20);
                drawRegionAt(21, GameData.itemIcons[engine.newItemId], 76, 122, 3);
                break;
            case 3:
                drawSpriteGroup(0, 0, 0, 0);
                drawSpriteGroup(34, 0, 0, 0);
                drawText("\u83b7\u5f97\u5b9d\u7bb1\uff1a", 64, 115, 20, bright_text_color);
                drawRegionAt(21, 54, 75, 150, 17);
                drawRegionAt(21, 62, 99, 160, 17);
                // drawNumber draws in the color drawText set above.
                drawNumber(engine.chestCount, 113, 160, 0);
                break;
            default:
                break;
        }
        String[] gotoTexts = {"5\u952e\u7ee7\u7eed", "5\u952e\u7ee7\u7eed", "5\u952e\u7ee7\u7eed",
                "5\u952e\u6253\u5f00\u5b9d\u7bb1", "5\u952e\u83b7\u53d6\u5956\u52b1"};
        // rewardStep indexes this table directly, so it must be 0..4.
        drawHintLine(gotoTexts[engine.rewardStep]);
        drawButtons("ok", "");
    }
}
