package pl.zenteno.android.programtv;

/**
 * Wpis stosu powrotow: widok, numer strony i id tresci. serialize() and the String constructor
 * carry it through the saved instance state.
 */
public class BackStackEntry {

    private final int viewId;
    private final int pageNumber;
    private final int contentId;

    public BackStackEntry(int viewId, int pageNumber, int contentId) {
        this.viewId = viewId;
        this.pageNumber = pageNumber;
        this.contentId = contentId;
    }

    public BackStackEntry(String serialized) {
        String[] parts = serialized.split(";");
        this.viewId = Integer.parseInt(parts[0]);
        this.pageNumber = Integer.parseInt(parts[1]);
        this.contentId = Integer.parseInt(parts[2]);
    }

    public String serialize() {
        return viewId + ";" + pageNumber + ";" + contentId;
    }

    public int getViewId() {
        return viewId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getContentId() {
        return contentId;
    }

    @Override
    public String toString() {
        return "BackStackEntry[view=" + viewId + ", page=" + pageNumber + ", content=" + contentId + "]";
    }
}
