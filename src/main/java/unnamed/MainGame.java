/*
 * Runs a phone game as a state machine driven by `updateGame`, which runs once per tick. While a
 * queue of loading steps is pending, each tick runs queued steps for about 100 ms and
 * `paintScreen` draws a progress bar. Once the queue is empty, the current state handles input or
 * game logic and yields a next state. That next state is resolved through redirect states, and the
 * old state's exit work runs. `setState` then queues the loading steps for the new screen.
 * `onStateChanged` sets up menus, softkeys and music only after that queue has drained. Settings
 * and score tables are stored in a versioned layout written by `saveData` and read back in state
 * 1, and any exception turns the canvas into a full-screen error text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainGame extends BaseCanvas implements Runnable, PlayerListener {
    /**
     * Language code from the application property, read in state 1 only when the game offers no
     * language menu; it stays empty when the property is absent.
     */
    private static String language = "";
    /**
     * Default names for the score tables; `resetScores` gives slot j the name at j % length, so
     * with ten names and ten slots each slot gets its own name.
     */
    private static String[] playerNames = {"Alma", "Boris", "Carmen", "Dario", "Ezra", "Frida", "Gus", "Hana",
            "Ivo", "Juno"};
    /**
     * Current state number, shared statically; `updateGame` dispatches on it and `paintScreen`
     * chooses what to draw from it.
     */
    private static int state;
    /**
     * Default score values, descending within each row; `resetScores` copies only rows 0 and 1,
     * one per score table.
     */
    private static int[][] defaultScores = {{60000, 55000, 50000, 45000, 40000, 35000, 30000, 25000, 20000, 15000},
            {120000, 110000, 100000, 90000, 80000, 70000, 60000, 50000, 40000, 30000},
            {180000, 160000, 150000, 130000, 120000, 100000, 90000, 70000, 60000, 40000},
            {240000, 220000, 200000, 180000, 160000, 140000, 120000, 100000, 80000, 60000},
            {300000, 270000, 260000, 220000, 200000, 170000, 150000, 120000, 100000, 70000},
            {360000, 330000, 300000, 270000, 240000, 210000, 180000, 150000, 120000, 90000},
            {420000, 390000, 360000, 330000, 300000, 270000, 240000, 210000, 180000, 150000}};
    /**
     * Toggled by the code #2222 in `handleCommand`.
     */
    private static boolean cheatEnabled;
    /**
     * Copy of `state` taken by `paintScreen` each time it paints while idle.
     */
    public static int lastState;

    /**
     * One-based score table index: commands 101 to 107 set it to the command minus 100, and menu 9
     * reads table `selectedRow - 1`, so command 102 shows table 1.
     */
    protected int selectedRow;
    /**
     * Loading screen last requested through `setState`; -1 after construction or `resetGame`, so
     * the next `setState` call never matches it and always queues work.
     */
    private int currentScreen;
    /**
     * Position of the next loading step to run in `pendingActions`.
     */
    private int queueIndex;
    /**
     * Two score tables of ten entries each, kept in descending order so that index 9 is always the
     * lowest score.
     */
    private int[][] scores = new int[2][10];
    private String[][] scoreNames = new String[2][10];
    /**
     * Queue of loading step codes; null means idle, which lets keys through and lets state logic
     * and normal painting run.
     */
    private short[] pendingActions;
    /**
     * State that was current before the last transition, passed to `onStateChanged`.
     */
    private int prevState;
    /**
     * While true, `saveData` and `saveProgress` write data; the code #4444 clears it after
     * deleting every record store, so nothing is written afterwards.
     */
    private boolean hasSaveData;
    /**
     * When non-null, `paintScreen` draws only these wrapped lines and `updateGame` does nothing,
     * which freezes the game on the error text.
     */
    private char[][] errorLines;
    private String playerName;
    /**
     * Set by `requestReset` and consumed on the next idle tick: a running game goes to the pause
     * state 12, and any other state restarts pending music 0 or 1.
     */
    private boolean resetRequested;
    /**
     * Chooses between the two progress layouts in `saveProgress`; state 1 stores once with it
     * false and once with it true.
     */
    private boolean useAltFormat;
    /**
     * Set by every screen change in `setState`; entering state 3 plays menu music once and clears
     * it, so returning to state 3 without a new screen does not restart the music.
     */
    public boolean transitioning;

    static {
        // The game starts in state 1, whose update does all one-time initialisation.
        state = 1;
        cheatEnabled = false;
        lastState = 1;
    }

    /**
     * Builds the menu of a menu state.
     */
    public final void buildMenu(int menuState) {
        // Each case starts a menu with a title, two softkey labels and a back state, adds items
        // carrying the command that selecting them yields, and ends it. The low 16 bits of a
        // command are the next state; the high 16 bits carry a value that the exit handlers in
        // `updateGame` read through `getSelectedValue`.
        switch (menuState) {
            case 2:
                // Sound prompt: item 112 turns sound on and 111 turns it off; the current setting
                // picks the preselected item.
                beginMenu(texts[19], labels[14], null, 28, 1, 1, true);
                addItem(labels[8], null, 112);
                addItem(labels[9], null, 111);
                endMenu(!this.soundEnabled ? 111 : 112);
                return;
            case 3:
                beginMenu(texts[27], labels[14], null, 8, 1, 1, true);
                // With a saved game, Continue resumes the game's own state and New Game goes
                // through confirmation 26; without one, New Game goes straight to command 78.
                if (hasSavedGame()) {
                    addItem(texts[15], null, getSavedGameState());
                    addItem(texts[16], null, 26);
                } else {
                    addItem(texts[16], null, 78);
                }
                addItem(texts[73], null, 75);
                addItem(texts[18], null, 4);
                addItem(labels[17], null, 6);
                addItem(labels[12], null, 8);
                endMenu(0);
                return;
            case 4:
                beginMenu(texts[18], labels[14], labels[11], 3, 1, 1, true);
                // 65540 is (1 << 16) | 4: the low half keeps the menu in state 4, and state 4's
                // exit handler toggles sound when the selected value is 1.
                addItem(this.soundEnabled ? labels[19] : labels[20], null, 65540);
                // 131185 is (2 << 16) | 113, which opens the reset-scores confirmation.
                addItem(labels[23], null, 131185);
                if (hasLanguageChoice()) {
                    addItem(texts[26], null, 5);
                }
                endMenu(-1);
                return;
            case 5:
                addLanguageItems(4, labels[11]);
                return;
            case 6:
                // `optionsBackState` is set by `onStateChanged` to 3 from the main menu or to 12
                // from the pause menu, so Back returns where the help menu was opened from.
                beginMenu(labels[17], labels[14], labels[11], this.optionsBackState, 1, 1, true);
                addItem(texts[0], null, 70);
                addItem(texts[8], null, 71);
                addItem(texts[2], null, 72);
                addItem(texts[4], null, 73);
                addItem(texts[73], null, 77);
                // The about screen is offered only when help was opened from the main menu.
                if (this.optionsBackState == 3) {
                    addItem(texts[13], null, 7);
                }
                endMenu(0);
                return;
            case 7: {
                beginMenu(texts[13], null, labels[11], 6, 2, 8, true);
                // Name, version and vendor from the application descriptor are passed as the
                // values filled into the about text.
                String[] appInfo = new String[3];
                appInfo[0] = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Name");
                appInfo[1] = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version");
                appInfo[2] = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Vendor");
                addItem(texts[14], appInfo, 6);
                endMenu(0);
                return;
            }
            case 8:
                beginMenu(labels[12], labels[8], labels[9], 3, 2, 1, false);
                addItem(texts[30], null, 20);
                endMenu(0);
                return;
            case 9:
                beginMenu(texts[25], null, labels[11], 100, 2, 8, true);
                // Builds ten rows such as "3. " followed by the name and the formatted score;
                // `formatRow` lays the three parts out across the screen width.
                for (int i = 0; i < 10; i++) {
                    String rank = new StringBuffer().append("").append(i + 1).append(". ").toString();
                    String username = scoreNames[selectedRow - 1][i];
                    StringBuffer sb = new StringBuffer().append(" ");
                    sb.append(BaseCanvas.formatTime(scores[selectedRow - 1][i]));
                    String row = BaseCanvas.formatRow(this, menuFont, rank, username, sb.toString(), screenWidth);
                    addItem(row, null, 3);
                }
                endMenu(0);
                return;
            case 12:
                beginMenu(labels[5], labels[14], labels[11], getSavedGameState(), 1, 5, true);
                addItem(labels[1], null, getSavedGameState());
                // The hint item appears only in the game whose state is 13, and only while hints
                // remain, showing the count left.
                if (getSavedGameState() == 13) {
                    if (hintsLeft > 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(labels[22]).append(" ").append(hintsLeft);
                        addItem(sb.toString(), null, 84);
                    }
                }
                // 65548 is (1 << 16) | 12, so the pause menu stays in state 12 and its exit
                // handler flips sound.
                addItem(this.soundEnabled ? labels[19] : labels[20], null, 65548);
                addItem(labels[17], null, 6);
                // Quit goes to confirmation 69, whose Yes item returns to the main menu after
                // resetting the clock and level progress.
                addItem(labels[3], null, 69);
                endMenu(0);
                return;
            case 17: {
                // If the current item's state is 0, the entry for the following item is shown
                // instead, and `currentItem` is moved to it.
                int item = currentItem;
                boolean occupied = itemStates[item] != 0;

                if (!occupied) {
                    item++;
                    updateItemSelection();
                    currentItem = item;
                }
                StringBuffer sb = new StringBuffer();
                sb.append(texts[35]).append(" ").append(stage + 1);
                beginMenu(sb.toString(), labels[14], labels[11], 3, 16, 7, true);
                String[] row = getItemDescription(item);
                String title = getItemTitle();
                Image image = itemImages[item];
                // The details slot for the item about to be added is cleared first, and the new
                // item (index `menuSize - 1` after `addMenuItem`) is then marked as having
                // details.
                itemDetails[menuSize] = null;
                addMenuItem(title, row, 89 + item, image);
                itemHasDetails[menuSize - 1] = true;
                if (menuSize > 1) {
                    menuHasDetails = true;
                }
                endMenu(0);
                return;
            }
            case 18:
            case 91: {
                // States 18 and 91 share this result screen; every line carries command 80, which
                // the redirect loop sends to `getResultTarget`.
                beginMenu(getResultTitle(), labels[10], labels[16], 3, 2, 9, true);
                String[] rows = getResultLines();
                addItem(getResultHeadline(), null, 80);
                addItem("", null, 80);
                for (int i = 0; i < rows.length; i++) {
                    addItem(rows[i], null, 80);
                }
                endMenu(0);
                return;
            }
            case 23:
                beginMenu(texts[21], labels[8], labels[9], 3, 2, 1, false);
                addItem(texts[20], null, 24);
                endMenu(0);
                return;
            case 26:
                beginMenu(texts[16], labels[8], labels[9], 3, 2, 1, false);
                addItem(texts[23], null, 79);
                endMenu(0);
                return;
            case 57:
                addLanguageItems(63, null);
                return;
            case 68: {
                // 65614 is (1 << 16) | 78: the low half starts a new game through command 78, and
                // the exit handler of state 68 stores the typed name when the selected value is 1.
                int command = 65614;
                editableItem = 1;

                beginMenu(texts[22], labels[10], labels[13], 3, 4, 1, false);
                // Two empty rows; `editableItem` 1 makes the second one the text entry field whose
                // text is later read from `itemTexts[1]`.
                addItem("", null, command);
                addItem("", null, command);
                endMenu(command);
                return;
            }
            case 69:
                beginMenu(labels[12], labels[8], labels[9], 12, 2, 5, false);
                addItem(labels[4], null, 3);
                endMenu(0);
                return;
            case 70:
                beginMenu(texts[0], null, labels[11], 6, 2, 8, true);
                addItem(texts[1], null, 6);
                endMenu(0);
                return;
            case 71:
                beginMenu(texts[8], null, labels[11], 6, 2, 8, true);
                addItem(texts[10], null, 6);
                endMenu(0);
                return;
            case 72:
                beginMenu(texts[2], null, labels[11], 6, 2, 8, true);
                addItem(texts[3], null, 6);
                endMenu(0);
                return;
            case 73:
                beginMenu(texts[4], null, labels[11], 6, 2, 8, true);
                addItem(texts[5], null, 6);
                endMenu(0);
                return;
            case 74:
                beginMenu(texts[6], null, labels[11], 6, 2, 8, true);
                addItem(texts[7], null, 6);
                endMenu(0);
                return;
            case 75: {
                beginMenu(texts[73], labels[14], labels[11], 3, 1, 8, true);
                // The unlock flags are matched by position to `getAwardIds()`: the first award
                // needs a counter of at least 1, the third a counter of at least 5, and the rest
                // are plain flags. Each item's command packs the award's text index into the high
                // half and 76 into the low half.
                for (int i = 0; i < getAwardIds().length; i++) {
                    int itemId = getAwardIds()[i];
                    boolean[] unlocked = {
                            BaseCanvas.getCounterValue(firstAwardProgress) >= 1,
                            secondAwardUnlocked,
                            BaseCanvas.getCounterValue(thirdAwardProgress) >= 5,
                            fourthAwardUnlocked,
                            fifthAwardUnlocked,
                            sixthAwardUnlocked
                    };
                    addMenuItem(texts[itemId], null, (itemId << 16) | 76, unlocked[i] ? awardCheckImage : null);
                }
                endMenu(0);
                return;
            }
            case 76: {
                // The high half of the award command is the award's text index; its position in
                // `getAwardIds()` picks the matching description text from the fixed list.
                int awardTextIndex = getSelectedValue();
                int descriptionTextIndex = -1;

                for (int i = 0; i < getAwardIds().length; i++) {
                    if (getAwardIds()[i] == awardTextIndex) {
                        descriptionTextIndex = new int[]{59, 61, 63, 65, 67, 69}[i];
                        break;
                    }
                }

                beginMenu(texts[awardTextIndex], null, labels[11], 75, 2, 8, true);
                addItem(texts[descriptionTextIndex], null, 75);
                endMenu(0);
                return;
            }
            case 77:
                beginMenu(texts[73], null, labels[11], 6, 2, 8, true);
                addItem(texts[72], null, 6);
                endMenu(0);
                return;
            case 92:
                // On the final level the level-complete screen offers no right softkey.
                if (!isFinalLevel()) {
                    beginMenu(texts[31], labels[10], labels[11], 3, 2, 10, true);
                } else {
                    beginMenu(texts[31], labels[10], null, 3, 2, 10, true);
                }
                addItem(getLevelCompleteText(), null, 93);
                endMenu(0);
                return;
            case 94:
                beginMenu(texts[31], labels[10], labels[11], 3, 2, 10, true);
                addItem(getLevelFailedText(), null, 93);
                endMenu(0);
                return;
            case 95: {
                // The bonus screen shows one detailed item whose command 99 leads to
                // `getResultTarget`.
                beginMenu(getBonusTitle(), labels[14], labels[11], 3, 16, 7, true);
                String[] rows = getBonusLines();
                addMenuItem(getBonusText(), rows, 99, bonusImage);
                endMenu(0);
                return;
            }
            case 96:
            case 97: {
                // Same layout as states 18 and 91, but with command 98.
                beginMenu(getResultTitle(), labels[10], labels[16], 3, 2, 9, true);
                String[] rows = getResultLines();
                addItem(getResultHeadline(), null, 98);
                addItem("", null, 98);
                for (int i = 0; i < rows.length; i++) {
                    addItem(rows[i], null, 98);
                }
                endMenu(0);
                return;
            }
            case 100:
                beginMenu(texts[25], labels[14], labels[11], 0, 1, 8, true);
                // Offers exactly two score tables, with commands 101 and 102, matching the two
                // rows of `scores`.
                for (int i = 0; i < 2; i++) {
                    addItem(texts[35] + " " + (i + 1), null, 101 + i);
                }
                endMenu(0);
                return;
            case 109:
                // Storage error notice reached through 108; its only item continues to 62, the
                // language or main menu path.
                beginMenu(null, labels[10], null, 3, 2, 1, true);
                addItem(texts[29], null, 62);
                endMenu(0);
                return;
            case 113:
                // Confirmation for resetting scores; command 114 restores default scores, clears
                // the saved game and resets awards.
                beginMenu(labels[23], labels[8], labels[9], 3, 2, 1, false);
                addItem(texts[24], null, 114);
                endMenu(0);
                return;
            default:
                return;
        }
    }

    /**
     * Builds a language selection menu.
     */
    private void addLanguageItems(int nextState, String rightLabel) {
        // Each language item's command is (index << 16) | nextState, so the third language with
        // next state 4 yields 131076. Back yields 255 in the high half, which the exit handler for
        // states 5 and 57 treats as no choice.
        String[] items = languageNames;
        beginMenu(texts[26], labels[14], rightLabel, (255 << 16) | nextState, 1, 1, true);
        for (int i = 0; i < items.length; i++)
            addItem(items[i], null, (i << 16) | nextState);
        endMenu(-1);
    }

    /**
     * Switches the loading screen and queues the loading steps it needs.
     */
    public final void setState(int newScreen) {
        // The old screen is captured first because `resetGame` sets `currentScreen` to -1.
        int oldScreen = this.currentScreen;
        if (newScreen != this.currentScreen) {
            // Leaving any screen except 1 drops cached assets and the queue. Leaving screen 1
            // keeps its unfinished steps, so `queueActions` appends the new steps after them.
            if (this.currentScreen != 1) {
                resetGame();
            }

            transitioning = true;
            // Music is stopped on every screen change; state 3's entry and the game states restart
            // it through `onStateChanged`.
            stopMusic();
            switch (newScreen) {
                case 1: {
                    // Startup loading: texts, the three sounds, and the award and arrow images.
                    queueActions(new short[]{1, 27, 31, 7});
                    break;
                }
                case 2: {
                    queueActions(new short[]{2, 4, 5, 6, 8, 9});
                    break;
                }
                case 3: {
                    queueActions(new short[]{2});
                    break;
                }
                case 4: {
                    queueActions(new short[]{2});
                    break;
                }
                case 5: {
                    queueActions(new short[]{2, 8, 9, 5});
                    break;
                }
                case 6: {
                    // Screens 6, 7 and 8 load the games for states 13, 14 and 15: mode data, panel
                    // and HUD layout, then the game-specific images and board setup.
                    queueActions(new short[]{10, 13, 35, 18, 16, 17, 15});
                    break;
                }
                case 7: {
                    queueActions(new short[]{12, 13, 35, 20, 21, 22});
                    break;
                }
                case 8: {
                    queueActions(new short[]{11, 13, 35, 23, 24, 25, 26});
                    break;
                }
                case 9: {
                    queueActions(new short[]{28, 33});
                    break;
                }
                case 11: {
                    queueActions(new short[]{30, 2});
                    break;
                }
                case 12: {
                    queueActions(new short[]{2, 3, 33});
                    break;
                }
                case 13: {
                    queueActions(new short[]{2, 4, 5, 8, 9, 34});
                    break;
                }
                case 14: {
                    queueActions(new short[]{2, 4, 5, 8, 9, 32, 34});
                    break;
                }
                case 15:
                case 16: {
                    queueActions(new short[]{2, 4, 5, 8, 9, 14});
                    break;
                }
                case 17: {
                    queueActions(new short[]{2, 4, 5, 8, 9, 36});
                    break;
                }
            }

            // Leaving a game screen appends step 14, which stores settings and progress. Leaving
            // screen 15 does so only when no saved game exists.
            switch (oldScreen) {
                case 6:
                case 7:
                case 8: {
                    queueActions(new short[]{14});
                    break;
                }
                case 15: {
                    if (!hasSavedGame()) {
                        queueActions(new short[]{14});
                    }
                    break;
                }
            }

            this.currentScreen = newScreen;
        }
    }

    /**
     * Sets up a state once it is entered and loaded: menu, softkeys, splash time, music.
     */
    private void onStateChanged(int previous, int state) {
        // Entering the main menu fixes the back target of the help menu and plays menu music once
        // per screen change.
        if (state == 3) {
            optionsBackState = 3;
            if (this.transitioning) {
                playMusic(0, false);
                this.transitioning = false;
            }
        }

        // Menu states get the loading background and have their menu built here, after loading has
        // finished, so the menu can use freshly loaded texts and images.
        switch (state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
            case 18:
            case 23:
            case 26:
            case 53:
            case 57:
            case 68:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 91:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 100:
            case 109:
            case 111:
            case 112:
            case 113: {
                this.loadingBackground = true;
                buildMenu(state);
                break;
            }
            case 12:
            case 69: {
                // The pause menu and quit confirmation send help back to state 12.
                optionsBackState = 12;
                buildMenu(state);
                break;
            }
            case 13:
            case 14:
            case 15: {
                // The first game offers the left softkey only while moves remain and no overlay is shown.
                if (state == 13 && (!this.hasMoves || this.overlayVisible) || state == 14 || state == 15) {
                    this.leftSoftkeyText = null;
                    this.leftSoftkeyIcon = null;
                } else {
                    this.leftSoftkeyText = labels[21];
                    this.leftSoftkeyIcon = leftActionIcon;
                }
                // The right softkey label and icon are set in all three game states; the left one
                // depends on the condition above.
                rightSoftkeyText = labels[15];
                rightSoftkeyIcon = rightActionIcon;
                softkeysChanged = true;
                updateSoftkeys();
                // Keys pressed before the game became active are cleared so they do not act in the
                // game.
                clearKeys();
                break;
            }
            case 55:
                this.loadingBackground = false;
                // The first splash stays for at least 1000 ms; state 55 moves on once
                // `splashEndTime` has passed.
                splashEndTime = System.currentTimeMillis() + 1000;
                break;
            case 65:
                this.loadingBackground = true;
                // The second splash can last up to 10000 ms but can be skipped with a key in state
                // 65.
                splashEndTime = System.currentTimeMillis() + 10000;
                break;
        }

        // Music changes only on a real state change and only with sound on; game states return
        // right after starting the looping in-game track.
        if (state != previous && this.soundEnabled) {
            switch (state) {
                case 12:
                case 69: {
                    stopMusic();
                    break;
                }
                case 13:
                case 14:
                case 15: {
                    playMusic(1, true);
                    return;
                }
                case 92: {
                    // Menu music plays on the level screen only when the level was failed.
                    if (isLevelFailed()) {
                        playMusic(0, true);
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Writes persisted settings and score slots into the output stream.
     */
    public final boolean saveData(DataOutputStream out) {
        try {
            if (this.hasSaveData) {
                // Layout version 20, which state 1 checks before reading. The order below must
                // match that reader field by field: sound flag, option flag, player name, language
                // code, then twenty pairs of score and name.
                out.writeInt(20);
                out.writeBoolean(this.soundEnabled);
                out.writeBoolean(this.optionFlag);
                out.writeUTF(getPlayerName());
                // Language index 255 means no language has been chosen, and an empty code is
                // written for it.
                out.writeUTF(languageIndex != 255 ? getLanguageCode() : "");
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < scores[i].length; j++) {
                        out.writeInt(scores[i][j]);
                        out.writeUTF(scoreNames[i][j]);
                    }
                }
            }
            // Returns whether data was written, so a caller can tell that saving is disabled.
            return this.hasSaveData;
        } catch (IOException e) {
            // `rethrowUnchecked` throws the original `IOException` unchanged; writing it after
            // `throw` lets the compiler see that the method ends here.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Writes the progress in the layout that useAltFormat selects.
     */
    public final boolean saveProgress(DataOutputStream out) {
        // Trial builds write no progress but still report `hasSaveData`.
        if (!BaseCanvas.isTrial() && this.hasSaveData) {
            if (this.useAltFormat) {
                writeFullProgress(out);
            } else {
                writeBasicProgress(out);
            }
        }
        return this.hasSaveData;
    }

    /**
     * Enqueues additional loading steps, keeping the ones not yet run.
     */
    private void queueActions(short[] actions) {
        // Unfinished steps stay ahead of the new ones. For example, with 4 queued and `queueIndex`
        // 1, the new queue holds the 3 remaining steps followed by the new actions.
        if (this.pendingActions != null) {
            int leftover = this.pendingActions.length - queueIndex;
            short[] oldQueue = this.pendingActions;
            this.pendingActions = new short[leftover + actions.length];
            System.arraycopy(oldQueue, queueIndex, this.pendingActions, 0, leftover);
            System.arraycopy(actions, 0, this.pendingActions, leftover, actions.length);
        } else {
            this.pendingActions = actions;
        }
        // Progress restarts from 0 over the combined length, and the index restarts because the
        // leftover steps now begin at position 0.
        setLoadProgress(0, this.pendingActions.length);
        queueIndex = 0;
    }

    /**
     * Clears cached game assets and game engine buffers.
     */
    public final void resetGame() {
        // Drops every cached image, font and level buffer so that the next screen loads into free
        // memory; `System.gc()` at the end asks the VM to reclaim them.
        splashImage = null;
        if (itemImages != null) {
            for (int i = 0; i < itemImages.length; i++)
                itemImages[i] = null;
        }
        checkImage = null;
        arrowLeftImage = null;
        arrowRightImage = null;
        rightActionIcon = null;
        boardImage = null;
        tileImage = null;
        leftActionIcon = null;
        cursorImage = null;
        highlightImage = null;
        frameImage = null;
        if (pieceImages != null) {
            for (int i = 0; i < pieceImages.length; i++)
                pieceImages[i] = null;
        }
        backgroundImage = null;
        hudImage = null;
        // Restores the same animation delay that loading step 13 sets.
        animationDelay = 2000;
        hudFont = null;
        releaseLevel();
        pieceColumns = null;
        pieceRows = null;
        pieceData = null;
        checkFont = null;
        BaseCanvas.releaseSharedCache();
        bonusImage = null;
        BaseCanvas.releaseSharedSprites();
        resultImage = null;
        timerImage = null;
        BaseCanvas.sharedImage = null;
        scoreImage = null;
        texts = null;
        // Forces the next `setState` to be treated as a screen change and discards queued loading,
        // leaving the canvas idle.
        this.currentScreen = -1;
        pendingActions = null;
        queueIndex = 0;
        System.gc();
    }

    /**
     * Restores score tables to default values.
     */
    public final void resetScores() {
        // Copies only the first two rows of `defaultScores`, one per table, with names cycling
        // through `playerNames`.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 10; j++) {
                this.scores[i][j] = defaultScores[i][j];
                this.scoreNames[i][j] = playerNames[j % playerNames.length];
            }
        }
    }

    /**
     * Saves the settings and restarts the level progress.
     */
    public final void restartGame() {
        // Settings are saved first. The clock is reset only in the first game (state 13).
        storeSettings(-1);
        if (state == 13)
            BaseCanvas.resetClock();

        // Progress is stored after the level progress has been reset, so the saved game reflects
        // the restart.
        resetLevelProgress();
        storeProgress(-1);
    }

    /**
     * Returns the persisted player name.
     */
    private String getPlayerName() {
        // Created lazily as an empty string so that `saveData` never writes a null name.
        if (this.playerName == null)
            this.playerName = "";
        return this.playerName;
    }

    /**
     * Key repeats are ignored; input is handled only through `canProcessKey` in `updateGame`.
     */
    public final void keyRepeated(int code) {
    }

    /**
     * Fills the score tables with their defaults.
     */
    public MainGame(boolean reserved0, boolean reserved1, boolean reserved2) {
        // The boolean arguments are not read; every constructor chain ends here and fills both
        // score tables with defaults.
        this.resetScores();
    }

    /**
     * Delegates to the base constructor and clears the selected score table.
     */
    public MainGame(boolean reserved0, boolean reserved1) {
        // Delegates with fixed false arguments, so the caller's value is not used.
        this(false, false, false);
        this.selectedRow = 0;
    }

    /**
     * Delegates to the two-argument constructor and clears the loading state.
     */
    public MainGame(boolean reserved0) {
        // -1 makes the first `setState` call a screen change.
        this(false, false);
        this.currentScreen = -1;
        this.queueIndex = 0;
    }

    /**
     * Creates the game with saving enabled.
     */
    public MainGame() {
        // The public entry point; saving starts enabled, and the previous state starts at the
        // initial state 1.
        this(false);
        this.prevState = 1;
        this.hasSaveData = true;
        this.resetRequested = false;
    }

    public final void requestReset() {
        // Forces the pause menu state to repaint the game underneath on the next paint.
        this.fullRepaint = true;
        this.resetRequested = true;
    }

    public final boolean canProcessKey(int key) {
        // Refuses every key while loading steps are queued, so input during loading has no effect.
        return super.canProcessKey(key) && isIdle();
    }

    public final boolean isIdle() {
        // The queue is set back to null only once all its steps have run, or by `resetGame`.
        return this.pendingActions == null;
    }

    /**
     * Runs the debug codes.
     */
    public final void handleCommand(String command) {
        // Wins the current game, but only while idle. In the game for state 14 this marks every
        // piece as solved by setting the solved count to the number of pieces and every piece
        // state to 1.
        if (command.equals("#3738") && isIdle()) {
            switch (state) {
                case 13:
                    winFirstGame();
                    break;
                case 14:
                    this.solvedCount = this.pieceData.length;

                    for (int i = 0; i < this.pieceStates.length; i++)
                        this.pieceStates[i] = 1;

                    break;
                case 15:
                    winThirdGame();
                    break;
            }
        }

        // Resets the clock and sets a short time left in the timed games 13 and 14.
        if (command.equals("#3739")) {
            switch (state) {
                case 13:
                case 14:
                    BaseCanvas.resetClock();
                    BaseCanvas.setTimeLeft(5000);
                    break;
            }
        }

        // Same as #3739 but with a much larger time left.
        if (command.equals("#7172")) {
            switch (state) {
                case 13:
                case 14:
                    BaseCanvas.resetClock();
                    BaseCanvas.setTimeLeft(300000);
                    break;
            }
        }

        if (command.equals("#6364"))
            BaseCanvas.applyUnlockCheat();

        if (command.equals("#3000"))
            storeSettings(-1);

        // Deletes every record store, ignoring each failure, disables further saving so nothing is
        // written back, and exits.
        if (command.equals("#4444")) {
            String[] stores = RecordStore.listRecordStores();
            if (stores != null) {
                for (int i = 0; i < stores.length; i++) {
                    try {
                        RecordStore.deleteRecordStore(stores[i]);
                    } catch (Exception ignored) {
                    }
                }
            }
            this.hasSaveData = false;
            exitGame();
        }

        if (command.equals("#7898") && (state == 13 || state == 14)) {
            this.debugOverlay = !this.debugOverlay;
        }

        // Rebuilds the board in the first game and recomputes whether any move remains.
        if (command.equals("#9719") && state == 13) {
            clearBoard();
            refillBoard();
            this.hasMoves = findMoves();
            this.boardChanged = true;
        }

        // Restores the starting hint count and clears the hints used.
        if (command.equals("#4687") && state == 13) {
            this.hintsLeft = getStartingHints();
            this.hintsUsed = 0;
        }

        if (command.equals("#4686") && state == 13) {
            shuffleBoard();
            findMoves();
        }

        if (command.equals("#1111")) {
            this.optionFlag = !this.optionFlag;
        }

        if (command.equals("#2222")) {
            cheatEnabled = !cheatEnabled;
        }

        if (command.equals("#7879") && state == 15)
            advanceThirdGame();

        // Jumps the third game to stage 23.
        if (command.equals("#7778") && state == 15)
            this.thirdGameStage = 23;
    }

    public final void paintScreen(Graphics g) {
        // After an error, only the wrapped exception text is drawn. A failure while drawing it
        // exits the game, since no other screen can be shown.
        if (this.errorLines != null) {
            try {
                g.setColor(16777188);
                g.fillRect(0, 0, screenWidth, screenHeight);
                BaseCanvas.drawLines(g, mainFont, this.errorLines, 0, this.errorLines.length, 0, 0, 20);
            } catch (Exception e) {
                e.printStackTrace();
                exitGame();
            }
        } else {
            try {
                // Normal painting happens only while idle; otherwise the loading bar is drawn.
                if (isIdle()) {
                    lastState = state;

                    switch (state) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 17:
                        case 18:
                        case 23:
                        case 24:
                        case 26:
                        case 52:
                        case 53:
                        case 57:
                        case 68:
                        case 70:
                        case 71:
                        case 72:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                        case 77:
                        case 91:
                        case 92:
                        case 94:
                        case 95:
                        case 96:
                        case 97:
                        case 100:
                        case 109:
                        case 113:
                            paintMenu(g);
                            break;
                        case 55:
                        case 56:
                        case 65:
                            g.setColor(this.splashColor);
                            g.fillRect(0, 0, screenWidth, screenHeight);

                            Image image = splashImage;
                            if (image != null) {
                                // Centres the splash image; anchor 20 is `Graphics.TOP |
                                // Graphics.LEFT`, so the shift by 1 halves the free space.
                                g.drawImage(image, screenWidth - image.getWidth() >> 1,
                                        screenHeight - image.getHeight() >> 1, 20);
                            }
                            // State 55 shows the image alone; states 56 and 65 add the wrapped
                            // `labels[24]` text at the bottom.
                            if (state != 55) {
                                String text = labels[24];
                                String[] lines = wrapText(menuFont, text, null, screenWidth);
                                // The text block sits 2 px above the bottom edge, and its black
                                // backing box is as wide as the widest line plus 1 px on each
                                // side.
                                int y = screenHeight - menuFont.lineHeight * lines.length - 2;
                                int maxWidth = 0;
                                for (int i = 0; i < lines.length; i++) {
                                    int w = menuFont.stringWidth(lines[i], lines[i].length());
                                    if (w > maxWidth) {
                                        maxWidth = w;
                                    }
                                }
                                g.setColor(0);
                                g.fillRect((screenWidth - maxWidth >> 1) - 1, y, maxWidth + 2,
                                        menuFont.lineHeight * lines.length);
                                for (int i = 0; i < lines.length; i++) {
                                    menuFont.drawString(g, lines[i], screenWidth >> 1, y, 17);
                                    y += menuFont.lineHeight;
                                }
                            }
                            break;
                        case 12:
                        case 69:
                            // After a reset request or an input timeout, the game screen is
                            // repainted under the menu once, for the game that the saved state
                            // names.
                            if (fullRepaint) {
                                clearKeys();
                                softkeysChanged = true;
                                updateSoftkeys();
                                switch (getSavedGameState()) {
                                    case 13:
                                        paintFirstGame(g);
                                        break;
                                    case 14:
                                        paintSecondGame(g);
                                        break;
                                    case 15:
                                        paintThirdGame(g);
                                        break;
                                }
                            }
                            paintMenu(g);
                            break;
                        case 13:
                            paintFirstGame(g);
                            if (this.overlayVisible)
                                paintOverlay(g);
                            break;
                        case 14:
                            paintSecondGame(g);
                            if (this.overlayVisible)
                                paintOverlay(g);
                            break;
                        case 15:
                            paintThirdGame(g);
                            if (this.overlayVisible)
                                paintOverlay(g);
                            break;
                    }
                } else {
                    // The bar sits 15 px above the bottom edge. The first `fillRect` uses whatever
                    // colour is current, which is the background colour when the background is
                    // painted.
                    int y = screenHeight - 5 - 10;
                    if (this.loadingBackground) {
                        g.setColor(4161173);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    g.fillRect(0, y - 2, screenWidth - 1, 8);
                    g.setColor(8354165);
                    g.drawRect(0, y - 2, screenWidth - 1, 8);
                    g.setColor(13434880);
                    // Width grows with progress: for a 240 px screen with 3 of 6 steps done, it is
                    // 2 + 234 * 3 / 6 = 119 px.
                    g.fillRect(2, y, 2 + ((screenWidth - 6) * this.loadProgress) / this.loadTotal, 5);
                    // The loading text is hidden while a language still has to be chosen, when the
                    // text language may not be set yet.
                    if (!hasLanguageChoice() || languageIndex != 255) {
                        if (menuFont != null && this.loadingBackground) {
                            menuFont.drawString(g, labels[0], screenWidth / 2, y - 4, 1 | 32);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any painting exception becomes the error screen on the next paint instead of
                // propagating.
                this.errorLines = BaseCanvas.wrapChars(menuFont, e.toString().toCharArray(), screenWidth, null);
            }
        }
    }

    public final void updateGame(int delta) {
        if (this.errorLines == null) {
            try {
                if (isIdle()) {
                    // The delay drops by 100 each idle tick, the same step passed to the game
                    // updates, and the pending track starts once it reaches 0.
                    if (musicDelay > 0) {
                        musicDelay -= 100;
                        if (musicDelay <= 0 && pendingMusic != -1) {
                            playMusic(pendingMusic, false);
                        }
                    }

                    int next = 0;

                    // The labelled block lets a reset request in a game state jump straight to
                    // state 12 without running that state's update.
                    selection:
                    {
                        if (this.resetRequested) {
                            this.resetRequested = false;

                            switch (state) {
                                case 13:
                                case 14:
                                case 15:
                                    next = 12;
                                    break selection;
                                default:
                                    // Outside the games, a reset restarts the pending track only
                                    // when it is 0 or 1.
                                    if (pendingMusic != 0 && pendingMusic != 1) {
                                        break;
                                    }
                                    playMusic(pendingMusic, false);
                                    break;
                            }
                        }
                        switch (state) {
                            case 1: {
                                // One-time startup: game data, fifteen completion flags, the level
                                // limit, languages, stored settings and progress, fonts and sound
                                // slots, after which the splash sequence begins.
                                initGameState();
                                completedFlags = new boolean[15];
                                maxLevel = 28;
                                clearSavedGame();
                                resumeIndex = 0;
                                resetAwards();
                                // `/langs` holds name and code pairs, so 6 entries give 3
                                // languages: names at even indexes and codes at odd ones. Without
                                // the file, a single empty entry stands for both.
                                String[] langs = BaseCanvas.readTextResource("/langs", "");
                                if (langs != null) {
                                    languageNames = new String[langs.length / 2];
                                    languageCodes = new String[langs.length / 2];
                                    for (int i = 0; i < languageNames.length; i++) {
                                        languageNames[i] = langs[i << 1];
                                        languageCodes[i] = langs[(i << 1) + 1];
                                    }
                                } else {
                                    languageNames = languageCodes = new String[] { "" };
                                }
                                if (!hasLanguageChoice()) {
                                    language = ((MIDlet) GameMidlet.instance).getAppProperty("UNITYLANGUAGE");
                                    if (language != null) {
                                        language = language.trim();
                                    } else {
                                        language = "";
                                    }
                                }
                                // Sound stays off unless stored settings turn it on.
                                setSoundEnabled(false);
                                byte[] data = BaseCanvas.readRecord("b");
                                if (data != null) {
                                    ByteArrayInputStream in = new ByteArrayInputStream(data);
                                    DataInputStream dis = new DataInputStream(in);

                                    try {
                                        int version = dis.readInt();
                                        // Records with any other version are skipped, so the
                                        // defaults set above remain.
                                        if (version == 20) {
                                            setSoundEnabled(dis.readBoolean());
                                            this.optionFlag = dis.readBoolean();
                                            this.playerName = dis.readUTF();
                                            String pref = dis.readUTF();

                                            // The stored code is matched against the loaded codes;
                                            // if none matches, no language is set.
                                            for (int i = 0; i < languageCodes.length; i++) {
                                                if (languageCodes[i].equals(pref)) {
                                                    setLanguage(i);
                                                    break;
                                                }
                                            }

                                            for (int i = 0; i < 2; i++) {
                                                for (int j = 0; j < this.scores[i].length; j++) {
                                                    this.scores[i][j] = dis.readInt();
                                                    this.scoreNames[i][j] = dis.readUTF();
                                                }
                                            }
                                        }
                                    } catch (IOException e) {
                                        // A short or corrupt record restores the default scores
                                        // and turns sound off; fields read before the failure are
                                        // kept.
                                        resetScores();
                                        setSoundEnabled(false);
                                    } catch (RuntimeException e) {
                                        resetScores();
                                        setSoundEnabled(false);
                                    } finally {
                                        try {
                                            dis.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                // Progress record "a" is read only in full builds; any read
                                // failure clears the saved game, the resume index and the awards.
                                this.settingsLoaded = true;
                                byte[] saveData = BaseCanvas.readRecord("a");
                                if (saveData != null) {
                                    ByteArrayInputStream in = new ByteArrayInputStream(saveData);
                                    DataInputStream dis = new DataInputStream(in);

                                    try {
                                        if (!BaseCanvas.isTrial()) {
                                            readProgress(dis);
                                        }
                                    } catch (IOException e) {
                                        clearSavedGame();
                                        this.resumeIndex = 0;
                                        resetAwards();
                                    } catch (RuntimeException e) {
                                        clearSavedGame();
                                        this.resumeIndex = 0;
                                        resetAwards();
                                    } finally {
                                        try {
                                            dis.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                this.progressLoaded = true;
                                // Writes settings and both progress layouts straight back. The
                                // first, with `useAltFormat` false, records whether storage works
                                // in `storageError`, which 108 later uses to show the notice 109.
                                storeSettings(-1);
                                this.useAltFormat = false;
                                this.storageError = !storeProgress(-1);
                                this.useAltFormat = true;
                                storeProgress(-1);
                                boolean noLanguage = languageIndex == 255;
                                if (hasLanguageChoice()) {
                                    // A language must still be picked when the game offers a
                                    // choice and none was stored.
                                    this.languagePending = noLanguage;
                                }
                                loadTexts();
                                menuFont = BitmapFont.create(1);
                                mainFont = BitmapFont.create(0);
                                setFonts(mainFont, menuFont);
                                setDefaultFont(mainFont);
                                // One entry per sound slot; -1 marks no sound playing and none
                                // queued.
                                int slots = BaseCanvas.soundSlotCount;
                                currentPlayer = null;
                                soundPaths = new String[slots];
                                soundTypes = new String[slots];
                                soundData = new byte[slots][];
                                soundPositions = new int[slots];
                                playingSound = -1;
                                nextSound = -1;
                                // Each debug code is passed to `applyCommand` at startup.
                                applyCommand("#6364");
                                applyCommand("#3738");
                                applyCommand("#3739");
                                applyCommand("#7172");
                                applyCommand("#3000");
                                applyCommand("#4444");
                                applyCommand("#7898");
                                applyCommand("#9719");
                                applyCommand("#4686");
                                applyCommand("#4687");
                                applyCommand("#1111");
                                applyCommand("#2222");
                                applyCommand("#7879");
                                applyCommand("#7778");
                                // Queues startup loading; 60 redirects to the first splash, state
                                // 55.
                                setState(1);
                                next = 60;
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 12:
                            case 17:
                            case 18:
                            case 23:
                            case 26:
                            case 53:
                            case 57:
                            case 68:
                            case 69:
                            case 70:
                            case 71:
                            case 72:
                            case 73:
                            case 74:
                            case 75:
                            case 76:
                            case 77:
                            case 91:
                            case 92:
                            case 94:
                            case 95:
                            case 96:
                            case 97:
                            case 100:
                            case 109:
                            case 113: {
                                // When number keys may select, key 14 always selects, and key 5
                                // selects unless menu flag 4 is set.
                                boolean selectByNumberKey = false;
                                if (this.numberKeysSelect) {
                                    if (!canProcessKey(14) && (!canProcessKey(5) || (menuFlags & 4) != 0)) {
                                        selectByNumberKey = false;
                                    } else {
                                        selectByNumberKey = true;
                                    }
                                }
                                if (canProcessKey(21) || selectByNumberKey) {
                                    // Selection acts only when the menu has flag bits 1 to 4 or,
                                    // for flag 16, a non-zero command on the item, and only while
                                    // a left softkey label is shown.
                                    if (((menuFlags & 7) != 0
                                            || ((menuFlags & 16) != 0 && itemCommands[selectedIndex] != 0))
                                            && leftSoftkeyText != null) {
                                        activateItem(selectedIndex);
                                    }
                                }
                                // The right softkey action (-1) is blocked in text entry menus,
                                // where key 22 deletes characters instead.
                                if ((menuFlags & 12) == 0 && canProcessKey(22) && rightSoftkeyText != null) {
                                    activateItem(-1);
                                }
                                // Menus without flag 16 move with keys 16/8 and 15/2; menus with
                                // it move with 18/6 and 17/4.
                                if ((canProcessKey(16) || canProcessKey(8)) && (menuFlags & 16) == 0) {
                                    moveSelection(1);
                                }
                                if ((canProcessKey(15) || canProcessKey(2)) && (menuFlags & 16) == 0) {
                                    moveSelection(-1);
                                }
                                if ((canProcessKey(18) || canProcessKey(6)) && (menuFlags & 16) != 0) {
                                    moveSelection(1);
                                }
                                if ((canProcessKey(17) || canProcessKey(4)) && (menuFlags & 16) != 0) {
                                    moveSelection(-1);
                                }
                                // Text entry mode: key 10 switches case, and key 22 deletes the
                                // last character or, on empty input, cancels.
                                if ((menuFlags & 12) != 0) {
                                    boolean inputChanged = false;
                                    if (canProcessKey(10)) {
                                        upperCase = !upperCase;
                                    }
                                    if (canProcessKey(22)) {
                                        if (getInputLength() > 0) {
                                            inputFull = false;
                                            deleteLastChar();
                                        } else {
                                            activateItem(-1);
                                        }
                                        inputChanged = true;
                                        lastKeyIndex = -1;
                                    }
                                    // Multi-tap text entry: repeated presses of a key cycle through its characters.
                                    for (int i = 0; i < inputKeys.length; i++) {
                                        if (canProcessKey(inputKeys[i])) {
                                            if (keyCharacters[i].length() > 0) {
                                                if (i == lastKeyIndex) {
                                                    if (!inputFull) {
                                                        // A repeated press cycles to the key's next
                                                        // character. With characters "abc", a second press
                                                        // replaces 'a' with 'b', and a fourth press wraps
                                                        // back to 'a'.
                                                        charIndex = (charIndex + 1) % keyCharacters[i].length();
                                                        deleteLastChar();
                                                        appendChar(keyCharacters[i].charAt(charIndex));
                                                    }
                                                } else {
                                                    charIndex = 0;
                                                    // A new key appends only while fewer than 8
                                                    // characters are entered.
                                                    if (getInputLength() < 8) {
                                                        appendChar(keyCharacters[i].charAt(charIndex));
                                                    }
                                                }
                                                // A key with a single character never cycles, so
                                                // pressing it again appends another copy.
                                                if (keyCharacters[i].length() <= 1) {
                                                    lastKeyIndex = -1;
                                                } else {
                                                    lastKeyIndex = i;
                                                }
                                            }
                                            inputChanged = true;
                                        }
                                    }
                                    if (inputChanged) {
                                        refreshInput();
                                        restartCursorBlink();
                                        // Cycling stays open for 1000 ms after the last change.
                                        keyTimeout = currentTime() + 1000;
                                    }
                                    // After the timeout, the next press starts a new character.
                                    // Once 8 characters stand, `inputFull` also stops cycling the
                                    // last one.
                                    if (currentTime() > keyTimeout) {
                                        lastKeyIndex = -1;
                                        charIndex = 0;
                                        if (getInputLength() >= 8) {
                                            inputFull = true;
                                        }
                                        fullRepaint = true;
                                    }
                                }
                                // When the auto-select time passes, one tick sets `autoSelect` and
                                // the next tick activates the menu with -2.
                                if (autoSelect) {
                                    activateItem(-2);
                                    autoSelect = false;
                                }
                                if (autoSelectTime > -1 && autoSelectTime < currentTime()) {
                                    autoSelect = true;
                                    autoSelectTime = -1;
                                }
                                if (commandReady) {
                                    // Only the low half of the command is the next state; the high
                                    // half stays available to the exit handlers.
                                    next = takeCommand() & 0xffff;
                                } else {
                                    next = 0;
                                }
                                break;
                            }
                            case 13:
                                // Each game update gets the same 100 step and returns 0 to stay in
                                // its state or the next state.
                                next = updateFirstGame(100);
                                break;
                            case 14:
                                next = updateSecondGame(100);
                                break;
                            case 15:
                                next = updateThirdGame(100);
                                break;
                            case 20:
                                stopMusic();
                                // Exits the game; unlisted states reach this state through the
                                // default case below.
                                exitGame();
                                break;
                            case 24:
                                next = 3;
                                break;
                            case 47:
                                next = 27;
                                break;
                            case 55:
                                if (System.currentTimeMillis() >= splashEndTime) {
                                    next = 108;
                                }
                                break;
                            case 56:
                                next = 64;
                                break;
                            case 59: {
                                // stage 0 or 1 maps to table 0 or 1.
                                int category = stage;
                                String name = getPlayerName();
                                int score = this.finalScore;

                                // A score enters only if it beats the lowest entry strictly; it
                                // replaces slot 9 and bubbles up. For example, 30000 in a table
                                // ending 40000, 20000, 15000 lands at 9 and then swaps past 20000
                                // to sit below 40000.
                                boolean changed = score > this.scores[category][9];
                                if (changed) {
                                    this.scoreNames[category][9] = name;
                                    this.scores[category][9] = score;
                                    boolean sorted;
                                    do {
                                        sorted = true;
                                        for (int i = 0; i < 9; i++) {
                                            if (this.scores[category][i] < this.scores[category][i + 1]) {
                                                int temp = this.scores[category][i];
                                                this.scores[category][i] = this.scores[category][i + 1];
                                                this.scores[category][i + 1] = temp;

                                                String tempName = this.scoreNames[category][i];
                                                this.scoreNames[category][i] = this.scoreNames[category][i + 1];
                                                this.scoreNames[category][i + 1] = tempName;
                                                sorted = false;
                                            }
                                        }
                                    } while (!sorted);
                                }
                                next = 91;
                                break;
                            }
                            case 65:
                                // Waits for the timeout or key 5 or 14; full builds then go to the
                                // main menu, and trial builds start a game directly.
                                if (System.currentTimeMillis() < splashEndTime && !canProcessKey(5)
                                        && !canProcessKey(14)) {
                                    next = 0;
                                    canProcessKey(21);
                                    break;
                                }
                                if (!BaseCanvas.isTrial()) {
                                    next = 3;
                                } else {
                                    next = 78;
                                }
                                break;
                            case 111:
                            case 112:
                                next = 28;
                                // 112 stores sound on and 111 sound off; both continue to 28,
                                // which leads to the splash 65.
                                setSoundEnabled(state == 112);
                                break;
                            default:
                                // Any state without a case here leads to 20, which exits on the
                                // next tick.
                                next = 20;
                                break;
                        }
                    }

                    if (next != 0) {
                        // Follow redirecting states until one maps to itself.
                        int run;
                        // The loop ends only when a state maps to itself, so the chain 28, 61, 64,
                        // 65 settles on 65.
                        do {
                            run = next;
                            switch (run) {
                                case 28:
                                    next = 61;
                                    break;
                                case 60:
                                    next = 55;
                                    break;
                                case 61:
                                    next = 64;
                                    break;
                                case 62:
                                    // Simplifies to `hasLanguageChoice() && languagePending`: 57
                                    // shows the startup language menu, and 63 leads to the main
                                    // menu 2.
                                    next = hasLanguageChoice() && (!hasLanguageChoice() || this.languagePending) ? 57 : 63;
                                    break;
                                case 63:
                                    next = 2;
                                    break;
                                case 64:
                                    next = 65;
                                    break;
                                case 78:
                                    this.resumeIndex = 0;
                                    // Starting a new game resets the resume index, and
                                    // `startNewGame` chooses the state to enter.
                                    next = startNewGame();
                                    break;
                                case 79:
                                    next = 78;
                                    clearSavedGame();
                                    break;
                                case 80:
                                case 81:
                                case 82:
                                case 83:
                                case 85:
                                case 86:
                                case 87:
                                case 89:
                                case 90:
                                case 91:
                                case 93:
                                case 98:
                                case 99:
                                    // Result and continue commands all go wherever
                                    // `getResultTarget` decides.
                                    next = getResultTarget();
                                    break;
                                case 84:
                                    useHint();
                                    next = getSavedGameState();
                                    break;
                                case 88:
                                    next = 4;
                                    break;
                                case 101:
                                case 102:
                                case 103:
                                case 104:
                                case 105:
                                case 106:
                                case 107:
                                    // 101 to 107 pick the one-based score table shown by menu 9.
                                    selectedRow = run - 101 + 1;
                                    next = 9;
                                    break;
                                case 108:
                                    next = !this.storageError ? 62 : 109;
                                    break;
                                case 114:
                                    next = 3;
                                    // Score reset: defaults, no saved game and no awards, then
                                    // back to the main menu.
                                    resetScores();
                                    clearSavedGame();
                                    resetAwards();
                                    break;
                                default:
                                    next = run;
                                    break;
                            }
                        } while (run != next);

                        int current = state;
                        // Softkeys are cleared on a real change, so the new state's setup decides
                        // what is shown.
                        if (current != next) {
                            this.leftSoftkeyText = null;
                            this.leftSoftkeyIcon = null;
                            rightSoftkeyText = null;
                            rightSoftkeyIcon = null;
                        }
                        // Exit handlers of the old state; many depend on the item value read
                        // through `getSelectedValue`.
                        switch (current) {
                            case 2: {
                                if (next != current) {
                                    // In the sound prompt, value 1 turns sound on and any other
                                    // value off, and the choice is stored.
                                    if (getSelectedValue() != 1) {
                                        setSoundEnabled(false);
                                    } else {
                                        setSoundEnabled(true);
                                    }
                                    storeSettings(-1);
                                }
                                break;
                            }
                            case 4: {
                                if (getSelectedValue() == 1) {
                                    if (this.soundEnabled) {
                                        setSoundEnabled(false);
                                        stopMusic();
                                    } else {
                                        setSoundEnabled(true);
                                        playMusic(0, false);
                                    }
                                    storeSettings(-1);
                                }
                                break;
                            }
                            case 5:
                            case 57: {
                                int sel = getSelectedValue();
                                // 255 comes from the Back command built in `addLanguageItems` and
                                // leaves the language unchanged.
                                if (sel != 255) {
                                    setLanguage(sel);
                                    storeSettings(-1);
                                }
                                break;
                            }
                            case 12: {
                                if (getSelectedValue() == 1) {
                                    // Value 1 in the pause menu toggles sound, playing track 2
                                    // when sound turns on.
                                    setSoundEnabled(!this.soundEnabled);
                                    if (this.soundEnabled)
                                        playMusic(2, false);
                                    storeSettings(-1);
                                } else if (next == 17) {
                                    BaseCanvas.resetClock();
                                    resetLevelProgress();
                                } else if (next == 95) {
                                    resetLevelProgress();
                                }
                                break;
                            }
                            case 13: {
                                if (current == next) {
                                    resetGame();
                                }
                                break;
                            }
                            case 68: {
                                if (getSelectedValue() == 1) {
                                    // The typed name comes from the editable second row, and
                                    // settings are stored whichever item was chosen.
                                    this.playerName = this.itemTexts[1];
                                }
                                storeSettings(-1);
                                break;
                            }
                            case 69: {
                                if (next == 3) {
                                    BaseCanvas.resetClock();
                                    resetLevelProgress();
                                }
                                break;
                            }
                            case 92: {
                                // Advancing stops the stage at 1, since the stage indexes the two
                                // score tables and state 59 uses it as a table index.
                                if (!isFinalLevel() && this.nextLevelIndex != -1) {
                                    if (this.stage < 1)
                                        this.stage++;
                                    advanceLevel();
                                    storeLevelReached();
                                }
                                break;
                            }
                        }

                        // Chooses the loading screen for the new state: menus and results use
                        // screen 2, and each game uses its own screen.
                        switch (next) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 23:
                            case 26:
                            case 27:
                            case 29:
                            case 30:
                            case 32:
                            case 33:
                            case 35:
                            case 36:
                            case 37:
                            case 39:
                            case 40:
                            case 42:
                            case 43:
                            case 45:
                            case 46:
                            case 51:
                            case 52:
                            case 53:
                            case 57:
                            case 58:
                            case 70:
                            case 71:
                            case 72:
                            case 73:
                            case 74:
                            case 75:
                            case 76:
                            case 77:
                            case 100:
                            case 109:
                            case 111:
                            case 112:
                            case 113: {
                                setState(2);
                                break;
                            }
                            case 13:
                            case 14:
                            case 15: {
                                // Falls through on purpose: game states also choose the game
                                // screen named by the saved state, after stopping music.
                                stopMusic();
                            }
                            case 12:
                            case 69: {
                                switch (getSavedGameState()) {
                                    case 13:
                                        setState(6);
                                        break;
                                    case 14:
                                        setState(7);
                                        break;
                                    case 15:
                                        setState(8);
                                        break;
                                }
                                break;
                            }
                            case 17: {
                                // Picks screen 13 for a new game or screen 14 when a saved game is
                                // being resumed.
                                if (!this.resumePending) {
                                    setState(13);
                                } else {
                                    setState(14);
                                }
                                break;
                            }
                            case 18:
                            case 91:
                            case 96:
                            case 97: {
                                setState(2);
                                break;
                            }
                            case 55: {
                                setState(9);
                                break;
                            }
                            case 65: {
                                setState(11);
                                break;
                            }
                            case 92: {
                                setState(15);
                                break;
                            }
                            case 94: {
                                setState(16);
                                break;
                            }
                            case 95: {
                                setState(17);
                                break;
                            }
                        }

                        this.prevState = state;
                        // When `setState` queued loading, `onStateChanged` is deferred until the
                        // queue drains in the loading branch below.
                        state = next;
                        if (isIdle())
                            onStateChanged(this.prevState, state);
                    }
                } else {
                    // Runs queued loading steps for at most about 100 ms per call.
                    long start = System.currentTimeMillis();

                    // The queue is cleared only on a tick that starts with every step done, so
                    // finishing takes one more tick after the last step.
                    if (this.queueIndex != this.pendingActions.length) {
                        do {
                            if (this.queueIndex >= this.pendingActions.length) {
                                break;
                            }
                            switch (this.pendingActions[this.queueIndex]) {
                                case 1:
                                    loadTexts();
                                    break;
                                case 2:
                                    loadMenuImages();
                                    break;
                                case 12:
                                    loadGameMode(14);
                                    break;
                                case 11:
                                    loadGameMode(15);
                                    break;
                                case 10:
                                    loadGameMode(13);
                                    break;
                                case 13:
                                    // The panel is five eighths of the screen width: 240 px gives
                                    // 120 + 30 = 150.
                                    this.panelWidth = (screenWidth >> 1) + (screenWidth >> 3);
                                    this.animationDelay = 2000;
                                    this.actionButtonImage = BaseCanvas.loadImage("/actionbt.png");
                                    this.actionButtonFrame = -1;
                                    this.actionButtonTimer = 0;
                                    break;
                                case 14:
                                    storeSettings(-1);
                                    storeProgress(-1);
                                    break;
                                case 15:
                                    setUpBoard();
                                    break;
                                case 16:
                                    loadPieceImages();
                                    break;
                                case 17:
                                    loadEffectImages();
                                    break;
                                case 18:
                                    loadTileImages();
                                    break;
                                case 20:
                                    this.checkFont = new BitmapFont(BaseCanvas.loadImage("/check.png"));
                                    break;
                                case 32:
                                    // Resume step: restores the item count, time left, time limit,
                                    // item states, hints and stage from the saved game, then
                                    // restarts item selection at item 0.
                                    if (this.resumePending) {
                                        initGameState();
                                        int count = readSavedItemCount();
                                        int time = readSavedTime();
                                        int[] states = readSavedItemStates();
                                        int hints = getStartingHints();
                                        readSavedExtras();
                                        int savedStage = readSavedStage();

                                        this.itemCount = count;
                                        this.currentItem = 0;
                                        this.timeLeft = time;
                                        BaseCanvas.setTimeLeft(this.timeLeft);
                                        BaseCanvas.setTimeLimit(this.timeLeft + this.extraTime);
                                        this.itemStates = states;
                                        this.levelStartTime = getClockTime();
                                        this.hintsLeft = hints;
                                        this.hintsUsed = 0;
                                        this.resumePending = false;
                                        this.stage = savedStage;
                                        updateItemSelection();
                                    }
                                    break;
                                case 27: {
                                    // Each sound is loaded once into its own slot: 0 menu, 1
                                    // in-game, 2 collect, matching the tracks chosen in
                                    // `onStateChanged`.
                                    if (!isSoundLoaded(0)) {
                                        loadSound("/menus.mid", "audio/midi", 0);
                                    }
                                    if (!isSoundLoaded(1)) {
                                        loadSound("/ingame.mid", "audio/midi", 1);
                                    }
                                    if (!isSoundLoaded(2)) {
                                        loadSound("/collect.mid", "audio/midi", 2);
                                    }
                                    break;
                                }
                                case 21: {
                                    loadPicture(this.pictureSource, false);
                                    int h = getFooterHeight();
                                    // Centres the picture vertically above the footer. With a 320
                                    // px screen, a 240 px picture and a 20 px footer, the margin
                                    // is (320 - 240 - 20) >> 1 = 30 and the area height is 270.
                                    int my = screenHeight - getPictureHeight() - h >> 1;
                                    setPictureArea(screenHeight - h - my, screenWidth, my);
                                    setViewport(0, 0, BaseCanvas.viewportWidth, BaseCanvas.viewportHeight);
                                    if (this.shuffleNeeded) {
                                        shufflePieces();
                                        this.shuffleNeeded = false;
                                    }
                                    BaseCanvas.releaseTemporaryImages();
                                    break;
                                }
                                case 22: {
                                    // Level file layout: an int that is skipped, the piece size,
                                    // the piece count, then for each piece a column byte, a row
                                    // byte and piece-size data bytes.
                                    DataInputStream dis = BaseCanvas.openResource(this.levelDataPath);

                                    try {
                                        dis.readInt();
                                        int pieceSize = dis.readInt();
                                        int pieceCount = dis.readInt();

                                        this.pieceColumns = new byte[pieceCount];
                                        this.pieceRows = new byte[pieceCount];
                                        this.pieceData = new byte[pieceCount][];

                                        // Existing piece states are kept so that progress already
                                        // set up survives reloading the level.
                                        if (this.pieceStates == null) {
                                            this.pieceStates = new byte[pieceCount];
                                        }
                                        this.pieceMarks = new boolean[pieceCount];

                                        for (int i = 0; i < pieceCount; i++) {
                                            this.pieceColumns[i] = dis.readByte();
                                            this.pieceRows[i] = dis.readByte();
                                            this.pieceData[i] = new byte[pieceSize];
                                            dis.readFully(this.pieceData[i]);
                                        }

                                        setStatusText(new StringBuffer().append("").append(this.solvedCount).append("/")
                                                .append(pieceCount).toString());
                                        setTimeText(BaseCanvas.formatTime(this.timeLimit * 1000));
                                    } finally {
                                        // The stream is closed even if a read fails; the exception
                                        // still reaches the handler that shows the error screen.
                                        dis.close();
                                    }
                                    startSecondGame();
                                    break;
                                }
                                case 33:
                                    if (this.leftSoftkeyImage == null) {
                                        this.leftSoftkeyImage = BaseCanvas.loadImage("/menupossk.png");
                                    }
                                    if (this.backArrowImage == null) {
                                        this.backArrowImage = BaseCanvas.loadImage("/backarrow.png");
                                    }
                                    if (this.rightSoftkeyImage == null) {
                                        this.rightSoftkeyImage = BaseCanvas.loadImage("/menunegsk.png");
                                    }
                                    break;
                                case 34: {
                                    String[] paths = getItemImagePaths();
                                    // Only images whose path is not null are loaded.
                                    for (int i = 0; i < this.itemCount; i++) {
                                        if (paths[i] != null) {
                                            this.itemImages[i] = BaseCanvas.loadImage(paths[i]);
                                        }
                                    }
                                    BaseCanvas.loadImage(null);
                                    this.checkImage = BaseCanvas.loadImage("/check.png");
                                    this.arrowLeftImage = BaseCanvas.loadImage("/arrowleft.png");
                                    this.arrowRightImage = BaseCanvas.loadImage("/arrowright.png");
                                    break;
                                }
                                case 35:
                                    this.hudHeight = getHudHeight();
                                    this.hudWidth = this.panelWidth;
                                    this.hudFont = this.menuFont;
                                    // Margins are one eighth of the width and one thirty-second of
                                    // the height: a 150 px wide HUD gets an 18 px margin and 132
                                    // px inside.
                                    this.hudMarginX = this.hudWidth >> 3;
                                    this.hudMarginY = this.hudHeight >> 5;
                                    this.hudInnerWidth = this.hudWidth - this.hudMarginX;
                                    this.hudInnerHeight = this.hudHeight - this.hudMarginY - getHudBottom();
                                    this.overlayVisible = false;
                                    break;
                                case 36:
                                    this.bonusImage = BaseCanvas.loadImage(getBonusImagePath());
                                    BaseCanvas.loadImage(null);
                                    break;
                                case 31:
                                    this.awardCheckImage = BaseCanvas.loadImage("/awardcheck.png");
                                    this.arrowUpImage = BaseCanvas.loadImage("/arrowup.png");
                                    this.arrowDownImage = BaseCanvas.loadImage("/arrowdown.png");
                                    break;
                                case 30:
                                    this.splashImage = BaseCanvas.loadImage("/splash.png");
                                    this.splashColor = 0;
                                    break;
                                case 28:
                                    this.splashImage = BaseCanvas.loadImage("/iplay.png");
                                    this.splashColor = 16777215;
                                    break;
                                default:
                                    break;
                            }

                            this.queueIndex++;
                            setLoadProgress(this.queueIndex, this.pendingActions.length);
                        } while (System.currentTimeMillis() - start < 100L);
                    } else {
                        this.pendingActions = null;
                    }

                    // Runs the deferred state setup once the queue has drained.
                    if (isIdle())
                        onStateChanged(this.prevState, state);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions in either branch freeze the game on the error screen; this text is
                // wrapped with the main font.
                this.errorLines = BaseCanvas.wrapChars(mainFont, e.toString().toCharArray(), screenWidth, null);
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // `T` is inferred as an unchecked type at the call site, and the generic cast is
        // unchecked, so the original checked exception is thrown without being wrapped or
        // declared.
        throw (T) thrown;
    }
}
