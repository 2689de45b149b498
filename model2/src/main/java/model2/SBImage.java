/*
 * Represents one row of SBIMAGE and moves its bytes between memory, the image_data column and a
 * file on disk. getData finds the bytes by looking in memory, then the database, then the recorded
 * file. store, export and importImage change where the bytes live and update the row to match.
 * delete removes the row, its set memberships and possibly its file. writeXML and the Element
 * constructor carry the bytes through an archive as a separate entry. An image with ID 0, or in an
 * unconnected model, is treated as a workspace image whose bytes stay in memory.
 */
package model2;

import java.awt.Image;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

import org.jdom.Element;

import util.SB;
import util.SBException;

/**
 * An image (e.g. of a specimen), stored in SBIMAGE. Its bytes are held either
 * in the database (image_data) or in a file whose path is recorded (path),
 * normally in the database's image folder. Workspace images hold their bytes
 * or their file until stored.
 */
public class SBImage {

    /**
     * Model that supplies the connection, table names, image folder and new IDs.
     */
    private final SBdb sbdb;
    /**
     * ID in SBIMAGE, 0 until stored
     */
    private int imageID;
    /**
     * File of the image, or the file it came from; may be null
     */
    private String path;
    /**
     * Bytes of the image when held in memory, null otherwise
     */
    private byte[] data;

    /**
     * Stored image; its bytes are read on first use
     */
    public SBImage(SBdb sbdb, int imageID) throws SQLException {
        this.sbdb = sbdb;
        this.imageID = imageID;
        // Only the path is read here; image_data is left to getData, so building many images loads
        // no bytes. If no row is found, path stays null.
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT path FROM "
                + sbdb.DBTableName("SBIMAGE") + " WHERE image_id=?"));
        try {
            pStmt.setInt(1, imageID);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                path = rs.getString("path");
            }
        } finally {
            pStmt.close();
        }
    }

    /**
     * Image of a file, not stored
     */
    public SBImage(SBdb sbdb, File file) {
        this.sbdb = sbdb;
        // No bytes are read now; until the image is stored, getData reads the file on every call.
        this.path = file.getPath();
    }

    /**
     * Image read from an Image element written by {@link #writeXML}, with its
     * bytes taken from the archive the document came from
     *
     * @param zip archive holding the image file, or null
     */
    public SBImage(SBdb sbdb, Element xml, ZipFile zip) throws SBException {
        this.sbdb = sbdb;
        // Path is taken as written, while FileName names the entry inside the archive.
        this.path = xml.getChildText("Path");
        String fileName = xml.getChildTextNormalize("FileName");
        // Without an archive or a FileName, the image holds only its path, and its bytes come from
        // that file later.
        if (zip != null && fileName != null) {
            ZipEntry entry = zip.getEntry(fileName);
            if (entry == null) {
                throw new SBException("Image file " + fileName + " missing from " + zip.getName());
            }
            try {
                InputStream in = zip.getInputStream(entry);
                try {
                    // The whole entry is read into memory, so the image no longer needs the
                    // archive once built.
                    data = readAll(in);
                } finally {
                    in.close();
                }
            } catch (IOException ioe) {
                throw new SBException("Error reading image " + fileName + ": " + ioe.getMessage());
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads 8192-byte chunks until read returns -1. The output grows as needed, and empty
        // input gives a zero-length array.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return (bytes.toByteArray());
    }

    private static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return (readAll(in));
        } finally {
            in.close();
        }
    }

    private static void writeFile(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    public int getImageID() {
        return imageID;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the bytes held in the database, or null if none
     */
    private byte[] loadStoredData() throws SQLException {
        // A missing row and a NULL column both give null.
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("SELECT image_data FROM "
                + sbdb.DBTableName("SBIMAGE") + " WHERE image_id=?"));
        try {
            pStmt.setInt(1, imageID);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                return (rs.getBytes("image_data"));
            }
            return (null);
        } finally {
            pStmt.close();
        }
    }

    /**
     * @return the bytes of the image, from memory, the database or the file
     * @throws FileNotFoundException if the image has no bytes and no file
     */
    byte[] getData() throws SQLException, IOException {
        if (data != null) {
            return (data);
        }
        // The database is tried only for a stored image in a connected model. Bytes found there
        // are cached, but file bytes are not, so each call rereads the file.
        if (imageID > 0 && sbdb.isConnected()) {
            byte[] stored = loadStoredData();
            if (stored != null) {
                data = stored;
                return (data);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No data or file for image " + imageID);
        }
        return (readFile(new File(path)));
    }

    /**
     * @return name for a file of this image: the name of its file, or one made
     * from its ID and kind
     */
    private String getFileName(byte[] bytes) {
        // A recorded path supplies its own file name. Otherwise the leading bytes choose .png,
        // .gif or .bmp, with .jpg as the default: image 12 starting with the PNG header gives
        // "image12.png".
        if (path != null && !path.isEmpty()) {
            return (new File(path).getName());
        }
        String ext = ".jpg";
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            ext = ".png";
        } else if (bytes.length > 2 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            ext = ".gif";
        } else if (bytes.length > 1 && bytes[0] == 'B' && bytes[1] == 'M') {
            ext = ".bmp";
        }
        return ("image" + imageID + ext);
    }

    /**
     * The image at full size
     */
    public ImageIcon getImage() throws SQLException, IOException {
        return (new ImageIcon(getData()));
    }

    /**
     * Frees the bytes held in memory for a stored image; they are read again
     * when needed. The bytes of an image not stored are kept.
     */
    void clearData() {
        if (imageID > 0 && sbdb.isConnected()) {
            data = null;
        }
    }

    /**
     * The image scaled to the given size
     *
     * @param distort fill width and height, otherwise keep the proportions
     * within them
     */
    public ImageIcon getImage(int width, int height, boolean distort) throws SQLException, IOException {
        ImageIcon icon = new ImageIcon(getData());
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        // A non-positive target or an image whose size cannot be read is returned unscaled.
        if (width <= 0 || height <= 0 || w <= 0 || h <= 0) {
            return (icon);
        }
        if (!distort) {
            // The smaller ratio keeps the image within the box: 400x200 into 100x100 scales by
            // 0.25 to 100x50. Math.max keeps each side at least 1 pixel.
            double scale = Math.min((double) width / w, (double) height / h);
            width = Math.max(1, (int) (w * scale));
            height = Math.max(1, (int) (h * scale));
        }
        return (new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH)));
    }

    /**
     * Stores a new image: its bytes go into the database, or, when the
     * database keeps images as files, into a file in the image folder
     */
    void store() throws SQLException, IOException {
        // The bytes are fetched before nextControl is called, so an unreadable image throws before
        // an ID is taken.
        byte[] bytes = getData();
        imageID = sbdb.nextControl("SBIMAGE", "image_id");
        String folder = sbdb.getImageFolder();
        // Bytes go in the database when the model asks for that or has no image folder.
        boolean inDatabase = sbdb.storeImage() || folder == null;
        if (!inDatabase) {
            // Prefixing the new ID keeps names in the folder apart: "photo.jpg" stored as image 17
            // becomes "17_photo.jpg".
            File file = new File(folder, imageID + "_" + getFileName(bytes));
            writeFile(file, bytes);
            path = file.getPath();
        }
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                + sbdb.DBTableName("SBIMAGE") + " (image_id,image_data,path) VALUES (?,?,?)"));
        try {
            pStmt.setInt(1, imageID);
            // The bytes are held in exactly one place: the column, or else the file named in path.
            pStmt.setBytes(2, inDatabase ? bytes : null);
            pStmt.setString(3, path);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        // File-backed images drop their cached bytes; database-held ones keep theirs.
        data = inDatabase ? bytes : null;
        // Registered with the model only after the row exists and the ID is set.
        sbdb.putImage(this);
    }

    /**
     * Moves the image held in the database to a file in the given folder and
     * records the file
     */
    public void export(File folder) throws SQLException, IOException, SBException {
        // Reads the column directly, so a file-backed image fails here rather than being read from
        // its file.
        byte[] bytes = loadStoredData();
        if (bytes == null) {
            throw new SBException("Image " + imageID + " is not held in the database");
        }
        File file = new File(folder, getFileName(bytes));
        // On a name clash, the ID is prefixed: "a.jpg" of image 5 becomes "5_a.jpg".
        if (file.exists()) {
            file = new File(folder, imageID + "_" + file.getName());
        }
        // The file is written before the row changes, so a failed write leaves the bytes in the
        // database.
        writeFile(file, bytes);
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("UPDATE "
                + sbdb.DBTableName("SBIMAGE") + " SET image_data=NULL,path=? WHERE image_id=?"));
        try {
            pStmt.setString(1, file.getPath());
            pStmt.setInt(2, imageID);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        path = file.getPath();
        // The cache is cleared, so later reads come from the new file.
        data = null;
    }

    /**
     * Reads the file of the image into the database
     */
    public void importImage() throws SQLException, IOException, SBException {
        if (path == null) {
            throw new SBException("Image " + imageID + " has no file to import");
        }
        // path is left as it was, so after this the bytes exist both in the column and in the
        // file.
        byte[] bytes = readFile(new File(path));
        PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("UPDATE "
                + sbdb.DBTableName("SBIMAGE") + " SET image_data=? WHERE image_id=?"));
        try {
            pStmt.setBytes(1, bytes);
            pStmt.setInt(2, imageID);
            pStmt.executeUpdate();
        } finally {
            pStmt.close();
        }
        data = bytes;
    }

    /**
     * Deletes the stored image and its set memberships. Its file is deleted
     * too when it lies in the image folder and no other image refers to it.
     */
    public void delete() throws SQLException, SBException {
        // Workspace images have no rows, so nothing is removed and the ID stays as it is.
        if (imageID <= 0 || !sbdb.isConnected()) {
            return;
        }
        // Set memberships are removed first, so no row still refers to the image when its own row
        // goes.
        for (String table : new String[]{"IMAGE_SETMBR", "SBIMAGE"}) {
            PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                    + sbdb.DBTableName(table) + " WHERE image_id=?"));
            try {
                pStmt.setInt(1, imageID);
                pStmt.executeUpdate();
            } finally {
                pStmt.close();
            }
        }
        String folder = sbdb.getImageFolder();
        if (path != null && folder != null) {
            File file = new File(path);
            // Only files lying directly in the image folder are considered, compared by absolute
            // path; files elsewhere are never deleted.
            if (new File(folder).getAbsoluteFile().equals(file.getAbsoluteFile().getParentFile())) {
                PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
                        "SELECT count(image_id) AS nimages FROM " + sbdb.DBTableName("SBIMAGE") + " WHERE path=?"));
                try {
                    pStmt.setString(1, path);
                    ResultSet rs = pStmt.executeQuery();
                    if (rs.next() && rs.getInt("nimages") == 0 && file.exists() && !file.delete()) {
                        throw new SBException("Could not delete image file " + path);
                    }
                } finally {
                    pStmt.close();
                }
            }
        }
        // An ID of 0 marks the image as no longer stored, so getData and clearData then treat it
        // as a workspace image.
        imageID = 0;
    }

    /**
     * Writes an Image element naming the image file, which is added to the
     * files to be archived with the document
     */
    void writeXML(BufferedWriter out, String ind, List<File> files) throws IOException, SQLException {
        File file;
        // The existing file is archived directly only when no bytes are cached, it is readable and
        // the database holds no bytes. Otherwise the bytes, wherever they are held, go to a
        // temporary file.
        if (data == null && path != null && new File(path).canRead()
                && (imageID <= 0 || !sbdb.isConnected() || loadStoredData() == null)) {
            file = new File(path);
        } else {
            byte[] bytes = getData();
            // The temp name ends with the image's file name, so the archive entry keeps its
            // extension; deleteOnExit removes it when the JVM ends.
            file = File.createTempFile("img" + imageID + "_", "_" + getFileName(bytes));
            writeFile(file, bytes);
            file.deleteOnExit();
        }
        // A file shared by several images is listed once.
        if (!files.contains(file)) {
            files.add(file);
        }
        out.write(ind + "<Image>\n");
        // FileName is the name the Element constructor looks up in the archive.
        out.write(ind + "   <FileName>" + SB.getXMLstring(file.getName()) + "</FileName>\n");
        if (path != null) {
            out.write(ind + "   <Path>" + SB.getXMLstring(path) + "</Path>\n");
        }
        out.write(ind + "</Image>\n");
    }
}
