/*
 * One dictionary event placed at a CSU value in a composite standard, with its type and its audit.
 * Instances are made only through Builder.build, which requires an event. Only the event can
 * change afterwards, through setSBEvent, and package code also reaches the audit directly. store
 * writes the CMPSTDEV row, and writeXML writes the element that CompositeStandard's XML
 * constructor reads back. The static prefixes are shared by every instance's toString.
 */
package model2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An event of the event dictionary placed in a composite standard at a CSU value (composite
 * standard unit, an age when the standard uses an age scale). Rows of table CMPSTDEV.
 */
public class CompositeStandardEvent {

    /** Prefixes shown before the event name for tops and bases (database preferences EVENTPRXCT/CB) */
    private static String topPrefix = "LAD";
    /**
     * The prefixes are static, so setPrefixes changes how every event is shown at once.
     */
    private static String basePrefix = "FAD";

    /**
     * Not final, so setSBEvent can point it at another event.
     */
    private SBEvent event;
    private final SBEvent.EventType type;
    private final double csu;
    /**
     * Package-visible and mutable. CompositeStandard.setAnalyst changes it through this field.
     */
    final Audit audit;

    private CompositeStandardEvent(Builder b) {
        event = b.event;
        type = b.type;
        csu = b.csu;
        audit = b.audit;
    }

    /**
     * Set the prefixes for top and base events; an empty or null prefix keeps the current one.
     */
    static void setPrefixes(String top, String base) {
        // Values are stored trimmed, and a blank value is ignored, so a prefix can never become
        // empty through this method.
        if (top != null && !top.trim().isEmpty()) {
            topPrefix = top.trim();
        }
        if (base != null && !base.trim().isEmpty()) {
            basePrefix = base.trim();
        }
    }

    /** Builder gathers the values of a composite standard event */
    public static class Builder {
        private SBEvent event;
        /**
         * The defaults are type TOP, CSU 0.0 and a blank audit; setters given null keep these
         * values.
         */
        private SBEvent.EventType type = SBEvent.EventType.TOP;
        private double csu;
        private Audit audit = new Audit();

        public static Builder copyOf(CompositeStandardEvent e) {
            Builder b = new Builder();
            b.event = e.event;
            b.type = e.type;
            b.csu = e.csu;
            // The audit is copied but the event is shared with the original.
            b.audit = new Audit(e.audit);
            return b;
        }
        public Builder event(SBEvent event) {
            this.event = event;
            return this;
        }
        public SBEvent.EventType getType() {
            return type;
        }

        public Builder type(SBEvent.EventType type) {
            // A null type is ignored, so the builder keeps its previous type.
            if (type != null) {
                this.type = type;
            }
            return this;
        }
        public Builder csu(double csu) {
            this.csu = csu;
            return this;
        }
        public Builder audit(Audit audit) {
            if (audit != null) {
                this.audit = audit;
            }
            return this;
        }
        public SBEvent getEvent() {
            return event;
        }
        public double getCSU() {
            return csu;
        }

        CompositeStandardEvent build() {
            // Callers may check getEvent before this point; without an event there would be no
            // ev_id to store.
            if (event == null) {
                throw new IllegalStateException("Attempt to build composite standard event with no event");
            }
            return new CompositeStandardEvent(this);
        }
    }

    /** Insert the row of this event in composite standard stdID */
    void store(SBdb db, int stdID) throws SQLException {
        Statement stmt = db.getDatabase().createStatement();
        try {
            String sql = "INSERT INTO " + db.DBTableName("CMPSTDEV") + " (std_id,ev_id,ev_type,csu,"
                    + Audit.sqlFieldString() + ") VALUES (?,?,?,?," + audit.sqlInsert(db, stmt) + ")";
            PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql));
            try {
                ps.setInt(1, stdID);
                ps.setInt(2, event.getEvID());
                // The type is stored as the one-character code from getEvType, not as the enum
                // name that writeXML uses.
                ps.setString(3, String.valueOf(getEvType()));
                ps.setDouble(4, csu);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
    }

    void writeXML(BufferedWriter out, String ind, int indent) throws IOException {
        out.write(ind + "<CompositeEvent>\n");
        out.write(ind + "<EventID>" + event.getEvID() + "</EventID>\n");
        // The enum name is written here and is parsed back with SBEvent.EventType.getType.
        out.write(ind + "<Type>" + type.name() + "</Type>\n");
        out.write(ind + "<CSU>" + csu + "</CSU>\n");
        audit.writeXML(out, indent);
        out.write(ind + "</CompositeEvent>\n");
    }

    /** Whether the builder describes this event: same dictionary event, type and CSU */
    boolean equalsBuilder(Builder b) {
        // Events are matched by evID, so equal IDs from different databases count as the same
        // event. CSUs within 1E-6 count as equal, so 10.0 matches 10.0000005.
        return b.event != null && b.event.getEvID() == event.getEvID() && b.type == type
                && Math.abs(b.csu - csu) < 1E-6;
    }

    void setSBEvent(SBEvent event) {
        this.event = event;
    }

    public SBEvent getEvent() {
        return event;
    }
    public int getEvID() {
        return event.getEvID();
    }
    public SBEvent.EventType getType() {
        return type;
    }
    /** The occurrence code as held in the database: 'F' top, 'L' base, blank single */
    public char getEvType() {
        return WellEvent.dbChar(type);
    }
    public double getCSU() {
        return csu;
    }
    public Audit getAudit() {
        return new Audit(audit);
    }

    @Override
    public String toString() {
        String prefix = type == SBEvent.EventType.TOP ? topPrefix
                : type == SBEvent.EventType.BASE ? basePrefix : "";
        // Only events that are neither TOP nor BASE get an empty prefix and are shown by name
        // alone.
        return prefix.isEmpty() ? event.getName() : prefix + " " + event.getName();
    }
}
