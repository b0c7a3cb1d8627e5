/*
 * Runs a menu screen as a state machine: enter picks the starting state, setState rebuilds the
 * shared static list (menuActions, actionCount, headerText, headerGap) for the new state, and
 * paint and handleInput each switch on getState() to a per-state painter or handler. Handlers move
 * the cursor in selectionState[0], switch states, or, in state 2, set up GameData for play and
 * return 4 instead of currentScreen. Painters read state that setState and the handlers write, so a
 * list state must pass through setState before it is drawn. The static menuFrames array must hold
 * entries 0, 3 and 5 while the screen is painted; release clears it along with the label arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RankScreen extends GameEngine {

    /**
     * Zero while the state 2 list is browsed; handleStartList or dialog state 18 raise it, and once
     * it is positive the next handleStartList call starts play; paint also draws the backdrop while
     * it is positive.
     */
    private int startPhase = 0;
    /**
     * Copied from GameData.getSavedProgress() on every enter; when nonzero, state 2 offers entry
     * 98 even below minProgress, and confirming any row other than row 0 first goes through dialog
     * state 18.
     */
    private int savedProgress = 0;
    /**
     * Two-step confirmation for state 4: the first mask sets it to 1 and a second press leaves for
     * state 1, while the other mask steps back from 1 to 0 or, at 0, goes to state 3.
     */
    private int toggleState = 0;
    /**
     * Slot 0 is the list cursor, an index into menuActions below actionCount; slot 3 is cleared
     * when the score grid opens; slot 4 is the two-way choice of the option states 5, 8, 9 and
     * 14; enter allocates a fresh array, so every visit starts on row 0.
     */
    private int[] selectionState;

    /**
     * Private and static, so only this class writes it and it survives new screen instances; enter
     * chooses splash state 13 only while it is zero, and handleTimedWait sets it once and never
     * resets it.
     */
    private static long startTime = 0L;

    /**
     * Entries 0 to actionCount-1 are text ids that double as action codes; setState refills from
     * index 0 without clearing, so anything past actionCount is stale.
     */
    private static short[] menuActions = new short[16];
    private static int actionCount;
    /**
     * Text id drawn as a header above the selected row; -1 means no header.
     */
    private static int headerText;
    /**
     * Vertical gap between the header line and the selected label; it is 0 in state 1, so the
     * label takes the header's place.
     */
    private static int headerGap;
    /**
     * Indexed like menuActions in state 2: each stage row stores its positive clearedStages value,
     * which handleStartList turns into GameData.level by subtracting one.
     */
    private static byte[] rowStages = new byte[13];

    /**
     * Marquee range: scrollLimit is the negative offset where forward scrolling stops (available
     * width minus label width), and scrollOffset runs between scrollLimit and 0.
     */
    private static int scrollLimit = 0;
    private static int scrollOffset = 0;
    private static boolean scrollForward;
    /**
     * scrollTimer counts the pause before each sweep; scrollTick keeps the leftover milliseconds
     * between one-pixel steps.
     */
    private static int scrollTimer;
    private static int scrollTick;
    /**
     * Only the cursor handlers recompute this via updateScrollRange; setState leaves it unchanged.
     */
    private boolean scrolling = false;

    public static final byte[] helpTokens = {-1, 114, -1, 115, -1, 116, -1, 117, -1, 118, -1};
    public static final byte[] aboutTokens = {-4, -2, -1, 121, -1, 122, -1};

    /**
     * The wrapped help and about pages for states 16 and 17; handleCursor copies one pair into
     * pageLines and pageLineCount, which paintPage and the scroll update read.
     */
    public static String[] helpLines;
    public static int helpLineCount;
    public static String[] aboutLines;
    public static int aboutLineCount;
    /**
     * Built by setState(3) with two slots per high score, the odd slots holding empty strings so
     * each ranked row is followed by a blank row.
     */
    public static String[] ordinalLabels;
    public static String[] ordinalValues;
    private static int pageLineCount;
    private static String[] pageLines;

    /**
     * Drawn only in splash state 13 and set to null when the timed wait moves on to state 19.
     */
    public static Image splashImage;
    public static Frame[] menuFrames;


    public RankScreen() {
        super(0);
    }


    /**
     * The start state depends on two flags: a pending result shows summary state 0 with its own
     * track, otherwise the splash shows on the first visit and the menu on later ones. Sprites 0
     * to 2 are loaded here because paintList animates 0 and 1 as the arrows and paintSummary
     * animates 2.
     */
    public final void enter() {
        selectionState = new int[5];
        // What paint and release assume: the menu frames, the splash image on the first visit and
        // the wrapped help and about pages that handleCursor hands to states 16 and 17.
        menuFrames = ((GameCanvas) canvas).loadFrames(10243);
        if (startTime == 0L) {
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (java.io.IOException e) {
                splashImage = null;
            }
        }
        helpLines = new String[lines.length];
        helpLineCount = wrapTokens(helpTokens, helpLines);
        aboutLines = new String[lines.length];
        aboutLineCount = wrapTokens(aboutTokens, aboutLines);
        if (GameData.resultPending) {
            setState(0);
            GameEngine.playTrack(52224);
        } else {
            if (startTime == 0L) {
                setState(13);
            } else {
                setState(1);
            }
            GameEngine.playMenuTrack();
        }
        // Cleared after it is read, so re-entering the screen does not show the same summary
        // again.
        GameData.resultPending = false;
        savedProgress = GameData.getSavedProgress();
        ((GameCanvas) canvas).setAnimation(0, 10242, 0);
        ((GameCanvas) canvas).setAnimation(1, 10242, 1);
        ((GameCanvas) canvas).setAnimation(2, 10242, 2);
    }


    public final void leave() {
    }


    /**
     * Each call empties the list, clears the header and the first overlay slot and resets the font
     * before the case for the new state fills things in; states without a case are left with an
     * empty list.
     */
    public final void setState(int state) {
        super.setState(state);
        actionCount = 0;
        headerGap = 0;
        headerText = -1;
        overlaySlots[0] = null;
        setFont(3);
        switch (state) {
            // Menu entries: action 1 opens state 2, and 92 to 97 are dispatched by handleCursor to
            // the grid, the two settings pages, the help and about pages and the quit dialog; the
            // cursor returns to the first entry.
            case 1:
                menuActions[actionCount++] = 1;
                menuActions[actionCount++] = 92;
                menuActions[actionCount++] = 93;
                menuActions[actionCount++] = 94;
                menuActions[actionCount++] = 95;
                menuActions[actionCount++] = 96;
                menuActions[actionCount++] = 97;
                selectionState[0] = 0;
                return;
            // The cursor is not reset here; handleCursor zeroes it right after calling
            // setState(2), while dialog 18 re-enters this state and keeps the current row.
            case 2:
                headerText = 91;
                headerGap = lineHeight << 1;
                stageRowCount = 0;
                // Below the required progress the list holds only 98 (when savedProgress is set)
                // and 99, so handleStartList's row 0 is 98 exactly when actionCount > 1.
                if (GameData.progressLevel < minProgress) {
                    if (savedProgress != 0) {
                        menuActions[actionCount++] = 98;
                    }
                    menuActions[actionCount++] = 99;
                    return;
                }
                // rowStages is cleared because only stage rows write it, and the slots for 98 and
                // 99 must stay zero.
                for (int i = 0; i < rowStages.length; i++) {
                    rowStages[i] = 0;
                }
                menuActions[actionCount++] = 98;
                menuActions[actionCount++] = 99;
                // The first pass skips the last clearedStages entry and counts rows in
                // stageRowCount; e.g. clearedStages {3,0,5,2} gives rows 2 and 3 holding 3 and 5,
                // so stageRowCount is 2.
                for (int i = 0; i < clearedStages.length - 1; i++) {
                    if (clearedStages[i] > 0) {
                        menuActions[actionCount] = 100;
                        rowStages[actionCount] = clearedStages[i];
                        actionCount++;
                        stageRowCount++;
                    }
                }
                // Above progress 12 a second pass appends every positive entry including the last;
                // with the example above it adds rows 4 to 6 holding 3, 5 and 2, for actionCount
                // 7.
                if (GameData.progressLevel > 12) {
                    for (int i = 0; i < clearedStages.length; i++) {
                        if (clearedStages[i] > 0) {
                            menuActions[actionCount] = 100;
                            rowStages[actionCount] = clearedStages[i];
                            actionCount++;
                        }
                    }
                    return;
                }
                break;
            // Even slot i holds rank i/2+1 with a suffix: 1ST, 2ND and 3RD for the first three, TH
            // for every later rank, so 4 gives 4TH; the value column shows the matching highScores
            // entry.
            case 3:
                ordinalLabels = new String[GameData.highScores.length << 1];
                ordinalValues = new String[GameData.highScores.length << 1];
                for (int i = 0; i < ordinalLabels.length; i++) {
                    if ((i & 1) == 0) {
                        int rankIndex = i >> 1;
                        StringBuffer buffer = new StringBuffer().append(rankIndex + 1);
                        if (rankIndex + 1 == 1) {
                            buffer.append("ST");
                        } else if (rankIndex + 1 == 2) {
                            buffer.append("ND");
                        } else if (rankIndex + 1 == 3) {
                            buffer.append("RD");
                        } else {
                            buffer.append("TH");
                        }
                        ordinalLabels[i] = buffer.toString();
                        ordinalValues[i] = Integer.toString(GameData.highScores[rankIndex]);
                    } else {
                        ordinalLabels[i] = "";
                        ordinalValues[i] = "";
                    }
                }
                return;
            // The list area starts under the title sprite and ends one pixel above the soft keys;
            // e.g. a title bottom of 40 and screenOffset 20 give a height of 300-20-1-40 = 239.
            case 11:
                setListArea(menuFrames[0].height + menuFrames[0].offsetY,
                        300 - screenOffset - 1 - (menuFrames[0].height + menuFrames[0].offsetY));
                break;
            // Only non-negative entries of optionTable[2] are listed, so a list position can
            // differ from the table index that handleCursor later stores.
            case 19:
                headerGap = lineHeight << 1;
                headerText = 126;
                for (int i = 0; i < optionTable[2].length; i++) {
                    short value = optionTable[2][i];
                    if (value >= 0) {
                        menuActions[actionCount++] = value;
                    }
                }
                // The cursor starts on the last entry listed.
                selectionState[0] = actionCount - 1;
                return;
            default:
                break;
        }
    }


    /**
     * Drops the static arrays so they do not outlive the screen; paint and the grid handler read
     * menuFrames and ordinalLabels, so they must not run after this.
     */
    public final void release() {
        menuFrames = null;
        pageLines = null;
        aboutLines = null;
        helpLines = null;
        ordinalLabels = null;
        ordinalValues = null;
        unloadResources(2);
    }


    /**
     * The overlay, when active, replaces all state drawing; listY is the first pixel row below the
     * title sprite and is shared by the list and dialog painters.
     */
    public final void paint(Graphics graphics) {
        if (((GameCanvas) canvas).fullRepaint || startPhase > 0) {
            FrameTimer.drawBackground(graphics, screenOffset, 0);
        }
        int listY = menuFrames[0].height + menuFrames[0].offsetY + 2;
        if (overlayActive) {
            paintOverlay(graphics);
            return;
        }
        switch (getState()) {
            case 0:
                paintSummary(graphics);
                return;
            case 1:
            case 2:
            case 19:
            case 30:
            case 36:
            case 37:
                paintList(graphics, listY);
                return;
            case 3:
                paintGrid(graphics);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                paintEmpty(graphics);
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                paintSettings(graphics, listY);
                return;
            case 11:
                setFont(3);
                paintExtraSettings(graphics);
                return;
            case 12:
                setFont(3);
                paintDialog(graphics, listY, settingsPage == 0 ? 1 : 2, 55, 5);
                return;
            case 13:
                if (splashImage != null && ((GameCanvas) canvas).fullRepaint) {
                    // The image is centred horizontally and sits half its own height above centre;
                    // e.g. height 100 gives y = (200>>1) - 50 = 50.
                    int height = splashImage.getHeight();
                    int halfH = height >> 1;
                    int x = 240 - splashImage.getWidth() >> 1;
                    graphics.drawImage(splashImage, x, (300 - height >> 1) - halfH, 0);
                    return;
                }
                break;
            case 14:
                return;
            case 15:
                setFont(3);
                paintDialog(graphics, listY, -1, 59, 7);
                return;
            case 16:
            case 17:
                paintPage(graphics);
                break;
            case 18:
                setFont(3);
                paintDialog(graphics, listY, -1, 124, 5);
                return;
            default:
                break;
        }
    }


    /**
     * List states advance the marquee before the cursor so the label shown and the label measured
     * stay in step; states handled inline return currentScreen, and only handleStartList can return
     * another value (4).
     */
    public final int handleInput() {
        switch (getState()) {
            case 0:
                return handleConfirm();
            case 1:
            case 19:
            case 30:
            case 36:
            case 37:
                if (scrolling) {
                    tickScroll();
                }
                return handleCursor();
            case 2:
                return handleStartList();
            case 3:
                return handleGrid();
            case 4:
                return handleToggle();
            case 5:
                return handleOption();
            case 6:
                return handleBack();
            case 7:
                return handleNavigate();
            case 8:
                return handleLinkOption();
            case 9:
                return handleCycle();
            case 10:
                // Result 1 returns to the menu and 2 opens confirmation dialog 12.
                switch (handleSettings()) {
                    case 1:
                        setState(1);
                        break;
                    case 2:
                        setState(12);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (handleExtraSettings()) {
                    case 1:
                        setState(1);
                        break;
                    case 2:
                        setState(12);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                // Answer 2 goes back to 10 + settingsPage, which is the settings state the dialog
                // was opened from.
                switch (handleDialog(12)) {
                    case 1:
                        setState(1);
                        break;
                    case 2:
                        setState(10 + settingsPage);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                return handleTimedWait();
            case 14:
                return handleSimpleOption();
            case 15:
                // Any nonzero answer from dialog 15 returns to whichever state opened it.
                if (handleDialog(15) != 0) {
                    setState(getPreviousState());
                }
                break;
            case 16:
            case 17:
                // Both pages scroll over pageLineCount rows set when they were opened.
                updateListScroll(pageLineCount);
                if (isKeyPressed(KEY_BACK)) {
                    playEffect(36870);
                    setState(1);
                }
                break;
            // Answer 1 raises startPhase before rebuilding state 2, so the next handleStartList
            // call starts play from the row chosen earlier.
            case 18:
                switch (handleDialog(18)) {
                    case 1:
                        startPhase++;
                        setState(2);
                        break;
                    case 2:
                        setState(getPreviousState());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return currentScreen;
    }


    /**
     * getAnimationBounds fills bounds with x, y, width and height, and the black box is padded 4 pixels
     * on every side. Text is drawn only on a full repaint.
     */
    private static void paintSummary(Graphics graphics) {
        int[] bounds = new int[4];
        ((GameCanvas) canvas).getAnimationBounds(menuFrames, 2, 20, 225, 0, bounds);
        graphics.setColor(-16777216);
        graphics.fillRect(bounds[0] - 4, bounds[1] - 4, bounds[2] + 8, bounds[3] + 8);
        ((GameCanvas) canvas).updateAnimation(2, FrameTimer.delta);
        ((GameCanvas) canvas).drawAnimation(graphics, menuFrames, 2, 20, 225, 0);
        if (!((GameCanvas) canvas).fullRepaint) {
            return;
        }
        setFont(3);
        // With lineHeight 20, baseY = 140, lineTop = 126 and lineBottom = 170; a new record raises
        // baseY by one line to make room for the extra message.
        int baseY = 300 - lineHeight >> 1;
        if (GameData.newRecord) {
            baseY -= lineHeight;
        }
        ((GameCanvas) canvas).drawString(graphics, ((GameCanvas) canvas).getText(79), 16, baseY, 0);
        String countText = String.valueOf(GameData.lastScore);
        int countX = 224 - ((GameCanvas) canvas).stringWidth(countText);
        ((GameCanvas) canvas).drawString(graphics, countText, countX, baseY, 0);
        // Two pairs of bars frame the score line, with the outer bars 4 pixels outside the inner
        // ones.
        int lineTop = baseY - (lineHeight >> 1) - 4;
        int lineBottom = baseY + (lineHeight * 3 >> 1);
        graphics.setColor(15017472);
        graphics.fillRect(0, lineTop, 240, 2);
        graphics.fillRect(0, lineBottom, 240, 2);
        graphics.setColor(16754688);
        graphics.fillRect(0, lineTop - 4, 240, 2);
        graphics.fillRect(0, lineBottom + 4, 240, 2);
        drawText(graphics, ((GameCanvas) canvas).getText(101), 0, lineTop - (lineHeight << 1), 1);
        if (GameData.newRecord) {
            lineBottom += lineHeight;
            drawText(graphics, ((GameCanvas) canvas).getText(108), 0, lineBottom, 1);
        }
        drawText(graphics, ((GameCanvas) canvas).getText(74), 0, lineBottom + lineHeight, 1);
        setSoftKeys(((GameCanvas) canvas).getText(7), null, -16777216);
    }


    private final int handleConfirm() {
        if (isKeyPressed(136347920)) {
            // The summary played its own track in enter, so the menu track is restarted on the way
            // back to the menu.
            playMenuTrack();
            playEffect(36870);
            setState(1);
        }
        return currentScreen;
    }


    /**
     * Called every input tick in state 13: the first call stamps the time, and after more than
     * 1100 ms the screen moves to state 19 and drops the splash image.
     */
    private final int handleTimedWait() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - startTime > 1100L) {
            setState(19);
            splashImage = null;
        }
        return currentScreen;
    }


    // Enables marquee scrolling when the selected label is wider than the space between the arrows.
    private void updateScrollRange() {
        int labelWidth = ((GameCanvas) canvas)
                .stringWidth(((GameCanvas) canvas).getText(menuActions[selectionState[0]]));
        // Arrows take 4 pixels of margin plus their width on both sides; e.g. arrow width 16
        // leaves 200 pixels, and a 260-pixel label gives scrollLimit -60.
        int maxWidth = 240 - (4 + menuFrames[3].width << 1);
        if (labelWidth > maxWidth) {
            scrolling = true;
            scrollOffset = 0;
            scrollForward = true;
            scrollLimit = maxWidth - labelWidth;
            scrollTimer = 0;
            return;
        }
        scrolling = false;
    }


    // Moves the label one pixel every 30 ms after a one-second pause, reversing at either end.
    private static void tickScroll() {
        // Both accumulators use FrameTimer.delta, and at most one pixel moves per call even if
        // more than 30 ms have passed.
        scrollTimer += FrameTimer.delta;
        if (scrollTimer < 1000) {
            return;
        }
        scrollTick += FrameTimer.delta;
        if (scrollTick < 30) {
            return;
        }
        scrollTick -= 30;
        if (scrollForward) {
            scrollOffset--;
            if (scrollOffset == scrollLimit) {
                scrollForward = false;
                scrollTimer = 0;
            }
        }
        if (!scrollForward) {
            scrollOffset++;
            if (scrollOffset == 0) {
                scrollForward = true;
                scrollTimer = 0;
            }
        }
    }


    /**
     * While scrolling, the label is clipped to the area between the arrows, cleared to black and
     * drawn from the left edge shifted by the non-positive scrollOffset; otherwise it uses the
     * same drawText mode 1 call as the header.
     */
    private void drawScrollingLabel(Graphics graphics, String text, int y) {
        if (scrolling) {
            int left = 4 + menuFrames[3].width;
            int width = 240 - (left << 1);
            ((GameCanvas) canvas).setClip(graphics, left, y, width, lineHeight);
            graphics.setColor(-16777216);
            graphics.fillRect(left, y, width, lineHeight);
            drawText(graphics, text, left + scrollOffset, y, 0);
            ((GameCanvas) canvas).resetClip(graphics);
            return;
        }
        drawText(graphics, text, 0, y, 1);
    }


    /**
     * Lays out the list vertically between top and a footer two lines above the screen bottom,
     * with the selected label placed a quarter of the way down that span.
     */
    private final void paintList(Graphics graphics, int top) {
        setFont(3);
        // E.g. top 40 and lineHeight 20 give bottom 256 and startY 40 + (216>>2) = 94.
        int bottom = 300 - (lineHeight << 1) - 4;
        int startY = top + (bottom - top >> 2);
        if (startPhase == 0) {
            paintBackground(graphics);
            int y = startY + headerGap;
            int labelY = y - ((menuFrames[3].height >> 1) - 4);
            ((GameCanvas) canvas).updateAnimation(0, FrameTimer.delta);
            ((GameCanvas) canvas).drawAnimation(graphics, menuFrames, 0, 4, labelY, 0);
            ((GameCanvas) canvas).updateAnimation(1, FrameTimer.delta);
            ((GameCanvas) canvas).drawAnimation(graphics, menuFrames, 1,
                    236 - menuFrames[3].width, labelY, 0);
        }
        // A running marquee keeps the label drawing even on frames that are not a full repaint.
        if (!((GameCanvas) canvas).fullRepaint && startPhase == 0 && !scrolling) {
            return;
        }
        int state = getState();
        int softKeyText = 97;
        // States 2 and 30 show soft key text 5 instead of 97.
        if (state == 2 || state == 30) {
            softKeyText = 5;
        }
        if (startPhase == 0) {
            int rowY = startY;
            if (headerText != -1) {
                drawText(graphics,
                        ((GameCanvas) canvas).getText(headerText),
                        0, rowY, 1);
            }
            int textY = rowY + headerGap;
            switch (state) {
                case 1:
                case 19:
                    drawScrollingLabel(graphics,
                            ((GameCanvas) canvas)
                                    .getText(menuActions[selectionState[0]]),
                            textY);
                    break;
                case 2: {
                    // Stage rows get numbers: the first group counts from 1 as index-1, and the
                    // second group restarts at 1; with stageRowCount 2, index 4 shows 4-(2+2-1) =
                    // 1.
                    StringBuffer buffer = new StringBuffer(((GameCanvas) canvas).getText(menuActions[selectionState[0]]));
                    if (selectionState[0] >= 2) {
                        buffer.append(" ");
                        if (selectionState[0] < 2 + stageRowCount) {
                            buffer.append(selectionState[0] - 1);
                        } else {
                            buffer.append(selectionState[0] - (2 + stageRowCount - 1));
                        }
                    }
                    String label = buffer.toString();
                    int textWidth = ((GameCanvas) canvas).stringWidth(label);
                    drawText(graphics, label,
                            selectionState[0] > stageRowCount + 1 ? menuFrames[5].width : 0,
                            textY, 2);
                    if (selectionState[0] > stageRowCount + 1) {
                        // Centres label and icon as one group; e.g. text width 100 and icon width
                        // 20 give (240-120>>1)+100+10 = 170 for the icon.
                        int iconX = (240 - (textWidth + menuFrames[5].width) >> 1)
                                + textWidth + (menuFrames[5].width >> 1);
                        menuFrames[5].draw(graphics, iconX, textY, 0);
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
            setFont(2);
            drawText(graphics,
                    ((GameCanvas) canvas).getText(9),
                    0, bottom, 1);
        }
        if (startPhase == 0) {
            setSoftKeys(((GameCanvas) canvas).getText(softKeyText), null, -16777216);
            return;
        }
        setSoftKeys(null, null, -16777216);
    }


    /**
     * The cursor wraps in both directions, e.g. with 7 entries one mask moves it from 0 to 6 and
     * the other from 6 back to 0; every move recomputes the marquee. Confirming dispatches on the
     * action code under the cursor.
     */
    private final int handleCursor() {
        if (isKeyPressed(KEY_LEFT)) {
            playEffect(36866);
            if (selectionState[0] > 0) {
                selectionState[0]--;
            } else {
                selectionState[0] = actionCount - 1;
            }
            updateScrollRange();
        } else if (isKeyPressed(KEY_RIGHT)) {
            playEffect(36866);
            if (selectionState[0] < actionCount - 1) {
                selectionState[0]++;
            } else {
                selectionState[0] = 0;
            }
            updateScrollRange();
        } else if (isKeyPressed(KEY_FIRE)) {
            playEffect(36870);
            short action = menuActions[selectionState[0]];
            switch (action) {
                case 1:
                    setState(2);
                    // Reset after setState(2) because setState does not move the cursor for that
                    // state.
                    selectionState[0] = 0;
                    break;
                case 17:
                case 18:
                case 19:
                case 20: {
                    // Stores the table index k, not the list position, into settings[2][2], which
                    // then matches optionTable[2].
                    for (byte k = 0; k < optionTable[2].length; k++) {
                        if (optionTable[2][k] == action) {
                            GameData.settings[2][2] = k;
                            break;
                        }
                    }
                    setState(1);
                    playEffect(36870);
                    break;
                }
                case 92:
                    setState(3);
                    resetListScroll();
                    selectionState[3] = 0;
                    break;
                case 93:
                    // Row 2 of the settings is copied into row 1 before the settings page opens,
                    // using the length of row 0.
                    System.arraycopy(GameData.settings[2], 0, GameData.settings[1], 0, GameData.settings[0].length);
                    setState(10);
                    break;
                case 94:
                    System.arraycopy(GameData.extraSettings[2], 0, GameData.extraSettings[1], 0, GameData.extraSettings[0].length);
                    setState(11);
                    break;
                case 95:
                    setState(16);
                    pageLineCount = helpLineCount;
                    pageLines = helpLines;
                    resetListScroll();
                    break;
                case 96:
                    setState(17);
                    pageLineCount = aboutLineCount;
                    pageLines = aboutLines;
                    resetListScroll();
                    break;
                case 97:
                    dialogCursor = 1;
                    setState(15);
                    break;
                default:
                    break;
            }
        } else if (isKeyPressed(KEY_BACK)) {
            int state = getState();
            // From states 1, 19, 36 and 37 the back mask opens quit dialog 15 with its cursor on
            // 1; other list states return to the previous state.
            if (state != 1 && state != 19 && state != 37 && state != 36) {
                setState(getPreviousState());
            } else {
                playEffect(36870);
                dialogCursor = 1;
                setState(15);
            }
        }
        return currentScreen;
    }


    /**
     * Works in two phases: while startPhase is 0 it moves the cursor and confirms, and once
     * startPhase is positive it sets up GameData on the following call and returns 4.
     */
    private final int handleStartList() {
        if (startPhase == 0) {
            if (isKeyPressed(KEY_LEFT)) {
                playEffect(36866);
                if (selectionState[0] > 0) {
                    selectionState[0]--;
                } else {
                    selectionState[0] = actionCount - 1;
                }
                updateScrollRange();
            } else if (isKeyPressed(KEY_RIGHT)) {
                playEffect(36866);
                if (selectionState[0] < actionCount - 1) {
                    selectionState[0]++;
                } else {
                    selectionState[0] = 0;
                }
                updateScrollRange();
            } else if (isKeyPressed(KEY_FIRE)) {
                playEffect(36870);
                // Row 0 or savedProgress 0 starts at once; any other row with savedProgress set asks
                // dialog 18 first.
                if (savedProgress != 0 && selectionState[0] != 0) {
                    dialogCursor = 1;
                    setState(18);
                } else {
                    startPhase++;
                }
            } else if (isKeyPressed(KEY_BACK)) {
                playEffect(36870);
                setState(1);
            }
        } else if (startPhase > 0) {
            GameData.frameCount = 0;
            startMode = 0;
            int index = selectionState[0];
            // Row 0 is entry 98 exactly when actionCount > 1 (see setState case 2), and it
            // continues the saved game.
            if (index == 0 && actionCount > 1) {
                GameData.continueGame();
                GameData.loadStage(0);
            } else {
                // Rows 0 and 1 start stage 0; a stage row starts rowStages[index]-1, e.g. a row
                // holding 5 starts stage 4.
                if (index <= 1) {
                    GameData.level = 0;
                    GameData.stageParams[0] = GameData.settings[2][4];
                } else {
                    GameData.level = rowStages[index] - 1;
                    GameData.stageParams[0] = GameData.settings[2][4];
                }
                GameData.newRecord = false;
                GameData.retryCount = 0;
                GameData.mode = 0;
                GameData.eventIndex = 0;
                GameData.resetGame();
                GameData.loadStage(0);
                // mode is set after resetGame and loadStage, and rows past minProgress + 2
                // turn it on.
                if (selectionState[0] <= minProgress + 2) {
                    GameData.mode = 0;
                } else {
                    GameData.mode = 1;
                }
                StageConfig.position = 0;
                // Stages 0 to 4 use theme 0; later stages use theme 6.
                if (GameData.level < 5) {
                    StageConfig.theme = 0;
                } else {
                    StageConfig.theme = 6;
                }
                GameData.setPlayMode(1);
                GameData.beginPlay();
            }
            return 4;
        }
        return currentScreen;
    }


    /**
     * Rank and score columns sit at x 32 and 208 between the title and the soft keys, with one
     * icon height of margin kept above and below for the scroll arrows.
     */
    private final void paintGrid(Graphics graphics) {
        paintBackground(graphics);
        if (!((GameCanvas) canvas).fullRepaint) {
            return;
        }
        paintTitle(graphics, 3, 0);
        setFont(3);
        int gridY = menuFrames[0].height + menuFrames[0].offsetY
                + icons[56].height;
        int gridHeight = 300
                - screenOffset
                - gridY
                - icons[56].height;
        drawTextList(graphics, 32, gridY, gridHeight, ordinalLabels,
                ordinalLabels.length, 2, false, 0, 0, true);
        drawTextList(graphics, 208, gridY, gridHeight, ordinalValues,
                ordinalValues.length, 4, false, 0, 0, true);
        // Arrows appear only when the rows do not fit: the up arrow when the list has scrolled,
        // the down arrow until the end is reached.
        if (gridHeight / lineHeight < ordinalValues.length - 1) {
            if (listScrollTop > 0) {
                icons[56].draw(graphics, 120, gridY - 2, 0);
            }
            if (!listAtEnd) {
                icons[55].draw(graphics, 120, gridY + gridHeight + 2, 0);
            }
        }
        setSoftKeys(((GameCanvas) canvas).getText(7), null, -16777216);
    }


    /**
     * Either mask returns to the menu after the list scroll is updated.
     */
    private final int handleGrid() {
        updateListScroll(ordinalLabels.length);
        if (isKeyPressed(KEY_FIRE) || isKeyPressed(KEY_BACK)) {
            playEffect(36870);
            setState(1);
        }
        return currentScreen;
    }


    /**
     * The title index is 4 for state 16 and 5 for state 17.
     */
    private void paintPage(Graphics graphics) {
        paintBackground(graphics);
        if (!((GameCanvas) canvas).fullRepaint) {
            return;
        }
        paintTitle(graphics, 4 + getState() - 16, 0);
        setFont(1);
        int y = menuFrames[0].height + menuFrames[0].offsetY + 2;
        drawTextList(graphics, 10, y, 300 - screenOffset - y, pageLines,
                pageLineCount, 8, true, -2, 5, false);
        setSoftKeys(((GameCanvas) canvas).getText(7), null, -16777216);
    }


    /**
     * Same key mask pair as the other two-choice states; the outcome depends on toggleState, see
     * its field.
     */
    private final int handleToggle() {
        if (isKeyPressed(538968320)) {
            playEffect(36870);
            if (toggleState == 0) {
                toggleState = 1;
            } else {
                setState(1);
            }
        } else if (isKeyPressed(134217744)) {
            playEffect(36870);
            if (toggleState == 0) {
                setState(3);
            } else {
                toggleState = 0;
            }
        }
        return currentScreen;
    }


    /**
     * One mask flips the binary choice; confirming with choice 0 goes to state 7 and with choice 1
     * to state 3, and the back mask returns to state 3.
     */
    private final int handleOption() {
        if (isKeyPressed(17039426)) {
            playEffect(36866);
            selectionState[4] ^= 1;
        } else if (isKeyPressed(KEY_FIRE)) {
            playEffect(36870);
            if (selectionState[4] == 0) {
                setState(7);
            } else {
                setState(3);
            }
        } else if (isKeyPressed(134217744)) {
            playEffect(36870);
            setState(3);
        }
        return currentScreen;
    }


    /**
     * Only the background is drawn in state 6.
     */
    private static void paintEmpty(Graphics graphics) {
        paintBackground(graphics);
        if (!((GameCanvas) canvas).fullRepaint) {
            return;
        }
    }


    /**
     * Any key in the mask returns to state 3.
     */
    private final int handleBack() {
        if (isKeyPressed(136315152)) {
            playEffect(36870);
            setState(3);
        }
        return currentScreen;
    }


    /**
     * Runs on the first input tick without waiting for keys: every branch calls finishRequest,
     * then the response code chooses the next state, 2 for state 4, 110 for state 8, 120 for state
     * 14, and any other code for state 9.
     */
    private final int handleNavigate() {
        switch (GameData.getResponseCode()) {
            case 2:
                finishRequest();
                setState(4);
                toggleState = 0;
                break;
            case 110:
                finishRequest();
                setState(8);
                selectionState[4] = 0;
                break;
            case 120:
                finishRequest();
                setState(14);
                selectionState[4] = 0;
                break;
            default:
                finishRequest();
                setState(9);
                selectionState[4] = 0;
                break;
        }
        return currentScreen;
    }


    /**
     * Choosing the second option or pressing the back mask returns to state 3.
     */
    private final int handleLinkOption() {
        if (isKeyPressed(17039426)) {
            playEffect(36866);
            selectionState[4] ^= 1;
        } else if (isKeyPressed(KEY_FIRE)) {
            playEffect(36870);
            if (selectionState[4] == 0) {
                String partyUrl = GameData.getServerUrl() + "/idev/party/?uid=NULLGWDOCOMO";
            } else {
                setState(3);
            }
        } else if (isKeyPressed(134217744)) {
            playEffect(36870);
            setState(3);
        }
        return currentScreen;
    }


    /**
     * Confirming with choice 0 stays in this state; only choice 1 or the back mask leave, both for
     * state 3.
     */
    private final int handleSimpleOption() {
        if (isKeyPressed(17039426)) {
            playEffect(36866);
            selectionState[4] ^= 1;
        } else if (isKeyPressed(KEY_FIRE)) {
            playEffect(36870);
            if (selectionState[4] != 0) {
                setState(3);
            }
        } else if (isKeyPressed(134217744)) {
            playEffect(36870);
            setState(3);
        }
        return currentScreen;
    }


    /**
     * Same key handling and transitions as handleOption, used for state 9.
     */
    private final int handleCycle() {
        if (isKeyPressed(17039426)) {
            playEffect(36866);
            selectionState[4] ^= 1;
        } else if (isKeyPressed(KEY_FIRE)) {
            playEffect(36870);
            if (selectionState[4] == 0) {
                setState(7);
            } else {
                setState(3);
            }
        } else if (isKeyPressed(134217744)) {
            playEffect(36870);
            setState(3);
        }
        return currentScreen;
    }
}
