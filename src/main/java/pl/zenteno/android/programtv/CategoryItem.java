/*
 * Mutable pair of a numeric code and a label; toString puts the code first and adds a trailing
 * space, so code 5 and label News give "5 News ".
 */
package pl.zenteno.android.programtv;

public class CategoryItem {
    private String label;
    private int code;

    @Override
    public String toString() {
        return this.code + " " + this.label + " ";
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
