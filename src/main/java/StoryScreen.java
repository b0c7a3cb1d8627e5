/*
 * Runs the screen shown between stages as a set of sub-states held in the inherited state. enter()
 * picks the sub-state from the player's health, lives and level, and loads the frames, animations
 * and wrapped text that path needs. paint() and handleInput() then dispatch on the same state, to
 * a draw method and a tick method. Tick methods advance timers by FrameTimer.delta or
 * FrameTimer.tick and return the next screen number, or currentScreen to stay. All state lives in
 * static fields shared by the draw and tick methods, including a typewriter window over the lines
 * array.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen between stages: game over and continue countdown, the stage scroll map, the story
 * typewriter pages, and the ending. The sub-state numbers are 0 to 5, matching paint() and
 * handleInput().
 */
public final class StoryScreen extends GameEngine
{
    /**
     * Frame sets for the map, the story and the ending. enter() loads them and release() drops
     * them.
     */
    private static Frame[] mapFrames;
    private static Frame[] storyFrames;
    private static Frame[] endingFrames;
    /**
     * Timer reused by each sub-state. The game-over, continue and text states count it down by
     * FrameTimer.delta. On the stage map it is counted up once per tick.
     */
    private static int countdown;
    /**
     * Number shown on the continue screen, running from 9 down to 0.
     */
    private static int secondsLeft;
    /**
     * Ending animation phase, 0 to 2, advanced inside drawEnding().
     */
    private static int phase;
    /**
     * Horizontal distance of each ending figure from the centre x of 120. It starts at 65 and
     * shrinks to 0 in phase 1.
     */
    private static int figureOffset;
    /**
     * Sums of the canvas's offsetX and offsetY, read after each animation update and added to the
     * figures' draw positions.
     */
    private static int leftOffsetX;
    private static int leftOffsetY;
    private static int rightOffsetX;
    private static int rightOffsetY;
    /**
     * Text page. The text shown is getText(61 + page).
     */
    private static int page = 0;
    /**
     * Typewriter window: lineOffset is the first line of the current page, linesPerPage is the
     * page size, currentLine is the line being typed, and charIndex is how many of its characters
     * show.
     */
    private static int lineOffset = 0;
    private static int linesPerPage = 0;
    private static int currentLine = 0;
    private static int charIndex = 0;
    /**
     * typing stays true while characters are being revealed. finished becomes true when a page
     * advance finds every line already shown.
     */
    private static boolean typing;
    private static boolean finished;
    /**
     * Eight rising ending sprites. Each row holds a delay counter, a sine angle, x and y.
     */
    private static int[][] columns = new int[8][4];
    /**
     * On the stage map, true means the next unpaused scrollTick() leaves and drawScroll() draws
     * only the background.
     */
    private static boolean exiting;
    private static boolean paused;
    /**
     * Width of the first map half, which is where the second half is drawn, and the total width of
     * both halves.
     */
    private static int firstHalfWidth;
    private static int mapWidth;
    /**
     * scrollDistance is delta summed while the map scrolls and drives the scroll amount.
     * pauseTimer is the 1000-unit wait before scrolling starts.
     */
    private static int scrollDistance;
    private static int pauseTimer;
    /**
     * One row per GameData.level. The first three values are the marker x for subStage 0 to 2, and
     * the last three are the matching heights above the map's baseline.
     */
    private static final int[][] markerPositions =
            {
                    {24, 84, 128, 2, 2, 2},
                    {154, 220, 256, 8, 16, 16},
                    {280, 330, 382, 16, 50, 52},
                    {418, 474, 496, 50, 46, -24},
                    {514, 558, 606, -24, 20, 34},
                    {618, 618, 618, 56, 56, 56}
            };

    public StoryScreen()
    {
        super(1);
    }

    public final void enter()
    {
        // Three cases: a living player has cleared a stage, a dead player with lives left retries,
        // and otherwise the game is over.
        if (PlayerShip.player.health > 0)
        {
            GameData.resetStageData();
            if (GameData.level >= finalLevel)
            {
                setCutsceneMode(true);
                if (GameData.level == finalLevel)
                {
                    ((GameCanvas) canvas).loadPack(11264);
                    storyFrames = ((GameCanvas) canvas).loadFrames(11266);
                    this.setState(3);
                    page = 0;
                    resetText();
                    countdown = 2000;
                    setFont(1);
                    lineCount = wrapText(((GameCanvas) canvas).getText(61).toUpperCase(), lines, 136);
                    // Page height in lines. With a lineHeight of 14 it is 120 / 16 = 7.
                    linesPerPage = 120 / (lineHeight + 2);
                    prepareTrack(52224);
                } else if (GameData.level == 5)
                {
                    // The ending path. The text starts at page 2 (text 63), is wrapped to 216
                    // pixels, and leaves space for a title three lines tall.
                    GameData.initPlayer(0);
                    GameData.resetStageData();
                    ((GameCanvas) canvas).loadPack(11265);
                    endingFrames = ((GameCanvas) canvas).loadFrames(11267);
                    ((GameCanvas) canvas).setAnimation(0, 11265, 0);
                    ((GameCanvas) canvas).setAnimation(2, 11265, 1);
                    ((GameCanvas) canvas).setAnimation(1, 11265, 4);
                    ((GameCanvas) canvas).setAnimation(3, 11265, 2);
                    ((GameCanvas) canvas).setAnimation(4, 11265, 3);
                    phase = 0;
                    figureOffset = 65;
                    leftOffsetX = 0;
                    leftOffsetY = 0;
                    rightOffsetX = 0;
                    rightOffsetY = 0;
                    this.setState(4);
                    page = 2;
                    resetText();
                    countdown = 2000;
                    setFont(1);
                    lineCount = wrapText(((GameCanvas) canvas).getText(61 + page).toUpperCase(), lines, 216);
                    // With a lineHeight of 14 this gives (132 - 42) / 16 = 5 lines per page.
                    linesPerPage = (132 - lineHeight * 3) / (lineHeight + 2);
                    // Staggers the sprites' delay counters as 0, 4, 8, and so on up to 28.
                    for (int index = 0; index < columns.length; index++)
                    {
                        columns[index][0] = index << 2;
                    }
                    prepareTrack(52224);
                }
            } else
            {
                setCutsceneMode(false);
                GameData.subStage = 0;
                if (GameData.level < 5)
                {
                    // Advances to the next level whose stageCleared entry is positive. Such an
                    // entry must exist above the current level, or the loop runs past the array.
                    int nextLevel = GameData.level;
                    do
                    {
                        nextLevel++;
                    } while (stageCleared[nextLevel] <= 0);
                    GameData.level = nextLevel;
                }
                GameData.pendingFlag = false;
                GameData.initPlayer(1);
                GameData.saveData();
                // Map sub-state with exiting false, so the map is shown and scrolled before
                // leaving.
                this.setState(2);
                // The stage map: the two map halves and the player's marker, shown for a second
                // before the scroll starts. mapWidth, the map's whole width, limits the scroll.
                exiting = false;
                countdown = 0;
                pauseTimer = 1000;
                mapFrames = ((GameCanvas) canvas).loadFrames(11269);
                ((GameCanvas) canvas).setAnimation(0, 11268, 0);
                ((GameCanvas) canvas).setAnimation(1, 11268, 1);
                ((GameCanvas) canvas).setAnimation(2, 11268, 2);
                firstHalfWidth = mapFrames[0].width;
                mapWidth = firstHalfWidth + mapFrames[1].width;
            }
        } else if (GameData.lives > 0)
        {
            // Retry: one life is spent, and the map sub-state starts with exiting true.
            // scrollTick() therefore leaves at once without showing the map, to screen 4 while the
            // player has health, else to previousScreen.
            PlayerShip.cooldown = 0;
            if (GameData.level == 5)
            {
                PlayerShip.powerLevel = 6;
            }
            GameData.lives--;
            GameData.initPlayer(1);
            this.setState(2);
            exiting = true;
            clearKeys();
        } else
        {
            PlayerShip.cooldown = 0;
            if (GameData.level == 5)
            {
                PlayerShip.powerLevel = 6;
            }
            pendingTrack = 0;
            // Keeps the score from before the resets so that drawGameOver() can still print it.
            GameData.savedScore = GameData.score;
            GameData.updateHighScore();
            GameData.resetStageData();
            GameData.resetProgress();
            // Without continues the score goes back to 0 and initPlayer gets 1. Otherwise the
            // score is kept and initPlayer gets 0.
            if (GameData.continues == 0)
            {
                GameData.score = 0;
                GameData.initPlayer(1);
            } else
            {
                GameData.initPlayer(0);
            }
            GameData.saveData();
            this.setState(0);
            // The game-over sub-state lasts 5000 delta units unless a key cuts it short.
            countdown = 5000;
            playTrack(36867);
            clearKeys();
        }
        ((GameCanvas) canvas).invalidate();
    }

    public final void leave()
    {
        // Leaving the game pauses it only on the stage map.
        if (getState() == 2)
        {
            paused = true;
        }
    }

    /**
     * Drops the frame references. A later enter() loads again the sets its chosen path needs.
     */
    public final void release()
    {
        mapFrames = null;
        storyFrames = null;
        endingFrames = null;
    }

    public final void paint(Graphics graphics)
    {
        switch (getState())
        {
            case 0:
                drawGameOver(graphics);
                break;
            case 1:
                drawContinue(graphics);
                break;
            case 2:
                drawScroll(graphics);
                break;
            case 3:
                drawStory(graphics);
                break;
            case 4:
                drawEnding(graphics);
                break;
            case 5:
                drawFinal(graphics);
                break;
        }
    }

    /**
     * Each tick method returns either the screen to switch to (4 or 5 when leaving) or
     * currentScreen to stay. A state outside 0 to 5 also stays.
     */
    public final int handleInput()
    {
        switch (getState())
        {
            case 0:
                return gameOverTick();

            case 1:
                return continueTick();

            case 2:
                return scrollTick();

            case 3:
                return typewriterTick();

            case 4:
                return finalTextTick();

            case 5:
                return finalTick();
        }
        return currentScreen;
    }

    private static void drawGameOver(Graphics graphics)
    {
        // Nothing is drawn except on a full repaint.
        if (!((GameCanvas) canvas).fullRepaint)
        {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 300);
        setFont(3);
        // The text is centred vertically. For a new record it moves up four lines to make room for
        // two extra lines.
        int y = (300 >> 1) - (lineHeight >> 1);
        // With a lineHeight of 14 the title sits at 150 - 7 = 143, or at 143 - 56 = 87 when there
        // is a new record.
        if (GameData.newRecord)
        {
            y -= lineHeight << 2;
        }
        drawText(graphics, ((GameCanvas) canvas).getText(77), 0, y, 1);
        StringBuffer scoreText = new StringBuffer(((GameCanvas) canvas).getText(106)).append(" ").append(GameData.savedScore);
        // The score sits four lines below the title. The two record lines follow two and three
        // lines below the score.
        int scoreY = y + (lineHeight << 2);
        drawText(graphics, scoreText.toString(), 0, scoreY, 1);
        if (GameData.newRecord)
        {
            int congratsY = scoreY + (lineHeight << 1);
            drawText(graphics, ((GameCanvas) canvas).getText(107), 0, congratsY, 1);
            int recordY = congratsY + lineHeight;
            drawText(graphics, ((GameCanvas) canvas).getText(108), 0, recordY, 1);
        }
        setSoftKeys(null, null, -16777216);
    }

    /**
     * Once countdown drops below 0, or a key in the mask is pressed, this switches to the continue
     * sub-state with a 1000-unit step and 9 seconds.
     */
    private int gameOverTick()
    {
        countdown -= FrameTimer.delta;
        if (countdown < 0 || isKeyPressed(2130192))
        {
            playTrack(36865);
            this.setState(1);
            countdown = 1000;
            secondsLeft = 9;
        }
        return currentScreen;
    }

    private static void drawContinue(Graphics graphics)
    {
        // Frames that are not a full repaint redraw only a region of nine lines around the centre.
        int top = 150 - lineHeight * 4;
        int height = lineHeight * 9;
        if (!((GameCanvas) canvas).fullRepaint)
        {
            ((GameCanvas) canvas).setClip(graphics, 0, top, 240, height);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 300);
        setFont(3);
        // With a lineHeight of 14 the prompt is at 150 - 42 = 108 and the number is 21 pixels
        // lower at 129. Both fall inside the partial-repaint region, which starts at 94 and is 126
        // tall.
        int baseY = 150 - lineHeight * 3;
        drawText(graphics, ((GameCanvas) canvas).getText(98), 0, baseY, 1);
        int countY = baseY + (lineHeight * 3 >> 1);
        drawText(graphics, String.valueOf(secondsLeft), 0, countY, 1);
        ((GameCanvas) canvas).drawOverlay(graphics);
        setSoftKeys(((GameCanvas) canvas).getText(7), ((GameCanvas) canvas).getText(98), -16777216);
    }

    private int continueTick()
    {
        countdown -= FrameTimer.delta;
        // Each time countdown reaches 0, one second is counted off. Starting from 9, the tenth
        // pass makes secondsLeft -1, which is clamped to 0 and ends on screen 5 with a fade.
        if (countdown <= 0)
        {
            blink = true;
            countdown = 1000;
            --secondsLeft;
            if (secondsLeft < 0)
            {
                secondsLeft = 0;
                setFadeOut(true);
                return 5;
            }
        }
        if (isKeyPressed(KEY_FIRE) || isKeyPressed(536870912))
        {
            GameData.continueGame();
            this.setState(2);
            exiting = true;
            queueTrack(2, 36865);
        } else if (isKeyPressed(32784) || isKeyPressed(134217728))
        {
            setFadeOut(true);
            queueTrack(2, 36865);
            return 5;
        }
        return currentScreen;
    }

    private static void drawScroll(Graphics graphics)
    {
        FrameTimer.drawBackground(graphics, screenOffset, 0);
        if (!exiting)
        {
            // Map baseline, 16 pixels above the bottom less screenOffset. Both halves are drawn
            // from it, shifted right by 25 and left by the scroll, and the marker is raised above
            // it by its table height.
            int top = 300 - screenOffset - 16;
            // The scroll is scrollDistance * 8 / 80 pixels, limited so the map's right edge stays
            // on screen. For example, a distance of 1000 gives 100 pixels, unless mapWidth + 25 -
            // 240 is smaller.
            int scroll = Math.min((scrollDistance << 3) / 80, mapWidth + 25 - 240);
            ((GameCanvas) canvas).drawAnimation(graphics, mapFrames, 0, 0 - scroll + 25, top, 0);
            ((GameCanvas) canvas).drawAnimation(graphics, mapFrames, 1, firstHalfWidth - scroll + 25, top, 0);
            ((GameCanvas) canvas).updateAnimation(2, FrameTimer.delta);
            ((GameCanvas) canvas).drawAnimation(graphics, mapFrames, 2, markerPositions[GameData.level][GameData.subStage] - scroll, top - markerPositions[GameData.level][GameData.subStage + 3], 0);
            // The prompt follows blink and is hidden while paused.
            if (blink && !paused)
            {
                setFont(3);
                drawText(graphics, ((GameCanvas) canvas).getText(113), 0, 150 - lineHeight * 6, 1);
            }
            if (paused)
            {
                graphics.setColor(0);
                // Every second vertical line is darkened to dim the map behind the pause icon.
                for (int x = 2; x < 240; x += 2)
                {
                    graphics.drawLine(x, 0, x, 300 - screenOffset);
                }
                if (blink)
                {
                    icons[32].draw(graphics, 120, 150, 0);
                }
            }
            // The left soft key shows text 4 while paused and text 84 otherwise.
            setSoftKeys(((GameCanvas) canvas).getText(paused ? 4 : 84), null, -16777216);
        }
    }

    private int scrollTick()
    {
        // This key toggles the pause, and while paused the second key resumes. Either way, the
        // scroll is frozen while paused.
        if (isKeyPressed(134217728))
        {
            paused = !paused;
        } else if (paused && isKeyPressed(32784))
        {
            paused = false;
        } else if (!paused)
        {
            if (exiting)
            {
                // When leaving: a pending flag or a living player goes to screen 4, otherwise the
                // previous screen.
                if (GameData.pendingFlag)
                {
                    GameData.pendingFlag = false;
                    return 4;
                }
                if (PlayerShip.player.health > 0)
                {
                    return 4;
                }
                return previousScreen;
            }
            // countdown stays 0 until scrolling starts, so scrollDistance is held at 0 during the
            // opening wait.
            if (countdown == 0)
            {
                scrollDistance = 0;
            }
            // A key press, or more than 60 counted scroll ticks, sets exiting and queues the next
            // track. The next unpaused call then returns a new screen.
            if (isKeyPressed(KEY_FIRE) || isKeyPressed(32784) || countdown > 60)
            {
                countdown = 60;
                queueTrack(1, 36868);
                exiting = true;
            }
            // pauseTimer is clamped to 0 once it runs out, so from then on every unpaused call
            // counts a tick and adds delta to scrollDistance.
            pauseTimer -= FrameTimer.delta;
            if (pauseTimer < 0)
            {
                pauseTimer = 0;
                if (FrameTimer.tick)
                {
                    countdown++;
                }
                scrollDistance += FrameTimer.delta;
            }
        }
        // blink toggles every 500 delta units, whether or not the map is paused.
        blinkTimer -= FrameTimer.delta;
        if (blinkTimer < 0)
        {
            blinkTimer = 500;
            blink = !blink;
        }
        return currentScreen;
    }

    private static void drawStory(Graphics graphics)
    {
        setFont(1);
        // Black bars 30 pixels tall cover the top and start at bottom. Gradients a quarter of
        // bottomEdge tall sit against the inner side of each bar.
        int bottom = 270 - screenOffset;
        int bottomEdge = 240 - screenOffset;
        int textTop = 30 + lineHeight;
        if (!((GameCanvas) canvas).fullRepaint)
        {
            ((GameCanvas) canvas).setClip(graphics, 0, Math.max(textTop - 4, 0), 144, 128);
        }
        FrameTimer.drawBackground(graphics, screenOffset, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 30);
        graphics.fillRect(0, bottom, 240, 30);
        // Page 0 uses a different gradient colour and top frame from later pages.
        int shade = page == 0 ? 4456512 : 64;
        ((GameCanvas) canvas).fillGradient(graphics, 0, 30, 240, bottomEdge >> 2, shade, 0);
        ((GameCanvas) canvas).fillGradient(graphics, 0, bottom - (bottomEdge >> 2), 240, bottomEdge >> 2, 0, shade);
        graphics.setColor(-7697920);
        graphics.drawLine(0, 30, 240, 30);
        graphics.drawLine(0, bottom + 1, 240, bottom + 1);
        graphics.setColor(-1843335);
        graphics.drawLine(0, 29, 240, 29);
        graphics.drawLine(0, bottom, 240, bottom);
        if (page == 0)
        {
            ((GameCanvas) canvas).drawPackFrame(graphics, storyFrames, 11264, 0, 240, 30, 0);
        } else
        {
            ((GameCanvas) canvas).drawPackFrame(graphics, storyFrames, 11264, 1, 240, 30, 0);
        }
        ((GameCanvas) canvas).drawPackFrame(graphics, storyFrames, 11264, 2, 20, bottom - (bottomEdge >> 2), 0);
        // Text starts one line below the top bar at x 4, left-aligned.
        drawTextLines(graphics, 4, 30 + lineHeight, false);
        ((GameCanvas) canvas).drawOverlay(graphics);
        // The skip label shows only while the page still has lines to type before its last one.
        if (currentLine < Math.min(lineCount, lineOffset + linesPerPage) - 1)
        {
            setSoftKeys(((GameCanvas) canvas).getText(8), null, -16777216);
        } else
        {
            setSoftKeys(null, null, -16777216);
        }
    }

    private int typewriterTick()
    {
        // One character is revealed per tick. charIndex must pass the line length, so each full
        // line is held for one extra tick before the next one starts.
        if (typing)
        {
            if (FrameTimer.tick)
            {
                charIndex++;
            }
            if (charIndex > lines[currentLine].length())
            {
                charIndex = 0;
                currentLine++;
                // At the page end currentLine is clamped to the page end, which drawTextLines()
                // treats as nothing left to type.
                if (currentLine >= Math.min(lineCount, lineOffset + linesPerPage))
                {
                    currentLine = Math.min(lineCount, lineOffset + linesPerPage);
                    typing = false;
                }
            }
        } else
        {
            countdown -= FrameTimer.delta;
            if (countdown < 0)
            {
                countdown = 2000;
                lineOffset += linesPerPage;
                finished = currentLine >= lineCount;
                typing = !finished;
            }
        }
        if (finished)
        {
            lines[0] = null;
            resetText();
            countdown = 2000;
            // Page 1 of the story switches to mode 1 at level 0 and saves. Any mode other than 0
            // continues with level 5. Mode 0 at page 0 moves on to text 62.
            if (page != 0)
            {
                GameData.mode = 1;
                GameData.subStage = 0;
                GameData.level = 0;
                GameData.initPlayer(1);
                setFadeOut(true);
                GameData.saveData();
                return 4;
            }
            if (GameData.mode != 0)
            {
                GameData.level = 5;
                GameData.subStage = 0;
                GameData.initPlayer(1);
                setFadeOut(true);
                return 4;
            }
            page++;
            lineCount = wrapText(((GameCanvas) canvas).getText(61 + page).toUpperCase(), lines, 136);
            ((GameCanvas) canvas).invalidate();
        }
        // Runs after any page switch, so a key held this frame also completes the freshly wrapped
        // page.
        skipTyping();
        return currentScreen;
    }

    private static void drawEnding(Graphics graphics)
    {
        setFont(1);
        int bottom = 282 - screenOffset;
        int tileX = 0;
        // Ground tiles. Drawing columnCount + 1 of them covers the remainder when the tile width
        // does not divide 240; a width of 50 gives 4 + 1 = 5 tiles over 250 pixels.
        int columnCount = 240 / endingFrames[14].width;
        int baseY = 200 + (endingFrames[14].height >> 1);
        if (!((GameCanvas) canvas).fullRepaint)
        {
            ((GameCanvas) canvas).setClip(graphics, 0, 19, 240, baseY - 18);
        }
        FrameTimer.drawBackground(graphics, screenOffset, 0);
        ((GameCanvas) canvas).fillGradient(graphics, 0, baseY + endingFrames[14].height, 240, bottom - (baseY + endingFrames[14].height) - 1, 4464912, 0);
        for (int tile = 0; tile <= columnCount; tile++)
        {
            endingFrames[14].draw(graphics, tileX, baseY, 0);
            tileX += endingFrames[14].width;
        }
        // Phase 0 plays animations 0 and 1 at 120 minus and plus figureOffset, adding their
        // offsets. When updateAnimation for slot 1 returns false, the offsets clear and phase 1
        // begins.
        if (phase == 0)
        {
            ((GameCanvas) canvas).updateAnimation(0, FrameTimer.delta);
            leftOffsetX += ((GameCanvas) canvas).offsetX;
            leftOffsetY += ((GameCanvas) canvas).offsetY;
            boolean animationDone = !((GameCanvas) canvas).updateAnimation(1, FrameTimer.delta);
            rightOffsetX += ((GameCanvas) canvas).offsetX;
            rightOffsetY += ((GameCanvas) canvas).offsetY;
            ((GameCanvas) canvas).drawAnimation(graphics, endingFrames, 0, 120 - figureOffset + leftOffsetX, baseY + leftOffsetY, 0);
            ((GameCanvas) canvas).drawAnimation(graphics, endingFrames, 1, 120 + figureOffset + rightOffsetX, baseY + rightOffsetY, 0);
            if (animationDone)
            {
                leftOffsetX = 0;
                leftOffsetY = 0;
                rightOffsetX = 0;
                rightOffsetY = 0;
                blinkTimer = 0;
                phase = 1;
            }
        } else if (phase == 1)
        {
            // Phase 1 reuses blinkTimer as a 50-unit step. Each step brings both figures 1 pixel
            // closer and advances animations 2 and 3, so the 65 steps take about 3250 delta units.
            blinkTimer -= FrameTimer.delta;
            if (blinkTimer < 0)
            {
                figureOffset--;
                blinkTimer = 50;
                if (figureOffset <= 0)
                {
                    figureOffset = 0;
                    phase = 2;
                    // The counters are staggered again before phase 2 uses them.
                    for (int index = 0; index < columns.length; index++)
                    {
                        columns[index][0] = index << 2;
                    }
                }
                ((GameCanvas) canvas).updateAnimation(2, FrameTimer.delta);
                leftOffsetX += ((GameCanvas) canvas).offsetX;
                leftOffsetY += ((GameCanvas) canvas).offsetY;
                ((GameCanvas) canvas).updateAnimation(3, FrameTimer.delta);
                rightOffsetX += ((GameCanvas) canvas).offsetX;
                rightOffsetY += ((GameCanvas) canvas).offsetY;
            }
            ((GameCanvas) canvas).drawAnimation(graphics, endingFrames, 2, 120 - figureOffset + leftOffsetX, baseY + leftOffsetY, 0);
            ((GameCanvas) canvas).drawAnimation(graphics, endingFrames, 3, 120 + figureOffset + rightOffsetX, baseY + rightOffsetY, 0);
        } else if (phase == 2)
        {
            ((GameCanvas) canvas).updateAnimation(4, FrameTimer.delta);
            ((GameCanvas) canvas).drawAnimation(graphics, endingFrames, 4, 120, baseY, 0);
            // Phase 2 shows one animation at the centre. Every 80 delta units each sprite's
            // counter drops by one. At 0 a sprite appears at x 120 and at a height taken from the
            // animation bounds; below 0 it rises 6 pixels per step.
            blinkTimer -= FrameTimer.delta;
            if (blinkTimer < 0)
            {
                blinkTimer += 80;
                int[] sizes = new int[4];
                ((GameCanvas) canvas).getAnimationBounds(endingFrames, 4, 0, 0, 0, sizes);
                for (int index = 0; index < columns.length; index++)
                {
                    columns[index][0]--;
                    if (columns[index][0] == 0)
                    {
                        columns[index][2] = 120;
                        columns[index][3] = baseY + sizes[1] + sizes[3] - 16;
                        columns[index][1] = 0;
                    } else if (columns[index][0] < 0)
                    {
                        if (index == columns.length - 1)
                        {
                            charIndex++;
                        }
                        // Sway sideways along a sine curve while rising
                        columns[index][2] += MathUtil.toInt(MathUtil.sin(columns[index][1] += 32) * 4);
                        columns[index][3] -= 6;
                    }
                }
            }
            // A sprite is drawn while its y is above 0. Once it passes the top, its row is reset
            // with its staggered counter so it can rise again.
            for (int index = 0; index < columns.length; index++)
            {
                if (columns[index][0] < 0 && columns[index][3] > 0)
                {
                    endingFrames[13].draw(graphics, columns[index][2], columns[index][3], 0);
                } else if (columns[index][0] < 0)
                {
                    columns[index][0] = index << 2;
                    columns[index][1] = 0;
                    columns[index][2] = 0;
                    columns[index][3] = 0;
                }
            }
        }
        // The bars and edge lines are drawn after the scene so that they cover it.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 18);
        graphics.fillRect(0, bottom, 240, 18);
        graphics.setColor(-7697920);
        graphics.drawLine(0, 18, 240, 18);
        graphics.drawLine(0, bottom + 1, 240, bottom + 1);
        graphics.setColor(-1843335);
        graphics.drawLine(0, 17, 240, 17);
        graphics.drawLine(0, bottom, 240, bottom);
        // Text 73 is drawn in font 3 one line below the top bar. The typed lines start two lines
        // below it and are centred.
        int textY = 18 + lineHeight;
        setFont(3);
        drawText(graphics, ((GameCanvas) canvas).getText(73), 0, textY, 1);
        setFont(1);
        drawTextLines(graphics, 12, textY + (lineHeight << 1), true);
        ((GameCanvas) canvas).drawOverlay(graphics);
        if (currentLine < Math.min(lineCount, lineOffset + linesPerPage) - 1)
        {
            setSoftKeys(((GameCanvas) canvas).getText(8), null, -16777216);
        } else
        {
            setSoftKeys(null, null, -16777216);
        }
    }

    private int finalTextTick()
    {
        if (typing)
        {
            if (FrameTimer.tick)
            {
                charIndex++;
            }
            if (charIndex > lines[currentLine].length())
            {
                charIndex = 0;
                currentLine++;
                if (currentLine >= Math.min(lineCount, lineOffset + linesPerPage))
                {
                    currentLine = Math.min(lineCount, lineOffset + linesPerPage);
                    typing = false;
                }
            }
        } else
        {
            countdown -= FrameTimer.delta;
            if (countdown < 0)
            {
                countdown = 2000;
                lineOffset += linesPerPage;
                finished = currentLine >= lineCount;
                typing = !finished;
            }
        }
        // After a page's last line, pages 3 to 10 follow with texts 64 to 71, and each starts
        // typing at once because resetText() turns typing on. After page 10 the final picture
        // sub-state shows.
        if (finished)
        {
            if (page < 10)
            {
                resetText();
                page++;
                lineCount = wrapText(((GameCanvas) canvas).getText(61 + page).toUpperCase(), lines, 216);
            } else
            {
                lines[0] = null;
                this.setState(5);
            }
        }
        skipTyping();
        return currentScreen;
    }

    private static void drawFinal(Graphics graphics)
    {
        setFont(1);
        // Draws only on a full repaint, so the picture stays as it is until the canvas repaints
        // everything.
        if (!((GameCanvas) canvas).fullRepaint)
        {
            return;
        }
        FrameTimer.drawBackground(graphics, screenOffset, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 18);
        graphics.fillRect(0, 282, 240, 18);
        ((GameCanvas) canvas).fillGradient(graphics, 0, 216, 240, 66, 0, 4456448);
        graphics.setColor(-7697920);
        graphics.drawLine(0, 18, 240, 18);
        graphics.drawLine(0, 283, 240, 283);
        graphics.setColor(-1843335);
        graphics.drawLine(0, 17, 240, 17);
        graphics.drawLine(0, 282, 240, 282);
        ((GameCanvas) canvas).drawPackFrame(graphics, endingFrames, 11265, 1, 120, 18, 0);
        ((GameCanvas) canvas).drawPackFrame(graphics, endingFrames, 11265, 0, 0, 282, 0);
        ((GameCanvas) canvas).drawPackFrame(graphics, endingFrames, 11265, 2, 240, 150, 0);
        setSoftKeys(((GameCanvas) canvas).getText(98), null, -16777216);
    }

    private int finalTick()
    {
        blinkTimer -= FrameTimer.delta;
        if (blinkTimer < 0)
        {
            blinkTimer = 500;
            blink = !blink;
        }
        // On a key in the mask, the game is reset at level 5, the score and high score are stored
        // and saved, and the screen switches to 5.
        if (isKeyPressed(136347920))
        {
            GameData.level = 5;
            GameData.resetGame();
            GameData.started = true;
            GameData.savedScore = GameData.score;
            GameData.updateHighScore();
            GameData.saveData();
            return 5;
        }
        return currentScreen;
    }

    // Draws the finished lines of the current page, then the line being typed up to charIndex
    private static void drawTextLines(Graphics graphics, int x, int y, boolean centered)
    {
        int lineY = y;
        setFont(1);
        // Lines from lineOffset up to, but not including, currentLine are drawn in full, one
        // lineHeight apart.
        for (int index = lineOffset; index < currentLine && index < lineCount; index++)
        {
            drawText(graphics, lines[index], x, lineY, centered ? 1 : 0);
            lineY += lineHeight;
        }
        // The partial line is drawn only while currentLine is inside the page. After a page ends,
        // currentLine equals the page end and nothing partial is drawn.
        if (currentLine < lineCount && currentLine < linesPerPage + lineOffset)
        {
            int lineX = x;
            if (centered)
            {
                // Subtraction binds before the shift, so this is (240 - width) / 2, and a
                // 100-pixel line starts at 70. The line is then drawn with alignment 0, so its
                // growing prefix stays anchored where the full line will end up.
                lineX = 240 - ((GameCanvas) canvas).stringWidth(lines[currentLine]) >> 1;
            }
            drawText(graphics, lines[currentLine].substring(0, Math.min(charIndex, lines[currentLine].length())), lineX, lineY, 0);
        }
    }

    /**
     * Rewinds the window to the first line with typing on. The caller handles countdown and
     * lineCount.
     */
    private static void resetText()
    {
        charIndex = 0;
        lineOffset = 0;
        currentLine = 0;
        typing = true;
        finished = false;
    }

    /**
     * Jumps to the end of the page. The page wait still runs in full because countdown is not
     * touched.
     */
    private static void skipTyping()
    {
        if (isKeyPressed(134217728) || isKeyPressed(KEY_FIRE) || isKeyPressed(32784))
        {
            currentLine = Math.min(lineCount, lineOffset + linesPerPage);
            typing = false;
        }
    }
}
