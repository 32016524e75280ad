package synetia.ast.rpg.tokenizer;

/**
 * One source line with its 1-based number and its type.
 */
public class Line {

    private final int number;
    private final String data;
    private final LineType type;

    /**
     * The number is the source index + 1. The type is fixed when the line is read.
     */
    public Line(int number, String data, LineType type) {
        this.number = number;
        this.data = data;
        this.type = type;
    }

    public int getNumber() {
        return number;
    }

    /**
     * The whole line as written, without the line delimiter.
     */
    public String getData() {
        return data;
    }

    public LineType getType() {
        return type;
    }

    @Override
    public String toString() {
        // For example "26:" followed by the line text as written.
        return number + ": " + data;
    }
}
