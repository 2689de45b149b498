/*
 * Holds an ordered list of SBImage objects that either lives only in memory (ID 0) or mirrors the
 * IMAGE_SET and IMAGE_SETMBR rows of a stored set. A null list means "not yet loaded", and
 * getSize, getImage, delete and writeXML call load before first use. A set built empty or from the
 * image folder gets its ID only when store writes the set row and one member row per image. delete
 * removes the images, the member rows and the taxon links. The static deleteWithTypeCheck first
 * checks TXIMAGE and TAXONOCC and keeps a set that is still referenced.
 */
package model2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.SBException;

/**
 * An ordered set of images of a taxon or of a taxon occurrence. A stored set
 * has a row in IMAGE_SET and its images in IMAGE_SETMBR (in order of seq);
 * taxa refer to sets through TXIMAGE and occurrences through
 * TAXONOCC.image_set_id. A set with ID 0 is not stored: a workspace set, or
 * the unreferenced image files of a taxon in the image folder.
 */
public class ImageSet {

    private final SBdb sbdb;
    /**
     * 0 marks a set that is not stored; every method treats a value above 0 as a stored set, and
     * store sets it only at the very end.
     */
    private int imageSetID;
    /**
     * The images, null until loaded
     */
    private List<SBImage> images = null;

    /**
     * New empty set, not stored
     */
    public ImageSet(SBdb sbdb) {
        this.sbdb = sbdb;
        // An empty list rather than null marks the set as complete, so load never runs for it.
        this.images = new ArrayList<>();
    }

    /**
     * Stored set; its images are loaded on first use. ID 0 gives an empty
     * set.
     */
    public ImageSet(SBdb sbdb, int imageSetID) {
        this.sbdb = sbdb;
        // The list is left null so that the first access loads it; with ID 0, load just gives an
        // empty list.
        this.imageSetID = imageSetID;
    }

    /**
     * The image files in the image folder whose names start with the given
     * name followed by '_' (ignoring case), in order of file name
     */
    public ImageSet(SBdb sbdb, String name) throws SQLException {
        this.sbdb = sbdb;
        this.images = new ArrayList<>();
        String folder = sbdb.getImageFolder();
        if (folder == null || folder.isEmpty()) {
            // With no image folder configured the set is empty, not an error.
            return;
        }
        File[] files = new File(folder).listFiles();
        // listFiles gives null when the path is not a readable directory.
        if (files == null) {
            return;
        }
        // The files all share one folder, so sorting File objects orders them by name, lexically:
        // "abc_10.png" comes before "abc_2.png".
        Arrays.sort(files);
        // The underscore stops name "abc" from matching "abcd_1.png", and lower-casing both sides
        // lets "ABC_1.PNG" match.
        String prefix = (name + "_").toLowerCase();
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().startsWith(prefix)) {
                images.add(new SBImage(sbdb, file));
            }
        }
    }

    public int getID() {
        return imageSetID;
    }

    /**
     * Replaces the list as a whole; a set with ID 0 or a workspace that is not connected gets an
     * empty list, which still counts as loaded.
     */
    private void load() throws SQLException {
        List<SBImage> list = new ArrayList<>();
        if (imageSetID > 0 && sbdb.isConnected()) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT image_id FROM "
                    + sbdb.DBTableName("IMAGE_SETMBR") + " WHERE image_set_id=? ORDER BY seq"));
            try {
                pStmt.setInt(1, imageSetID);
                ResultSet rs = pStmt.executeQuery();
                // The IDs are collected first, so the result set has been read to the end before
                // any sbdb.getImage call is made.
                List<Integer> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getInt("image_id"));
                }
                for (int id : ids) {
                    list.add(sbdb.getImage(id));
                }
            } finally {
                pStmt.close();
            }
        }
        // The list is assigned only after the query succeeds; if it throws, images keeps its old
        // value and a null list is loaded again on the next access.
        images = list;
    }

    /**
     * @return number of images
     */
    public int getSize() throws SQLException {
        return (getSize(false));
    }

    /**
     * @param refresh reload the images of a stored set
     * @return number of images
     */
    public int getSize(boolean refresh) throws SQLException {
        // refresh is ignored for an unstored set, because load would replace its in-memory images
        // with an empty list.
        if (images == null || (refresh && imageSetID > 0)) {
            load();
        }
        return (images.size());
    }

    public SBImage getImage(int index) throws SQLException {
        if (images == null) {
            load();
        }
        // An index outside 0..size-1 throws IndexOutOfBoundsException from the list.
        return (images.get(index));
    }

    /**
     * Frees the memory held by the images of the set (stored images are read
     * again when needed)
     */
    public void clearImages() {
        if (images != null) {
            // Only images already loaded are cleared; the list itself stays, so the size of the
            // set does not change.
            for (SBImage image : images) {
                image.clearData();
            }
        }
    }

    /**
     * Adds an image at the given position of the set (not stored)
     */
    public void insert(int index, SBImage image) {
        // insert never touches the database; an unstored set writes its list only when store runs.
        if (images == null) {
            images = new ArrayList<>();
        }
        images.add(index, image);
    }

    /**
     * Stores a set that is not yet stored, with its images
     *
     * @throws java.io.FileNotFoundException if the file of an image is
     * missing
     */
    public void store() throws SQLException, IOException {
        // A set that is already stored is left as it is; images inserted later are not written by
        // this method.
        if (imageSetID > 0) {
            return;
        }
        if (images == null) {
            images = new ArrayList<>();
        }
        int id = sbdb.nextControl("IMAGE_SET", "image_set_id");
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                + sbdb.DBTableName("IMAGE_SET") + " (image_set_id) VALUES (?)"));
        try {
            pStmt.setInt(1, id);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                + sbdb.DBTableName("IMAGE_SETMBR") + " (image_set_id,image_id,seq) VALUES (?,?,?)"));
        try {
            // seq starts at 1 and follows the list order, which load brings back with ORDER BY
            // seq; three images get 1, 2 and 3.
            int seq = 1;
            for (SBImage image : images) {
                // An image with no ID is stored first so that the member row can refer to a real
                // image_id.
                if (image.getImageID() <= 0) {
                    image.store();
                }
                pStmt.setInt(1, id);
                pStmt.setInt(2, image.getImageID());
                pStmt.setInt(3, seq++);
                pStmt.executeUpdate();
            }
        } finally {
            pStmt.close();
        }
        // The ID is set last, so getID stays 0 unless every insert succeeded.
        imageSetID = id;
    }

    /**
     * Deletes a stored set with its images and its links to taxa
     *
     * @throws SBException if the file of an image could not be deleted (the
     * set is deleted all the same)
     */
    public void delete() throws SQLException, SBException {
        // An unstored set, or a workspace without a connection, is only emptied in memory.
        if (imageSetID <= 0 || !sbdb.isConnected()) {
            images = new ArrayList<>();
            return;
        }
        if (images == null) {
            load();
        }
        // Failures are collected so that one image file that cannot be deleted does not stop the
        // other images and the table rows from being deleted.
        String failures = "";
        for (SBImage image : images) {
            try {
                image.delete();
            } catch (SBException sbe) { // the file is kept, the image is deleted
                failures += sbe.getMessage() + "\n";
            }
        }
        // IMAGE_SET is deleted last, after the member rows and the TXIMAGE links that refer to it
        // by image_set_id.
        for (String table : new String[]{"IMAGE_SETMBR", "TXIMAGE", "IMAGE_SET"}) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                    + sbdb.DBTableName(table) + " WHERE image_set_id=?"));
            try {
                pStmt.setInt(1, imageSetID);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        }
        sbdb.removeImageSetTxRefs(imageSetID);
        images = new ArrayList<>();
        if (!failures.isEmpty()) {
            // Thrown only after all rows are gone, with one line per image that failed.
            throw new SBException(failures.trim());
        }
    }

    /**
     * Deletes a stored set whose occurrence has been deleted, unless it is the
     * type image set of a taxon or other occurrences still use it
     *
     * @param imageSetID set ID, 0 (no set) is ignored
     * @param wellID well of the deleted occurrence
     */
    public static void deleteWithTypeCheck(SBdb db, int imageSetID, int wellID) throws SQLException {
        // This has to run after the occurrence's own TAXONOCC row is gone; otherwise that row
        // counts as a reference and the set is always kept.
        if (imageSetID <= 0) {
            return;
        }
        String[] checks = {
            "SELECT count(image_set_id) AS nrefs FROM " + db.DBTableName("TXIMAGE") + " WHERE image_set_id=? AND type='Y'",
            "SELECT count(image_set_id) AS nrefs FROM " + db.DBTableName("TAXONOCC") + " WHERE image_set_id=?"};
        for (String sql : checks) {
            PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                pStmt.setInt(1, imageSetID);
                ResultSet rs = pStmt.executeQuery();
                // The first check that finds a reference returns at once, so the occurrence query
                // is skipped when the set is a type image set.
                if (rs.next() && rs.getInt("nrefs") > 0) {
                    System.out.println("Image set " + imageSetID + " of an occurrence deleted in well " + wellID
                            + " is kept: still in use");
                    return;
                }
            } finally {
                pStmt.close();
            }
        }
        try {
            new ImageSet(db, imageSetID).delete();
        } catch (SBException sbe) {
            // A file that could not be deleted is only reported; the rows of the set have already
            // been deleted.
            System.out.println("WARNING: " + sbe.getMessage());
        }
    }

    /**
     * Writes an ImageSet element with its images; the image files are added to
     * the files to be archived with the document
     *
     * @param files collects the image files; null for no archive, when
     * nothing is written
     * @param type whether the set is a type image set of its taxon
     */
    public void writeXML(BufferedWriter out, String ind, List<File> files, boolean type) throws IOException,
            SQLException {
        // With no archive list, nothing is written, not even an empty element.
        if (files == null) {
            return;
        }
        if (images == null) {
            load();
        }
        // With type true the element opens as <ImageSet Type="Y">.
        out.write(ind + "<ImageSet" + (type ? " Type=\"Y\"" : "") + ">\n");
        for (SBImage image : images) {
            image.writeXML(out, ind + "   ", files);
        }
        out.write(ind + "</ImageSet>\n");
    }
}
