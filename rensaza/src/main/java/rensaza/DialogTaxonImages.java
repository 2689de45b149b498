/*
 * A browser for the images of one taxon: its type images and those recorded with its occurrences
 * in wells. init loads the TaxonWellImage entries of the taxon, keeps those whose image set has at
 * least one image, and selects the first. The list's selection listener and the Previous and Next
 * buttons all change imageIndex and then call showImage. showImage is the one place that clamps
 * the index, loads and shows the image, and updates the counter and the buttons.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import model2.ImageSet;
import model2.SBImage;
import model2.SBdb;
import model2.Taxon;
import model2.TaxonWellImage;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;
import util.SBException;

/**
 * Shows the images of a taxon: its type images and the images recorded with its occurrences in
 * wells, one image set per entry of the list; the images of the chosen set are stepped through.
 */
public class DialogTaxonImages extends javax.swing.JDialog {

    /** Size of the area the images are fitted into */
    private static final int VIEW_WIDTH = 520, VIEW_HEIGHT = 420;

    private final SBdb db;
    private final Taxon taxon;
    /**
     * The list holds the TaxonWellImage objects themselves, so the selected value gives back the
     * set; the cell renderer turns each one into text.
     */
    private final DefaultListModel listModel = new DefaultListModel();
    /** Image shown, counting from 0, within the selected set */
    private int imageIndex = 0;

    private JButton jButtonClose;
    private JButton jButtonNext;
    private JButton jButtonPrevious;
    private JLabel jLabelImage;
    private JLabel jLabelImageNo;
    private JLabel jLabelSets;
    private JList jListSets;
    private JScrollPane jScrollPaneImage;
    private JScrollPane jScrollPaneSets;

    /**
     * @param db the database or workspace the taxon and its images belong to
     * @param taxon the taxon whose images are shown
     */
    public DialogTaxonImages(Frame parent, boolean modal, SBdb db, Taxon taxon) throws SQLException, SBException {
        // Loading the list can throw; the exception goes to the caller and is not shown here, so a
        // caller that catches it gets no usable dialog.
        super(parent, modal);
        this.db = db;
        this.taxon = taxon;
        initComponents();
        init();
    }

    /**
     * As above, for a dialog opened from another dialog.
     */
    public DialogTaxonImages(Dialog parent, boolean modal, SBdb db, Taxon taxon) throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        this.taxon = taxon;
        initComponents();
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Images: " + taxon.toString());
        // Each entry is one image set of the taxon: a type set, or a set tied to a well, a sample
        // and an analysis.
        LinkedList<TaxonWellImage> images = db.getTaxonImages(taxon);
        for (TaxonWellImage image : images) {
            // Entries with no set, or an empty one, are dropped here, so every entry in the list
            // has at least one image.
            if (image.imageSet != null && image.imageSet.getSize() > 0) {
                listModel.addElement(image);
            }
        }
        jLabelSets.setText(listModel.isEmpty() ? "No images of this taxon" : "Image sets:");
        if (!listModel.isEmpty()) {
            // Selecting the first entry fires the selection listener, which resets the index and
            // shows the first image, so showImage is not called twice here.
            jListSets.setSelectedIndex(0);
        } else {
            // With no entries no selection event comes, so showImage is called directly; it shows
            // "No image" and disables both buttons.
            showImage();
        }
        getRootPane().setDefaultButton(jButtonClose);
    }

    /** Text of a list entry: type image, or the well, depth and sample of the occurrence */
    private static String getEntryText(TaxonWellImage image) {
        // Example: a type image from a well named W gives "Type: W, <depth> <sample type>
        // (<analysis>)". A type image with no well gives "Type". An entry with neither a type flag
        // nor a well gives "Images".
        String s = image.isType ? "Type" : "";
        if (image.well != null) {
            if (!s.isEmpty()) {
                s += ": ";
            }
            s += image.well.getWellName();
            if (image.sample != null) {
                s += ", " + SB.getDepthString(image.sample.getDepth(), image.well.getWellUnits(), 2)
                        + " " + image.sample.getType();
            }
            if (image.smpdtl != null) {
                s += " (" + image.smpdtl.toString() + ")";
            }
        }
        return s.isEmpty() ? "Images" : s;
    }

    /** The set of the selected entry; null if none */
    private ImageSet getSelectedSet() {
        TaxonWellImage image = (TaxonWellImage) jListSets.getSelectedValue();
        return image != null ? image.imageSet : null;
    }

    /** Shows the current image of the selected set, fitted into the view */
    private void showImage() {
        ImageSet set = getSelectedSet();
        // The old image and text are cleared first, so after a read error the failed image does
        // not stay on screen under the new message.
        jLabelImage.setIcon(null);
        jLabelImage.setText("");
        int n = 0;
        try {
            // The size is read inside the try, so if reading it fails, n stays 0 and both buttons
            // end up disabled.
            n = set != null ? set.getSize() : 0;
            if (n > 0) {
                // The index is clamped to 0..n-1, so Previous and Next can change it freely. For
                // example, an index of 5 in a set of 3 becomes 2.
                imageIndex = Math.max(0, Math.min(imageIndex, n - 1));
                // The wait cursor is set only when an image is actually read, and the finally
                // block always restores the default cursor, even after an exception.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                SBImage image = set.getImage(imageIndex);
                jLabelImage.setIcon(image.getImage(VIEW_WIDTH, VIEW_HEIGHT, false));
            } else {
                jLabelImage.setText("No image");
            }
        } catch (SQLException sql) {
            jLabelImage.setText("Image not read");
            FrameRensaza.showStackError("SQL Error reading image", sql, db);
        } catch (IOException ioe) {
            // A file error is shown only in the label, with its message; an SQL error also opens
            // the error dialog.
            jLabelImage.setText("Image not read: " + ioe.getMessage());
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // The counter shows the index counting from 1: the last of 3 images reads "Image 3 of 3",
        // with Next disabled and Previous enabled.
        jLabelImageNo.setText(n > 0 ? "Image " + (imageIndex + 1) + " of " + n : " ");
        jButtonPrevious.setEnabled(n > 0 && imageIndex > 0);
        jButtonNext.setEnabled(n > 0 && imageIndex < n - 1);
    }

    private void initComponents() {
        jLabelSets = new JLabel();
        jScrollPaneSets = new JScrollPane();
        jListSets = new JList();
        jScrollPaneImage = new JScrollPane();
        jLabelImage = new JLabel();
        jButtonPrevious = new JButton();
        jLabelImageNo = new JLabel();
        jButtonNext = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jListSets.setModel(listModel);
        jListSets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListSets.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Values that are not TaxonWellImage are drawn as they are.
                Object shown = value instanceof TaxonWellImage ? getEntryText((TaxonWellImage) value) : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        jListSets.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // Intermediate events while the mouse drags across the list are skipped, so only
                // the final selection loads an image; a new set always starts at its first image.
                if (!evt.getValueIsAdjusting()) {
                    imageIndex = 0;
                    showImage();
                }
            }
        });
        jScrollPaneSets.setViewportView(jListSets);

        jLabelImage.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelImage.setBackground(Color.WHITE);
        jLabelImage.setOpaque(true);
        jScrollPaneImage.setViewportView(jLabelImage);
        // The 10 extra pixels on each side let an image fitted to the view size show without
        // scroll bars.
        jScrollPaneImage.setPreferredSize(new Dimension(VIEW_WIDTH + 10, VIEW_HEIGHT + 10));

        jButtonPrevious.setText("< Previous");
        jButtonPrevious.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The button is enabled only when imageIndex is above 0, and showImage clamps it
                // anyway, so the index never goes below 0.
                imageIndex--;
                showImage();
            }
        });

        jLabelImageNo.setText(" ");

        jButtonNext.setText("Next >");
        jButtonNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                imageIndex++;
                showImage();
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelSets)
                    .add(jScrollPaneSets, GroupLayout.PREFERRED_SIZE, 240, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPaneImage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonPrevious)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabelImageNo)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonNext)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonNext, jButtonPrevious}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelSets)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPaneSets, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jScrollPaneImage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jButtonPrevious)
                            .add(jLabelImageNo)
                            .add(jButtonNext)
                            .add(jButtonClose))))
                .addContainerGap())
        );

        pack();
    }
}
