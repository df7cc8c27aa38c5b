/*
 * Manages one animated symbol shown at a fixed screen anchor chosen by the shared static variant.
 * reset picks the symbol from those present in GameLogic's Drawing list, carries over the
 * previously pre-picked one when it is still present, and pre-picks the next. paint shows the
 * intro animation while state is 0, switching to frame 6 when the symbol overlaps any special
 * item. update waits in state 1 for the outro to finish and then resets.
 */
package app.game.pipe;

import javax.microedition.lcdui.Graphics;

public final class Popup {
    /**
     * Selects the anchor used by reset: 0 or 4 top centre, 1 left, 2 right and 3 bottom.
     */
    public static int variant = 0;
    /**
     * One bit per Drawing index found in the list; isAllowed tests a symbol against it.
     */
    public int availableMask;
    public int choice;
    /**
     * Symbol picked one reset ahead; the next reset uses it if it is still allowed.
     */
    public int lastChoice;

    public int state;
    public int duration;

    public int y;
    public int x;

    public Sprite introAnim = new Sprite(Engine.introFrames, System.currentTimeMillis());
    public Sprite outroAnim = new Sprite(Engine.outroFrames, System.currentTimeMillis());

    public final void reset() {
        state = 0;
        duration = 1000;
        introAnim.reset();
        outroAnim.reset();
        switch (Popup.variant) {
            case 0:
            case 4: {
                x = (64);
                y = (11);
                break;
            }
            case 1: {
                x = (11);
                y = (74);
                break;
            }
            case 2: {
                x = (116);
                y = (74);
                break;
            } case 3: {
                x = (64);
                y = (137);
                break;
            }

        }

        // The mask must be rebuilt before either pick, since both consult isAllowed.
        this.buildMask();
        this.choice = isAllowed(lastChoice) ? lastChoice : pickRandom();
        this.lastChoice = pickRandom();
    }

    /**
     * Walks the linked list from GameLogic.headSprite and stops early once all six low bits are
     * set.
     */
    private void buildMask() {
        this.availableMask = 0;
        for (Drawing h = GameLogic.headSprite; h != null && availableMask
                != 0x0000003f; h = h.next) {
            this.availableMask |= (1 << h.index);
        }
    }

    /**
     * The range grows with the level: levels up to 2 pick from 0 to 3, levels up to 5 from 0 to 4,
     * and higher levels from 0 to 5. After 10 failed tries the last draw is returned even if it is
     * not allowed.
     */
    public final int pickRandom() {
        int j = 0;
        int t = 6;
        if (GameLogic.currentLevel <= 2) {
            t = 6 - 2;
        } else if (GameLogic.currentLevel <= 5) {
            t = 6 - 1;
        }
        int tries = 0;
        do {
            j = Math.abs(Engine.random.nextInt() % t);
            tries++;
        } while (!isAllowed(j)
                    && tries < 10);
        return j;
    }

    /**
     * -3, -2 and -1 always pass; other values need their bit in availableMask.
     */
    private boolean isAllowed(int symptom) {
        return symptom == -3
                || symptom == -2
                || symptom == -1
                || ((1 << symptom) & availableMask) != 0;
    }

    public final void update() {
        switch (state) {
            case 0: {
                break;
            }
            case 1: {
                if (outroAnim.isDone()) {
                    reset();
                    state = 0;
                }
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        // Negative choices are drawn statically by Drawing.drawAt, without the intro animation.
        if (choice < 0 && state == 0) {
            Drawing.drawAt(g, x, y, choice);
            return;
        }
        switch (state) {
            case 0: {
                boolean isChained = false;
                for (int i = 0; i < GameLogic.specialItems.size(); i++) {
                    Entry entry = (Entry) GameLogic.specialItems.elementAt(i);
                    if (GameLogic.spritesOverlap(introAnim, x, y, Drawing.width
                            , entry.x, entry.y, entry.width, entry.height)) {
                        isChained = true;
                    }
                }
                // State 6 is shown when the symbol overlaps any special item; otherwise the state
                // is the chosen symbol.
                introAnim.engine.setState(isChained ? 6 : choice);
                introAnim.draw(g, 0, System.currentTimeMillis()
                        , x, y, 0, true);
                break;
            }
            case 1: {
                outroAnim.draw(g, 0, System.currentTimeMillis(), x, y, false);
                break;
            }
        }
    }
}
