/*
 * Runs the game under a windowless MicroEmulator device set up once per class, with a new
 * GameState and off-screen Graphics for each test. play turns letters into key presses, each
 * followed by ten paint calls, so events get frames to advance between keys. Most tests walk the
 * player from (4, 4) to an object and check public fields afterwards. The last three build a
 * StageScript directly to test conditions, tile reapplying and the reward line.
 */
import java.util.ArrayList;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.*;

public class GameTest {
    /**
     * Same order as the letters in "UDLRF", which play uses as the index.
     */
    private static final int[] ACTIONS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
    private GameState game;
    private Graphics graphics;

    // MicroEmulator's default device without a window, as org.microemu.app.Headless sets it up.
    @BeforeClass
    public static void device() {
        // Supplies the no-window display, J2SE input, display and fonts that Canvas, Image and
        // Font need; resources come from the class path and platform requests are refused.
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(final String name) {
                return getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(final String url) {
                return false;
            }
        };
        // Loads the default device description so later GameState and Image calls have a display
        // to work with.
        new Common(context).initParams(new ArrayList(), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    @Before
    public void start() {
        game = new GameState();
        // Created after the constructor has set screenWidth and screenHeight, so the image matches
        // the canvas size.
        graphics = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
    }

    // Each letter of U, D, L, R, F is a key press of that arrow or FIRE, then ten frames.
    private void play(final String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // getKeyCode turns the action into a key code that paint's getGameAction maps back to
            // the same action.
            game.keyPressed(game.getKeyCode(ACTIONS["UDLRF".indexOf(keys.charAt(i))]));
            // paint steps a running event once per frame, so ten frames give it room to advance.
            for (int frame = 0; frame < 10; frame++) {
                game.paint(graphics);
            }
        }
    }

    /**
     * Leaves the title first; loadMap does not move the player, so the position is set before
     * loading.
     */
    private void toScene2(final int x, final int y) {
        play("F");
        game.playerX = (short) x;
        game.playerY = (short) y;
        game.loadMap(2);
    }

    @Test
    public void titleKeyStartsSceneOne() {
        assertEquals(1, game.mode);
        play("F");
        assertEquals(2, game.mode);
        assertEquals(4, game.playerX);
        assertEquals(4, game.playerY);
    }

    @Test
    public void wallsStopAndObjectStartsFirstPassingEvent() {
        // From (4, 4) three UPs reach y 1 and the fourth hits the wall at (4, 0), so y stays 1.
        play("FUUUU");
        assertEquals(1, game.playerY);
        // With flag 1 set, the test expects the second slot-1 event, index 1, to run after DDLU
        // walks to (3, 3) and bumps the object at (3, 2).
        game.flags[1] = 1;
        play("DDLU");
        assertEquals(3, game.playerX);
        assertEquals(1, game.currentScript);
        assertEquals(game.scripts[1].messages[0], game.messageText);
    }

    @Test
    public void messagesThenRewardLine() {
        // Title key, then (4, 3), (3, 3), then a bump into object 1 at (3, 2) starts event 0.
        play("FULU");
        assertEquals(game.scripts[0].messages[0], game.messageText);
        // Each FIRE closes the current message, and the event then shows its next one.
        play("F");
        assertEquals(game.scripts[0].messages[1], game.messageText);
        assertEquals(1, game.messageStyle);
        play("F");
        // The reward line carries the names and counts from the event's two item actions, in style
        // -1.
        assertEquals("\u5f97\u5230" + game.itemNames[0][0] + "X1 " + game.itemNames[1][0] + "X2 ", game.messageText);
        assertEquals(-1, game.messageStyle);
    }

    @Test
    public void joinOpensPartyScreenAndEventWaits() {
        // After the two messages and the reward line, the join opens the party screen and the
        // event is expected to wait in state 3 until it closes.
        play("FULUFFF");
        assertEquals(3, game.mode);
        assertEquals(3, game.teamSlots[0]);
        assertEquals(3, game.scripts[0].state);
        play("F");
        assertEquals(2, game.mode);
        assertFalse(game.scriptRunning);
    }

    @Test
    public void flagsAndItemsChange() {
        // FDD reaches (4, 5) and bumps the door at (4, 6); without the key only event 2 passes.
        play("FDD");
        assertEquals(game.scripts[2].messages[0], game.messageText);
        // After dismissing, two ups, a left and an up reach object 1 again; four FIREs go through
        // the messages and the party screen.
        play("FUULUFFFF");
        assertEquals(1, game.flags[1]);
        assertEquals(2, game.inventory[1][0]);
        assertEquals(1, game.inventory[0][0]);
        // R, D, D return to (4, 5), then D bumps the door holding the key, and F closes the
        // message.
        play("RDDDF");
        assertEquals(0, game.inventory[0][0]);
        assertEquals(1, game.flags[2]);
    }

    @Test
    public void partyControlAndTeamEffects() {
        // Starts beside scene 2's object 1 at (3, 2); hero 0's HP is lowered to check that it
        // comes back.
        toScene2(2, 3);
        game.partyStats[0][2] = 1;
        play("RUF");
        assertEquals(1, game.partyStats[1][0]);
        assertEquals(5, game.partyStats[1][1]);
        // Level 1 to 5 adds the per-level 8 four times to max HP: 30 + 32 = 62.
        assertEquals(62, game.partyStats[1][4]);
        assertEquals(62, game.partyStats[1][2]);
        assertEquals(game.expTable[3], game.memberExp[1]);
        assertEquals(60, game.partyStats[0][2]);
        assertEquals(4, game.teamSlots[1]);
        assertEquals(2, game.areaType);
        assertEquals(50, game.countdown);
        // F closes the remaining message; D, D, R, R reach (5, 5), and the last R bumps object 2
        // at (6, 5), which is expected to take member 1 out of the party.
        play("FDDRRRF");
        assertEquals(0, game.partyStats[1][0]);
    }

    @Test
    public void tilesComeBackWhenSceneLoadsAgain() {
        // Opens the rock at (7, 2) through event 0 and the door at (4, 6) with the key, then
        // reloads both scenes.
        play("FULUFFFFRDDDF");
        assertEquals(0, game.mapTiles[7][2]);
        assertEquals(0, game.mapAttributes[4][6]);
        game.loadMap(2);
        game.loadMap(1);
        // MAPS puts object 2 back at (4, 6), so the expected zeros show that the event's tile
        // change was reapplied.
        assertEquals(0, game.mapObjects[4][6]);
        assertEquals(0, game.mapAttributes[4][6]);
        assertEquals(0, game.mapAttributes[7][2]);
    }

    @Test
    public void stairsLoadTargetScene() {
        // Bumping the stairs at (4, 8) from (5, 8) should load scene 2 at (2, 8), where object 4
        // sits at (7, 2).
        play("F");
        game.playerX = 5;
        game.playerY = 8;
        play("L");
        assertEquals(2, game.playerX);
        assertEquals(8, game.playerY);
        assertEquals(4, game.mapObjects[7][2]);
    }

    @Test
    public void linkedEventRunsRightAfter() {
        toScene2(2, 3);
        play("RUF");
        // Slot 9 has no object on the map, so reaching it shows the link worked; its message
        // belongs to the second event in the list.
        assertEquals(9, game.scripts[game.currentScript].slotId);
        assertEquals(game.scripts[1].messages[0], game.messageText);
    }

    @Test
    public void endingReturnsToTitle() {
        // From (6, 2) with flag 3 set, R bumps object 4 at (7, 2); the ending is expected to
        // return to the title with flags cleared and scene 1 loaded again.
        toScene2(6, 2);
        game.flags[3] = 1;
        play("RF");
        assertEquals(1, game.mode);
        assertEquals(0, game.flags[3]);
        assertEquals(1, game.mapObjects[3][2]);
    }

    @Test
    public void conditionsByCodeRange() {
        final StageScript script = new StageScript();
        // A fresh script is expected to pass. Then, adding one condition at a time: (2005, 9)
        // passes in the default state, (5, 1) fails until flag 5 is 1, (1007, 2) fails with item 7
        // at 1 and passes at 2, and (3007, 3) passes at 2 but fails at 3.
        assertTrue(script.checkConditions(game));
        script.conditions = new short[4][2];
        script.addCondition(2005, 9);
        assertTrue(script.checkConditions(game));
        script.addCondition(5, 1);
        assertFalse(script.checkConditions(game));
        game.flags[5] = 1;
        script.addCondition(1007, 2);
        game.inventory[7][0] = 1;
        assertFalse(script.checkConditions(game));
        game.inventory[7][0] = 2;
        assertTrue(script.checkConditions(game));
        script.addCondition(3007, 3);
        assertTrue(script.checkConditions(game));
        game.inventory[7][0] = 3;
        assertFalse(script.checkConditions(game));
    }

    @Test
    public void noFlagUpdatesReappliesNoTiles() {
        final StageScript script = new StageScript();
        // With no flag updates the script's tile change is expected not to apply, so (4, 4) keeps
        // its floor tile and walkable attribute.
        script.flagUpdates = new short[0][2];
        script.tileUpdates = new byte[1][5];
        script.addTileUpdate(3, 4, 4, 0, 1);
        script.applyTileUpdates(game);
        assertEquals(0, game.mapTiles[4][4]);
        assertEquals(0, game.mapAttributes[4][4]);
    }

    @Test
    public void rewardListsPositiveItemsOnFirstRunOnly() {
        final StageScript script = new StageScript();
        script.flagUpdates = new short[0][2];
        script.messages = new String[0];
        script.actionCodes = new short[4];
        script.actionValues = new short[4];
        // Only the positive item amount is expected in the reward line; the other three actions
        // add nothing to it.
        script.addAction(1002, 2);
        script.addAction(1001, -1);
        script.addAction(2001, 4);
        script.addAction(1069, 88);
        script.execute(game, graphics);
        script.execute(game, graphics);
        assertEquals("\u5f97\u5230" + game.itemNames[2][0] + "X2 ", game.messageText);
        game.messageActive = false;
        // Seven more steps, then one after clearing the message, should leave the script finished
        // in state 3 without showing the line again.
        for (int step = 0; step < 7; step++) {
            script.execute(game, graphics);
        }
        game.messageActive = false;
        script.execute(game, graphics);
        assertEquals(3, script.state);
        assertFalse(game.messageActive);
    }
}
