/*
 * Serves as the one transfer handler for picklists, occurrence tables and overlays, and chooses by
 * component type what a drag carries and what a drop does. Every drag yields a DraggedTaxa holding
 * the taxa and the source component. Because the flavour is a JVM-local object type, the same
 * object reaches canImport and importData, so a new drag can be told apart by identity. During a
 * drag over an overlay, canImport runs again and again and draws the preview, remembering the last
 * point and taxa. importData runs canImport once more, then clears that state. Outside the program
 * the taxa are offered as text, one name per line.
 */
package rensaza;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import model2.Overlay;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;

import util.SB;

/**
 * Drag and drop of taxa between the samples window's picklists, the occurrence table of a well
 * panel and a counting overlay.
 * <ul>
 * <li>Taxa are dragged from a picklist (its selected taxa), from the occurrence table (the taxa of
 * its selected rows) and from an overlay (the taxa of its selected cells, or of the cell last
 * clicked).</li>
 * <li>Taxa dropped on a picklist are added to it.</li>
 * <li>Taxa dropped on the occurrence table are added to the analysis shown as unsaved
 * occurrences (in situ, confident, no specimen type), unless the analysis already has them; their
 * first count stores them.</li>
 * <li>Taxa dropped on an overlay being designed fill its empty cells from the drop point on; the
 * overlay's own selected cells dropped on it move there when they fit. While dragging, the cells
 * they would take are shown.</li>
 * </ul>
 * Copied to the clipboard, taxa are their names, one a line.
 */
public class TaxonTransferHandler extends TransferHandler {

    /** Flavour of the taxa dragged within the program */
    static final DataFlavor TAXA_FLAVOR;

    static {
        // The flavour names a local object of class DraggedTaxa; if that class cannot be found,
        // this handler class fails to load.
        try {
            TAXA_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class="
                    + DraggedTaxa.class.getName(), "Taxa", DraggedTaxa.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The well panel taking taxa dropped on an occurrence table; null for the table's own */
    private final JPanelWell wellPanel;
    /** Drop point of the last preview drawn on an overlay, null for none */
    private Point lastPoint = null;
    /** The taxa of the last preview drawn on an overlay */
    private DraggedTaxa lastTaxa = null;

    /**
     * @param wellPanel the well panel whose occurrence list takes taxa dropped on an occurrence
     * table, or null for the well panel holding the table
     */
    public TaxonTransferHandler(JPanelWell wellPanel) {
        this.wellPanel = wellPanel;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Overlays offer MOVE because their cells are moved within the overlay; picklists and
        // tables only copy their taxa.
        return c instanceof OverlayJPanel ? MOVE : COPY;
    }

    /**
     * @return the taxa dragged from the component, or null when a picklist or the occurrence table
     * has none selected
     */
    @Override
    public Transferable createTransferable(JComponent c) {
        List<Taxon> taxa = new LinkedList<Taxon>();
        if (c instanceof JList) {
            for (Object o : ((JList<?>) c).getSelectedValuesList()) {
                if (o instanceof Taxon) {
                    taxa.add((Taxon) o);
                }
            }
        } else if (c instanceof JTable) {
            JTable table = (JTable) c;
            JPanelWell panel = getWellPanel(table);
            if (panel != null) {
                for (int row : table.getSelectedRows()) {
                    // Each selected view row is mapped to its model row first, because the table
                    // may be sorted.
                    Object o = panel.tableModelOcc.getOcc(TableModelSB.getModelRow(table, row));
                    Taxon taxon = getTaxon(o);
                    // Several rows of the same taxon add it only once.
                    if (taxon != null && !taxa.contains(taxon)) {
                        taxa.add(taxon);
                    }
                }
            }
        } else if (c instanceof OverlayJPanel) {
            addOverlayTaxa((OverlayJPanel) c, taxa);
            // a drag started on an overlay goes on even without taxa
            return new DraggedTaxa(taxa, c);
        }
        // A list or table with nothing selected gives null, so no drag starts.
        return taxa.isEmpty() ? null : new DraggedTaxa(taxa, c);
    }

    /** Adds the taxa of the overlay's selected cells, or else of the cell last clicked */
    private static void addOverlayTaxa(OverlayJPanel panel, List<Taxon> taxa) {
        Overlay overlay = panel.getOverlay();
        try {
            // Scans every cell row by row, so the taxa come in the grid's reading order.
            for (int row = 0; row < overlay.getRows(); row++) {
                for (int col = 0; col < overlay.getCols(); col++) {
                    Taxon taxon = overlay.getSelection(row, col) ? overlay.getTaxon(row, col) : null;
                    if (taxon != null) {
                        taxa.add(taxon);
                    }
                }
            }
            int cell = panel.selectedCell;
            // The last-clicked cell is used only when no cell is selected; its index runs row by
            // row, so with 4 columns cell 9 is row 2, column 1.
            if (taxa.isEmpty() && cell >= 0 && cell < overlay.getRows() * overlay.getCols()) {
                Taxon taxon = overlay.getTaxon(cell / overlay.getCols(), cell % overlay.getCols());
                if (taxon != null) {
                    taxa.add(taxon);
                }
            }
        } catch (Exception e) {
            // A read failure is shown to the user, and taxa gathered before it are kept.
            SB.showStackError("Error reading the overlay's taxa", e);
        }
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Only drops in the program's own flavour are taken, so pastes and plain text are refused.
        if (!support.isDrop() || !support.isDataFlavorSupported(TAXA_FLAVOR)) {
            return false;
        }
        Component target = support.getComponent();
        DraggedTaxa dragged = getTaxa(support.getTransferable());
        if (target instanceof JPanelPicklist) {
            // A picklist refuses taxa dragged out of itself, since its own descendant is the
            // source; unreadable taxa or a missing source are let through.
            return dragged == null || dragged.source == null || !SwingUtilities.isDescendingFrom(dragged.source, target);
        }
        if (target instanceof JTable) {
            Smpdtl smpdtl = getAnalysis((JTable) target);
            // The table must lie in a well panel, or one be given, that shows an analysis for
            // which restrictedToDiscID is false.
            return smpdtl != null && !smpdtl.getDatabase().restrictedToDiscID(smpdtl.getDiscID());
        }
        if (target instanceof OverlayJPanel) {
            OverlayJPanel overlay = (OverlayJPanel) target;
            // Refused while counting, for drags with no taxa, and for an overlay's own drag when
            // none of its cells is selected, that is, a drag of the last-clicked cell alone.
            if (overlay.isCountMode() || dragged == null || dragged.taxa.isEmpty()
                    || dragged.source == overlay && !hasSelection(overlay.getOverlay())) {
                return false;
            }
            if (dragged != lastTaxa) {
                // a new drag: the preview of an earlier one is gone
                lastTaxa = dragged;
                lastPoint = null;
                overlay.repaint();
            }
            Point point = support.getDropLocation().getDropPoint();
            try {
                boolean fits;
                if (dragged.source == overlay) {
                    // When an overlay moves its own cells, the overlay decides whether the
                    // selection fits at the new point; if it does not, the drop is shown as not
                    // allowed.
                    fits = overlay.setCellMoveDropRange(lastPoint, point);
                } else {
                    // the drop skips the taxa the grid already has
                    int n = 0;
                    // Counted by specID: dragging three taxa with one already on the grid previews
                    // two cells; with none new, no preview is drawn but the drop is still allowed.
                    for (Taxon taxon : dragged.taxa) {
                        if (!overlay.getOverlay().hasSpecID(taxon.getSpecID())) {
                            n++;
                        }
                    }
                    if (n > 0) {
                        overlay.setCellDropRange(lastPoint, point, n);
                    }
                    fits = true;
                }
                // Kept so the next call can give the overlay the previous point along with the new
                // one.
                lastPoint = point;
                return fits;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean importData(TransferSupport support) {
        // Checking again here makes every refusal rule guard the drop itself; for an overlay it
        // draws the preview once more before that state is cleared below.
        if (!canImport(support)) {
            return false;
        }
        Component target = support.getComponent();
        DraggedTaxa dragged = getTaxa(support.getTransferable());
        if (dragged == null) {
            return false;
        }
        if (target instanceof JPanelPicklist) {
            ((JPanelPicklist) target).setTaxa(dragged.taxa);
            return true;
        }
        if (target instanceof JTable) {
            return addUnsaved((JTable) target, dragged.taxa);
        }
        if (target instanceof OverlayJPanel) {
            OverlayJPanel overlay = (OverlayJPanel) target;
            Point point = support.getDropLocation().getDropPoint();
            // Clearing both ends this drag's preview state, so the next drag starts with no
            // earlier point.
            lastPoint = null;
            lastTaxa = null;
            try {
                if (dragged.source == overlay) {
                    overlay.moveSelectedTaxa(point);
                    // The selection is cleared after a move, so the moved cells are not carried
                    // into the next drag.
                    overlay.getOverlay().clearSelection();
                } else {
                    overlay.fillSpecies(point, dragged.taxa);
                }
                // Observers are told only when placing succeeds; the repaint below runs either
                // way, and the drop returns true even after an error.
                overlay.getOverlay().notifyObservers();
            } catch (Exception e) {
                SB.showStackError("Error placing taxa on the overlay", e);
            }
            overlay.repaint();
            return true;
        }
        return false;
    }

    /**
     * Adds the taxa the analysis shown has no in situ, confident occurrence of (stored or not) as
     * unsaved occurrences.
     */
    private boolean addUnsaved(JTable table, List<Taxon> taxa) {
        // canImport has already required an analysis for this table, so when called from
        // importData the panel found here is not null.
        JPanelWell panel = wellPanel != null ? wellPanel : getWellPanel(table);
        TableModelOccurence model = panel.tableModelOcc;
        Smpdtl smpdtl = model.smpdtl;
        int added = 0;
        for (Taxon taxon : taxa) {
            // A taxon is skipped if getFss finds it in the analysis or a matching unsaved
            // occurrence is pending, so dropping the same taxa twice adds nothing.
            if (smpdtl.getFss(taxon, false, 'P', 0) != null || isUnsaved(model, taxon)) {
                continue;
            }
            // The builder gets false, false and 0, the values isUnsaved matches on.
            model.addUnsaved(new TaxonOcc.Builder(smpdtl.getDatabase(), taxon, false, false, 0));
            added++;
        }
        if (added > 0) {
            // One change event covers the whole drop; returning false when nothing was added marks
            // the drop as failed.
            model.fireTableDataChanged();
        }
        return added > 0;
    }

    /** @return true when the unsaved occurrences hold an in situ, confident one of the taxon */
    private static boolean isUnsaved(TableModelOccurence model, Taxon taxon) {
        if (model.unsaved == null) {
            return false;
        }
        for (TaxonOcc.Builder builder : model.unsaved) {
            TaxonOcc occ = builder.build();
            // Taxa are compared by identity, and each builder is built only to read its values.
            if (occ.getTaxon() == taxon && !occ.getReworked() && !occ.getQuestionable() && occ.getSpecType() == 0) {
                return true;
            }
        }
        return false;
    }

    /** @return true when cells of the overlay are selected */
    private static boolean hasSelection(Overlay overlay) {
        for (int row = 0; row < overlay.getRows(); row++) {
            for (int col = 0; col < overlay.getCols(); col++) {
                if (overlay.getSelection(row, col)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the analysis shown by the occurrence table, or null */
    private Smpdtl getAnalysis(JTable table) {
        JPanelWell panel = wellPanel != null ? wellPanel : getWellPanel(table);
        return panel != null ? panel.tableModelOcc.smpdtl : null;
    }

    /** @return the well panel holding the component, or null */
    private static JPanelWell getWellPanel(Component c) {
        // Walks up the component's parents; gives null when the component is not inside a well
        // panel.
        return (JPanelWell) SwingUtilities.getAncestorOfClass(JPanelWell.class, c);
    }

    /** @return the taxon of an occurrence of the occurrence table, stored or not */
    private static Taxon getTaxon(Object occ) {
        if (occ instanceof TaxonOcc) {
            return ((TaxonOcc) occ).getTaxon();
        }
        if (occ instanceof TaxonOcc.Builder) {
            // Unsaved rows hold builders, which are built to reach their taxon.
            return ((TaxonOcc.Builder) occ).build().getTaxon();
        }
        return null;
    }

    /** @return the taxa being transferred, or null when they cannot be read */
    private static DraggedTaxa getTaxa(Transferable t) {
        try {
            return (DraggedTaxa) t.getTransferData(TAXA_FLAVOR);
        } catch (UnsupportedFlavorException | java.io.IOException | java.awt.dnd.InvalidDnDOperationException e) {
            return null;
        }
    }

    /**
     * Taxa being dragged, with the component they come from.
     */
    static class DraggedTaxa implements Transferable {

        final List<Taxon> taxa;
        final JComponent source;

        DraggedTaxa(List<Taxon> taxa, JComponent source) {
            // An unmodifiable view, so drop targets cannot change the dragged taxa.
            this.taxa = Collections.unmodifiableList(taxa);
            this.source = source;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{TAXA_FLAVOR, DataFlavor.stringFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return TAXA_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (TAXA_FLAVOR.equals(flavor)) {
                // The object itself is the local data, which is what lets canImport compare drags
                // by identity.
                return this;
            }
            if (DataFlavor.stringFlavor.equals(flavor)) {
                StringBuilder s = new StringBuilder();
                for (Taxon taxon : taxa) {
                    // Each taxon's toString is followed by a newline, so every name, including the
                    // last, ends its line.
                    s.append(taxon.toString()).append('\n');
                }
                return s.toString();
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
