/*
 * Spinner keeps one marker that starts at a fixed point and shows a kind chosen from the kinds
 * present in GameState's node list, with a ring of three trail slots holding its recent positions.
 * reset() places the marker by modeIndex, rebuilds availableMask, keeps the queued candidate if
 * that kind is still present, and queues a new one. update() records a trail slot during phase 0
 * and, in phase 1, waits for the outro to finish before resetting. paint() draws the intro or
 * outro sprite, and also the trail when selection is negative.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

public final class Spinner {

    public Sprite introSprite;
    public Sprite outroSprite;
    public Sprite[] slotSprites = new Sprite[3];
    public int slot;
    /**
     * A slot whose coordinates are -1 has never been filled, and paint skips it.
     */
    public int[] slotX = new int[3];
    public int[] slotY = new int[3];
    public long slotTime;
    public int selection;
    public int candidate;
    public int phase;
    public int delay;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public int availableMask;

    public static int modeIndex = 0;            

    public Spinner() {
        introSprite = new Sprite(Game.spinnerAnim, System.currentTimeMillis());
        outroSprite = new Sprite(Game.outroAnim, System.currentTimeMillis());

        for (int i = 0; i < slotSprites.length; i++) {
            slotSprites[i] = new Sprite(Game.trailAnim);
            slotX[i] = -1;
            slotY[i] = -1;
        }

        // slot starts at 0 and pushSlot increments it first, so the first recorded position goes
        // into slot 1.
        slot = 0;
        slotTime = -1;
        pushSlot();
    }

    public final void reset() {
        phase = 0;
        delay = 1000;
        introSprite.reset();
        outroSprite.reset();
        slot = 0;
        slotTime = -1;
        for (int i = 0; i < slotSprites.length; i++) {
            slotSprites[i].reset();
            slotX[i] = -1;
            slotY[i] = -1;
        }

        // modeIndex 0 and 4 both start at (104, 20); 1 starts at (20, 104), 2 at (187, 104) and 3
        // at (104, 187). Any other value leaves posX and posY as they were.
        if (modeIndex != 0 && modeIndex != 4) {
            if (modeIndex == 1) {
                posY = 104;
                posX = 20;
            } else if (modeIndex == 2) {
                posY = 104;
                posX = 187;
            } else if (modeIndex == 3) {
                posY = 187;
                posX = 104;
            }
        } else {
            posY = 20;
            posX = 104;
        }

        prevX = posX;
        prevY = posY;

        computeMask();

        // The candidate was drawn during the previous reset, so it is used only if its kind still
        // appears in the node list.
        if (isAllowed(candidate)) {
            selection = candidate;
        } else {
            selection = randomChoice();
        }

        candidate = randomChoice();
        pushSlot();
    }

    private void computeMask() {
        availableMask = 0;

        Node iter = GameState.firstNode;
        // 63 has bits 0 to 5 set, so the walk stops as soon as no further kind could add a bit.
        while (iter != null && availableMask != 63) {
            availableMask |= (1 << iter.kind);
            iter = iter.next;
        }
    }

    public final int randomChoice() {
        int maxVal = 6;

        // Level 1 or 2 gives maxVal 4, so choices 0 to 3; levels 3 to 5 give 0 to 4; higher levels
        // give 0 to 5.
        if (GameState.level <= 2) {
            maxVal -= 2;
        } else if (GameState.level <= 5) {
            maxVal -= 1;
        }

        int result;
        int attempts = 0;

        do {
            // The remainder can be negative, for example -3 when maxVal is 4, and Math.abs turns
            // it into 3.
            result = Math.abs(Game.random.nextInt() % maxVal);
            attempts++;
        } while (!isAllowed(result) && attempts < 10);

        return result;
    }

    private boolean isAllowed(int choice) {
        // The negative choices bypass the mask because a shift by a negative count would test an
        // unrelated bit.
        if (choice == -3
                || choice == -2
                || choice == -1) {
            return true;
        }

        int mask = 1 << choice;
        return (mask & availableMask) != 0;
    }

    public final void update() {
        switch (phase) {
            case 0 -> advanceSlotIfDue();
            case 1 -> {
                if (outroSprite.isFinished()) {
                    reset();
                    phase = 0;
                }
            }
        }

        prevX = posX;
        prevY = posY;
    }

    public final void paint(Graphics graphics) {
        if (selection < 0 && phase == 0) {
            Node.drawIcon(graphics, posX, posY, selection);
        } else {
            switch (phase) {
                case 0: {
                    boolean shake = false;

                    int entryCount = GameState.entries.size();
                    for (int i = 0; i < entryCount; i++) {
                        Entry entry = (Entry) GameState.entries.elementAt(i);

                        if (GameState.overlaps(
                                introSprite,
                                posX,
                                posY,
                                Node.hitbox,
                                entry.x,
                                entry.y,
                                entry.kind,
                                entry.bounds)) {
                            shake = true;
                        }
                    }

                    if (shake) {
                        // Sequence 6 is shown whenever the marker overlaps any entry; otherwise
                        // the sequence follows the selection.
                        introSprite.anim.setSequence(6);
                    } else {
                        introSprite.anim.setSequence(selection);
                    }

                    introSprite.draw(graphics, 0, System.currentTimeMillis(), posX, posY, 0, true);
                    break;
                }
                case 1: {
                    outroSprite.drawAt(graphics, 0, System.currentTimeMillis(), posX, posY, false);
                    break;
                }
            }
        }

        if (selection < 0) {
            for (int i = 0; i < 3; i++) {
                if (slotX[i] != -1 && slotY[i] != -1 && !slotSprites[i].isFinished()) {
                    slotSprites[i].draw(graphics, 4, Game.currentTime, slotX[i], slotY[i], 0, false);
                }
            }

            Game.trailAnim.draw(graphics, 4, Game.currentTime, prevX, prevY, 0, true);
        }
    }

    private void advanceSlotIfDue() {
        // A new trail point is recorded at most once per 100 ms, and only while GameState.movement
        // is nonzero.
        if (Game.currentTime - slotTime > 100 && GameState.movement != 0) {
            pushSlot();
        }
    }

    private void pushSlot() {
        slot++;

        if (slot == 3) {
            slot = 0;
        }

        slotSprites[slot].reset();
        slotX[slot] = posX;
        slotY[slot] = posY;
        slotTime = Game.currentTime;
    }
}
