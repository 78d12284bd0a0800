package app.home2;

/**
 * A label text paired with a TextColor. The length argument is never stored.
 */
public class ColoredLabel {
    public enum TextColor {
        NORMAL_COLOR(0),
        WHITE_COLOR(1),
        GOLD_COLOR(2),
        BIG_WHITE_COLOR(3);

        /**
         * The int argument is not kept, so only the constant itself carries meaning.
         */
        TextColor(int value) {}
    }

    public String text;
    public TextColor color;

    /**
     * Constructeur par défaut d'un label
     *
     * @param text   texte du label
     * @param length taille non utilise pour le moment
     */
    public ColoredLabel(String text, Integer length) {
        // Labels built without a color use NORMAL_COLOR.
        this(text, length, TextColor.NORMAL_COLOR);
    }

    /**
     * Constructeur d'un label
     *
     * @param text   texte du label
     * @param length taille non utilise pour le moment
     * @param color  TextColor
     */
    public ColoredLabel(String text, Integer length, TextColor color) {
        this.text = text;
        this.color = color;
    }

    public TextColor getColor() {
        return color;
    }
}
