package haus.nightmare.lib3270j.screen;

/**
 * The cells of a 3270 screen, stored row-major: the cell at row r and column c has the index
 * r * cols + c.
 */
public class ScreenBuffer {

    private final int rows;
    private final int cols;
    private final ExtendedAttribute[] cells;

    public ScreenBuffer(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.cells = new ExtendedAttribute[rows * cols];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new ExtendedAttribute();
        }
    }

    public int getDisplayRows() {
        return rows;
    }

    public int getDisplayCols() {
        return cols;
    }

    /**
     * Returns the cell at the given index, or null outside the buffer.
     */
    public ExtendedAttribute getDisplayCell(int index) {
        return (index >= 0 && index < cells.length) ? cells[index] : null;
    }
}
