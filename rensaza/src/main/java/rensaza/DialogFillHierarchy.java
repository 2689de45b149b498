/*
 * Derives coarser intervals from a list of intervals of one scheme and adds them to a well
 * interpretation. The constructor copies the intervals, and init sorts them by top depth and
 * offers every level coarser than the finest interval. derive then rebuilds the preview each time
 * the level selection settles. For each level, derive walks the sorted intervals, maps each
 * interval's units to their containing unit through parentOf, and merges runs of neighbours into
 * builders kept in derived, one preview line each. OK passes every builder to interp.addZone,
 * keeps the accepted intervals in toAdd and commits them in one step.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import model2.IGDColMap;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.SBdb;
import model2.Sample;
import model2.Well;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * Fills the hierarchy above a set of intervals of one scheme: for each coarser level chosen, the
 * units of the scheme that contain the units of the intervals become intervals over the same
 * samples, neighbouring intervals with the same parent unit forming one interval. Intervals that
 * would overlap intervals already in the version are left out. On OK toAdd holds the intervals
 * added.
 */
public class DialogFillHierarchy extends SBDialog {

    /** The intervals added */
    final List<IGDIntervalZone> toAdd = new LinkedList<IGDIntervalZone>();

    /** Ages closer than this are the same */
    private static final double AGE_TOLERANCE = 1E-6;

    private final Well well;
    private final WellInterp interp;
    private final IGDScheme scheme;
    private final List<IGDIntervalZone> zones;
    private final SBdb db;
    private final int igdType;
    /** Names of the hierarchy levels of the type: the titles of its default column map */
    private final IGDColMap levels;
    /**
     * Holds LevelItem entries; its selection is what derive reads.
     */
    private final DefaultListModel levelModel = new DefaultListModel();
    private final DefaultListModel previewModel = new DefaultListModel();
    /**
     * Builders from the last derive, in the same order as the lines of previewModel; both are
     * rebuilt from scratch on each derive.
     */
    private final List<IGDIntervalZone.Builder> derived = new ArrayList<IGDIntervalZone.Builder>();

    /** A hierarchy level shown by name */
    private static class LevelItem {
        /**
         * The level number that derive fills.
         */
        final int hier;
        final String name;

        LevelItem(int hier, String name) {
            this.hier = hier;
            this.name = name;
        }

        @Override
        public String toString() {
            // The JList shows the level by its name.
            return name;
        }
    }

    /**
     * @param scheme the scheme of the intervals
     * @param zones the intervals to fill the hierarchy above; all of the scheme
     */
    public DialogFillHierarchy(Frame parent, boolean modal, Well well, WellInterp interp, IGDScheme scheme,
            List<IGDIntervalZone> zones) throws SQLException, SBException {
        super(parent, modal);
        this.well = well;
        this.interp = interp;
        this.scheme = scheme;
        // The caller's list is copied so that sorting it in init leaves the caller's order
        // untouched.
        this.zones = new ArrayList<IGDIntervalZone>(zones);
        this.db = interp.getDatabase();
        // Only the first interval's type is read; the scheme's type is used only when there are no
        // intervals.
        this.igdType = zones.isEmpty() ? scheme.getIGDType() : zones.get(0).getIGDType();
        this.levels = new IGDColMap(null, 0, 0, igdType);
        // initComponents must come first, because init and derive fill the models and lists that
        // it creates.
        initComponents();
        init();
    }

    private void init() {
        setTitle("Fill Hierarchy : " + scheme.toString());
        // Sorting by ascending top depth puts neighbouring intervals next to each other, which
        // derive needs in order to merge them into runs.
        Collections.sort(zones, new Comparator<IGDIntervalZone>() {
            public int compare(IGDIntervalZone z1, IGDIntervalZone z2) {
                return Double.compare(z1.getTopSample().getDepth(), z2.getTopSample().getDepth());
            }
        });
        // Only levels coarser than the finest interval are offered, numbered from 1. Intervals at
        // levels 2 and 3 give finest = 3, so levels 1 and 2 are offered. With no intervals finest
        // stays 0 and the list is empty.
        int finest = 0;
        for (IGDIntervalZone zone : zones) {
            finest = Math.max(finest, zone.getHier());
        }
        for (int hier = 1; hier < finest; hier++) {
            // A level's title comes from the column map while the level is within its size; past
            // that size a generic name is used.
            levelModel.addElement(new LevelItem(hier, hier <= levels.getSize() ? levels.getColTitle(hier) : "Level " + hier));
        }
        jLabelInfo.setText(zones.size() + (zones.size() == 1 ? " interval" : " intervals") + " selected. Levels to fill:");
        if (!levelModel.isEmpty()) {
            // All levels start selected. The selection event already runs derive, and the explicit
            // call below also covers an empty list, where no event fires. derive clears its
            // results first, so running it twice does not duplicate anything.
            jListLevels.setSelectionInterval(0, levelModel.size() - 1);
        }
        derive();
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * @return the unit of the scheme at the level that contains the unit: the narrowest one whose
     * age range holds the unit's range, or null when there is none or two are equally narrow
     */
    private IGDUnit parentOf(IGDUnit unit, int hier) throws SQLException {
        if (unit == null) {
            return null;
        }
        // A unit already at the level is its own parent.
        if (unit.getHier() == hier) {
            return unit;
        }
        IGDUnit best = null;
        boolean tie = false;
        for (IGDUnit u : scheme.getUnits()) {
            if (u.getHier() != hier) {
                continue;
            }
            // A unit qualifies when its age range holds the given unit's range, within
            // AGE_TOLERANCE at both ends.
            if (u.getUage() <= unit.getUage() + AGE_TOLERANCE && u.getLage() >= unit.getLage() - AGE_TOLERANCE) {
                double span = u.getLage() - u.getUage();
                // Take a unit spanning ages 10 to 12. Candidates 8–15 (span 7) and 10–14 (span 4)
                // both qualify, and the second wins because it is narrower. A third candidate
                // 9–13, also of span 4, sets tie, so the result becomes null. A strictly narrower
                // unit found later clears an earlier tie.
                if (best == null || span < best.getLage() - best.getUage() - AGE_TOLERANCE) {
                    best = u;
                    tie = false;
                } else if (Math.abs(span - (best.getLage() - best.getUage())) <= AGE_TOLERANCE) {
                    tie = true;
                }
            }
        }
        // A tie or no qualifying unit yields null, so the interval maps to no unit at this level
        // and ends any open run.
        return tie ? null : best;
    }

    /** Works out the intervals of the chosen levels and shows them */
    private void derive() {
        // Both are cleared so that derived and previewModel always hold exactly the current
        // result.
        derived.clear();
        previewModel.clear();
        try {
            // Each selected level is derived independently from the same sorted intervals.
            for (Object o : jListLevels.getSelectedValuesList()) {
                int hier = ((LevelItem) o).hier;
                // These hold the open run: upper and lower are its first and last parent units,
                // top and base its samples, and topBnd and baseBnd its boundary values. upper ==
                // null means no run is open.
                IGDUnit upper = null;
                IGDUnit lower = null;
                Sample top = null;
                Sample base = null;
                int topBnd = 0;
                int baseBnd = 0;
                for (IGDIntervalZone zone : zones) {
                    IGDUnit zoneUpper = null;
                    IGDUnit zoneLower = null;
                    // Intervals at or above the chosen level get no parent, so they break a run
                    // without adding anything.
                    if (zone.getHier() > hier) {
                        IGDUnit upp = scheme.findUnit(zone.getUppZone());
                        // A low zone of 0 or less means the interval lies in one unit, so its
                        // upper unit stands for both ends.
                        IGDUnit low = zone.getLowZone() > 0 ? scheme.findUnit(zone.getLowZone()) : upp;
                        zoneUpper = parentOf(upp, hier);
                        zoneLower = parentOf(low, hier);
                    }
                    // Take intervals A, B and C in depth order whose units map to P, P and Q. A
                    // opens a run at P. B starts in P, the run's lower unit, so the base moves to
                    // B's base. C starts in Q, so the run P covering A and B is added and a new
                    // run Q opens, which is added after the loop. Units are compared by reference.
                    if (zoneUpper != null && zoneLower != null && upper != null && zoneUpper == lower) {
                        // The zone continues the interval being built.
                        lower = zoneLower;
                        base = zone.getBaseSample();
                        baseBnd = zone.getBaseBndInt();
                        continue;
                    }
                    // With no open run addDerived returns at once, so the first interval and
                    // intervals after a break add nothing here.
                    addDerived(hier, upper, lower, top, base, topBnd, baseBnd);
                    // A zone without units at the level ends the run.
                    upper = zoneLower != null ? zoneUpper : null;
                    lower = zoneLower;
                    top = zone.getTopSample();
                    base = zone.getBaseSample();
                    topBnd = zone.getTopBndInt();
                    baseBnd = zone.getBaseBndInt();
                }
                // Adds the last open run.
                addDerived(hier, upper, lower, top, base, topBnd, baseBnd);
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, db);
        }
        jLabelPreview.setText(derived.size() + (derived.size() == 1 ? " interval" : " intervals") + " to add:");
    }

    private void addDerived(int hier, IGDUnit upper, IGDUnit lower, Sample top, Sample base, int topBnd, int baseBnd) {
        // This ignores calls made with no open run.
        if (upper == null || lower == null) {
            return;
        }
        // A run within one unit stores its low zone as 0, the same single-unit form that derive
        // reads back from existing intervals. Both analysts are set to the current user.
        IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(db, igdType, top, base, hier, scheme.getSchID())
                .uppZone(upper.getUnitID()).lowZone(lower != upper ? lower.getUnitID() : 0)
                .topBnd(topBnd).baseBnd(baseBnd).topAnalyst(db.getUserID()).baseAnalyst(db.getUserID());
        derived.add(builder);
        // The level number is clamped to the column map's size before the title lookup, so a level
        // past that size shows the last title.
        previewModel.addElement(levels.getColTitle(Math.min(hier, levels.getSize())) + ": " + upper.getName()
                + (lower != upper ? " - " + lower.getName() : "") + "  (" + top + " - " + base + ")");
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelInfo = new JLabel();
        jScrollPaneLevels = new JScrollPane();
        jListLevels = new JList();
        jLabelPreview = new JLabel();
        jScrollPanePreview = new JScrollPane();
        jListPreview = new JList();
        jSeparator1 = new JSeparator();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelInfo.setText("Levels to fill:");

        jListLevels.setModel(levelModel);
        jListLevels.setVisibleRowCount(4);
        jListLevels.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // derive runs only once the selection has settled, not at each step of a drag.
                if (!evt.getValueIsAdjusting()) {
                    derive();
                }
            }
        });
        jScrollPaneLevels.setViewportView(jListLevels);

        jLabelPreview.setText("Intervals to add:");

        jListPreview.setModel(previewModel);
        jScrollPanePreview.setViewportView(jListPreview);

        jButtonOK.setText("Add");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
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
                    .add(jLabelInfo)
                    .add(jScrollPaneLevels, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .add(jLabelPreview)
                    .add(jScrollPanePreview, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelInfo)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneLevels, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabelPreview)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPanePreview, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // With nothing derived, the dialog shows a message and stays open.
        if (derived.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No intervals to add", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        StringBuilder skipped = new StringBuilder();
        int nSkipped = 0;
        try {
            // Each builder is added on its own, so one rejection does not stop the rest.
            for (IGDIntervalZone.Builder builder : derived) {
                try {
                    toAdd.add(interp.addZone(builder, well));
                } catch (InvalidFieldException ife) {
                    // An interval that overlaps one already in the version is left out.
                    nSkipped++;
                    skipped.append("\n").append(builder.getName()).append(": ").append(ife.getMessage());
                } catch (IllegalStateException ise) {
                    // An IllegalStateException also counts as left out, reported with its message
                    // alone.
                    nSkipped++;
                    skipped.append("\n").append(ise.getMessage());
                }
            }
            // A single commit after the loop stores all accepted intervals in one step.
            db.commit();
        } catch (SQLException sql) {
            db.doRollback();
            // After a rollback nothing is stored, so toAdd is emptied and the dialog stays open.
            toAdd.clear();
            FrameRensaza.showStackError("SQL Error", sql, db);
            return;
        } catch (SBException sbe) {
            db.doRollback();
            toAdd.clear();
            SB.showStackError("Error", sbe);
            return;
        }
        if (!toAdd.isEmpty()) {
            // Observers are told only when something was added, with the interval type as the
            // argument.
            interp.notifyObservers(Integer.valueOf(igdType));
        }
        String msg = toAdd.size() + (toAdd.size() == 1 ? " interval" : " intervals") + " added";
        if (nSkipped > 0) {
            // Each left-out interval adds its own line, starting with the newline appended in the
            // loop.
            msg += ", " + nSkipped + " left out:" + skipped;
        }
        JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
        setOK();
    }

    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelInfo;
    private JLabel jLabelPreview;
    private JList jListLevels;
    private JList jListPreview;
    private JScrollPane jScrollPaneLevels;
    private JScrollPane jScrollPanePreview;
    private JSeparator jSeparator1;
    // End of variables declaration
}
