/*
 * Represents a dictionary event picked at a sample of a well within one interpretation, stored as
 * an EVENTS row keyed by well, interpretation, sample, event and occurrence code. Builder gathers
 * the values: build checks that an event and a sample are set, and the overload with IDs also
 * inserts the row when connected. delete, move and load share one key clause through keyCondition
 * and bindKey. status tracks whether the event is stored, in conflict or only partly matched by
 * another list. The static top and base prefixes are shared by every instance and only affect
 * display.
 */
package model2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

import util.SB;
import util.SBException;
import util.SbugsStatus;
import util.SortEntry;

/**
 * An event of the event dictionary picked at a sample of a well, in one interpretation
 * (table EVENTS). The row is keyed by well, interpretation, sample, event and occurrence type.
 */
public class WellEvent implements SbugsStatus, SortEntry {

    /** Prefixes shown before the event name for tops and bases (database preferences EVENTPRXWT/WB). */
    private static String topPrefix = "FDO";
    /**
     * Both prefixes are static, so setPrefixes changes the display of every well event in every
     * model.
     */
    private static String basePrefix = "LDO";

    private final SBdb sbdb;
    private SBEvent event;
    private Sample sample;
    private final SBEvent.EventType type;
    private Discipline discipline;
    private int analyst;                // user ID, 0 if none
    private String qualifier;
    private String comments;
    private String source;
    private String company;
    private Audit audit;
    /**
     * Starts as NOTSTORED. store and load set STORED, delete sets NOTSTORED, and updateStatus can
     * set CONFLICT or PARTSTORED.
     */
    Color status = NOTSTORED;

    /**
     * The builder's Audit object is taken as it is; only copyOf makes a copy of the audit.
     */
    private WellEvent(Builder b, SBdb sbdb) {
        this.sbdb = sbdb;
        event = b.event;
        sample = b.sample;
        type = b.type;
        discipline = b.discipline;
        analyst = b.analyst;
        qualifier = b.qualifier;
        comments = b.comments;
        source = b.source;
        company = b.company;
        audit = b.audit;
        status = b.status;
    }

    /**
     * Set the prefixes for top and base events; an empty or null prefix keeps the current one.
     */
    static void setPrefixes(String top, String base) {
        // Values are trimmed, and blank input is ignored, so "  " keeps "FDO" as the top prefix.
        if (top != null && !top.trim().isEmpty()) {
            topPrefix = top.trim();
        }
        if (base != null && !base.trim().isEmpty()) {
            basePrefix = base.trim();
        }
    }

    /**
     * Prefix for an occurrence code as held in the database: 'F' top, 'L' base, anything else
     * (single) has none.
     */
    public static String getType(char charType) {
        // For example, 'F' gives the current top prefix, 'L' the base prefix, and ' ' gives an
        // empty string.
        if (charType == 'F') {
            return topPrefix;
        }
        if (charType == 'L') {
            return basePrefix;
        }
        return "";
    }

    /** The occurrence code written to the database; single events are blank. */
    static char dbChar(SBEvent.EventType type) {
        // Single events are stored with a blank code; every other type uses its own character.
        return type == SBEvent.EventType.SINGLE ? ' ' : type.getChar();
    }

    /** Builder gathers the values of a well event */
    public static class Builder {
        private SBEvent event;
        private Sample sample;
        /**
         * The type defaults to TOP, and type(null) leaves the current type.
         */
        private SBEvent.EventType type = SBEvent.EventType.TOP;
        private Discipline discipline;
        private int analyst;
        private String qualifier;
        private String comments;
        private String source;
        private String company;
        /**
         * Each builder starts with its own new Audit, and audit(null) keeps it.
         */
        private Audit audit = new Audit();
        /**
         * This field is package-visible so that load can mark the event STORED before building it.
         */
        Color status = NOTSTORED;

        public static Builder copyOf(WellEvent e) {
            Builder b = new Builder();
            b.event = e.event;
            b.sample = e.sample;
            b.type = e.type;
            b.discipline = e.discipline;
            b.analyst = e.analyst;
            b.qualifier = e.qualifier;
            b.comments = e.comments;
            b.source = e.source;
            b.company = e.company;
            // The audit is copied so that changes made through the builder do not reach the source
            // event. status is not copied, so a built copy starts as NOTSTORED.
            b.audit = new Audit(e.audit);
            return b;
        }
        public Builder event(SBEvent event) {
            this.event = event;
            return this;
        }
        public Builder sample(Sample sample) {
            this.sample = sample;
            return this;
        }
        public Builder type(SBEvent.EventType type) {
            if (type != null) {
                this.type = type;
            }
            return this;
        }
        public Builder discID(Discipline discipline) {
            this.discipline = discipline;
            return this;
        }
        public Builder analyst(int analyst) {
            // Zero or a negative value becomes 0, meaning no analyst, which store writes as NULL.
            this.analyst = analyst > 0 ? analyst : 0;
            return this;
        }
        public Builder qualifier(String qualifier) {
            this.qualifier = qualifier;
            return this;
        }
        public Builder comments(String comments) {
            this.comments = comments;
            return this;
        }
        public Builder source(String source) {
            this.source = source;
            return this;
        }
        public Builder company(String company) {
            this.company = company;
            return this;
        }
        public Builder audit(Audit audit) {
            if (audit != null) {
                this.audit = audit;
            }
            return this;
        }
        public SBEvent getSBEvent() {
            return event;
        }
        public Sample getSample() {
            return sample;
        }
        /** The occurrence code as held in the database */
        public char getType() {
            return dbChar(type);
        }

        /** Build the event in memory only */
        public WellEvent build(SBdb sbdb) {
            if (event == null) {
                throw new IllegalStateException("Attempt to build well event with no event");
            }
            if (sample == null) {
                throw new IllegalStateException("Attempt to build well event with no sample: " + event);
            }
            return new WellEvent(this, sbdb);
        }

        /** Build the event and store it in the database when the model is connected */
        public WellEvent build(SBdb sbdb, int wellID, int interpID) throws SQLException, SBException {
            WellEvent e = build(sbdb);
            // Without a connection the event exists in memory only and keeps the builder's status.
            if (sbdb.isConnected()) {
                e.store(wellID, interpID);
            }
            return e;
        }
    }

    private void store(int wellID, int interpID) throws SQLException, SBException {
        // Both IDs must be at least 1, so an event whose sample has ID 0 throws before any SQL is
        // run.
        if (wellID < 1 || sample.getSampID() < 1) {
            throw new SBException("Attempt to store event '" + this + "' for well " + wellID
                    + " with sample ID " + sample.getSampID());
        }
        // The plain statement is only for audit.sqlInsert and stays open until the insert has run.
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + sbdb.DBTableName("EVENTS")
                    + " (well_id,interp_id,samp_id,ev_id,ev_type,disc_id,analyst,qualifier,comments,source,company,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?,?,?,?,?,?,?,?," + audit.sqlInsert(sbdb, stmt) + ")";
            PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                ps.setInt(1, wellID);
                ps.setInt(2, interpID);
                ps.setInt(3, sample.getSampID());
                ps.setInt(4, event.getEvID());
                ps.setString(5, String.valueOf(dbChar(type)));
                // A null discipline is stored as NULL; an analyst of 0 is stored as NULL as well.
                if (discipline != null) {
                    ps.setString(6, String.valueOf(discipline.getChar()));
                } else {
                    ps.setNull(6, Types.VARCHAR);
                }
                if (analyst > 0) {
                    ps.setInt(7, analyst);
                } else {
                    ps.setNull(7, Types.INTEGER);
                }
                ps.setString(8, qualifier);
                ps.setString(9, comments);
                ps.setString(10, source);
                ps.setString(11, company);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
        // status becomes STORED only after executeUpdate returns, so a failed insert leaves it as
        // it was.
        status = STORED;
    }

    /** Condition on the key of a row; a single event matches any code other than top or base */
    private static String keyCondition(SBEvent.EventType type) {
        // Single events are matched by any code other than F or L, so their clause has four
        // parameters instead of five.
        return " WHERE well_id=? AND interp_id=? AND samp_id=? AND ev_id=? AND "
                + (type == SBEvent.EventType.SINGLE ? "ev_type NOT IN ('F','L')" : "ev_type=?");
    }
    /** Bind the values of keyCondition from parameter 'index' on */
    private static void bindKey(PreparedStatement ps, int index, int wellID, int interpID, int sampID, int evID,
            SBEvent.EventType type) throws SQLException {
        // With index 1 this binds well 1, interpretation 2, sample 3, event 4 and, except for
        // singles, the type at 5. move starts at 2 because parameter 1 is the new interpretation.
        ps.setInt(index++, wellID);
        ps.setInt(index++, interpID);
        ps.setInt(index++, sampID);
        ps.setInt(index++, evID);
        if (type != SBEvent.EventType.SINGLE) {
            ps.setString(index, String.valueOf(type.getChar()));
        }
    }

    /** Remove this event from the database; nothing is done in an unconnected model */
    void delete(int wellID, int interpID) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(
                sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("EVENTS") + keyCondition(type)));
        try {
            // The key is built from the current sample and event, so these must still match the
            // stored row when this is called.
            bindKey(ps, 1, wellID, interpID, getSampID(), event.getEvID(), type);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        status = NOTSTORED;
    }

    /** Move the stored event to another interpretation of the same well */
    void move(int wellID, int interpID, int newInterpID) throws SQLException {
        if (!sbdb.isConnected()) {
            return;
        }
        Statement stmt = sbdb.getDatabase().createStatement();
        try {
            // Audit changes are made on a copy that becomes this event's audit only after the
            // update succeeds, so a failure leaves the audit unchanged.
            Audit temp = new Audit(audit);
            String sql = "UPDATE " + sbdb.DBTableName("EVENTS") + " SET interp_id=?,"
                    + temp.sqlUpdate(sbdb, stmt, false) + keyCondition(type);
            PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
            try {
                ps.setInt(1, newInterpID);
                bindKey(ps, 2, wellID, interpID, getSampID(), event.getEvID(), type);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            audit = temp;
        } finally {
            stmt.close();
        }
    }

    /**
     * Load one event from the database. When 'event' is given it is refreshed in place and
     * returned; null is returned when the row no longer exists.
     */
    static WellEvent load(SBdb sbdb, Well well, int interpID, int evID, int sampID,
            SBEvent.EventType type, WellEvent event) throws SQLException, SBException {
        String sql = "SELECT disc_id,analyst,qualifier,comments,source,company," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("EVENTS") + keyCondition(type);
        PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
        try {
            bindKey(ps, 1, well.getWellID(), interpID, sampID, evID, type);
            ResultSet rs = ps.executeQuery();
            // When the row is missing, null is returned and any given event is left untouched.
            if (!rs.next()) {
                return null;
            }
            Builder b = new Builder();
            // The sample comes from the well and the event from sbdb. Building a new event throws
            // IllegalStateException if either of them is null.
            b.event(sbdb.getSBEvent(evID)).sample(well.getSample(sampID)).type(type);
            String discID = rs.getString("disc_id");
            if (discID != null && !discID.trim().isEmpty()) {
                b.discID(Discipline.getDisc(discID.trim().charAt(0)));
            }
            b.analyst(rs.getInt("analyst")).qualifier(rs.getString("qualifier"));
            b.comments(rs.getString("comments")).source(rs.getString("source")).company(rs.getString("company"));
            b.audit(new Audit(rs));
            b.status = STORED;
            if (event == null) {
                return b.build(sbdb);
            }
            // type is final and already matched by the key, so only the other fields are refreshed
            // in place.
            event.event = b.event;
            event.sample = b.sample;
            event.discipline = b.discipline;
            event.analyst = b.analyst;
            event.qualifier = b.qualifier;
            event.comments = b.comments;
            event.source = b.source;
            event.company = b.company;
            event.audit = b.audit;
            event.status = STORED;
            return event;
        } finally {
            ps.close();
        }
    }

    /** Read an event written by writeXML; the samples and dictionary events must be read first */
    static Builder parse(SBdb db, WsWell well, Element xml) throws SQLException, SBException, ParseException {
        String strg;
        Builder b = new Builder();
        // SampleID and EventID are required and must be numeric, and the sample must already be in
        // the well.
        if ((strg = xml.getChildTextNormalize("SampleID")) == null) {
            throw new SBException("Well event with no sample ID in: " + well);
        }
        b.sample(well.getSample(Integer.parseInt(strg)));
        if ((strg = xml.getChildTextNormalize("EventID")) == null) {
            throw new SBException("Well event with no event ID in: " + well);
        }
        b.event(db.getSBEvent(Integer.parseInt(strg)));
        if ((strg = xml.getChildTextNormalize("Type")) != null) {
            // Type holds the enum name written by writeXML. When it is absent the builder keeps
            // TOP.
            b.type(SBEvent.EventType.getType(strg));
        }
        if ((strg = xml.getChildTextNormalize("Discipline")) != null && !strg.isEmpty()) {
            b.discID(Discipline.getDisc(strg.charAt(0)));
        }
        if ((strg = xml.getChildTextNormalize("Analyst")) != null) {
            b.analyst(Integer.parseInt(strg));
        }
        // These elements are read without normalising, and absent ones give null.
        b.qualifier(xml.getChildText("Qualifier"));
        b.comments(xml.getChildText("Comments"));
        b.source(xml.getChildText("Source"));
        b.company(xml.getChildText("Company"));
        Element el = xml.getChild("Audit");
        if (el != null) {
            b.audit(new Audit(db, el));
        }
        return b;
    }

    void writeXML(BufferedWriter out, int indent, char units) throws IOException {
        String ind = "";
        while (ind.length() < indent) {
            ind += ' ';
        }
        out.write("<WellEvent>\n");
        out.write(ind + "<SampleID>" + sample.getSampID() + "</SampleID>\n");
        out.write(ind + "<EventID>" + event.getEvID() + "</EventID>\n");
        out.write(ind + "<EventName>" + SB.getXMLstring(event.getName()) + "</EventName>\n");
        // The type is written as the enum constant name, not the database code.
        out.write(ind + "<Type>" + type.name() + "</Type>\n");
        if (discipline != null) {
            out.write(ind + "<Discipline>" + discipline.getChar() + "</Discipline>\n");
        }
        if (analyst > 0) {
            out.write(ind + "<Analyst>" + analyst + "</Analyst>\n");
        }
        writeXMLString(out, ind, "Qualifier", qualifier);
        writeXMLString(out, ind, "Comments", comments);
        writeXMLString(out, ind, "Source", source);
        writeXMLString(out, ind, "Company", company);
        audit.writeXML(out, indent);
        out.write("</WellEvent>\n");
    }
    private static void writeXMLString(BufferedWriter out, String ind, String tag, String value) throws IOException {
        // Null or empty values are left out, so parse gets null for them.
        if (value != null && !value.isEmpty()) {
            out.write(ind + "<" + tag + ">" + SB.getXMLstring(value) + "</" + tag + ">\n");
        }
    }

    /**
     * Compare with the events of a list. In its own list a second event with the same sample,
     * event and type is a conflict; in another model's list an equivalent event makes this one
     * stored, or part stored when its details differ.
     */
    void updateStatus(List<WellEvent> list) {
        // The match is the first other event with the same sort entry, meaning the same sample,
        // the same event name ignoring case and the same code.
        WellEvent match = null;
        for (WellEvent e : list) {
            if (e != this && getSortEntry().equals(e.getSortEntry())) {
                match = e;
                break;
            }
        }
        // WellEvent does not override equals, so contains tests identity and is true only for the
        // event's own list.
        if (list.contains(this)) {
            status = match != null ? CONFLICT : NOTSTORED;
        } else if (match == null) {
            status = NOTSTORED;
        } else if (same(qualifier, match.qualifier) && same(comments, match.comments)
                && same(source, match.source) && same(company, match.company)
                && discipline == match.discipline) {
            status = STORED;
        } else {
            status = PARTSTORED;
        }
    }
    private static boolean same(String s1, String s2) {
        // null and blank count as equal, and surrounding spaces are ignored, so " a " equals "a".
        return (s1 == null ? "" : s1.trim()).equals(s2 == null ? "" : s2.trim());
    }

    /** Replace the donor sample by the target; true if this event was at the donor sample */
    boolean mergeSamples(Sample donor, Sample target) {
        // The sample is compared by reference, not by ID.
        if (sample == donor) {
            sample = target;
            return true;
        }
        return false;
    }

    void setEvent(SBEvent event) {
        this.event = event;
    }

    /** Set the analyst of a workspace event, for export under one user */
    void setAnalyst(Userdef newAnalyst) throws SQLException, SBException {
        // Allowed only in an unconnected model. The event's analyst is replaced only when one was
        // set, but the audit's analyst is always replaced.
        if (sbdb != null && sbdb.isConnected()) {
            throw new SBException("Attempt to set analyst on connected database for well event: " + this);
        }
        if (analyst > 0) {
            analyst = newAnalyst.getUsrID();
        }
        audit.setAnalyst(newAnalyst.getUsrID());
    }

    /** Depth order of the sample, then event name and occurrence code */
    @Override
    public String getSortEntry() {
        // For example, the top event "Abc" gives the sample's entry followed by "|ABC|F".
        return sample.getSortEntry() + '|' + event.getName().toUpperCase() + '|' + dbChar(type);
    }

    /**
     * @param withType prefix the top/base prefix
     * @param withQualifier include the qualifier
     * @param abbreviate abbreviate the genus when the event is named after its taxon
     */
    public String toString(boolean withType, boolean withQualifier, boolean abbreviate) {
        String s = "";
        if (withType) {
            String prefix = getType(dbChar(type));
            // Singles have an empty prefix, so no leading space is added.
            if (!prefix.isEmpty()) {
                s = prefix + " ";
            }
        }
        if (withQualifier && qualifier != null && !qualifier.trim().isEmpty()) {
            s += qualifier.trim() + " ";
        }
        Taxon taxon = event.getTaxon();
        // The genus is abbreviated only when the event name equals the taxon's full string.
        if (abbreviate && taxon != null && event.getName().equals(taxon.toString(false, false, false))) {
            s += taxon.toGenString(true, false);
        } else {
            s += event.getName();
        }
        return s;
    }

    @Override
    public String toString() {
        return toString(true, true, false);
    }

    public Color getStatus() {
        return status;
    }
    public SBEvent getEvent() {
        return event;
    }
    public SBEvent getSbEvent() {
        return event;
    }
    public Sample getSample() {
        return sample;
    }
    public int getSampID() {
        return sample.getSampID();
    }
    public SBEvent.EventType getTypeObj() {
        return type;
    }
    /** The occurrence code as held in the database: 'F' top, 'L' base, blank single */
    public char getCharType() {
        return dbChar(type);
    }
    public Discipline getDiscipline() {
        return discipline;
    }
    public int getAnalyst() {
        return analyst;
    }
    /** Abbreviation of the analyst, empty if none */
    public String getAnalystString() {
        if (analyst <= 0) {
            return "";
        }
        try {
            Userdef user = sbdb.getUser(analyst);
            // An unknown user ID gives an empty string, and an SQLException is rethrown unchecked.
            return user != null ? user.getAbr() : "";
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read analyst of event: " + this, e);
        }
    }
    public String getComments() {
        return comments;
    }
    public String getSource() {
        return source;
    }
    public String getCompany() {
        return company;
    }
    public Audit getAudit() {
        // A copy is returned, so callers cannot change this event's audit.
        return new Audit(audit);
    }
    Date getUpdated() {
        return audit.updated;
    }
}
