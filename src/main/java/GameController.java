/*
 * Drives the game's screens as a state machine. paint dispatches on state, reacts to the current
 * keyCode and draws, and a screen that wants to move on only sets nextState, which changeState
 * later applies while resetting counters and loading or dropping images and music. The constructor
 * seeds the shared random generator, initResources creates the game screen and the resource panel,
 * and initGame reads the text, save data and music, so all three must run before the first
 * changeState. The main menu and the pause menu share selectedIndex and buttonSprite, and the
 * story scroll releases both images, which the menu states load again on entry.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the title, main menu, story scroll, help, pause menu and game screens as a state machine. Input is
 * read inside paint, so each frame handles the current key before it draws.
 */
public final class GameController
{

    /**
     * State codes. Entering STATE_LEVEL_START always queues STATE_GAME, so that state lasts only
     * until the next changeState call.
     */
    public static final int STATE_TITLE = 0, STATE_MENU = 1, STATE_PAUSE = 6, STATE_STORY = 2, STATE_HELP = 4, STATE_GAME = 5, STATE_LEVEL_START = 3;
    /**
     * Screen size in pixels, used to reset the clip and centre text. FONT_HEIGHT is subtracted
     * from the button height to centre each label vertically.
     */
    private static final int SCREEN_WIDTH = 176, SCREEN_HEIGHT = 220, FONT_HEIGHT = 18;
    // handset key codes; KEY_NONE marks that no key is pressed
    static final int KEY_NONE = 0x0FFFFFFF,
            KEY_SOFT1 = -6,
            KEY_SOFT2 = -7,
            KEY_FIRE = -5,
            KEY_UP = -1,
            KEY_DOWN = -2,
            KEY_NUM2 = 50,
            KEY_NUM5 = 53,
            KEY_NUM8 = 56;
    /**
     * nextState stays -1 until a screen requests a change. state starts at -1 from the
     * constructor, so paint draws nothing before the first changeState.
     */
    public int state,
            nextState = -1,
            prevState = -1,
            keyCode,
            frameCounter;
    public int loadFrames;
    /**
     * Highlighted row of whichever menu is shown: 0 to 4 in the main menu and 0 to 2 in the pause
     * menu. Both menus reset it to 0 on entry.
     */
    private int selectedIndex;
    public GameCanvas canvas;
    public GameScreen gameScreen;
    /**
     * Static but created in the constructor, so randomInt throws NullPointerException until a
     * GameController has been built.
     */
    private static Random random;
    public Panel resources;
    public SaveData saveData;
    private Image background;
    private Frame buttonSprite;
    /**
     * Five four-character main-menu labels, read with drawSubstring at offset i * 4. Char 15 is
     * the last char of the fourth label and is swapped between VOL_ON and VOL_OFF when sound is
     * toggled.
     */
    private StringBuffer labelText = new StringBuffer("\u91cd\u65b0\u5f00\u59cb\u7ee7\u7eed\u6e38\u620f"
            + "\u6e38\u620f\u5e2e\u52a9\u97f3\u6548 "
            + "\u5f00\u9000\u51fa\u6e38\u620f");
//"重新开始继续游戏游戏帮助音效 开退出游戏"
    public static final char
            VOL_ON = '\u5f00',
            VOL_OFF = '\u5173';

    static
    {
        String[] chapterNames =
        {
            "\u5f15\u5b50", "\u57ce\u5317", "\u57ce\u4e2d", "\u57ce\u5357", "\u57ce\u897f", "\u636e\u70b9",
            "\u5df7\u6218", "\u7ed3\u5c40", "\u5bb6\u91cc"
        };
    }
    public boolean newGame = false;
    private TextTable storyText;
    /**
     * Starting y of the first story line. Lines start below the screen and scroll upward.
     */
    private int scrollY = 200;

    public GameController(GameCanvas canvas)
    {
        this.canvas = canvas;
        state = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns a value in [min, max] inclusive. For min 1 and max 6, the remainder by 6 gives 0 to
     * 5, and adding 1 gives 1 to 6. It needs max >= min, because a span of zero makes the modulo
     * divide by zero.
     */
    public static int randomInt(int min, int max)
    {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Must run before initGame, which reads text and music through resources.
     */
    public final void initResources()
    {
        gameScreen = new GameScreen(this);
        resources = new Panel('r', 9, 5);
    }

    public final void initGame()
    {
        saveData = new SaveData();
        canvas.textTable = new TextTable(resources.readData());
        canvas.lineCount = canvas.textTable.count;
        // The help text on the canvas gets its page count as the line count divided by 10, rounded
        // up by the check below. 23 lines give 2 + 1 = 3 pages, and 20 lines give exactly 2.
        canvas.pageCount = canvas.textTable.count / 10;

        if (canvas.lineCount % 10 != 0)
        {
            canvas.pageCount += 1;
        }
        // The second readData call feeds the story text and the first feeds the help text.
        // Swapping the two calls swaps their contents.
        storyText = new TextTable(resources.readData());
        // Released only after both readData calls have taken their text.
        resources.releaseData();
        // Player 0 plays on the title screen. Player 1 plays on the level start and whenever the
        // pause menu resumes the game.
        titleMusic = new MusicPlayer(0);
        playMusic = new MusicPlayer(1);
    }

    /**
     * Copies the w by h region whose top-left is (sx, sy) in img to (dx, dy). It draws the whole
     * image shifted by (-sx, -sy) inside a clip of that region, so with sx 20 and sy 10 the image
     * lands at (dx - 20, dy - 10) and only the window shows. The clip is then reset to the full
     * screen, so any clip the caller set earlier is lost.
     */
    public static void drawClippedImage(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h)
    {
        g.setClip(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Steps an index within 0..s-1. Past the end it wraps to 0 when loop is true and sticks at s -
     * 1 otherwise, so nextIndex(4, 5, true) is 0 and nextIndex(4, 5, false) is 4.
     */
    public static int nextIndex(int i, int s, boolean loop)
    {
        if (++i >= s)
        {
            i = loop ? 0 : s - 1;
        }
        return i;
    }

    /**
     * Mirror of nextIndex: below 0 it wraps to s - 1 or stays at 0, so prevIndex(0, 5, true) is 4.
     */
    public static int prevIndex(int i, int s, boolean loop)
    {
        if (--i < 0)
        {
            i = loop ? s - 1 : 0;
        }
        return i;
    }
    public MusicPlayer titleMusic;
    public MusicPlayer playMusic;

    /**
     * Entering any state restarts frameCounter and loadFrames, so per-screen animations always
     * begin at frame 0.
     */
    public final void changeState()
    {
        // Returns at once when no state is queued, so it only acts after a screen has set
        // nextState.
        if (nextState < 0)
        {
            return;
        }
        prevState = state;
        state = nextState;
        // Cleared before the switch because the level-start case sets nextState again. Clearing it
        // afterwards would drop the queued STATE_GAME.
        nextState = -1;
        frameCounter = 0;
        loadFrames = 0;
        switch (state)
        {
            case STATE_TITLE:

                background = resources.getImage(4);
                titleMusic.play();
                break;
            case STATE_MENU:
                // Images are loaded lazily because the story scroll drops them to free memory.
                if (background == null)
                {
                    background = resources.getImage(4);
                }
                if (buttonSprite == null)
                {
                    buttonSprite = new Frame(resources.getImage(3), 117, 23);
                }
                selectedIndex = 0;
                MusicPlayer.stopAll();
                break;
            case STATE_STORY:
                selectedIndex = 0;
                background = null;
                buttonSprite = null;
                // The scroll starts at y 200, below the bottom of the text box at 195, so the
                // first line enters from under the lower bar.
                scrollY = 200;
                break;
            case STATE_LEVEL_START:
                playMusic.play();
                // A new game starts from the fixed values 0, 100, 10 and 2. Continuing passes the
                // four saved values in the same order.
                if (newGame)
                {
                    gameScreen.startLevel(0, 100, 10, 2);
                }
                else
                {
                    gameScreen.startLevel(saveData.getValue(0x40010000),
                            saveData.getValue(0x40010004),
                            saveData.getValue(0x40010008),
                            saveData.getValue(0x4001000C));
                }
                // The level start only sets up the level, then hands over to the game on the next
                // changeState call.
                nextState = STATE_GAME;
                break;
            case STATE_HELP:
                // Help always opens on its first page.
                canvas.page = 0;
                break;
            case STATE_GAME:
                break;
            case STATE_PAUSE:
                selectedIndex = 0;
                // Pause can follow a story scroll that cleared buttonSprite, so it reloads the
                // sprite as the menu does. No background is needed, because the pause menu draws
                // no image behind its buttons.
                if (buttonSprite == null)
                {
                    buttonSprite = new Frame(resources.getImage(3), 117, 23);
                }
                break;
        }
    }

    public final void fillBackground(Graphics g, int rgb)
    {
        g.setColor(rgb);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public final void paint(Graphics g)
    {
        g.setFont(GameCanvas.font);
        switch (state)
        {
            case STATE_TITLE:
                // Every code except KEY_NONE queues the main menu, and the title is still drawn
                // for this frame.
                if (keyCode != KEY_NONE)
                {
                    nextState = STATE_MENU;
                }
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The mask below makes frameCounter cycle from 0 to 7, so the prompt shows on
                // frames 0 to 3 and hides on 4 to 7, blinking every four frames.
                if (frameCounter < 4)
                {
                    // Drawn four times in black at one-pixel offsets (left, right, down, up) and
                    // then in white on top, which gives the text a black outline.
                    g.setColor(0x000000);
                    g.drawString("按任意键开始", (SCREEN_WIDTH >> 1) - 1, 140, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("按任意键开始", (SCREEN_WIDTH >> 1) + 1, 140, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("按任意键开始", SCREEN_WIDTH >> 1, 141, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("按任意键开始", SCREEN_WIDTH >> 1, 139, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xffffff);
                    g.drawString("按任意键开始", SCREEN_WIDTH >> 1, 140, Graphics.HCENTER | Graphics.TOP);
                }
                frameCounter++;
                frameCounter &= 7;
                // The bottom lines get a one-pixel black shadow below and to the right of the
                // white text.
                g.setColor(0x000000);
                g.drawString("星游工坊", (SCREEN_WIDTH >> 1) + 1, SCREEN_HEIGHT - 17, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("wap.game-portal.example", (SCREEN_WIDTH >> 1) + 1, SCREEN_HEIGHT, Graphics.HCENTER | Graphics.BOTTOM);
                g.setColor(0xffffff);
                g.drawString("星游工坊", (SCREEN_WIDTH >> 1), SCREEN_HEIGHT - 18, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("wap.game-portal.example", (SCREEN_WIDTH >> 1), SCREEN_HEIGHT - 1, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case STATE_STORY:
                switch (keyCode)
                {
                    // KEY_SOFT2 skips the scroll. paintStory also queues STATE_LEVEL_START when
                    // the scroll runs out.
                    case KEY_SOFT2:
                        nextState = STATE_LEVEL_START;
                        break;
                    default:
                }
                paintStory(g);
                break;
            case STATE_PAUSE:
                paintPauseMenu(g);
                break;
            case STATE_MENU:
                paintMainMenu(g);
                break;
            case STATE_GAME:
                // The game screen is updated before it handles input and paints. It receives both
                // this controller's keyCode and the canvas's keyCode.
                gameScreen.update();
                gameScreen.keyPressed(keyCode);
                gameScreen.handleGameKey(canvas.keyCode);
                gameScreen.paint(g);
                break;
            case STATE_HELP:
                canvas.drawHelp(g);
                break;
        }
    }

    /**
     * Handles the key first and then draws, so keys work even during the intro. For the first five
     * frames after entry only the sliding buttons are drawn. From frame 5 all five labelled
     * buttons appear, the selected one with frame 0 of buttonSprite and the rest with frame 1.
     */
    private void paintMainMenu(Graphics g)
    {
        int posY;
        switch (keyCode)
        {
            case KEY_SOFT1:
            case KEY_FIRE:
            case KEY_NUM5:
                switch (selectedIndex)
                {
                    case 0:
                        newGame = true;
                        nextState = STATE_STORY;
                        // Starting fresh zeroes the four saved values and stores them before the
                        // scroll runs. The level start later ignores them because newGame is true.
                        saveData.setValue(0, 0x40010000);
                        saveData.setValue(0, 0x40010004);
                        saveData.setValue(0, 0x40010008);
                        saveData.setValue(0, 0x4001000C);
                        saveData.save();
                        break;
                    case 1:
                        newGame = false;
                        nextState = STATE_STORY;
                        break;
                    case 2:
                        nextState = STATE_HELP;
                        break;
                    case 3:
                        // Toggles between 0 and 0xFF, then rewrites char 15 so the fourth label
                        // shows the new setting.
                        MusicPlayer.volume = (MusicPlayer.volume != 0) ? 0 : 0xFF;
                        labelText.setCharAt(15, (MusicPlayer.volume != 0) ? VOL_ON : VOL_OFF);

                        break;
                    case 4:
                        canvas.stop();
                        break;
                }
                break;
            case KEY_NUM8:
            case KEY_DOWN:
                // When the saved value at 0x40010000 is 0 or 7, row 1 is skipped. Down from row 0
                // steps twice (0 to 1 to 2) and up from row 2 steps twice (2 to 1 to 0), so moving
                // can never select row 1.
                if (saveData.getValue(0x40010000) == 0
                        || saveData.getValue(0x40010000) == 7)
                {
                    if (selectedIndex == 0)
                    {
                        selectedIndex = nextIndex(selectedIndex, 5, true);
                    }
                }
                selectedIndex = nextIndex(selectedIndex, 5, true);
                break;
            case KEY_NUM2:
            case KEY_UP:
                if (saveData.getValue(0x40010000) == 0
                        || saveData.getValue(0x40010000) == 7)
                {
                    if (selectedIndex == 2)
                    {
                        selectedIndex = prevIndex(selectedIndex, 5, true);
                    }
                }
                selectedIndex = prevIndex(selectedIndex, 5, true);
                break;
        }
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        final int originalPosY = 88;
        posY = originalPosY;
        // Offset that centres an 18-pixel text line inside a button of buttonSprite.frameHeight
        // pixels.
        int fy = (buttonSprite.frameHeight - FONT_HEIGHT) >> 1;
        String labels = labelText.toString();
        // On frame k (0 to 3), rows 0 to k-1 are drawn at their final x and row k 40 pixels to the
        // left, so each button slides in over two frames. Frame 4 draws rows 0 to 3 in place, and
        // row 4 first appears with the full menu on frame 5.
        if (frameCounter < 6)
        {
            switch (frameCounter)
            {
                case 0:
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1) - 40, originalPosY, 0, 1);
                    break;
                case 1:
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY, 0, 1);
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1) - 40, originalPosY + 23, 0, 1);
                    break;
                case 2:
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY, 0, 1);
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY + 23, 0, 1);
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1) - 40, originalPosY + 46, 0, 1);
                    break;
                case 3:
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY, 0, 1);
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY + 23, 0, 1);
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY + 46, 0, 1);
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1) - 40, originalPosY + 69, 0, 1);
                    break;
                case 4:
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY, 0, 1);
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY + 23, 0, 1);
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY + 46, 0, 1);
                    buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), originalPosY + 69, 0, 1);
                    break;
            }
        }

        // frameCounter stops rising at 5, and the intro frames return here before any label is
        // drawn.
        if (frameCounter < 5)
        {
            frameCounter++;
            return;
        }

        // Rows sit 23 pixels apart from y 88, so the five rows start at 88, 111, 134, 157 and 180.
        for (int i = 0; i < 5; i++)
        {
            buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), posY, 0, (i == selectedIndex) ? 0 : 1);
            g.setColor(0xffffff);
            // Row 1 is drawn grey when the saved value is 0 and replaced by a fixed two-character
            // label when it is 7. posY advances by 23 in both branches.
            if (i == 1 && saveData.getValue(0x40010000) == 0)
            {
                g.setColor(0xd7d9c5);
            }
            if (i == 1 && saveData.getValue(0x40010000) == 7)
            {
                g.drawString("通关", (SCREEN_WIDTH >> 1), posY + fy, Graphics.HCENTER | Graphics.TOP);
                posY += 23;
            }
            else
            {
                g.drawSubstring(labels, i * 4, 4, (SCREEN_WIDTH >> 1), posY + fy, Graphics.HCENTER | Graphics.TOP);
                posY += 23;
            }

        }
    }

    /**
     * Handles the key, then draws three buttons from y 63 in 23-pixel steps (63, 86, 109). Unlike
     * the main menu it has no intro and wraps selectedIndex by hand between 0 and 2.
     */
    private void paintPauseMenu(Graphics g)
    {
        switch (keyCode)
        {
            // KEY_SOFT2 resumes at once, whatever row is selected, and restarts the game music.
            case KEY_SOFT2:
                playMusic.play();
                nextState = STATE_GAME;
                break;
            case KEY_SOFT1:
            case KEY_FIRE:
            case KEY_NUM5:
                switch (selectedIndex)
                {
                    case 0:
                        nextState = STATE_GAME;
                        playMusic.play();
                        break;
                    case 1:
                        if (MusicPlayer.volume == 0)
                        {
                            MusicPlayer.volume = 0xff;
                        }
                        else
                        {
                            MusicPlayer.volume = 0;
                        }

                        break;
                    case 2:
                        // Resets the game screen before returning to the main menu.
                        gameScreen.reset();
                        nextState = STATE_MENU;
                }
                break;
            case KEY_NUM8:
            case KEY_DOWN:
                selectedIndex++;
                if (selectedIndex > 2)
                {
                    selectedIndex = 0;
                }
                break;
            case KEY_NUM2:
            case KEY_UP:
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = 2;

                }
                break;
        }
        int posY = 63;
        int fy = (buttonSprite.frameHeight - FONT_HEIGHT) >> 1;
        for (int i = 0, index = 0; i < 3; i++)
        {

            // Row 1 picks label 1 or label 3 by volume. With volume 0, index 3 gives substring
            // offset 3 << 2 = 12.
            index = i;
            if (i == 1)
            {
                if (MusicPlayer.volume == 0)
                {
                    index += 2;
                }
            }

            buttonSprite.drawFrame(g, ((SCREEN_WIDTH - buttonSprite.frameWidth) >> 1), posY, 0, (i == selectedIndex) ? 0 : 1);
            g.setColor(0xffffff);
            // four-character labels: continue, sound on, quit, sound off
            g.drawSubstring(
                    "\u7ee7\u7eed\u6e38\u620f\u97f3\u6548 "
                    + "\u5f00\u9000\u51fa\u6e38\u620f\u97f3\u6548 "
                    + "\u5173",
                    index << 2, 4, (SCREEN_WIDTH >> 1), posY + fy, Graphics.HCENTER | Graphics.TOP);
            posY += 23;

        }
    }

    private void paintStory(Graphics g)
    {
        Dialog.drawFrameBox(g, 0, 25, 176, 170);
        int posY = scrollY;
        // Stops at the first line below the screen, since every later line is lower still. Lines
        // above y 7 are skipped but still advance posY.
        for (int i = 0; i < storyText.count && posY <= SCREEN_HEIGHT; i++)
        {
            if (posY >= 7)
            {
                g.setColor(0);
                g.drawString(storyText.getString(i), (SCREEN_WIDTH >> 1),
                        posY, Graphics.HCENTER | Graphics.TOP);
            }
            posY += 23;
        }
        scrollY -= 2;
        // The scroll ends once every line is past the top. With 10 items the limit is -221, which
        // scrollY passes on the 211th frame (200 - 2 * 211 = -222).
        if (scrollY < 9 - storyText.count * 23)
        {
            nextState = STATE_LEVEL_START;
        }
        // The black bars over the top 25 and bottom 25 pixels are painted after the text. They
        // hide lines that scroll outside the band from y 25 to 195.
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, 25);
        g.fillRect(0, 195, SCREEN_WIDTH, 25);
        GameCanvas.drawButton(g, "\u7565\u8fc7", 0xffffff);
    }
}
