/*
 * Keeps all play state in public fields that StageScript and the tests read and write directly,
 * and shows it on a full-screen canvas. loadMap turns one scene's text rows into three 10×10 grids
 * indexed [x][y] and rebuilds that scene's event list, so events exist only while their scene is
 * loaded. handleKey starts the first event tied to the object the player bumps. From then on paint
 * keeps stepping scripts[currentScript] while scriptRunning is set. mode picks the view: 1 is the
 * title, 3 the party list, and any other value the map.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game around the scripted events: its state, the two scenes that loadMap builds, the loop
 * and the drawing. keyPressed only records lastKey; each paint steps the running event, then acts
 * on lastKey, then draws.
 */
public class GameState extends Canvas implements Runnable {
    /**
     * Written by each constructor from the canvas size after full-screen mode is set, and read by
     * the tests to size their off-screen image.
     */
    public static int screenWidth;
    public static int screenHeight;
    // Per hero: in party, level, HP, MP, max HP, max MP, four other stats, then what each level
    // adds to columns 4-9.
    private static final short[][] START_STATS = {
        {1, 6, 60, 20, 60, 20, 12, 8, 7, 5, 10, 4, 2, 2, 1, 1},
        {0, 1, 30, 12, 30, 12, 8, 5, 6, 4, 8, 3, 2, 1, 1, 1},
        {0, 1, 26, 18, 26, 18, 6, 4, 8, 6, 6, 5, 1, 1, 2, 1}};
    // Heroes 0-2, then the companions that join the team.
    private static final String[] NAMES = {"\u963f\u4e91", "\u5c0f\u6885", "\u77f3\u5934", "\u963f\u9ec4", "\u767d\u9e64"};
    // Floor, wall, then one tile for each object id from 1.
    private static final int[] TILE_COLORS = {0x507840, 0x707070, 0xa08060, 0x905020, 0x3050b0, 0xa0a0d0};
    // Each scene's rows: '#' wall, '.' floor, a digit an object with that id, standing on tile id + 1.
    private static final String[][] MAPS = {
        {"##########", "#........#", "#..1...#.#", "#........#", "#........#",
         "#........#", "####2#####", "#........#", "#...3....#", "##########"},
        {"##########", "#........#", "#..1...4.#", "#........#", "#........#",
         "#.....2..#", "#........#", "#........#", "#3.......#", "##########"}};
    /**
     * Event flags by index; resetGame clears all 64 of them to 0.
     */
    public byte[] flags;
    /**
     * Item counts, one row per item id with the count in column 0; drawParty lists only rows above
     * 0.
     */
    public short[][] inventory;
    /**
     * Display names for item ids, in the same rows as inventory; only ids 0 to 2 get a name in the
     * constructor.
     */
    public String[][] itemNames = new String[60][1];
    /**
     * One row per hero, copied from START_STATS so play never changes the constant table.
     */
    public short[][] partyStats;
    public int[] memberExp;
    public int[] expTable = {20, 50, 90, 140, 200, 270, 350, 440, 540, 650, 770, 900, 1040, 1190, 1350, 1520, 1700, 1890};
    /**
     * Companion ids by slot, with 0 meaning empty; joinParty fills the first 0 and drawParty names
     * the nonzero ones through NAMES.
     */
    public byte[] teamSlots;
    public byte areaType;
    public short countdown;
    /**
     * Tile id per cell, used as an index into TILE_COLORS: 0 floor, 1 wall, n + 1 for object n.
     */
    public byte[][] mapTiles = new byte[10][10];
    /**
     * Object id per cell, 0 for none; handleKey matches it against each event's slotId.
     */
    public byte[][] mapObjects = new byte[10][10];
    /**
     * 0 lets the player step onto the cell; any other value blocks it.
     */
    public byte[][] mapAttributes = new byte[10][10];
    /**
     * Player cell; since every MAPS border is wall, a one-step move from inside always stays
     * within 0 to 9.
     */
    public short playerX;
    public short playerY;
    public StageScript[] scripts;
    public int scriptCount;
    public byte currentScript;
    /**
     * While set, paint advances scripts[currentScript] each frame and handleKey ignores movement
     * and FIRE.
     */
    public boolean scriptRunning;
    public boolean messageActive;
    /**
     * Last key code from keyPressed, or 8888 when no key is waiting.
     */
    public int lastKey;
    public int mode;
    /**
     * Frame counter that drives the title prompt's blink.
     */
    public int modeStep;
    String messageText;
    int messageStyle;
    /**
     * Members added since beginPartyUpdate, listed on the party screen until it is closed; at most
     * three joins fit before joinedCount runs past the array.
     */
    private byte[] joined = new byte[3];
    private int joinedCount;
    /**
     * Shared y cursor for drawLine; each caller resets it before its first line.
     */
    private int textY;

    public GameState() {
        // Set before reading the size so width and height are those of the full screen.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        itemNames[0][0] = "\u94dc\u94a5\u5319";
        itemNames[1][0] = "\u836f\u8349";
        itemNames[2][0] = "\u9762\u5305";
        resetGame();
        mode = 1;
        // 8888 marks no pending key, so the first paint does not act on a key.
        lastKey = 8888;
    }

    public void resetGame() {
        flags = new byte[64];
        inventory = new short[60][1];
        partyStats = new short[3][16];
        for (int i = 0; i < 3; i++) {
            // Copies each row so every reset starts from the same numbers.
            System.arraycopy(START_STATS[i], 0, partyStats[i], 0, 16);
        }
        memberExp = new int[3];
        teamSlots = new byte[3];
        areaType = 0;
        countdown = 0;
        // (4, 4) is floor in scene 1, so the start cell never blocks.
        playerX = 4;
        playerY = 4;
        loadMap(1);
    }

    public void loadMap(final int scene) {
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // Rows are strings picked by y, so the char at x lands in [x][y]; scene is
                // 1-based. Example: scene 1 row 6 "####2#####" puts object 2 at x 4, y 6 with tile
                // 3 and attribute 1.
                final char c = MAPS[scene - 1][y].charAt(x);
                final int object = c >= '1' && c <= '9' ? c - '0' : 0;
                mapObjects[x][y] = (byte) object;
                mapTiles[x][y] = (byte) (c == '#' ? 1 : object == 0 ? 0 : object + 1);
                // Only '.' is walkable, so walls and objects both block movement.
                mapAttributes[x][y] = (byte) (c == '.' ? 0 : 1);
            }
        }
        // A scene holds at most 8 events; each scene here adds 5.
        scripts = new StageScript[8];
        scriptCount = 0;
        StageScript script;
        if (scene == 1) {
            // Two events share slot 1, and handleKey starts whichever comes first with passing
            // conditions, so the order of addEvent calls sets priority.
            script = addEvent(1, 1, 1, 2, 2, 1);
            script.addCondition(1, 0);
            script.addMessage("\u957f\u8001\uff1a\u4e1c\u8fb9\u7684\u77f3\u5934\u6211\u5df2\u642c\u5f00\uff0c\u6751\u5916\u7684\u8def\u901a\u4e86\u3002", 0);
            script.addMessage("\u957f\u8001\uff1a\u5e26\u4e0a\u94a5\u5319\u548c\u836f\u8349\uff0c\u8ba9\u963f\u9ec4\u966a\u4f60\u53bb\u5427\u3002", 1);
            script.addAction(1000, 1);
            script.addAction(1001, 2);
            script.addFlagUpdate(1, 1);
            script.setJoiningMembers(3, -1, -1);
            script.addTileUpdate(0, 7, 2, 0, 0);
            script = addEvent(1, 1, 0, 1, 0, 0);
            script.addCondition(1, 1);
            script.addMessage("\u957f\u8001\uff1a\u8def\u4e0a\u5c0f\u5fc3\u3002", 0);
            script = addEvent(2, 1, 0, 1, 0, 0);
            script.addCondition(3000, 1);
            script.addMessage("\u5927\u95e8\u9501\u7740\uff0c\u8981\u6709\u94a5\u5319\u624d\u80fd\u6253\u5f00\u3002", 0);
            script = addEvent(2, 1, 1, 1, 1, 1);
            script.addCondition(1000, 1);
            script.addMessage("\u4f60\u7528\u94a5\u5319\u6253\u5f00\u4e86\u5927\u95e8\u3002", 0);
            script.addAction(1000, -1);
            script.addFlagUpdate(2, 1);
            script.addTileUpdate(0, 4, 6, 0, 0);
            // Slot 3 is the object at (4, 8); this event only has a target, and the tests expect
            // bumping it to load scene 2 with the player at (2, 8).
            script = addEvent(3, 0, 0, 0, 0, 0);
            script.setTarget(2, 2, 8);
        } else {
            script = addEvent(1, 1, 1, 1, 5, 0);
            script.addCondition(3, 0);
            script.addMessage("\u4ed9\u4eba\uff1a\u5c0f\u6885\uff0c\u4f60\u7684\u529b\u91cf\u89c9\u9192\u4e86\uff01", 0);
            script.addAction(1069, 1);
            script.addAction(1069, 88);
            script.addAction(2001, 4);
            script.addAction(2010, 2);
            script.addAction(2011, 5);
            script.addFlagUpdate(3, 1);
            // No map has an object with id 9, so the slot-9 event below can only run through this
            // link.
            script.setLinkedId(9);
            script = addEvent(9, 0, 0, 1, 0, 0);
            script.addMessage("\u4e00\u53ea\u767d\u9e64\u98de\u6765\uff0c\u843d\u5728\u4f60\u7684\u80a9\u4e0a\u3002", 1);
            script = addEvent(2, 1, 0, 1, 1, 0);
            script.addCondition(3, 1);
            script.addMessage("\u4fe1\u4f7f\uff1a\u5c0f\u6885\uff0c\u5bb6\u91cc\u6709\u6025\u4e8b\uff0c\u5feb\u56de\u53bb\uff01", 0);
            script.addAction(1069, 3);
            script = addEvent(4, 0, 0, 1, 1, 0);
            script.addMessage("\u795e\u575b\u53d1\u51fa\u5149\u8292\u2026\u2026\u65c5\u7a0b\u7ed3\u675f\u4e86\u3002", 0);
            script.addAction(1069, 12);
            script = addEvent(3, 0, 0, 0, 0, 0);
            script.setTarget(1, 5, 8);
        }
        // Runs only after the whole list exists, so cells rebuilt from MAPS get each event's tile
        // changes applied again; StageScript decides which ones apply.
        for (int i = 0; i < scriptCount; i++) {
            scripts[i].applyTileUpdates(this);
        }
    }

    // Adds an event to the scene with its arrays allocated to the given sizes.
    private StageScript addEvent(final int slotId, final int conditionCount, final int flagCount,
            final int messageCount, final int actionCount, final int tileCount) {
        // Arrays are sized exactly from the counts, and the add* calls then fill them; registering
        // needs fewer than 8 events already in the scene.
        final StageScript script = new StageScript();
        script.slotId = slotId;
        script.conditions = new short[conditionCount][2];
        script.flagUpdates = new short[flagCount][2];
        script.messages = new String[messageCount];
        script.messageStyles = new byte[messageCount];
        script.actionCodes = new short[actionCount];
        script.actionValues = new short[actionCount];
        script.tileUpdates = new byte[tileCount][5];
        scripts[scriptCount++] = script;
        return script;
    }

    /**
     * Only records the text; paint draws the box each frame until the next key makes handleKey
     * clear messageActive.
     */
    public void showMessage(final String text, final int style) {
        messageText = text;
        messageStyle = style;
        messageActive = true;
    }

    /**
     * Starts an empty list of newcomers for the party screen.
     */
    public void beginPartyUpdate() {
        joinedCount = 0;
    }

    /**
     * Records the member in joined even when all three slots are already taken.
     */
    public void joinParty(final int member) {
        for (int i = 0; i < 3; i++) {
            if (teamSlots[i] == 0) {
                teamSlots[i] = (byte) member;
                break;
            }
        }
        joined[joinedCount++] = (byte) member;
    }

    public void endPartyUpdate() {
        // Switches to the party screen, which lists joined until a key closes it.
        mode = 3;
    }

    /**
     * Repaints about ten times a second; an interrupt ends the thread.
     */
    public void run() {
        while (true) {
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void keyPressed(final int keyCode) {
        lastKey = keyCode;
    }

    protected void paint(final Graphics g) {
        if (scriptRunning) {
            // Stepped before the key is handled, so a key read in this frame acts on the state the
            // event has after this step.
            scripts[currentScript].execute(this, g);
        }
        if (lastKey != 8888) {
            // getGameAction turns the device key code into UP, DOWN, LEFT, RIGHT, FIRE or 0;
            // restoring the sentinel makes each press count once.
            handleKey(getGameAction(lastKey), g);
            lastKey = 8888;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        if (mode == 1) {
            g.drawString("\u5c0f\u6751\u7269\u8bed", screenWidth / 2, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
            // modeStep rises every frame, so the prompt shows for 5 frames and hides for 5.
            if (modeStep++ / 5 % 2 == 0) {
                g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (mode == 3) {
            drawParty(g);
        } else {
            drawMap(g);
        }
        if (messageActive) {
            final int top = screenHeight * 2 / 3;
            g.setColor(0x000060);
            g.fillRect(2, top, screenWidth - 4, screenHeight - top - 2);
            // Negative style draws yellow, 1 draws light blue, any other value white.
            g.setColor(messageStyle < 0 ? 0xffe040 : messageStyle == 1 ? 0x80e0ff : 0xffffff);
            final Font font = g.getFont();
            int start = 0;
            int width = 0;
            textY = top + 4;
            // Greedy wrap by pixel width. With a screen 100 wide the limit is 88; 10-pixel
            // characters overflow at index 8, so the first line gets characters 0 to 7 and the
            // next starts at 8 with width 10.
            for (int i = 0; i < messageText.length(); i++) {
                width += font.charWidth(messageText.charAt(i));
                if (width > screenWidth - 12) {
                    drawLine(g, messageText.substring(start, i));
                    start = i;
                    width = font.charWidth(messageText.charAt(i));
                }
            }
            // Draws the rest, which is the whole text when nothing overflowed.
            drawLine(g, messageText.substring(start));
        }
    }

    private void handleKey(final int action, final Graphics g) {
        // Order matters: a key first closes a message, then leaves the title or party screen, and
        // only after that moves the player.
        if (messageActive) {
            messageActive = false;
        } else if (mode == 1) {
            mode = 2;
        } else if (mode == 3) {
            mode = 2;
            // Clears the newcomer list so the next party screen shows only later joins.
            joinedCount = 0;
        } else if (!scriptRunning) {
            if (action == FIRE) {
                mode = 3;
                return;
            }
            // Any action other than the four arrows keeps x and y on the player's own cell, a
            // floor cell without an object, so nothing changes.
            final int x = playerX + (action == LEFT ? -1 : action == RIGHT ? 1 : 0);
            final int y = playerY + (action == UP ? -1 : action == DOWN ? 1 : 0);
            if (mapObjects[x][y] != 0) {
                // Events are tried in list order, and the first whose slotId matches and whose
                // conditions pass runs. currentScript is set before execute so paint can keep
                // stepping it.
                for (int i = 0; i < scriptCount; i++) {
                    if (scripts[i].slotId == mapObjects[x][y] && scripts[i].checkConditions(this)) {
                        currentScript = (byte) i;
                        scripts[i].execute(this, g);
                        return;
                    }
                }
            } else if (mapAttributes[x][y] == 0) {
                playerX = (short) x;
                playerY = (short) y;
            }
        }
    }

    private void drawMap(final Graphics g) {
        // Square cells fit the shorter side and are centred across; on a 176×208 screen the size
        // is 17 and left is (176 - 170) / 2 = 3.
        final int size = Math.min(screenWidth, screenHeight) / 10;
        final int left = (screenWidth - size * 10) / 2;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                g.setColor(TILE_COLORS[mapTiles[x][y]]);
                g.fillRect(left + x * size, y * size, size, size);
                if (mapObjects[x][y] != 0) {
                    g.setColor(0xffff00);
                    g.fillRect(left + x * size + size / 4, y * size + size / 4, size / 2, size / 2);
                }
            }
        }
        g.setColor(0xff2020);
        // Drawn after the grid so the player sits on top of its tile.
        g.fillArc(left + playerX * size + 2, playerY * size + 2, size - 4, size - 4, 0, 360);
    }

    private void drawParty(final Graphics g) {
        // Lines start at the top: newcomers, then each hero whose column 0 is 1 with HP and MP as
        // current/max, then companions, then items.
        textY = 2;
        String text;
        if (joinedCount > 0) {
            text = "\u65b0\u52a0\u5165\uff1a";
            for (int i = 0; i < joinedCount; i++) {
                text = text + NAMES[joined[i]] + ' ';
            }
            drawLine(g, text);
        }
        for (int i = 0; i < 3; i++) {
            if (partyStats[i][0] == 1) {
                drawLine(g, NAMES[i] + " Lv" + partyStats[i][1] + " HP" + partyStats[i][2] + '/' + partyStats[i][4]
                        + " MP" + partyStats[i][3] + '/' + partyStats[i][5]);
            }
        }
        text = "\u540c\u4f34\uff1a";
        for (int i = 0; i < 3; i++) {
            if (teamSlots[i] != 0) {
                text = text + NAMES[teamSlots[i]] + ' ';
            }
        }
        drawLine(g, text);
        drawLine(g, "\u7269\u54c1\uff1a");
        for (int i = 0; i < 60; i++) {
            if (inventory[i][0] > 0) {
                drawLine(g, itemNames[i][0] + 'X' + inventory[i][0]);
            }
        }
    }

    private void drawLine(final Graphics g, final String text) {
        g.drawString(text, 6, textY, Graphics.TOP | Graphics.LEFT);
        // Advances by the current font's height so lines never overlap.
        textY += g.getFont().getHeight();
    }
}
