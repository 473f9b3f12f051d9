/*
 * A scripted map event. It is gated on game flags and inventory counts, then runs as a per-call
 * state machine against a shared GameState. It shows queued messages, announces item rewards, adds
 * party members, writes flag, inventory, party and map changes, and finally moves the player to
 * another scene or chains to a linked script. Only joiningMembers is allocated by the constructor,
 * so the other tables must be assigned before the add methods, flagsMatch or execute touch them.
 * Most methods reuse the index field as their loop cursor, so one instance's loops must not
 * interleave.
 */
import javax.microedition.lcdui.Graphics;

public class StageScript {
    /**
     * -1 means unset. State 6 of another script finds this script by comparing its linkedId with
     * this value.
     */
    public int slotId;
    public byte variant;
    public int spare;
    public int hits;
    public int index;
    public int counter;
    public int steps;
    public int column;
    /**
     * Rows of [id, value], where an id of 0 marks a free row. The thousands part of the id selects
     * which kind of check checkConditions applies.
     */
    public short[][] conditions;
    /**
     * Rows of [flag id, value]. State 5 writes them into gameState.flags, and flagsMatch compares
     * against them.
     */
    public short[][] flagUpdates;
    public String[] messages;
    public byte[] messageStyles;
    /**
     * Paired by position with actionValues. The thousands part of a code selects the category that
     * state 5 applies.
     */
    public short[] actionCodes;
    public short[] actionValues;
    public byte scene;
    public byte startX;
    public byte startY;
    /**
     * Rows of five bytes: tile, x, y, object, attribute. Only the first tileUpdateCount rows are
     * in use.
     */
    public byte[][] tileUpdates;
    public byte tileUpdateCount;
    public int linkedId;
    /**
     * Three member entries. -1 means none, and execute only adds entries of 3 or more.
     */
    public byte[] joiningMembers;
    public byte menuChoice;
    /**
     * A value above 64 makes state 6 reset the game. Menu choice 12 sets it to 65.
     */
    public byte resultCode;
    public byte messageIndex;
    /**
     * Current phase, 0 to 6. State 0 is idle and is returned to when the script finishes.
     */
    public byte state;
    /**
     * Set once the reward line has been shown. It stops state 1 from building and showing the
     * reward again each time it is re-entered after a message is dismissed.
     */
    public byte rewardGiven;

    public StageScript() {
        slotId = -1;
        variant = 0;
        spare = 0;
        hits = 0;
        // -1 means no scene change, because state 6 only loads a scene greater than 0.
        scene = -1;
        tileUpdateCount = 0;
        linkedId = -1;
        joiningMembers = new byte[3];
        menuChoice = 0;
        resultCode = 0;
        messageIndex = 0;
        state = 0;
        rewardGiven = 0;
        // All three entries start at -1, so no member joins unless setJoiningMembers is called.
        joiningMembers[0] = -1;
        joiningMembers[1] = -1;
        joiningMembers[2] = -1;
    }

    public void addCondition(int id, int value) {
        // Takes the first row whose id is 0. When the table is full the pair is silently dropped.
        index = 0;
        while (index < conditions.length) {
            if (conditions[index][0] == 0) {
                conditions[index][0] = (short) id;
                conditions[index][1] = (short) value;
                return;
            }
            ++index;
        }
    }

    public void addFlagUpdate(int id, int value) {
        // Same first-free-row rule as addCondition. A full table drops the pair.
        index = 0;
        while (index < flagUpdates.length) {
            if (flagUpdates[index][0] == 0) {
                flagUpdates[index][0] = (short) id;
                flagUpdates[index][1] = (short) value;
                return;
            }
            ++index;
        }
    }

    public boolean flagsMatch(final GameState gameState) {
        // A missing or empty table counts as no match, so applyTileUpdates does nothing for
        // scripts without flag updates.
        if (flagUpdates == null || flagUpdates.length == 0) {
            return false;
        }
        index = 0;
        while (index < flagUpdates.length) {
            // Rows with id 0 are skipped, and the first mismatch ends the scan. For example, rows
            // {5,1},{0,0} match only while flags[5] is 1.
            if (flagUpdates[index][0] != 0 && gameState.flags[flagUpdates[index][0]] != flagUpdates[index][1]) {
                return false;
            }
            ++index;
        }
        return true;
    }

    public void addMessage(final String text, final int style) {
        // A null entry is free. The style goes to the same position in messageStyles so the two
        // stay paired.
        index = 0;
        while (index < messages.length) {
            if (messages[index] == null) {
                messages[index] = text;
                messageStyles[index] = (byte) style;
                return;
            }
            ++index;
        }
    }

    public void addAction(final int code, final int value) {
        index = 0;
        while (index < actionCodes.length) {
            // A slot counts as free when its value is zero. State 5 likewise skips zero-valued
            // actions.
            if (actionValues[index] == 0) {
                actionCodes[index] = (short) code;
                actionValues[index] = (short) value;
                return;
            }
            ++index;
        }
    }

    public void setTarget(final int sceneId, final int x, final int y) {
        // All three are narrowed to byte. State 6 only loads the scene if it is greater than 0.
        scene = (byte) sceneId;
        startX = (byte) x;
        startY = (byte) y;
    }

    public void addTileUpdate(final int tile, final int x, final int y, final int object, final int attribute) {
        // Writes at tileUpdateCount with no free-slot search, so callers must keep the number of
        // calls within tileUpdates.length.
        tileUpdates[tileUpdateCount][0] = (byte) tile;
        tileUpdates[tileUpdateCount][1] = (byte) x;
        tileUpdates[tileUpdateCount][2] = (byte) y;
        tileUpdates[tileUpdateCount][3] = (byte) object;
        tileUpdates[tileUpdateCount][4] = (byte) attribute;
        ++tileUpdateCount;
    }

    public void setLinkedId(final int linkedId) {
        this.linkedId = linkedId;
    }

    public void setJoiningMembers(final int first, final int second, final int third) {
        // Values are narrowed to byte. Entries below 3 are ignored when execute adds members.
        joiningMembers[0] = (byte) first;
        joiningMembers[1] = (byte) second;
        joiningMembers[2] = (byte) third;
    }

    public boolean checkConditions(final GameState gameState) {
        // No condition table means the script is unconditional.
        if (conditions == null) {
            return true;
        }
        index = 0;
        while (index < conditions.length) {
            if (conditions[index][0] != 0) {
                // 0xxx requires a flag to equal the value. 1xxx requires an inventory count of at
                // least the value. 3xxx requires the count to be below it. Other thousands pass.
                // For example, {1005,2} needs inventory[5][0] >= 2, while {3005,2} needs it to be
                // 1 or less.
                switch (conditions[index][0] / 1000) {
                    case 0: {
                        if (gameState.flags[conditions[index][0]] != conditions[index][1]) {
                            return false;
                        }
                        break;
                    }
                    case 1: {
                        if (gameState.inventory[conditions[index][0] - 1000][0] < conditions[index][1]) {
                            return false;
                        }
                        break;
                    }
                    case 3: {
                        if (gameState.inventory[conditions[index][0] - 3000][0] >= conditions[index][1]) {
                            return false;
                        }
                        break;
                    }
                }
            }
            ++index;
        }
        return true;
    }

    // Advances the script one step per call; state selects the current phase.
    public void execute(final GameState gameState, final Graphics graphics) {
        switch (state) {
            case 0: {
                // Marks the script as running, rewinds the message cursor and stores 8888 in
                // lastKey, the same value state 6 stores on a reset.
                gameState.scriptRunning = true;
                messageIndex = 0;
                state = 1;
                gameState.lastKey = 8888;
                break;
            }
            case 1: {
                // Null entries are skipped. Each non-null message is shown and the cursor
                // advanced, then the method returns in state 2. State 2 waits for messageActive to
                // clear and returns here to resume at the next message.
                while (messageIndex < messages.length) {
                    state = 2;
                    if (messages[messageIndex] != null) {
                        gameState.showMessage(messages[messageIndex], messageStyles[messageIndex]);
                        ++messageIndex;
                        return;
                    }
                    ++messageIndex;
                }
                if (rewardGiven == 0) {
                    // Appends one entry per action with a positive value and a code from 1000 to
                    // 1059. For example, code 1007 with value 3 appends itemNames[7][0] followed
                    // by "X3 ".
                    String reward = "\u5f97\u5230";
                    index = 0;
                    while (index < actionValues.length) {
                        if (actionValues[index] > 0 && actionCodes[index] - 1000 >= 0 && actionCodes[index] - 1000 < 60) {
                            reward = reward + gameState.itemNames[actionCodes[index] - 1000][0] + 'X' + actionValues[index] + ' ';
                        }
                        ++index;
                    }
                    // The line is shown only if something was appended beyond the two-character
                    // prefix. Otherwise the script moves on without a reward message.
                    if (reward.length() > 2) {
                        state = 2;
                        gameState.showMessage(reward, -1);
                        rewardGiven = 1;
                        return;
                    }
                }
                // Joins are bracketed by beginPartyUpdate and endPartyUpdate, and only entries of
                // 3 or more are added.
                if (joiningMembers[0] >= 3 || joiningMembers[1] >= 3 || joiningMembers[2] >= 3) {
                    gameState.beginPartyUpdate();
                    index = 0;
                    while (index < 3) {
                        if (joiningMembers[index] >= 3) {
                            gameState.joinParty(joiningMembers[index]);
                        }
                        ++index;
                    }
                    gameState.endPartyUpdate();
                }
                // The script waits in state 3 until gameState.mode is no longer 3, then commits
                // its changes in state 5.
                state = 3;
                break;
            }
            case 2: {
                if (!gameState.messageActive) {
                    state = 1;
                }
                break;
            }
            case 3: {
                if (gameState.mode != 3) {
                    state = 5;
                }
                break;
            }
            case 4: {
                // Restores a full-screen clip. Every menu choice leads to state 6, but only choice
                // 12 also sets resultCode to 65 so state 6 resets the game.
                graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                switch (menuChoice) {
                    case 10: {
                        state = 6;
                        return;
                    }
                    case 11: {
                        state = 6;
                        return;
                    }
                    case 12: {
                        state = 6;
                        resultCode = 65;
                        return;
                    }
                    default: {
                        state = 6;
                        return;
                    }
                }
            }
            case 5: {
                index = 0;
                // Commits flag updates first, narrowing each value to byte. Rows with id 0 are
                // skipped.
                while (index < flagUpdates.length) {
                    if (flagUpdates[index][0] != 0) {
                        gameState.flags[flagUpdates[index][0]] = (byte) flagUpdates[index][1];
                    }
                    ++index;
                }
                index = 0;
                while (index < actionCodes.length) {
                    if (actionValues[index] != 0) {
                        switch (actionCodes[index] / 1000) {
                            case 1: {
                                // Code 1069 is not an inventory item. Its value selects a party
                                // command instead.
                                if (actionCodes[index] - 1000 == 69) {
                                    switch (actionValues[index]) {
                                        case 1:
                                        case 2: {
                                            // For member 1 or 2, column 0 is set to 1. The member
                                            // is then stepped up to one below column 1 of member
                                            // 0. Each step increments column 1 and adds columns 10
                                            // to 15 onto columns 4 to 9. For example, if member 0
                                            // has 8 and the member has 5, then steps is 2 and the
                                            // member ends at 7. A member already at or above that
                                            // mark gets no steps.
                                            gameState.partyStats[actionValues[index]][0] = 1;
                                            steps = gameState.partyStats[0][1] - gameState.partyStats[actionValues[index]][1] - 1;
                                            counter = 0;
                                            while (counter < steps) {
                                                gameState.partyStats[actionValues[index]][1]++;
                                                column = 4;
                                                while (column < 10) {
                                                    gameState.partyStats[actionValues[index]][column] += gameState.partyStats[actionValues[index]][column + 6];
                                                    ++column;
                                                }
                                                ++counter;
                                            }
                                            // memberExp is only set when column 1 is at least 2,
                                            // because expTable is indexed by column 1 minus 2.
                                            if (gameState.partyStats[actionValues[index]][1] - 2 >= 0) {
                                                gameState.memberExp[actionValues[index]] = gameState.expTable[gameState.partyStats[actionValues[index]][1] - 2];
                                            }
                                            gameState.partyStats[actionValues[index]][2] = gameState.partyStats[actionValues[index]][4];
                                            gameState.partyStats[actionValues[index]][3] = gameState.partyStats[actionValues[index]][5];
                                            break;
                                        }
                                        case 3: {
                                            // Value 3 clears column 0 of member 1.
                                            gameState.partyStats[1][0] = 0;
                                            break;
                                        }
                                        case 10:
                                        case 11:
                                        case 12: {
                                            // Values 10 to 12 are stored for state 4 to act on,
                                            // and any earlier result code is cleared.
                                            menuChoice = (byte) actionValues[index];
                                            resultCode = 0;
                                            break;
                                        }
                                        case 88: {
                                            // Value 88 copies columns 4 and 5 into columns 2 and 3
                                            // for all three members.
                                            counter = 0;
                                            while (counter < 3) {
                                                gameState.partyStats[counter][2] = gameState.partyStats[counter][4];
                                                gameState.partyStats[counter][3] = gameState.partyStats[counter][5];
                                                ++counter;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Any other 1xxx code adds its value to that item's count, so a
                                // negative value removes items.
                                gameState.inventory[actionCodes[index] - 1000][0] += actionValues[index];
                                break;
                            }
                            case 2: {
                                // 2000 to 2002 set team slots, 2010 sets areaType, and 2011 sets
                                // countdown to ten times the value, for example 5 becomes 50.
                                switch (actionCodes[index] - 2000) {
                                    case 0:
                                    case 1:
                                    case 2: {
                                        gameState.teamSlots[actionCodes[index] - 2000] = (byte) actionValues[index];
                                        break;
                                    }
                                    case 10: {
                                        gameState.areaType = (byte) actionValues[index];
                                        break;
                                    }
                                    case 11: {
                                        gameState.countdown = (short) (actionValues[index] * 10);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    ++index;
                }
                index = 0;
                while (index < tileUpdateCount) {
                    // Each row writes its tile, object and attribute into the three map layers at
                    // (x, y), the same way applyTileUpdates does.
                    gameState.mapTiles[tileUpdates[index][1]][tileUpdates[index][2]] = tileUpdates[index][0];
                    gameState.mapObjects[tileUpdates[index][1]][tileUpdates[index][2]] = tileUpdates[index][3];
                    gameState.mapAttributes[tileUpdates[index][1]][tileUpdates[index][2]] = tileUpdates[index][4];
                    ++index;
                }
                state = 4;
                break;
            }
            case 6: {
                // The player position is set before loadMap so the new scene opens at startX and
                // startY.
                if (scene > 0) {
                    gameState.playerX = startX;
                    gameState.playerY = startY;
                    gameState.loadMap(scene);
                }
                // This script is marked finished before chaining. The linked script then becomes
                // currentScript and runs its first step at once.
                state = 0;
                gameState.scriptRunning = false;
                if (linkedId >= 0) {
                    index = 0;
                    while (index < gameState.scriptCount) {
                        if (gameState.scripts[index].slotId == linkedId) {
                            gameState.currentScript = (byte) index;
                            gameState.scripts[index].execute(gameState, graphics);
                            break;
                        }
                        ++index;
                    }
                }
                // A result code above 64 resets the game and returns to mode 1 at step 0 with
                // lastKey set to 8888.
                if (resultCode > 64) {
                    gameState.resetGame();
                    gameState.mode = 1;
                    gameState.modeStep = 0;
                    gameState.lastKey = 8888;
                    return;
                }
                break;
            }
        }
    }

    public void applyTileUpdates(final GameState gameState) {
        // Map edits are replayed only while every flag this script writes already holds its target
        // value.
        if (!flagsMatch(gameState)) {
            return;
        }
        index = 0;
        while (index < tileUpdateCount) {
            gameState.mapTiles[tileUpdates[index][1]][tileUpdates[index][2]] = tileUpdates[index][0];
            gameState.mapObjects[tileUpdates[index][1]][tileUpdates[index][2]] = tileUpdates[index][3];
            gameState.mapAttributes[tileUpdates[index][1]][tileUpdates[index][2]] = tileUpdates[index][4];
            ++index;
        }
    }
}
