/*
 * Links a stored image to a depth range of a well through table COREIMAGE. A new instance stores
 * its image first, because the link row needs the image ID. load appends the existing links of a
 * well, and delete removes the link row and then the image. The copy constructor shares the
 * source's SBImage and writes nothing.
 */
package model2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import util.SBException;

/**
 * An image of a core over a depth range of a well (table COREIMAGE: well_id, top_depth,
 * base_depth, image_id); the image itself is an {@link SBImage}. Depths are in metres.
 */
public class CoreImage {

    /**
     * Kept for delete, which needs the database the instance was created in.
     */
    private final SBdb db;
    private final double topDepth;
    private final double baseDepth;
    private final SBImage image;

    /**
     * Builds the object only; no rows are read or written.
     */
    private CoreImage(SBdb db, double topDepth, double baseDepth, SBImage image) {
        this.db = db;
        this.topDepth = topDepth;
        this.baseDepth = baseDepth;
        this.image = image;
    }

    /** A new core image of the well: the image is stored, then linked to the well's depths. */
    CoreImage(SBdb db, int wellID, double topDepth, double baseDepth, SBImage image)
            throws SQLException, SBException, FileNotFoundException, IOException {
        this(db, topDepth, baseDepth, image);
        // The image is stored before the link row, because getImageID is bound into that row.
        image.store();
        String sql = "INSERT INTO " + db.DBTableName("COREIMAGE")
                + " (well_id,top_depth,base_depth,image_id) VALUES (?,?,?,?)";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ps.setDouble(2, topDepth);
            ps.setDouble(3, baseDepth);
            ps.setInt(4, image.getImageID());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** A copy of the given core image in another database (the workspace), sharing its image. */
    CoreImage(SBdb db, CoreImage coreImage) {
        // The image object is shared with the source, not copied.
        this(db, coreImage.topDepth, coreImage.baseDepth, coreImage.image);
    }

    /** Adds the core images of the well to the list, by top depth. */
    static void load(int wellID, SBdb db, List<CoreImage> coreImages) throws SQLException {
        // Rows are added in top-depth order. The list is not cleared first, so calling this twice
        // duplicates entries.
        String sql = "SELECT top_depth,base_depth,image_id FROM " + db.DBTableName("COREIMAGE")
                + " WHERE well_id=? ORDER BY top_depth";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                coreImages.add(new CoreImage(db, rs.getDouble("top_depth"), rs.getDouble("base_depth"),
                        db.getImage(rs.getInt("image_id"))));
            }
        } finally {
            ps.close();
        }
    }

    public double getTopDepth() {
        return topDepth;
    }

    /** Deletes the link of the image to the well, then the image. */
    void delete(int wellID) throws SQLException, SBException {
        // Only the link of this well to this image is deleted, then db.deleteImage removes the
        // image by its ID.
        String sql = "DELETE FROM " + db.DBTableName("COREIMAGE") + " WHERE well_id=? AND image_id=?";
        PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ps.setInt(1, wellID);
            ps.setInt(2, image.getImageID());
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        db.deleteImage(image.getImageID());
    }

    @Override
    public String toString() {
        // Depths are shown to three decimals, for example "12.500 - 13.250 m".
        return String.format("%.3f - %.3f m", topDepth, baseDepth);
    }
}
