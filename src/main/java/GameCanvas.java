/*
 * Runs the whole game on one full-screen Nokia canvas. A first instance unpacks a protected
 * resource, shows its image for a fixed number of frames and then starts the MIDlet; a second
 * instance repaints about every 80 ms until exit is requested. Every paint calls updateBattle for
 * turn logic and then renderScreen for drawing, and both switch on screenState and, on the battle
 * screen, on subState; keyPressed routes keys through the same two values to one handler per
 * state. Handlers and many draw methods move play forward through setScreen and setSubState, so
 * much of the flow rests on per-frame counters that finish inside drawing code. Nearly all state
 * is static and shared with TileMap, BattleView, Hero and Monster; images load lazily on first
 * draw and are dropped by the matching clear or end method, and two RMS record stores hold the
 * registration and trial record and the saved campaign.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Remaining trial plays. loadRecord overwrites it from the record store, and handleMenuKey
     * decrements it each time the trial prompt is accepted, calling saveRecord right after; once
     * it reaches 0 the start and continue items go straight to startGame.
     */
    public static int trialCount = 2;
    /**
     * While true the main menu draws the trial-count prompt instead of the menu, and handleMenuKey
     * reacts only to the left soft key (use a trial) and the right soft key (startGame).
     */
    public static boolean showTrial = false;
    /**
     * Persisted together with trialCount. When true, start and continue skip the trial check
     * whatever isTrialExpired reports.
     */
    public static boolean registered = true;
    private LogoCanvas logoCanvas;
    /**
     * All text metrics come from this one font: fontLineHeight, stringWidth and the character
     * widths used by wrapText.
     */
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Top-level screen read by keyPressed and renderScreen: 0 waits for the logo canvas, 1 main
     * menu, 2 story and battle, 3 help, 4 about, 5 sound switch, 6 quits, 7 controls text, 8
     * opening animation, 9 tongguan.png after the last stage, 51 and 52 the two closing screens.
     * Change it through setScreen so that 52 and 6 get their side effects.
     */
    private static byte screenState;
    /**
     * Screen that was showing when 52 was entered; the right soft key on 52 restores it.
     */
    public static byte lastScreenState;
    /**
     * Battle sub-state inside screen 2. Each value has its own key handler in keyPressed, logic
     * case in updateBattle and view in renderScreen. Entering a value through setSubState also
     * runs its music and marker side effects, which a few handlers skip on purpose by assigning
     * this field directly.
     */
    private static short subState;
    /**
     * Meaning of sub-state 1: 0 shows the selected hero's command menu, 1 shows the info panel of
     * the enemy under the cursor.
     */
    private static byte actionMode;
    /**
     * Only 0 is handled in sub-state 2; any other value leaves the move state with no input and no
     * drawing.
     */
    private static byte subAction;
    /**
     * Enemy-phase step in sub-state 13: 0 picks the next enemy to act, 1 plays that enemy's turn.
     * It returns to 0 after each enemy.
     */
    private static byte targetPhase;
    /**
     * Which pause panel has focus: 0 the end-of-turn panel, 1 the system panel. Left and right
     * keys toggle it.
     */
    private static byte menuTab;
    /**
     * Quick-combat step shared by sub-states 26 to 29 and 36. 0 holds while the bomb or dodge
     * plays, and 1 while the hit or miss popup plays. Each quick-combat method sets it back to 0
     * once the popup finishes, so the next exchange starts at the effect again.
     */
    private static byte combatPhase;
    /**
     * Ends the game repaint loop in run. It is assigned only when setScreen enters screen 6.
     */
    private static boolean exitRequested;
    /**
     * Set by the right soft key in the player phase or by hideNotify. While set, paint skips
     * updateBattle, renderScreen shows the pause screen, and keyPressed only accepts the right
     * soft key, which resumes.
     */
    private static boolean paused;
    /**
     * While set, battle keys go to the pause panels, and renderScreen draws the pause overlay on
     * top of the current battle view.
     */
    private static boolean menuInputActive;
    /**
     * False at the start of each stage until updateTurn finishes scrolling the camera;
     * handleBattleKey ignores every key until then.
     */
    private static boolean turnStarted;
    /**
     * Set when the acting enemy has chosen to attack. updateBattle then waits a few frames before
     * opening the player's counter choice, and clears it afterwards.
     */
    private static boolean moveDone;
    /**
     * Set by setPending. While set, the player phase ignores keys, and sub-states 0 and 13 draw a
     * bomb at pendingRow, pendingCol until TileMap.drawBomb reports it done. Only in sub-state 0
     * does that completion also end the current action.
     */
    private static boolean bombPending;
    /**
     * Set by setLostFlag. The player-phase view then shows loss.png for about 11 frames, reloads
     * the stage and returns to the main menu.
     */
    public static boolean lostBattle;
    /**
     * Set by setWonFlag. The player-phase view then shows the passts.png banner, which moves on to
     * the base menu in sub-state 17.
     */
    public static boolean wonBattle;
    /**
     * While true, screen 2 shows the current stage's story dialog instead of the map, and keys
     * page through it; cleared after the last line.
     */
    public static boolean introShown;
    /**
     * A value of 1 means a fade-in is pending. The views of sub-states 0, 13 and 17 run
     * fadeTransition and reset it to 0 when the wipe ends.
     */
    public static short fadeIn;
    /**
     * A value of 1 means the side banner is pending. Sub-states 0 and 13 show it for 10 frames
     * once no fade-in is running, then reset it to 0.
     */
    public static short fadeOut;
    /**
     * Resource count spent on repairs and upgrades. It is stored as a short in saves and cleared
     * by initGame and resetTurn.
     */
    public static short money;
    /**
     * Current stage, 0 to 7. It indexes messages and messageSpeakers and is passed to
     * TileMap.loadStage. Entering sub-state 17 advances it, and it wraps past 7 back to 0.
     */
    public static int stageIndex;
    public static int pendingRow;
    public static int pendingCol;
    /**
     * Set to 0 or 15 by the up and down keys in the counter choice; cleared whenever sub-state 0
     * or 13 is entered.
     */
    public static int defendBonus;
    /**
     * Captured on every paint so drawTransformedImage, which takes no Graphics parameter, can draw
     * through the current frame's context.
     */
    private static DirectGraphics directGraphics;
    private static Graphics graphics;
    private static Monster targetUnit;
    private static Hero selectedUnit;
    /**
     * Heroes waiting for repair at the base. The repair screens list them in this order, and
     * saveGame stores their role bytes.
     */
    public static Vector repairList = new Vector(5, 1);
    public static TileMap board;
    /**
     * Animation data and players for the hit or miss popup (m.anim) and the main-menu cursor
     * (menu.anim).
     */
    public static LevelData mapAnim;
    public static LevelData menuAnim;
    public static SpriteAnimator mapAnimPlayer;
    public static SpriteAnimator menuAnimPlayer;
    /**
     * Two frames for the hit or miss popup. They load on first use and are dropped by the clear
     * methods that follow each quick exchange.
     */
    public static Image[] popupImages;
    private static String[] helpLines;
    private static String[] aboutLines;
    /**
     * Controls help text. Its '^' characters are forced line breaks for wrapText.
     */
    private static String operationText = "-\u64cd\u4f5c-^\u6e38\u620f\u4e2d2\u30014\u30016\u30018\u952e\u4e0e\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c5\u952e\u786e\u8ba4\uff0c*\u3001#\u952e\u5207\u6362\u4e3b\u89d2\uff0c\u64cd\u4f5c\u89d2\u8272\u65f6\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\u5de6\u8f6f\u952e\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355\u540e\uff0c\u5de6\u53f3\u65b9\u5411\u952e\u53ef\u4ee5\u5207\u6362\u7cfb\u7edf\u83dc\u5355\u3002";
    private static String[] operationLines;
    private static String backLabel = "\u8fd4\u56de";
    private static String okLabel = "\u786e\u5b9a";
    /**
     * Only the length of this array (3) is used, for cursor bounds and the draw loop; the entries
     * themselves are drawn from images.
     */
    private static String[] endMenuItems = {"\u56de\u5408\u7ed3\u675f", "\u91cd\u73a9\u672c\u5173", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Only the length (7) matters, for handleMenuKey's wraparound; the visible labels come from
     * rows of menu.png.
     */
    private static String[] menuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e",
            "\u8bbe\u7f6e", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Story dialog, one row per stage. drawStory shows messages[stageIndex][menuIndex], so each
     * row needs a row of the same length in messageSpeakers.
     */
    public static String[][] messages = {{"\u6210\u529f\u51fb\u9000\u5b83\u4eec\u4e86\uff1f",
            "\u55ef\uff0c\u5468\u56f4\u6e05\u51c0\u4e86",
            "\u5509\uff0c\u603b\u7b97\u53ef\u4ee5\u677e\u53e3\u6c14\u4e86\u3002",
            "\u53ef\u6076\u7684\u8d44\u6e90\u63a0\u593a\u8005\u3002",
            "\u662f\u654c\u673a\u3002\u5168\u5458\u8fdb\u5165\u8b66\u6212\u72b6\u6001",
            "\u597d\uff0c\u51fa\u51fb\uff01"},
            {"\u4e24\u4f4d\u90fd\u8fd8\u597d\u5427\u3002",
            "\u6211\u6ca1\u4ec0\u4e48\u5566\u3002\u5230\u662f\u4e3d\u8d1d\u5361\u3002\u3002",
            "\u4f60\u4ec0\u4e48\u610f\u601d\uff01\u5c0f\u770b\u6211\uff01",
            "\u5509\u2026\u2026\u4f60\u4eec\u4e24\u4e2a\u2026\u2026",
            "\u8fd8\u8054\u7cfb\u4e0d\u5230\u5979\u4eec\u4e48\u4e3d\u8d1d\u5361\uff1f",
            "\u662f\u3002\u59cb\u7ec8\u6ca1\u6709\u53cd\u5e94\u3002",
            "\u4e5f\u4e0d\u6e05\u695a\u90a3\u8fb9\u60c5\u51b5\u5982\u4f55\u3002\u3002\u3002",
            "\u4f60\u4eec\u2026\u2026\u4e24\u4e2a\u2026\u2026\u5c0f\u5fc3\uff01",
            "\u53ef\u6076\uff01\u7adf\u7136\u6562\u5077\u88ad\u6211?\uff01"},
            {"\u6211\u8054\u7edc\u5230\u4e3b\u8230\u4e86\u3002", "\u54e6\uff0c\u592a\u597d\u4e86\u3002",
            "\u897f\u5229\u4e9a\u4f60\u90a3\u8fb9\u60c5\u51b5\u5982\u4f55\uff1f",
            "\u8fd8\u884c\u3002\u4e0d\u8fc7\u4e3b\u8230\u53d7\u635f\u4e25\u91cd\u3002",
            "\u897f\u5229\u4e9a\uff0c\u540e\u65b9\u53d1\u73b0\u63a0\u593a\u8005!",
            "\u5927\u5bb6\u51c6\u5907\u51fa\u51fb\u3002"},
            {"\u654c\u65b9\u6765\u88ad\uff0c\u9a6c\u4e0a\u5907\u6218\u3002\u4fdd\u62a4\u6211\u65b9\u5b89\u5168\u3002"},
            {"\u654c\u65b9\u53c8\u8981\u5411\u6211\u4eec\u53d1\u8d77\u8fdb\u653b", "\u4ec0\u4e48\uff01",
            "\u5979\u4eec\u5df2\u7ecf\u542f\u52a8\u4e86\u80fd\u91cf\u586b\u5145\u88c5\u7f6e",
            "\u4e00\u5b9a\u8981\u5728\u586b\u5145\u5b8c\u6bd5\u524d\u89e3\u51b3\u654c\u4eba"},
            {"\u5927\u5bb6\u4f11\u606f\u5427\uff0c\u660e\u65e9\u51c6\u5907\u51fa\u53d1\u3002"},
            {"\u9632\u5fa1\u6b66\u5668\u72b6\u51b5\u5982\u4f55\u4e86\uff1f",
            "\u5df2\u7ecf\u5f97\u5230\u4e86\u63a7\u5236\u3002",
            "\u592a\u597d\u4e86\uff0c\u51b3\u4e0d\u80fd\u6389\u4ee5\u8f7b\u5fc3\u3002"},
            {"\u6700\u7ec8\u65f6\u523b\u5230\u4e86\uff0c\u5927\u5bb6\u4e0a\uff01"}};
    /**
     * Speaker index for each story line, in step with messages: eight rows with 6, 9, 6, 1, 4, 1,
     * 3 and 1 entries.
     */
    public static int[][] messageSpeakers = { { 1, 5, 1, 0, 5, 1 }, { 5, 0, 1, 5, 5, 1, 0, 3, 2 }, { 2, 3, 4, 5, 4, 5 }, { 5 }, { 3, 5, 3, 5 }, { 5 }, { 5, 2, 5 }, { 5 } };
    private static Image chooseImage;
    public Image tongguanImage;
    /**
     * Held direction: 0 none, 1 up, 2 down, 3 left, 4 right. A key press in the cursor states sets
     * it; any key release on screen 2, or drawHoveredEntity reporting true, clears it. updateTurn
     * applies it once per frame, so holding a key keeps the cursor moving.
     */
    public static byte keyDirection = 0;
    public boolean saveDone = false;
    public Image lossImage;
    public LevelData introAnim;
    public SpriteAnimator introAnimPlayer;
    public Image menuCursorImage;
    /**
     * Four frames for the opening animation; cleared to null once it has played.
     */
    public Image[] introImages = new Image[4];
    public static Image weImage;
    public static Image theyImage;
    /**
     * Step counter for fadeTransition, 0 to 16. Both wipe directions share it, and it resets when
     * one completes.
     */
    public static int fadeFrame = 0;
    /**
     * Base menu entries in handler order: 0 repair list, 1 upgrade list, 2 save, 3 closing screen
     * 52. The text width of entry 0 also sets a layout column in drawQianghuaDetail.
     */
    public String[] baseMenuItems = { "\u7ef4\u4fee\u673a\u4f53", "\u673a\u4f53\u5f3a\u5316", "\u4fdd\u5b58\u8fdb\u5ea6",
            "\u9000\u51fa\u6e38\u620f" };
    public static Image backImage;
    public static Image passBackImage;
    public static Image passtsImage;
    public static Image saveSucImage;
    public Image passMenuImage;
    public Image passMenuRect;
    public Image tiaozhengBack;
    public Image weixiuImage;
    public Image ziyuanImage;
    public String[] repairMenuItems = { "\u80fd\u529b\u67e5\u770b", "\u7ef4\u4fee\u673a\u4f53" };
    public int repairMenuIndex = 0;
    public Image weixiuBack;
    public Image weixiuChoose;
    public String[] yesNoItems = { "\u662f", "\u5426" };
    /**
     * Cursor of the yes/no dialogs, shared by the repair and upgrade confirmations. Index 0
     * confirms and index 1 declines.
     */
    public int yesNoIndex;
    public Image sfFont;
    public int upgradeListIndex = 0;
    /**
     * Cached visible-row counts for the upgrade and repair lists. Each is computed on the first
     * draw while still 0 and then reused.
     */
    public int unitPageCount = 0;
    public Image qianghuaImage;
    public String[] upgradeStatItems = { "\u8010\u4e45", "\u71c3\u6599", "\u6b66\u5668" };
    public Image nameRect;
    public Image qianghuaRect;
    public Image qianghuaFont;
    public Image qianghuaChoose;
    public Image zhongjiImage;
    public Image sfImage;
    public int repairChoiceIndex = 0;
    public Image xfImage;
    public Image errorImage;
    /**
     * Result of getAttackStatus in the counter skill panel. 0 lets the counter go ahead, and 1 to
     * 3 choose the warning image drawn by drawCounterSkillPanel.
     */
    public int errorCode = 0;
    public int upgradeStatIndex;
    public int heroIndex = 0;
    public int heroPageCount = 0;
    /**
     * Index of the first visible row, shared by the repair list and the upgrade list; their back
     * keys reset it to 0.
     */
    public int scrollOffset = 0;
    /**
     * Filled once by setScrollBase while it is still 0, and reset with scrollOffset when a list is
     * left with back.
     */
    public int scrollBase = 0;
    public Image weixiuRect;
    public Image weixiuNote;
    public Image qianghuaNote;
    public int menuIndex = 0;
    /**
     * One frame counter shared by the timed displays: banners, loss image, save notice, passts
     * banner, enemy attack delay, dodge and error popup. Each user resets it to 0 when its display
     * ends.
     */
    public int frameCounter;
    private static Image uiFaceImage;
    private static Image menuImage;
    public boolean menuMoving = false;
    private static Image screenBgImage;
    /**
     * Number of lines beyond one screen in the current help, about or controls text. drawTextList
     * recomputes it every frame, and scrollPos stays between 0 and it.
     */
    public int scrollMax;
    public int scrollPos;
    public Image soundSwitchImage;
    public Image pauseImage;
    public Image[] menuImages;
    public Image jixuImage;
    public Image chongwanImage;
    public Image soundOnImage;
    public Image soundCloseImage;
    public Image mainMenuImage;
    public Image operImage;
    public Image exitImage;
    public Image jieshuImage;
    /**
     * Pause-panel slide state. The offsets run between -5 and 5, one step per frame, until the
     * matching done flag is set. Resting values are menuOffset -5 and endOffset 5, the positions
     * for menuTab 0; a tab switch sets both offsets to 0 and both flags to false so both panels
     * slide.
     */
    public boolean menuAnimDone = true;
    public int menuOffset = -5;
    public Image[] endMenuImages;
    public int endOffset = 5;
    public boolean endAnimDone = true;
    /**
     * Whether music plays. It is copied from the logo canvas choice on first start and toggled on
     * the sound screen and in the system panel.
     */
    public static boolean soundEnabled;
    public boolean confirmExit = false;
    /**
     * Created lazily by randomInt.
     */
    public static Random random;
    public static Player currentMusic;
    public static Player musicWo;
    public static Player musicDi;
    public static Player musicJie;
    public static Player musicFight;
    public static VolumeControl volumeControl;
    /**
     * Twenty values unpacked from the protected resource by unpackStrings as decimal text. paint
     * then transforms one entry per splash paint with decodeString, and the checkKey methods hash
     * entries 0 and 5.
     */
    private static String[] decodedStrings;
    /**
     * Holds the raw bytes of the /_bb resource until unpackStrings replaces them with the
     * decrypted payload and then releases it.
     */
    private static byte[] data;
    private int decodeCount = 0;
    /**
     * Splash timing. The first run loop adds frameDelay to elapsedTime for each shown frame until
     * elapsedTime reaches frameLimit, so 64 ms against 2048 gives 32 frames.
     */
    private int frameDelay;
    private long frameLimit;
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Required value of the first byte of the packed resource; decryptData rejects anything else.
     */
    private byte keyTag = 2;
    /**
     * RC4 permutation and its two indices. They are kept between rc4Crypt calls, so consecutive
     * calls continue one keystream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, then the running message length in bits (byteCount, 512 per block),
     * the count of bytes waiting in sha1Buffer, and the 80-word message schedule.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long byteCount;
    private int bufferLen;
    private byte[] sha1Buffer;
    private int[] sha1Words;
    /**
     * Startup phase: 0 while the splash runs, 1 after the first run loop ends, 2 after the first
     * hideNotify that follows. While it is below 1, openResource, currentTime and getDisplayable
     * return null or 0.
     */
    private static int runState;
    /**
     * checkKey2 compares checkValue0, and checkKey0 and checkKey1 compare checkValue5, against a
     * hash of a decoded string minus elapsedTime.
     */
    private static int checkValue0;
    private static long checkValue1;
    private static int checkValue2;
    private static long checkValue3;
    private static int checkValue4;
    private static long checkValue5;
    private static int checkValue6;
    private static long checkValue7;
    private static int checkValue8;
    private static long checkValue9;
    private static int checkValue10;
    private static long checkValue11;
    private static int checkValue12;
    private static long checkValue13;
    private static int checkValue14;
    private static long checkValue15;
    private static int checkValue16;
    private static long checkValue17;
    private static int checkValue18;
    private static long checkValue19;

    static {
        checkValue0 = -72193853;
        checkValue1 = -500986963L;
        checkValue2 = -118880052;
        checkValue3 = 2041162680L;
        checkValue4 = 2094005527;
        checkValue5 = -126577053L;
        checkValue6 = 456141970;
        checkValue7 = 815846602L;
        checkValue8 = 162494330;
        checkValue9 = 19526L;
        checkValue10 = 162494330;
        checkValue11 = 1402502940L;
        checkValue12 = -2052029573;
        checkValue13 = 2094005527L;
        checkValue14 = -1480140048;
        checkValue15 = -136150828L;
        checkValue16 = -108681091;
        checkValue17 = 19526L;
        checkValue18 = -93731927;
        checkValue19 = -282501177L;
        decodedStrings = new String[20];
        data = new byte[5185];
        runState = 0;
        try {
            // Up to 5185 bytes of /_bb are read into data. Any exception is swallowed, and a bad
            // buffer only shows up later, when decryptData rejects it and unpackStrings ends the
            // MIDlet.
            InputStream localInputStream = "".getClass().getResourceAsStream("/_bb");
            localInputStream.read(data);
            localInputStream.close();
        } catch (Exception localException) {
        }
    }

    /**
     * Callback for a yes or no answer. Yes persists the trial record and then either starts the
     * game for menu item 0 or loads the save for item 1, opening the battle screen and dropping
     * the menu images. No quits the MIDlet.
     */
    public final void onDialogResult(boolean paramBoolean)
    {
        if (paramBoolean)
        {
            saveRecord();
            switch (menuIndex)
            {
                case 0:
                    setScreen((byte) 2);
                    clearMenuImages();
                    break;
                case 1:
                    continueGame();
                    setScreen((byte) 2);
                    clearMenuImages();
                    break;
                default:
                    break;
            }
            return;
        }
        Main.quit();
    }

    /**
     * Hands over to an ActivationCanvas of 240 by 320, giving it the current displayable to return
     * to along with the MIDlet and game objects.
     */
    public static final void startGame()
    {
        Display.getDisplay(Main.instance);
        new ActivationCanvas(240, 320, getDisplayable(), Main.instance, Main.game);
    }

    /**
     * True when ActivationCanvas finds no "isBuy" record. handleMenuKey only consults trialCount
     * when this is true and registered is false.
     */
    public static final boolean isTrialExpired()
    {
        return ActivationCanvas.loadRecord("isBuy") == null;
    }

    /**
     * Writes registered and trialCount, 5 bytes (a boolean then an int), into record 1 of
     * "isBuyGame_WarChess".
     */
    public static final void saveRecord() {
        RecordStore localInputStream = null;
        try {
            localInputStream = RecordStore.openRecordStore("isBuyGame_WarChess", false);
        } catch (Exception localException) {
        }
        // When the store does not exist yet it is created with a one-byte placeholder record, so
        // that record 1 exists for the setRecord below.
        if (localInputStream == null) {
            try {
                localInputStream = RecordStore.openRecordStore("isBuyGame_WarChess", true);
                localInputStream.addRecord(new byte[]{0}, 0, 1);
            } catch (RecordStoreFullException localRecordStoreFullException) {
            } catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
            } catch (RecordStoreException localRecordStoreException) {
            }
        }
        // If both opens failed the store is still null, so setRecord throws, the exception is only
        // printed, and nothing is written.
        try {
            ByteArrayOutputStream localDataInputStream = new ByteArrayOutputStream();
            DataOutputStream localDataOutputStream = new DataOutputStream(localDataInputStream);
            localDataOutputStream.writeBoolean(registered);
            localDataOutputStream.writeInt(trialCount);
            localDataOutputStream.close();
            byte[] arrayOfByte = localDataInputStream.toByteArray();
            localInputStream.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
            localInputStream.closeRecordStore();
            localDataInputStream.close();
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Reads registered and trialCount back in the order saveRecord wrote them.
     */
    public static final void loadRecord()
    {
        RecordStore localInputStream = null;
        try
        {
            localInputStream = RecordStore.openRecordStore("isBuyGame_WarChess", false);
        }
        catch (RecordStoreFullException localRecordStoreFullException)
        {
        }
        catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
        {
        }
        catch (RecordStoreException localRecordStoreException)
        {
        }

        // With no store yet, the field defaults stay in force: registered true and trialCount 2.
        if (localInputStream == null) return;
        // A short or unreadable record is ignored; any field already read keeps its new value.
        try {
            byte[] arrayOfByte = localInputStream.getRecord(1);
            DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
            registered = localDataInputStream.readBoolean();
            trialCount = localDataInputStream.readInt();
            localDataInputStream.close();
            localInputStream.closeRecordStore();
        } catch (Exception localException) {
        }
    }

    /**
     * Creates the logo canvas only once. renderScreen calls this every frame on screen 0 and then
     * watches LogoCanvas.running.
     */
    private void loadLogoCanvas() {
        if (logoCanvas == null) {
            Display.getDisplay(Main.instance);
            logoCanvas = new LogoCanvas(Main.instance, getDisplayable(), 240, 320, true);
        }
    }

    /**
     * Draws one story line: the background, then messages[stageIndex][menuIndex] wrapped to 170
     * pixels in a dialog for the speaker taken from messageSpeakers. menuIndex doubles as the line
     * index while introShown is set, and handleStoryKey advances it.
     */
    public final void drawStory(Graphics paramGraphics) {
        if (backImage == null)
            backImage = loadImage("/back.png");
        paramGraphics.drawImage(backImage, 0, 0, 0);
        BattleView.drawDialog(
                paramGraphics, wrapText(messages[stageIndex][menuIndex], 170),
                messageSpeakers[stageIndex][menuIndex]);
    }

    /**
     * Drops the story background and dialog images once the last line has been read.
     */
    public final void releaseStory() {
        backImage = null;
        BattleView.releaseDialogImages();
    }

    public static final void setSelectedUnit(Hero hero) {
        selectedUnit = hero;
    }

    public static final void setFadeIn(int value) {
        fadeIn = (short) value;
    }

    /**
     * Queues a bomb at the given cell. bombPending then blocks player input and keeps the bomb
     * drawing until TileMap.drawBomb reports it done.
     */
    public static final void setPending(int row, int col) {
        pendingRow = row;
        pendingCol = col;
        bombPending = true;
    }

    /**
     * Game-phase constructor. The trial record is read first so the main menu sees current values,
     * and the repaint thread starts only after initGame has set everything up.
     */
    public GameCanvas() {
        loadRecord();
        setFullScreenMode(true);
        initGame();
        new Thread(this).start();
    }

    /**
     * Resets the campaign to stage 0, loads music, text, animations and opening images, and loads
     * stage 0. Music and text come through openResource, which returns null until runState is at
     * least 1, so this has to run after the splash phase.
     */
    public final void initGame() {
        money = 0;
        stageIndex = 0;
        menuIndex = 0;
        introShown = true;
        wonBattle = false;
        musicWo = loadPlayer("/wo.mid");
        musicDi = loadPlayer("/di.mid");
        musicJie = loadPlayer("/jie.mid");
        musicFight = loadPlayer("/fight.mid");
        // Help and about text are wrapped to 210 pixels and the controls text to 230; drawTextList
        // then shows them line by line.
        helpLines = wrapText(readTextResource("/help.txt"), 210);
        aboutLines = wrapText(readTextResource("/about.txt"), 210);
        operationLines = wrapText(operationText, 230);
        mapAnim = LevelData.load("/m.anim");
        mapAnimPlayer = new SpriteAnimator(mapAnim);
        menuAnim = LevelData.load("/menu.anim");
        menuAnimPlayer = new SpriteAnimator(menuAnim);
        loadOpeningImages();
        // Screen 0 waits for the logo canvas. The title track is only selected here; it starts
        // when the logo canvas's sound choice is applied.
        setScreen((byte) 0);
        setCurrentPlayer(musicJie);
        board = new TileMap();
        BattleView.loadAnimations();
        TileMap.initHeroes();
        board.loadStage(stageIndex);
    }

    public static final void setLostFlag() {
        lostBattle = true;
    }

    /**
     * Plays the hit or miss popup once at (x, y) and returns true on the frame it finishes. The
     * player's running flag works as a restart request: when set, the sequence is chosen (1 hit, 0
     * miss) and the flag cleared; when the sequence finishes the flag is set again, so the next
     * call starts afresh.
     */
    public static final boolean drawHitPopup(Graphics paramGraphics, int x, int y, boolean hit)
    {
        if (popupImages == null)
            popupImages = new Image[] { loadImage("/m1.png"), loadImage("/m2.png") };
        if (mapAnimPlayer.running) {
            mapAnimPlayer.setSequence(hit ? 1 : 0);
            mapAnimPlayer.running = false;
        }
        mapAnimPlayer.paint(paramGraphics, popupImages, x, y, false);
        if (mapAnimPlayer.finished) {
            mapAnimPlayer.running = true;
            return true;
        }
        return false;
    }

    /**
     * Restarts stage i from scratch. It clears the menu cursor, frame counter and money, shows
     * that stage's story again, reinitialises the heroes and reloads the map. Entering sub-state 0
     * through setSubState also switches back to the player-phase music when sound is on.
     */
    private void resetTurn(int i)
    {
        menuIndex = 0;
        frameCounter = 0;
        money = 0;
        turnStarted = false;
        introShown = true;
        wonBattle = false;
        setSubState(0);
        TileMap.initHeroes();
        board.loadStage(i);
    }

    /**
     * Loads the save and reopens its stage with the story. When loadGame fails, the stage already
     * loaded stays in place and the battle screen opens anyway.
     */
    private void continueGame()
    {
        if (loadGame()) {
            frameCounter = 0;
            introShown = true;
            turnStarted = false;
            setSubState(0);
            board.loadStage(stageIndex);
            return;
        }
        setScreen((byte) 2);
    }

    /**
     * choose.png holds three equal frames side by side: frame 2 for the back label, frame 1 for
     * the OK label, frame 0 otherwise. A clip one frame wide shows just the chosen one. With a
     * 45-pixel image, the back frame is drawn with the image shifted 30 pixels left.
     */
    public static final void drawChooseButton(Graphics paramGraphics, int paramInt1, int paramInt2, String paramString) {
        if (chooseImage == null)
            chooseImage = loadImage("/choose.png");
        int i = chooseImage.getWidth() / 3;
        int j = chooseImage.getHeight();
        int k;
        if (paramString.equals(backLabel)) {
            k = 2;
        } else if (paramString.equals(okLabel)) {
            k = 1;
        } else {
            k = 0;
        }
        paramGraphics.setClip(paramInt1, paramInt2, i, j);
        paramGraphics.drawImage(chooseImage, paramInt1 - k * i, paramInt2, 0);
        resetClip(paramGraphics);
    }

    public static final void setFadeOut(int value) {
        fadeOut = (short) value;
    }

    /**
     * Entering 52 remembers the screen being left, so 52 can return to it. Entering 6 stops the
     * game loop and quits.
     */
    public static final void setScreen(byte screen) {
        if (screen == 52) {
            lastScreenState = screenState;
        }
        screenState = screen;
        if (screenState == 6) {
            exitRequested = true;
            Main.quit();
        }
    }

    public static final void setWonFlag() {
        wonBattle = true;
    }

    /**
     * Before the game phase this only draws the splash. It also runs one of the twenty
     * decodedStrings entries through decodeString per paint, so the first 20 splash paints
     * transform all of them.
     */
    public final void paint(Graphics paramGraphics)
    {
        if (runState < 1) {
            if (decodeCount < 20) {
                decodedStrings[decodeCount] = decodeString(decodedStrings[decodeCount]);
                decodeCount++;
            }
            paramGraphics.setColor(0);
            paramGraphics.fillRect(0, 0, getWidth(), getHeight());
            paramGraphics.setColor(16777215);
            if (splashImage != null)
            {
                paramGraphics.drawImage(splashImage, getWidth() / -2, getHeight() / -2, 3);
            }
            return;
        }
        // Game phase: logic first, then drawing, so each frame renders the state just updated.
        graphics = paramGraphics;
        directGraphics = DirectUtils.getDirectGraphics(paramGraphics);
        if (!paused) {
            updateBattle();
        }
        paramGraphics.setFont(font);
        renderScreen(paramGraphics);
    }

    /**
     * Sets the battle sub-state and runs the side effects of entering it.
     */
    public static final void setSubState(int state)
    {
        subState = (short) state;
        switch (subState) {
            // Player phase: title music when sound is on, markers off, defend bonus cleared.
            case 0:
                if (soundEnabled) {
                    stopCurrentPlayer();
                    setCurrentPlayer(musicJie);
                    startCurrentPlayer();
                }
                if (TileMap.isMarkerMode())
                    TileMap.setMarkerMode(false);
                if (defendBonus != 0) {
                    defendBonus = 0;
                    return;
                }
                break;
            // Clears any waiting action on the unit under the cursor, so its command menu opens
            // fresh.
            case 1:
                {
                    Actor hero;
                    if ((hero = TileMap.getObject(TileMap.focusRow, TileMap.focusCol)) != null
                            && hero.waitingAction != 0) {
                        hero.waitingAction = 0;
                        return;
                    }
                    break;
                }
            // The skill selection states (5 after moving, 9 before) switch on the range markers.
            case 5:
            case 9:
                TileMap.setMarkerMode(true);
                return;
            // A battle scene starts (8 or 16), so the fight track replaces the current one when
            // sound is on.
            case 8:
            case 16:
                if (soundEnabled) {
                    stopCurrentPlayer();
                    setCurrentPlayer(musicFight);
                    startCurrentPlayer();
                    return;
                }
                break;
            // Enemy phase: enemy music when sound is on, markers off, defend bonus cleared.
            case 13:
                if (soundEnabled) {
                    stopCurrentPlayer();
                    setCurrentPlayer(musicDi);
                    startCurrentPlayer();
                }
                if (TileMap.isMarkerMode())
                    TileMap.setMarkerMode(false);
                if (defendBonus != 0) {
                    defendBonus = 0;
                    return;
                }
                break;
            // Stage cleared: base music, map images released and the stage counter advanced.
            // Clearing stage 7 wraps the counter to 0 and opens screen 9. Entering 17 a second
            // time would advance the stage again, so the base sub-screens return here by assigning
            // subState directly.
            case 17:
                if (soundEnabled) {
                    stopCurrentPlayer();
                    setCurrentPlayer(musicWo);
                    startCurrentPlayer();
                }
                TileMap.releaseTileset();
                TileMap.releaseMarkers();
                stageIndex++;
                if (stageIndex > 7) {
                    stageIndex = 0;
                    setScreen((byte) 9);
                }
                break;
            default:
                break;
        }
    }

    private void drawTongguan(Graphics paramGraphics)
    {
        if (tongguanImage == null)
            tongguanImage = loadImage("/tongguan.png");
        fillScreen(paramGraphics, 0);
        paramGraphics.drawImage(tongguanImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Key codes pass through Math.abs, which folds the negative FullCanvas codes onto small
     * numbers: 1 to 4 are up, down, left and right, 5 the select key, 6 the left soft key and 7
     * the right soft key. The digit keys 2, 8, 4, 6 and 5 arrive as 50, 56, 52, 54 and 53, and *
     * and # as 42 and 35.
     */
    public final void keyPressed(int paramInt)
    {
        // While paused only the right soft key acts: it resumes, restarts the music if enabled and
        // drops the pause images.
        if (paused)
        {
            switch (Math.abs(paramInt)) {
                case 7:
                    paused = false;
                    if (soundEnabled)
                        startCurrentPlayer();
                    clearPauseImages();
                    return;
                default:
                    return;
            }
        }
        switch (screenState) {
            case 0:
                return;
            case 1:
                handleMenuKey(paramInt);
                return;
            case 2:
                // On the battle screen the pause overlay takes keys first, then the story, then
                // the handler for the current sub-state.
                if (menuInputActive) {
                    handlePauseMenuKey(paramInt);
                    return;
                }
                if (introShown) {
                    handleStoryKey(paramInt);
                    return;
                }
                switch (subState) {
                    case 0:
                        // After a loss the map ignores keys until the loss display returns to the
                        // menu.
                        if (lostBattle)
                            return;
                        handleBattleKey(paramInt);
                        break;
                    case 1:
                        switch (actionMode) {
                            case 0:
                                handleHeroMenuKey(paramInt, selectedUnit);
                                break;
                            case 1:
                                handleEnemyInfoKey(paramInt);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (subAction) {
                            case 0:
                                handleMoveKey(paramInt);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        handleAttackMenuKey(paramInt, selectedUnit);
                        break;
                    case 5:
                        handleSkillKeyAfterMove(paramInt, selectedUnit);
                        break;
                    case 6:
                        handleSkillTargetKeyAfterMove(paramInt, selectedUnit);
                        break;
                    case 7:
                        handleBattleMenuKeyAfterMove(paramInt, selectedUnit, targetUnit);
                        break;
                    case 9:
                        handleSkillKey(paramInt, selectedUnit);
                        break;
                    case 10:
                        handleSkillTargetKey(paramInt, selectedUnit);
                        break;
                    case 11:
                        handleBattleMenuKey(paramInt, selectedUnit, targetUnit);
                        break;
                    case 12:
                        handleHeroInfoKey(paramInt);
                        break;
                    case 15:
                        handleCounterChoiceKey(paramInt, selectedUnit, targetUnit);
                        break;
                    case 17:
                        handleBaseMenuKey(paramInt);
                        break;
                    case 18:
                        handleHeroListKey(paramInt);
                        break;
                    case 19:
                        handleRepairMenuKey(paramInt);
                        break;
                    case 20:
                        handleInfoKey(paramInt);
                        break;
                    case 21:
                        handleRepairConfirmKey(paramInt);
                        break;
                    case 22:
                        handleUpgradeListKey(paramInt);
                        break;
                    case 23:
                        handleUpgradeStatKey(paramInt);
                        break;
                    case 24:
                        handleUpgradeConfirmKey(paramInt);
                        break;
                    case 25:
                        handleActedHeroInfoKey(paramInt);
                        break;
                    case 30:
                        handleRepairChoiceKey(paramInt, selectedUnit);
                        break;
                    case 31:
                        handleRepairChoiceKeyAfterMove(paramInt, selectedUnit);
                        break;
                    case 32:
                        handleCounterSkillKey(paramInt, selectedUnit, targetUnit);
                        break;
                    case 33:
                        handleCounterBattleMenuKey(paramInt, selectedUnit, targetUnit);
                        break;
                    case 34:
                        handleDefendBattleMenuKey(paramInt, selectedUnit, targetUnit);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                handleHelpKey(paramInt);
                return;
            case 4:
                handleAboutKey(paramInt);
                return;
            case 5:
                handleSoundKey(paramInt);
                break;
            case 7:
                handleOperationKey(paramInt);
                return;
            case 9:
                handleWinKey(paramInt);
                return;
            // Closing screen 51: select or the left soft key opens the website, and the right soft
            // key quits through screen 6.
            case 51:
                switch (Math.abs(paramInt)) {
                    case 5:
                    case 6:
                    case 53:
                        Main.instance.openWebsite();
                        break;
                    case 7:
                        setScreen((byte) 6);
                        break;
                    default:
                        break;
                }
                return;
            // Closing screen 52: select or the left soft key moves on to 51, and the right soft
            // key goes back to the screen it was opened from.
            case 52:
                switch (Math.abs(paramInt)) {
                    case 5:
                    case 6:
                    case 53:
                        setScreen((byte) 51);
                        break;
                    case 7:
                        setScreen(lastScreenState);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Up and down scroll the current dialog. Select moves to the next line; after the last line it
     * resets the line index, leaves the story and releases its images.
     */
    private void handleStoryKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
                BattleView.scrollDialogUp();
                return;
            case 2:
                BattleView.scrollDialogDown();
                return;
            case 5:
            case 53:
                menuIndex++;
                // Example: stage 3 has one line, so the first select takes menuIndex to 1, past
                // the last index 0, and the map opens.
                if (menuIndex > messages[stageIndex].length - 1) {
                    menuIndex = 0;
                    introShown = false;
                    BattleView.resetDialogScroll();
                    releaseStory();
                    return;
                }
                BattleView.releaseTitleImage();
                break;
            default:
                break;
        }
    }

    /**
     * Any confirm key on screen 9 resets to the stage counter, which entering sub-state 17 has
     * already wrapped to 0, and returns to the main menu.
     */
    private void handleWinKey(int i)
    {
        switch (Math.abs(i)) {
            case 5:
            case 6:
            case 53:
                menuIndex = 0;
                frameCounter = 0;
                turnStarted = false;
                resetTurn(stageIndex);
                setScreen((byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Player-phase keys. Input waits until the opening camera scroll, any fade-in, the side banner
     * and any queued bomb are all over.
     */
    private void handleBattleKey(int i)
    {
        if (!turnStarted) return;
        if (fadeIn != 0) return;
        if (fadeOut != 0) return;
        if (bombPending) return;

        switch (Math.abs(i)) {
            case 1:
            case 50:
                keyDirection = 1;
                return;
            case 2:
            case 56:
                keyDirection = 2;
                return;
            case 3:
            case 52:
                keyDirection = 3;
                return;
            case 4:
            case 54:
                keyDirection = 4;
                return;
            case 5:
            case 53:
                // Select on a hero opens its command menu, or the read-only info panel if it has
                // already acted this turn.
                if ((selectedUnit = TileMap.getObject(TileMap.focusRow, TileMap.focusCol)) != null) {
                    if (!selectedUnit.acted) {
                        setSubState(1);
                        actionMode = 0;
                    } else {
                        setSubState(25);
                        actionMode = 0;
                    }
                }
                // This check runs second, so an enemy on the focused cell overrides whatever the
                // hero check set and opens its info panel, after the map images are released.
                if ((targetUnit = TileMap.getEnemy(TileMap.focusRow, TileMap.focusCol)) != null) {
                    setSubState(1);
                    actionMode = 1;
                    TileMap.releaseTileset();
                    TileMap.releaseMarkers();
                    Actor.onCursorMoved();
                    return;
                }
                break;
            // The left soft key opens the pause overlay; the right soft key pauses the game and
            // stops the music.
            case 6:
                menuInputActive = true;
                break;
            case 7:
                paused = true;
                if (soundEnabled) {
                    stopCurrentPlayer();
                    return;
                }
                break;
            // # and * step forward and back through the player's units, or jump to the first one
            // when the cursor is not on a unit.
            case 35:
                if (TileMap.findObjectIndex(TileMap.focusRow, TileMap.focusCol) != -1) {
                    TileMap.selectNextObject();
                    return;
                }
                TileMap.selectFirstObject();
                return;
            case 42:
                if (TileMap.findObjectIndex(TileMap.focusRow, TileMap.focusCol) != -1) {
                    TileMap.selectPrevObject();
                    return;
                }
                TileMap.selectFirstObject();
                return;
            default:
                break;
        }
    }

    /**
     * Move-target input. Directions move the cursor. Select asks the hero to accept the focused
     * cell and, if it does, starts the walk in sub-state 3. The move-range images are released
     * either way, and the range view reloads them on its next frame if the cell was refused.
     */
    private void handleMoveKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                keyDirection = 1;
                return;
            case 2:
            case 56:
                keyDirection = 2;
                return;
            case 3:
            case 52:
                keyDirection = 3;
                return;
            case 4:
            case 54:
                keyDirection = 4;
                return;
            case 5:
            case 53:
                if (selectedUnit.selectTarget()) {
                    setSubState(3);
                }
                endMoveRange();
                return;
            // Back returns to the command menu and recentres the camera on the hero.
            case 7:
                setSubState(1);
                TileMap.centerCamera(selectedUnit.row, selectedUnit.col);
                endMoveRange();
                break;
            default:
                break;
        }
    }

    private void handleEnemyInfoKey(int i)
    {
        switch (Math.abs(i)) {
            case 7:
                setSubState(0);
                endEnemyInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Command menu. Select picks move (2), skill (9) or info (12) from moveMenuIndex; back returns
     * to the map and resets the menu cursor.
     */
    private void handleHeroMenuKey(int i, Hero hero)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                hero.moveMenuUp();
                return;
            case 2:
            case 56:
                hero.moveMenuDown();
                return;
            case 5:
            case 53:
                switch (hero.moveMenuIndex) {
                    case 0:
                        setSubState(2);
                        endHeroMenu();
                        break;
                    case 1:
                        setSubState(9);
                        endHeroMenu();
                        break;
                    case 2:
                        setSubState(12);
                        endHeroMenu();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                setSubState(0);
                hero.moveMenuIndex = 0;
                endHeroMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Menu after a move: 0 opens the skill panel, 1 waits (marks the hero acted and ends its
     * action), and 2 undoes the move and returns to move selection.
     */
    private void handleAttackMenuKey(int i, Hero hero)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                hero.attackMenuUp();
                return;
            case 2:
            case 56:
                hero.attackMenuDown();
                return;
            case 5:
            case 53:
                switch (hero.attackMenuIndex) {
                    case 0:
                        setSubState(5);
                        endAttackMenu();
                        return;
                    case 1:
                        hero.acted = true;
                        hero.attackMenuIndex = 0;
                        endTurn(0);
                        endAttackMenu();
                        return;
                    case 2:
                        hero.moveBack();
                        setSubState(2);
                        endAttackMenu();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Ends one unit's action. If every player unit is done, the enemy phase starts with its side
     * banner queued and the unit flags updated; otherwise nextState is entered.
     */
    public final void endTurn(int nextState)
    {
        if (TileMap.allObjectsDone()) {
            setFadeOut(1);
            setSubState(13);
            TileMap.updateObjectFlags();
            return;
        }
        setSubState(nextState);
    }

    /**
     * Skill panel after a move. A skill is only taken when hasCharges allows it; back returns to
     * the post-move menu with markers off.
     */
    private void handleSkillKeyAfterMove(int i, Hero hero)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                hero.prevSkill();
                return;
            case 2:
            case 56:
                hero.nextSkill();
                return;
            case 5:
            case 53:
                if (hero.hasCharges()) {
                    setSubState(6);
                    endSkillPanelAfterMove();
                    return;
                }
                break;
            case 7:
                setSubState(4);
                TileMap.setMarkerMode(false);
                endSkillPanelAfterMove();
                break;
            default:
                break;
        }
    }

    /**
     * Target selection after a move. A repair skill needs one of the player's units inside the
     * skill area and opens the repair choice (31). Any other skill needs an enemy inside the area
     * and opens the battle menu (7).
     */
    private void handleSkillTargetKeyAfterMove(int i, Hero hero)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                keyDirection = 1;
                return;
            case 2:
            case 56:
                keyDirection = 2;
                return;
            case 3:
            case 52:
                keyDirection = 3;
                return;
            case 4:
            case 54:
                keyDirection = 4;
                return;
            case 5:
            case 53:
                if (selectedUnit.isRepairAttack()) {
                    if (TileMap.getObject(TileMap.focusRow, TileMap.focusCol) != null
                            && hero.isTargetInSkillArea()) {
                        setSubState(31);
                        endSkillTargetAfterMove();
                    }
                    return;
                }
                if ((targetUnit = TileMap.getEnemy(TileMap.focusRow, TileMap.focusCol)) != null
                        && hero.isTargetInSkillArea()) {
                    setSubState(7);
                    endSkillTargetAfterMove();
                    return;
                }
                break;
            case 7:
                setSubState(5);
                TileMap.setMarkerMode(false);
                endSkillTargetAfterMove();
                break;
            default:
                break;
        }
    }

    /**
     * Choice 0 plays the full battle scene (8) and spends one use up front. Choice 1 rolls the hit
     * and resolves it quickly in sub-state 26, which spends the use itself when it ends. Back
     * returns to target selection and drops any pending skill.
     */
    private void handleBattleMenuKeyAfterMove(int i, Hero hero, Monster enemy)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                hero.prevAttackOption();
                return;
            case 2:
            case 56:
                hero.nextAttackOption();
                return;
            case 5:
            case 53:
                switch (hero.getAttackChoice()) {
                    case 0:
                        hero.consumeUse();
                        setSubState(8);
                        endBattleMenuAfterMove();
                        break;
                    case 1:
                        setSubState(26);
                        hero.pendingSkill = 0;
                        hero.rollHit(enemy);
                        endBattleMenuAfterMove();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                setSubState(6);
                if (selectedUnit.pendingSkill != 0) {
                    selectedUnit.pendingSkill = 0;
                }
                endBattleMenuAfterMove();
                break;
            default:
                break;
        }
    }

    /**
     * Skill panel before moving. The rules are the same as after a move, but back returns to the
     * command menu.
     */
    private void handleSkillKey(int i, Hero hero)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                hero.prevSkill();
                return;
            case 2:
            case 56:
                hero.nextSkill();
                return;
            case 5:
            case 53:
                if (hero.hasCharges()) {
                    setSubState(10);
                    endSkillPanel();
                    return;
                }
                break;
            case 7:
                setSubState(1);
                TileMap.setMarkerMode(false);
                endSkillPanel();
                break;
            default:
                break;
        }
    }

    /**
     * Target selection before moving: a repair leads to sub-state 30 and an enemy to 11.
     */
    private void handleSkillTargetKey(int i, Hero hero)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                keyDirection = 1;
                return;
            case 2:
            case 56:
                keyDirection = 2;
                return;
            case 3:
            case 52:
                keyDirection = 3;
                return;
            case 4:
            case 54:
                keyDirection = 4;
                return;
            case 5:
            case 53:
                if (selectedUnit.isRepairAttack()) {
                    if (TileMap.getObject(TileMap.focusRow, TileMap.focusCol) != null
                            && hero.isTargetInSkillArea()) {
                        endSkillTarget();
                        setSubState(30);
                    }
                    return;
                }
                if ((targetUnit = TileMap.getEnemy(TileMap.focusRow, TileMap.focusCol)) != null
                        && hero.isTargetInSkillArea()) {
                    setSubState(11);
                    endSkillTarget();
                    return;
                }
                break;
            case 7:
                setSubState(9);
                endSkillTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Battle menu before moving. The choices are the same as in handleBattleMenuKeyAfterMove, but
     * back returns to sub-state 10.
     */
    private void handleBattleMenuKey(int i, Hero hero, Monster enemy)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                hero.prevAttackOption();
                return;
            case 2:
            case 56:
                hero.nextAttackOption();
                return;
            case 5:
            case 53:
                switch (hero.getAttackChoice()) {
                    case 0:
                        hero.consumeUse();
                        setSubState(8);
                        endBattleMenu();
                        break;
                    case 1:
                        setSubState(26);
                        hero.pendingSkill = 0;
                        hero.rollHit(enemy);
                        endBattleMenu();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                setSubState(10);
                if (selectedUnit.pendingSkill != 0) {
                    selectedUnit.pendingSkill = 0;
                }
                endBattleMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Info panel: only the right soft key acts, returning to the command menu.
     */
    private void handleHeroInfoKey(int i)
    {
        switch (Math.abs(i)) {
            case 7:
                setSubState(1);
                endHeroInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Response to an enemy attack. The cursor is read before the key is handled, so select acts on
     * the option already highlighted.
     */
    private void handleCounterChoiceKey(int i, Hero hero, Monster enemy)
    {
        int cursor = enemy.getMenuCursor();
        switch (Math.abs(i)) {
            case 1:
            case 50:
                enemy.moveCursorUp();
                // Moving the cursor also sets the defend bonus: 0 on the first option, 15 on the
                // second.
                defendBonus = 0;
                return;
            case 2:
            case 56:
                enemy.moveCursorDown();
                defendBonus = 15;
                return;
            case 5:
            case 53:
                // Option 0 counters by opening the skill panel (32). Option 1 defends (34),
                // marking the enemy acted and dropping its pending skill.
                switch (cursor) {
                    case 0:
                        setSubState(32);
                        endCounterChoice();
                        return;
                    case 1:
                        enemy.acted = true;
                        enemy.pendingSkill = 0;
                        setSubState(34);
                        endCounterChoice();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Base menu after a stage. Keys wait for the fade-in. Back starts the next stage, whose index
     * was already advanced when sub-state 17 was entered.
     */
    private void handleBaseMenuKey(int i)
    {
        if (fadeIn != 0) return;
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (menuIndex < baseMenuItems.length - 1) {
                    menuIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                switch (menuIndex) {
                    case 0:
                        setSubState(18);
                        clearPassImages();
                        break;
                    case 1:
                        setSubState(22);
                        clearPassImages();
                        break;
                    // saveDone, which shows the saved notice, is set only when saveGame succeeds;
                    // saveGame refuses stage 0.
                    case 2:
                        if (saveGame()) {
                            saveDone = true;
                        }
                        break;
                    case 3:
                        setScreen((byte) 52);
                        break;
                    default:
                        break;
                }
                return;
            // Example: clearing stage 2 set stageIndex to 3, so resetTurn(3) loads stage 3 with
            // money cleared.
            case 7:
                menuIndex = 0;
                frameCounter = 0;
                turnStarted = false;
                resetTurn(stageIndex);
                clearPassImages();
                break;
            default:
                break;
        }
    }

    /**
     * Repair list. Up and down stay within the list and let clampHeroScroll adjust scrollOffset
     * one row at a time. With an empty list, select just returns to the base menu.
     */
    private void handleHeroListKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (repairList.isEmpty())
                    return;
                if (heroIndex > 0) {
                    heroIndex--;
                }
                clampHeroScroll();
                return;
            case 2:
            case 56:
                if (repairList.isEmpty())
                    return;
                if (heroIndex < repairList.size() - 1) {
                    heroIndex++;
                }
                clampHeroScroll();
                return;
            case 5:
            case 6:
            case 53:
                if (repairList.isEmpty()) {
                    // subState is written directly, not through setSubState, because entering 17
                    // would advance the stage again and restart the music.
                    subState = 17;
                    clearWeixiuImages();
                    return;
                }
                clearWeixiuImages();
                setSubState(19);
                return;
            case 7:
                clearWeixiuImages();
                subState = 17;
                heroIndex = 0;
                scrollOffset = 0;
                scrollBase = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Popup for the highlighted hero. 0 shows its details (20). 1 asks to confirm the repair (21),
     * but only when money covers getLevelCost for the hero's level.
     */
    private void handleRepairMenuKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (repairMenuIndex > 0) {
                    repairMenuIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (repairMenuIndex < repairMenuItems.length - 1) {
                    repairMenuIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                selectedUnit = getRepairUnit(heroIndex);
                switch (repairMenuIndex) {
                    case 0:
                        clearWeixiuBack();
                        setSubState(20);
                        break;
                    case 1:
                        if (money >= getLevelCost(selectedUnit.level)) {
                            clearWeixiuBack();
                            setSubState(21);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                clearWeixiuBack();
                setSubState(18);
                repairMenuIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Detail view: select or back drops the status images and the hero reference and returns to
     * the popup.
     */
    private void handleInfoKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                return;
            case 2:
            case 56:
                return;
            case 5:
            case 6:
            case 53:
                Hero.releaseStatusImages();
                setSubState(19);
                selectedUnit = null;
                return;
            case 7:
                Hero.releaseStatusImages();
                setSubState(19);
                selectedUnit = null;
                break;
            default:
                break;
        }
    }

    /**
     * Repair confirmation. Both answers return to the list. Yes adds the hero to TileMap's units
     * through addObject, pays the cost and removes the hero from the repair list.
     */
    private void handleRepairConfirmKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (yesNoIndex > 0) {
                    yesNoIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (yesNoIndex < yesNoItems.length - 1) {
                    yesNoIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                clearSfDetail();
                setSubState(18);
                switch (yesNoIndex) {
                    case 0:
                        TileMap.addObject(selectedUnit);
                        money -= getLevelCost(selectedUnit.level);
                        // When the last entry is repaired, the cursor steps back so it stays on an
                        // existing row: with three heroes and the cursor on index 2, it moves to
                        // 1.
                        if (selectedUnit == (Hero) repairList.lastElement()) {
                            heroIndex--;
                        }
                        removeFromRepairList(selectedUnit);
                        selectedUnit = null;
                        break;
                    case 1:
                        yesNoIndex = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                clearSfDetail();
                setSubState(19);
                yesNoIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Upgrade list over the units on the map; select opens the stat view (23) for the highlighted
     * unit.
     */
    private void handleUpgradeListKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (upgradeListIndex > 0) {
                    upgradeListIndex--;
                }
                clampUpgradeListScroll();
                return;
            case 2:
            case 56:
                if (upgradeListIndex < TileMap.objects.size() - 1) {
                    upgradeListIndex++;
                }
                clampUpgradeListScroll();
                return;
            case 5:
            case 6:
            case 53:
                selectedUnit = TileMap.getObjectAt(upgradeListIndex);
                clearQianghua();
                setSubState(23);
                return;
            case 7:
                clearQianghua();
                // Assigned directly for the same reason as in handleHeroListKey.
                subState = 17;
                upgradeListIndex = 0;
                scrollOffset = 0;
                scrollBase = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Stat menu. Options 0, 1 and 2 check the matching canUpgrade method against current money
     * before opening the confirmation (24).
     */
    private void handleUpgradeStatKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (upgradeStatIndex > 0) {
                    upgradeStatIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (upgradeStatIndex < upgradeStatItems.length - 1) {
                    upgradeStatIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                switch (upgradeStatIndex) {
                    case 0:
                        if (selectedUnit.canUpgradeHp(money)) {
                            clearQianghuaAll();
                            setSubState(24);
                        }
                        break;
                    case 1:
                        if (selectedUnit.canUpgradeAp(money)) {
                            clearQianghuaAll();
                            setSubState(24);
                        }
                        break;
                    case 2:
                        if (selectedUnit.canUpgradeSkill(money)) {
                            clearQianghuaAll();
                            setSubState(24);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                clearQianghuaAll();
                setSubState(22);
                selectedUnit = null;
                upgradeStatIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Upgrade confirmation. Yes applies upgradeStat for the selected stat. Every answer returns to
     * the stat menu, and only no and back reset the yes/no cursor.
     */
    private void handleUpgradeConfirmKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (yesNoIndex > 0) {
                    yesNoIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (yesNoIndex < 1) {
                    yesNoIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                switch (yesNoIndex) {
                    case 0:
                        selectedUnit.upgradeStat(upgradeStatIndex);
                        clearQianghuaDetail();
                        setSubState(23);
                        break;
                    case 1:
                        yesNoIndex = 0;
                        clearQianghuaDetail();
                        setSubState(23);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                clearQianghuaDetail();
                setSubState(23);
                yesNoIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Read-only info for a hero that has already acted; back returns to the map.
     */
    private void handleActedHeroInfoKey(int i)
    {
        switch (Math.abs(i)) {
            case 7:
                setSubState(0);
                selectedUnit = null;
                endActedHeroInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Repair choice before moving. The zhiliao effect is positioned on the unit under the cursor,
     * and option 0 calls heal or option 1 calls resetUses on that unit. The repairing hero is then
     * marked acted and its action ends. Back returns to target selection (10).
     */
    private void handleRepairChoiceKey(int i, Hero hero)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (repairChoiceIndex > 0) {
                    repairChoiceIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (repairChoiceIndex < 1) {
                    repairChoiceIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                BattleView.setZhiliaoPosition(
                        TileMap.getObject(TileMap.focusRow, TileMap.focusCol).row,
                        TileMap.getObject(TileMap.focusRow, TileMap.focusCol).col);
                switch (repairChoiceIndex) {
                    case 0:
                        clearXfImage();
                        TileMap.getObject(TileMap.focusRow, TileMap.focusCol).heal();
                        break;
                    case 1:
                        clearXfImage();
                        TileMap.getObject(TileMap.focusRow, TileMap.focusCol).resetUses();
                        break;
                    default:
                        break;
                }
                hero.acted = true;
                endTurn(0);
                return;
            case 7:
                clearXfImage();
                setSubState(10);
                repairChoiceIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Same as handleRepairChoiceKey, but for the post-move path; back returns to sub-state 6.
     */
    private void handleRepairChoiceKeyAfterMove(int i, Hero hero)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (repairChoiceIndex > 0) {
                    repairChoiceIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (repairChoiceIndex < 1) {
                    repairChoiceIndex++;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                BattleView.setZhiliaoPosition(
                        TileMap.getObject(TileMap.focusRow, TileMap.focusCol).row,
                        TileMap.getObject(TileMap.focusRow, TileMap.focusCol).col);
                switch (repairChoiceIndex) {
                    case 0:
                        clearXf2();
                        TileMap.getObject(TileMap.focusRow, TileMap.focusCol).heal();
                        break;
                    case 1:
                        clearXf2();
                        TileMap.getObject(TileMap.focusRow, TileMap.focusCol).resetUses();
                        break;
                    default:
                        break;
                }
                hero.acted = true;
                endTurn(0);
                return;
            case 7:
                clearXf2();
                setSubState(6);
                repairChoiceIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Counter skill panel. getAttackStatus decides whether the chosen counter is allowed. 0 clears
     * any running error timer and opens the counter battle menu (33); a non-zero code stays here,
     * and drawCounterSkillPanel shows the warning. Back returns to the counter choice.
     */
    private void handleCounterSkillKey(int i, Hero hero, Monster enemy)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                hero.prevSkill();
                return;
            case 2:
            case 56:
                hero.nextSkill();
                return;
            case 5:
            case 53:
                errorCode = hero.getAttackStatus(enemy);
                if (errorCode == 0) {
                    if (frameCounter != 0) {
                        frameCounter = 0;
                    }
                    endCounterSkillPanel();
                    setSubState(33);
                    return;
                }
                break;
            case 7:
                setSubState(15);
                hero.waitingAction = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Counter battle menu, using the enemy's cursor. 0 spends one enemy attack charge and plays
     * the full reverse battle (16). 1 rolls the enemy hit and resolves the exchange quickly: enemy
     * first (28), then the hero's counter (29).
     */
    private void handleCounterBattleMenuKey(int i, Hero hero, Monster enemy)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                enemy.moveCursorUp();
                return;
            case 2:
            case 56:
                enemy.moveCursorDown();
                return;
            case 5:
            case 53:
                switch (enemy.getMenuCursor()) {
                    case 0:
                        enemy.consumeAttackCharge();
                        setSubState(16);
                        endCounterBattleMenu();
                        return;
                    case 1:
                        setSubState(28);
                        enemy.pendingSkill = 0;
                        enemy.rollHit(hero);
                        endCounterBattleMenu();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Defend battle menu. 0 plays the counter battle scene (35). 1 resolves the enemy attack
     * quickly (36) and goes back to the enemy phase without a hero counter.
     */
    private void handleDefendBattleMenuKey(int i, Hero hero, Monster enemy)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                enemy.moveCursorUp();
                return;
            case 2:
            case 56:
                enemy.moveCursorDown();
                return;
            case 5:
            case 53:
                switch (enemy.getMenuCursor()) {
                    case 0:
                        enemy.consumeAttackCharge();
                        setSubState(35);
                        endDefendBattleMenu();
                        return;
                    case 1:
                        setSubState(36);
                        enemy.pendingSkill = 0;
                        enemy.rollHit(hero);
                        endDefendBattleMenu();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Per-frame game logic for the battle screen. The cursor states (0, 2, 6, 10) move the focus
     * through updateTurn; sub-state 13 runs the enemy turn and 14 walks an enemy. Every other
     * state is moved on by its key handler or its drawing method.
     */
    public final void updateBattle()
    {
        if (paused)
            return;
        switch (screenState) {
            case 0:
                return;
            case 2:
                switch (subState) {
                    case 0:
                        if (introShown)
                            return;
                        updateTurn();
                        return;
                    case 1:
                        return;
                    case 2:
                        switch (subAction) {
                            case 0:
                                updateTurn();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:
                    case 4:
                    case 5:
                        return;
                    case 6:
                        updateTurn();
                        return;
                    case 7:
                    case 8:
                    case 9:
                        return;
                    case 10:
                        updateTurn();
                        return;
                    case 11:
                    case 12:
                        return;
                    // The enemy phase waits while a fade-in, the side banner or a bomb is running.
                    case 13:
                        if (fadeIn == 1)
                            return;
                        if (fadeOut == 1)
                            return;
                        if (bombPending)
                            return;
                        // enemy turn: pick the next enemy, let it act, then resolve its attack
                        switch (targetPhase) {
                            // When no enemy is left to act, the side banner is queued, the enemy
                            // flags are cleared and the player phase begins.
                            case 0:
                                targetUnit = TileMap.nextActingEnemy();
                                if (targetUnit != null) {
                                    TileMap.centerCamera(targetUnit.row, targetUnit.col);
                                    targetPhase = 1;
                                    break;
                                }
                                setFadeOut(1);
                                TileMap.resetEnemyFlags();
                                setSubState(0);
                                break;
                            case 1:
                                // advanceFrame gates the enemy's decision. takeTurn then returns 0
                                // to mark the enemy done and move on, 1 to make it walk first
                                // (sub-state 14, which returns here), or 2 to start an attack on
                                // the hero held in selectedUnit.
                                if (!moveDone) {
                                    if (targetUnit.advanceFrame()) {
                                        switch (targetUnit.takeTurn()) {
                                            case 0:
                                                targetUnit.acted = true;
                                                targetPhase = 0;
                                                break;
                                            case 1:
                                                setSubState(14);
                                                targetPhase = 0;
                                                break;
                                            // Prepares the attack: focus and markers go to the
                                            // targeted hero, and moveDone switches this phase to
                                            // the short wait below.
                                            case 2:
                                                moveDone = true;
                                                targetUnit.findAttackIndex(selectedUnit);
                                                TileMap.setMarkerMode(true);
                                                TileMap.setFocus(selectedUnit.row, selectedUnit.col);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                // The wait lasts 6 frames. frameCounter counts 1 to 6, and on the
                                // sixth the map images are released and the counter choice (15)
                                // opens.
                                frameCounter++;
                                if (frameCounter > 5) {
                                    frameCounter = 0;
                                    endEnemyTurn();
                                    setSubState(15);
                                    targetPhase = 0;
                                    moveDone = false;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    // advancePath runs once per frame; when it returns true the enemy phase picks
                    // up again in 13.
                    case 14:
                        if (targetUnit.advancePath()) {
                            endEnemyWalk();
                            setSubState(13);
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void drawLoss(Graphics paramGraphics)
    {
        if (lossImage == null)
            lossImage = loadImage("/loss.png");
        paramGraphics.drawImage(lossImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void clearLossImage()
    {
        lossImage = null;
    }

    /**
     * Draws the current screen and, as a side effect, moves on every state whose display is timed
     * or animated.
     */
    public final void renderScreen(Graphics paramGraphics) {
        paramGraphics.setFont(font);
        if (paused) {
            drawPauseScreen(paramGraphics);
            return;
        }
        switch (screenState) {
            // Once the logo canvas stops running, its sound choice is applied, which also starts
            // the current track if sound is on. The opening animation then begins.
            case 0:
                loadLogoCanvas();
                if (!LogoCanvas.running) {
                    if (LogoCanvas.soundEnabled) {
                        soundEnabled = true;
                        setSoundEnabled(true);
                    } else {
                        soundEnabled = false;
                        setSoundEnabled(false);
                    }
                    menuIndex = 0;
                    frameCounter = 0;
                    setScreen((byte) 8);
                    return;
                }
                break;
            case 1:
                drawMainMenu(paramGraphics);
                return;
            case 2:
                if (introShown) {
                    drawStory(paramGraphics);
                    return;
                }
                switch (subState) {
                    case 0:
                        drawBoard(paramGraphics);
                        // The fade-in runs first, then the side banner: the banner only counts its
                        // 10 frames once fadeIn is 0.
                        if (fadeIn == 1 && fadeTransition(paramGraphics, false)) {
                            setFadeIn(0);
                        }
                        if (fadeIn == 0 && fadeOut == 1) {
                            drawWeBanner(paramGraphics);
                            frameCounter++;
                            if (frameCounter >= 10) {
                                frameCounter = 0;
                                setFadeOut(0);
                                clearWeBanner();
                            }
                        }
                        // In the player phase, a finished bomb ends the current unit's action.
                        if (bombPending && drawPendingBomb(paramGraphics)) {
                            bombPending = false;
                            endTurn(0);
                            TileMap.releaseBomb();
                        }
                        // The zhiliao effect is drawn and its image released on each frame it is
                        // active.
                        if (BattleView.zhiliaoActive) {
                            resetClip(paramGraphics);
                            BattleView.drawZhiliao(paramGraphics);
                            resetClip(paramGraphics);
                            BattleView.releaseZhiliaoImage();
                        }
                        // loss.png stays about 11 frames; then the stage is reset and the main
                        // menu opens.
                        if (lostBattle) {
                            drawLoss(paramGraphics);
                            frameCounter++;
                            if (frameCounter > 10) {
                                frameCounter = 0;
                                lostBattle = false;
                                resetTurn(stageIndex);
                                setScreen((byte) 1);
                                clearLossImage();
                            }
                        }
                        if (wonBattle) {
                            drawPassMenu(paramGraphics);
                        }
                        break;
                    case 1:
                        switch (actionMode) {
                            case 0:
                                drawHeroMenu(paramGraphics, selectedUnit);
                                break;
                            case 1:
                                drawEnemyInfo(paramGraphics, targetUnit);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (subAction) {
                            case 0:
                                drawMoveRange(paramGraphics, selectedUnit);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        drawWalk(paramGraphics, selectedUnit);
                        break;
                    case 4:
                        drawAttackMenu(paramGraphics, selectedUnit);
                        break;
                    case 5:
                        drawSkillPanelAfterMove(paramGraphics, selectedUnit);
                        break;
                    case 6:
                        drawSkillTargetAfterMove(paramGraphics, selectedUnit);
                        break;
                    case 7:
                        drawBattleMenuAfterMove(paramGraphics, selectedUnit, targetUnit);
                        break;
                    // Full battle scene. If it queued a bomb, the map shows again without ending
                    // the action, because the bomb's completion in sub-state 0 calls endTurn. A
                    // stage cleared during the scene (17) is left alone.
                    case 8:
                        if (BattleView.updateBattle(paramGraphics, selectedUnit, targetUnit)) {
                            endBattle(selectedUnit, targetUnit);
                            if (bombPending) {
                                if (subState != 17) {
                                    setSubState(0);
                                }
                                return;
                            }
                            endTurn(0);
                        }
                        break;
                    case 9:
                        drawSkillPanel(paramGraphics, selectedUnit);
                        break;
                    case 10:
                        drawSkillTarget(paramGraphics, selectedUnit);
                        break;
                    case 11:
                        drawBattleMenu(paramGraphics, selectedUnit, targetUnit);
                        break;
                    case 12:
                        drawHeroInfo(paramGraphics, selectedUnit);
                        break;
                    case 13:
                        drawEnemyTurn(paramGraphics);
                        // Enemy-phase view. It uses the same fade and banner sequence as sub-state
                        // 0, but a finished bomb ends no action and the zhiliao image is kept.
                        if (fadeIn == 1 && fadeTransition(paramGraphics, false)) {
                            setFadeIn(0);
                        }
                        if (fadeIn == 0 && fadeOut == 1) {
                            drawTheyBanner(paramGraphics);
                            frameCounter++;
                            if (frameCounter >= 10) {
                                frameCounter = 0;
                                setFadeOut(0);
                                clearTheyBanner();
                            }
                        }
                        if (bombPending && drawPendingBomb(paramGraphics)) {
                            bombPending = false;
                            TileMap.releaseBomb();
                        }
                        if (BattleView.zhiliaoActive) {
                            resetClip(paramGraphics);
                            BattleView.drawZhiliao(paramGraphics);
                            resetClip(paramGraphics);
                        }
                        break;
                    case 14:
                        drawEnemyWalk(paramGraphics);
                        break;
                    case 15:
                        drawCounterChoice(paramGraphics, selectedUnit, targetUnit);
                        break;
                    // Reverse battle scene. It returns to the enemy phase when it ends, unless the
                    // stage was cleared meanwhile.
                    case 16:
                        if (BattleView.updateBattleReverse(paramGraphics, selectedUnit, targetUnit)) {
                            BattleView.releaseBattleImages(selectedUnit, targetUnit);
                            if (subState != 17) {
                                setSubState(13);
                            }
                        }
                        break;
                    case 17:
                        drawBase(paramGraphics);
                        if (fadeIn == 1 && fadeTransition(paramGraphics, false)) {
                            setFadeIn(0);
                        }
                        break;
                    case 18:
                        drawWeixiuMenu(paramGraphics);
                        break;
                    case 19:
                        drawWeixiuBack(paramGraphics);
                        break;
                    case 20:
                        drawUnitDetail(paramGraphics, selectedUnit);
                        break;
                    case 21:
                        drawShengfen(paramGraphics);
                        break;
                    case 22:
                        drawQianghuaMenu(paramGraphics);
                        break;
                    case 23:
                        drawQianghuaDetail(paramGraphics, selectedUnit);
                        break;
                    case 24:
                        drawSfDetail(paramGraphics, selectedUnit);
                        break;
                    case 25:
                        drawActedHeroInfo(paramGraphics, selectedUnit);
                        break;
                    case 26:
                        drawQuickAttack(paramGraphics, selectedUnit, targetUnit);
                        break;
                    case 27:
                        drawQuickCounter(paramGraphics, selectedUnit, targetUnit);
                        break;
                    case 28:
                        drawQuickEnemyAttack(paramGraphics, selectedUnit, targetUnit, 29);
                        break;
                    case 29:
                        drawQuickHeroCounter(paramGraphics, selectedUnit, targetUnit);
                        break;
                    case 30:
                        drawXf(paramGraphics, selectedUnit);
                        break;
                    case 31:
                        drawXfDetail(paramGraphics, selectedUnit);
                        break;
                    case 32:
                        drawCounterSkillPanel(paramGraphics, selectedUnit, targetUnit);
                        break;
                    case 33:
                        drawCounterBattleMenu(paramGraphics, selectedUnit, targetUnit);
                        break;
                    case 34:
                        drawDefendBattleMenu(paramGraphics, selectedUnit, targetUnit);
                        break;
                    case 35:
                        if (BattleView.updateBattleCounter(paramGraphics, selectedUnit, targetUnit)) {
                            BattleView.releaseBattleImages(selectedUnit, targetUnit);
                            setSubState(13);
                        }
                        break;
                    case 36:
                        drawQuickEnemyAttack(paramGraphics, selectedUnit, targetUnit, 13);
                        break;
                    default:
                        break;
                }
                // The overlay is drawn after the battle view, so it sits on top.
                if (menuInputActive) {
                    drawPauseOverlay(paramGraphics);
                    return;
                }
                break;
            case 3:
                drawHelpScreen(paramGraphics);
                return;
            case 4:
                drawAboutScreen(paramGraphics);
                return;
            case 5:
                drawSoundScreen(paramGraphics);
                break;
            case 7:
                drawOperationScreen(paramGraphics);
                return;
            // The opening animation plays once; then the main menu opens and the opening images
            // are dropped.
            case 8:
                if (drawOpeningAnim(paramGraphics)) {
                    setScreen((byte) 1);
                    clearOpeningImages();
                    return;
                }
                break;
            case 9:
                drawTongguan(paramGraphics);
                return;
            // Both closing screens create their image again on each repaint.
            case 51:
                fillScreen(paramGraphics, 0);
                paramGraphics.drawImage(loadImage("/last.png"), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 52:
                fillScreen(paramGraphics, 0);
                paramGraphics.drawImage(loadImage("/last1.png"), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                return;
            default:
                break;
        }
    }

    /**
     * Opening animation data and its four frame images. drawMenuItemAnim loads 333.png again on
     * its own for the menu cursor.
     */
    private void loadOpeningImages()
    {
        introAnim = LevelData.load("/piantou.anim");
        introAnimPlayer = new SpriteAnimator(introAnim);
        introImages[0] = loadImage("/111.png");
        introImages[1] = loadImage("/222.png");
        introImages[2] = loadImage("/333.png");
        introImages[3] = loadImage("/jiemian.png");
    }

    /**
     * Plays the opening sequence once, with the same restart convention as drawHitPopup, and
     * returns true on its last frame.
     */
    private boolean drawOpeningAnim(Graphics paramGraphics) {
        fillScreen(paramGraphics, 0);
        if (introAnimPlayer.running) {
            introAnimPlayer.setSequence(0);
            introAnimPlayer.running = false;
        }
        introAnimPlayer.paint(paramGraphics, introImages, 120, 160, false);
        if (introAnimPlayer.finished) {
            introAnimPlayer.running = true;
            return true;
        }
        return false;
    }

    private void clearOpeningImages() {
        introImages = null;
    }

    /**
     * Player-phase and enemy-phase side banners (we.png and they.png), loaded on demand and
     * dropped after their 10 frames.
     */
    public final void drawWeBanner(Graphics paramGraphics) {
        if (weImage == null)
            weImage = loadImage("/we.png");
        paramGraphics.drawImage(weImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void clearWeBanner() {
        if (weImage != null)
            weImage = null;
    }

    public final void drawTheyBanner(Graphics paramGraphics) {
        if (theyImage == null)
            theyImage = loadImage("/they.png");
        paramGraphics.drawImage(theyImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void clearTheyBanner() {
        theyImage = null;
    }

    /**
     * Drops every pause-panel image and both cached image arrays; drawExitMenu rebuilds menuImages
     * the next time the overlay is drawn.
     */
    public final void clearMapImages() {
        if (passBackImage != null)
            passBackImage = null;
        if (jixuImage != null)
            jixuImage = null;
        if (soundOnImage != null)
            soundOnImage = null;
        if (soundCloseImage != null)
            soundCloseImage = null;
        if (mainMenuImage != null)
            mainMenuImage = null;
        if (operImage != null)
            operImage = null;
        if (exitImage != null)
            exitImage = null;
        if (passMenuRect != null)
            passMenuRect = null;
        if (jieshuImage != null)
            jieshuImage = null;
        if (chongwanImage != null)
            chongwanImage = null;
        BattleView.releaseSmallNumber1();
        endMenuImages = null;
        menuImages = null;
    }

    /**
     * Pause overlay. While confirmExit is set, a black screen with a question and two labels at
     * the bottom corners replaces it completely. Otherwise the unfocused panel is drawn first so
     * the focused one covers it, followed by a page indicator of 1/2 or 2/2.
     */
    public final void drawPauseOverlay(Graphics paramGraphics)
    {
        if (confirmExit) {
            paramGraphics.setColor(0);
            paramGraphics.setClip(0, 0, 240, 320);
            paramGraphics.fillRect(0, 0, 240, 320);
            paramGraphics.setColor(16777215);
            paramGraphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 120, 160, Graphics.HCENTER | Graphics.TOP);
            paramGraphics.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            paramGraphics.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        switch (menuTab) {
            case 0:
                drawExitMenu(paramGraphics, false);
                drawEndMenu(paramGraphics, true);
                break;
            case 1:
                drawEndMenu(paramGraphics, false);
                drawExitMenu(paramGraphics, true);
                break;
            default:
                break;
        }
        BattleView.drawSmallNumber1(paramGraphics, 111, 311, menuTab + 1);
        BattleView.drawSmallSlash1(paramGraphics, 117, 311);
        BattleView.drawSmallNumber1(paramGraphics, 123, 311, 2);
    }

    /**
     * Strip wipe over 20 horizontal bands of 16 pixels, which cover the full 320-pixel height.
     * With true, each band fills fadeFrame pixels, covering the screen over 16 frames; with false,
     * each band fills 16 minus fadeFrame, uncovering it. Returns true on the 16th call and resets
     * the counter.
     */
    public static final boolean fadeTransition(Graphics paramGraphics, boolean paramBoolean)
    {
        if (paramBoolean) {
            fadeFrame++;
            paramGraphics.setColor(0);
            for (int i = 0; i < 20; i++) {
                paramGraphics.fillRect(0, i * 16, 240, fadeFrame);
            }
            if (fadeFrame == 16) {
                fadeFrame = 0;
                return true;
            }
        } else {
            fadeFrame++;
            paramGraphics.setColor(0);
            for (int i = 0; i < 20; i++) {
                // Example: on the 4th call after a reset fadeFrame is 4, so each band keeps its
                // top 12 pixels black.
                paramGraphics.fillRect(0, i * 16, 240, 16 - fadeFrame);
            }
            if (fadeFrame == 16) {
                fadeFrame = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Map view with cursor. When the hovered-entity display reports true, the held direction is
     * cleared so the cursor stops.
     */
    public final void drawBoard(Graphics paramGraphics) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        TileMap.drawMarker(paramGraphics);
        if (TileMap.drawHoveredEntity(paramGraphics))
            clearKeyDirection();
    }

    /**
     * The draw and end pairs below go together: the draw method runs every frame of its sub-state,
     * and the end method, called by the key handler as it leaves, releases the images the draw
     * method loaded.
     */
    public final void drawEnemyInfo(Graphics paramGraphics, Monster enemy) {
        enemy.drawInfoPanel(paramGraphics);
    }

    public final void endEnemyInfo() {
        Monster.releaseInfoImages();
    }

    public final void drawHeroMenu(Graphics paramGraphics, Hero hero) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        hero.drawMoveMenu(paramGraphics);
    }

    public final void endHeroMenu() {
        TileMap.releaseTileset();
        Hero.releaseMoveMenuImages();
    }

    public final void drawMoveRange(Graphics paramGraphics, Hero hero) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        hero.drawMoveRange(paramGraphics);
        TileMap.drawMarker(paramGraphics);
        hero.drawStatusBar(paramGraphics);
    }

    /**
     * Leaving move selection releases the map, marker and move-range images and runs the
     * cursor-moved hook.
     */
    public final void endMoveRange() {
        TileMap.releaseTileset();
        TileMap.releaseMarkers();
        Hero.releaseMoveRangeImage();
        Hero.onCursorMoved();
    }

    /**
     * The hero advances along its path between drawing the ground and drawing the units; when
     * walkPath returns 1, the post-move menu opens.
     */
    public final void drawWalk(Graphics paramGraphics, Hero hero) {
        TileMap.drawGround(paramGraphics);
        int i = hero.walkPath();
        TileMap.drawEntities(paramGraphics);
        TileMap.drawMarker(paramGraphics);
        switch (i) {
            case 1:
                setSubState(4);
                endWalk();
                break;
            default:
                break;
        }
    }

    public final void endWalk()
    {
        TileMap.releaseTileset();
        TileMap.releaseMarkers();
    }

    public final void drawAttackMenu(Graphics paramGraphics, Hero hero) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        hero.drawAttackMenu(paramGraphics);
    }

    public final void endAttackMenu()
    {
        TileMap.releaseTileset();
        TileMap.releaseMarkers();
        Hero.releaseMoveMenuImages();
    }

    public final void drawSkillPanelAfterMove(Graphics paramGraphics, Hero hero) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        hero.drawAttackPanel(paramGraphics, true);
    }

    public final void endSkillPanelAfterMove()
    {
        TileMap.releaseTileset();
        Hero.releaseAttackPanelImages();
    }

    public final void drawSkillTargetAfterMove(Graphics paramGraphics, Hero hero) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        hero.drawAttackRange(paramGraphics);
        TileMap.drawMarker(paramGraphics);
    }

    public final void endSkillTargetAfterMove()
    {
        TileMap.releaseTileset();
        TileMap.releaseMarkers();
        Hero.releaseAttackRangeImages();
    }

    public final void drawBattleMenuAfterMove(Graphics paramGraphics, Hero hero, Monster enemy) {
        hero.drawTargetMenu(paramGraphics, enemy);
    }

    public final void endBattleMenuAfterMove() {
        Hero.releaseAllImages();
    }

    /**
     * Releases the battle-scene images of both combatants once the scene has ended.
     */
    public final void endBattle(Hero hero, Monster enemy) {
        BattleView.releaseBattleImages(hero, enemy);
    }

    public final void drawSkillPanel(Graphics paramGraphics, Hero hero) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        hero.drawAttackPanel(paramGraphics, true);
    }

    public final void endSkillPanel() {
        TileMap.releaseTileset();
        Hero.releaseAttackPanelImages();
    }

    public final void drawSkillTarget(Graphics paramGraphics, Hero hero) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        hero.drawAttackRange(paramGraphics);
        TileMap.drawMarker(paramGraphics);
    }

    public final void endSkillTarget() {
        TileMap.releaseTileset();
        TileMap.releaseMarkers();
        Hero.releaseAttackRangeImages();
    }

    public final void drawBattleMenu(Graphics paramGraphics, Hero hero, Monster enemy) {
        hero.drawTargetMenu(paramGraphics, enemy);
    }

    public final void endBattleMenu() {
        Hero.releaseAllImages();
    }

    public final void drawHeroInfo(Graphics paramGraphics, Hero hero) {
        hero.drawInfoPanel(paramGraphics);
    }

    public final void endHeroInfo() {
        Hero.releaseStatusImages();
    }

    public final void drawEnemyTurn(Graphics paramGraphics) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        TileMap.drawMarker(paramGraphics);
    }

    public final void endEnemyTurn() {
        TileMap.releaseTileset();
        TileMap.releaseMarkers();
    }

    public final void drawEnemyWalk(Graphics paramGraphics) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        TileMap.drawMarker(paramGraphics);
    }

    public final void endEnemyWalk() {
        TileMap.releaseTileset();
        TileMap.releaseMarkers();
    }

    public final void drawCounterChoice(Graphics paramGraphics, Hero hero, Monster enemy) {
        enemy.drawCounterMenu(paramGraphics, hero);
    }

    public final void endCounterChoice() {
        Monster.releaseCounterImages();
    }

    /**
     * Drops the base-menu images: background, panel, banner, save notice and row strips.
     */
    public final void clearPassImages() {
        if (backImage != null)
            backImage = null;
        if (passBackImage != null)
            passBackImage = null;
        if (passtsImage != null)
            passtsImage = null;
        if (saveSucImage != null)
            saveSucImage = null;
        if (passMenuRect != null)
            passMenuRect = null;
        if (passMenuImage != null)
            passMenuImage = null;
    }

    /**
     * Base menu over the story background. passback.png holds two panels side by side, so half its
     * width is used and the panel is centred: with a 200-pixel image the half is 100 and the panel
     * starts at x 70. Rows are 16 pixels apart.
     */
    public final void drawBase(Graphics paramGraphics)
    {
        if (backImage == null)
            backImage = loadImage("/back.png");
        if (passBackImage == null)
            passBackImage = loadImage("/passback.png");
        if (passtsImage == null)
            passtsImage = loadImage("/passts.png");

        paramGraphics.drawImage(backImage, 0, 0, 0);

        int j = passBackImage.getWidth() >> 1;
        int k = passBackImage.getHeight();
        int l = 240 - j >> 1;
        int i1 = 320 - k >> 1;

        paramGraphics.setClip(l, i1, j, k);
        paramGraphics.drawImage(passBackImage, l, i1, 0);
        resetClip(paramGraphics);

        drawPassRect(paramGraphics, l + 13, i1 + 5 + menuIndex * 16);

        paramGraphics.setColor(0);
        for (int m = 0; m < baseMenuItems.length; m++) {
            drawPassItem(paramGraphics, l + 13, i1 + 5 + m * 16, m);
        }

        // The savesuc.png notice stays for 6 frames, then frees itself.
        if (saveDone) {
            if (saveSucImage == null)
                saveSucImage = loadImage("/savesuc.png");
            paramGraphics.drawImage(saveSucImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            frameCounter++;
            if (frameCounter > 5) {
                frameCounter = 0;
                saveDone = false;
                saveSucImage = null;
            }
        }

        paramGraphics.setColor(0);
        drawChooseButton(paramGraphics, 0, 305, okLabel);
        drawChooseButton(paramGraphics, 225, 305, backLabel);
    }

    /**
     * passts.png banner. After 11 frames the base menu (17) is entered, which also advances the
     * stage.
     */
    public final void drawPassMenu(Graphics paramGraphics)
    {
        if (passtsImage == null)
            passtsImage = loadImage("/passts.png");
        frameCounter++;
        if (frameCounter > 10) {
            frameCounter = 0;
            setSubState(17);
        }
        paramGraphics.drawImage(passtsImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * passmenu.png is a strip of 11-pixel rows. A clip one row high shows row paramInt3, so row 2
     * is drawn with the image raised 22 pixels.
     */
    public final void drawPassItem(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
        if (passMenuImage == null)
            passMenuImage = loadImage("/passmenu.png");
        paramGraphics.setClip(paramInt1, paramInt2, passMenuImage.getWidth(), 11);
        paramGraphics.drawImage(passMenuImage, paramInt1, paramInt2 - paramInt3 * 11, 0);
        resetClip(paramGraphics);
    }

    public final void drawPassRect(Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (passMenuRect == null)
            passMenuRect = loadImage("/passmenurect.png");
        paramGraphics.drawImage(passMenuRect, paramInt1, paramInt2, 0);
    }

    /**
     * Repair list screen: header, resource count, then the list starting two line heights down
     * with its cursor. The page count and scroll base are computed once and cached until reset.
     */
    public final void drawWeixiuMenu(Graphics paramGraphics) {
        if (tiaozhengBack == null)
            tiaozhengBack = loadImage("/tiaozhengback.png");
        if (weixiuImage == null)
            weixiuImage = loadImage("/weixiu.png");
        if (ziyuanImage == null)
            ziyuanImage = loadImage("/ziyuan.png");
        paramGraphics.drawImage(tiaozhengBack, 0, 0, 0);
        paramGraphics.drawImage(weixiuImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
        int i = fontLineHeight();
        paramGraphics.drawImage(ziyuanImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        BattleView.drawSmallNumber1(paramGraphics, 220, 307, money);
        int j = i << 1;
        setHeroPageCount(i << 1, fontLineHeight() + 1);
        setScrollBase(repairList.size(), heroPageCount);
        drawHeroList(paramGraphics, j, repairList.size());
        drawCursor(paramGraphics, j, repairList.size());
    }

    public final void clearWeixiuImages() {
        if (tiaozhengBack != null)
            tiaozhengBack = null;
        if (weixiuImage != null)
            weixiuImage = null;
        if (ziyuanImage != null)
            ziyuanImage = null;
        if (weixiuNote != null)
            weixiuNote = null;
        if (weixiuRect != null)
            weixiuRect = null;
        BattleView.releaseSmallNumber1();
    }

    /**
     * Centred popup over the repair list; its cursor moves 14 pixels per option.
     */
    public final void drawWeixiuBack(Graphics paramGraphics) {
        drawWeixiuMenu(paramGraphics);
        if (weixiuBack == null)
            weixiuBack = loadImage("/weixiuback.png");
        if (weixiuChoose == null)
            weixiuChoose = loadImage("/weixiuchoose.png");
        int i = weixiuBack.getWidth();
        int j = weixiuBack.getHeight();
        int k = 240 - i >> 1;
        int l = 320 - j >> 1;
        paramGraphics.drawImage(weixiuBack, k, l, 0);
        paramGraphics.drawImage(weixiuChoose, 120, l + 10 + repairMenuIndex * 14, Graphics.HCENTER | Graphics.TOP);
    }

    public final void clearWeixiuBack() {
        weixiuBack = null;
        weixiuChoose = null;
    }

    public final void drawUnitDetail(Graphics paramGraphics, Hero hero) {
        hero.drawInfoPanel(paramGraphics);
    }

    /**
     * Repair confirmation popup over the repair list. The clip at (120, 140), 23 by 11, with
     * sfFont drawn at y 129 shows the strip's second 11-pixel row; drawSfDetail draws it at y 140
     * and so shows the first.
     */
    public final void drawShengfen(Graphics paramGraphics) {
        drawWeixiuMenu(paramGraphics);
        if (sfImage == null)
            sfImage = loadImage("/sf.png");
        if (sfFont == null)
            sfFont = loadImage("/sfFont.png");
        if (passMenuRect == null)
            passMenuRect = loadImage("/passmenurect.png");
        int i = 320 - sfImage.getHeight() >> 1;
        paramGraphics.drawImage(sfImage, 120, i, Graphics.HCENTER | Graphics.TOP);
        paramGraphics.setClip(120, 140, 23, 11);
        paramGraphics.drawImage(sfFont, 120, 129, 0);
        resetClip(paramGraphics);
        paramGraphics.drawImage(passMenuRect, 120, i + 30 + yesNoIndex * 13, Graphics.HCENTER | Graphics.TOP);
    }

    public final void clearSfDetail() {
        clearWeixiuImages();
        sfImage = null;
        sfFont = null;
        passMenuRect = null;
    }

    /**
     * Upgrade list screen, laid out like the repair list but over the units on the map.
     */
    public final void drawQianghuaMenu(Graphics paramGraphics) {
        if (tiaozhengBack == null)
            tiaozhengBack = loadImage("/tiaozhengback.png");
        if (qianghuaImage == null)
            qianghuaImage = loadImage("/qianghua.png");
        if (ziyuanImage == null)
            ziyuanImage = loadImage("/ziyuan.png");
        paramGraphics.drawImage(tiaozhengBack, 0, 0, 0);
        paramGraphics.drawImage(qianghuaImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
        int i = fontLineHeight();
        paramGraphics.drawImage(ziyuanImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        BattleView.drawSmallNumber1(paramGraphics, 220, 307, money);
        int j = i << 1;
        setUnitPageCount(i << 1, fontLineHeight() + 1);
        setScrollBase(TileMap.objects.size(), unitPageCount);
        drawUpgradeList(paramGraphics, j, TileMap.objects.size());
        drawUpgradeListCursor(paramGraphics, j, TileMap.objects.size());
    }

    /**
     * Drops the upgrade-list images.
     */
    public final void clearQianghua()
    {
        tiaozhengBack = null;
        qianghuaImage = null;
        ziyuanImage = null;
        qianghuaNote = null;
        weixiuRect = null;
        BattleView.releaseSmallNumber1();
    }

    /**
     * Drops the upgrade-detail images and the hero faces.
     */
    public final void clearQianghuaAll()
    {
        tiaozhengBack = null;
        qianghuaImage = null;
        ziyuanImage = null;
        nameRect = null;
        qianghuaRect = null;
        qianghuaFont = null;
        qianghuaChoose = null;
        zhongjiImage = null;
        BattleView.releaseSmallNumber1();
        Hero.releaseFaces();
    }

    /**
     * Upgrade detail for one hero: face, name and resources, then three stat rows spaced line
     * height plus 15 apart. A stat whose upgrade cost is 0 shows zhongji.png in place of a number.
     */
    public final void drawQianghuaDetail(Graphics paramGraphics, Hero hero) {
        if (tiaozhengBack == null)
            tiaozhengBack = loadImage("/tiaozhengback.png");
        if (qianghuaImage == null)
            qianghuaImage = loadImage("/qianghua.png");
        if (ziyuanImage == null)
            ziyuanImage = loadImage("/ziyuan.png");
        if (nameRect == null)
            nameRect = loadImage("/namerect.png");
        if (qianghuaRect == null)
            qianghuaRect = loadImage("/qianghuarect.png");
        if (qianghuaFont == null)
            qianghuaFont = loadImage("/qianghuafont.png");
        if (qianghuaChoose == null)
            qianghuaChoose = loadImage("/qianghuachoose.png");
        if (zhongjiImage == null)
            zhongjiImage = loadImage("/zhongji.png");
        paramGraphics.drawImage(tiaozhengBack, 0, 0, 0);
        paramGraphics.drawImage(qianghuaImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
        paramGraphics.setColor(61632);
        // Column width used to centre the resource number after its label.
        int i = stringWidth(baseMenuItems[0]) + 10;
        int j = fontLineHeight();
        int i1 = j << 1;
        hero.drawFaceLarge(paramGraphics, 150, i1 + 40);
        paramGraphics.drawRect(150, i1 + 40, 60, 60);
        paramGraphics.drawImage(nameRect, 45, i1 + 40, 0);
        hero.drawName(paramGraphics, 60, i1 + 2 + 40);

        int i5 = i1 + 60 - j;
        paramGraphics.drawImage(ziyuanImage, 45, i5 + 40, 0);
        String str2 = " \u8d44\u6e90";
        BattleView.drawSmallNumber1(paramGraphics,
                45 + stringWidth(str2) + (i - stringWidth(str2) >> 1) + 3, i5 + 2 + 40, money);

        int i8 = i1 + 60 + j;
        for (int i10 = 0; i10 < 3; i10++) {
            paramGraphics.drawImage(qianghuaRect, 60, i8 + i10 * (j + 15) + 40, 0);
            paramGraphics.setClip(80, i8 + i10 * (j + 15) + 2 + 40, 23, 11);
            // qianghuaFont is a strip of 11-pixel labels; shifting it up by i10 times 11 under a
            // one-row clip shows label i10.
            paramGraphics.drawImage(qianghuaFont, 80, i8 + i10 * (j + 15) - i10 * 11 + 2 + 40, 0);
            resetClip(paramGraphics);
            if (hero.getUpgradeCost(i10) != 0) {
                BattleView.drawSmallNumber1(paramGraphics, 160,
                        i8 + i10 * (j + 27) - i10 * 11 + 2 + 40, hero.getUpgradeCost(i10));
            } else {
                paramGraphics.drawImage(zhongjiImage, 153, i8 + i10 * (j + 27) - i10 * 11 + 2 + 40, 0);
            }
        }
        drawUpgradeCursor(paramGraphics, i8 + 40, 60, j);
    }

    public final void clearQianghuaDetail() {
        sfImage = null;
        sfFont = null;
        passMenuRect = null;
        clearQianghuaAll();
    }

    /**
     * Confirmation popup over the upgrade detail, with the same layout as drawShengfen.
     */
    public final void drawSfDetail(Graphics paramGraphics, Hero hero) {
        drawQianghuaDetail(paramGraphics, hero);
        if (sfImage == null)
            sfImage = loadImage("/sf.png");
        if (sfFont == null)
            sfFont = loadImage("/sfFont.png");
        if (passMenuRect == null)
            passMenuRect = loadImage("/passmenurect.png");
        int i = 320 - sfImage.getHeight() >> 1;
        paramGraphics.drawImage(sfImage, 120, i, Graphics.HCENTER | Graphics.TOP);
        paramGraphics.setClip(120, 140, 23, 11);
        paramGraphics.drawImage(sfFont, 120, 140, 0);
        resetClip(paramGraphics);
        paramGraphics.drawImage(passMenuRect, 120, i + 30 + yesNoIndex * 13, Graphics.HCENTER | Graphics.TOP);
    }

    public final void drawActedHeroInfo(Graphics paramGraphics, Hero hero) {
        hero.drawInfoPanel(paramGraphics);
    }

    public final void endActedHeroInfo() {
        Hero.releaseAttackPanelImages();
    }

    /**
     * Drops the popup frames and the bomb image after a quick exchange; the other clear methods
     * after each quick combat do the same.
     */
    public final void clearTwoBombs() {
        popupImages = null;
        TileMap.releaseBomb();
    }

    /**
     * Quick resolution of the hero's attack (26). Phase 0 shows a bomb on the enemy for a hit or a
     * dodge for a miss; phase 1 shows the popup and then applies the result.
     */
    public final void drawQuickAttack(Graphics paramGraphics, Hero hero, Monster enemy) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        switch (combatPhase) {
            case 0:
                if (hero.hit) {
                    if (TileMap.drawBomb(paramGraphics, enemy.row, enemy.col)) {
                        combatPhase = 1;
                        return;
                    }
                    break;
                }
                if (dodge(enemy)) {
                    combatPhase = 1;
                    return;
                }
                break;
            case 1:
                if (drawHitPopup(paramGraphics, 120, 160, hero.hit)) {
                    combatPhase = 0;
                    hero.consumeUse();
                    hero.acted = true;
                    // The enemy's counter hit is rolled before the outcome is known, so sub-state
                    // 27 can use it.
                    enemy.rollHit(hero);
                    if (hero.hit) {
                        // When attackEnemy returns true the action ends at once, unless that call
                        // already entered sub-state 17.
                        if (hero.attackEnemy(enemy)) {
                            if (subState != 17) {
                                clearTwoBombs();
                                endTurn(0);
                            }
                            return;
                        }
                        clearTwoBombs();
                        // Otherwise the counter (27) follows. The exceptions are when every unit
                        // is done and endTurn starts the enemy phase, and when the enemy cannot
                        // target the hero, in which case the action ends instead.
                        endTurn(27);
                        if (enemy.findAttackIndex(hero) == -1) {
                            endTurn(0);
                        }
                        return;
                    }
                    if (enemy.findAttackIndex(hero) == -1) {
                        clearTwoBombs();
                        endTurn(0);
                        return;
                    }
                    clearTwoBombs();
                    setSubState(27);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dodge shake: frames 3 to 9 shift the unit 3 pixels, and frame 10 restores it, resets the
     * counter and returns true. The Monster overload does the same.
     */
    public final boolean dodge(Hero hero) {
        frameCounter++;
        if (frameCounter > 2 && frameCounter < 10) {
            hero.drawOffset = 3;
        }
        if (frameCounter >= 10) {
            frameCounter = 0;
            hero.drawOffset = 0;
            return true;
        }
        return false;
    }

    public final boolean dodge(Monster enemy) {
        frameCounter++;
        if (frameCounter > 2 && frameCounter < 10) {
            enemy.drawOffset = 3;
        }
        if (frameCounter >= 10) {
            frameCounter = 0;
            enemy.drawOffset = 0;
            return true;
        }
        return false;
    }

    public final boolean drawPendingBomb(Graphics paramGraphics)
    {
        return TileMap.drawBomb(paramGraphics, pendingRow, pendingCol);
    }

    public final void clearStrikeBombs() {
        popupImages = null;
        TileMap.releaseBomb();
    }

    /**
     * Enemy counter (27): bomb or dodge on the hero, then the popup. The enemy spends a charge,
     * the hero is marked acted, a hit is applied, and the hero's action ends.
     */
    public final void drawQuickCounter(Graphics paramGraphics, Hero hero, Monster enemy) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        switch (combatPhase) {
            case 0:
                if (enemy.hit) {
                    if (TileMap.drawBomb(paramGraphics, hero.row, hero.col)) {
                        combatPhase = 1;
                        return;
                    }
                    break;
                }
                if (dodge(hero)) {
                    combatPhase = 1;
                    return;
                }
                break;
            case 1:
                if (drawHitPopup(paramGraphics, 120, 160, enemy.hit)) {
                    combatPhase = 0;
                    enemy.consumeAttackCharge();
                    hero.acted = true;
                    if (enemy.hit) {
                        enemy.strikeTarget(hero);
                    }
                    clearStrikeBombs();
                    endTurn(0);
                }
                break;
            default:
                break;
        }
    }

    public final void clearCounterBombs() {
        popupImages = null;
        TileMap.releaseBomb();
    }

    /**
     * Quick enemy attack for sub-states 28 and 36: bomb or dodge on the hero, then the popup. A
     * hit for which strikeTarget returns true ends the exchange in the enemy phase (13); otherwise
     * paramInt follows, which is 29 for the hero's counter or 13 again.
     */
    public final void drawQuickEnemyAttack(Graphics paramGraphics, Hero hero, Monster enemy, int paramInt) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        switch (combatPhase) {
            case 0:
                if (enemy.hit) {
                    if (TileMap.drawBomb(paramGraphics, hero.row, hero.col)) {
                        combatPhase = 1;
                        return;
                    }
                    break;
                }
                if (dodge(hero)) {
                    combatPhase = 1;
                    return;
                }
                break;
            case 1:
                if (drawHitPopup(paramGraphics, 120, 160, enemy.hit)) {
                    combatPhase = 0;
                    enemy.consumeAttackCharge();
                    // The hero's counter hit is rolled here, for sub-state 29 to use.
                    hero.rollHit(enemy);
                    if (enemy.hit && enemy.strikeTarget(hero)) {
                        enemy.acted = true;
                        clearCounterBombs();
                        setSubState(13);
                        return;
                    }
                    clearCounterBombs();
                    setSubState(paramInt);
                }
                break;
            default:
                break;
        }
    }

    public final void clearResultMap() {
        popupImages = null;
        TileMap.releaseTileset();
    }

    /**
     * Hero counter (29): bomb or dodge on the enemy, then the popup. The hero spends a use, a hit
     * is applied, and the enemy phase resumes.
     */
    public final void drawQuickHeroCounter(Graphics paramGraphics, Hero hero, Monster enemy) {
        TileMap.drawGround(paramGraphics);
        TileMap.drawEntities(paramGraphics);
        switch (combatPhase) {
            case 0:
                if (hero.hit) {
                    if (TileMap.drawBomb(paramGraphics, enemy.row, enemy.col)) {
                        combatPhase = 1;
                        return;
                    }
                    break;
                }
                if (dodge(enemy)) {
                    combatPhase = 1;
                    return;
                }
                break;
            case 1:
                if (drawHitPopup(paramGraphics, 120, 160, hero.hit)) {
                    combatPhase = 0;
                    hero.consumeUse();
                    enemy.acted = true;
                    if (hero.hit) {
                        hero.attackEnemy(enemy);
                    }
                    clearResultMap();
                    setSubState(13);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Also releases the skill-target images, since drawXf draws over that view.
     */
    public final void clearXfImage() {
        xfImage = null;
        passMenuRect = null;
        endSkillTarget();
    }

    /**
     * Repair choice popup over the skill-target view; its cursor moves 13 pixels per option.
     */
    public final void drawXf(Graphics paramGraphics, Hero hero) {
        drawSkillTarget(paramGraphics, hero);
        if (xfImage == null)
            xfImage = loadImage("/xf.png");
        if (passMenuRect == null)
            passMenuRect = loadImage("/passmenurect.png");
        int i = 320 - xfImage.getHeight() >> 1;
        paramGraphics.drawImage(xfImage, 120, i, Graphics.HCENTER | Graphics.TOP);
        paramGraphics.drawImage(passMenuRect, 120, i + 4 + repairChoiceIndex * 13, Graphics.HCENTER | Graphics.TOP);
        drawChooseButton(paramGraphics, 0, 305, okLabel);
        drawChooseButton(paramGraphics, 225, 305, backLabel);
    }

    public final void clearXf2() {
        clearXfImage();
    }

    public final void drawXfDetail(Graphics paramGraphics, Hero hero) {
        drawXf(paramGraphics, hero);
    }

    /**
     * Releases the counter menu, the warning image and the attack panel images.
     */
    public final void endCounterSkillPanel() {
        Monster.releaseCounterImages();
        errorImage = null;
        Hero.releaseAttackPanelImages();
    }

    /**
     * Counter skill panel on black, with a warning image while errorCode is set. The warning lasts
     * 5 frames: frameCounter counts 1 to 5 with the image drawn, and on the 6th the code and image
     * are cleared.
     */
    public final void drawCounterSkillPanel(Graphics paramGraphics, Hero hero, Monster enemy) {
        fillScreen(paramGraphics, 0);
        enemy.drawCounterMenu(paramGraphics, hero);
        hero.drawAttackPanel(paramGraphics, false);
        if (errorCode == 0)
            return;
        frameCounter++;
        if (frameCounter > 5) {
            frameCounter = 0;
            errorCode = 0;
            errorImage = null;
            return;
        }
        if (errorImage == null) {
            // The image is chosen once per warning from the code: 1 cuowu.png, 2 danyao.png, 3
            // shecheng.png.
            switch (errorCode) {
                case 1:
                    errorImage = loadImage("/cuowu.png");
                    break;
                case 2:
                    errorImage = loadImage("/danyao.png");
                    break;
                case 3:
                    errorImage = loadImage("/shecheng.png");
                    break;
                default:
                    break;
            }
        }
        paramGraphics.drawImage(errorImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void drawCounterBattleMenu(Graphics paramGraphics, Hero hero, Monster enemy)
    {
        enemy.drawTargetMenu(paramGraphics, hero);
    }

    public final void endCounterBattleMenu()
    {
        Monster.releaseStrikeImages();
    }

    public final void drawDefendBattleMenu(Graphics paramGraphics, Hero hero, Monster enemy) {
        enemy.drawTargetMenu(paramGraphics, hero);
    }

    public final void endDefendBattleMenu()
    {
        Monster.releaseStrikeImages();
    }

    public final void drawUpgradeCursor(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
        paramGraphics.drawImage(qianghuaChoose, 120, paramInt1 - 1 + upgradeStatIndex * (paramInt3 + 15), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Repair cost by level: 5 to 10 costs 50, 11 to 20 costs 60, 21 to 30 costs 70 and 31 to 40
     * costs 80. Every other level, including those below 5, costs 90. For example, level 12 costs
     * 60.
     */
    public final short getLevelCost(short level) {
        if (level >= 5 && level <= 10)
            return 50;
        if (level >= 11 && level <= 20)
            return 60;
        if (level >= 21 && level <= 30)
            return 70;
        if (level >= 31 && level <= 40)
            return 80;
        return 90;
    }

    /**
     * Computed once while scrollBase is still 0, as list size minus page size.
     */
    public final void setScrollBase(int paramInt1, int paramInt2) {
        if (scrollBase == 0)
            scrollBase = computeScrollOffset(paramInt1, paramInt2);
    }

    public final int computeScrollOffset(int paramInt1, int paramInt2) {
        return paramInt1 - paramInt2;
    }

    /**
     * Visible rows in the upgrade list: the smaller of the unit count and what fits on screen,
     * computed once while 0.
     */
    public final void setUnitPageCount(int paramInt1, int paramInt2) {
        if (unitPageCount == 0) {
            int i = computePageSize(paramInt1, paramInt2);
            int j = TileMap.objects.size();
            unitPageCount = j < i ? j : i;
        }
    }

    public final void setHeroPageCount(int paramInt1, int paramInt2) {
        if (heroPageCount == 0) {
            int i = computePageSize(paramInt1, paramInt2);
            int j = repairList.size();
            heroPageCount = j < i ? j : i;
        }
    }

    /**
     * Rows of (line height + 5) pixels between a top margin paramInt1 and a bottom margin
     * paramInt2. With a line height of 14 and margins 28 and 15, (320 - 28 - 15) / 19 gives 14
     * rows.
     */
    public final int computePageSize(int paramInt1, int paramInt2)
    {
        return (320 - paramInt1 - paramInt2) / (fontLineHeight() + 5);
    }

    /**
     * Cursor box on the highlighted repair row, at the top margin minus 1 plus its visible row
     * times (line height + 5). Nothing is drawn for an empty list.
     */
    public final void drawCursor(Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (paramInt2 <= 0)
            return;
        if (weixiuRect == null)
            weixiuRect = loadImage("/weixiurect.png");
        paramGraphics.drawImage(weixiuRect, 120, paramInt1 - 1
                + (heroIndex - scrollOffset) * (fontLineHeight() + 5), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Keeps the highlighted repair row visible. If its bottom reaches the footer line at 320 minus
     * line height minus 1, the list scrolls down one row; if its top rises above two line heights,
     * it scrolls up one. One step is enough because keys move the cursor one row at a time.
     */
    public final void clampHeroScroll()
    {
        if ((fontLineHeight() << 1) + (heroIndex - scrollOffset)
                * (fontLineHeight() + 5) + fontLineHeight() >= 320
                - fontLineHeight() - 1) {
            scrollOffset++;
        }
        if ((fontLineHeight() << 1) + (heroIndex - scrollOffset)
                * (fontLineHeight() + 5) < fontLineHeight() << 1)
            scrollOffset--;
    }

    public final void clampUpgradeListScroll()
    {
        if ((fontLineHeight() << 1) + (upgradeListIndex - scrollOffset)
                * (fontLineHeight() + 5) + fontLineHeight() >= 320
                - fontLineHeight() - 1) {
            scrollOffset++;
        }
        if ((fontLineHeight() << 1) + (upgradeListIndex - scrollOffset)
                * (fontLineHeight() + 5) < fontLineHeight() << 1)
            scrollOffset--;
    }

    /**
     * Draws every entry at its scrolled position; drawHeroEntry skips rows outside the band that
     * clampHeroScroll keeps the cursor in.
     */
    public final void drawHeroList(Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (paramInt2 <= 0) {
            paramGraphics.drawString("\u65e0\u5f85\u4fee\u673a\u4f53", 120, 160 - (fontLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            return;
        }
        for (int i = 0; i < paramInt2; i++)
            drawHeroEntry(paramGraphics, paramInt1 + (i - scrollOffset) * (fontLineHeight() + 5), getRepairUnit(i));
    }

    /**
     * Row layout: name, level and the repair cost for that level.
     */
    public final void drawHeroEntry(Graphics paramGraphics, int paramInt, Hero hero) {
        if ((paramInt + fontLineHeight() >= 320 - fontLineHeight() - 1) || (paramInt < fontLineHeight() << 1)) {
            return;
        }
        if (weixiuNote == null)
            weixiuNote = loadImage("/weixiunote.png");
        paramGraphics.drawImage(weixiuNote, 120, paramInt, Graphics.HCENTER | Graphics.TOP);
        hero.drawName(paramGraphics, 45, paramInt + 2);
        BattleView.drawSmallNumber1(paramGraphics, 102, paramInt + 2, hero.level);
        BattleView.drawSmallNumber1(paramGraphics, 182, paramInt + 2, getLevelCost(hero.level));
    }

    public final void drawUpgradeList(Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (paramInt2 <= 0) {
            paramGraphics.drawString("\u65e0\u673a\u4f53", 120, 160 - (fontLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            return;
        }
        for (int i = 0; i < paramInt2; i++)
            drawUpgradeEntry(paramGraphics, paramInt1 + (i - scrollOffset) * (fontLineHeight() + 5),
                    TileMap.getObjectAt(i));
    }

    /**
     * Row layout: name and level, within the same visible band as the repair list.
     */
    public final void drawUpgradeEntry(Graphics paramGraphics, int paramInt, Hero hero) {
        if ((paramInt + fontLineHeight() >= 320 - fontLineHeight() - 1) || (paramInt < fontLineHeight() << 1)) {
            return;
        }
        if (qianghuaNote == null)
            qianghuaNote = loadImage("/qianghuanote.png");
        paramGraphics.drawImage(qianghuaNote, 120, paramInt, Graphics.HCENTER | Graphics.TOP);
        hero.drawName(paramGraphics, 60, paramInt + 2);
        BattleView.drawSmallNumber1(paramGraphics, 150, paramInt + 2, hero.level);
    }

    public final void drawUpgradeListCursor(Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (paramInt2 <= 0)
            return;
        if (weixiuRect == null)
            weixiuRect = loadImage("/weixiurect.png");
        paramGraphics.drawImage(weixiuRect, 120, paramInt1 - 1 + (upgradeListIndex - scrollOffset) * (fontLineHeight() + 5), Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Releasing any key on the battle screen stops the held direction.
     */
    public final void keyReleased(int paramInt) {
        switch (screenState) {
            case 2:
                if (keyDirection != 0) {
                    keyDirection = 0;
                }
                break;
            default:
                break;
        }
    }

    public static final void clearKeyDirection() {
        keyDirection = 0;
    }

    /**
     * Runs once per canvas instance. The splash instance animates and then starts the MIDlet; the
     * game instance waits for the logo canvas and then repaints until exit is requested.
     */
    public final void run()
    {
        // splash phase: show the unpacked image for a fixed time, then start the real game
        if (runState < 1) {
            // elapsedTime only advances while the canvas is shown, and always by frameDelay, so
            // the splash lasts 32 shown frames however long each one takes. A fast frame sleeps
            // the rest of its 64 ms.
            while (elapsedTime < frameLimit) {
                if (isShown()) {
                    long l = System.currentTimeMillis();
                    noop();
                    repaint();
                    serviceRepaints();
                    int i = (int) (System.currentTimeMillis() - l);
                    if (i < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - i);
                        } catch (Exception localException1) {
                        }
                        elapsedTime += (long) frameDelay;
                    } else {
                        elapsedTime += (long) frameDelay;
                    }
                }
            }
            // runState becomes 1 before runMidlet, so the openResource calls made while the game
            // is set up already work.
            incrementRunState();
            try {
                runMidlet();
            } catch (Exception localException2) {
            }
            return;
        }

        // The game loop starts only after the logo canvas has finished.
        while (LogoCanvas.running) {
            try {
                Thread.sleep(100L);
            } catch (Exception localException3) {
            }
        }
        try
        {
            // Each pass requests a repaint and sleeps 80 ms; paint then advances the logic and
            // draws.
            while (!exitRequested) {
                repaint();
                try {
                    Thread.sleep(80L);
                } catch (Exception localException5) {
                    System.out.println(localException5.toString());
                }
            }
        } catch (Exception localException4) {
            localException4.printStackTrace();
        }
    }

    /**
     * Main menu, or the trial prompt while showTrial is set. Anchors 17, 36 and 40 are top-centre,
     * bottom-left and bottom-right. menu.png holds 13-pixel label rows, shown one at a time
     * through a 49 by 13 clip.
     */
    private void drawMainMenu(Graphics paramGraphics)
    {
        if (showTrial) {
            paramGraphics.setColor(0);
            paramGraphics.fillRect(0, 0, 240, 320);
            paramGraphics.setColor(255, 255, 255);
            paramGraphics.drawString("\u5c0a\u656c\u7684\u7528\u6237,", 120, 130, 17);
            paramGraphics.drawString("\u60a8\u5f53\u524d\u7684\u8bd5\u73a9\u6b21\u6570", 120, 160, 17);
            paramGraphics.drawString("\u8fd8\u6709" + trialCount + "\u6b21", 120, 190, 17);
            paramGraphics.drawString("\u8bd5\u73a9", 0, 320, 36);
            paramGraphics.drawString("\u6fc0\u6d3b", 240, 320, 40);
            return;
        }
        fillScreen(paramGraphics, 16777215);
        if (uiFaceImage == null)
            uiFaceImage = loadImage("/uiface.png");
        if (menuImage == null)
            menuImage = loadImage("/menu.png");
        paramGraphics.drawImage(uiFaceImage, 0, 0, 0);
        paramGraphics.setClip(95, 252, 49, 13);
        paramGraphics.drawImage(menuImage, 95, 252 - menuIndex * 13, 0);
        resetClip(paramGraphics);
        drawMenuItemAnim(paramGraphics, 120, 260);
    }

    private void clearMenuImages() {
        uiFaceImage = null;
        menuImage = null;
        menuCursorImage = null;
    }

    /**
     * Menu cursor animation. After a move, sequence 0 plays once and then clears menuMoving;
     * otherwise sequence 1 is started and left running.
     */
    public final void drawMenuItemAnim(Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (menuCursorImage == null)
            menuCursorImage = loadImage("/333.png");
        if (menuMoving) {
            if (menuAnimPlayer.running) {
                menuAnimPlayer.running = false;
                menuAnimPlayer.setSequence(0);
            }
            menuAnimPlayer.paint(paramGraphics, menuCursorImage, paramInt1, paramInt2, false);
            if (menuAnimPlayer.finished) {
                menuAnimPlayer.running = true;
                menuMoving = false;
            }
        } else {
            if (menuAnimPlayer.running) {
                menuAnimPlayer.running = false;
                menuAnimPlayer.setSequence(1);
            }
            menuAnimPlayer.paint(paramGraphics, menuCursorImage, paramInt1, paramInt2, false);
        }
    }

    private void drawOperationScreen(Graphics paramGraphics) {
        if (screenBgImage == null)
            screenBgImage = loadImage("/jiemian.png");
        paramGraphics.drawImage(screenBgImage, 0, 0, 0);
        paramGraphics.setColor(16777215);
        drawTextList(paramGraphics, operationLines);
        drawChooseButton(paramGraphics, 225, 305, backLabel);
    }

    private void clearOperationImage() {
        screenBgImage = null;
    }

    private void drawAboutScreen(Graphics paramGraphics) {
        if (screenBgImage == null)
            screenBgImage = loadImage("/jiemian.png");
        paramGraphics.drawImage(screenBgImage, 0, 0, 0);
        paramGraphics.setColor(16777215);
        drawTextList(paramGraphics, aboutLines);
        drawChooseButton(paramGraphics, 225, 305, backLabel);
    }

    private void clearAboutImage() {
        screenBgImage = null;
    }

    private void drawHelpScreen(Graphics paramGraphics) {
        if (screenBgImage == null)
            screenBgImage = loadImage("/jiemian.png");
        paramGraphics.drawImage(screenBgImage, 0, 0, 0);
        paramGraphics.setColor(16777215);
        drawTextList(paramGraphics, helpLines);
        drawChooseButton(paramGraphics, 225, 305, backLabel);
    }

    private void clearHelpImage() {
        screenBgImage = null;
    }

    /**
     * Shows as many lines as fit between y 30 and the bottom margin, starting at scrollPos, plus a
     * scroll bar when there are more. With a line height of 14, (320 - 14 - 30) / 14 gives 19
     * lines, so 25 lines give scrollMax 6.
     */
    private void drawTextList(Graphics paramGraphics, String[] paramArrayOfString) {
        int j = (320 - fontLineHeight() - 30) / fontLineHeight() > paramArrayOfString.length
                ? paramArrayOfString.length : (320 - fontLineHeight() - 30) / fontLineHeight();
        scrollMax = paramArrayOfString.length > (320 - fontLineHeight() - 30) / fontLineHeight()
                ? paramArrayOfString.length - (320 - fontLineHeight() - 30) / fontLineHeight() : 0;
        for (int k = 0; k < j; k++) {
            paramGraphics.drawString(paramArrayOfString[k + scrollPos], 0, 30 + k * fontLineHeight(), 0);
        }
        if (scrollMax == 0) {
            return;
        }
        // scroll bar on the right edge
        int l = 320 - (fontLineHeight() << 1);
        int i2 = fontLineHeight();
        // The bar is split into scrollMax + 1 equal thumb positions. With line height 14 the track
        // is 292 pixels, so for scrollMax 6 each step is 41 and the thumb starts at 14 + scrollPos
        // * 41.
        int i3 = l / (scrollMax + 1);
        int i4 = i3 * (scrollMax + 1);
        int i5 = i2 + scrollPos * i3;
        paramGraphics.drawRect(234, i2, 5, i4);
        paramGraphics.fillRect(234, i5, 5, i3);
    }

    private void scrollDown() {
        if (scrollPos < scrollMax)
            scrollPos++;
    }

    private void scrollUp() {
        if (scrollPos > 0)
            scrollPos--;
    }

    /**
     * soundswitch.png holds two 13-pixel rows. The clip at y 153 shows the first row when sound is
     * on; with the image drawn 13 pixels higher, it shows the second row when sound is off.
     */
    private void drawSoundScreen(Graphics paramGraphics) {
        if (screenBgImage == null)
            screenBgImage = loadImage("/jiemian.png");
        if (soundSwitchImage == null)
            soundSwitchImage = loadImage("/soundswitch.png");
        paramGraphics.drawImage(screenBgImage, 0, 0, 0);
        int i = soundSwitchImage.getWidth();
        int l = 240 - i >> 1;
        paramGraphics.setClip(l, 153, i, 13);
        if (soundEnabled) {
            paramGraphics.drawImage(soundSwitchImage, l, 153, 0);
        } else {
            paramGraphics.drawImage(soundSwitchImage, l, 140, 0);
        }
        drawChooseButton(paramGraphics, 0, 305, okLabel);
        drawChooseButton(paramGraphics, 225, 305, backLabel);
    }

    private void clearSoundImages() {
        screenBgImage = null;
        soundSwitchImage = null;
    }

    /**
     * Pause screen; the right soft key resumes.
     */
    private void drawPauseScreen(Graphics paramGraphics) {
        if (screenBgImage == null)
            screenBgImage = loadImage("/jiemian.png");
        if (pauseImage == null)
            pauseImage = loadImage("/pause.png");
        paramGraphics.drawImage(screenBgImage, 0, 0, 0);
        paramGraphics.drawImage(pauseImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        drawChooseButton(paramGraphics, 225, 305, backLabel);
    }

    private void clearPauseImages() {
        screenBgImage = null;
        pauseImage = null;
    }

    /**
     * System panel, drawn focused or in the background. Focused, it uses the left half of
     * passback.png at 5 minus menuOffset; in the background, it uses the right half at 0 minus
     * menuOffset. At rest (menuOffset -5) the background panel sits 5 pixels right of and below
     * the focused position.
     */
    private void drawExitMenu(Graphics paramGraphics, boolean paramBoolean)
    {
        if (passBackImage == null)
            passBackImage = loadImage("/passback.png");
        if (jixuImage == null)
            jixuImage = loadImage("/jixu.png");
        if (soundOnImage == null)
            soundOnImage = loadImage("/soundon.png");
        if (soundCloseImage == null)
            soundCloseImage = loadImage("/soundclose.png");
        if (mainMenuImage == null)
            mainMenuImage = loadImage("/mainmenu.png");
        if (operImage == null)
            operImage = loadImage("/oper.png");
        if (exitImage == null)
            exitImage = loadImage("/exit.png");
        if (passMenuRect == null)
            passMenuRect = loadImage("/passmenurect.png");
        int i = passBackImage.getWidth() >> 1;
        int j = passBackImage.getHeight();

        int l = 240 - i >> 1;
        int i1 = 320 - j >> 1;

        int i2 = paramBoolean ? 5 : 0;
        int i3 = paramBoolean ? 5 : 0;
        if (paramBoolean) {
            paramGraphics.setColor(26163);
            // Slides one pixel per frame until the offset reaches its resting value for this role:
            // 5 when focused, -5 in the background.
            if (!menuAnimDone) {
                menuOffset++;
                if (menuOffset == 5) {
                    menuAnimDone = true;
                }
            }
            paramGraphics.setClip(l + i2 - menuOffset, i1 + i3 - menuOffset, i, j);
            paramGraphics.drawImage(passBackImage, l + i2 - menuOffset, i1 + i3 - menuOffset, 0);
            resetClip(paramGraphics);
            paramGraphics.drawImage(passMenuRect, 120 + i2 - menuOffset, i1 + 3 + i3 - menuOffset + menuIndex * 13 - 1, Graphics.HCENTER | Graphics.TOP);
        } else {
            paramGraphics.setColor(26112);
            if (!menuAnimDone) {
                menuOffset--;
                if (menuOffset == -5)
                    menuAnimDone = true;
            }
            paramGraphics.setClip(l + i2 - menuOffset, i1 + i3 - menuOffset, i, j);
            // Drawing the image a half-width to the left under a clip one half wide shows its
            // right half.
            paramGraphics.drawImage(passBackImage, l + i2 - i - menuOffset, i1 + i3 - menuOffset, 0);
            resetClip(paramGraphics);
        }
        if (paramBoolean)
            paramGraphics.setColor(16777215);
        else {
            paramGraphics.setColor(10066329);
        }
        // Built once from the loaded images. Entry 1 is refreshed every frame so the sound label
        // follows soundEnabled.
        if (menuImages == null) {
            menuImages = new Image[] { jixuImage, soundEnabled ? soundOnImage : soundCloseImage, operImage, mainMenuImage, exitImage };
        }
        menuImages[1] = soundEnabled ? soundOnImage : soundCloseImage;
        for (int i4 = 0; i4 < menuImages.length; i4++) {
            if (paramBoolean) {
                if (i4 == menuIndex) {
                    paramGraphics.setColor(16777215);
                } else if (paramGraphics.getColor() != 0)
                    paramGraphics.setColor(0);
            }
            else {
                paramGraphics.setColor(3355443);
            }
            paramGraphics.drawImage(menuImages[i4], 120 + i2 - menuOffset, i1 + 3 + i3 - menuOffset + i4 * 13, Graphics.HCENTER | Graphics.TOP);
        }
        if (!paramBoolean) return;

        drawChooseButton(paramGraphics, 0, 305, okLabel);
        drawChooseButton(paramGraphics, 225, 305, backLabel);
    }

    /**
     * End-of-turn panel. It uses the same slide and half-image scheme as drawExitMenu, but is
     * driven by endOffset and has rows one line height apart.
     */
    private void drawEndMenu(Graphics paramGraphics, boolean paramBoolean)
    {
        if (passBackImage == null)
            passBackImage = loadImage("/passback.png");
        if (jieshuImage == null)
            jieshuImage = loadImage("/jieshu.png");
        if (chongwanImage == null)
            chongwanImage = loadImage("/chongwan.png");
        if (exitImage == null)
            exitImage = loadImage("/exit.png");
        if (passMenuRect == null)
            passMenuRect = loadImage("/passmenurect.png");
        if (endMenuImages == null) {
            endMenuImages = new Image[] { jieshuImage, chongwanImage, exitImage };
        }

        int i = passBackImage.getWidth() >> 1;
        int j = passBackImage.getHeight();

        int l = 240 - i >> 1;
        int i1 = 320 - j >> 1;

        int i2 = paramBoolean ? 5 : 0;
        int i3 = paramBoolean ? 5 : 0;
        if (paramBoolean) {
            if (!endAnimDone) {
                endOffset++;
                if (endOffset == 5) {
                    endAnimDone = true;
                }
            }
            paramGraphics.setClip(l + i2 - endOffset, i1 + i3 - endOffset, i, j);
            paramGraphics.drawImage(passBackImage, l + i2 - endOffset, i1 + i3 - endOffset, 0);
            resetClip(paramGraphics);
            paramGraphics.drawImage(passMenuRect, 120 + i2 - endOffset, i1 + i3 - endOffset + menuIndex * fontLineHeight() + 9, Graphics.HCENTER | Graphics.TOP);
        } else {
            if (!endAnimDone) {
                endOffset--;
                if (endOffset == -5) {
                    endAnimDone = true;
                }
            }
            paramGraphics.setClip(l + i2 - endOffset, i1 + i3 - endOffset, i, j);
            paramGraphics.drawImage(passBackImage, l - i + i2 - endOffset, i1 + i3 - endOffset, 0);
            resetClip(paramGraphics);
        }

        paramGraphics.setColor(0);
        for (int i4 = 0; i4 < endMenuItems.length; i4++) {
            paramGraphics.drawImage(endMenuImages[i4], 120 + i2 - endOffset, i1 + i3 - endOffset + i4 * fontLineHeight() + 10, Graphics.HCENTER | Graphics.TOP);
        }

        if (!paramBoolean) return;

        drawChooseButton(paramGraphics, 0, 305, okLabel);
        drawChooseButton(paramGraphics, 225, 305, backLabel);
    }

    /**
     * Main menu keys. Left and right cycle through the seven items with wraparound, so left from 0
     * goes to 6; confirm acts on the current item.
     */
    private void handleMenuKey(int i)
    {
        // Trial prompt: the left soft key uses up one trial, saves the count and starts or
        // continues as chosen; the right soft key calls startGame.
        if (showTrial) {
            if (Math.abs(i) == 6) {
                showTrial = false;
                trialCount--;
                saveRecord();
                switch (menuIndex)
                {
                    case 0:
                        setScreen((byte) 2);
                        clearMenuImages();
                        break;
                    case 1:
                        continueGame();
                        setScreen((byte) 2);
                        clearMenuImages();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (Math.abs(i) == 7) {
                startGame();
            }
            return;
        }
        switch (Math.abs(i)) {
            case 3:
            case 52:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
                menuMoving = true;
                menuAnimPlayer.running = true;
                return;
            case 4:
            case 54:
                menuIndex++;
                if (menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
                menuMoving = true;
                menuAnimPlayer.running = true;
                return;
            case 5:
            case 6:
            case 53:
                switch (menuIndex) {
                    case 0:
                        // When unregistered and with no "isBuy" record, the trial prompt appears
                        // while trials remain; otherwise startGame runs.
                        if (isTrialExpired() && !registered) {
                            if (trialCount > 0) {
                                showTrial = true;
                                return;
                            }
                            startGame();
                            return;
                        }
                        setScreen((byte) 2);
                        clearMenuImages();
                        return;
                    case 1:
                        if (isTrialExpired() && !registered) {
                            if (trialCount > 0) {
                                showTrial = true;
                                return;
                            }
                            startGame();
                            return;
                        }
                        continueGame();
                        setScreen((byte) 2);
                        clearMenuImages();
                        return;
                    case 2:
                        setScreen((byte) 3);
                        clearMenuImages();
                        return;
                    case 3:
                        setScreen((byte) 4);
                        clearMenuImages();
                        return;
                    case 4:
                        Main.instance.openWebsite();
                        return;
                    case 5:
                        setScreen((byte) 5);
                        clearMenuImages();
                        return;
                    case 6:
                        setScreen((byte) 52);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * The controls screen is opened from the system panel, so back returns to screen 2, where
     * menuInputActive is still set and the overlay reappears.
     */
    private void handleOperationKey(int i)
    {
        switch (Math.abs(i)) {
            case 7:
                setScreen((byte) 2);
                clearOperationImage();
                break;
            default:
                break;
        }
    }

    /**
     * Called every frame in the cursor states. At the start of a stage it waits for the camera
     * scroll; when that finishes, it queues the side banner and puts the cursor and camera on the
     * last role or, failing that, the first unit. The held direction then moves the cursor one
     * cell.
     */
    public final void updateTurn() {
        if (!turnStarted && TileMap.scrollCameraStep())
        {
            turnStarted = true;
            setFadeOut(1);
            Actor hero;
            if ((hero = TileMap.findLastRole()) != null) {
                TileMap.setFocus(hero.row, hero.col);
                TileMap.centerCamera(hero.row, hero.col);
            } else {
                Actor first;
                TileMap.setFocus((first = TileMap.getObjectAt(0)).row, first.col);
                TileMap.centerCamera(first.row, first.col);
            }
        }
        switch (keyDirection) {
            case 1:
                TileMap.moveFocusUp();
                Actor.onCursorMoved();
                return;
            case 2:
                TileMap.moveFocusDown();
                Actor.onCursorMoved();
                return;
            case 3:
                TileMap.moveFocusLeft();
                Actor.onCursorMoved();
                return;
            case 4:
                TileMap.moveFocusRight();
                Actor.onCursorMoved();
                break;
            default:
                break;
        }
    }

    /**
     * Help text: up and down scroll; back returns to the menu and resets the scroll.
     */
    private void handleHelpKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                scrollUp();
                return;
            case 2:
            case 56:
                scrollDown();
                return;
            case 7:
                setScreen((byte) 1);
                scrollPos = 0;
                clearHelpImage();
                break;
            default:
                break;
        }
    }

    private void handleAboutKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                scrollUp();
                return;
            case 2:
            case 56:
                scrollDown();
                return;
            case 7:
                setScreen((byte) 1);
                scrollPos = 0;
                clearAboutImage();
                break;
            default:
                break;
        }
    }

    /**
     * Any confirm key toggles sound, starting or stopping the current track.
     */
    private void handleSoundKey(int i)
    {
        switch (Math.abs(i)) {
            case 5:
            case 6:
            case 53:
                if (!soundEnabled) {
                    setSoundEnabled(true);
                    return;
                }
                setSoundEnabled(false);
                return;
            case 7:
                setScreen((byte) 1);
                clearSoundImages();
                break;
            default:
                break;
        }
    }

    private void handlePauseMenuKey(int i)
    {
        switch (menuTab) {
            case 0:
                handleEndMenuKey(i);
                return;
            case 1:
                handleExitMenuKey(i);
                break;
            default:
                break;
        }
    }

    /**
     * End-of-turn panel. Left or right switches to the system panel and starts both slides from 0.
     */
    private void handleEndMenuKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (menuIndex < endMenuItems.length - 1) {
                    menuIndex++;
                    return;
                }
                break;
            case 3:
            case 4:
            case 52:
            case 54:
                menuTab = menuTab == 0 ? (byte) 1 : (byte) 0;
                menuIndex = 0;
                menuAnimDone = false;
                endAnimDone = false;
                menuOffset = 0;
                endOffset = 0;
                return;
            case 5:
            case 6:
            case 53:
                // 0 ends the player phase at once, as endTurn does when all units are done; 1
                // restarts the stage; 2 opens closing screen 52. Each choice that leaves the
                // overlay restores the resting slide values.
                switch (menuIndex) {
                    case 0:
                        clearMapImages();
                        menuInputActive = false;
                        menuIndex = 0;
                        setFadeOut(1);
                        TileMap.updateObjectFlags();
                        setSubState(13);
                        endAnimDone = true;
                        menuAnimDone = true;
                        menuOffset = -5;
                        endOffset = 5;
                        break;
                    case 1:
                        clearMapImages();
                        menuInputActive = false;
                        resetTurn(stageIndex);
                        endAnimDone = true;
                        menuAnimDone = true;
                        menuOffset = -5;
                        endOffset = 5;
                        break;
                    case 2:
                        setScreen((byte) 52);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                menuInputActive = false;
                menuIndex = 0;
                endAnimDone = true;
                menuAnimDone = true;
                menuOffset = -5;
                endOffset = 5;
                clearMapImages();
                break;
            default:
                break;
        }
    }

    /**
     * System panel. Select: 0 resumes, 1 toggles sound, 2 shows the controls, 3 returns to the
     * main menu after a second select (the first only sets confirmExit and shows the prompt), 4
     * opens closing screen 52.
     */
    private void handleExitMenuKey(int i)
    {
        switch (Math.abs(i)) {
            case 1:
            case 50:
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                break;
            case 2:
            case 56:
                if (menuIndex < menuImages.length - 1) {
                    menuIndex++;
                    return;
                }
                break;
            case 3:
            case 4:
            case 52:
            case 54:
                menuTab = menuTab == 0 ? (byte) 1 : (byte) 0;
                menuIndex = 0;
                menuAnimDone = false;
                endAnimDone = false;
                menuOffset = 0;
                endOffset = 0;
                return;
            case 5:
            case 6:
            case 53:
                switch (menuIndex) {
                    case 0:
                        clearMapImages();
                        menuInputActive = false;
                        menuIndex = 0;
                        menuTab = 0;
                        endAnimDone = true;
                        menuAnimDone = true;
                        menuOffset = -5;
                        endOffset = 5;
                        break;
                    case 1:
                        if (!soundEnabled) {
                            soundEnabled = true;
                            setSoundEnabled(true);
                            break;
                        }
                        soundEnabled = false;
                        setSoundEnabled(false);
                        break;
                    case 2:
                        setScreen((byte) 7);
                        break;
                    case 3:
                        if (confirmExit) {
                            clearMapImages();
                            menuInputActive = false;
                            menuIndex = 0;
                            menuTab = 0;
                            resetTurn(stageIndex);
                            setScreen((byte) 1);
                            endAnimDone = true;
                            menuAnimDone = true;
                            menuOffset = -5;
                            endOffset = 5;
                            confirmExit = false;
                            break;
                        }
                        confirmExit = true;
                        break;
                    case 4:
                        setScreen((byte) 52);
                        break;
                    default:
                        break;
                }
                return;
            // Back first cancels a pending exit confirmation; only a second back closes the
            // overlay.
            case 7:
                if (confirmExit) {
                    confirmExit = false;
                    return;
                }
                menuInputActive = false;
                menuTab = 0;
                menuIndex = 0;
                endAnimDone = true;
                menuAnimDone = true;
                menuOffset = -5;
                endOffset = 5;
                clearMapImages();
                confirmExit = false;
                break;
            default:
                break;
        }
    }

    /**
     * Both helpers assume a fixed 240 by 320 screen.
     */
    public static final void fillScreen(Graphics paramGraphics, int paramInt)
    {
        paramGraphics.setClip(0, 0, 240, 320);
        paramGraphics.setColor(paramInt);
        paramGraphics.fillRect(0, 0, 240, 320);
    }

    public static final void resetClip(Graphics paramGraphics) {
        paramGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Returns null, after printing the error, when the image cannot be created.
     */
    public static final Image loadImage(String paramString) {
        Image localImage = null;
        try {
            localImage = Image.createImage(paramString);
        } catch (Exception localException) {
            System.out.println(localException.toString());
        }
        return localImage;
    }

    public static final int stringWidth(String paramString) {
        return font.stringWidth(paramString);
    }

    /**
     * Line height used for all text layout: font height plus 2 pixels of spacing.
     */
    public static final int fontLineHeight() {
        return font.getHeight() + 2;
    }

    /**
     * Integer from paramInt1 to paramInt2 inclusive. The remainder of nextInt by the span lies
     * between -(span-1) and span-1, so its absolute value lies between 0 and span-1. For
     * randomInt(3, 5) the result is 3, 4 or 5.
     */
    public static final int randomInt(int paramInt1, int paramInt2) {
        if (random == null)
            random = new Random();
        return paramInt1 + Math.abs(random.nextInt() % (paramInt2 - paramInt1 + 1));
    }

    /**
     * Splits text into lines no wider than paramInt pixels, measuring each character in the game
     * font. A line ends at a '^' or at the first character that would overflow it. A space or '^'
     * at the break is dropped, while any other character starts the next line. Empty text gives an
     * empty array.
     */
    public static final String[] wrapText(String paramString, int paramInt)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = paramString.length();
        Vector localVector = new Vector(font.stringWidth(paramString) / paramInt, 4);
        while (k < l)
        {
            char c;
            // '^' forces a line break; otherwise break when the line is full
            for (; k < l && (c = paramString.charAt(k)) != '^'; k++) {
                int i2 = font.charWidth(c);
                if (j + i2 > paramInt) {
                    break;
                }
                j += i2;
            }
            boolean bool = false;
            if (k < l) {
                switch (paramString.charAt(k)) {
                    case ' ':
                    case '^':
                        break;
                    default:
                        bool = true;
                        break;
                }
            }
            localVector.addElement(k > i ? paramString.substring(i, k) : "");
            k++;
            i = k;
            // Stepping back re-reads the character that did not fit, so it begins the next line.
            if (bool) {
                i--;
                k--;
                j = 0;
            } else {
                j = 0;
            }
        }
        String[] arrayOfString = new String[localVector.size()];
        for (int i4 = 0; i4 < localVector.size(); i4++) {
            arrayOfString[i4] = localVector.elementAt(i4).toString();
        }
        return arrayOfString;
    }

    /**
     * Reads a text resource as UTF-8 after skipping its first 4 bytes; returns null if it cannot
     * be opened or read.
     */
    public static final String readTextResource(String paramString) {
        try {
            InputStream localInputStream = openResource("".getClass(), paramString);
            localInputStream.skip(4L);
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            int i;
            while ((i = localInputStream.read()) != -1) {
                localByteArrayOutputStream.write(i);
            }
            String str = new String(localByteArrayOutputStream.toByteArray(), "UTF-8");
            str.trim();
            localByteArrayOutputStream.close();
            localInputStream.close();
            return str;
        } catch (Exception localException) {
            localException.printStackTrace();
            return null;
        }
    }

    /**
     * Offset from an anchor point to the top-left corner of a frame, packed as dx in the high 16
     * bits plus dy. Transforms 4 to 7 turn the frame a quarter, so width and height trade places.
     * Example: HCENTER|BOTTOM with transform 0 and a 20 by 30 frame gives dx 10 and dy 30,
     * returned as (10 << 16) + 30. Anchors not listed give 0.
     */
    public static final int computeAlignOffset(int anchor, int transform, int width, int height)
    {
        int dx = 0;
        int dy = 0;
        switch (anchor) {
            case Graphics.HCENTER | Graphics.VCENTER:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width >> 1;
                        dy = height >> 1;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dy = width >> 1;
                        dx = height >> 1;
                        break;
                    default:
                        break;
                }
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dy = height >> 1;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dy = width >> 1;
                        break;
                    default:
                        break;
                }
                break;
            case Graphics.VCENTER | Graphics.RIGHT:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width;
                        dy = height >> 1;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height;
                        dy = width >> 1;
                        break;
                    default:
                        break;
                }
                break;
            case Graphics.HCENTER | Graphics.TOP:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width >> 1;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height >> 1;
                        break;
                    default:
                        break;
                }
                break;
            case Graphics.TOP | Graphics.RIGHT:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height;
                        break;
                    default:
                        break;
                }
                break;
            case Graphics.HCENTER | Graphics.BOTTOM:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width >> 1;
                        dy = height;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height >> 1;
                        dy = width;
                        break;
                    default:
                        break;
                }
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dy = height;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dy = width;
                        break;
                    default:
                        break;
                }
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                switch (transform) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        dx = width;
                        dy = height;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        dx = height;
                        dy = width;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return (dx << 16) + dy;
    }

    /**
     * Draws the sw by sh region at (sx, sy) of the image with a transform, anchored at (x, y). The
     * clip is narrowed to the frame's screen rectangle (sh by sw for quarter turns), and the whole
     * image is placed so the chosen region falls inside it. For mirrored or turned axes, the
     * region's distance is measured from the far edge of the image.
     */
    public static final void drawTransformedImage(Image image, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor)
    {
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // Both halves are cast back to short before subtracting, which undoes the packing done by
        // computeAlignOffset.
        int offset = computeAlignOffset(anchor, transform, sw, sh);
        int left = x - (short) (offset >> 16);
        int top = y - (short) (offset & 0xFFFF);
        // The manipulation values are DirectGraphics flags: 16384 flips vertically, 8192 flips
        // horizontally, and 90, 180 and 270 rotate. Cases 4 and 7 add a horizontal flip to a
        // rotation.
        switch (transform) {
            case 0:
                graphics.setClip(left, top, sw, sh);
                directGraphics.drawImage(image, left - sx, top - sy, 0, 0);
                break;
            case 1:
                graphics.setClip(left, top, sw, sh);
                directGraphics.drawImage(image, left - sx,
                        top - (image.getHeight() - sy - sh), 0, 16384);
                break;
            case 2:
                graphics.setClip(left, top, sw, sh);
                directGraphics.drawImage(image,
                        left - (image.getWidth() - sx - sw), top - sy, 0, 8192);
                break;
            case 3:
                graphics.setClip(left, top, sw, sh);
                directGraphics.drawImage(image,
                        left - (image.getWidth() - sx - sw),
                        top - (image.getHeight() - sy - sh), 0, 180);
                break;
            case 4:
                graphics.setClip(left, top, sh, sw);
                directGraphics.drawImage(image, left - sy, top - sx, 0, 8462);
                break;
            case 5:
                graphics.setClip(left, top, sh, sw);
                directGraphics.drawImage(image,
                        left - (image.getHeight() - sy - sh), top - sx, 0, 270);
                break;
            case 6:
                graphics.setClip(left, top, sh, sw);
                directGraphics.drawImage(image, left - sy,
                        top - (image.getWidth() - sx - sw), 0, 90);
                break;
            case 7:
                graphics.setClip(left, top, sh, sw);
                directGraphics.drawImage(image,
                        left - (image.getHeight() - sy - sh),
                        top - (image.getWidth() - sx - sw), 0, 8282);
                break;
            default:
                graphics.setClip(left, top, sw, sh);
                directGraphics.drawImage(image, left - sx, top - sy, 0, 0);
                break;
        }
        // Only the clip's width and height were saved, so the clip is restored from the origin.
        graphics.setClip(0, 0, clipW, clipH);
    }

    /**
     * Only selects the track; startCurrentPlayer and stopCurrentPlayer act on whatever is
     * selected.
     */
    public static final void setCurrentPlayer(Player paramPlayer) {
        currentMusic = paramPlayer;
    }

    public static final void startCurrentPlayer() {
        startPlayer(currentMusic);
    }

    public static final void stopCurrentPlayer() {
        stopPlayer(currentMusic);
    }

    /**
     * Creates a MIDI player for a resource and realizes it; returns null after printing the error
     * if that fails.
     */
    public static final Player loadPlayer(String paramString) {
        Player localPlayer = null;
        try {
            DataInputStream localDataInputStream = new DataInputStream(openResource("".getClass(), paramString));
            localPlayer = Manager.createPlayer(localDataInputStream, "audio/midi");
            localPlayer.realize();
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return localPlayer;
    }

    /**
     * Plays in an endless loop at full volume; a null player or a failure is ignored.
     */
    public static final void startPlayer(Player paramPlayer) {
        if (paramPlayer == null)
            return;
        try {
            paramPlayer.setLoopCount(-1);
            paramPlayer.start();
            volumeControl = (VolumeControl) paramPlayer.getControl("VolumeControl");
            volumeControl.setLevel(100);
        } catch (Exception localException) {
        }
    }

    /**
     * Rewinds to the start before stopping, so the next start plays from the beginning.
     */
    public static final void stopPlayer(Player paramPlayer) {
        if (paramPlayer == null)
            return;
        try {
            paramPlayer.setMediaTime(0L);
            paramPlayer.stop();
        } catch (Exception localException) {
        }
    }

    /**
     * Sets the flag and starts or stops the current track to match.
     */
    private static void setSoundEnabled(boolean paramBoolean) {
        if (paramBoolean) {
            soundEnabled = true;
            startCurrentPlayer();
            return;
        }
        soundEnabled = false;
        stopCurrentPlayer();
    }

    /**
     * The first hide after the splash (runState 1) only bumps runState to 2. Any later hide stops
     * the music and pauses the game.
     */
    public final void hideNotify() {
        if (runState == 1) {
            runState++;
            return;
        }
        if (soundEnabled) {
            stopCurrentPlayer();
        }
        if (!paused)
            paused = true;
    }

    /**
     * Resumes on its own only on screen 0; elsewhere the player resumes with the right soft key.
     */
    public final void showNotify() {
        if (screenState == 0) {
            paused = false;
            if (soundEnabled)
                startCurrentPlayer();
        }
    }

    public static final void addToRepairList(Hero hero) {
        repairList.addElement(hero);
    }

    /**
     * removeElement takes out the first matching entry only.
     */
    public static final void removeFromRepairList(Hero hero) {
        repairList.removeElement(hero);
    }

    /**
     * Throws if the index is outside the repair list.
     */
    public final Hero getRepairUnit(int paramInt) {
        return (Hero) repairList.elementAt(paramInt);
    }

    public static final void reduceMoney(short paramInt) {
        money -= paramInt;
    }

    /**
     * Writes the campaign to record 1 of "WarChess": the stage as an int and money as a short;
     * then, for each hero, its column and row as ints, ten stat shorts and its skill levels; then
     * the count and role bytes of the map units, and the same for the repair list. Stage 0 is
     * never saved and returns false. loadGame reads the same order.
     */
    public static final boolean saveGame()
    {
        if (stageIndex == 0)
            return false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            RecordStore store = RecordStore.openRecordStore("WarChess", true);
            out.writeInt(stageIndex);
            out.writeShort(money);
            for (int i = 0; i < TileMap.heroes.length; i++) {
                Hero hero = TileMap.heroes[i];
                out.writeInt(hero.col);
                out.writeInt(hero.row);
                out.writeShort(hero.hp);
                out.writeShort(hero.maxHp);
                out.writeShort(hero.attack);
                out.writeShort(hero.defense);
                out.writeShort(hero.xpGain);
                out.writeShort(hero.maxAp);
                out.writeShort(hero.level);
                out.writeShort(hero.xpNeeded);
                out.writeShort(hero.ap);
                out.writeShort(hero.armor);
                for (int j = 0; j < hero.skillLevels.length; j++) {
                    out.writeShort(hero.skillLevels[j]);
                }
            }
            out.writeByte(TileMap.objects.size());
            for (int i = 0; i < TileMap.objects.size(); i++) {
                // Only role is stored. loadGame uses it as an index into TileMap.heroes, so each
                // role must equal its hero's position in that array.
                out.writeByte(((Hero) TileMap.objects.elementAt(i)).role);
            }
            out.writeByte(repairList.size());
            for (int i = 0; i < repairList.size(); i++) {
                out.writeByte(((Hero) repairList.elementAt(i)).role);
            }
            byte[] record = bytes.toByteArray();
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(record, 0, record.length);
            else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception localException) {
            localException.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Restores what saveGame wrote and rebuilds the unit and repair lists from the role bytes. An
     * empty store makes getRecord throw, and the method then returns false.
     */
    public static final boolean loadGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("WarChess", true);
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            stageIndex = in.readInt();
            money = in.readShort();
            for (int i = 0; i < TileMap.heroes.length; i++) {
                TileMap.heroes[i].col = in.readInt();
                TileMap.heroes[i].row = in.readInt();
                TileMap.heroes[i].hp = in.readShort();
                TileMap.heroes[i].maxHp = in.readShort();
                TileMap.heroes[i].attack = in.readShort();
                TileMap.heroes[i].defense = in.readShort();
                TileMap.heroes[i].xpGain = in.readShort();
                TileMap.heroes[i].maxAp = in.readShort();
                TileMap.heroes[i].level = in.readShort();
                TileMap.heroes[i].xpNeeded = in.readShort();
                TileMap.heroes[i].ap = in.readShort();
                TileMap.heroes[i].armor = in.readShort();
                for (int j = 0; j < TileMap.heroes[i].skillLevels.length; j++) {
                    TileMap.heroes[i].skillLevels[j] = in.readShort();
                }
            }
            TileMap.objects = null;
            TileMap.objects = new Vector();
            for (int i = in.readByte(); i > 0; i--)
                TileMap.objects.addElement(TileMap.heroes[in.readByte()]);
            repairList = null;
            repairList = new Vector();
            for (int i = in.readByte(); i > 0; i--)
                repairList.addElement(TileMap.heroes[in.readByte()]);
            store.closeRecordStore();
            return true;
        } catch (Exception localException) {
            return false;
        }
    }

    // RC4 key schedule
    private void rc4Init(byte[] paramArrayOfByte) {
        // The sums use signed bytes, but masking with 0xFF after the additions gives the same
        // index as unsigned arithmetic. The key here is the 20-byte SHA-1 digest from decryptData.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int k = 0; k < 256; k++) {
            j = j + rc4State[k] + paramArrayOfByte[k % paramArrayOfByte.length] & 0xFF;
            byte tmp = rc4State[k];
            rc4State[k] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Multiply-xor hash over the bytes from last to first, starting at 147: each step multiplies
     * by 147 and xors in the next byte. For a single byte b the result is 21609 ^ b.
     */
    private static final int hashString(String paramString) {
        byte[] arrayOfByte = paramString.getBytes();
        int j = 147;
        try {
            int i = arrayOfByte.length;
            while (i > 0) {
                i--;
                j = j * 147 ^ arrayOfByte[i];
            }
            return j;
        } catch (Exception localException) {
            return j;
        }
    }

    /**
     * Returns 0 while the splash runs and wall-clock milliseconds afterwards.
     */
    public static long currentTime() {
        if (runState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null while the splash runs. With a null class, the path is made absolute and
     * resolved against String's class.
     */
    public static InputStream openResource(Class paramClass, String paramString) {
        if (runState >= 1) {
            if (paramClass != null)
                return paramClass.getResourceAsStream(paramString);
            if (!paramString.startsWith("/"))
                paramString = "/" + paramString;
            return "".getClass().getResourceAsStream(paramString);
        }
        return null;
    }

    /**
     * Subtracts 1 from each character and xors the result with the character's position, starting
     * from 0 for the first.
     */
    private String decodeString(String paramString) {
        char[] arrayOfChar = new char[paramString.length()];
        paramString.getChars(0, paramString.length(), arrayOfChar, 0);
        int key = 0;
        for (int j = 0; j < arrayOfChar.length; j++) {
            arrayOfChar[j] = (char) (arrayOfChar[j] - 1 ^ key++);
        }
        return new String(arrayOfChar);
    }

    // RC4 stream cipher
    private void rc4Crypt(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2, int paramInt3) {
        // k and m are RC4's i and j. Each output byte is the input byte xor the state byte at
        // (S[i] + S[j]) & 0xFF.
        int k = rc4I;
        int m = rc4J;
        for (int n = 0; n < paramInt3; n++) {
            k = k + 1 & 0xFF;
            m = m + rc4State[k] & 0xFF;
            byte tmp = rc4State[k];
            rc4State[k] = rc4State[m];
            rc4State[m] = tmp;
            paramArrayOfByte2[paramInt2 + n] = (byte) (paramArrayOfByte1[paramInt1 + n] ^ rc4State[rc4State[k] + rc4State[m] & 0xFF]);
        }
        rc4I = k;
        rc4J = m;
    }

    /**
     * Loads the standard SHA-1 initial values, clears the length and buffer count, and allocates a
     * fresh 64-byte block buffer and 80-word schedule. It must be called before each new hash,
     * because sha1Final drops the buffers.
     */
    private final void sha1Reset() {
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = 0;
        byteCount = 0L;
        bufferLen = 0;
        sha1H4 = -1009589776;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Big-endian: the most significant byte goes first.
     */
    private static void writeInt(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        paramArrayOfByte[paramInt1] = (byte) (paramInt2 >>> 24);
        paramArrayOfByte[paramInt1 + 1] = (byte) (paramInt2 >>> 16);
        paramArrayOfByte[paramInt1 + 2] = (byte) (paramInt2 >>> 8);
        paramArrayOfByte[paramInt1 + 3] = (byte) paramInt2;
    }

    // one SHA-1 compression round over a 64-byte block
    private void sha1Block(byte[] paramArrayOfByte, int paramInt) {
        // The 16 block words are read big-endian. The first byte is not masked because its sign
        // bits are shifted out by << 24.
        int[] arrayOfInt = sha1Words;
        int i = 0;
        while (i < 16) {
            arrayOfInt[i] = paramArrayOfByte[paramInt] << 24 | (paramArrayOfByte[paramInt + 1] & 0xFF) << 16
                    | (paramArrayOfByte[paramInt + 2] & 0xFF) << 8 | paramArrayOfByte[paramInt + 3] & 0xFF;
            i++;
            paramInt += 4;
        }
        for (int t = 16; t < 80; t++) {
            int w = arrayOfInt[t - 3] ^ arrayOfInt[t - 8] ^ arrayOfInt[t - 14] ^ arrayOfInt[t - 16];
            arrayOfInt[t] = w << 1 | w >>> 31;
        }
        int k = sha1H0;
        int m = sha1H1;
        int n = sha1H2;
        int i1 = sha1H3;
        int i2 = sha1H4;
        int t;
        for (t = 0; t < 20; t++) {
            int j = (k << 5 | k >>> 27) + (m & n | ~m & i1) + i2 + arrayOfInt[t] + 1518500249;
            i2 = i1;
            i1 = n;
            n = m << 30 | m >>> 2;
            m = k;
            k = j;
        }
        for (; t < 40; t++) {
            int j = (k << 5 | k >>> 27) + (m ^ n ^ i1) + i2 + arrayOfInt[t] + 1859775393;
            i2 = i1;
            i1 = n;
            n = m << 30 | m >>> 2;
            m = k;
            k = j;
        }
        for (; t < 60; t++) {
            int j = (k << 5 | k >>> 27) + (m & n | m & i1 | n & i1) + i2 + arrayOfInt[t] - 1894007588;
            i2 = i1;
            i1 = n;
            n = m << 30 | m >>> 2;
            m = k;
            k = j;
        }
        for (; t < 80; t++) {
            int j = (k << 5 | k >>> 27) + (m ^ n ^ i1) + i2 + arrayOfInt[t] - 899497514;
            i2 = i1;
            i1 = n;
            n = m << 30 | m >>> 2;
            m = k;
            k = j;
        }
        sha1H0 += k;
        sha1H1 += m;
        sha1H2 += n;
        sha1H3 += i1;
        sha1H4 += i2;
        // byteCount grows by 512 per block, so it holds the message length in bits.
        byteCount += 512L;
    }

    /**
     * Standard padding: a 0x80 byte, zeros up to byte 56, then the 64-bit bit length, with an
     * extra block when fewer than 8 bytes remain. Example: 60 buffered bytes plus the 0x80 reach
     * 61, which is above 56, so that block is zero-filled and hashed and a second block carries
     * the length. After padding the buffers are dropped, so a repeated call only rewrites the
     * stored digest.
     */
    private final void sha1Final(byte[] paramArrayOfByte, int paramInt) {
        byte[] arrayOfByte = sha1Buffer;
        if (arrayOfByte != null) {
            int i = bufferLen;
            long l = byteCount + (i << 3);
            arrayOfByte[i++] = (byte) -128;
            if (i > 56) {
                while (i < 64) {
                    arrayOfByte[i++] = (byte) 0;
                }
                sha1Block(arrayOfByte, 0);
                i = 0;
            }
            while (i < 56) {
                arrayOfByte[i++] = (byte) 0;
            }
            writeInt(arrayOfByte, 56, (int) (l >> 32));
            writeInt(arrayOfByte, 60, (int) l);
            sha1Block(arrayOfByte, 0);
            sha1Buffer = null;
            sha1Words = null;
        }
        writeInt(paramArrayOfByte, paramInt, sha1H0);
        writeInt(paramArrayOfByte, paramInt + 4, sha1H1);
        writeInt(paramArrayOfByte, paramInt + 8, sha1H2);
        writeInt(paramArrayOfByte, paramInt + 12, sha1H3);
        writeInt(paramArrayOfByte, paramInt + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] arrayOfByte = new byte[20];
        sha1Final(arrayOfByte, 0);
        return arrayOfByte;
    }

    /**
     * First tops up a partly filled buffer, then hashes full 64-byte blocks straight from the
     * input and buffers the rest. Input too short to fill the buffer is simply appended.
     */
    private final void sha1Update(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        if (bufferLen > 0) {
            int i = 64 - bufferLen;
            if (paramInt2 >= i) {
                System.arraycopy(paramArrayOfByte, paramInt1, sha1Buffer, bufferLen, i);
                sha1Block(sha1Buffer, 0);
                bufferLen = 0;
                paramInt1 += i;
                paramInt2 -= i;
            }
        }
        for (; paramInt2 >= 64; paramInt2 -= 64) {
            sha1Block(paramArrayOfByte, paramInt1);
            paramInt1 += 64;
        }
        System.arraycopy(paramArrayOfByte, paramInt1, sha1Buffer, bufferLen, paramInt2);
        bufferLen += paramInt2;
    }

    /**
     * Returns null while the splash runs or when no displayable is current.
     */
    public static Displayable getDisplayable()
    {
        if (Display.getDisplay(midlet).getCurrent() == null)
            return null;
        if (runState < 1)
            return null;
        return Display.getDisplay(midlet).getCurrent();
    }

    private void incrementRunState() {
        runState++;
    }

    /**
     * Big-endian int with every byte masked.
     */
    private static int readInt(byte[] paramArrayOfByte, int paramInt) {
        return (paramArrayOfByte[paramInt] & 0xFF) << 24 | (paramArrayOfByte[paramInt + 1] & 0xFF) << 16
                | (paramArrayOfByte[paramInt + 2] & 0xFF) << 8 | paramArrayOfByte[paramInt + 3] & 0xFF;
    }

    // verifies the SHA-1 checksum and decrypts the RC4-protected resource block
    private byte[] decryptData(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
        // Layout: byte 0 must equal keyTag; bytes 1 to 7 are hashed with the caller's key to give
        // the RC4 key; the rest is decrypted. The plaintext starts with a length int and an int
        // that must be -1, and ends with a SHA-1 over the 8 header bytes and all plaintext before
        // it; the bytes in between are the payload. At least 36 bytes are needed (8 header, 8
        // plaintext header, 20 digest), and any mismatch throws IllegalArgumentException.
        int i = paramArrayOfByte2.length;
        if (i >= 36 && paramArrayOfByte2[0] == keyTag) {
            sha1Reset();
            sha1Update(paramArrayOfByte2, 1, 7);
            sha1Update(paramArrayOfByte1, 0, paramArrayOfByte1.length);
            rc4Init(sha1Digest());
            byte[] arrayOfByte4 = new byte[i - 8];
            rc4Crypt(paramArrayOfByte2, 8, arrayOfByte4, 0, i - 8);
            sha1Reset();
            sha1Update(paramArrayOfByte2, 0, 8);
            sha1Update(arrayOfByte4, 0, i - 28);
            byte[] arrayOfByte5 = sha1Digest();
            for (int k = 0; k < 20; k++) {
                if (arrayOfByte5[k] != arrayOfByte4[i - 28 + k])
                    throw new IllegalArgumentException();
            }
            int j = readInt(arrayOfByte4, 0);
            int n = readInt(arrayOfByte4, 4);
            // For the 5185-byte resource the plaintext is 5177 bytes, the digest covers its first
            // 5157, and 5149 payload bytes are copied into an array of the declared length.
            byte[] arrayOfByte6 = new byte[j];
            if (n == -1) {
                System.arraycopy(arrayOfByte4, 8, arrayOfByte6, 0, i - 36);
                return arrayOfByte6;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two transformed 8-character strings and decrypts data with it;
     * returns null on any failure.
     */
    private byte[] loadEncryptedData() {
        try {
            byte[] arrayOfByte1 = new byte[16];
            System.arraycopy(decodeString("9f3a1g48").getBytes(), 0, arrayOfByte1, 0, 8);
            System.arraycopy(decodeString("6f3f8b4c").getBytes(), 0, arrayOfByte1, 8, 8);
            return decryptData(arrayOfByte1, data);
        } catch (Exception localException) {
            return null;
        }
    }

    /**
     * The payload starts with twenty big-endian ints (80 bytes), stored in decodedStrings as
     * decimal text; the rest is the splash image. Any failure, including a null payload, ends the
     * MIDlet.
     */
    private void unpackStrings() {
        try {
            data = loadEncryptedData();
            int i = 0;
            for (int j = 0; j < decodedStrings.length; j++) {
                decodedStrings[j] = ""
                        + ((data[i] & 0xFF) << 24 | (data[i + 1] & 0xFF) << 16 | (data[i + 2] & 0xFF) << 8
                        | data[i + 3] & 0xFF);
                i += 4;
            }
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null)
                midlet.notifyDestroyed();
        } catch (Exception localException) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Outlined text: black copies one pixel up, left, right and down, then white on top. Anchor 20
     * is top-left.
     */
    private static final void DrawEffect(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2) {
        paramGraphics.setColor(0);
        paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, 20);
        paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, 20);
        paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, 20);
        paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, 20);
        paramGraphics.setColor(16777215);
        paramGraphics.drawString(paramString, paramInt1, paramInt2, 20);
    }

    /**
     * Hands over from the splash to the game once the splash instance's loop ends.
     */
    public void runMidlet() throws Exception
    {
        ((Main) midlet).init();
        ((Main) midlet).resumeGame();
    }

    /**
     * Called once per splash frame and does nothing.
     */
    private void noop()
    {
    }

    /**
     * Splash constructor: 64 ms frames up to 2048 ms, with the protected resource unpacked into
     * the splash image before the canvas is shown. The thread is started separately through
     * startThread.
     */
    public GameCanvas(MIDlet paramMIDlet) {
        frameDelay = 64;
        frameLimit = 2048L;
        elapsedTime = 0L;
        midlet = paramMIDlet;
        unpackStrings();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Runs run on a new thread for this instance.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * True when the stored value differs from the hash of decoded entry 5 minus elapsedTime, which
     * is 2048 once the splash has ended. checkKey1 is the same test; checkKey2 uses checkValue0
     * and entry 0.
     */
    public static boolean checkKey0() {
        return checkValue5 != hashString(decodedStrings[5]) - elapsedTime;
    }

    public static boolean checkKey1() {
        return checkValue5 != hashString(decodedStrings[5]) - elapsedTime;
    }

    public static boolean checkKey2() {
        return checkValue0 != hashString(decodedStrings[0]) - elapsedTime;
    }
}
