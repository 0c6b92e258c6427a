/*
 * Runs the whole screen flow as one state machine keyed by the integer field state. changeState
 * builds each state's menus, images and softkeys, update and updateState handle input each frame,
 * and render draws whatever the current state holds. Splash screens lead to a title and a main
 * menu. A new game passes through a loading state into play (30), and each finished round goes
 * through results (31) and a chain of message states before the next level or a continue prompt.
 * currentMenu and popup are Balloon objects shared across states, and a non-null popup takes input
 * before currentMenu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is expected: the constructor stores itself in the static instance field, which
 * static helpers such as isRegularLevel and stopAudio read.
 */
public final class GameScreen {
    public static GameScreen instance;

    /**
     * Menu and list boxes are 25 px narrower than the screen and are mostly placed at x 20, so
     * they stop 5 px before the right edge; menuHeight also leaves 30 px free.
     */
    public static final int menuWidth = GameCanvas.screenWidth - 20 - 5;
    public static final int menuHeight = GameCanvas.screenHeight - 30;
    public static final int listWidth = GameCanvas.screenWidth - 20 - 5;
    public static final int listHeight = GameCanvas.screenHeight;
    public static final int screenWidth = GameCanvas.screenWidth;
    public static final int screenHeight = GameCanvas.screenHeight;
    /**
     * Row spacing for the results screen; init sets it to 10.
     */
    public static int lineHeight;
    public static byte[][] iconRectsA = {new byte[]{0, 0, 10, 5}, new byte[]{10, 0, 10, 5}};
    public static byte[][] iconRectsB = {new byte[]{0, 0, 5, 10}, new byte[]{5, 0, 5, 10}};
    /**
     * Shared by all instances: init loads the two images only while this array is still null.
     */
    public static Image[] softkeyImages;
    private String[] softkeyLabels;
    /**
     * pauseMenu exists only around state 50 and is cleared by closePauseMenu. currentMenu is
     * replaced by most states that changeState enters.
     */
    private Balloon pauseMenu;
    private Balloon currentMenu;
    /**
     * Loading progress for state 1, used as a percentage by drawProgressBar; it is reset to 0 on
     * entering state 1 and pinned to 100 when loading ends.
     */
    private int frameCount;
    /**
     * Created lazily in state 1 and kept across levels; play, the results tallies and the score
     * getters all read it.
     */
    public Match battle;
    private Image bgImage;
    /**
     * Kept only when its mode is 3 (see init); every use checks for null, so without it the
     * limiter prompts, status text and saves are skipped.
     */
    private DemoLimiter config;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Saved progress (tickets, currentIndex, high scores, level states), loaded in init and saved
     * by the exit paths in state 9 and stopAudio.
     */
    public LevelData player;
    public boolean hasMoreGames = false;
    public String moreGamesName = null;
    public String moreGamesUrl = null;
    /**
     * A second Balloon drawn over the current view; where a state handles input, a non-null popup
     * receives it and currentMenu is left idle.
     */
    private Balloon popup;
    /**
     * State before the latest changeState; info pages use it to go back, and the loading state
     * uses it to detect a start from the new-game menu (12).
     */
    private int prevState;
    /**
     * Starts at -1 so the first changeState(0) in init is not ignored as a repeat of the current
     * state.
     */
    public int state = -1;
    /**
     * Sub-state of the levels screen (10): 0 browsing, -1 waiting for a purchase answer, -2
     * showing the notice for too few tickets.
     */
    public int subState;
    private Image titleImage;
    /**
     * Idle frame counter for splash states 0 and 100; each moves on once it passes 10, or at any
     * key.
     */
    private long timer;
    /**
     * Loaded only for state 10 and unloaded by releaseState when that state is left.
     */
    private SpriteSheet aniData;
    private AnimationPlayer aniPlayer;

    /**
     * The static reference is set before init so it is already valid while init runs.
     */
    public GameScreen() {
        instance = this;
        init();
    }

    /**
     * Order matters: strings are loaded before the first getString, the saved game is read into
     * player, and the limiter is created and read for the more-games properties before it may be
     * dropped.
     */
    private void init() {
        if (softkeyImages == null) {
            softkeyImages = new Image[2];
            softkeyImages[0] = loadImage("/softkey-a.png");
            softkeyImages[1] = loadImage("/softkey-b.png");
        }
        lineHeight = 10;
        this.softkeyLabels = new String[2];
        this.player = new LevelData();
        StringTable.loadStrings();
        this.player.loadGame();
        this.config = new DemoLimiter(GameCanvas.instance.midlet);
        // loadConfig runs on every limiter, even one dropped on the next line, so the more-games
        // fields come from the application properties whatever the mode.
        loadConfig(this.config);
        if (this.config.mode != 3) {
            this.config = null;
        }
        // Enters the first splash screen; with state at -1 this is never skipped as a repeat.
        changeState(0);
    }

    /**
     * Per-frame input entry point. Info pages (6, 7, 101) return to prevState on
     * Integer.MIN_VALUE, play (30) only reads keys here, and every other state runs updateState
     * and then clears the keys so one press is handled once.
     */
    public final void update() {
        switch (this.state) {
            case 6:
            case 7:
            case 101:
                updateState();
                // updateState does nothing for these states; the Balloon consumes the input
                // itself.
                if (this.currentMenu.handleInput() == Integer.MIN_VALUE) {
                    changeState(this.prevState);
                    return;
                }
                return;
            case 30:
                // Key code 2048 resumes the canvas and opens the pause state (50); keys are
                // cleared so the same press is not read again there.
                if (GameCanvas.isKeyDown(2048)) {
                    GameCanvas.instance.resume();
                    changeState(50);
                    GameCanvas.clearKeys();
                    return;
                }
                // The index-changing keys below work only once GameCanvas.initialized is set.
                if (!GameCanvas.initialized) {
                    return;
                }
                // Keys 4096 and 8192 move currentIndex down or up, clamped to 0..11, and reload
                // through state 1. Example: at index 11, key 8192 keeps 11 and reloads the same
                // level.
                if (GameCanvas.isKeyDown(4096)) {
                    instance.changeState(1);
                    this.player.currentIndex--;
                    if (this.player.currentIndex < 0) {
                        this.player.currentIndex = 0;
                    }
                    GameCanvas.clearKeys();
                    return;
                } else if (!GameCanvas.isKeyDown(8192)) {
                    return;
                } else {
                    instance.changeState(1);
                    this.player.currentIndex++;
                    if (this.player.currentIndex > 11) {
                        this.player.currentIndex = 11;
                    }
                    GameCanvas.clearKeys();
                    return;
                }
            default:
                updateState();
                GameCanvas.clearKeys();
                return;
        }
    }

    /**
     * Advances the current state once per frame. Returns true only in state 30, where the match is
     * updated; update() does not call it for that state. Results from Balloon.handleInput drive
     * the moves: Integer.MIN_VALUE, Integer.MAX_VALUE, a list index, or -2147483647, which is
     * Integer.MIN_VALUE + 1.
     */
    public final boolean updateState() {
        switch (this.state) {
            case 0:
                // A key press, or the counter passing 10, moves from the first splash to the
                // second (100).
                if (GameCanvas.anyKeyDown() || this.timer > 10) {
                    GameCanvas.clearKeys();
                    changeState(100);
                } else {
                    this.timer++;
                }
                return false;
            case 1:
                // The match is created on the first load and reused afterwards; changeState(1)
                // resets its phase for later loads.
                if (this.battle == null) {
                    this.battle = new Match();
                }
                this.frameCount++;
                // Leaves only when the match reports ready and more than 100 frames have passed. A
                // load started from the new-game menu (12) shows narrative 4 until it is seen,
                // then 5; other loads go straight to the level intro (16), or to text screen 15
                // first for indices 5 and 11.
                if (this.battle.step() && this.frameCount > 100) {
                    this.frameCount = 100;
                    if (this.prevState == 12) {
                        if (isNarrativeUnseen(4)) {
                            changeState(13);
                        } else {
                            changeState(14);
                        }
                    } else if (isRegularLevel()) {
                        changeState(16);
                    } else {
                        changeState(15);
                    }
                }
                return false;
            case 2:
            case 5:
            case 6:
            case 7:
            case 101:
            default:
                return false;
            case 3:
                if (GameCanvas.anyKeyDown()) {
                    GameCanvas.clearKeys();
                    changeState(4);
                    return false;
                }
                return false;
            case 4:
                handleMenu();
                return false;
            case 8:
                // In state 8 the popup confirms: Integer.MAX_VALUE resets saved progress and
                // returns to the main menu, Integer.MIN_VALUE only closes the popup.
                if (this.popup != null) {
                    int answer = this.popup.handleInput();
                    if (answer == Integer.MAX_VALUE) {
                        this.popup = null;
                        this.player.resetProgress();
                        changeState(4);
                        return false;
                    } else if (answer == Integer.MIN_VALUE) {
                        this.popup = null;
                        return false;
                    } else {
                        return false;
                    }
                }
                // Without a popup, index 0 (the only entry) opens that confirmation, and
                // Integer.MIN_VALUE returns to the main menu.
                int resetChoice = this.currentMenu.handleInput();
                switch (resetChoice) {
                    case Integer.MIN_VALUE:
                        changeState(4);
                        return false;
                    case 0:
                        this.popup = createTextMenu(getString(46), 4, 8);
                        return false;
                    default:
                        return false;
                }
            case 9:
                // With the limiter message shown, confirming it stops the canvas.
                if (this.popup != null) {
                    if (this.popup.handleInput() == Integer.MAX_VALUE) {
                        GameCanvas.instance.stop();
                        return false;
                    }
                    return false;
                }
                int quitChoice = this.currentMenu.handleInput();
                // Progress is saved before stopping. With a limiter its state is saved too and a
                // message popup is shown, so the stop then waits for that popup to be confirmed.
                if (quitChoice == Integer.MAX_VALUE) {
                    this.player.saveGame();
                    if (this.config != null) {
                        this.config.saveState();
                        this.popup = createTextMenu(getString(34), -1, -1);
                        return false;
                    }
                    GameCanvas.instance.stop();
                    return false;
                } else if (quitChoice == Integer.MIN_VALUE) {
                    changeState(4);
                    return false;
                } else {
                    return false;
                }
            case 10:
                updateSubState();
                return false;
            case 11:
                // The intro narrative closes into askContinue, which chooses between the continue
                // narrative, the new-game menu and game over by the ticket count.
                if (this.currentMenu.handleInput() == -2147483647) {
                    askContinue();
                }
                return false;
            case 12:
                if (this.popup != null) {
                    // Confirming the limiter message restores this menu's softkeys, which
                    // createTextMenu had cleared with -1, -1.
                    if (this.popup.handleInput() == Integer.MAX_VALUE) {
                        setSoftkeys(4, 8);
                        this.popup = null;
                        return false;
                    }
                    return false;
                }
                int newGameChoice = this.currentMenu.handleInput();
                switch (newGameChoice) {
                    case Integer.MIN_VALUE:
                        changeState(4);
                        return false;
                    case 0:
                        // Starting a game is refused while the limiter disallows it. Otherwise one
                        // ticket is spent and play starts at index 0.
                        if (this.config != null && !this.config.isAllowed()) {
                            this.popup = createTextMenu(getString(59), -1, -1);
                            return false;
                        }
                        this.player.currentIndex = 0;
                        this.player.tickets--;
                        changeState(1);
                        return false;
                    // Index 1 opens the levels screen (10).
                    case 1:
                        changeState(10);
                        return false;
                    default:
                        return false;
                }
            case 13:
            case 14:
                // Story screens 13 and 14 lead to the level intro (16) for regular levels, or to
                // text screen 15 for indices 5 and 11.
                if (this.currentMenu.handleInput() == -2147483647) {
                    if (isRegularLevel()) {
                        changeState(16);
                        return false;
                    }
                    changeState(15);
                }
                return false;
            case 15:
                if (this.currentMenu.handleInput() == -2147483647) {
                    changeState(16);
                }
                return false;
            case 16:
                if (this.currentMenu.handleInput() == -2147483647) {
                    // The level intro hands over to play (30).
                    changeState(30);
                }
                return false;
            case 17:
                if (this.currentMenu.handleInput() == -2147483647) {
                    // State 17 shows the continue narrative and then the new-game menu (12).
                    changeState(12);
                }
                return false;
            case 30:
                // While the limiter popup is open, handleConfigPrompt returns true and the match
                // is not advanced this frame.
                if (this.config != null && handleConfigPrompt()) {
                    return false;
                }
                try {
                    // Exceptions from battle.update are caught and ignored, and the time check
                    // below still runs.
                    this.battle.update();
                } catch (Exception e) {
                }
                if (this.battle.isTimeUp()) {
                    // Clearing resultRows makes changeState(31) build fresh tallies for this
                    // round.
                    resetResults();
                    resultPending = false;
                    changeState(31);
                    return true;
                }
                return true;
            case 31:
                updateResult();
                return false;
            case 32:
                // State 32 (rated regular round) waits for Integer.MAX_VALUE before the
                // star-rating narrative (33).
                if (this.currentMenu.handleInput() == Integer.MAX_VALUE) {
                    changeState(33);
                    return false;
                }
                return false;
            case 33:
                if (this.currentMenu.handleInput() == -2147483647) {
                    // A bonus taken in state 32 is announced in state 41 first. Otherwise
                    // resultPending puts the results screen into its advance mode, and
                    // checkLevelUp either enters the ending (42) after index 11 or this state
                    // re-enters 31 with its tallies kept.
                    if (hasNewBonus()) {
                        changeState(41);
                        return false;
                    }
                    resultPending = true;
                    if (!checkLevelUp()) {
                        changeState(31);
                        return false;
                    }
                    return false;
                }
                return false;
            case 34:
                // Unrated regular round: text 50, then narrative 9 (35), then the retry menu (38).
                if (this.currentMenu.handleInput() == Integer.MAX_VALUE) {
                    changeState(35);
                    return false;
                }
                return false;
            case 35:
                if (this.currentMenu.handleInput() == -2147483647) {
                    changeState(38);
                    return false;
                }
                return false;
            case 36:
                if (this.currentMenu.handleInput() == -2147483647) {
                    // Same exit as state 33, for a rated round on index 5 or 11.
                    if (hasNewBonus()) {
                        changeState(41);
                        return false;
                    }
                    resultPending = true;
                    if (!checkLevelUp()) {
                        changeState(31);
                        return false;
                    }
                    return false;
                }
                return false;
            case 37:
                if (this.currentMenu.handleInput() == -2147483647) {
                    resultPending = true;
                    if (!checkLevelUp()) {
                        changeState(31);
                        return false;
                    }
                    return false;
                }
                return false;
            case 38:
                // Retry menu: Integer.MAX_VALUE reloads the same index, since currentIndex is not
                // advanced; Integer.MIN_VALUE goes to askContinue.
                int retryChoice = this.currentMenu.handleInput();
                if (retryChoice == Integer.MIN_VALUE) {
                    askContinue();
                    return false;
                } else if (retryChoice == Integer.MAX_VALUE) {
                    changeState(1);
                    return false;
                } else {
                    return false;
                }
            case 40:
                if (this.currentMenu.handleInput() == -2147483647) {
                    // After game over, tickets are refilled to 15 before returning to state 12.
                    this.player.tickets = 15;
                    changeState(12);
                }
                return false;
            case 41:
                if (this.currentMenu.handleInput() == -2147483647) {
                    resultPending = true;
                    if (!checkLevelUp()) {
                        changeState(31);
                    }
                }
                return false;
            case 42:
                if (this.currentMenu.handleInput() == -2147483647) {
                    // The ending resets the index to 0 before the main menu.
                    this.player.currentIndex = 0;
                    changeState(4);
                }
                return false;
            case 50:
                updatePauseMenu();
                return false;
            case 100:
                // The second splash leads to the title screen (3) the same way.
                if (GameCanvas.anyKeyDown() || this.timer > 10) {
                    GameCanvas.clearKeys();
                    changeState(3);
                } else {
                    this.timer++;
                }
                return false;
        }
    }

    /**
     * Colours are 0xRRGGBB, so 16777215 is white.
     */
    public final void render(Graphics g) {
        // Draws the current state, then the softkey labels and limiter status; splash states 0 and
        // 100 and the title (3) return early and show neither. Clip and font are reset each frame,
        // so values set elsewhere do not carry over.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        // Play (30) skips the tiled background and leaves the screen to battle.paint.
        if (this.state != 30) {
            drawBackground(g);
        }
        switch (this.state) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.bgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 1:
                // Loading text sits just above the centre line and the 80 px bar just below it,
                // with frameCount as the fill percentage.
                drawText(g, getString(10), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                drawProgressBar(g, (screenWidth - 80) >> 1, screenHeight >> 1, 80, 10, this.frameCount);
                this.frameCount++;
                break;
            case 3:
                g.drawImage(this.titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                // The prompt blinks, shown for 2 of every 4 frames.
                if (GameCanvas.frameCount % 4 < 2) {
                    drawText(g, getString(51), screenWidth >> 1, screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM, 16508163);
                }
                return;
            case 4:
                this.currentMenu.render(g);
                if (this.popup != null) {
                    this.popup.render(g);
                    break;
                }
                break;
            case 6:
            case 7:
            case 101:
                this.currentMenu.render(g);
                break;
            case 8:
                this.currentMenu.render(g);
                if (this.popup != null) {
                    this.popup.render(g);
                    break;
                }
                break;
            case 9:
                this.currentMenu.render(g);
                if (this.popup != null) {
                    this.popup.render(g);
                    break;
                }
                break;
            case 10:
                this.currentMenu.render(g);
                if (this.popup != null) {
                    this.popup.render(g);
                }
                // The levels screen shows the ticket count in the top left corner.
                drawScore(g, this.player.tickets);
                break;
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                this.currentMenu.render(g);
                break;
            case 12:
                this.currentMenu.render(g);
                drawScore(g, this.player.tickets);
                if (this.popup != null) {
                    this.popup.render(g);
                    break;
                }
                break;
            case 30:
                this.battle.paint(g);
                // Popups such as the limiter message are drawn over the match.
                if (this.popup != null) {
                    this.popup.render(g);
                    break;
                }
                break;
            case 31:
                drawResults(g);
                if (this.popup != null) {
                    this.popup.render(g);
                    break;
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                // Result message states draw the tallies, then fall through to draw currentMenu
                // over them, as state 40 does without the tallies.
                drawResults(g);
            case 40:
                this.currentMenu.render(g);
                break;
            case 38:
                this.currentMenu.render(g);
                break;
            case 41:
                this.currentMenu.render(g);
                break;
            case 42:
                this.currentMenu.render(g);
                break;
            case 50:
                // The pause state draws only the pause menu and any popup over the background.
                renderPopup(g);
                break;
            case 100:
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.bgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
        }
        drawSoftkey(g);
        if (this.config != null) {
            drawConfigText(g);
        }
    }

    /**
     * Every state change goes through here. A repeat of the current state is ignored, prevState
     * records the old one, releaseState frees what the old state held, and softkeys are cleared
     * before the new case sets its own. state is assigned only at the end, so code inside a case
     * still sees the old state.
     */
    private void changeState(int newState) {
        if (newState == this.state) {
            return;
        }
        this.prevState = this.state;
        releaseState();
        setSoftkeys(-1, -1);
        switch (newState) {
            case 0:
                this.timer = 0L;
                // Splash images are freed again by releaseState when the splash is left.
                this.bgImage = loadImage("/disney.png");
                break;
            case 1:
                this.frameCount = 0;
                if (this.battle != null) {
                    this.battle.phase = 0;
                    break;
                }
                break;
            case 3:
                this.titleImage = loadImage("/title-0.png");
                break;
            case 4:
                // The main menu has five entries, or six with the more-games name inserted at
                // index 4; handleMenu uses getChoiceCount to tell the two layouts apart.
                String[] lines = this.hasMoreGames ? new String[]{getString(38), getString(16), getString(5), getString(2), this.moreGamesName, getString(56)} : new String[]{getString(38), getString(16), getString(5), getString(2), getString(56)};
                this.currentMenu = new Balloon(0, 20, 0, listWidth, listHeight - 5, lines);
                this.currentMenu.renderMessage(getString(47));
                setSoftkeys(4, 23);
                // With a limiter, a message popup is shown when arriving from the title screen.
                if (this.config != null && this.prevState == 3) {
                    this.popup = createTextMenu(getString(52), -1, -1);
                    break;
                }
                break;
            case 6:
                // Info pages 6 and 7 use Balloon type 1 with one text and a title, and set only
                // the right softkey.
                this.currentMenu = new Balloon(1, 20, 15, menuWidth, menuHeight, getString(45));
                this.currentMenu.renderMessage(getString(2));
                setSoftkeys(-1, 8);
                break;
            case 7:
                this.currentMenu = new Balloon(1, 20, 15, menuWidth, menuHeight, getString(39));
                this.currentMenu.renderMessage(getString(5));
                setSoftkeys(-1, 8);
                break;
            case 8:
                this.currentMenu = new Balloon(0, 20, 0, listWidth, listHeight, new String[]{getString(0)});
                this.currentMenu.renderMessage(getString(16));
                setSoftkeys(4, 8);
                break;
            case 9:
                this.currentMenu = createTextMenu(getString(31), 4, 8);
                break;
            case 10:
                this.popup = null;
                // The match is disposed but its reference is kept; state 1 later reuses it after
                // resetting its phase.
                if (this.battle != null) {
                    this.battle.dispose();
                }
                this.subState = 0;
                // Animation data is loaded before the Balloon is built, because the animation
                // player is passed to it along with the player data.
                initAnimation();
                this.currentMenu = new Balloon(3, 0, 0, screenWidth, screenHeight, this.player, this.aniPlayer);
                setSoftkeys(4, 8);
                break;
            case 11:
                // Narrative 0 is shown until Narrative.isSeen reports it seen, and narrative 1
                // after that.
                this.currentMenu = createMessageMenu(isNarrativeUnseen(0) ? Narrative.getNarrative(0) : Narrative.getNarrative(1));
                break;
            case 12:
                this.currentMenu = new Balloon(0, 20, 0, listWidth, listHeight, new String[]{getString(38), getString(1)});
                this.currentMenu.renderMessage(getString(12));
                setSoftkeys(4, 8);
                break;
            case 13:
                this.currentMenu = createMessageMenu(Narrative.getNarrative(4));
                break;
            case 14:
                this.currentMenu = createMessageMenu(Narrative.getNarrative(5));
                break;
            case 15:
                this.currentMenu = createMessageMenu(getString(6));
                break;
            case 16:
                this.currentMenu = createMessageMenu(buildStatsText());
                break;
            case 30:
                this.popup = null;
                // Entering play resumes the limiter and the match and releases Balloon images; the
                // match resume pairs with the pause in releaseState when play is left.
                resumeConfig();
                this.battle.resume();
                Balloon.releaseImages();
                setSoftkeys(-1, 40);
                break;
            case 31:
                // Tallies are built only on the first entry after resetResults; later entries from
                // the message states keep them and only set softkeys 61 and 23.
                if (this.resultRows == null) {
                    this.resultRows = new Tally[6];
                    // Row 0 counts up to the round score and row 1 to the hit percentage.
                    this.resultRows[0] = new Tally(this, 0, getRoundScore());
                    this.resultRows[1] = new Tally(this, 0, getAccuracy());
                    boolean isUnrated = isUnrated();
                    if (!isUnrated || !isRegularLevel()) {
                        // Arguments evaluate left to right, so the row starts at the score before
                        // addRoundToTotal() adds this round's score.
                        this.resultRows[3] = new Tally(this, getTotalScore(), addRoundToTotal());
                    }
                    // isUnrated() is true only for a zero rating, so tickets are paid only for
                    // rated rounds. A round score of 4500 adds 4500 / 1000 = 4.
                    if (!isUnrated) {
                        this.resultRows[4] = new Tally(this, this.player.tickets, this.player.tickets + (getRoundScore() / 1000));
                        this.resultRows[5] = new Tally(this, 0, getRoundScore() / 1000);
                        this.player.tickets += getRoundScore() / 1000;
                    }
                    // getTotalScore() already includes any round score added above. A higher
                    // score replaces highScores[1], and its row counts up from the old one.
                    if (getTotalScore() > getBestTotal()) {
                        this.resultRows[2] = new Tally(this, getBestTotal(), getTotalScore());
                        this.player.highScores[1] = getTotalScore();
                    } else {
                        this.resultRows[2] = new Tally(this, getBestTotal(), getBestTotal());
                    }
                    setSoftkeys(61, -1);
                    break;
                } else {
                    setSoftkeys(61, 23);
                    break;
                }
            case 32:
                // takeNextBonus may return null; hasNewBonus checks that later to decide on the
                // congratulation state (41).
                this.newBonusName = this.player.takeNextBonus();
                this.currentMenu = createTextMenu(getString(54), 4, -1);
                break;
            case 33:
                String result = null;
                // Ratings 1 to 3 choose narratives 6 to 8; any other rating shows a fixed fallback
                // text.
                int rating = this.player.getStarRating(getRoundScore());
                if (rating == 1) {
                    result = Narrative.getNarrative(6);
                } else if (rating == 2) {
                    result = Narrative.getNarrative(7);
                } else if (rating == 3) {
                    result = Narrative.getNarrative(8);
                } else {
                    result = "Erro.";
                }
                this.currentMenu = createMessageMenu(result);
                break;
            case 34:
                this.currentMenu = createTextMenu(getString(50), 4, -1);
                break;
            case 35:
                this.currentMenu = createMessageMenu(Narrative.getNarrative(9));
                break;
            case 36:
                this.newBonusName = this.player.takeNextBonus();
                // For levels 5 and 11 the message depends on the bonus: string 30 when one was
                // taken, 42 when none.
                this.currentMenu = createMessageMenu(this.newBonusName == null ? getString(42) : getString(30));
                break;
            case 37:
                this.currentMenu = createMessageMenu(getString(53));
                break;
            case 38:
                // A 110 by 70 px box, centred across the screen: on a 176 px wide screen x is (176
                // - 110) >> 1 = 33.
                this.currentMenu = new Balloon(2, (screenWidth - 110) >> 1, 40, 110, 70, getString(9));
                setSoftkeys(4, 8);
                break;
            case 40:
                this.currentMenu = createMessageMenu(Narrative.getNarrative(3));
                break;
            case 41:
                // The bonus name is appended to string 33 with no separator.
                String congrats = getString(33) + this.newBonusName;
                this.currentMenu = createMessageMenu(congrats);
                break;
            case 42:
                this.currentMenu = createMessageMenu(Narrative.getNarrative(10));
                break;
            case 50:
                // openPauseMenu keeps its menu in pauseMenu, which updatePauseMenu and renderPopup
                // use instead of currentMenu.
                openPauseMenu();
                break;
            case 100:
                this.timer = 0L;
                this.bgImage = loadImage("/enorbus.png");
                break;
            case 101:
                // The page text is string 36, the URL, a space, then string 19, under the
                // more-games name as title.
                String msg = getString(36) + this.moreGamesUrl + " " + getString(19);
                this.currentMenu = new Balloon(1, 20, 15, menuWidth, menuHeight, msg);
                this.currentMenu.renderMessage(this.moreGamesName);
                setSoftkeys(-1, 8);
                break;
        }
        this.state = newState;
    }

    /**
     * Drops the references held by the state being left so images and animation data can be
     * collected. Leaving play (30) pauses the match instead of disposing it, so the pause menu can
     * resume it.
     */
    private void releaseState() {
        switch (this.state) {
            case 0:
            case 100:
                this.bgImage = null;
                break;
            case 3:
                this.titleImage = null;
                break;
            case 10:
                // aniData is unloaded before its references are cleared.
                this.aniData.unload();
                this.aniPlayer = null;
                this.aniData = null;
                this.currentMenu = null;
                System.gc();
                break;
            case 30:
                this.currentMenu = null;
                if (this.battle != null) {
                    this.battle.pause();
                    break;
                }
                break;
        }
        System.gc();
    }

    /**
     * Font and colour are set on every call because callers draw with several colours; anchor
     * takes the Graphics anchor constants.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Tiles the screen with 20 px squares in two alternating colours, with one extra column and
     * row to cover any remainder. The colour index works out to (i + j) % 2: tile (0,0) uses
     * colour 0, (1,0) and (0,1) colour 1, (1,1) colour 0. A 176 px wide screen gives 176 / 20 + 1
     * = 9 columns.
     */
    public static final void drawBackground(Graphics g) {
        int numCols = (screenWidth / 20) + 1;
        int numRows = (screenHeight / 20) + 1;
        int[] colors = {300513, 311265};
        int idx = 0;
        for (int i = 0; i < numCols; i++) {
            for (int j = 0; j < numRows; j++) {
                if (j % 2 == 0) {
                    idx = i % 2 == 0 ? 0 : 1;
                } else if (i % 2 == 0) {
                    idx = 1;
                } else {
                    idx = 0;
                }
                g.setColor(colors[idx]);
                g.fillRect(i * 20, j * 20, 20, 20);
            }
        }
    }

    /**
     * A framed box: a fill 2 px larger is drawn behind the main fill, then an inner and an outer
     * outline. drawRect covers width + 1 pixels, so the outer outline reaches one pixel past the
     * main fill.
     */
    public static final void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(5902341);
        g.fillRect(x, y, width + 2, height + 2);
        g.setColor(15838473);
        g.fillRect(x, y, width, height);
        g.setColor(16172334);
        g.drawRect(x + 1, y + 1, width - 1, height - 1);
        g.setColor(10832901);
        g.drawRect(x, y, width, height);
    }

    /**
     * The fill width is (width - 5) * progress / 100 pixels: with width 80, progress 50 fills 37
     * px and progress 100 fills 75 px.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int width, int height, int progress) {
        g.setColor(289731);
        g.fillRect(x, y, width, height);
        g.setColor(214969);
        g.drawRect(x, y, width, height);
        g.setColor(214969);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(11561736);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(14519062);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(16644616);
        g.fillRect(x + 3, y + 3, ((width - 5) * progress) / 100, height - 5);
    }

    /**
     * A filled rectangle with two outlines, the second one pixel smaller on the right and bottom.
     */
    public static final void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(414933);
        g.fillRect(x, y, width, height);
        g.setColor(132920);
        g.drawRect(x, y, width, height);
        g.setColor(398483);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Paths are resolved under /ui, so "/title-0.png" loads "/ui/title-0.png". A file that fails
     * to load logs its path and stack trace and yields null.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage("/ui" + path);
        } catch (IOException e) {
            System.out.println("Load Image erro:" + path);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Labels are drawn in colour 0 in the bottom corners, and a null label is skipped.
     */
    private final void drawSoftkey(Graphics g) {
        // softkeyLabels holds the left and right softkey labels.
        if (this.softkeyLabels[0] != null) {
            drawText(g, this.softkeyLabels[0], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM, 0);
        }
        if (this.softkeyLabels[1] != null) {
            drawText(g, this.softkeyLabels[1], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM, 0);
        }
    }

    /**
     * -1 clears a softkey, and any other value is a string id passed to getString. Example:
     * setSoftkeys(4, 8) sets both sides, setSoftkeys(-1, 40) only the right.
     */
    public final void setSoftkeys(int leftLabel, int rightLabel) {
        if (leftLabel == -1) {
            this.softkeyLabels[0] = null;
        } else {
            this.softkeyLabels[0] = getString(leftLabel);
        }
        if (rightLabel == -1) {
            this.softkeyLabels[1] = null;
        } else {
            this.softkeyLabels[1] = getString(rightLabel);
        }
    }

    /**
     * Main menu input (state 4). A popup such as the limiter message takes input first, and its
     * Integer.MAX_VALUE restores the menu softkeys. Otherwise the choice picks the next state, and
     * Integer.MIN_VALUE leads to state 9 like the last entry.
     */
    private final void handleMenu() {
        if (this.popup != null) {
            if (this.popup.handleInput() == Integer.MAX_VALUE) {
                this.popup = null;
                setSoftkeys(4, 23);
                return;
            }
            return;
        }
        int choice = this.currentMenu.handleInput();
        switch (choice) {
            case Integer.MIN_VALUE:
            case 5:
                changeState(9);
                return;
            case 0:
                // Until the first intro narrative has been seen, tickets are set to 15 here.
                if (isNarrativeUnseen(0)) {
                    this.player.tickets = 15;
                }
                changeState(11);
                return;
            case 1:
                changeState(8);
                return;
            case 2:
                changeState(7);
                return;
            case 3:
                changeState(6);
                return;
            case 4:
                // Index 4 is the more-games entry only in the six-entry layout; with five entries
                // it is the state-9 entry. Example: with hasMoreGames false there are 5 choices,
                // so index 4 goes to 9.
                if (this.currentMenu.getChoiceCount() > 5) {
                    changeState(101);
                    return;
                } else {
                    changeState(9);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Loads /ui/ui.ani and starts a player on sequence 0.
     */
    private void initAnimation() {
        this.aniData = new SpriteSheet("/ui/ui.ani");
        this.aniPlayer = newAniPlayer(0);
    }

    private AnimationPlayer newAniPlayer(int sequenceIndex) {
        return new AnimationPlayer(this.aniData, sequenceIndex);
    }

    /**
     * Scrolls text right to left by 2 px per frame. The offset is 2 * (frameCount mod ((width +
     * textWidth) >> 1)), so with width 100 and 60 px of text the period is 80 frames and x runs
     * from x + 100 down to x - 58 before wrapping. The baseline sits one pixel above the box
     * bottom.
     */
    public static final void drawScrollingText(Graphics g, String content, int x, int y, int width, int height) {
        int textWidth = font.stringWidth(content);
        drawText(g, content, (x + width) - ((GameCanvas.frameCount % ((width + textWidth) >> 1)) << 1), (y + height) - 1, Graphics.LEFT | Graphics.BOTTOM, 16776960);
    }

    /**
     * Levels screen input (state 10), driven by subState.
     */
    private final void updateSubState() {
        if (this.subState == 0) {
            // Once GameCanvas.initialized is set, keys 4096 and 8192 set all eight level states at
            // once through applyPresets.
            if (GameCanvas.initialized) {
                applyPresets();
            }
            int choice = this.currentMenu.handleInput();
            // Integer.MIN_VALUE leaves through askContinue; choosing a level in state 1 opens
            // either a purchase confirmation or the notice, by tickets.
            if (choice != Integer.MIN_VALUE) {
                // Only level state 1 can be bought. The cost is checked against world tickets.
                if (choice >= 0 && this.currentMenu.world.getLevelState(choice) == 1) {
                    if (this.currentMenu.world.tickets >= this.currentMenu.world.bonusCosts[choice]) {
                        this.popup = createTextMenu(getString(24), 4, 8);
                        this.subState = -1;
                        return;
                    }
                    this.popup = createTextMenu(getString(41), 4, -1);
                    this.subState = -2;
                    return;
                }
                return;
            }
            askContinue();
        } else if (this.subState == -1) {
            // While a purchase answer is pending, Integer.MIN_VALUE declines, and any value other
            // than the two limits keeps waiting.
            int answer = this.popup.handleInput();
            if (answer != Integer.MAX_VALUE) {
                if (answer == Integer.MIN_VALUE) {
                    this.subState = 0;
                    this.popup = null;
                    this.currentMenu.refreshSoftkeys();
                    return;
                }
                return;
            }
            // On confirmation the level becomes state 2 and its cost is taken from player
            // tickets.
            this.currentMenu.world.setLevelState(this.currentMenu.getSelected(), (byte) 2);
            this.player.tickets -= this.currentMenu.world.bonusCosts[this.currentMenu.getSelected()];
            this.subState = 0;
            this.popup = null;
            this.currentMenu.refreshSoftkeys();
        } else if (this.subState == -2 && this.popup.handleInput() == Integer.MAX_VALUE) {
            this.subState = 0;
            this.popup = null;
            this.currentMenu.refreshSoftkeys();
        }
    }

    /**
     * Builds a 75 px high message box at y 30, 10 px in from each side, and sets the softkeys from
     * the two ids. Text narrower than the box gets the "^#" prefix before it is passed to Balloon.
     * Shift binds looser than subtraction, so x is (screenWidth - width) >> 1 = 20 >> 1 = 10.
     */
    private Balloon createTextMenu(String str, int left, int right) {
        int width = screenWidth - 20;
        String path = str;
        if (font.stringWidth(path) < width) {
            path = "^#" + path;
        }
        Balloon popupMenu = new Balloon(2, screenWidth - width >> 1, 30, width, 75, path);
        setSoftkeys(left, right);
        return popupMenu;
    }

    /**
     * Indices 5 and 11 count as not regular; they change the story and message branches after
     * loading and after results.
     */
    private static boolean isRegularLevel() {
        if (instance.player.currentIndex == 5 || instance.player.currentIndex == 11) {
            return false;
        }
        return true;
    }

    /**
     * True while Narrative.isSeen reports the narrative as not yet seen.
     */
    private final boolean isNarrativeUnseen(int i) {
        if (Narrative.isSeen(i)) {
            return false;
        }
        return true;
    }

    /**
     * newBonusName holds the bonus taken in state 32 or 36, or null. resultRows holds six Tally
     * rows in the order built by changeState(31), some left null. resultPending set means the
     * tallies are done with, and an action press loads the next level.
     */
    private String newBonusName;
    private Tally[] resultRows;
    private boolean resultPending;

    /**
     * Each frame advances every built tally one step through next() and draws it, so the numbers
     * count up while the screen is shown. Rows 3 and 5 are drawn only when built, without leaving
     * a gap, but row 2's slot is always reserved.
     */
    private final void drawResults(Graphics g) {
        int px = screenWidth >> 1;
        // Rows start at 2 * lineHeight and are spaced by lineHeight, so 20 px then 10 px steps
        // with lineHeight at 10.
        int py = lineHeight << 1;
        int score = 0;
        if (resultRows[2] != null) {
            score = resultRows[2].next();
            drawText(g, StringTable.getString(25) + StringTable.getString(26) + score, px, py, Graphics.TOP | Graphics.HCENTER, 16508163);
        }
        py += lineHeight;
        int score2 = resultRows[0].next();
        drawText(g, StringTable.getString(55) + score2, px, py, Graphics.TOP | Graphics.HCENTER, 16508163);
        int py2 = py + lineHeight;
        int score3 = resultRows[1].next();
        drawText(g, StringTable.getString(20) + score3 + StringTable.getString(15), px, py2, Graphics.TOP | Graphics.HCENTER, 16508163);
        if (resultRows[3] != null) {
            py2 += lineHeight;
            int accuracy = resultRows[3].next();
            drawText(g, StringTable.getString(27) + accuracy, px, py2, Graphics.TOP | Graphics.HCENTER, 16508163);
        }
        if (resultRows[5] != null) {
            py2 += lineHeight;
            int penalty = resultRows[5].next();
            drawText(g, StringTable.getString(44) + penalty, px, py2, Graphics.TOP | Graphics.HCENTER, 16508163);
        }
        // Row 4 exists only for rated rounds. Otherwise current tickets are shown unchanged.
        int score4 = resultRows[4] != null ? resultRows[4].next() : this.player.tickets;
        drawScore(g, score4);
    }

    private final int getRoundScore() {
        // Score of side 0 of the match for this round.
        return this.battle.score[0];
    }

    private final int getBestTotal() {
        // Best total stored in player.highScores[1].
        return this.player.highScores[1];
    }

    private final int getTotalScore() {
        // Running game total of side 0 kept by the match.
        return this.battle.gameTotal[0];
    }

    /**
     * Mutates battle.gameTotal, so later getTotalScore() calls include this round's score.
     */
    private final int addRoundToTotal() {
        // Example: a total of 3000 and a round score of 1200 leave 4200 stored and returned.
        int[] points = this.battle.gameTotal;
        points[0] = points[0] + getRoundScore();
        return this.battle.gameTotal[0];
    }

    private final int getAccuracy() {
        return this.battle.stage.getHitPercent();
    }

    private final boolean isUnrated() {
        // A star rating of 0 for the round score counts as unrated.
        if (this.player.getStarRating(getRoundScore()) == 0) {
            return true;
        }
        return false;
    }

    private final boolean hasNewBonus() {
        if (this.newBonusName == null) {
            return false;
        }
        return true;
    }

    private final boolean isLastLevel() {
        // Index 11 or higher is the last level.
        if (this.player.currentIndex >= 11) {
            return true;
        }
        return false;
    }

    /**
     * Results screen input (state 31), in two phases. Before resultPending, the first action press
     * completes all tallies if row 0 is still counting, and the next press picks the follow-up:
     * rated regular 32, unrated regular 34, rated other 36, unrated other 37. After resultPending,
     * an action press moves to the next index and reloads, and key 2048 opens the string-31
     * confirmation.
     */
    private final void updateResult() {
        if (this.popup != null) {
            int answer = this.popup.handleInput();
            // Confirming that popup goes to askContinue; Integer.MIN_VALUE only closes it.
            if (answer == Integer.MAX_VALUE) {
                this.popup = null;
                askContinue();
                return;
            } else if (answer == Integer.MIN_VALUE) {
                this.popup = null;
                return;
            } else {
                return;
            }
        }
        if (!this.resultPending) {
            if (GameCanvas.isActionDown()) {
                // Row 0 stands for all rows here; finish() jumps each built row to its end value.
                if (!this.resultRows[0].isComplete()) {
                    for (int i = 0; i < this.resultRows.length; i++) {
                        if (this.resultRows[i] != null) {
                            this.resultRows[i].finish();
                        }
                    }
                } else if (isRegularLevel()) {
                    if (isUnrated()) {
                        changeState(34);
                    } else {
                        changeState(32);
                    }
                } else if (isUnrated()) {
                    changeState(37);
                } else {
                    changeState(36);
                }
                GameCanvas.clearKeys();
                return;
            }
            return;
        }
        if (GameCanvas.isActionDown()) {
            this.player.currentIndex++;
            changeState(1);
        } else if (GameCanvas.isKeyDown(2048)) {
            this.popup = createTextMenu(getString(31), 4, 8);
        }
        GameCanvas.clearKeys();
    }

    private final void resetResults() {
        this.resultRows = null;
        this.resultPending = false;
    }

    /**
     * Enters the ending (42) at the last level and returns true, so callers skip their own change
     * back to state 31.
     */
    private final boolean checkLevelUp() {
        if (isLastLevel()) {
            changeState(42);
            return true;
        }
        return false;
    }

    /**
     * A centred 110 by 70 px message box at y 40 using Balloon type 4.
     */
    private static Balloon createMessageMenu(String content) {
        return new Balloon(4, (screenWidth - 110) >> 1, 40, 110, 70, content);
    }

    /**
     * A failed lookup returns a placeholder text with the id instead of throwing, so a missing
     * string shows on screen.
     */
    private static String getString(int i) {
        try {
            return StringTable.getString(i);
        } catch (Exception e) {
            return "Unknow string. In getStr : " + i;
        }
    }

    /**
     * Builds the level intro as five newline-separated lines: heading, target score, accuracy
     * target, ball count and round time, with no newline after the last. Regular levels show a
     * number from getDisplayLevel; indices 5 and 11 use string 18 instead.
     */
    private final String buildStatsText() {
        String[] lines = new String[5];
        boolean isRegularLevel = isRegularLevel();
        if (isRegularLevel) {
            int i = getDisplayLevel();
            lines[0] = getString(14) + " " + i + " " + getString(49);
        } else {
            lines[0] = getString(18) + " " + getString(49);
        }
        lines[1] = getString(55) + this.player.getTargetScore();
        lines[2] = getString(20) + this.player.getAccuracyTarget() + getString(15);
        boolean hasBallLimit = this.player.hasBallLimit();
        // Without a ball limit, string 22 takes the place of the count.
        if (hasBallLimit) {
            lines[3] = getString(11) + this.player.getBallCount();
        } else {
            lines[3] = getString(11) + getString(22);
        }
        // The round length in seconds is formatted by CountdownTimer.formatTime.
        lines[4] = getString(57) + CountdownTimer.formatTime(this.player.getRoundSeconds());
        StringBuffer stringBuffer = new StringBuffer();
        for (int i2 = 0; i2 < lines.length; i2++) {
            stringBuffer.append(lines[i2]);
            if (i2 != lines.length - 1) {
                stringBuffer.append('\n');
            }
        }
        return stringBuffer.toString();
    }

    /**
     * With tickets left, the continue narrative is shown, or state 12 if there is none. Otherwise
     * play goes to game over (40).
     */
    private final void askContinue() {
        if (this.player.tickets > 0) {
            String txt_continue = Narrative.getNarrative(2);
            if (txt_continue == null) {
                changeState(12);
                return;
            }
            // changeState(17) runs before currentMenu is set, because leaving state 10 or 30
            // clears currentMenu in releaseState; setting it afterwards keeps the message.
            changeState(17);
            this.currentMenu = createMessageMenu(txt_continue);
            return;
        }
        changeState(40);
    }

    private static void drawScore(Graphics g, int value) {
        // Anchor 0 is treated by MIDP as top left, so "T:" and the value sit in the top left
        // corner.
        drawText(g, "T:" + value, 0, 0, 0, 16508163);
    }

    /**
     * Key 4096 sets levels 0 to 7 to state 1 and key 8192 sets them to state 2, through
     * LevelData.setLevelState.
     */
    private final void applyPresets() {
        if (GameCanvas.isKeyDown(4096)) {
            for (int i = 0; i < 8; i++) {
                this.player.setLevelState(i, (byte) 1);
            }
            GameCanvas.clearKeys();
        } else if (GameCanvas.isKeyDown(8192)) {
            for (int i2 = 0; i2 < 8; i2++) {
                this.player.setLevelState(i2, (byte) 2);
            }
            GameCanvas.clearKeys();
        }
    }

    /**
     * Stops the limiter when present; openPauseMenu calls this, and resumeConfig starts it again
     * on each entry to play.
     */
    private final void pauseConfig() {
        if (this.config != null) {
            this.config.stop();
        }
    }

    private final void resumeConfig() {
        if (this.config != null) {
            this.config.start();
        }
    }

    /**
     * Returns true while its popup is open, which makes updateState skip the match update; an
     * answer other than -1 closes it and returns to the main menu. When the limiter disallows
     * play, the popup is created but false is returned, so the match still runs that frame.
     * Otherwise the limiter is updated.
     */
    private final boolean handleConfigPrompt() {
        if (this.popup != null) {
            if (this.popup.handleInput() != -1) {
                this.popup = null;
                changeState(4);
            }
            return true;
        } else if (!this.config.isAllowed()) {
            this.popup = createTextMenu(getString(59), -1, -1);
            return false;
        } else {
            this.config.update();
            return false;
        }
    }

    private final void drawConfigText(Graphics g) {
        if (this.config.isAllowed()) {
            String status = this.config.getStatusText();
            g.setColor(16776960);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the status text is centred on the
            // top edge; it is drawn only while the limiter allows play.
            g.drawString(status, screenWidth >> 1, 0, 17);
        }
    }

    /**
     * Saves the limiter state and the player's game, each only if present.
     */
    public static final void stopAudio() {
        if (instance.config != null) {
            instance.config.saveState();
        }
        if (instance.player != null) {
            instance.player.saveGame();
        }
    }

    /**
     * More games is enabled only when EnableMoreGames reads "ON" and both the name and URL
     * properties are non-empty. In every other case hasMoreGames ends false, though any values
     * read stay in the fields.
     */
    private final void loadConfig(DemoLimiter cfg) {
        this.moreGamesUrl = null;
        this.moreGamesName = null;
        String prop = cfg.readProperty("EnableMoreGames");
        if (prop.equals("ON")) {
            this.hasMoreGames = true;
            this.moreGamesName = cfg.readProperty("More-Games-Name");
            this.moreGamesUrl = cfg.readProperty("More-Games");
            if (this.moreGamesName.length() > 0 && this.moreGamesUrl.length() > 0) {
                return;
            }
        }
        this.hasMoreGames = false;
    }

    public final void renderPopup(Graphics g) {
        if (this.pauseMenu != null) {
            this.pauseMenu.render(g);
        }
        if (this.popup != null) {
            this.popup.render(g);
        }
    }

    /**
     * Pauses the limiter and builds a three-entry menu in pauseMenu: entry 0 returns to play,
     * entry 1 opens info page 7, entry 2 asks for confirmation before the main menu.
     */
    private void openPauseMenu() {
        pauseConfig();
        this.pauseMenu = new Balloon(0, 20, 0, listWidth, listHeight, new String[]{getString(17), getString(5), getString(47)});
        this.pauseMenu.renderMessage(getString(58));
        setSoftkeys(4, 8);
    }

    /**
     * Integer.MIN_VALUE acts like entry 0. Every exit from the pause menu calls closePauseMenu
     * first, so the canvas is resumed and pauseMenu cleared.
     */
    private void updatePauseMenu() {
        if (this.popup != null) {
            int answer = this.popup.handleInput();
            if (answer == Integer.MAX_VALUE) {
                closePauseMenu();
                this.popup = null;
                changeState(4);
                return;
            } else if (answer == Integer.MIN_VALUE) {
                this.popup = null;
                return;
            } else {
                return;
            }
        }
        int choice = this.pauseMenu.handleInput();
        switch (choice) {
            case Integer.MIN_VALUE:
            case 0:
                closePauseMenu();
                changeState(30);
                return;
            case 1:
                closePauseMenu();
                changeState(7);
                return;
            case 2:
                this.popup = createTextMenu(getString(21), 4, 8);
                return;
            default:
                return;
        }
    }

    private final void closePauseMenu() {
        GameCanvas.instance.resume();
        this.pauseMenu = null;
    }

    /**
     * Only play (30) can be paused this way; calls in any other state are ignored.
     */
    public final void showPauseMenu() {
        if (this.state == 30) {
            changeState(50);
        }
    }

    /**
     * Turns currentIndex into the level number shown, skipping index 5: indices 0 to 4 show 1 to
     * 5, and 6 to 10 show 6 to 10.
     */
    private final int getDisplayLevel() {
        if (this.player.currentIndex < 5) {
            return this.player.currentIndex + 1;
        }
        return this.player.currentIndex;
    }
}
