package model2;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import javax.swing.JOptionPane;
import util.SB;
import util.SBException;

public class Well extends Observable implements Comparable {

    final SBdb db;					// Main database pointer
    int wellID = 0; 				// Key to database, the unique ID of this well

    WellHeader header = new WellHeader();
    private List<Sample> samples = null;
    private List<AnalystHeader> analystHeaders = null;

    List<WellInterp> interps = new LinkedList<>();		// List of well interpretations

    public void loadSamples() throws SQLException, SBException {
        try {
            if (db == null || !db.isConnected()) {
                return;
            }
            System.out.println("WellID: " + wellID + " Loading samples...");
            if (samples == null) {
                samples = new LinkedList<>();
            }

            if (wellID > 0) {
                // load up samples if we have any
                String sql = "SELECT samp_id,top_depth,base_depth,type,grid_x,grid_y,label,"
                        + Audit.sqlFieldString();
                sql += " FROM " + db.DBTableName("SAMPLES");
                sql += " WHERE well_id=" + wellID;
                sql += " ORDER BY base_depth, top_depth, type, samp_id";
                sql = db.modQuery(sql);

                Statement stmt = db.getDatabase().createStatement();
                ResultSet rs = stmt.executeQuery(sql);

                boolean askDuplicates = false;
                boolean mergeDuplicates = false;

                while (rs.next()) {
                    int sampID = rs.getInt("samp_id");
                    BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", db.getDBType() == SBdb.DBType.SQLITE);
                    BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", db.getDBType() == SBdb.DBType.SQLITE);
                    String sampleType = rs.getString("type");
                    int gridX = rs.getInt("grid_x");
                    int gridY = rs.getInt("grid_y");
                    String label = rs.getString("label");
                    Audit audit = new Audit(rs);

                    // create the new sample
                    Sample sample = new Sample(db, type(), sampID, topDepth == null ? null : topDepth.
                            doubleValue(), baseDepth == null ? null : baseDepth.doubleValue(),
                            sampleType, gridX, gridY, label, audit);
                    // add it to the list but first check no overlaps. 
                    // If so add the label "DUPLICATE" and advise user.
                    boolean exists = false;
                    for (int i = 0; i < samples.size(); i++) {
                        Sample exist = samples.get(i);
                        if (sample.compareTo(exist) == 0) {
                            if (exist.getSampID() == sample.getSampID() || exist.getSampID() <= 0) {
                                exists = true;
                                break;
                            }
                            if (SB.hasGUI) {
                                if (!askDuplicates) {
                                    int opt = JOptionPane.showConfirmDialog(null,
                                            "Warning: Duplicate sample found at depth: " + sample.toString(header.getWellUnits()) + "\nDo you want to attempt to auto-merge ALL such duplicates?",
                                            "Duplicates", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                    if (opt == JOptionPane.YES_OPTION) {
                                        mergeDuplicates = true;
                                    }
                                    askDuplicates = true;
                                }
                                if (mergeDuplicates) {
                                    String reason = mergeSampleCheckConflicts(exist, sample);
                                    if (reason == null) {
                                        mergeSamples(sample, exist);
                                        exists = true;
                                        break;
                                    }
                                    JOptionPane.showMessageDialog(null,
                                            "Duplicate sample at depth: " + sample.toString(header.getWellUnits()) + "\ncannot be merged because: " + reason,
                                            "Well: " + getWellName(), JOptionPane.WARNING_MESSAGE);
                                } else {
                                    JOptionPane.showMessageDialog(null,
                                            "Warning: Duplicate sample found.\nYou must merge sample labelled as DUPLICATE at depth: " + sample.toString(header.getWellUnits()) + "\nUse Samples menu: merge.",
                                            "Well: " + getWellName(), JOptionPane.WARNING_MESSAGE);

                                }
                            }
                            System.out.println("Warning: Duplicate sample for well: " + this + ", sample: " + sample + ", ID: " + sample.getSampID() + " Original sample ID: " + exist.getSampID());
                            sample.setLabel(sample.getLabel() + "DUPLICATE");
                        }
                    }
                    if (!exists) {
                        Sample.insert(samples, sample, header.getWellUnits());
                    }
                }
                stmt.close();
                loadSampleLithology();
                loadSampleAges(0);
                if (mergeDuplicates) {
                    getDataModel().commit();
                }
            }
            for (int i = 0; i < samples.size(); i++) {
                Sample sample = samples.get(i);
            }
        } catch (SBException se) {
            throw new SBException("Well : " + this + ". Loading samples:" + se.getMessage());
        }
    }

    public double getMinAge(int interpID) {
        double age = 99999;
        for (Sample s : samples) {	// for every sample
            if (s == null) {
                System.out.println("Warning: null sample pointer in Well.getMinAge");
            } else if ((s.getAge(interpID) != null) && (s.getAge(interpID) < age)) {
                age = s.getAge(interpID);
            }
        }
        if (age > 1000.0) {
            age = 0;	// no sample age found
        }
        return age;
    }

    public double getMaxAge(int interpID) {
        double age = 0;
        for (Sample s : samples) { // for every sample
            if (s == null) {
                System.out.println("Warning: null sample pointer in Well.getMaxAge");
            } else if ((s.getAge(interpID) != null) && (s.getAge(interpID) > age)) {
                age = s.getAge(interpID);
            }
        }
        return age;
    }

    public void loadSampleAges(WellInterp wellInterp) throws SQLException, SBException {
        loadSampleAges(wellInterp.interpID);
    }

    public void loadSampleAges(int interpID) throws SQLException, SBException {
        String sql = "SELECT samp_id,age,age_below,ageplus,ageminus,ratio"
                + " FROM " + db.DBTableName("SBSSR");
        sql += " WHERE well_id=" + wellID;
        sql += " AND interp_id=" + interpID;
        sql = db.modQuery(sql);
        Statement stmt = db.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        getSamples();
        while (rs.next()) {
            int sampID = rs.getInt("samp_id");
            Sample sample = getSample(sampID);
            if (sample != null) {
                Double age = rs.getDouble("age");
                Double ageBelow = rs.getDouble("age_below");
                Float ageErrorPlus = rs.getFloat("ageplus");
                Float ageErrorMinus = rs.getFloat("ageminus");
                Double ratio = rs.getDouble("ratio");
                sample.setAge(interpID, age, ageBelow, ageErrorPlus, ageErrorMinus, ratio, wellID);
            } else {
                System.out.println("Cannot find sample: " + sampID + " in loadSampleAges");
            }
        }
        stmt.close();
    }

    public void deleteSampleAges(int interpID) throws SQLException, SBException {
        String sql = "DELETE FROM " + db.DBTableName("SBSSR");
        sql += " WHERE well_id=" + wellID;
        sql += " AND interp_id=" + interpID;
        sql = db.modQuery(sql);
        Statement stmt = db.getDatabase().createStatement();
        stmt.executeUpdate(sql);
        Iterator sampleIterator = samples.iterator();
        while (sampleIterator.hasNext()) {
            Object o = ((Sample) sampleIterator.next());
            Sample sample = (Sample) o;
            if (sample.hasAgeData(interpID)) {
                sample.removeAgeData(interpID);
            }
        }
        stmt.close();
    }

    public double getTopSampleDepth() throws SBException, SQLException {
        if (getSamples().size() > 0) {
            Sample sample = samples.get(0);
            return sample.getDepth('M');
        }
        return 0.0d;
    }

    public double getBaseSampleDepth() throws SBException, SQLException {
        if (getSamples().size() > 0) {
            Sample sample = samples.get(samples.size() - 1);
            return sample.getDepth('M');
        }

        return 0.0d;
    }

    public Sample getBaseSample(boolean correctDepths, boolean correctCuttings) throws SBException, SQLException {
        if (getSamples().isEmpty()) {
            return null;
        }
        if (!correctDepths && !correctCuttings) {
            Sample sample = samples.get(samples.size() - 1);
        }
        double deepestCorrDepth = -1D;
        Sample deepestSample = null;
        for (Sample sample : getSamples()) {
            double corrDepth = getCorrectedDepth(sample.getDepth());
            if (corrDepth > deepestCorrDepth) {
                deepestCorrDepth = corrDepth;
                deepestSample = sample;
            }
        }
        return deepestSample;
    }

    void loadSampleLithology() throws SQLException, SBException {
        String sql = "SELECT samp_id,lith_id,percnt"
                + " FROM " + db.DBTableName("SBSLITH");
        sql += " WHERE well_id=" + wellID;
        sql += " ORDER BY samp_id";
        Statement stmt = db.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(db.modQuery(sql));
        int lastID = 0;
        Sample sample = null;
        while (rs.next()) {
            int sampID = rs.getInt("samp_id");
            if (sampID != lastID) {
                sample = getSample(sampID);
                if (sample == null) {
                    throw new SBException("Cannot find sample: " + sampID + " in loadSampleAges");
                }
                sample.sampleLithology.getLithology().clear();
                lastID = sampID;
            }
            int lithID = rs.getInt("lith_id");
            if (lithID != 0) {
                SampleLithologyUnit lith = new SampleLithologyUnit(db, db.getLithdesc().getLithology(lithID),
                        rs.getInt("percnt"));
                sample.sampleLithology.add(lith);
            }
        }
        stmt.close();
    }

    void loadHeader() throws SQLException, SBException {
        if (wellID == 0) {
            return;
        }
        header.load(db, wellID);
    }

    public String statusString() {
        return header.statusString();
    }

    @Override
    public String toString() {
        return header.toString();
    }

    public void update(String code, WellHeader header) throws SQLException, SBException {
        header.update(db);
        this.header.copy(header);
        updateCode(code);
        notifyObservers(header);
    }

    void updateCode(String newCode) throws SQLException, SBException {    // Code has changed, update wells and well_ident
        newCode = newCode.trim();
        if (newCode.equals(wellCode())) // no change
        {
            return;
        } else if (getWellID(db, newCode) > 0) {
            throw new SBException("Well of code: '" + newCode + "' already exists");
        }

        if (db != null && db.isConnected()) {
            // quotes doubled for use inside SQL string literals
            String sqlNewCode = newCode.replace("'", "''");
            String sqlOldCode = wellCode().replace("'", "''");
            Statement stmt = db.getDatabase().createStatement();
            String sql = "UPDATE " + db.DBTableName("well_ident") + " SET well_code=NULL WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("wells") + " SET well_code='" + sqlNewCode + "' WHERE well_code='" + sqlOldCode + "'";
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("well_ident") + " SET well_code='" + sqlNewCode + "' WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            stmt.close();
            db.getDatabase().commit();
        }
        header.setWellCode(newCode);
        setChanged();
    }

    public boolean hasDisciplineData(char discID) {
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            if (sample.hasDisciplineData(discID)) {
                return true;
            }
        }
        return false;
    }

    public String hasSemiQuantData(char discID, String analyst, int analyNo) throws SQLException, SBException {
        AnalystHeader hdr = null;
        if (analyst != null) {
            hdr = getAnalystHeader(analyst, discID, analyNo, false);
        }
        return hasSemiQuantData(hdr);
    }

    public String hasSemiQuantData(AnalystHeader hdr) throws SQLException, SBException {
        String semiQuant = null;
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            semiQuant = sample.hasSemiQuantData(hdr, semiQuant);
        }
        return semiQuant;
    }

    public boolean hasSampleEnvData(AnalystHeader hdr) {
        boolean hasData = false;
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            hasData = sample.hasEnvData(hdr);
            if (hasData) {
                break;
            }
        }
        return hasData;
    }

    public List<EnvScheme> getEnvSchemes() throws SQLException, SBException {
        Set<EnvScheme> set = new HashSet<>();	// distinct schemes only
        List<EnvScheme> list = new LinkedList<>();
        loadAnalystHeaders();
        for (AnalystHeader hdr : analystHeaders) {
            if (hasSampleEnvData(hdr)) {
                EnvScheme scheme = db.getEnvScheme(hdr.getEnvSchID());
                set.add(scheme);
            }
        }
        for (EnvScheme scheme : set) {
            list.add(scheme);
        }
        return list;
    }

    public void fillTaxonList(List taxa, char discID, int analyst, int analyNo) {
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            sample.fillTaxa(taxa, discID, analyst, analyNo);
        }
    }

    public void sortTaxonList(List taxa, char discID, int sort) throws SBException {
        Collections.sort(taxa, new TaxonCompareGenus(new TaxonCompareSpecies()));
        double[] depths = new double[taxa.size()];
        for (int i = 0; i < taxa.size(); i++) {
            Taxon taxon = (Taxon) taxa.get(i);
            depths[i] = getEndSampleDepth(taxon.getSpecID(), discID, sort);
        }
        // move one out-of-order taxon at a time until the list is ordered by depth
        boolean swap = true;
        while (swap) {
            swap = false;
            for (int i = 1; i < depths.length; i++) {
                if (sort == 0 && depths[i] < depths[i - 1] || sort == 1 && depths[i] > depths[i - 1]) {
                    swap = true;
                    double tempDepth = depths[i];
                    depths[i] = depths[i - 1];
                    depths[i - 1] = tempDepth;
                    Taxon tempTaxon = (Taxon) taxa.get(i);
                    taxa.remove(i);
                    taxa.add(i - 1, tempTaxon);
                    break;
                }
            }
        }
    }

    double getEndSampleDepth(int specID, char discID, int sort) throws SBException {
        double depth = 0.0;
        if (sort == 0) {
            // from the top down
            for (int i = 0; i < samples.size(); i++) {
                Sample sample = samples.get(i);
                if (sample.hasInSituSpecies(discID, specID, 'R')) {
                    depth = sample.getDepth('M');
                    return depth;
                }
                if (sample.hasSpecies(discID, specID) && depth < 0.0029f) {
                    depth = sample.getDepth('M');
                }
            }
            return depth;
        }
        // from the base up
        for (int i = samples.size() - 1; i >= 0; i--) {
            Sample sample = samples.get(i);
            if (sample.hasInSituSpecies(discID, specID, 'C')) {
                depth = sample.getDepth('M');
                break;
            }
            if (sample.hasSpecies(discID, specID) && depth < 0.0029f) {
                depth = sample.getDepth('M');
            }
        }
        return depth;
    }

    boolean hasExistingData() throws SQLException, SBException {
        for (int i = 0; i < interps.size(); i++) {
            WellInterp interpretation = interps.get(i);
            for (int list = 0; list < interpretation.zoneTypes.length; list++) {
                if (interpretation.zoneTypes[list].size() > 0
                        && interpretation.hasExistingIGDData(WellInterp.zoneType2IGDType(list), wellID)) {
                    return true;
                }
            }
            LinkedList discAnalystList = new LinkedList<>();
            List comments = interpretation.comments;
            for (int iComm = 0; iComm < comments.size(); iComm++) {
                Biocom comment = (Biocom) comments.get(iComm);
                DiscAnalyst discAnalyst = new DiscAnalyst(comment.getDiscID(), comment.getAnalyst());
                if (!discAnalystList.contains(discAnalyst)) {
                    discAnalystList.add(discAnalyst);
                }
            }
            Iterator it = discAnalystList.iterator();
            while (it.hasNext()) {
                DiscAnalyst discAnalyst = (DiscAnalyst) it.next();
                if (interpretation.hasExistingBiocomData(discAnalyst, wellID)) {
                    return true;
                }
            }
            if (interpretation.envs.size() > 0 && interpretation.hasExistingEnvData(wellID)) {
                return true;
            }
        }
        LinkedList discAnalystList = new LinkedList<>();
        Iterator it = samples.iterator();
        while (it.hasNext()) {
            Sample sample = (Sample) it.next();
            Iterator sdi = sample.analyses.iterator();
            while (sdi.hasNext()) {
                Smpdtl smpdtl = (Smpdtl) sdi.next();
                DiscAnalyst discAnalyst = new DiscAnalyst(smpdtl.getDiscID(),
                        db.getUser(smpdtl.getAnalyst()).getUsrID());
                if (!discAnalystList.contains(discAnalyst)) {
                    discAnalystList.add(discAnalyst);
                }
            }
        }
        Iterator dit = discAnalystList.iterator();
        while (dit.hasNext()) {
            DiscAnalyst discAnalyst = (DiscAnalyst) dit.next();
            if (hasExistingAnalyses(discAnalyst)) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    void deleteExistingData() throws SQLException, SBException {
        for (int i = 0; i < interps.size(); i++) {
            WellInterp interpretation = interps.get(i);
            for (int list = 0; list < interpretation.zoneTypes.length; list++) {
                if (interpretation.zoneTypes[list].size() > 0) {
                    interpretation.deleteExistingIGDData(WellInterp.zoneType2IGDType(list), wellID);
                }
            }
            LinkedList discAnalystList = new LinkedList<>();
            List comments = interpretation.comments;
            for (int iComm = 0; iComm < comments.size(); iComm++) {
                Biocom comment = (Biocom) comments.get(iComm);
                DiscAnalyst discAnalyst = new DiscAnalyst(comment.getDiscID(), comment.getAnalyst());
                if (!discAnalystList.contains(discAnalyst)) {
                    discAnalystList.add(discAnalyst);
                }
            }
            Iterator it = discAnalystList.iterator();
            while (it.hasNext()) {
                DiscAnalyst discAnalyst = (DiscAnalyst) it.next();
                interpretation.deleteExistingBiocomData(discAnalyst, wellID);
            }
            if (interpretation.envs.size() > 0) {
                interpretation.deleteExistingEnvData(wellID);
            }
        }
        LinkedList discAnalystList = new LinkedList<>();
        Iterator it = samples.iterator();
        while (it.hasNext()) {
            Sample sample = (Sample) it.next();
            Iterator sdi = sample.analyses.iterator();
            while (sdi.hasNext()) {
                Smpdtl smpdtl = (Smpdtl) sdi.next();
                DiscAnalyst discAnalyst = new DiscAnalyst(smpdtl.getDiscID(),
                        db.getUser(smpdtl.getAnalyst()).getUsrID());
                if (!discAnalystList.contains(discAnalyst)) {
                    discAnalystList.add(discAnalyst);
                }
            }
        }
        Iterator dit = discAnalystList.iterator();
        while (dit.hasNext()) {
            DiscAnalyst discAnalyst = (DiscAnalyst) dit.next();
            deleteExistingAnalyses(discAnalyst);
        }
    }

    boolean hasExistingAnalyses(DiscAnalyst discAnalyst) throws SQLException {
        String sql = "SELECT samp_id FROM " + db.DBTableName("TAXONOCC")
                + " WHERE disc_id=" + SB.DBChar(discAnalyst.discID);
        sql += " AND analyst=? ";
        sql += " AND well_id =" + wellID;
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        stmt.setString(1, String.valueOf(discAnalyst.analyst));
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            stmt.close();
            return true;
        }
        stmt.close();
        return false;
    }

    void deleteExistingAnalyses(DiscAnalyst discAnalyst) throws SQLException {
        String analyst = String.valueOf(discAnalyst.analyst);
        String sql = "DELETE FROM " + db.DBTableName("TAXONOCC")
                + " WHERE disc_id=" + SB.DBChar(discAnalyst.discID);
        sql += " AND analyst=? ";
        sql += " AND well_id =" + wellID;
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        stmt.setString(1, analyst);
        stmt.executeUpdate();
        stmt.close();
        sql = "DELETE FROM " + db.DBTableName("SMPDTL")
                + " WHERE disc_id=" + SB.DBChar(discAnalyst.discID);
        sql += " AND analyst=? ";
        sql += " AND well_id =" + wellID;
        stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        stmt.setString(1, analyst);
        stmt.executeUpdate();
        stmt.close();
    }

    public synchronized void addSample(Statement stmt, Sample sample) throws SBException, SQLException {
        if (stmt == null) {
            throw new SBException("Statement null in Well.addSample");
        }
        Sample.checkOverlap(samples, sample, getWellUnits());
        // highest sample ID used so far in this well
        String sql = "SELECT max(samp_id) AS noof_samp FROM " + db.DBTableName("samples")
                + " WHERE well_id=" + wellID;
        sql = db.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        int noofSamp = 0;
        if (rs.next()) {
            noofSamp = rs.getInt("noof_samp");
        }
        rs.close();
        sample.store(stmt, wellID, noofSamp);
        Sample.insert(samples, sample, getWellUnits());
        setChanged();
    }

    public Well(SBdb SB, int wellID, WellHeader header) throws SQLException, SBException {
        this.header = header;
        this.wellID = wellID;
        db = SB;
        add(header.getWellCode());
    }

    public Well(SBdb SB, String wellCode, WellHeader header) throws SQLException, SBException {
        this.header = new WellHeader(header);
        db = SB;
        add(wellCode);
    }
}
