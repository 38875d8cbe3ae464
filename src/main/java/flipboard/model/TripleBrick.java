package flipboard.model;

/**
 * A row of three bricks: this brick is the first (copied in with setBrick), then secondColumn
 * and thirdColumn, either null when the row is shorter.
 */
public class TripleBrick extends Brick {
    public Brick secondColumn;
    public Brick thirdColumn;

    public TripleBrick() {
        perRow = 3;
    }

    public Brick getSecondColumn() {
        return secondColumn;
    }

    public void setSecondColumn(Brick secondColumn) {
        this.secondColumn = secondColumn;
    }

    public Brick getThirdColumn() {
        return thirdColumn;
    }

    public void setThirdColumn(Brick thirdColumn) {
        this.thirdColumn = thirdColumn;
    }
}
