/*
 * Tracks the player's piece: its origin, one of four fixed spots chosen by the static layoutMode,
 * the type in play (lastChoice), the queued next type (pendingPick), and a ring of three trail
 * sprites. reset() places the piece, rebuilds a bit mask of the node types still present in
 * GameState's chain, and draws new types only from that mask. update() runs each frame: in phase 0
 * it drops a trail sprite every 100 ms while GameState.moveState is non-zero, and in phase 1 it
 * waits for the burst animation to finish and then resets. paint() draws the piece or a special
 * marker, and draws the trail only for negative types.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

// Current piece: its position, current and next type, and a short trail of sprites.
public final class Scene {
    /**
     * Phase 0 is normal play; phase 1 shows startSprite until it finishes.
     */
    private static final int PHASE_MODEL = 0;

    public int phase;
    public int lastChoice;
    public int pendingPick;
    public int allowedMask;
    public int timeLeft;

    public int originX, originY;
    public int prevX, prevY;

    public static int layoutMode = 0;

    public Sprite titleSprite;
    public Sprite startSprite;
    public Sprite[] sprites = new Sprite[3];
    /**
     * Ring index into the three trail slots; coordinates of -1 mark slots that are not in use.
     */
    public int cursor;
    public int[] spriteX = new int[3];
    public int[] spriteY = new int[3];
    public long lastSpawnTime;

    public Scene() {
        titleSprite = new Sprite(MainCanvas.pieceAnimation, System.currentTimeMillis());
        startSprite = new Sprite(MainCanvas.burstAnimation, System.currentTimeMillis());
        for (int i = 0; i < 3; i++) {
            sprites[i] = new Sprite(MainCanvas.trailSprite);
            spriteX[i] = -1;
            spriteY[i] = -1;
        }
        cursor = 0;
        lastSpawnTime = -1L;
        // originX and originY are still 0 here, so the first trail slot is placed at the corner.
        spawnSprite();
    }

    public final void reset() {
        phase = PHASE_MODEL;
        timeLeft = 1000;
        titleSprite.reset();
        startSprite.reset();
        cursor = 0;
        lastSpawnTime = -1L;
        for (int i = 0; i < 3; i++) {
            sprites[i].reset();
            spriteX[i] = -1;
            spriteY[i] = -1;
        }

        // Origins: (182, 34) for modes 0 and 4, (34, 320) for 1, (325, 320) for 2, (182, 605) for
        // 3; any other mode keeps the previous origin.
        if (layoutMode == 0 || layoutMode == 4) {
            originY = 34;
            originX = 182;
        } else if (layoutMode == 1) {
            originY = 320;
            originX = 34;
        } else if (layoutMode == 2) {
            originY = 320;
            originX = 325;
        } else if (layoutMode == 3) {
            originY = 605;
            originX = 182;
        }

        prevX = originX;
        prevY = originY;
        // The mask must be rebuilt before choosing, since isAllowed reads it; the queued pick is
        // used only if its type is still in the chain.
        computeAllowed();
        lastChoice = isAllowed(pendingPick) ? pendingPick : randomChoice();
        pendingPick = randomChoice();
        spawnSprite();
    }

    // Collects the node types present in the chain as a bit mask.
    private void computeAllowed() {
        allowedMask = 0;
        // Stops early at 63, where bits 0 to 5 are all set; types 2 and 4 alone give 20.
        for (ChainNode node = GameState.firstNode; node != null && allowedMask != 63; node = node.next) {
            allowedMask |= 1 << node.type;
        }
    }

    public final int randomChoice() {
        // Pool size is 4 up to level 2, 5 up to level 5, then 6. After 10 rejected draws the last
        // draw is returned even if it is not allowed.
        int choice = 6;
        if (GameState.level <= 2) {
            choice = 4;
        } else if (GameState.level <= 5) {
            choice = 5;
        }
        int result = 0;
        int attempts = 0;
        do {
            result = Math.abs(MainCanvas.random.nextInt() % choice);
            attempts++;
        } while (!isAllowed(result) && attempts < 10);
        return result;
    }

    private boolean isAllowed(int choice) {
        // The special values -3 to -1 always pass; any other value needs its bit in allowedMask.
        return (choice == -3 || choice == -2 || choice == -1 || ((1 << choice) & allowedMask) != 0);
    }

    public final void update() {
        switch (phase) {
            case 0:
                maybeSpawn();
                break;
            case 1:
                if (startSprite.isFinished()) {
                    reset();
                    phase = 0;
                }
                break;
        }
        // The trail in paint is drawn at this copied position.
        prevX = originX;
        prevY = originY;
    }

    public final void paint(Graphics g) {
        if (lastChoice < 0 && phase == 0) {
            ChainNode.drawSpecial(g, originX, originY, lastChoice);
        } else {
            switch (phase) {
                case 0: {
                    boolean near = false;
                    // Every entry is checked; any single overlap is enough.
                    for (int i = 0; i < GameState.entries.size(); i++) {
                        ListEntry entry = (ListEntry) GameState.entries.elementAt(i);
                        if (GameState.overlaps(titleSprite, originX, originY, ChainNode.size,
                                entry.x, entry.y, entry.size, entry.shape)) {
                            near = true;
                        }
                    }
                    // Variant 6 marks a piece that overlaps an entry.
                    titleSprite.animation.setVariant(near ? 6 : lastChoice);
                    titleSprite.draw(g, 0, System.currentTimeMillis(), originX, originY, 0, true);
                    break;
                }
                case 1:
                    startSprite.drawSimple(g, 0, System.currentTimeMillis(), originX, originY, false);
                    break;
            }
        }

        // Only negative types show the trail: each placed slot whose animation is unfinished, plus
        // the trail at the previous position.
        if (lastChoice < 0) {
            for (int i = 0; i < 3; i++) {
                if (spriteX[i] != -1 && spriteY[i] != -1 && !sprites[i].isFinished()) {
                    sprites[i].draw(g, 4, MainCanvas.frameTime, spriteX[i], spriteY[i], 0, false);
                }
            }
            MainCanvas.trailSprite.draw(g, 4, MainCanvas.frameTime, prevX, prevY, 0, true);
        }
    }

    private void maybeSpawn() {
        // Adds a trail sprite once more than 100 ms have passed, and only while
        // GameState.moveState is non-zero.
        if (MainCanvas.frameTime - lastSpawnTime > 100L && GameState.moveState != 0) {
            spawnSprite();
        }
    }

    private void spawnSprite() {
        // Cycles 1, 2, 0, so each spawn reuses the oldest slot.
        cursor++;
        if (cursor == 3) {
            cursor = 0;
        }
        sprites[cursor].reset();
        spriteX[cursor] = originX;
        spriteY[cursor] = originY;
        lastSpawnTime = MainCanvas.frameTime;
    }
}
