package flipboard.model;

/**
 * A row of two bricks: this brick is the first (copied in with setBrick) and childBrick the
 * second, or null when the row has only one.
 */
public class DualBrick extends Brick {
    public Brick childBrick;

    public DualBrick() {
        perRow = 2;
    }

    public Brick getChildBrick() {
        return childBrick;
    }

    public void setChildBrick(Brick childBrick) {
        this.childBrick = childBrick;
    }
}
