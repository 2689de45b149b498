/*
 * A lithology as read from a file, with an optional link to a database lithology that callers set
 * after matching. The file's code and description go to Lithology and are read back through
 * getLithID and getDescr.
 */
package model2;

/**
 * A lithology read from a file into the workspace, with the code and description the file gives.
 * It is matched to a database lithology through its link; intervals whose lithology has no link
 * are not taken into the well.
 */
public class WsLithology extends Lithology {

    private Lithology link = null;

    /**
     * @param description the description (mnemonic) read from the file
     * @param code the code read from the file, 0 or below when the file gives none
     */
    public WsLithology(String description, int code) {
        super(code, description);
    }

    public int getCode() {
        // The file's code is read back as the lithology ID.
        return getLithID();
    }

    public String getDescription() {
        return getDescr();
    }

    /** The database lithology this one is matched to, or null. */
    public Lithology getLink() {
        return link;
    }

    public void setLink(Lithology link) {
        this.link = link;
    }
}
