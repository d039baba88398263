package haus.nightmare.lib3270j.screen;

/**
 * One cell of a 3270 screen: the character it shows and whether it holds a field attribute.
 */
public class ExtendedAttribute {

    /**
     * The character shown in the cell.
     */
    public char ucs4 = ' ';

    private boolean fieldAttribute = false;

    public boolean isFieldAttribute() {
        return fieldAttribute;
    }

    public void setFieldAttribute(boolean fieldAttribute) {
        this.fieldAttribute = fieldAttribute;
    }
}
