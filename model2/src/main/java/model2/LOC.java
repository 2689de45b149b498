/*
 * Keeps the nodes of a line of correlation as an ordered list, and keeps that list in step with
 * tables LOC and LOCNODE. The constructors build a line by loading its row and nodes, by reading
 * XML, or from another LOC across a workspace and a database. store() inserts the row before the
 * nodes. Node edits run through LOCNodeEdit, which changes the list, rewrites every stored node,
 * commits and then notifies observers. getAge turns a depth into a CSU value by linear
 * interpolation between nodes. Because LOCNode objects are immutable, several lists can share
 * them, and edits replace nodes rather than altering them.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import javax.swing.undo.UndoableEdit;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.SbugsStatus;

/**
 * Line of correlation of one interpretation of a well: nodes pairing a depth with a CSU value
 * (an age when the composite standard has an age scale), joined in depth order (tables LOC and
 * LOCNODE). Two nodes at the same depth mark an unconformity. Observers are told of changes.
 */
public class LOC extends Observable implements SbugsStatus {

    /** Boundary type of an ordinary node */
    static final int CONFORMABLE = 3;
    /** Boundary type of the nodes of an unconformity */
    static final int UNCONFORMITY = 4;
    /** Nodes closer than this in depth are at the same depth */
    private static final double SAME_DEPTH = 0.001;

    private final SBdb sbdb;
    private int stdID;
    private Color colour = Color.BLACK;
    private float lineWidth = 1.0F;
    private Audit audit = new Audit();
    /** In depth order, the younger node first at an unconformity */
    private final List<LOCNode> nodes = new LinkedList<>();
    /**
     * One of the SbugsStatus colours; store and delete change it, and updateStatus sets it by
     * comparing with the other model.
     */
    Color status = NOTSTORED;

    /** A node of the line; nodes are replaced, not changed, by edits */
    public static class LOCNode {
        private final double depth;
        private final double csu;
        private final int bnd;

        LOCNode(int bnd, double depth, double csu) {
            this.bnd = bnd;
            this.depth = depth;
            this.csu = csu;
        }
        public double getDepth() {
            return depth;
        }
        public double getCsu() {
            return csu;
        }
        public int getBnd() {
            return bnd;
        }
        /**
         * Depth within SAME_DEPTH, CSU within 1E-6, and an identical boundary type; equals uses
         * this node by node.
         */
        boolean sameAs(LOCNode n) {
            return Math.abs(depth - n.depth) < SAME_DEPTH && Math.abs(csu - n.csu) < 1E-6 && bnd == n.bnd;
        }
    }

    /** New LOC without nodes; stored by store() */
    LOC(SBdb sbdb, int stdID, int interpID, int wellID, Color colour, float lineWidth) {
        // The status stays NOTSTORED until store() succeeds.
        this.sbdb = sbdb;
        this.stdID = stdID;
        this.colour = colour;
        this.lineWidth = lineWidth;
    }

    /** LOC whose row the caller has read; its nodes are loaded from a connected database */
    LOC(SBdb sbdb, int stdID, int interpID, int wellID, Color colour, float lineWidth, Audit audit) throws SQLException {
        this(sbdb, stdID, interpID, wellID, colour, lineWidth);
        this.audit = audit;
        // Marked stored before the nodes load; an unconnected database leaves the line with no
        // nodes.
        status = STORED;
        if (sbdb.isConnected()) {
            loadNodes(wellID, interpID);
        }
    }

    /** LOC of the well interpretation loaded from the database */
    LOC(SBdb sbdb, int wellID, int interpID) throws SQLException, SBException {
        this.sbdb = sbdb;
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
                "SELECT std_id,red,green,blue,linewidth," + Audit.sqlFieldString() + " FROM "
                + sbdb.DBTableName("LOC") + " WHERE well_id=? AND interp_id=?"));
        try {
            ps.setInt(1, wellID);
            ps.setInt(2, interpID);
            ResultSet rs = ps.executeQuery();
            // A missing row throws before any field is set from the result.
            if (!rs.next()) {
                throw new SBException("No LOC found for well " + wellID + ", version " + interpID);
            }
            stdID = rs.getInt("std_id");
            colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
            lineWidth = rs.getFloat("linewidth");
            audit = new Audit(rs);
        } finally {
            ps.close();
        }
        status = STORED;
        // Nodes are loaded only after the row's statement is closed.
        loadNodes(wellID, interpID);
    }

    /**
     * New LOC for a composite standard through two nodes; stored at once when the model is
     * connected.
     */
    LOC(SBdb sbdb, CompositeStandard cmpStd, int wellID, int interpID, double depth1, double depth2,
            double csu1, double csu2) throws SQLException {
        // A null standard gives ID 0, which store() writes as SQL NULL.
        this(sbdb, cmpStd != null ? cmpStd.getStdID() : 0, interpID, wellID, Color.BLACK, 1.0F);
        // insertNode orders the two nodes, so depth1 = 500 and depth2 = 100 still puts the node at
        // 100 first.
        insertNode(new LOCNode(CONFORMABLE, depth1, csu1));
        insertNode(new LOCNode(CONFORMABLE, depth2, csu2));
        if (sbdb.isConnected()) {
            store(wellID, interpID);
        }
    }

    /** Copy of a database LOC into a workspace */
    LOC(SBdb ws, LOC dbLoc) throws SQLException, SBException {
        this(ws, dbLoc.stdID, 0, 0, dbLoc.colour, dbLoc.lineWidth);
        // The node objects are shared with dbLoc; this holds because nodes are never altered, only
        // replaced.
        nodes.addAll(dbLoc.nodes);
        audit = new Audit(dbLoc.audit);
        // The audit users are filled in for the workspace from the source database, as InterpHdr
        // does.
        audit.fillWorkspace(dbLoc.sbdb, ws);
        status = STORED;
    }

    /** Copy of a workspace LOC for the database; stored by store() */
    LOC(LOC wsLoc, SBdb db) throws SQLException, SBException {
        this(db, wsLoc.stdID, 0, 0, wsLoc.colour, wsLoc.lineWidth);
        nodes.addAll(wsLoc.nodes);
        // The audit is built for the database from the workspace's audit; the status stays
        // NOTSTORED.
        audit = new Audit(db, wsLoc.sbdb, wsLoc.audit);
    }

    /** Copy in the same model, for another interpretation; stored by store() */
    LOC(LOC loc) {
        this(loc.sbdb, loc.stdID, 0, 0, loc.colour, loc.lineWidth);
        nodes.addAll(loc.nodes);
        audit = new Audit(loc.audit);
    }

    /** LOC read from XML written by writeXML */
    LOC(SBdb ws, Element xml) throws SQLException, SBException, ParseException {
        this.sbdb = ws;
        String strg;
        // Each element is optional, and a missing one keeps the field's default: no standard,
        // black, and width 1.
        if ((strg = xml.getChildTextNormalize("StdID")) != null) {
            stdID = Integer.parseInt(strg);
        }
        if ((strg = xml.getChildTextNormalize("Red")) != null) {
            // Red requires Green and Blue; without them Integer.parseInt gets null and throws
            // NumberFormatException.
            colour = new Color(Integer.parseInt(strg), Integer.parseInt(xml.getChildTextNormalize("Green")),
                    Integer.parseInt(xml.getChildTextNormalize("Blue")));
        }
        if ((strg = xml.getChildTextNormalize("LineWidth")) != null) {
            lineWidth = Float.parseFloat(strg);
        }
        strg = xml.getChildTextNormalize("DepthUnits");
        // Depths are in DepthUnits, metres when absent, and are converted to metres as they are
        // read.
        char units = strg != null && !strg.isEmpty() ? strg.charAt(0) : 'M';
        for (Iterator it = xml.getContent(new ElementFilter("Node")).iterator(); it.hasNext();) {
            Element node = (Element) it.next();
            strg = node.getChildTextNormalize("Bnd");
            // A Node without Bnd is conformable. A Node without Depth or CSU makes
            // Double.parseDouble throw. Nodes go through insertNode, so their order in the file
            // does not matter.
            insertNode(new LOCNode(strg != null ? Integer.parseInt(strg) : CONFORMABLE,
                    SB.convToM(Double.parseDouble(node.getChildTextNormalize("Depth")), units),
                    Double.parseDouble(node.getChildTextNormalize("CSU"))));
        }
        Element el = xml.getChild("Audit");
        if (el != null) {
            audit = new Audit(ws, el);
        }
    }

    private void loadNodes(int wellID, int interpID) throws SQLException {
        nodes.clear();
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
                "SELECT depth,csu,bnd FROM " + sbdb.DBTableName("LOCNODE")
                + " WHERE well_id=? AND interp_id=? ORDER BY depth,csu"));
        try {
            ps.setInt(1, wellID);
            ps.setInt(2, interpID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal depth = SB.getBigDecimal(rs, "depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
                // Rows whose depth reads as null are skipped.
                if (depth != null) {
                    nodes.add(new LOCNode(rs.getInt("bnd"), depth.doubleValue(), rs.getDouble("csu")));
                }
            }
        } finally {
            ps.close();
        }
    }

    /** Put the node in its place: depth order, the younger first at the same depth */
    private void insertNode(LOCNode node) {
        int index = 0;
        for (LOCNode n : nodes) {
            // The node goes before the first node that is deeper by more than SAME_DEPTH, or at
            // the same depth with a larger CSU. E.g. with 100/5, 200/8, 200/12, inserting 200/10
            // stops at 200/12 and lands at index 2. An equal CSU goes after the existing node.
            if (n.depth > node.depth + SAME_DEPTH
                    || (Math.abs(n.depth - node.depth) < SAME_DEPTH && n.csu > node.csu)) {
                break;
            }
            index++;
        }
        nodes.add(index, node);
    }

    /** Insert the LOC row and its nodes; nothing is done in an unconnected model */
    void store(int wellID, int interpID) throws SQLException {
        // The row is inserted before the nodes. The status becomes STORED only after every node is
        // written, so a failure midway leaves it unchanged.
        if (!sbdb.isConnected()) {
            return;
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + sbdb.DBTableName("LOC") + " (well_id,interp_id,std_id,red,green,blue,linewidth,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?,?," + audit.sqlInsert(sbdb, stmt) + ")";
            PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                ps.setInt(1, wellID);
                ps.setInt(2, interpID);
                // A standard ID of 0 or less is stored as SQL NULL.
                if (stdID > 0) {
                    ps.setInt(3, stdID);
                } else {
                    ps.setNull(3, Types.INTEGER);
                }
                ps.setInt(4, colour.getRed());
                ps.setInt(5, colour.getGreen());
                ps.setInt(6, colour.getBlue());
                ps.setFloat(7, lineWidth);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
        for (LOCNode node : nodes) {
            storeNode(node, wellID, interpID);
        }
        status = STORED;
    }

    private void storeNode(LOCNode node, int wellID, int interpID) throws SQLException {
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery("INSERT INTO "
                + sbdb.DBTableName("LOCNODE") + " (well_id,interp_id,depth,csu,bnd) VALUES (?,?,?,?,?)"));
        try {
            ps.setInt(1, wellID);
            ps.setInt(2, interpID);
            ps.setDouble(3, node.depth);
            ps.setDouble(4, node.csu);
            ps.setInt(5, node.bnd);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private void deleteNodes(int wellID, int interpID) throws SQLException {
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                + sbdb.DBTableName("LOCNODE") + " WHERE well_id=? AND interp_id=?"));
        try {
            ps.setInt(1, wellID);
            ps.setInt(2, interpID);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** Update the LOC row's audit, and the given columns to the given values */
    private void updateRow(int wellID, int interpID, String columns, Object... values) throws SQLException {
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            // The audit is updated on a new Audit and assigned only after executeUpdate succeeds,
            // so a failed update leaves the held audit as it was.
            Audit temp = new Audit(audit);
            String sql = "UPDATE " + sbdb.DBTableName("LOC") + " SET " + columns + temp.sqlUpdate(sbdb, stmt, false)
                    + " WHERE well_id=? AND interp_id=?";
            PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                int i = 1;
                for (Object value : values) {
                    ps.setObject(i++, value);
                }
                ps.setInt(i++, wellID);
                ps.setInt(i, interpID);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            audit = temp;
        } finally {
            stmt.close();
        }
    }

    /** Rewrite the stored nodes after an edit */
    private void storeNodes(int wellID, int interpID) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        deleteNodes(wellID, interpID);
        for (LOCNode node : nodes) {
            storeNode(node, wellID, interpID);
        }
        updateRow(wellID, interpID, "");
    }

    /** Remove the LOC and its nodes from the database; nothing is done in an unconnected model */
    void delete(int wellID, int interpID) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        // Nodes are deleted before the row that they belong to.
        deleteNodes(wellID, interpID);
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery("DELETE FROM "
                + sbdb.DBTableName("LOC") + " WHERE well_id=? AND interp_id=?"));
        try {
            ps.setInt(1, wellID);
            ps.setInt(2, interpID);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        status = NOTSTORED;
    }

    /** Add a node, stored at once when the model is connected */
    void addNode(double depth, double csu, int bnd, int wellID, int interpID) throws SQLException {
        LOCNode node = new LOCNode(bnd, depth, csu);
        insertNode(node);
        if (sbdb.isConnected()) {
            storeNode(node, wellID, interpID);
        }
    }

    /** Add a node as an undoable edit */
    LOCNodeEdit addNode(int bnd, double depth, double csu, int wellID, int interpID)
            throws SQLException, InvalidFieldException {
        LOCNode node = new LOCNode(bnd, depth, csu);
        for (LOCNode n : nodes) {
            if (Math.abs(n.depth - depth) < SAME_DEPTH && Math.abs(n.csu - csu) < 1E-6) {
                throw new InvalidFieldException("The LOC already has a node at this depth and age");
            }
        }
        LOCNodeEdit edit = new LOCNodeEdit(null, node, wellID, interpID);
        edit.doEdit();
        return edit;
    }

    /** Change a node as an undoable edit; the node may not move past its neighbours */
    UndoableEdit updateNode(double depth, double csu, int bnd, LOCNode node, int wellID, int interpID)
            throws SQLException, InvalidFieldException, SBException {
        // LOCNode does not override equals, so indexOf finds this exact object and not an
        // equal-valued one.
        int index = nodes.indexOf(node);
        if (index < 0) {
            throw new SBException("Attempt to update node that is not in the LOC");
        }
        // The new depth may reach a neighbour's depth within SAME_DEPTH. E.g. with neighbours at
        // 100 and 200, 99.9995 is allowed and 99.5 is rejected. CSU is not checked.
        if (index > 0 && depth < nodes.get(index - 1).depth - SAME_DEPTH
                || index < nodes.size() - 1 && depth > nodes.get(index + 1).depth + SAME_DEPTH) {
            throw new InvalidFieldException("A LOC node cannot be moved past its neighbours");
        }
        LOCNodeEdit edit = new LOCNodeEdit(node, new LOCNode(bnd, depth, csu), wellID, interpID);
        edit.doEdit();
        return edit;
    }

    /**
     * Delete a node as an undoable edit; a node left alone at an unconformity becomes an ordinary
     * node. At least two nodes must remain.
     */
    SbugsCompoundEdit deleteNode(int wellID, int interpID, LOCNode node)
            throws SQLException, InvalidFieldException, SBException {
        if (!nodes.contains(node)) {
            throw new SBException("Attempt to delete node that is not in the LOC");
        }
        // Checked before anything changes, so a line of two nodes stays intact.
        if (nodes.size() <= 2) {
            throw new InvalidFieldException("A LOC must keep at least 2 nodes");
        }
        SbugsCompoundEdit edit = new SbugsCompoundEdit("delete LOC node");
        edit.addEdit(new LOCNodeEdit(node, null, wellID, interpID));
        if (node.bnd == UNCONFORMITY) {
            LOCNode partner = null;
            int nAtDepth = 0;
            for (LOCNode n : nodes) {
                // Searches the list as it stands before the deletion, counting the other nodes
                // within SAME_DEPTH of the deleted one.
                if (n != node && Math.abs(n.depth - node.depth) < SAME_DEPTH) {
                    partner = n;
                    nAtDepth++;
                }
            }
            // Only a single remaining unconformity partner is turned conformable; with two or more
            // left at that depth, they stay unconformities.
            if (nAtDepth == 1 && partner.bnd == UNCONFORMITY) {
                edit.addEdit(new LOCNodeEdit(partner, new LOCNode(CONFORMABLE, partner.depth, partner.csu),
                        wellID, interpID));
            }
        }
        edit.doEdits();
        return edit;
    }

    /** Mark the nodes that share a depth with another node as unconformities, and store them */
    void setUncf(int wellID, int interpID) throws SQLException {
        boolean changed = false;
        for (int i = 0; i < nodes.size(); i++) {
            LOCNode n = nodes.get(i);
            // Only adjacent nodes are compared, which relies on the depth order. E.g. depths 100,
            // 150, 150, 200 mark the two nodes at 150.
            boolean atUncf = (i > 0 && Math.abs(nodes.get(i - 1).depth - n.depth) < SAME_DEPTH)
                    || (i < nodes.size() - 1 && Math.abs(nodes.get(i + 1).depth - n.depth) < SAME_DEPTH);
            if (atUncf && n.bnd != UNCONFORMITY) {
                nodes.set(i, new LOCNode(UNCONFORMITY, n.depth, n.csu));
                changed = true;
            }
        }
        if (changed) {
            // Stored and notified only when a node changed. This is not an undoable edit and does
            // not commit.
            storeNodes(wellID, interpID);
            setChanged();
            notifyObservers();
        }
    }

    /** Undoable replacement, addition or removal of one node */
    public class LOCNodeEdit extends SbugsEdit {
        private final LOCNode original;
        private final LOCNode replacement;
        private final int wellID;
        private final int interpID;
        private final String presentationName;

        private LOCNodeEdit(LOCNode original, LOCNode replacement, int wellID, int interpID) {
            this.original = original;
            this.replacement = replacement;
            this.wellID = wellID;
            this.interpID = interpID;
            presentationName = original == null ? "add LOC node"
                    : replacement == null ? "delete LOC node" : "update LOC node";
        }

        private void change(LOCNode remove, LOCNode insert) {
            if (remove != null) {
                // List.remove uses equals, which is identity for LOCNode, so only that exact node
                // goes.
                nodes.remove(remove);
            }
            if (insert != null) {
                // Reinsertion through insertNode puts a moved node back in depth order.
                insertNode(insert);
            }
            try {
                // Each application rewrites all nodes and commits at once when connected.
                storeNodes(wellID, interpID);
                if (sbdb.isConnected()) {
                    sbdb.commit();
                }
            } catch (SQLException e) {
                sbdb.doRollback();
                // undo and redo cannot throw SQLException, so the cause is wrapped; doEdit unwraps
                // it again.
                throw new RuntimeException("Error storing LOC nodes", e);
            }
            // Observers are told only after storing succeeded.
            setChanged();
            notifyObservers();
        }

        @Override
        public void undo() {
            // Undo swaps the roles: the replacement is removed and the original reinserted.
            change(replacement, original);
            super.undo();
        }

        @Override
        public void redo() {
            change(original, replacement);
            super.redo();
        }

        /** The first application goes through redo; a database error is passed on as such */
        @Override
        public void doEdit() throws SQLException {
            try {
                redo();
            } catch (RuntimeException e) {
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                // Runtime exceptions without an SQLException cause are rethrown unchanged.
                throw e;
            }
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }
    }

    /** Change the colour of the line */
    public void setColour(Color colour, int wellID, int interpID) throws SQLException {
        if (sbdb.isConnected()) {
            // The row is written first, so if the update throws, the held colour stays as it was.
            updateRow(wellID, interpID, "red=?,green=?,blue=?,", colour.getRed(), colour.getGreen(), colour.getBlue());
        }
        this.colour = colour;
        setChanged();
        notifyObservers();
    }

    /**
     * CSU value at a depth, interpolated between the nodes above and below; the younger value at
     * an unconformity. Outside the nodes the end segments are extended when 'extrapolate' is
     * set, otherwise -1 is returned, as it is for a LOC with no nodes.
     */
    public double getAge(double depth, boolean extrapolate) {
        // E.g. nodes 100/10 and 200/20: depth 150 gives 10 + 10 × 50 / 100 = 15. Extrapolating to
        // 50 gives 10 + 10 × (-50) / 100 = 5.
        if (nodes.isEmpty()) {
            return -1;
        }
        LOCNode first = nodes.get(0);
        LOCNode last = nodes.get(nodes.size() - 1);
        if (depth < first.getDepth() || depth > last.getDepth()) {
            if (!extrapolate) {
                return -1;
            }
            if (nodes.size() == 1) {
                return first.getCsu();
            }
            return depth < first.getDepth() ? interpolate(first, nodes.get(1), depth)
                    : interpolate(nodes.get(nodes.size() - 2), last, depth);
        }
        LOCNode above = first;
        for (LOCNode n : nodes) {
            // A depth at a node returns the first such node, the younger one at an unconformity.
            // E.g. with 100/10, 200/20, 200/30, 300/40, depth 200 gives 20.
            if (Math.abs(n.getDepth() - depth) < SAME_DEPTH) {
                return n.getCsu();
            }
            if (n.getDepth() > depth) {
                return interpolate(above, n, depth);
            }
            // At an unconformity 'above' ends on the older node, so with the nodes above, depth
            // 250 interpolates from 200/30 to 300/40 and gives 35.
            above = n;
        }
        return last.getCsu();
    }
    private static double interpolate(LOCNode n1, LOCNode n2, double depth) {
        // Nodes at the same depth would divide by nearly zero, so the first node's value is used.
        if (Math.abs(n2.getDepth() - n1.getDepth()) < SAME_DEPTH) {
            return n1.getCsu();
        }
        return n1.getCsu() + (n2.getCsu() - n1.getCsu()) * (depth - n1.getDepth()) / (n2.getDepth() - n1.getDepth());
    }

    /** Compare with the LOC of the other model: the same line is stored, a different one part stored */
    void updateStatus(LOC loc) {
        // Compares through equals, so a null or different LOC gives PARTSTORED.
        status = equals(loc) ? STORED : PARTSTORED;
    }

    /** Same standard, colour, width and nodes */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LOC)) {
            return false;
        }
        LOC loc = (LOC) o;
        // Nodes are compared by position, so both lists must be in the same order.
        if (loc.stdID != stdID || !loc.colour.equals(colour) || Math.abs(loc.lineWidth - lineWidth) > 1E-4
                || loc.nodes.size() != nodes.size()) {
            return false;
        }
        for (int i = 0; i < nodes.size(); i++) {
            if (!nodes.get(i).sameAs(loc.nodes.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal LOCs share a hash.
        return stdID * 31 + nodes.size();
    }

    /** Set the analyst of a workspace LOC, for export under one user */
    void setAnalyst(Userdef newAnalyst) throws SQLException, SBException {
        // Only a LOC whose database is not connected may change its analyst.
        if (sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for LOC");
        }
        audit.setAnalyst(newAnalyst.getUsrID());
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = "";
        while (ind.length() < indent) {
            ind += ' ';
        }
        // The opening tag is not indented; the caller places it. Children get indent spaces.
        out.write("<LOC>\n");
        // StdID is omitted when 0, and reading then leaves the ID at 0.
        if (stdID > 0) {
            out.write(ind + "<StdID>" + stdID + "</StdID>\n");
        }
        out.write(ind + "<Red>" + colour.getRed() + "</Red>\n");
        out.write(ind + "<Green>" + colour.getGreen() + "</Green>\n");
        out.write(ind + "<Blue>" + colour.getBlue() + "</Blue>\n");
        out.write(ind + "<LineWidth>" + lineWidth + "</LineWidth>\n");
        out.write(ind + "<DepthUnits>" + units + "</DepthUnits>\n");
        for (LOCNode node : nodes) {
            // Depths are converted from metres into units, and DepthUnits records which, so the
            // XML constructor converts them back.
            out.write(ind + "<Node><Depth>" + SB.convFromM(node.depth, units) + "</Depth><CSU>" + node.csu
                    + "</CSU><Bnd>" + node.bnd + "</Bnd></Node>\n");
        }
        audit.writeXML(out, indent);
        out.write("</LOC>\n");
    }

    public List<LOCNode> getNodes() {
        // A read-only view over the live list, so it reflects later edits and rejects changes.
        return Collections.unmodifiableList(nodes);
    }
    public Iterator<LOCNode> getNodeIterator() {
        return getNodes().iterator();
    }
    public LOCNode getNode(int index) {
        return nodes.get(index);
    }
    public int getSize() {
        return nodes.size();
    }
    /** Smallest CSU value of the nodes, 0 without nodes */
    public double getMinAge() {
        // Starting at Double.MAX_VALUE lets the first node's CSU win; an empty line gives 0.
        double min = nodes.isEmpty() ? 0 : Double.MAX_VALUE;
        for (LOCNode n : nodes) {
            min = Math.min(min, n.getCsu());
        }
        return min;
    }
    /** Largest CSU value of the nodes, 0 without nodes */
    public double getMaxAge() {
        // -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double.
        double max = nodes.isEmpty() ? 0 : -Double.MAX_VALUE;
        for (LOCNode n : nodes) {
            max = Math.max(max, n.getCsu());
        }
        return max;
    }
    /** Depth of the first node, 0 without nodes */
    public double getTopDepth() {
        return nodes.isEmpty() ? 0 : nodes.get(0).getDepth();
    }
    /** Depth of the last node, 0 without nodes */
    public double getBaseDepth() {
        return nodes.isEmpty() ? 0 : nodes.get(nodes.size() - 1).getDepth();
    }
    /** ID of the composite standard preferred for this LOC, 0 if none */
    public int getStdIDPref() {
        return stdID;
    }
    public Color getColour() {
        return colour;
    }
    public Color getStatus() {
        return status;
    }
    public Audit getAudit() {
        // Returns a new Audit built from the field, not the field itself.
        return new Audit(audit);
    }
    Date getUpdated() {
        return audit.updated;
    }
}
