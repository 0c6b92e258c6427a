/**
 * Counts a displayed number from a start value toward a target, 55 per next() call and clamped at
 * the target; finish() jumps straight to the target. Example: from 0 to 120 gives 0, 55, 110, 120.
 */
public final class Tally {
    public int from;
    public int to;
    public int step;
    public int value;

    public Tally(GameScreen screen, int from, int to) {
        this.from = from;
        this.to = to;
        this.step = 0;
        this.value = from;
    }

    public final int next() {
        this.value = this.from + this.step;
        this.step += 55;
        if (this.value > this.to) {
            this.value = this.to;
        }
        return this.value;
    }

    public final boolean isComplete() {
        if (this.value < this.to) {
            return false;
        }
        return true;
    }

    public final void finish() {
        this.step = this.to;
        next();
    }
}
