/*
 * Drives the game's screens. It builds MenuScreen objects into the menus array, indexed by screen
 * id, and loads sprites in small steps through advanceLoad. It turns key presses and menu results
 * into screen changes and outcome codes for its caller. Screen ids below 1000 are menus, handled
 * by updateMain; ids 1000 to 1005 are views of the world map, handled by updateModal, where the
 * camera pans between fixed-point positions. Every request goes through nextScreen, which update
 * applies through changeScreen at the start of the next call, before that call's animation and
 * input handling. update copies pendingOutcome into lastOutcome at its end and returns it, so the
 * caller normally sees each new code for one call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a single current screen. Ids 0 to 106 select an entry of menus, while 1000 to 1005 are
 * world views. Most fields below are per-screen state that changeScreen, the update methods and
 * paint share.
 */
public final class GameScreen {

    /**
     * -1 before the first screen, and again after update reports most outcome codes; onKey
     * forwards nothing to a menu while it is -1.
     */
    public int currentScreen = -1;
    /**
     * Written by key handling and update code, applied by update through changeScreen and then
     * reset to -1. paint returns at once while it is set, so a screen is never drawn before its
     * entry work has run.
     */
    public int nextScreen = -1;
    /**
     * Written only by showPauseMenu. On screen 99 the resume command 15 goes back to it, or
     * reports outcomes 12 and 13 for the ranking screens 91 and 92.
     */
    public int savedScreen; // screen to return to from the pause menu

    /**
     * Set by the back command 5 and the resume command 15; while it is set, changeScreen activates
     * the next menu without refreshing it. It is cleared when a menu update returns a result and
     * by onMenuSelect.
     */
    private boolean transitioning;
    /**
     * Shared with DCFish.genome.sprites. The 272 slots are created once in load stage 0 and kept
     * across reloads, so a sprite that is already loaded is not loaded again.
     */
    private static Sprite[] sprites;
    // 0 unused, 1 needed, 4 optional, 2/5 loaded from 1/4, 3 dropped on reload
    private byte[] spriteStates;
    /**
     * Indexed by the star count. Together with levelDelays it gives the denominator of the
     * progress bar in buildInventory: this table for registered players outside mode 1,
     * levelDelays for everyone else.
     */
    public static int[] levelCosts = {0, 28500, 48000, 60000, 120000};
    public static int[] levelDelays = {0, 2700, 4500, 5600, 11100};

    /**
     * Titles for the item bar; only entries 0 to 4 are filled here and the rest stay null.
     */
    private String[] menuLabels;

    // next main menu item when moving left, right, up and down
    private static final byte[] navLeft = {3, 3, 3, 4, 0};
    /**
     * Each table is indexed by the current item. For example, from item 2 up gives 1 and down
     * gives 0, and from item 0 right gives 4. In mode 1 onKey applies the same table again when
     * the move lands on item 1, so item 1 is never selected there.
     */
    private static final byte[] navRight = {4, 4, 4, 0, 3};
    private static final byte[] navUp = {2, 0, 1, 2, 2};
    private static final byte[] navDown = {1, 2, 0, 1, 1};

    /**
     * Index into itemMenus and the value onMenuSelect switches on. It holds the map item 0 to 4 on
     * screen 1001, 11 while a genome is chosen on 1002, or the place last passed to enterPlace.
     */
    private int selectedIndex;
    /**
     * Twice the title height of itemMenus[0], which is the distance the item bar slides below its
     * place when hidden.
     */
    private static int rowHeight;
    /**
     * Progress of the current camera pan, from 0 to 1024. 1024 means the pan is finished and curX,
     * curY equal the target.
     */
    private int animStep;
    /**
     * Camera centre in fixed point (Random.toFixed); drawWorld turns it into the top-left corner
     * of the visible map area.
     */
    private int curX;
    private int curY;
    /**
     * End point of the pan in fixed point, written only by setTarget.
     */
    private int targetX;
    private int targetY;
    /**
     * Start point of the pan in fixed point; updateSlide blends from here toward the target.
     */
    private int startX;
    private int startY;

    /**
     * Outcome for the caller, set by key and menu handling. update moves it into lastOutcome and
     * clears it.
     */
    private int pendingOutcome = 0;
    /**
     * Returned by update on each call. onKey stops forwarding keys to menus while it is 21.
     */
    private int lastOutcome = 0;

    /**
     * Indexed by screen id. Entries stay null until a build method fills them, and buildMenus and
     * releaseMenus replace the whole array.
     */
    MenuScreen[] menus;
    /**
     * Pixels taken off both the width and the height of the menu box while it grows in after a
     * screen change. 0 means fully open, and menu content is only drawn at 0.
     */
    private int shrinkOffset;
    private boolean shrinking;

    /**
     * 1 or -1 during a slide from one slot screen to another, 0 otherwise. startSlide sets it and
     * updateShrink clears it when slideOffset reaches 0.
     */
    private int slideDir;
    /**
     * Distance the new slot menu still has to travel; drawSlotScreen places both the old and the
     * new menu from it.
     */
    private int slideOffset;
    /**
     * Slot screen the slide starts from; drawSlotScreen keeps drawing its menu while it moves out.
     */
    private int slideFromIndex;

    /**
     * Handed to the player map loader in stage 2. Both this and tileImage stay loaded until
     * releaseSprites clears them, and stage 1 loads them again when null.
     */
    private static Image bgImage;
    /**
     * Covers the whole display when drawWorld is asked for an overlay.
     */
    private static Image tileImage;
    /**
     * Right answers during one visit. showResult reports the count, and command 1 on screen 2 adds
     * it to the genome's points.
     */
    private int resultCount;
    /**
     * Index of the player genome that screen 1002 points at. It wraps between 0 and
     * DCFish.player.count - 1, and clampCursor resets it when the count shrinks.
     */
    private int cursorIndex;
    /**
     * Achievement index the current question is about; showNextEntry sets it and the answer timer
     * reads it.
     */
    private int question;

    /**
     * Default menu size, set by the constructor from the display size.
     */
    public static int screenWidth;
    public static int screenHeight;
    private int barHeight;
    /**
     * Parallel arrays: buildChoiceMenu lists friendNames, and updateMain reads friendIds at the
     * same index.
     */
    public String[] friendNames;
    public String[] friendIds;

    /**
     * True when the visited fish faces the other way. It puts the camera on the fish's other side
     * and switches the frame style of the visit box.
     */
    private boolean flipped;

    /**
     * Answer delay: -1 when idle and 1500 right after an answer. updateMain counts it down on
     * every screen except the pause screen 99.
     */
    private int timer = -1;

    /**
     * Text of the last answer. drawVisitScreen shows it during the delay.
     */
    private String answerText;
    /**
     * Value of the last answer: 1 for command 2 and 2 for command 7. drawVisitScreen also picks
     * the box colour from it.
     */
    private int answer;

    /**
     * Arguments that go with an outcome code. updateMain fills them in the same update call that
     * requests the outcome, so they are in place when update hands the outcome over.
     */
    public String[] pendingArgs = {null, null, null};
    /**
     * For each slot, the menu row of the equipped item, so the equipped mark can be moved when
     * another item is chosen.
     */
    private int[] slotIndex;
    /**
     * Resource id for each sprite index, read in load stage 0. 0 and -1 mean no resource, and
     * index 0 is never read, so it stays 0.
     */
    private int[] resourceIds;
    /**
     * Camera waypoints for the intro walk, as column and row. Positions are column * 24 and row *
     * 12, the same cell size drawWorld uses for the map extent; the last waypoint (9, 26) becomes
     * (216, 312).
     */
    private static final int[][] stepTable = {{23, 21}, {19, 23}, {13, 25}, {9, 26}};
    /**
     * Index of the waypoint in stepTable that the current pan heads for.
     */
    private int stepCount;
    /**
     * Time spent on screens 1003 to 1005. It is compared with 2300 on the intro screens and with
     * 4000 on 1004.
     */
    private int elapsed;
    /**
     * The item bar under the map: one entry per main item, plus entry 11 for the genome choice on
     * 1002.
     */
    private MenuScreen[] itemMenus;

    /**
     * Banner shown across the top of world views after loading, with the player name and star
     * count.
     */
    private MenuScreen helpBox;
    private boolean helpVisible;
    /**
     * Remaining banner time. It only counts down while the banner is visible.
     */
    private int helpTimer;
    /**
     * Two entries per map slot, choosing the plant sprite drawn at each of the slot's two
     * attachment points; 0 draws nothing.
     */
    private byte[] spriteMap;

    /**
     * Loaded once for the exit screen 17 and kept until releaseSprites.
     */
    private static Image infoIcon;

    /**
     * Number of questions asked in the current visit; showNextEntry stops after 5.
     */
    private int pollCount;

    /**
     * Name entered on screen 77, stored when its outcome 6 is requested.
     */
    public static String lastPlayerName;
    /**
     * Screen that the lock notice 101 returns to on back.
     */
    int returnScreen;

    /**
     * Limits the launch counter in changeScreen to one increment per GameScreen.
     */
    private boolean countedThisSession;

    /**
     * Set when screen 102 leads to login screen 93, so that backing out of 93 returns to 102
     * instead of to 82.
     */
    private boolean pendingPurchase;

    /**
     * Slot screen that the locked-item notice 104 returns to.
     */
    private int passThroughTarget;
    /**
     * Label of the extra command on the prompt screen 8, or null when there is none.
     */
    private String secondaryText;
    /**
     * Kind of the extra prompt command: 5 requests outcome 5, 25 opens DCFish.pendingUrl, and -1
     * means none.
     */
    private int secondaryIcon;
    /**
     * Static copy of five menus made by backupMenus; restoreMenus puts them back and empties it.
     */
    private static MenuScreen[] savedMenus;

    /**
     * Time since the shrink effect started; the box is fully open from 512 on.
     */
    private int shrinkTimer;
    /**
     * True while the camera pans to a visit target. update then skips menu and world handling and
     * advances the pan at double speed.
     */
    private boolean transitionActive;
    /**
     * Set by the fire key on screen 1001 and used once by updateModal in the next update.
     */
    private static boolean selectPressed;

    /**
     * Thickness of the ground band in drawSlotBackground: half the head height plus 5.
     */
    private int groundHeight;

    /**
     * False while no genome exists; screens 1003 and 1004 then lead to 42 instead of the map.
     */
    public boolean canExit = true;
    /**
     * How far the item bar sits below its shown place: 0 means shown, rowHeight means hidden.
     */
    private int scrollOffset;

    /**
     * Makes the shop item send the player to the purchase offer 76 once. buildMenus also rebuilds
     * 76 and 77 while it is set.
     */
    public static boolean offerPurchase;
    /**
     * Lets showPrompt check for unsent data only on its first online pass.
     */
    public static boolean canDraw = true;

    /**
     * Set outside this class. createMenu gives message boxes the large font, and the answer box in
     * drawVisitScreen uses the small one.
     */
    public static Font fontSmall;
    public static Font fontLarge;

    /**
     * True until the backdrop under a shrinking slot screen has been drawn; it is set again once
     * the shrink ends.
     */
    private static boolean backdropPending = true;

    /**
     * Example: a 240 pixel wide display with a margin of 5 gives 240 - 50 - 10 = 180 for
     * screenWidth. The height also loses the command bar and 100 pixels.
     */
    public GameScreen() {
        screenWidth = ResourceStore.getWidth() - 50 - (Random.margin() << 1);
        screenHeight = ResourceStore.getHeight() - ResourceStore.getBarHeight() - 100 - (Random.margin() << 1);
    }

    /**
     * Marks the sprites that menus and world views use, so the sprite stages of advanceLoad load
     * them; Genome.preload marks its own first. Sprite 264 is only optional: it gets state 4 and
     * ends as 5, which releaseSprites leaves in place.
     */
    private void preloadSprites() {
        Genome.preload(this);
        markSpriteNeeded(3);
        markSpriteNeeded(248);
        markSpriteNeeded(239);
        markSpriteNeeded(240);
        markSpriteNeeded(241);
        markSpriteNeeded(242);
        markSpriteNeeded(243);
        markSpriteNeeded(244);
        markSpriteNeeded(245);
        markSpriteNeeded(251);
        markSpriteNeeded(252);
        markSpriteNeeded(249);
        markSpriteNeeded(250);
        markSpriteNeeded(253);
        markSpriteNeeded(254);
        markSpriteNeeded(259);
        markSpriteNeeded(258);
        markSpriteNeeded(267);
        markSpriteNeeded(257);
        markSpriteNeeded(266);
        markSpriteNeeded(263);
        markSpriteNeeded(262);
        markSpriteOptional(264);
        markSpriteNeeded(260);
        markSpriteNeeded(256);
        markSpriteNeeded(255);
        markSpriteNeeded(261);
        markSpriteNeeded(265);
        markSpriteNeeded(268);
        markSpriteNeeded(269);
    }

    /**
     * Chooses at most one message for screen 8, in this order: unsent data, then a message waiting
     * in DCFish, then one picked by a random roll. If none applies, the player goes straight to
     * the map through enterPlace(0), so this method always requests a screen.
     */
    private void showPrompt() {
        String msg = null;
        secondaryText = null;
        secondaryIcon = -1;
        // Runs once while online outside mode 1: canDraw is cleared below, and promptDone blocks
        // repeats for the same player.
        if (DCFish.online && DCFish.mode != 1) {
            if (canDraw && !DCFish.player.promptDone) {
                // Unsent data gets an extra send command of kind 5; without unsent data, sending
                // is switched off.
                if (DCFish.player.hasUnsent(true)) {
                    msg = ResourceStore.text(533);
                    secondaryText = ResourceStore.text(381);
                    secondaryIcon = 5;
                } else {
                    DCFish.player.setSending(false);
                }
                DCFish.player.promptDone = true;
            }
            canDraw = false;
        }
        // A waiting message is shown only once, because its flag is cleared here.
        if (msg == null && DCFish.pendingMessage) {
            DCFish.pendingMessage = false;
            msg = DCFish.pendingText;
            if (DCFish.pendingSecondary != null) {
                secondaryText = DCFish.pendingSecondary;
                secondaryIcon = 25;
            }
        }
        if (msg == null) {
            // Rolls 0 to 7 can each pick a message when their condition holds; any other value
            // shows none. Example: roll 1, online, with a registered player and extras enabled,
            // shows text 656 when messageCount is above 0 and 657 otherwise.
            int roll = Random.nextInt() % 9;
            if (DCFish.specialEvent && roll == 0) {
                msg = ResourceStore.text(655);
            } else if (DCFish.online && DCFish.player.isRegistered() && DCFish.hasExtra && roll == 1) {
                if (DCFish.player.messageCount > 0) {
                    msg = ResourceStore.text(656);
                } else {
                    msg = ResourceStore.text(657);
                }
            } else if (DCFish.hasRandomMessage && roll >= 2 && roll <= 4) {
                msg = DCFish.pendingText;
                if (DCFish.pendingSecondary != null) {
                    secondaryText = DCFish.pendingSecondary;
                    secondaryIcon = 25;
                }
            } else if (DCFish.online && DCFish.player.isRegistered() && roll == 5) {
                msg = ResourceStore.text(661);
            } else if (roll == 6) {
                msg = ResourceStore.text(660);
            } else if (roll == 7) {
                msg = ResourceStore.text(659);
            }
        }
        if (msg != null) {
            // The message text may contain a slot for the genome name.
            msg = ResourceStore.format(msg, new String[]{DCFish.genome.name});
            // Screen 8 counts as a visit screen, so changeScreen first pans the camera to the
            // companion and only activates this menu after the pan.
            menus[8] = createEmptyMenu(2, 1, -1);
            menus[8].addText(0, 1, msg, null, 0);
            menus[8].setCommand(14, 0);
            // Command 102 gets the extra label; updateMain uses secondaryIcon to decide what it
            // does.
            if (secondaryText != null) {
                ResourceStore.defineCommand(102, secondaryText);
                menus[8].setCommand(102, 0);
                if (secondaryIcon == 5) {
                    menus[8].setCommand(14, 1);
                }
            }
            // Half the display height, like the other visit-style message boxes.
            menus[8].setSize(screenWidth, ResourceStore.getHeight() >> 1);
            nextScreen = 8;
            return;
        }
        enterPlace(0, false);
    }

    /**
     * Keeps menus 8, 5, 0, 2 and 46, whose texts are filled in at run time, in the static
     * savedMenus, so they survive buildMenus replacing the array. restoreMenus needs a prior call,
     * because savedMenus is only created here.
     */
    public final void backupMenus() {
        savedMenus = new MenuScreen[5];
        if (menus[8] != null) {
            savedMenus[0] = menus[8];
        }
        if (menus[5] != null) {
            savedMenus[1] = menus[5];
        }
        if (menus[0] != null) {
            savedMenus[2] = menus[0];
        }
        if (menus[2] != null) {
            savedMenus[3] = menus[2];
        }
        if (menus[46] != null) {
            savedMenus[4] = menus[46];
        }
    }

    /**
     * Puts back every kept menu, sizing 8, 5, 0 and 2 to half the display height and 46 to the
     * full menu area. It then empties savedMenus, so a second call leaves the menus as they are.
     */
    public final void restoreMenus() {
        if (savedMenus[0] != null) {
            menus[8] = savedMenus[0];
            menus[8].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        }
        if (savedMenus[1] != null) {
            menus[5] = savedMenus[1];
            menus[5].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        }
        if (savedMenus[2] != null) {
            menus[0] = savedMenus[2];
            menus[0].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        }
        if (savedMenus[3] != null) {
            menus[2] = savedMenus[3];
            menus[2].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        }
        if (savedMenus[4] != null) {
            menus[46] = savedMenus[4];
            menus[46].setSize(screenWidth, screenHeight);
        }
        savedMenus[0] = null;
        savedMenus[1] = null;
        savedMenus[2] = null;
        savedMenus[3] = null;
        savedMenus[4] = null;
    }

    /**
     * menuType -1 builds every group, and 1 to 7 build one group each. The array is always new, so
     * menus of the other groups are gone afterwards, except those rebuilt after the group switch
     * on every call.
     */
    public final void buildMenus(int menuType) {
        menus = new MenuScreen[107];
        // Group numbers: 1 main visit menus, 2 slot menus, 3 shop, 4 player, 5 settings, 6 help, 7
        // exit confirmation.
        if (menuType == -1 || menuType == 2) {
            buildSlotMenus();
        }
        if (menuType == -1 || menuType == 4) {
            buildPlayerMenu();
        }
        if (menuType == -1 || menuType == 1) {
            buildMainMenu();
        }
        if (menuType == -1 || menuType == 3) {
            buildShopMenu();
        }
        if (menuType == -1 || menuType == 6) {
            buildInfoMenu();
        }
        if (menuType == -1 || menuType == 5) {
            buildSettingsMenu();
        }
        if (menuType == -1 || menuType == 7) {
            buildConfirmMenu();
        }
        // The menus for creating a genome are built only while none exists.
        if (!DCFish.genome.exists() && menus[35] == null) {
            buildOptionMenus();
        }
        // Screen 45: command 2 sets the controller's menuRequested flag and command 7 returns to
        // 74; command 6 on any screen opens it.
        menus[45] = createMenu(406, 407, null, 2, 7);
        if (DCFish.online) {
            menus[20] = createMenu(539, 538, null, 1, 0);
            // The registration prompts 39 and 40 exist only for unregistered players or in mode 1;
            // their yes command leaves mode 1, unlocks and reports outcome 6.
            if (!DCFish.player.isRegistered() || DCFish.mode == 1) {
                menus[39] = createMenu(543, 544, null, 2, 7);
                menus[40] = createMenu(543, 545, null, 2, 7);
            }
        }
        // Screen 67 holds the daily message that checkDailyMessage fills in.
        menus[67] = createMenu(646, -1, null, 1, 0);
        // Counter that keeps the rows of screen 74 contiguous whatever flags are set. Example:
        // with no account, event or extras it gives rows 0 to 4; with all three set it gives rows
        // 0 to 7, which fill the 8-row grid.
        int menuId = 0;
        if (DCFish.hasAccount) {
            menus[74] = createEmptyMenu(0, 8, 664);
        } else {
            menus[74] = createEmptyMenu(0, 8, -1);
        }
        if (DCFish.hasAccount) {
            // The last argument is the result id updateMain receives for the row on screen 74. For
            // example, 508 requests outcome 1, and 1001 opens the map, or the intro 1003 if no
            // genome exists yet; 72, 78, 75 and 17 are plain screen ids.
            menus[74].addIcon(menuId++, 0, ResourceStore.text(390), sprites[266], 72);
        }
        if (DCFish.hasAccount) {
            menus[74].addIcon(menuId++, 0, ResourceStore.text(665), sprites[260], 508);
        } else {
            menus[74].addIcon(menuId++, 0, ResourceStore.text(502), sprites[260], 508);
        }
        menus[74].addIcon(menuId++, 0, ResourceStore.text(510), sprites[258], 1001);
        if (DCFish.specialEvent) {
            menus[74].addIcon(menuId++, 0, ResourceStore.text(389), sprites[266], 507);
        }
        if (DCFish.hasExtra) {
            menus[74].addIcon(menuId++, 0, ResourceStore.text(394), sprites[265], 502);
        }
        menus[74].addIcon(menuId++, 0, ResourceStore.text(404), sprites[256], 78);
        menus[74].addIcon(menuId++, 0, ResourceStore.text(560), sprites[263], 75);
        menus[74].addIcon(menuId, 0, ResourceStore.text(507), sprites[259], 17);
        // The menu sits below the logo that drawMenu draws on screen 74, so its height leaves out
        // the logo, the 20 pixel gap above the menu, a further 10 pixels and the command bar.
        menus[74].setSize(screenWidth - 30, ResourceStore.getHeight() - DCFish.logo.getHeight() - 10 - 20 - ResourceStore.getBarHeight());
        menus[74].setCommand(0, 0);
        menus[74].setCommand(6, 1);
        if (DCFish.online) {
            // Screen 41 asks the player to create a genome: command 12 continues to 80 online or
            // 16 offline, and command 13 returns to 74.
            menus[41] = createMenu(594, 595, null, 12, 13);
        } else {
            menus[41] = createMenu(594, 596, null, 12, 13);
        }
        // Screens 42 and 43 follow when the player tries to leave without a genome: command 12 on
        // 42 leads to 43, whose command 1 allows leaving again and reports outcome 20.
        menus[42] = createMenu(597, 598, null, 12, 0);
        menus[43] = createMenu(599, 600, null, 1, 0);
        // The purchase offer 76 and its name entry 77 are rebuilt only on a full build or while
        // the offer is still pending.
        if (DCFish.online && (offerPurchase || menuType == -1)) {
            menus[76] = createMenu(586, 587, null, 2, 7);
            // Screen 77: row 1 (result 504) requests outcome 6 once the name in row 0 is not
            // empty.
            menus[77] = createEmptyMenu(0, 2, 589);
            menus[77].addInput(0, 0, "", ResourceStore.text(635), null, 20, 0);
            menus[77].addText(1, 0, ResourceStore.text(634), null, 504);
            menus[77].setCommand(1, 0);
            menus[77].setCommand(5, 1);
            menus[77].setSize(screenWidth, screenHeight);
        }
        if (DCFish.online) {
            // Screen 19 asks whether to send a changed genome: yes requests outcome 5, and no goes
            // to 1004 with outcome 20.
            menus[19] = createMenu(585, 532, null, 2, 7);
            menus[100] = createMenu(695, 696, null, 1, 0);
            // Screen 101 is the lock notice: command 1 reports outcome 22, and back returns to
            // returnScreen.
            menus[101] = createMenu(585, 698, null, 1, 5);
            // Screens 102 and 103 belong to the account prompt that changeScreen shows after the
            // fifth registered launch.
            menus[102] = createMenu(667, 700, null, 2, 7);
            menus[103] = createMenu(667, 417, null, 1, 0);
        }
        // Pause screen: command 15 resumes savedScreen through updateMain.
        menus[99] = new MenuScreen();
        menus[99].setGrid(1, 1, 3);
        menus[99].addText(0, 1, ResourceStore.text(414), null, 0);
        menus[99].setSize(screenWidth, screenHeight);
        menus[99].setCommand(15, 0);
        menus[99].setCommand(-1, 1);
        menus[99].setFont(fontLarge);
        if (DCFish.hasAccount) {
            String gameLink;
            // With no link setting, or with "nolink", the about screen 72 gets no link command 20.
            if ((gameLink = ResourceStore.getSetting(10)) != null && !gameLink.equals("nolink")) {
                menus[72] = createMenu(390, 391, null, 20, 5);
            } else {
                menus[72] = createMenu(390, 403, null, 0, 5);
            }
        }
        // The stats screen 82 is built here only on a full build; the shop and account flows call
        // showStatsMenu again when needed.
        if (menuType == -1) {
            showStatsMenu();
        }
    }

    /**
     * Menus for a new genome: 35 asks first, and 16 picks gender in row 0 (result 501) and skin in
     * row 1 (result 500). Online, this adds name entry 90, choice 80 and the login form 83.
     */
    private void buildOptionMenus() {
        menus[35] = createMenu(541, 542, null, 1, 5);
        menus[16] = createEmptyMenu(0, 3, 494);
        menus[16].addChoice(0, ResourceStore.text(498), null, new String[]{ResourceStore.text(499), ResourceStore.text(500)}, null, 501);
        String[] secondOptions = {ResourceStore.text(496), ResourceStore.text(497)};
        // a - b >> 1 means (a - b) >> 1; for example 320 - 20 = 300 gives 150.
        int menuHeight = ResourceStore.getHeight() - ResourceStore.getBarHeight() >> 1;
        menus[16].addChoice(1, ResourceStore.text(495), null, secondOptions, null, 500);
        menus[16].setSize(screenWidth, menuHeight);
        menus[16].setCommand(4, 0);
        menus[16].setCommand(10, 1);
        if (DCFish.online) {
            menus[90] = createEmptyMenu(0, 1, 608);
            menus[90].addInput(0, 0, null, ResourceStore.text(588), null, 12, 0);
            menus[90].setSize(screenWidth, screenHeight);
            menus[90].setCommand(3, 0);
            menus[90].setCommand(5, 1);
            menus[80] = createEmptyMenu(0, 2, 594);
            menus[80].addText(0, 0, ResourceStore.text(601), null, 16);
            menus[80].addText(1, 0, ResourceStore.text(602), null, 83);
            menus[80].setSize(screenWidth, screenHeight);
            menus[80].setCommand(0, 0);
            menus[80].setCommand(5, 1);
            menus[83] = new MenuScreen();
            menus[83].setGrid(0, 3, 0);
            menus[83].setTitle(ResourceStore.text(626), null, 1);
            menus[83].addInput(0, 0, "", ResourceStore.text(588), null, 12, 0);
            menus[83].addInput(1, 3, "", ResourceStore.text(627), null, 4, 0);
            menus[83].addText(2, 0, ResourceStore.text(626), null, 509);
            menus[83].setCommand(0, 0);
            menus[83].setCommand(5, 1);
            // Leaves the command bar plus 10 pixels free at the top and the bottom: with a height
            // of 320 and a bar of 20, 320 - 60 = 260.
            menus[83].setSize(screenWidth, ResourceStore.getHeight() - (ResourceStore.getBarHeight() + 10) * 2);
            menus[83].finish();
        }
    }

    /**
     * Exit screen 17: a message, an icon and a second text, with only a back command, which
     * updateMain turns into screen 74.
     */
    private void buildConfirmMenu() {
        MenuScreen confirmMenu;
        (confirmMenu = new MenuScreen()).setGrid(1, 3, 1);
        confirmMenu.setTitle(ResourceStore.text(507), null, 1);
        String confirmMsg;
        if (DCFish.hasAccount) {
            // The prefix is a backslash followed by n, not a Java newline character; showStatsMenu
            // uses the same prefix.
            confirmMsg = ResourceStore.format(ResourceStore.text(508), new String[]{"\\n" + ResourceStore.text(754)});
        } else {
            confirmMsg = ResourceStore.format(ResourceStore.text(508), new String[]{""});
        }
        confirmMenu.addText(0, 1, confirmMsg, null, 0);
        if (infoIcon == null) {
            infoIcon = ResourceStore.loadImage(65664);
        }
        confirmMenu.addText(1, 1, null, new Image[]{infoIcon}, 0);
        confirmMenu.addText(2, 1, ResourceStore.text(509), null, 0);
        confirmMenu.setFont(fontLarge);
        confirmMenu.setCommand(5, 1);
        confirmMenu.setSize(screenWidth, screenHeight);
        menus[17] = confirmMenu;
    }

    /**
     * Settings screen 78 has a volume slider in row 4 (result 102), the language list in row 7
     * (result 79) only when more than one language exists, and a reset in row 8 (result 36). Its
     * back command returns to 74, restarts music and reports outcome 21.
     */
    private void buildSettingsMenu() {
        MenuScreen settingsMenu;
        addVolumeSlider(settingsMenu = createEmptyMenu(0, 20, 404));
        if (ResourceStore.getLanguages().length > 1) {
            settingsMenu.addIcon(7, 0, ResourceStore.text(408), sprites[262], 79);
        }
        settingsMenu.addIcon(8, 0, ResourceStore.text(540), sprites[268], 36);
        if (DCFish.online) {
            // Screen 36 confirms a reset: yes removes the banner and reports outcome 4, and no
            // returns to settings.
            menus[36] = createMenu(578, 579, null, 2, 7);
        } else {
            menus[36] = createMenu(578, 580, null, 2, 7);
        }
        // Applied on every build; updateMain applies the settings again for rows that have no
        // handling of their own.
        Random.applySettings();
        settingsMenu.setSize(screenWidth, screenHeight);
        settingsMenu.setCommand(0, 0);
        settingsMenu.setCommand(5, 1);
        menus[78] = settingsMenu;
        // Language list 79: every row returns 101, so updateMain takes the language from the
        // selected row, not from the result id.
        if (ResourceStore.getLanguages().length > 1) {
            String[][] languages = ResourceStore.getLanguages();
            menus[79] = createEmptyMenu(0, languages.length, 408);
            menus[79].setCommand(0, 0);
            menus[79].setCommand(5, 1);
            for (int i = 0; i < languages.length; i++) {
                menus[79].addText(i, 0, languages[i][0], null, 101);
            }
            menus[79].setSize(screenWidth, screenHeight);
        }
    }

    /**
     * Help topics 75: rows 0 to 4 open screens 25 to 29 through buildInfoEntry, and rows 5, 7 and
     * 8 open 22, 23 and 24. updateMain opens whatever id a row returns, and back on those screens
     * returns to 75.
     */
    private void buildInfoMenu() {
        menus[75] = createEmptyMenu(0, 10, 560);
        buildInfoEntry(0, 10, 9);
        buildInfoEntry(1, 12, 11);
        buildInfoEntry(2, 14, 13);
        buildInfoEntry(3, 16, 15);
        buildInfoEntry(4, 18, 17);
        menus[75].addIcon(5, 0, ResourceStore.text(561), sprites[263], 22);
        if (DCFish.online) {
            menus[22] = createMenu(561, 562, null, 0, 5);
        } else {
            menus[22] = createMenu(561, 563, null, 0, 5);
        }
        if (DCFish.hasExtra && DCFish.online) {
            menus[75].addIcon(7, 0, ResourceStore.text(564), sprites[263], 23);
            menus[23] = createMenu(564, 565, null, 0, 5);
        }
        if (DCFish.online) {
            menus[75].addIcon(8, 0, ResourceStore.text(566), sprites[263], 24);
            menus[24] = createMenu(566, 567, null, 0, 5);
        }
        menus[75].setSize(screenWidth, screenHeight);
        menus[75].setCommand(0, 0);
        menus[75].setCommand(5, 1);
    }

    /**
     * Menus of the visit flow: 0 confirms a visit, 1 shows the player's own name and group, 5
     * holds a question, 6 a follow-up, 3 and 4 react to right and wrong answers, 2 the result, and
     * 10 with 9 edit the group name. The texts of 0, 2, 5 and 6 are filled in later.
     */
    private void buildMainMenu() {
        // Screen 21 is the visit prompt for unregistered players; its command 12 leads to
        // registration 39.
        menus[21] = createMenu(503, 546, null, 12, 5);
        menus[0] = createMenu(503, -1, null, 2, 7);
        menus[0].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        menus[1] = createEmptyMenu(2, 1, 548);
        menus[1].addText(0, 1,
                ResourceStore.format(ResourceStore.text(549),
                new String[]{"" + DCFish.genome.name,
                "" + DCFish.genome.getGroup()}), null, 0);
        menus[1].setCommand(1, 0);
        menus[1].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        menus[5] = createMenu(550, -1, null, 2, 7);
        menus[5].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        menus[6] = createMenu(552, -1, null, 2, 7);
        menus[6].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        // Screens 3 and 4 follow right and wrong answers: command 12 asks a follow-up, and command
        // 28 ends the visit with the result.
        menus[3] = createMenu(553, 554, null, 12, 28);
        menus[3].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        menus[4] = createMenu(555, 556, null, 12, 28);
        menus[4].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        menus[2] = createMenu(559, -1, null, 1, 0);
        menus[2].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        menus[10] = createEmptyMenu(0, 2, 512);
        // Row 0 is the input that submitNickname reads, prefilled with the current group.
        menus[10].addInput(0, 1, DCFish.genome.getGroup(), ResourceStore.text(524), null, 255, 1);
        menus[10].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        menus[10].setCommand(1, 0);
        menus[9] = createMenu(523, 526, null, 1, 0);
    }

    /**
     * Shop screen 70. Each row's last argument is the id updateMain acts on: 502 SMS, 513 stats,
     * 504 friend picker, 507 the event, and plain screen ids otherwise. Rows 2, 4 and 5 and their
     * screens exist only online outside mode 1.
     */
    private void buildShopMenu() {
        menus[44] = createMenu(505, 547, null, 12, 5);
        menus[70] = createEmptyMenu(0, 8, 570);
        if (DCFish.online) {
            if (DCFish.hasExtra && DCFish.mode != 1 && DCFish.player.isRegistered()) {
                menus[70].addText(0, 0, ResourceStore.text(513), null, 502);
            }
            if (DCFish.mode == 1) {
                // True unless the token is an empty string: a missing token and a non-empty one
                // both show the row.
                if (Session.token != null && Session.token.length() > 0 || Session.token == null) {
                    menus[70].addText(1, 0, ResourceStore.text(651), null, 40);
                }
            } else {
                menus[70].addText(1, 0, ResourceStore.text(517), null, 10);
                menus[70].addText(2, 0, ResourceStore.text(666), null, 513);
                // Screens 93 to 98 make up the account flow. The stats screen 82 leads into it
                // with command 30 (to 93) or command 12 (to 97).
                menus[98] = createMenu(667, 682, null, 2, 7);
                menus[94] = createMenu(667, 676, null, 1, 0);
                menus[95] = createMenu(667, 677, null, 1, 0);
                menus[97] = new MenuScreen();
                menus[97].setGrid(0, 2, 0);
                menus[97].setTitle(ResourceStore.text(667), null, 1);
                menus[97].addText(0, 0, ResourceStore.text(678), null, 93);
                menus[97].addText(1, 0, ResourceStore.text(679), null, 96);
                menus[97].setCommand(0, 0);
                menus[97].setCommand(5, 1);
                menus[97].setSize(screenWidth, screenHeight);
                menus[93] = new MenuScreen();
                menus[93].setGrid(0, 3, 0);
                menus[93].setTitle(ResourceStore.text(667), null, 1);
                menus[93].addInput(0, 2, ResourceStore.getSetting(8), ResourceStore.text(625), null, 12, 0);
                menus[93].addText(1, 0, ResourceStore.text(624), null, 510);
                menus[93].setCommand(0, 0);
                menus[93].setCommand(5, 1);
                menus[93].setSize(screenWidth, screenHeight);
                menus[96] = new MenuScreen();
                menus[96].setGrid(0, 3, 0);
                menus[96].setTitle(ResourceStore.text(667), null, 1);
                menus[96].addInput(0, 3, "", ResourceStore.text(627), null, 4, 0);
                menus[96].addText(1, 0, ResourceStore.text(624), null, 514);
                menus[96].setCommand(0, 0);
                menus[96].setCommand(5, 1);
                menus[96].setSize(screenWidth, screenHeight);
                menus[70].addText(4, 0, ResourceStore.text(515), null, 504);
                menus[70].addText(5, 0, ResourceStore.text(514), null, 68);
                // Screen 68 sends the typed text with outcome 8 from row 1 (result 503).
                menus[68] = createEmptyMenu(0, 2, 514);
                menus[68].addInput(0, 1, "", ResourceStore.text(519), null, 24, 0);
                menus[68].setCommand(1, 0);
                menus[68].setCommand(5, 1);
                menus[68].addText(1, 0, ResourceStore.text(514), null, 503);
                menus[68].setSize(screenWidth, screenHeight);
                menus[37] = createMenu(521, 522, null, 2, 7);
                buildChoiceMenu();
            }
        }
        menus[70].addText(3, 0, ResourceStore.text(516), null, 71);
        // The inventory screen 71 is built together with the shop.
        buildInventory();
        if (DCFish.specialEvent) {
            menus[70].addText(6, 0, ResourceStore.text(389), null, 507);
        }
        menus[70].setCommand(0, 0);
        menus[70].setCommand(5, 1);
        menus[70].setSize(screenWidth, screenHeight);
    }

    /**
     * Adds help topic index as row index of 75, with result 25 + index, and builds screen 25 +
     * index for it. Topic 4 gets an extra text online, and one more when extras are also enabled.
     */
    private void buildInfoEntry(int index, int titleId, int textId) {
        String entryText = ResourceStore.text(textId);
        if (index == 4) {
            if (DCFish.online) {
                entryText = entryText + ResourceStore.text(569);
            }
            if (DCFish.online && DCFish.hasExtra) {
                entryText = entryText + ResourceStore.text(568);
            }
        }
        menus[75].addIcon(index, 0, ResourceStore.text(titleId), sprites[263], 25 + index);
        menus[25 + index] = createMenu(titleId, -1, null, 0, 5);
        menus[25 + index].addText(0, 1, entryText, null, 0);
        menus[25 + index].setSize(screenWidth, screenHeight);
    }

    /**
     * Row 4 with result 102; the settings screen reads row 4's value back as the volume.
     */
    public static void addVolumeSlider(MenuScreen menuScreen) {
        menuScreen.addSlider(4, ResourceStore.text(386), sprites[264], ResourceStore.getVolume(), 5, 102);
    }

    /**
     * Single-row message box of the default size: a heading, an optional body with format
     * replacements, and up to two commands, where 0 means none.
     */
    public static MenuScreen createMenu(int headingId, int textId, String[] replacements, int bottomLeftCommand, int bottomRightCommand) {
        MenuScreen menu = createEmptyMenu(1, 1, headingId);
        if (textId != -1) {
            String menuText = ResourceStore.text(textId);
            if (replacements != null) {
                menuText = ResourceStore.format(menuText, replacements);
            }
            menu.addText(0, 1, menuText, null, 0);
        }
        menu.setSize(screenWidth, screenHeight);
        menu.setFont(fontLarge);
        if (bottomRightCommand != 0) {
            menu.setCommand(bottomRightCommand, 1);
        }
        if (bottomLeftCommand != 0) {
            menu.setCommand(bottomLeftCommand, 0);
        }
        return menu;
    }

    /**
     * Player screen 85: row 0 returns 516 (outcome 17), and row 1 opens the detail list 86 online
     * or the own detail screen 47 offline. Row 2 returns 511 (ranking) online outside mode 1.
     * Detail screen 47 + i belongs to genome i.
     */
    public final void buildPlayerMenu() {
        menus[85] = createEmptyMenu(0, 5, 590);
        menus[85].addText(0, 0, ResourceStore.text(652), null, 516);
        menus[47] = buildDetailMenu(0);
        if (DCFish.online) {
            menus[85].addText(1, 0, ResourceStore.text(592), null, 86);
            // Sized for every genome plus two rows.
            menus[86] = createEmptyMenu(0, 2 + DCFish.player.count, 0);
            menus[86].setTitle(ResourceStore.text(629), null, 1);
            menus[86].addText(0, 0, ResourceStore.text(633), null, 47);
            if (DCFish.player.isRegistered()) {
                // Genome 0 is the player's own and already has row 0. Others are listed only for
                // registered players and only when they have catches, so rows of genomes without
                // catches stay empty.
                for (int i = 1; i < DCFish.player.count; i++) {
                    if (DCFish.player.getGenome(i).getCatchTotal() > 0) {
                        menus[86].addText(i, 0, DCFish.player.getGenome(i).name, null, 47 + i);
                        menus[47 + i] = buildDetailMenu(i);
                    }
                }
            }
            menus[86].setCommand(0, 0);
            menus[86].setCommand(5, 1);
            menus[86].setSize(screenWidth, screenHeight);
        } else {
            menus[85].addText(1, 0, ResourceStore.text(633), null, 47);
        }
        if (DCFish.online && DCFish.mode != 1) {
            menus[85].addText(2, 0, ResourceStore.text(628), null, 511);
        }
        menus[85].setCommand(0, 0);
        menus[85].setCommand(5, 1);
        menus[85].setSize(screenWidth, screenHeight);
    }

    /**
     * Counts two rows per caught species, one for the icon and one for the line, and adds one row
     * to the grid. Example: two species caught give rowCount 6 and a 7-row grid; a rowCount still
     * at 2 means nothing was caught.
     */
    private static MenuScreen buildDetailMenu(int genomeIndex) {
        MenuScreen det = new MenuScreen();
        int rowCount = 2;
        if (DCFish.scoreTable != null) {
            Enumeration scoreKeys = DCFish.scoreTable.keys();
            while (scoreKeys.hasMoreElements()) {
                Integer scoreKey = (Integer) scoreKeys.nextElement();
                if (DCFish.scoreTable.get(scoreKey) != null && DCFish.player.getGenome(genomeIndex).getCatchCount(scoreKey) > 0) {
                    rowCount++;
                    rowCount++;
                }
            }
        }
        det.setGrid(2, rowCount + 1, 0);
        if (genomeIndex == 0) {
            det.setTitle(ResourceStore.text(633), null, 1);
            // Only the own genome shows a note when nothing was caught.
            if (rowCount == 2) {
                det.addText(0, 1, ResourceStore.text(699), null, 0);
            }
        } else {
            det.setTitle(DCFish.player.getTitle(genomeIndex), null, 1);
        }
        // Walks the table a second time with the same count test. The icon row is added only when
        // the icon is not null, which leaves grid rows unused.
        if (DCFish.scoreTable != null && rowCount > 2) {
            Enumeration scoreKeys = DCFish.scoreTable.keys();
            int itemId = 0;
            while (scoreKeys.hasMoreElements()) {
                Integer scoreKey = (Integer) scoreKeys.nextElement();
                Vector scoreInfo;
                if ((scoreInfo = (Vector) DCFish.scoreTable.get(scoreKey)) != null) {
                    String name = (String) scoreInfo.elementAt(0);
                    int iconIdx = (Integer) scoreInfo.elementAt(1);
                    int count;
                    if ((count = DCFish.player.getGenome(genomeIndex).getCatchCount(scoreKey)) > 0) {
                        if (DCFish.icons[iconIdx] != null) {
                            det.addText(itemId++, 1, "", DCFish.icons[iconIdx], 0);
                        }
                        // Text 573 takes the species name and the count.
                        String line = ResourceStore.format(ResourceStore.text(573),
                                new String[]{name, "" + count});
                        det.addText(itemId++, 1, line, null, 0);
                    }
                }
            }
        }
        det.setSize(screenWidth, screenHeight);
        det.setCommand(5, 1);
        return det;
    }

    /**
     * Builds inventory screen 71 with two images drawn here: a row of five star cells filled up to
     * the star count, and, below five stars, a progress bar.
     */
    private void buildInventory() {
        menus[71] = new MenuScreen();
        menus[71].setGrid(1, 7, 1);
        if (DCFish.mode != 1) {
            menus[71].setTitle(DCFish.player.name, null, 1);
        } else {
            menus[71].setTitle(ResourceStore.text(642), null, 1);
        }
        // Each cell is its width plus a 2 pixel gap, five in a row.
        Image starBar = Image.createImage((DCFish.cellSprite.getWidth() + 2) * 5, DCFish.cellSprite.getHeight() + 3);
        int stars = DCFish.player.stars;
        Graphics g2;
        (g2 = starBar.getGraphics()).setColor(11712334);
        g2.fillRect(0, 0, starBar.getWidth(), starBar.getHeight());
        int starX = DCFish.cellSprite.getAnchorX();
        for (int i = 0; i < 5; i++) {
            // Example: 3 stars draw three filled cells and two empty ones.
            if (i < stars) {
                DCFish.cellSprite.draw(g2, starX, 0);
            } else {
                DCFish.emptyCell.draw(g2, starX, 0);
            }
            starX += DCFish.cellSprite.getWidth() + 2;
        }
        menus[71].addText(2, 1, null, new Image[]{starBar}, 0);
        if (stars < 5) {
            menus[71].addText(3, 1, ResourceStore.text(639), null, 0);
            Image barImage = Image.createImage(DCFish.barFrame.getWidth() + 2, DCFish.barFrame.getHeight() + 3);
            // Example for a registered player with 2 stars: the denominator is levelCosts[2] =
            // 48000, and a delta of 12000 gives barWidth * 36000 / 48000, three quarters of the
            // bar.
            int delta = DCFish.player.getStat() - DCFish.player.statCap;
            int filled;
            if (DCFish.mode != 1 && DCFish.player.isRegistered()) {
                filled = DCFish.barWidth * (levelCosts[stars] - delta) / levelCosts[stars];
            } else {
                filled = DCFish.barWidth * (levelDelays[stars] - delta) / levelDelays[stars];
            }
            Graphics g3;
            (g3 = barImage.getGraphics()).setColor(11712334);
            g3.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
            DCFish.barFrame.draw(g3, DCFish.barFrame.getAnchorX(), 0);
            // The clip limits the fill sprite to the filled width over the frame.
            g3.setClip(0, 0, filled, DCFish.barFrame.getHeight());
            DCFish.barFill.draw(g3, DCFish.barFrame.getAnchorX(), 0);
            menus[71].addText(4, 1, null, new Image[]{barImage}, 0);
        }
        // Outside mode 1 the screen shows the display name and command 29, which requests outcome
        // 5.
        if (DCFish.mode != 1) {
            menus[71].addText(5, 1, ResourceStore.format(ResourceStore.text(638), new String[]{DCFish.player.displayName}), null, 0);
            menus[71].addText(6, 1, ResourceStore.text(755), null, 0);
            menus[71].setCommand(29, 0);
        }
        menus[71].setCommand(5, 1);
        menus[71].setSize(screenWidth, screenHeight);
    }

    /**
     * Each friend name's row and id both equal its index in friendNames, and updateMain uses that id
     * to read friendIds. The two arrays must therefore stay parallel. The player's own name gets no
     * row, and the last two rows are fixed.
     */
    private void buildChoiceMenu() {
        int rows = 2;
        if (friendNames != null) {
            rows = 2 + friendNames.length;
        }
        menus[69] = createEmptyMenu(0, rows, 525);
        if (friendNames != null) {
            for (int i = 0; i < friendNames.length; i++) {
                if (!friendNames[i].equals(DCFish.player.name)) {
                    menus[69].addText(i, 0, friendNames[i], null, i);
                }
            }
        }
        // The last two rows are fixed: 89 opens the typed name entry, and 505 requests outcome 10.
        menus[69].addText(rows - 2, 0, ResourceStore.text(530), null, 89);
        menus[69].addText(rows - 1, 0, ResourceStore.text(637), null, 505);
        menus[69].setCommand(0, 0);
        menus[69].setCommand(5, 1);
        menus[69].setSize(screenWidth, screenHeight);
        // Screen 89 sends the typed name with outcome 9, the same as picking a listed friend.
        menus[89] = createEmptyMenu(0, 2, -1);
        menus[89].setTitle(ResourceStore.text(634), null, 1);
        menus[89].addInput(0, 0, "", ResourceStore.text(635), null, 24, 0);
        menus[89].addText(1, 0, ResourceStore.text(634), null, 504);
        menus[89].setCommand(0, 0);
        menus[89].setCommand(5, 1);
        menus[89].setSize(screenWidth, screenHeight);
    }

    /**
     * One menu per slot: 11 to 15 hold slots 0 to 4, so getItemSlot must return 0 to 4.
     * Rows start at 1 because the counter is raised before use; the 15 rows fit 14 items per
     * slot.
     */
    private void buildSlotMenus() {
        if (slotIndex == null) {
            slotIndex = new int[5];
        }
        int[] slotCounts = new int[5];
        // Slot screen ids are 11 plus the slot number; each gets its slot name as title.
        for (int i = 11; i < 16; i++) {
            menus[i] = createEmptyMenu(0, 15, 0);
            menus[i].setFont(fontLarge);
            menus[i].setTitle(Genome.getSlotName(i - 11), null, 1);
        }
        for (int i = 0; i < Genome.getItemCount(); i++) {
            String itemName;
            // Items with an empty name get no row.
            if ((itemName = DCFish.genome.getItemName(i)).length() > 0) {
                int slotIdx = DCFish.genome.getItemSlot(i);
                slotCounts[slotIdx]++;
                // Items past getLastUnlocked get sprite 241 and item state 1. Selecting one opens
                // screen 104, which then returns to this slot through passThroughTarget.
                if (i > DCFish.genome.getLastUnlocked()) {
                    menus[11 + slotIdx].addIcon(slotCounts[slotIdx], 0, itemName, sprites[241], i);
                    menus[11 + slotIdx].setItemState(slotCounts[slotIdx], 1);
                } else if (Genome.isFlagged(i)) {
                    menus[11 + slotIdx].addIcon(slotCounts[slotIdx], 0, itemName, sprites[242], i);
                } else {
                    // Remembers the row of the equipped item for each slot, so updateMain can
                    // take the sprite 240 mark off that row.
                    boolean equipped = DCFish.genome.getEquipped(slotIdx) == i;
                    if (equipped) {
                        slotIndex[slotIdx] = slotCounts[slotIdx];
                    }
                    menus[11 + slotIdx].addIcon(slotCounts[slotIdx], 0, itemName, equipped ? sprites[240] : null, i);
                }
            }
        }
        // Command 10 leaves a slot screen through the code after updateMain's command switch.
        for (int i = 11; i < 16; i++) {
            // Half the space above the command bar, for example (320 - 20) >> 1 = 150.
            int menuY = ResourceStore.getHeight() - ResourceStore.getBarHeight() >> 1;
            menus[i].setSize(screenWidth, menuY);
            menus[i].setCommand(0, 0);
            menus[i].setCommand(10, 1);
        }
        // Screen 104 tells the player that an item is still locked; back returns to
        // passThroughTarget.
        menus[104] = createMenu(653, 654, null, 0, 5);
    }

    /**
     * A titleId of -1 leaves the menu without a title.
     */
    public static MenuScreen createEmptyMenu(int columns, int rows, int titleId) {
        MenuScreen emptyMenu;
        (emptyMenu = new MenuScreen()).setGrid(columns, rows, 0);
        if (titleId != -1) {
            emptyMenu.setTitle(ResourceStore.text(titleId), null, 1);
        }
        return emptyMenu;
    }

    /**
     * Number of load stages: 0 to 2, then one per sprite index 0 to 271 at stages 3 to 274, and
     * stage 275 builds the menus.
     */
    public static int getSpriteCount() {
        return 276;
    }

    // Runs one loading step and returns the next stage.
    public final int advanceLoad(int stage) {
        // Each stage returns stage + 1 at the bottom, and break loading ends a stage early with
        // the same result; only the sprite loop returns its own stage.
        loading: {
            if (stage == 0) {
                if (sprites == null) {
                    sprites = new Sprite[272];
                }
                DCFish.genome.sprites = sprites;
                // Reads 271 resource ids for sprite indices 1 to 271. On an IOException the ids
                // not yet read stay 0, and those sprites are skipped.
                DataInputStream dis = ResourceStore.openStream(393216);
                try {
                    resourceIds = new int[272];
                    spriteStates = new byte[272];
                    for (int i = 1; i < 272; i++) {
                        resourceIds[i] = dis.readInt();
                    }
                    dis.close();
                } catch (IOException e) {
                }
                for (int j = 0; j < sprites.length; j++) {
                    if (spriteStates[j] == 3) {
                        sprites[j] = null;
                        spriteStates[j] = 0;
                    }
                }
                // The new states start at 0, so the marks made now and in stage 2 decide which
                // sprites load.
                preloadSprites();
            } else if (stage == 1) {
                if (bgImage == null) {
                    bgImage = Sprite.loadImage(262144, 0, 1);
                }
                if (tileImage == null) {
                    tileImage = Sprite.loadImage(262146, 0, 1);
                }
            } else if (stage == 2) {
                // The map loader needs the sprite array and bgImage from stage 1. Afterwards each
                // occupied map slot marks the sprite its type uses.
                DCFish.player.load(sprites, bgImage);
                spriteMap = DCFish.player.spriteMap;
                int[][] slots = DCFish.player.slots;
                for (int i = 0; i < 110; i++) {
                    if (slots[i][0] != 0) {
                        markSpriteNeeded(Zone.spriteIndex(slots[i][0]));
                    }
                }
            } else {
                if (stage < getSpriteCount() - 1) {
                    // The sprite index is stage - 3.
                    int spriteIndex = stage - 3;
                    do {
                        // 0 and -1 mean no resource; such indices fall through to the skip at the
                        // end of the loop.
                        if (resourceIds[spriteIndex] != -1 && resourceIds[spriteIndex] != 0) {
                            if (resourceIds[spriteIndex] == -1) {
                                sprites[spriteIndex] = null;
                                break loading;
                            }
                            // The UI sprites listed here take the second branch, where the same
                            // frames are used for all three entries. Other sprites load their
                            // frames as they are.
                            if (spriteIndex != 240 && spriteIndex != 259 && spriteIndex != 258 && spriteIndex != 267
                                    && spriteIndex != 257 && spriteIndex != 266 && spriteIndex != 263 && spriteIndex != 262
                                    && spriteIndex != 264 && spriteIndex != 260 && spriteIndex != 256 && spriteIndex != 255
                                    && spriteIndex != 261 && spriteIndex != 268 && spriteIndex != 269 && spriteIndex != 265
                                    && spriteIndex != 240 && spriteIndex != 241 && spriteIndex != 242) {
                                // Unmarked sprites are not loaded, and the stage still advances by
                                // one.
                                if (spriteStates[spriteIndex] != 1 && spriteStates[spriteIndex] != 4) {
                                    break loading;
                                }
                                boolean isBounceSprite = spriteIndex == 254 || spriteIndex == 253 || spriteIndex == 251
                                        || spriteIndex == 252 || spriteIndex == 250 || spriteIndex == 249
                                        || spriteIndex == 243 || spriteIndex == 244 || spriteIndex == 245;
                                // A sprite kept from an earlier load is not loaded again.
                                if (sprites[spriteIndex] == null) {
                                    sprites[spriteIndex] = new Sprite(Sprite.loadFrames(resourceIds[spriteIndex]), isBounceSprite);
                                }
                                // Needed sprites become 2, which releaseSprites frees; optional
                                // ones become 5 and stay.
                                if (spriteStates[spriteIndex] == 1) {
                                    spriteStates[spriteIndex] = 2;
                                    break loading;
                                }
                                spriteStates[spriteIndex] = 5;
                                break loading;
                            }
                            if (spriteStates[spriteIndex] != 1 && spriteStates[spriteIndex] != 4) {
                                break loading;
                            }
                            if (sprites[spriteIndex] == null) {
                                short[] frames = Sprite.loadFrames(resourceIds[spriteIndex]);
                                // The flag is true only for sprite 261.
                                sprites[spriteIndex] = new Sprite(new short[][]{frames, frames, frames}, spriteIndex == 261);
                            }
                            if (spriteStates[spriteIndex] == 1) {
                                spriteStates[spriteIndex] = 2;
                                break loading;
                            }
                            spriteStates[spriteIndex] = 5;
                            break loading;
                        }
                        // no resource for this sprite, skip to the next one
                        stage++;
                        // Skipping goes on through empty indices within one call, so a call loads
                        // at most one sprite. Example: if indices 270 and 271 are empty at stage
                        // 273, the loop reaches 275 and returns it, and the next call runs the
                        // final stage.
                        sprites[spriteIndex] = null;
                        spriteIndex = stage - 3;
                    } while (stage != getSpriteCount() - 1);
                    return stage;
                }
                // Final stage: sizes derived from the head height, then every menu and the item
                // bar.
                barHeight = DCFish.genome.getHeadHeight() + 20;
                groundHeight = (DCFish.genome.getHeadHeight() >> 1) + 5;
                buildMenus(-1);
                buildItemMenus();
                // A screen requested before loading ends is kept. Otherwise a new genome starts at
                // 74 with leaving blocked, and an existing one starts at the prompt 1000.
                if (nextScreen == -1) {
                    if (!DCFish.genome.exists()) {
                        canExit = false;
                        nextScreen = 74;
                    } else {
                        canExit = true;
                        nextScreen = 1000;
                    }
                }
                // A resume overrides that choice: 1005 when online with a genome, otherwise the
                // intro 1003.
                if (DCFish.player.resumePending) {
                    if (DCFish.online && DCFish.genome.exists()) {
                        nextScreen = 1005;
                    } else {
                        nextScreen = 1003;
                    }
                    helpTimer = 0;
                } else {
                    // Otherwise the camera starts on main item 0 with the pan already finished.
                    animStep = 1024;
                    selectedIndex = 0;
                    itemMenus[selectedIndex].refresh();
                    curX = Random.toFixed(DCFish.player.menuX(0));
                    curY = Random.toFixed(DCFish.player.menuY(0));
                    // Registered players get the banner for 10000.
                    if (DCFish.player.isRegistered()) {
                        helpBox = new MenuScreen();
                        helpBox.setGrid(1, 1, 1);
                        helpBox.setTitle(ResourceStore.format(ResourceStore.text(648),
                                new String[]{DCFish.player.name,
                                "" + DCFish.player.stars}), null, 1);
                        helpBox.setSize(ResourceStore.getWidth(), ResourceStore.getHeight());
                        helpVisible = true;
                        helpTimer = 10000;
                    }
                }
            }
        }
        return stage + 1;
    }

    /**
     * Builds the labels shown in the bar under the map. The width is two thirds of the display,
     * cut further so arrow sprite 251 fits on both sides: with 240 pixels and a 20 pixel arrow,
     * min(160, 200) = 160.
     */
    public final void buildItemMenus() {
        menuLabels = new String[14];
        menuLabels[0] = ResourceStore.text(502);
        menuLabels[2] = ResourceStore.text(504);
        menuLabels[3] = ResourceStore.text(505);
        menuLabels[4] = ResourceStore.text(506);
        menuLabels[1] = ResourceStore.text(503);
        int maxWidth = ResourceStore.getWidth() / 3 << 1;
        int menuWidth;
        if (sprites[251] != null) {
            menuWidth = Math.min(maxWidth, ResourceStore.getWidth() - (sprites[251].getWidth() << 1));
        } else {
            // Without the arrow sprite, the bar takes all but a sixteenth of the width.
            menuWidth = ResourceStore.getWidth() - (ResourceStore.getWidth() >> 4);
        }
        // 15 entries: 0 to 13 are built here and 14 stays null.
        itemMenus = new MenuScreen[15];
        for (int i = 0; i < 14; i++) {
            itemMenus[i] = new MenuScreen();
            itemMenus[i].setGrid(2, 1, 1);
            itemMenus[i].setTitle(menuLabels[i], null, 1);
            itemMenus[i].setSize(menuWidth, 100);
        }
        // Entry 11 shows the name of the genome chosen on 1002, which refreshCursorTitle sets.
        itemMenus[11] = new MenuScreen();
        itemMenus[11].setGrid(2, 1, 1);
        itemMenus[11].setTitle("", null, 1);
        itemMenus[11].setSize(menuWidth, 100);
        // The bar starts hidden, a full rowHeight below its place.
        rowHeight = 2 * itemMenus[0].titleHeight;
        scrollOffset = rowHeight;
    }

    /**
     * Only raises state 0 to 1. Index 0 and indices out of range are ignored, and a sprite that is
     * already marked or loaded keeps its state.
     */
    public final void markSpriteNeeded(int spriteIndex) {
        if (spriteIndex > 0 && spriteIndex < 272 && spriteStates[spriteIndex] == 0) {
            spriteStates[spriteIndex] = 1;
        }
    }

    /**
     * Same rule with state 4, which loads the sprite but keeps it through releaseSprites.
     */
    private void markSpriteOptional(int spriteIndex) {
        if (spriteIndex > 0 && spriteIndex < 272 && spriteStates[spriteIndex] == 0) {
            spriteStates[spriteIndex] = 4;
        }
    }

    /**
     * Key type 0 is a key press mapped to actions 50, 56, 52, 54 and 53, which this method treats
     * as up, down, left, right and fire. Type 3 is a command, where command type 0 also counts as
     * fire and 2 or 3 as back. Menu screens get their keys forwarded; world views handle them
     * here.
     */
    public final void onKey(int keyType, int keyCode) {
        int mappedKey = ResourceStore.keyAction(keyCode);
        boolean fire = keyType == 0 && mappedKey == 53;
        // plainFire leaves out a fire key that has a lookupKey entry for 1, so such keys do not
        // submit the name forms.
        boolean plainFire = fire && ResourceStore.lookupKey(keyCode, 1) == null;
        boolean back = false;
        if (keyType == 3) {
            int commandType = ResourceStore.keyType(keyCode);
            fire |= commandType == 0;
            back = commandType == 2 || commandType == 3;
        }
        if (currentScreen < 1000) {
            // On slot screens, keys 52 and 54 switch the slot with a slide and are not passed to
            // the menu.
            if (keyType == 0 && isSlotScreen(currentScreen) && (mappedKey == 52 || mappedKey == 54)) {
                startSlide(mappedKey);
                return;
            }
            // Name entry 90 accepts fire or command 3 only with at least 3 characters; a shorter
            // name swallows the key.
            if ((plainFire || keyType == 3 && keyCode == 3) && currentScreen == 90) {
                String friendName;
                if ((friendName = menus[90].getText(0)).length() >= 3) {
                    startWithName(friendName);
                    return;
                }
            } else {
                // Group entry 10 submits on fire or on command 1.
                if ((plainFire || keyType == 3 && keyCode == 1) && currentScreen == 10) {
                    submitNickname();
                    return;
                }
                // Keys are dropped while outcome 19 (language change) is pending, or after outcome
                // 21 (leaving settings) was reported.
                if (pendingOutcome != 19 && lastOutcome != 21 && currentScreen != -1) {
                    menus[currentScreen].onKey(keyCode, keyType);
                    return;
                }
            }
        } else if (currentScreen == 1001) {
            // Fire only sets a flag; updateModal acts on it in the next update, after that
            // update's pan step.
            if (fire) {
                selectPressed = true;
                return;
            }
            if (keyType == 0) {
                if (mappedKey == 50) {
                    selectedIndex = navUp[selectedIndex];
                    // Mode 1 skips item 1: landing on it applies the same direction once more.
                    if (DCFish.mode == 1 && selectedIndex == 1) {
                        selectedIndex = navUp[selectedIndex];
                    }
                } else if (mappedKey == 56) {
                    selectedIndex = navDown[selectedIndex];
                    if (DCFish.mode == 1 && selectedIndex == 1) {
                        selectedIndex = navDown[selectedIndex];
                    }
                } else if (mappedKey == 52) {
                    selectedIndex = navLeft[selectedIndex];
                    if (DCFish.mode == 1 && selectedIndex == 1) {
                        selectedIndex = navLeft[selectedIndex];
                    }
                } else if (mappedKey == 54) {
                    selectedIndex = navRight[selectedIndex];
                    if (DCFish.mode == 1 && selectedIndex == 1) {
                        selectedIndex = navRight[selectedIndex];
                    }
                }
                // Pans from the current camera position to the new item and shows its label.
                setTarget(Random.fromFixed(curX), Random.fromFixed(curY), DCFish.player.menuX(selectedIndex), DCFish.player.menuY(selectedIndex));
                itemMenus[selectedIndex].refresh();
                return;
            }
            if (back) {
                nextScreen = 74;
                return;
            }
        } else if (currentScreen == 1002) {
            if (fire) {
                // Fire starts the visit to the genome under the cursor.
                updateItemTitle();
                return;
            }
            if (back) {
                enterPlace(1, false);
                return;
            }
            // Left and right wrap the cursor among the player's genomes, but not during a visit
            // pan. Example: with 3 genomes, left from 0 gives 2.
            if (keyType == 0 && !transitionActive && (mappedKey == 52 || mappedKey == 54)) {
                if (mappedKey == 52) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = DCFish.player.count - 1;
                    }
                    refreshCursorTitle();
                } else {
                    cursorIndex++;
                    if (cursorIndex >= DCFish.player.count) {
                        cursorIndex = 0;
                    }
                    refreshCursorTitle();
                }
                setTarget(Random.fromFixed(curX), Random.fromFixed(curY), DCFish.player.slotX(cursorIndex), DCFish.player.slotY(cursorIndex));
                return;
            }
        } else if (fire) {
            // Fire skips the rest of an intro or wait screen.
            if (currentScreen == 1003) {
                nextScreen = 41;
                return;
            }
            if (currentScreen == 1004) {
                if (!canExit) {
                    nextScreen = 42;
                    return;
                }
                enterPlace(0, false);
                return;
            }
            if (currentScreen == 1005) {
                if (DCFish.hasExtra) {
                    nextScreen = 46;
                    return;
                }
                enterPlace(0, false);
            }
        }
    }

    /**
     * Starts a new pan. Positions come in as pixels and are stored in fixed point, and animStep 0
     * restarts the progress.
     */
    private void setTarget(int startX, int startY, int endX, int endY) {
        curX = Random.toFixed(startX);
        curY = Random.toFixed(startY);
        this.startX = curX;
        this.startY = curY;
        targetX = Random.toFixed(endX);
        targetY = Random.toFixed(endY);
        animStep = 0;
    }

    /**
     * Slot screens 11 to 15 wrap in both directions. slideOffset starts at the width minus one side
     * margin, e.g. 240 - 30 = 210 for a 180 pixel menu. updateShrink takes 35 off per update, so
     * the slide lasts 6 updates.
     */
    private void startSlide(int keyCode) {
        int targetScreen = currentScreen;
        slideDir = keyCode == 52 ? 1 : -1;
        slideFromIndex = currentScreen;
        slideOffset = ResourceStore.getWidth() - (ResourceStore.getWidth() - screenWidth >> 1);
        if (keyCode == 54) {
            if (++targetScreen > 15) {
                targetScreen = 11;
            }
        } else if (keyCode == 52 && --targetScreen < 11) {
            targetScreen = 15;
        }
        nextScreen = targetScreen;
    }

    /**
     * Pans to main item place and switches to 1001. checkDailyMessage runs after nextScreen is
     * set, so a daily message on 67 replaces that request, and its command 1 then leads on to
     * 1001.
     */
    private void enterPlace(int place, boolean skipPrompt) {
        setTarget(Random.fromFixed(curX), Random.fromFixed(curY), DCFish.player.menuX(place), DCFish.player.menuY(place));
        nextScreen = 1001;
        checkDailyMessage();
        selectedIndex = place;
        itemMenus[selectedIndex].refresh();
    }

    /**
     * Fills visit screen 0 for the genome under the cursor and starts the pan to it. When the pan
     * ends, update opens screen 1 for the player's own genome or screen 0 for any other. The
     * answer count starts again at 0.
     */
    private void updateItemTitle() {
        Genome g = DCFish.player.getGenome(cursorIndex);
        String statusText = ResourceStore.format(ResourceStore.text(609), new String[]{g.getGroup()});
        menus[0].setTitle(g.name, null, 1);
        menus[0].addText(0, 1, statusText, null, 0);
        menus[0].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        prepareVisit();
        resultCount = 0;
    }

    /**
     * Shows the chosen genome's name in item bar 11 and restarts sprite 253 at frame 0.
     */
    private void refreshCursorTitle() {
        itemMenus[11].setTitle(DCFish.player.getGenome(cursorIndex).name, null, 1);
        itemMenus[11].setSize(ResourceStore.getWidth() >> 1, 100);
        sprites[253].setFrame(0);
    }

    /**
     * Picks one of four texts by whether the visited genome is active and whether exactly one
     * answer was right, then opens result screen 2. Example: 3 right answers for an inactive
     * genome use text 610.
     */
    private void showResult() {
        Genome g;
        String result;
        if ((g = DCFish.player.getGenome(cursorIndex)).isActive()) {
            if (resultCount == 1) {
                result = ResourceStore.format(ResourceStore.text(613), new String[]{"" + resultCount});
            } else {
                result = ResourceStore.format(ResourceStore.text(612), new String[]{"" + resultCount});
            }
        } else if (resultCount == 1) {
            result = ResourceStore.format(ResourceStore.text(611), new String[]{"" + resultCount});
        } else {
            result = ResourceStore.format(ResourceStore.text(610), new String[]{"" + resultCount});
        }
        menus[2].setTitle(g.name, null, 1);
        menus[2].addText(0, 1, result, null, 0);
        menus[2].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        nextScreen = 2;
    }

    public static boolean isSlotScreen(int screenIndex) {
        if (screenIndex >= 11 && screenIndex <= 15) {
            return true;
        }
        return false;
    }

    /**
     * Acts on the main map item chosen on 1001. Items that need a genome send the player to 35
     * first.
     */
    private void onMenuSelect() {
        transitioning = false;
        switch (selectedIndex) {
            case 0:
                nextScreen = 1001;
                pendingOutcome = 1;
                return;
            case 1:
                // Starts a visit: unregistered players see prompt 21, and others choose a genome
                // on 1002.
                question = 0;
                if (!DCFish.player.isRegistered()) {
                    nextScreen = 21;
                    return;
                }
                nextScreen = 1002;
                return;
            case 2:
                if (!DCFish.genome.exists()) {
                    nextScreen = 35;
                    return;
                }
                // The snapshot is taken before the slot screens open; hasChanged is checked when
                // they are left.
                DCFish.genome.snapshot();
                nextScreen = 11;
                return;
            case 3:
                if (!DCFish.genome.exists()) {
                    nextScreen = 35;
                    return;
                }
                // Order of the shop checks: offline without an event goes to inventory 71, mode 1
                // goes to the shop, a pending offer goes to 76 once, and unregistered players go
                // to 44.
                if (!DCFish.specialEvent && !DCFish.online) {
                    nextScreen = 71;
                    return;
                }
                if (DCFish.mode == 1) {
                    nextScreen = 70;
                    return;
                }
                if (offerPurchase) {
                    nextScreen = 76;
                    offerPurchase = false;
                    return;
                }
                if (!DCFish.player.isRegistered()) {
                    nextScreen = 44;
                    return;
                }
                nextScreen = 70;
                return;
            case 4:
                if (!DCFish.genome.exists()) {
                    nextScreen = 35;
                    return;
                }
                nextScreen = 85;
                return;
            case 5:
                nextScreen = 78;
                return;
            case 6:
                nextScreen = 75;
                return;
            case 7:
                nextScreen = 17;
                return;
            case 8:
                enterPlace(8, false);
                pendingOutcome = 3;
                return;
            case 9:
                nextScreen = 72;
                return;
            case 10:
                // Item 10 sets the SMS texts before outcome 2 is reported.
                SmsController.setDefaultText(ResourceStore.text(392));
                SmsController.setPayloadText(ResourceStore.text(641));
                enterPlace(10, false);
                pendingOutcome = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Asks the next question of the visit on screen 5, up to 5 questions. When the genome has no
     * task left or the limit is reached, the counter resets and the result screen follows.
     */
    private void showNextEntry() {
        Genome g = DCFish.player.getGenome(cursorIndex);
        question = g.nextTask();
        pollCount++;
        if (question != -1 && pollCount <= 5) {
            menus[5].setTitle(DCFish.player.getTitle(cursorIndex), null, 1);
            String desc = ResourceStore.text(Genome.ACHIEVEMENT_TEXT_IDS[question]);
            // For questions 3 and 1 the text names the item of slot 4 or slot 2: the equipped one
            // when the achievement value is 1, another one otherwise, and question 0 names a fish
            // the same way. The right answer is command 2 (answer 1) exactly when that value is 1.
            if (question == 3) {
                if (g.getAchievement(question) == 1) {
                    desc = ResourceStore.format(desc, new String[]{g.getEquippedName(4)});
                } else {
                    desc = ResourceStore.format(desc, new String[]{g.getRandomOtherItemName(4)});
                }
            } else if (question == 0) {
                desc = ResourceStore.format(desc, new String[]{g.getRandomFishName(g.getAchievement(question) == 1)});
            } else if (question == 1) {
                if (g.getAchievement(question) == 1) {
                    desc = ResourceStore.format(desc, new String[]{g.getEquippedName(2)});
                } else {
                    desc = ResourceStore.format(desc, new String[]{g.getRandomOtherItemName(2)});
                }
            }
            menus[5].addText(0, 1, desc, null, 0);
            menus[5].setSize(screenWidth, ResourceStore.getHeight() >> 1);
            nextScreen = 5;
            return;
        }
        pollCount = 0;
        showResult();
    }

    /**
     * On each call it applies a requested screen first, then the shrink and slide effects, then
     * either the visit pan, menu handling or world handling. After that it runs the banner and the
     * shared animations and hands over the outcome.
     */
    public final int update(int deltaTime) {
        if (nextScreen != -1) {
            changeScreen(nextScreen);
            nextScreen = -1;
        }
        updateShrink(deltaTime);
        // No menu or world update runs during a visit pan.
        if (transitionActive) {
            if (animStep < 1024) {
                updateSlide(deltaTime);
            } else {
                if (currentScreen == 8) {
                    // changeScreen(8) runs here a second time. transitionActive is still true at
                    // this point, so it skips prepareVisit and activates the menu instead.
                    changeScreen(8);
                } else if (cursorIndex == 0) {
                    nextScreen = 1;
                } else {
                    nextScreen = 0;
                }
                transitionActive = false;
            }
        } else if (currentScreen < 1000) {
            updateMain(deltaTime);
        } else {
            updateModal(deltaTime);
        }
        // The banner only runs on world views, and its time only passes while it shows. The
        // unsent-data sprite animates only while the banner is hidden.
        if (isHelpVisible()) {
            helpBox.update(DCFish.frameTime);
            helpTimer -= deltaTime;
            if (helpTimer <= 0) {
                helpVisible = false;
            }
        } else if (DCFish.player.hasUnsent(false)) {
            sprites[261].animate(DCFish.frameTime);
        }
        // These shared sprites animate on every screen.
        sprites[254].animate(DCFish.frameTime);
        sprites[253].animate(DCFish.frameTime);
        sprites[243].animate(DCFish.frameTime);
        sprites[244].animate(DCFish.frameTime);
        sprites[245].animate(DCFish.frameTime);
        // A new code is returned once: the next update clears lastOutcome back to 0 unless a code
        // is set again. Example: pendingOutcome 5 set in frame n is returned in frame n, and frame
        // n + 1 returns 0.
        if (pendingOutcome != lastOutcome) {
            lastOutcome = pendingOutcome;
            pendingOutcome = 0;
            // Outcomes other than 0, 2, 3 and 17 clear the current screen, so no menu gets keys
            // until a screen is set again.
            if (lastOutcome != 3 && lastOutcome != 2 && lastOutcome != 0 && lastOutcome != 17) {
                currentScreen = -1;
            }
        }
        return lastOutcome;
    }

    /**
     * Per-frame work for world views 1000 to 1005.
     */
    private void updateModal(int deltaTime) {
        switch (currentScreen) {
            case 1000:
                // showPrompt always requests a screen, so this case runs once per visit to 1000.
                showPrompt();
                return;
            case 1001:
                DCFish.player.update(DCFish.frameTime);
                sprites[251].animate(DCFish.frameTime);
                sprites[252].animate(DCFish.frameTime);
                sprites[250].animate(DCFish.frameTime);
                sprites[249].animate(DCFish.frameTime);
                itemMenus[selectedIndex].update(DCFish.frameTime);
                if (animStep < 1024) {
                    updateSlide(deltaTime);
                }
                // The flag from onKey is acted on after this frame's pan step and then cleared.
                if (selectPressed) {
                    onMenuSelect();
                    selectPressed = false;
                    return;
                }
                break;
            case 1002:
                DCFish.player.update(DCFish.frameTime);
                itemMenus[11].update(DCFish.frameTime);
                updateSlide(deltaTime);
                return;
            case 1003:
            case 1005:
                // Intro walk: the camera visits the waypoints of stepTable one pan at a time. It
                // stops after 2300 or when the camera rests on the last waypoint (216, 312),
                // whichever comes first.
                elapsed += deltaTime;
                if (animStep < 1024) {
                    updateSlide(deltaTime);
                    return;
                }
                stepCount++;
                if (elapsed < 2300 && (stepTable[3][0] * 24 != Random.fromFixed(curX) || stepTable[3][1] * 12 != Random.fromFixed(curY))) {
                    setTarget(Random.fromFixed(curX), Random.fromFixed(curY), stepTable[stepCount][0] * 24, stepTable[stepCount][1] * 12);
                    return;
                }
                // The intro asks for a new genome on 41; the resume screen 1005 shows 46 when
                // extras are enabled and goes to the map otherwise.
                if (currentScreen == 1003) {
                    nextScreen = 41;
                    return;
                }
                if (DCFish.hasExtra) {
                    nextScreen = 46;
                    return;
                }
                enterPlace(0, false);
                return;
            // Waits after the pan until elapsed reaches 4000. changeScreen starts elapsed at 0
            // only when coming from name entry 90, so from anywhere else the screen moves on right
            // after the pan.
            case 1004:
                if (animStep < 1024) {
                    updateSlide(deltaTime);
                    return;
                }
                elapsed += deltaTime;
                if (elapsed >= 4000) {
                    if (!canExit) {
                        nextScreen = 42;
                        return;
                    }
                    enterPlace(0, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame work for menu screens: the answer timer, the walk behind screen 41, then the
     * menu's own update. A result with [0] == 0 is a command with its id in [1]; [0] == 1 is a
     * chosen row with that row's result id in [1].
     */
    private void updateMain(int deltaTime) {
        if (timer >= 0) {
            if (currentScreen != 99) {
                timer -= deltaTime;
            }
            // When the delay ends, screen 5 checks the answer against the visited genome, while
            // screen 6 stores it on the player's own genome and asks the next question.
            if (timer < 0) {
                if (currentScreen == 5) {
                    if (DCFish.player.getGenome(cursorIndex).getAchievement(question) == answer) {
                        resultCount++;
                        nextScreen = 3;
                    } else {
                        nextScreen = 4;
                    }
                } else {
                    DCFish.genome.setAchievement(question, answer);
                    showNextEntry();
                }
            }
        }
        // Screen 41 keeps walking the waypoints behind its menu until it reaches the last one.
        if (currentScreen == 41) {
            if (animStep < 1024) {
                updateSlide(deltaTime);
            } else if (stepCount < stepTable.length - 1) {
                stepCount++;
                setTarget(Random.fromFixed(curX), Random.fromFixed(curY), stepTable[stepCount][0] * 24, stepTable[stepCount][1] * 12);
            }
        }
        int[] result;
        if ((result = menus[currentScreen].update(DCFish.frameTime)) != null) {
            transitioning = false;
        }
        handled: {
            if (result != null && result[0] == 0) {
                switch (result[1]) {
                    case 1:
                        // Command 1 mostly confirms a message; the screens listed here move on to
                        // a fixed next screen.
                        if (currentScreen == 43) {
                            canExit = true;
                            enterPlace(0, false);
                            pendingOutcome = 20;
                            break handled;
                        }
                        if (currentScreen == 7) {
                            nextScreen = 70;
                            break handled;
                        }
                        if (currentScreen == 9) {
                            nextScreen = 70;
                            break handled;
                        }
                        if (currentScreen == 105) {
                            nextScreen = 78;
                            break handled;
                        }
                        if (currentScreen == 35) {
                            if (DCFish.online) {
                                nextScreen = 80;
                                break handled;
                            }
                            nextScreen = 16;
                            break handled;
                        }
                        if (currentScreen == 1) {
                            nextScreen = 1002;
                            break handled;
                        }
                        // Leaving the result screen books the right answers as points, and
                        // rebuilds the slot menus when that unlocked items.
                        if (currentScreen == 2) {
                            if (resultCount > 0) {
                                DCFish.progressMade = true;
                            }
                            DCFish.genome.addPoints(resultCount);
                            if (DCFish.genome.hasNewUnlocks()) {
                                buildSlotMenus();
                            }
                            nextScreen = 1002;
                            break handled;
                        }
                        if (currentScreen == 101) {
                            pendingOutcome = 22;
                            break handled;
                        }
                        if (currentScreen == 67) {
                            nextScreen = 1001;
                            break handled;
                        }
                        // Input forms and detail screens stay open; any other screen returns to
                        // the map item.
                        if (currentScreen != 83 && currentScreen != 16 && currentScreen != 82 && currentScreen != 68
                                && currentScreen != 89 && (currentScreen < 47 || currentScreen > 63)) {
                            enterPlace(selectedIndex, true);
                        }
                        break handled;
                    case 2:
                        // Command 2 answers yes.
                        if (currentScreen == 45) {
                            Controller.getInstance().menuRequested = true;
                            break handled;
                        }
                        if (currentScreen == 19) {
                            requestOutcome(5);
                            return;
                        }
                        if (currentScreen == 18) {
                            requestOutcome(5);
                            break handled;
                        }
                        if (currentScreen == 46) {
                            SmsController.setDefaultText(ResourceStore.format(ResourceStore.text(614), new String[]{DCFish.player.displayName}));
                            SmsController.setPayloadText(ResourceStore.format(ResourceStore.text(640), new String[]{DCFish.player.displayName}));
                            enterPlace(0, false);
                            pendingOutcome = 2;
                            break handled;
                        }
                        if (currentScreen == 39 || currentScreen == 40) {
                            DCFish.mode = 0;
                            DCFish.locked = false;
                            pendingOutcome = 6;
                            break handled;
                        }
                        // An answer is taken only when no delay is running, and the commands are
                        // cleared for the delay.
                        if ((currentScreen == 5 || currentScreen == 6) && timer <= 0) {
                            timer = 1500;
                            answer = 1;
                            answerText = ResourceStore.text(366);
                            ResourceStore.clearCommands();
                            break handled;
                        }
                        // Confirming a visit starts the visited genome's questions against the
                        // player's genome.
                        if (currentScreen == 0) {
                            DCFish.player.getGenome(cursorIndex).startTasks(DCFish.genome);
                            showNextEntry();
                            break handled;
                        }
                        if (currentScreen == 36) {
                            helpBox = null;
                            helpVisible = false;
                            pendingOutcome = 4;
                            break handled;
                        }
                        if (currentScreen == 76) {
                            nextScreen = 77;
                            break handled;
                        }
                        // Screen 102 opens login 93 and records that the player came from there.
                        if (currentScreen == 102) {
                            showStatsMenu();
                            pendingPurchase = true;
                            nextScreen = 93;
                        }
                        break handled;
                    // Command 5 is back: each listed screen returns to its parent, and screens not
                    // listed return to the map item.
                    case 5:
                        transitioning = true;
                        if (currentScreen == 79) {
                            nextScreen = 78;
                            break handled;
                        }
                        if (currentScreen == 90) {
                            nextScreen = 16;
                            break handled;
                        }
                        if (currentScreen == 80) {
                            nextScreen = 41;
                            break handled;
                        }
                        // Leaving settings restarts the music that changeScreen stopped on the way
                        // in, and reports outcome 21.
                        if (currentScreen == 78) {
                            nextScreen = 74;
                            playRandomMusic();
                            pendingOutcome = 21;
                            break handled;
                        }
                        if (currentScreen == 17 || currentScreen == 75 || currentScreen == 72) {
                            nextScreen = 74;
                            break handled;
                        }
                        if (currentScreen == 89) {
                            nextScreen = 69;
                            break handled;
                        }
                        if (DCFish.online && (currentScreen == 69 || currentScreen == 82 || currentScreen == 71 || currentScreen == 68)) {
                            nextScreen = 70;
                            break handled;
                        }
                        if (!DCFish.online && currentScreen == 71) {
                            if (!DCFish.specialEvent) {
                                enterPlace(selectedIndex, true);
                                break handled;
                            }
                            nextScreen = 70;
                            break handled;
                        }
                        if (currentScreen == 97 || currentScreen == 98) {
                            nextScreen = 82;
                            break handled;
                        }
                        if (currentScreen == 96) {
                            nextScreen = 97;
                            break handled;
                        }
                        // On login screen 93, account state 0 goes back to the purchase prompt 102
                        // when the player came from there, or to stats 82 otherwise; other states
                        // go to 97.
                        if (currentScreen == 93) {
                            if (DCFish.accountState() == 0) {
                                if (pendingPurchase) {
                                    pendingPurchase = false;
                                    nextScreen = 102;
                                    break handled;
                                }
                                nextScreen = 82;
                                break handled;
                            }
                            nextScreen = 97;
                            break handled;
                        }
                        if (currentScreen == 22 || currentScreen == 23 || currentScreen == 24 || (currentScreen >= 25 && currentScreen <= 34)) {
                            nextScreen = 75;
                            break handled;
                        }
                        if (currentScreen == 86) {
                            nextScreen = 85;
                            break handled;
                        }
                        if (currentScreen >= 47 && currentScreen <= 63) {
                            if (DCFish.online && DCFish.mode != 1) {
                                nextScreen = 86;
                                break handled;
                            }
                            nextScreen = 85;
                            break handled;
                        }
                        if (currentScreen == 35) {
                            nextScreen = 41;
                            break handled;
                        }
                        // Back from the locked-item notice returns to the slot screen it came
                        // from.
                        if (currentScreen == 104) {
                            nextScreen = passThroughTarget;
                            break handled;
                        }
                        if (currentScreen == 83) {
                            nextScreen = 80;
                            break handled;
                        }
                        if (currentScreen == 92) {
                            nextScreen = 91;
                            break handled;
                        }
                        if (currentScreen == 101) {
                            nextScreen = returnScreen;
                            break handled;
                        }
                        if (currentScreen == 91) {
                            pendingOutcome = 15;
                            nextScreen = 85;
                            break handled;
                        }
                        enterPlace(selectedIndex, true);
                        break handled;
                    case 6:
                        nextScreen = 45;
                        break handled;
                    // Command 7 answers no; screens not listed return to the map item.
                    case 7:
                        if (currentScreen == 45) {
                            nextScreen = 74;
                            break handled;
                        }
                        if (currentScreen == 36) {
                            nextScreen = 78;
                            break handled;
                        }
                        if (currentScreen == 19) {
                            nextScreen = 1004;
                            pendingOutcome = 20;
                            break handled;
                        }
                        if ((currentScreen == 5 || currentScreen == 6) && timer <= 0) {
                            timer = 1500;
                            answerText = ResourceStore.text(371);
                            answer = 2;
                            ResourceStore.clearCommands();
                            break handled;
                        }
                        if (currentScreen == 76) {
                            if (!DCFish.genome.exists()) {
                                nextScreen = 35;
                                break handled;
                            }
                            if (!DCFish.player.isRegistered()) {
                                nextScreen = 40;
                            }
                            break handled;
                        }
                        if (currentScreen == 0) {
                            nextScreen = 1002;
                            break handled;
                        }
                        if (currentScreen == 102) {
                            nextScreen = 103;
                            break handled;
                        }
                        if (currentScreen == 40) {
                            pendingOutcome = 20;
                        }
                        enterPlace(selectedIndex, true);
                        return;
                    // Command 10 leaves the switch and reaches the code below for screen 16 and
                    // the slot screens.
                    case 10:
                        break;
                    // Command 12 moves a flow on to its next step.
                    case 12:
                        if (currentScreen == 21) {
                            nextScreen = 39;
                            break handled;
                        }
                        if (currentScreen == 44) {
                            nextScreen = 40;
                            break handled;
                        }
                        if (currentScreen == 41) {
                            if (DCFish.online) {
                                nextScreen = 80;
                                break handled;
                            }
                            nextScreen = 16;
                            break handled;
                        }
                        if (currentScreen == 42) {
                            nextScreen = 43;
                            break handled;
                        }
                        // Only the answer reaction screens 3 and 4 go on to the follow-up question
                        // below.
                        if (currentScreen != 3 && currentScreen != 4) {
                            if (currentScreen == 82) {
                                nextScreen = 97;
                            }
                            break handled;
                        }
                        // Below index 5 the follow-up asks about a random achievement the player's
                        // genome lacks; for other indices it asks about the same one, if the
                        // player lacks it. Either way the question goes to screen 6, or else the
                        // next visit question follows.
                        if (question < 5) {
                            question = DCFish.genome.randomMissingAchievement(false);
                            if (question != -1) {
                                menus[6].addText(0, 1, ResourceStore.text(Genome.ACHIEVEMENT_TEXT_IDS[question] + 1), null, 0);
                                menus[6].setSize(screenWidth, ResourceStore.getHeight() >> 1);
                                nextScreen = 6;
                                break handled;
                            }
                            showNextEntry();
                            break handled;
                        }
                        if (!DCFish.genome.hasAchievement(question)) {
                            menus[6].addText(0, 1, ResourceStore.text(Genome.ACHIEVEMENT_TEXT_IDS[question] + 1), null, 0);
                            menus[6].setSize(screenWidth, ResourceStore.getHeight() >> 1);
                            nextScreen = 6;
                            break handled;
                        }
                        showNextEntry();
                        break handled;
                    case 13:
                        nextScreen = 74;
                        break handled;
                    case 14:
                        if (currentScreen == 8) {
                            enterPlace(0, true);
                        }
                        break handled;
                    // Command 15 resumes from the pause screen.
                    case 15:
                        transitioning = true;
                        if (currentScreen == 99) {
                            // Pending action 12 returns with outcome 3, and action 5 sets screen
                            // 85 directly, without changeScreen, with outcome 17. Ranking screens
                            // 91 and 92 return with outcomes 12 and 13. Music restarts except when
                            // going back to a settings screen, where it was stopped.
                            if (DCFish.pendingAction == 12) {
                                pendingOutcome = 3;
                                nextScreen = savedScreen;
                            } else if (DCFish.pendingAction == 5) {
                                pendingOutcome = 17;
                                currentScreen = 85;
                            } else if (savedScreen != 91 && savedScreen != 92) {
                                nextScreen = savedScreen;
                                if (savedScreen != 78 && savedScreen != 36 && savedScreen != 79 && savedScreen != 105) {
                                    playRandomMusic();
                                }
                            } else {
                                if (savedScreen == 91) {
                                    pendingOutcome = 12;
                                }
                                if (savedScreen == 92) {
                                    pendingOutcome = 13;
                                }
                                nextScreen = savedScreen;
                            }
                        }
                        break handled;
                    case 20:
                        {
                            String gameLink;
                            // Opens the link only when it is not "nolink".
                            if (currentScreen == 72 && !(gameLink = ResourceStore.getSetting(10)).equals("nolink")) {
                                DCFish.openUrl(gameLink);
                            }
                            break handled;
                        }
                    // Command 30 opens login 93 on the stats screen 82; elsewhere it is handled
                    // like 28.
                    case 30:
                        if (currentScreen == 82) {
                            nextScreen = 93;
                            break handled;
                        }
                        // falls through
                    case 28:
                        // Command 28 on screens 3 and 4 ends the questions with the result;
                        // elsewhere it leaves the switch like command 10.
                        if (currentScreen == 3 || currentScreen == 4) {
                            showResult();
                            break handled;
                        }
                        break;
                    case 29:
                        requestOutcome(5);
                        break handled;
                    case 102:
                        // Extra command of the prompt: kind 5 requests outcome 5, and kind 25
                        // opens the pending link and, if that throws, drops both pending message
                        // flags.
                        if (secondaryIcon == 5) {
                            requestOutcome(5);
                            break handled;
                        }
                        if (secondaryIcon == 25) {
                            try {
                                DCFish.openUrl(DCFish.pendingUrl);
                            } catch (Exception e) {
                                DCFish.hasRandomMessage = false;
                                DCFish.pendingMessage = false;
                            }
                        }
                        break handled;
                    default:
                        break handled;
                }
                // Genome choices are done. Online, an invited name skips name entry and reports
                // outcome 18; offline, the genome is reset and shown on 1004.
                if (currentScreen == 16) {
                    if (DCFish.online) {
                        if (DCFish.invitedName == null) {
                            nextScreen = 90;
                            return;
                        }
                        startWithName(DCFish.invitedName);
                        DCFish.invitedName = null;
                        pendingOutcome = 18;
                        return;
                    }
                    DCFish.genome.reset(true);
                    buildSlotMenus();
                    nextScreen = 1004;
                    return;
                }
                // Leaving a slot screen: if a registered player online outside mode 1 changed the
                // genome, screen 19 asks first. Otherwise outcome 20 is requested when the genome
                // changed, and screen 1004 follows.
                if (isSlotScreen(currentScreen)) {
                    if (DCFish.online && DCFish.genome.hasChanged() && DCFish.player.isRegistered() && DCFish.mode != 1) {
                        nextScreen = 19;
                        return;
                    }
                    if (DCFish.genome.hasChanged()) {
                        pendingOutcome = 20;
                    }
                    nextScreen = 1004;
                    return;
                }
            }
        }
        if (result != null && result[0] == 1) {
            // Choosing a row on a slot screen: a locked item opens notice 104, and an item that is
            // not equipped gets equipped.
            if (currentScreen >= 11 && currentScreen <= 15) {
                int slot = currentScreen - 11;
                if (result[1] > DCFish.genome.getLastUnlocked()) {
                    passThroughTarget = currentScreen;
                    nextScreen = 104;
                    return;
                }
                // Selecting the item that is already equipped changes nothing.
                if (result[1] != DCFish.genome.getEquipped(slot)) {
                    DCFish.genome.setEquipped(slot, result[1]);
                    int previous = slotIndex[currentScreen - 11];
                    int selected = menus[currentScreen].selected;
                    // Moves the mark from the old row to the new one and clears the item's new
                    // flag.
                    menus[currentScreen].setIcon(selected, sprites[240]);
                    menus[currentScreen].setIcon(previous, null);
                    Genome.setFlag(result[1], false);
                    slotIndex[currentScreen - 11] = selected;
                    menus[currentScreen].select(selected);
                    // Sets the same size again so the menu lays out with the changed icons.
                    menus[currentScreen].setSize(menus[currentScreen].width, menus[currentScreen].height);
                    menus[currentScreen].activate();
                    return;
                }
            } else {
                switch (currentScreen) {
                    case 16:
                        // Gender and skin are stored as soon as a choice changes.
                        if (result[1] == 500) {
                            DCFish.genome.skin = menus[16].getChoice(1);
                            return;
                        }
                        if (result[1] == 501) {
                            DCFish.genome.gender = menus[16].getChoice(0);
                            return;
                        }
                        break;
                    case 68:
                        // The outcome is requested before the argument is set; both are in place
                        // when update hands the outcome over.
                        if (result[1] == 503) {
                            requestOutcome(8);
                            pendingArgs[0] = menus[68].getText(0);
                            return;
                        }
                        break;
                    case 69:
                        if (result[1] == 89) {
                            nextScreen = result[1];
                            return;
                        }
                        if (result[1] == 505) {
                            requestOutcome(10);
                            return;
                        }
                        requestOutcome(9);
                        // result[1] is the friendNames index set in buildChoiceMenu.
                        pendingArgs[0] = friendIds[result[1]];
                        return;
                    case 70:
                        if (result[1] == 504) {
                            // While locked, the friend picker and screen 68 show notice 101
                            // instead, and back returns here.
                            if (DCFish.locked) {
                                returnScreen = currentScreen;
                                nextScreen = 101;
                                return;
                            }
                            // The friend list is rebuilt every time, so it shows the current
                            // friendNames.
                            buildChoiceMenu();
                            nextScreen = 69;
                            return;
                        }
                        if (DCFish.hasExtra && result[1] == 502) {
                            SmsController.setDefaultText(ResourceStore.format(ResourceStore.text(614), new String[]{DCFish.player.displayName}));
                            SmsController.setPayloadText(ResourceStore.format(ResourceStore.text(640), new String[]{DCFish.player.displayName}));
                            nextScreen = 70;
                            pendingOutcome = 2;
                            return;
                        }
                        if (DCFish.specialEvent && result[1] == 507) {
                            nextScreen = 70;
                            pendingOutcome = 3;
                            return;
                        }
                        if (result[1] == 513) {
                            showStatsMenu();
                            nextScreen = 82;
                            return;
                        }
                        if (result[1] == 68) {
                            if (DCFish.locked) {
                                returnScreen = currentScreen;
                                nextScreen = 101;
                                return;
                            }
                            nextScreen = result[1];
                            return;
                        }
                        nextScreen = result[1];
                        return;
                    case 74:
                        if (result[1] == 506) {
                            requestOutcome(5);
                            return;
                        }
                        if (DCFish.specialEvent && result[1] == 507) {
                            nextScreen = 74;
                            pendingOutcome = 3;
                            return;
                        }
                        if (DCFish.hasExtra && result[1] == 502) {
                            SmsController.setDefaultText(ResourceStore.text(392));
                            SmsController.setPayloadText(ResourceStore.text(641));
                            nextScreen = 74;
                            pendingOutcome = 2;
                            transitioning = true;
                            return;
                        }
                        if (result[1] == 508) {
                            nextScreen = 74;
                            pendingOutcome = 1;
                            return;
                        }
                        if (result[1] == 518) {
                            pendingOutcome = 31;
                            return;
                        }
                        if (result[1] == 1001 && !DCFish.genome.exists()) {
                            nextScreen = 1003;
                            return;
                        }
                        nextScreen = result[1];
                        return;
                    case 75:
                        nextScreen = result[1];
                        return;
                    case 77:
                        // An empty name is ignored.
                        if (result[1] == 504 && menus[77].getText(0).length() > 0) {
                            requestOutcome(6);
                            lastPlayerName = menus[77].getText(0);
                            return;
                        }
                        break;
                    case 78:
                        // A volume change is applied, saved and played back at once.
                        if (result[1] == 102) {
                            ResourceStore.setVolume(menus[78].getChoice(4));
                            ResourceStore.saveVolume(menus[78].getChoice(4));
                            ResourceStore.playSound(65669, 1);
                            return;
                        }
                        if (result[1] == 79) {
                            nextScreen = 79;
                            return;
                        }
                        if (result[1] == 36) {
                            nextScreen = 36;
                            return;
                        }
                        // Other rows only apply the settings again.
                        Random.applySettings();
                        return;
                    case 79:
                        // The language is the row number. Outcome 19 blocks menu keys until update
                        // reports it.
                        DCFish.language = menus[79].selected;
                        ResourceStore.clearCommands();
                        ResourceStore.setLanguage(DCFish.language);
                        DCFish.hasRandomMessage = false;
                        nextScreen = 78;
                        pendingOutcome = 19;
                        return;
                    case 83:
                        // Login: the name and the second field go out with outcome 7, and the lock
                        // and the pending offer are cleared.
                        if (result[1] == 509) {
                            pendingArgs[0] = menus[83].getText(0);
                            pendingArgs[1] = menus[83].getText(1);
                            pendingOutcome = 7;
                            DCFish.locked = false;
                            offerPurchase = false;
                            return;
                        }
                        break;
                    case 85:
                        if (result[1] == 511) {
                            requestRanking();
                            return;
                        }
                        if (result[1] == 516) {
                            nextScreen = 85;
                            pendingOutcome = 17;
                            return;
                        }
                        nextScreen = result[1];
                        return;
                    case 89:
                        if (result[1] == 504 && menus[89].getText(0).length() > 0) {
                            requestOutcome(9);
                            pendingArgs[0] = menus[89].getText(0);
                            return;
                        }
                        break;
                    case 91:
                        if (result[1] == 512) {
                            requestOutcome(13);
                            // The selected ranking row number goes out as a string with outcome
                            // 13.
                            pendingArgs[0] = "" + menus[91].selected;
                            return;
                        }
                        break;
                    case 93:
                        if (result[1] == 510) {
                            pendingArgs[0] = menus[93].getText(0);
                            pendingOutcome = 11;
                            return;
                        }
                        break;
                    case 96:
                        if (result[1] == 514) {
                            pendingArgs[0] = DCFish.genome.name;
                            pendingArgs[1] = menus[96].getText(0);
                            pendingOutcome = 14;
                            return;
                        }
                        break;
                    case 97:
                        if (result[1] == 515) {
                            // Account state 2 asks on 96 first; other states request outcome 16.
                            if (DCFish.accountState() == 2) {
                                nextScreen = 96;
                                return;
                            }
                            requestOutcome(16);
                            return;
                        }
                        nextScreen = result[1];
                        return;
                    default:
                        // Other screens treat a positive result id as the next screen.
                        if (result[1] > 0) {
                            nextScreen = result[1];
                        }
                        break;
                }
            }
        }
    }

    /**
     * A ranking needs a genome (else screen 35) and registration (else screen 39).
     */
    private void requestRanking() {
        if (!DCFish.genome.exists()) {
            nextScreen = 35;
            return;
        }
        if (!DCFish.player.isRegistered()) {
            nextScreen = 39;
            return;
        }
        requestOutcome(12);
    }

    /**
     * Blank or space-only names are ignored. Otherwise the group is set, screen 9 confirms it, and
     * DCFish is told that the name changed.
     */
    private void submitNickname() {
        String nickname;
        if (!isNotBlank(nickname = menus[10].getText(0))) {
            return;
        }
        DCFish.genome.group = nickname;
        String text = ResourceStore.format(ResourceStore.text(526), new String[]{DCFish.genome.getGroup()});
        menus[9].addText(0, 1, text, null, 0);
        menus[9].setSize(screenWidth, ResourceStore.getHeight() >> 1);
        nextScreen = 9;
        DCFish.nameChanged = true;
    }

    /**
     * True when any character is not a space: "" and "  " give false, and " a" gives true.
     */
    private static boolean isNotBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') {
                return true;
            }
        }
        return false;
    }

    /**
     * Shrink effect example: with a screenWidth of 180, the offset is 170 at time 0, 90 after 256,
     * and 0 from 512 on. Slot slides lose 35 per update until they reach 0.
     */
    private void updateShrink(int deltaTime) {
        if (shrinking) {
            // screenWidth * min(t, 512) >> 9 means (screenWidth * min(t, 512)) / 512, so the box
            // reaches full size at 512.
            int grown = screenWidth * Math.min(shrinkTimer, 512) >> 9;
            shrinkTimer += deltaTime;
            shrinkOffset = Math.min(screenWidth - grown, screenWidth - 10);
            if (shrinkOffset < 0) {
                shrinkOffset = 0;
                shrinking = false;
            }
        }
        if (slideDir != 0) {
            slideOffset -= 35;
            if (slideOffset <= 0) {
                slideOffset = 0;
                slideDir = 0;
            }
        }
    }

    /**
     * Starts the camera pan to the fish being visited: on screen 8 the companion in slot 1, on
     * 1002 the genome under the cursor.
     */
    private void prepareVisit() {
        int fishX = 0;
        int fishY = 0;
        if (currentScreen == 8) {
            // Creates the companion genome with fixed items when the player has only one genome.
            if (DCFish.player.count < 2) {
                DCFish.player.setCount(2);
                DCFish.player.getGenome(1).gender = 0;
                DCFish.player.getGenome(1).name = ResourceStore.text(551);
                DCFish.player.getGenome(1).equipNth(0, 10);
                DCFish.player.getGenome(1).equipNth(1, 0);
                DCFish.player.getGenome(1).equipNth(2, 3);
                DCFish.player.getGenome(1).equipNth(3, 4);
                DCFish.player.getGenome(1).equipNth(4, 5);
                DCFish.player.commit();
            }
            fishX = DCFish.player.slotX(1);
            fishY = DCFish.player.slotY(1);
            flipped = DCFish.player.isFlipped(1);
        } else if (selectedIndex == 11) {
            fishX = DCFish.player.slotX(cursorIndex);
            fishY = DCFish.player.slotY(cursorIndex);
            flipped = DCFish.player.isFlipped(cursorIndex);
        }
        // The camera rests a third of the display width in front of the fish. For example, fish x
        // 300 on a 240 pixel display gives 380, or 220 when flipped.
        int viewX = fishX + ResourceStore.getWidth() / 3;
        if (flipped) {
            viewX = fishX - ResourceStore.getWidth() / 3;
        }
        int halfHeight = ResourceStore.getHeight() >> 1;
        // Raised by half of the head height plus half the display height: a head of 40 and a
        // height of 320 give (40 + 160) >> 1 = 100.
        int viewY = fishY - (DCFish.genome.getHeadHeight() + halfHeight >> 1);
        // The start y is clamped at 0.
        setTarget(Random.fromFixed(curX), Math.max(Random.fromFixed(curY), 0), viewX, viewY);
        // Set last, so update runs the pan at double speed and opens the screen once the pan ends.
        transitionActive = true;
        ResourceStore.clearCommands();
    }

    /**
     * Makes screen current and does its entry work: world views set up their pan and commands, and
     * menus get the shrink effect and are activated. On 1001 it may redirect to 20 or 102 by
     * setting currentScreen itself.
     */
    private void changeScreen(int screen) {
        // The shrink effect runs for every menu screen except slot and visit screens.
        boolean animate = !isSlotScreen(screen) && !isVisitScreen(screen);
        int previous = currentScreen;
        currentScreen = screen;
        // New-item marks of a slot are cleared when leaving it. The exceptions are its message
        // screen 104 and the pause menu, both of which return to it.
        if (isSlotScreen(previous) && screen != 104 && screen != 99) {
            for (int i = 0; i < Genome.getItemCount(); i++) {
                if (DCFish.genome.getItemSlot(i) == previous - 11 && Genome.isFlagged(i)) {
                    menus[previous].clearNew(i);
                    Genome.setFlag(i, false);
                }
            }
        }
        if (screen == 1001) {
            // Counts one launch per GameScreen for registered players, stopping at 5.
            if (DCFish.player.isRegistered() && !countedThisSession) {
                countedThisSession = true;
                if (DCFish.launchCount < 5) {
                    DCFish.launchCount++;
                }
            }
            // A fresh registration shows welcome screen 20 once. Reaching 5 launches with account
            // state 0 shows 102 once, because the count then moves on to 6.
            if (DCFish.player.justRegistered) {
                DCFish.player.justRegistered = false;
                currentScreen = 20;
                animate = false;
            } else if (DCFish.launchCount == 5 && DCFish.accountState() == 0) {
                currentScreen = 102;
                DCFish.launchCount++;
            } else {
                // The normal map: activates the item bar and sets commands 0 and 13.
                itemMenus[selectedIndex].activate();
                ResourceStore.clearCommands();
                ResourceStore.setCommand(0, 0);
                ResourceStore.setCommand(13, 0);
            }
        } else if (screen == 1003) {
            ResourceStore.clearCommands();
            ResourceStore.setCommand(14, 0);
            // The intro starts at waypoint 0 and pans to waypoint 1.
            stepCount = 1;
            elapsed = 0;
            setTarget(stepTable[0][0] * 24, stepTable[0][1] * 12, stepTable[stepCount][0] * 24, stepTable[stepCount][1] * 12);
        } else if (screen == 1004) {
            ResourceStore.clearCommands();
            ResourceStore.setCommand(14, 0);
            // Coming from name entry, the screen waits the full 4000 after the pan; from anywhere
            // else elapsed is already at 4000.
            if (previous == 90) {
                elapsed = 0;
            } else {
                elapsed = 4000;
            }
            // The target is above the player's own fish by one head height.
            setTarget(Random.fromFixed(curX), Random.fromFixed(curY), DCFish.player.slotX(0), DCFish.player.slotY(0) - DCFish.genome.getHeadHeight());
        } else if (screen == 1005) {
            ResourceStore.clearCommands();
            ResourceStore.setCommand(14, 0);
            int textId = DCFish.resumeFlag ? 645 : 644;
            menus[46] = createMenu(643, textId, new String[]{DCFish.player.name}, 2, 7);
            stepCount = 1;
            elapsed = 0;
            setTarget(stepTable[0][0] * 24, stepTable[0][1] * 12, stepTable[stepCount][0] * 24, stepTable[stepCount][1] * 12);
        } else if (screen == 1002) {
            setTarget(Random.fromFixed(curX), Random.fromFixed(curY), DCFish.player.slotX(cursorIndex), DCFish.player.slotY(cursorIndex));
            ResourceStore.clearCommands();
            ResourceStore.setCommand(0, 0);
            ResourceStore.setCommand(5, 0);
            refreshCursorTitle();
            // Item bar 11 shows the cursor's name while a genome is chosen.
            selectedIndex = 11;
            itemMenus[selectedIndex].refresh();
        } else if (screen != previous && (screen == 78 || screen == 36 || screen == 79)) {
            ResourceStore.stopMusic();
        }
        // A visit screen pans first. update calls this again after the pan, with transitionActive
        // still set, and only then is the menu activated.
        if (currentScreen == 8 && !transitionActive) {
            prepareVisit();
            return;
        }
        if (currentScreen < 1000) {
            if (animate) {
                // Starting value only; updateShrink replaces it on the next update.
                shrinkOffset = (screenWidth << 1) / 3;
                shrinkTimer = 0;
                shrinking = true;
            } else {
                shrinkOffset = 0;
                shrinking = false;
            }
            // A screen reached by back or resume keeps its state. transitioning stays set for
            // settings screen 78 and after outcome 2.
            if (!transitioning) {
                menus[currentScreen].refresh();
            } else if (currentScreen != 78 && lastOutcome != 2) {
                transitioning = false;
            }
            menus[currentScreen].activate();
            // Input screens 10 and 90 always start editing; other screens only when they have an
            // input row.
            if (screen == 10 || screen == 90) {
                menus[currentScreen].startEditing(true);
                return;
            }
            if (menus[currentScreen].hasInput()) {
                menus[currentScreen].startEditing(true);
            }
        }
    }

    // Moves the camera between the start and target positions in fixed point.
    private void updateSlide(int deltaTime) {
        // A visit pan runs at double speed: with a deltaTime of 32, a normal pan takes 32 updates
        // and a visit pan 16.
        if (transitionActive) {
            animStep += deltaTime << 1;
        } else {
            animStep += deltaTime;
        }
        // Blends start and target with weights 1024 - animStep and animStep, so at 512 the camera
        // is halfway.
        if (animStep < 1024) {
            curX = Random.scale(1024 - animStep, startX) + Random.scale(animStep, targetX) >> 2;
            curY = Random.scale(1024 - animStep, startY) + Random.scale(animStep, targetY) >> 2;
            return;
        }
        // Ends exactly on the target.
        curX = targetX;
        curY = targetY;
        animStep = 1024;
    }

    /**
     * Draws nothing while a screen change is pending. Menu screens draw the world only when DCFish
     * asks for a redraw, while world views redraw it on every paint; the banner or the unsent-data
     * sprite then goes on top.
     */
    public final void paint(Graphics graphics) {
        if (nextScreen != -1) {
            return;
        }
        // Menu screens without a visit pan draw as menus; during the pan the world is drawn
        // instead.
        if (currentScreen <= 1000 && !transitionActive) {
            if (isVisitScreen(currentScreen)) {
                drawVisitScreen(graphics);
            } else if (!isSlotScreen(currentScreen) && currentScreen != 16) {
                // The locked-item notice 104 is drawn on a plain gradient.
                if (currentScreen == 104) {
                    MenuScreen.drawGradient(graphics, 0, 0, ResourceStore.getWidth(), ResourceStore.getHeight(), 12285730, 10699793, 4);
                } else {
                    if (DCFish.redrawBackground) {
                        DCFish.redrawBackground = false;
                        drawWorld(graphics, true);
                    }
                    // The item bar slides out under menus until it is fully hidden.
                    if (scrollOffset < rowHeight) {
                        drawItemMenu(graphics);
                    }
                }
                drawMenu(graphics);
            } else {
                drawSlotScreen(graphics);
            }
        } else {
            drawWorld(graphics, false);
            if (currentScreen != 1003 && currentScreen != 1004 && currentScreen != 1005 && !transitionActive) {
                drawItemMenu(graphics);
            }
        }
        if (isHelpVisible()) {
            Random.drawFrame(graphics, 0, 0, ResourceStore.getWidth(), helpBox.titleHeight, 0);
            helpBox.draw(graphics, 0, 0);
            return;
        }
        if (DCFish.player.hasUnsent(false)) {
            sprites[261].draw(graphics, sprites[261].getAnchorX(), sprites[261].getAnchorY());
        }
    }

    /**
     * The banner shows only on world views.
     */
    public final boolean isHelpVisible() {
        if (helpVisible && !isMenuScreen()) {
            return true;
        }
        return false;
    }

    /**
     * Draws the world with the visit menu at the top. During the first 1200 of the 1500 answer
     * delay it also shows the answer text in a box on the right half, or on the left when the
     * visited fish is flipped.
     */
    private void drawVisitScreen(Graphics graphics) {
        drawWorld(graphics, false);
        int width = menus[currentScreen].width;
        int height = menus[currentScreen].height;
        int x = ResourceStore.getWidth() - width >> 1;
        drawBox(graphics, x, 10, width, height, flipped ? 8 : 4);
        menus[currentScreen].draw(graphics, x, 10);
        if (timer >= 300) {
            int boxX = ResourceStore.getWidth() >> 1;
            int boxY = ResourceStore.getHeight() >> 1;
            int boxWidth = (ResourceStore.getWidth() >> 1) - 20;
            int boxHeight = ResourceStore.getHeight() >> 2;
            int frameStyle = 8;
            if (DCFish.player.isFlipped(cursorIndex)) {
                boxX = 20;
                frameStyle = 4;
            }
            if (answer == 2) {
                graphics.setColor(13591605);
            } else {
                graphics.setColor(8507189);
            }
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            Random.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight, frameStyle);
            graphics.setColor(0);
            // Centres the text: a 100 pixel box with 60 pixel text starts it 20 pixels in.
            int textX = boxX + (boxWidth - fontSmall.stringWidth(answerText) >> 1);
            int textY = boxY + (boxHeight - fontSmall.getHeight() >> 1);
            fontSmall.drawString(graphics, answerText, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Centres the menu on the display, or places it below the logo on screen 74. While the shrink
     * runs, the box shrinks around its centre by shrinkOffset, keeping at least 5 pixels each way,
     * and the menu content is left out.
     */
    private void drawMenu(Graphics graphics) {
        int width = menus[currentScreen].width;
        int height = menus[currentScreen].height;
        int x = ResourceStore.getWidth() - width >> 1;
        int y = ResourceStore.getHeight() - height >> 1;
        if (currentScreen == 74) {
            graphics.drawImage(DCFish.logo, ResourceStore.getWidth() >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            y = DCFish.logo.getHeight() + 10 + 10;
        }
        if (shrinkOffset != 0) {
            int centerX = ResourceStore.getWidth() >> 1;
            int centerY = y + (height >> 1);
            height = Math.max(height - shrinkOffset, 5);
            y = centerY - (height >> 1);
            width = Math.max(width - shrinkOffset, 5);
            x = centerX - (width >> 1);
        }
        drawBox(graphics, x, y, width, height, 0);
        if (shrinkOffset == 0) {
            menus[currentScreen].draw(graphics, x, y);
        }
    }

    /**
     * Slot screens and screen 16 sit 5 pixels above the command bar, and the shrink keeps their
     * bottom edge in place. Slot screens 11 to 15 also get the tab sprite, with the slot number as
     * frame, and arrows on both sides.
     */
    private void drawSlotScreen(Graphics graphics) {
        int width = menus[currentScreen].width;
        int height = menus[currentScreen].height;
        int x = ResourceStore.getWidth() - width >> 1;
        int y = ResourceStore.getHeight() - ResourceStore.getBarHeight() - height - 5;
        if (shrinkOffset != 0) {
            int fullHeight = height;
            height = Math.max(height - shrinkOffset, 5);
            // Moves the top down by the height lost, so the bottom edge stays put.
            y = y + fullHeight - height;
            width = Math.max(width - shrinkOffset, 5);
        }
        drawSlotBackground(graphics);
        if (currentScreen >= 11 && currentScreen <= 15) {
            int slot = currentScreen - 11;
            int tabX = x + width;
            sprites[239].setFrame(slot);
            sprites[239].draw(graphics, tabX, y - 3);
            int arrowX = tabX - sprites[239].getAnchorX();
            int arrowY = y - 3 - sprites[239].getAnchorY() + (sprites[239].getHeight() >> 1);
            sprites[251].draw(graphics, arrowX, arrowY);
            int rightArrowX = arrowX + sprites[239].getWidth();
            sprites[252].draw(graphics, rightArrowX, arrowY);
        }
        // During a slide, the old slot's menu moves out on one side while the new one comes in
        // from the other.
        if (slideDir == -1) {
            // Example with a 240 display, x 30 and offset 210: the old menu starts at 30 and the
            // new one at 240; at offset 0 they are at -180 and 30.
            drawBox(graphics, x - (ResourceStore.getWidth() - x - slideOffset), y, width, height, 0);
            menus[slideFromIndex].draw(graphics, x - (ResourceStore.getWidth() - x - slideOffset), y);
            drawBox(graphics, x + slideOffset, y, width, height, 0);
            menus[currentScreen].draw(graphics, x + slideOffset, y);
            return;
        }
        if (slideDir == 1) {
            drawBox(graphics, x + (ResourceStore.getWidth() - x - slideOffset), y, width, height, 0);
            menus[slideFromIndex].draw(graphics, x + (ResourceStore.getWidth() - x - slideOffset), y);
            drawBox(graphics, x - slideOffset, y, width, height, 0);
            menus[currentScreen].draw(graphics, x - slideOffset, y);
            return;
        }
        drawBox(graphics, x, y, width, height, 0);
        if (shrinkOffset == 0) {
            menus[currentScreen].draw(graphics, x, y);
        }
    }

    private static boolean isVisitScreen(int screenIndex) {
        if (screenIndex >= 0 && screenIndex <= 8) {
            return true;
        }
        return false;
    }

    /**
     * Draws the map with the camera centre at curX, curY, clamped so the view stays inside the map
     * of cols * 24 by rows * 12 pixels. Each occupied slot then draws its sprite if any part is on
     * screen, the fish standing on it, and plants on types 18 to 20.
     */
    public final void drawWorld(Graphics graphics, boolean overlay) {
        int width = ResourceStore.getWidth();
        int height = ResourceStore.getHeight();
        int left = Random.fromFixed(curX) - (width >> 1);
        int top = Random.fromFixed(curY) - (height >> 1);
        // Example: a 240 pixel view with the camera at x 100 gives left -20, which is clamped to
        // 0.
        int viewX = Math.min(Math.max(left, 0), DCFish.player.cols * 24 - width);
        int viewY = Math.min(Math.max(top, 0), DCFish.player.rows * 12 - height);
        DCFish.player.tileMap.draw(graphics, 0, 0, width, height, viewX, viewY);
        int[][] slots = DCFish.player.slots;
        for (int i = 0; i < 110; i++) {
            int[] slot;
            if ((slot = slots[i])[0] != 0) {
                int spriteId = Zone.spriteIndex(slot[0]);
                Sprite sprite;
                if ((sprite = sprites[spriteId]) != null) {
                    int screenY = slot[2] - viewY;
                    int screenX;
                    if ((screenX = slot[1] - viewX) - sprite.getAnchorX() < width && screenY - sprite.getAnchorY() < height
                            && screenX - sprite.getAnchorX() > -sprite.getWidth()
                            && screenY - sprite.getAnchorY() > -sprite.getHeight()) {
                        sprite.draw(graphics, screenX, screenY);
                    }
                    switch (slot[0]) {
                        case 1:
                        case 2:
                        case 3:
                        case 45:
                        case 46:
                        case 47:
                            // Fish whose selection is this slot index are drawn here. Types 45 to
                            // 47 pass true, and the genome under the cursor on 1002 is marked.
                            for (int n = 0; n < DCFish.player.count; n++) {
                                Genome fish;
                                if ((fish = DCFish.player.getGenome(n)).selection == i) {
                                    fish.paint(graphics, screenX, screenY, slot[0] == 45 || slot[0] == 46 || slot[0] == 47,
                                            currentScreen == 1002 && n == cursorIndex, false);
                                }
                            }
                            break;
                        case 18:
                        case 19:
                        case 20:
                            {
                                // The sprite's frame data give two attachment points, starting two
                                // entries after the frame offset and five entries apart. spriteMap
                                // holds one plant choice per point, at 2 * slot and 2 * slot + 1.
                                short[] frames = sprite.getFrames();
                                int frameOffset = sprite.getFrameOffset();
                                frameOffset += 2;
                                int plantIndex = i << 1;
                                for (int n = 0; n < 2; n++) {
                                    if (spriteMap[plantIndex] != 0) {
                                        Sprite plant = sprites[245];
                                        // 1 picks sprite 243, 2 picks 244, and any other non-zero
                                        // value picks 245.
                                        switch (spriteMap[plantIndex]) {
                                            case 1:
                                                plant = sprites[243];
                                                break;
                                            case 2:
                                                plant = sprites[244];
                                                break;
                                            default:
                                                break;
                                        }
                                        int plantY = screenY + frames[frameOffset + 1];
                                        int plantX;
                                        if ((plantX = screenX + frames[frameOffset]) - plant.getAnchorX() < width
                                                && plantY - plant.getAnchorY() < height
                                                && plantX - plant.getAnchorX() > -plant.getWidth()
                                                && plantY - plant.getAnchorY() > -plant.getHeight()) {
                                            plant.draw(graphics, plantX, plantY);
                                        }
                                    }
                                    plantIndex++;
                                    frameOffset += 5;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
        // The overlay covers the whole display with tileImage.
        if (overlay) {
            for (int x = 0; x < ResourceStore.getWidth(); x += tileImage.getWidth()) {
                for (int y = 0; y < ResourceStore.getHeight(); y += tileImage.getHeight()) {
                    graphics.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Background for slot screens and screen 16: a gradient, the ground band and, on those
     * screens, the player's fish. While the box shrinks, the gradient is shortened by twice the
     * offset and the fish moves left by it.
     */
    private void drawSlotBackground(Graphics graphics) {
        boolean slotScreen = currentScreen >= 11 && currentScreen <= 15;
        int fishX = ResourceStore.getWidth() / 5 - shrinkOffset;
        int groundY;
        // This is (height - bar + 2 * head) >> 2. Example: 320, a bar of 20 and a head of 40 give
        // 95; with a groundHeight of 25 the band starts at 65.
        int bandY = (groundY = ResourceStore.getHeight() - ResourceStore.getBarHeight() + (DCFish.genome.getHeadHeight() << 1) >> 2) - groundHeight - 5;
        // The world backdrop is drawn once per shrink; the flag is set again once the shrink ends.
        if (shrinkOffset > 0 && backdropPending) {
            drawBackdrop(graphics);
            backdropPending = false;
        }
        if (shrinkOffset <= 0 && !backdropPending) {
            backdropPending = true;
        }
        MenuScreen.drawGradient(graphics, 0, 0, ResourceStore.getWidth(), ResourceStore.getHeight() - (shrinkOffset << 1), 12285730, 10699793, 4);
        graphics.setColor(196, 119, 35);
        graphics.fillRect(0, groundY - groundHeight, ResourceStore.getWidth(), 3);
        graphics.fillRect(0, bandY, ResourceStore.getWidth(), groundHeight - 5);
        if (slotScreen || currentScreen == 16) {
            sprites[3].draw(graphics, fishX, groundY);
            DCFish.genome.paint(graphics, fishX, groundY, false, false, true);
        }
    }

    /**
     * Box style depends on the screen: a gradient for visit screens 0 to 8, a flat fill below
     * 72, and the other gradient above that.
     */
    private void drawBox(Graphics graphics, int x, int y, int width, int height, int frameStyle) {
        if (isVisitScreen(currentScreen)) {
            MenuScreen.drawGradient(graphics, x, y, width, height, 16043373, 16051417, 4);
        } else if (currentScreen < 72) {
            graphics.setColor(11712334);
            graphics.fillRect(x, y, width, height);
        } else {
            MenuScreen.drawGradient(graphics, x, y, width, height, 10397814, 12632627, 4);
        }
        Random.drawFrame(graphics, x, y, width, height, frameStyle);
    }

    /**
     * Slides the item bar 10 pixels per paint: up toward its place on world views and down on menu
     * screens. The label is centred with arrows on both sides, and on every screen except 1002
     * also above and below.
     */
    private void drawItemMenu(Graphics graphics) {
        DCFish.beginOverlay();
        if (currentScreen >= 1000 && scrollOffset > 0) {
            scrollOffset -= 10;
        } else if (currentScreen < 1000 && scrollOffset < rowHeight) {
            scrollOffset += 10;
        }
        int width = itemMenus[selectedIndex].width;
        int height = itemMenus[selectedIndex].titleHeight;
        int x = ResourceStore.getWidth() - width >> 1;
        int y = ResourceStore.getHeight() - 25 - height + scrollOffset;
        Random.drawFrame(graphics, x, y, width, itemMenus[selectedIndex].titleHeight, 0);
        itemMenus[selectedIndex].draw(graphics, x, y);
        sprites[251].draw(graphics, x - 2, y + (height >> 1));
        sprites[252].draw(graphics, x + width + 2, y + (height >> 1));
        if (currentScreen != 1002) {
            sprites[250].draw(graphics, x + (width >> 1), y - 2);
            sprites[249].draw(graphics, x + (width >> 1), y + height + 2);
        }
        if (currentScreen == 1002) {
            return;
        }
        sprites[250].draw(graphics, x + (width >> 1), y - 2);
        sprites[249].draw(graphics, x + (width >> 1), y + height + 2);
    }

    /**
     * Frees only sprites loaded as needed (state 2) and returns them to state 0; optional ones
     * (state 5) and anything not loaded stay. The three images are loaded again when next needed.
     */
    public final void releaseSprites() {
        for (int i = 0; i < sprites.length; i++) {
            if (spriteStates[i] == 2 && sprites[i] != null) {
                sprites[i] = null;
                spriteStates[i] = 0;
            }
        }
        tileImage = null;
        bgImage = null;
        infoIcon = null;
    }

    public final boolean isMenuScreen() {
        if (currentScreen < 1000) {
            return true;
        }
        return false;
    }

    // Shows a message when the game was started on a new day.
    private void checkDailyMessage() {
        // The first call only records today. Later, when the day differs, Random.messageForDays
        // picks a text from the number of days passed (3 for days 100 and 103), screen 67 shows it
        // and today is recorded; -1 shows nothing and leaves the stored day as it was.
        if (DCFish.genome.lastDay == 0) {
            DCFish.genome.lastDay = currentDay();
        }
        int textId;
        if (DCFish.genome.lastDay != currentDay() && (textId = Random.messageForDays(currentDay() - DCFish.genome.lastDay)) != -1) {
            String text = ResourceStore.format(ResourceStore.text(647), new String[]{ResourceStore.text(textId)});
            menus[67].addText(0, 1, text, null, 0);
            menus[67].setSize(screenWidth, screenHeight);
            nextScreen = 67;
            DCFish.genome.lastDay = currentDay();
        }
    }

    /**
     * Picks one of three tracks from a roll.
     */
    public static void playRandomMusic() {
        switch (Random.nextInt() % 3) {
            case 0:
                ResourceStore.playMusic(65666, -1);
                return;
            case 1:
                ResourceStore.playMusic(65667, -1);
                return;
            case 2:
                ResourceStore.playMusic(65668, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Whole days since the epoch in UTC, at 86400000 milliseconds per day.
     */
    private static int currentDay() {
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    /**
     * order maps "0" to "n - 1" onto keys of tables. Each row shows that table's "tl" title and
     * returns 512, which updateMain turns into outcome 13 with the row number.
     */
    public final void buildRankingList(Hashtable tables, Hashtable order) {
        int size = order.size();
        menus[91] = new MenuScreen();
        menus[91].setGrid(0, size, 0);
        menus[91].setTitle(ResourceStore.text(628), null, 1);
        for (int i = 0; i < size; i++) {
            Hashtable table = (Hashtable) tables.get(order.get("" + i));
            menus[91].addText(i, 0, (String) table.get("tl"), null, 512);
        }
        menus[91].setCommand(0, 0);
        menus[91].setCommand(5, 1);
        menus[91].setSize(screenWidth, screenHeight);
    }

    /**
     * Row 0 of "td" is the header. A row of rank, name and score such as 3, x, 120 becomes "3. x:
     * 120".
     */
    public final void buildRankingTable(Hashtable tables, String key) {
        Hashtable table;
        String[][] rows = (String[][]) (table = (Hashtable) tables.get(key)).get("td");
        menus[92] = new MenuScreen();
        // One spare row is kept for the single "..." line.
        menus[92].setGrid(1, rows.length + 1, 0);
        menus[92].setTitle((String) table.get("tl"), null, 1);
        int rankColumn = -1;
        for (int column = 0; column < rows[0].length; column++) {
            if (rows[0][column].equals("rank")) {
                rankColumn = column;
                break;
            }
        }
        int lastRank = 1;
        int line = 0;
        boolean gapShown = false;
        for (int row = 1; row < rows.length; row++) {
            String text = "";
            for (int column = 0; column < rows[row].length; column++) {
                if (column == rankColumn) {
                    text = text + rows[row][column] + ". ";
                } else if (column == rows[row].length - 2) {
                    text = text + rows[row][column] + ": ";
                } else if (column == rows[row].length - 1) {
                    text = text + rows[row][column];
                } else {
                    text = text + rows[row][column] + " ";
                }
            }
            // mark the first gap in the ranking once
            if (rankColumn > -1 && !gapShown) {
                int rank;
                // Rank cells must be whole numbers, or Integer.parseInt throws
                // NumberFormatException. Example: ranks 1, 2, 3 and then 17 put "..." before 17.
                if ((rank = Integer.parseInt(rows[row][rankColumn])) > lastRank + 1) {
                    menus[92].addText(line++, 1, "...", null, 0);
                    gapShown = true;
                }
                lastRank = rank;
            }
            menus[92].addText(line++, 1, text, null, 0);
        }
        menus[92].setCommand(5, 1);
        menus[92].setSize(screenWidth, screenHeight);
    }

    /**
     * Stats screen 82 shows the name, the account id (a placeholder text when it is shorter than 4
     * characters), points and level. An account note follows whose command depends on the state:
     * 30 leads to login 93, 12 leads to 97, and state 3 gets none.
     */
    public final void showStatsMenu() {
        menus[82] = new MenuScreen();
        menus[82].setGrid(1, 5, 0);
        menus[82].setTitle(ResourceStore.text(666), null, 1);
        String nameLine = ResourceStore.format(ResourceStore.text(668), new String[]{DCFish.genome.name});
        menus[82].addText(0, 1, nameLine, null, 0);
        String idLine;
        if (DCFish.getAccountId().length() < 4) {
            idLine = ResourceStore.format(ResourceStore.text(669), new String[]{ResourceStore.text(683)});
        } else {
            idLine = ResourceStore.format(ResourceStore.text(669), new String[]{"" + DCFish.getAccountId()});
        }
        menus[82].addText(1, 1, idLine, null, 0);
        String pointsLine = ResourceStore.format(ResourceStore.text(670), new String[]{"" + DCFish.genome.getTotalScore()});
        menus[82].addText(2, 1, pointsLine, null, 0);
        String levelLine = ResourceStore.format(ResourceStore.text(671), new String[]{"" + DCFish.genome.getLevel()});
        menus[82].addText(3, 1, levelLine, null, 0);
        switch (DCFish.accountState()) {
            case 0:
                menus[82].addText(4, 1, "\\n" + ResourceStore.text(672), null, 0);
                menus[82].setCommand(30, 0);
                break;
            case 1:
            case 2:
                menus[82].addText(4, 1, "\\n" + ResourceStore.text(673), null, 0);
                menus[82].setCommand(12, 0);
                break;
            case 3:
                menus[82].addText(4, 1, "\\n" + ResourceStore.text(674), null, 0);
                break;
            default:
                break;
        }
        menus[82].setCommand(5, 1);
        menus[82].setSize(screenWidth, screenHeight);
    }

    /**
     * Runs changeScreen for the current screen again, without a pending change.
     */
    public final void reenterScreen() {
        if (currentScreen != -1) {
            changeScreen(currentScreen);
        }
    }

    /**
     * Starts a new genome with the given name and shows it on 1004, which waits there because the
     * player came from name entry.
     */
    private void startWithName(String name) {
        DCFish.genome.reset(true);
        DCFish.genome.name = name;
        buildSlotMenus();
        nextScreen = 1004;
    }

    /**
     * Does nothing while the pause screen is current or pending, so savedScreen keeps the screen
     * to resume.
     */
    public final void showPauseMenu() {
        if (currentScreen != 99 && nextScreen != 99) {
            savedScreen = currentScreen;
            nextScreen = 99;
        }
    }

    /**
     * The world with overlay and an empty box of full menu size, drawn once behind a shrinking
     * slot screen.
     */
    private void drawBackdrop(Graphics graphics) {
        drawWorld(graphics, true);
        int x = ResourceStore.getWidth() - screenWidth >> 1;
        int y = ResourceStore.getHeight() - screenHeight >> 1;
        MenuScreen.drawGradient(graphics, x, y, screenWidth, screenHeight, 10397814, 12632627, 4);
        Random.drawFrame(graphics, x, y, screenWidth, screenHeight, 0);
    }

    /**
     * While locked, every outcome except 5 shows notice 101 instead, and back returns here.
     */
    private void requestOutcome(int outcome) {
        if (DCFish.locked && outcome != 5) {
            returnScreen = currentScreen;
            nextScreen = 101;
            return;
        }
        pendingOutcome = outcome;
    }

    /**
     * The menus must be built again, through buildMenus and buildItemMenus, before they are used.
     */
    public final void releaseMenus() {
        menuLabels = null;
        itemMenus = null;
        menus = new MenuScreen[107];
    }

    /**
     * Resets the cursor to 0 when it points past the last of count genomes.
     */
    public final void clampCursor(int count) {
        if (cursorIndex >= count) {
            cursorIndex = 0;
        }
    }
}
