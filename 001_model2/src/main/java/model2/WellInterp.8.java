package model2;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import util.InvalidFieldException;
import util.SBException;
import util.SbugsEdit;

/**
 * Mutators mark this object changed but do not notify, so observers learn of copies and moves only
 * when a caller calls notifyObservers. The edit classes below do notify.
 */
public class WellInterp extends Observable {
    SBdb SB_2;                   
    int interpID;                
    
	//a new interp will be empty, so these lists are initialised ready to use
    List<IGDIntervalZone> lstrat = new LinkedList<IGDIntervalZone>();
    List<IGDIntervalZone> chrono = new LinkedList<IGDIntervalZone>();
    List<IGDIntervalZone> biozone = new LinkedList<IGDIntervalZone>();
    List<Biocom> comments = new LinkedList<Biocom>();
    List<IGDIntervalEnv> envs = new LinkedList<IGDIntervalEnv>();
    /**
     * events, picks, intcoms and faults start null rather than empty, so readers must check for
     * null, as getSQPick and mergeSamples do.
     */
    List<WellEvent> events = null;
    List<SQPick> picks = null;
    List<Intcom> intcoms = null;
    HashMap<Integer,IGDColMap> colMap = new HashMap<Integer,IGDColMap>();
    List<Fault> faults = null;

    //LOC
    LOC loc = null;

    /**
     * Envs are matched by top ID only, so two envs with the same top ID count as one. Returns
     * false for an empty list.
     */
    private boolean hasEnv(IGDIntervalEnv env) {
        for (IGDIntervalEnv current : envs) {
            if (env.getTopID() == current.getTopID()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The database move runs first, so if it throws neither list is changed. Both versions are
     * marked changed, since one loses the comment and the other gains it.
     */
    public void moveBiocom(Well well,Biocom biocom, WellInterp newWellInterp) throws SQLException, SBException {
        biocom.move(well.getWellID(), interpID, newWellInterp.interpID);
        remove(biocom);
        newWellInterp.insertBiocom(biocom);
        newWellInterp.setChanged();
        this.setChanged();
    }
    
    /**
     * The copy is built against the target's database handle; the original stays in this version.
     */
    public void copyBiocom(Well well,Biocom biocom, WellInterp newWellInterp) throws SQLException, SBException {
        Biocom.Builder b = Biocom.Builder.copyOf(biocom,newWellInterp.SB_2);
        newWellInterp.insertBiocom(b.build(well.getWellID(),newWellInterp.interpID,null));
        newWellInterp.setChanged();
        this.setChanged();
    }
   
    /**
     * When deleteOriginal is true, the same object is moved to the target. Otherwise a new Intcom
     * is built for the target and the original stays here.
     */
    public void copyIntcom(Well well,Intcom intcom, WellInterp newWellInterp,boolean deleteOriginal) throws SQLException, SBException, InvalidFieldException {
        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to move interval comment: new version is the same as original version");
        }
		//this next check will only work if intcom is an existing Intcom in this version (rather than a copy of one)
        if (!intcoms.contains(intcom)) {
            throw new IllegalArgumentException("Illegal attempt to move interval comment: comment is not in version");
        }
        
		// check to see if we already have comments for this interval
		Intcom.Builder b = Intcom.Builder.copyOf(intcom);
        // The overlap check runs before anything is moved or built, so a rejection leaves both
        // versions unchanged. The builder is taken from intcom first, so a copy carries the
        // original's fields.
        newWellInterp.checkOverlap(b, null);
		if (deleteOriginal) {
            intcom.move(well.getWellID(), interpID, newWellInterp.interpID);
            this.intcoms.remove(intcom);
        }
        else intcom = b.build(well.getWellID(),newWellInterp.interpID);
        newWellInterp.insert(intcom);
        newWellInterp.setChanged();
        this.setChanged();        
    }
 
    /*
      NOTE: will only move LOC if newWellInterp has no LOC (or an empty one) already
     */
    public void copyLOC(int wellID,WellInterp newWellInterp,boolean deleteOriginal) throws SQLException, SBException {
        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to move LOC: new version is the same as original version");
        }
		// Refused when there is no LOC here or the target already has a LOC with nodes. A target
		// LOC that is null or has no nodes is replaced.
		if ((loc == null)|| ((newWellInterp.getLOC()!= null)&&(!newWellInterp.getLOC().getNodes().isEmpty()))) {
            throw new IllegalArgumentException("Illegal attempt to move LOC: original is null or new interp already contains LOC");
        }
        // create a copy first and make that the LOC for newWellInterp
        LOC copy = new LOC(loc);
        copy.store(wellID, newWellInterp.getHeader().getInterpID());
        newWellInterp.loc = copy;
        
        if (deleteOriginal) deleteLOC(wellID);
        newWellInterp.setChanged();
        this.setChanged();
    }
    
    public void moveZone(Well well,IGDIntervalZone zone, WellInterp newWellInterp) throws SQLException, SBException {
        zone.move(well.getWellID(), interpID, newWellInterp.interpID);
        removeZone(zone);
        newWellInterp.insertZone(zone);
        newWellInterp.setChanged();
        this.setChanged();
    }

    public void moveEnv(Well well,IGDIntervalEnv zone, WellInterp newWellInterp) throws SQLException, SBException {
        zone.move(well.getWellID(), interpID, newWellInterp.interpID);
        remove(zone);
        newWellInterp.insertEnv(zone);
        newWellInterp.setChanged();
        this.setChanged();
    }
		
    /**
     * Takes a well ID rather than a Well. The original zone stays in this version.
     */
    public void copyZone(int wellID,IGDIntervalZone zone, WellInterp newWellInterp) throws SQLException, SBException {
		newWellInterp.insertZone(IGDIntervalZone.Builder.copyOf(zone)
                .build(wellID,newWellInterp.interpID));
        newWellInterp.setChanged();
        this.setChanged();
	}

    public void copyEnv(Well well,IGDIntervalEnv zone, WellInterp newWellInterp) throws SQLException, SBException {
        newWellInterp.insertEnv(IGDIntervalEnv.Builder.copyOf(zone).build(well.getWellID(),newWellInterp.interpID,null));
        newWellInterp.setChanged();
        this.setChanged();
    }

    public void copySQPick(Well well, SQPick pick,WellInterp newWellInterp,boolean deleteOriginal) throws InvalidFieldException, SQLException, SBException {
        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to copy pick: new version is the same as original version");
        }
        if (!picks.contains(pick)) {
            throw new IllegalArgumentException("Illegal attempt to copy pick: event is not in version");
        }
        //if there is already a pick for this sample, reject the move
        for (SQPick p : newWellInterp.getSQPicks()) {
            if (p.getSampID() == pick.getSampID()) {
                throw new InvalidFieldException("Sample '" + p.getSample() 
                        + "' already has a sequence pick");
            }
        }
		if (deleteOriginal) {
            pick.move(well.getWellID(), interpID, newWellInterp.interpID);
            picks.remove(pick);
        }
        else pick = SQPick.Builder.copyOf(pick).build(well.getWellID(),newWellInterp.interpID);
        newWellInterp.insertPick(pick);
        newWellInterp.setChanged();
        this.setChanged();
    }    
    
   public void copyEvent(Well well, WellEvent event,WellInterp newWellInterp,boolean deleteOriginal) throws SBException, SQLException, InvalidFieldException {
        if (newWellInterp == this) {
            throw new IllegalArgumentException("Illegal attempt to move event: new version is the same as original version");
        }
        if (!events.contains(event)) {
            throw new IllegalArgumentException("Illegal attempt to move event: event is not in version");
        }
        //if this is a duplicate, don't move it and tell the user why
        for (WellEvent we : newWellInterp.getEventsByDepth()) {
            // A duplicate has the same sample ID, event ID and char type. This check runs before
            // any database change, so a rejected copy leaves both versions untouched.
            if (we.getSampID() == event.getSample().getSampID()
                    && we.getSbEvent().getEvID() == event.getEvent().getEvID()
                    && we.getCharType() == event.getCharType()) {
                throw new InvalidFieldException("Event '" + we + "' already exists");                
            }
            // The early break relies on getEventsByDepth returning events in ascending sample
            // depth: once a deeper sample is reached, no later entry can share this sample. Events
            // at equal depth are still checked.
            if (we.getSample().getDepth() > event.getSample().getDepth()) break;
        }
		if (deleteOriginal) {
            event.move(well.getWellID(), interpID, newWellInterp.interpID);
            events.remove(event);
        }
        else {
            // Event, sample and analyst are set explicitly on the copied builder before building
            // for the target interp ID.
            WellEvent.Builder b =  WellEvent.Builder.copyOf(event).event(event.getEvent())
                .sample(event.getSample()).analyst(event.getAnalyst());
            event = b.build(SB_2,well.getWellID(),newWellInterp.getHeader().getInterpID());
        }
        newWellInterp.insertEvent(event);
        newWellInterp.setChanged();
        this.setChanged();
    }

    public SQPick getSQPick(Sample sample) {
        if (picks != null) {
            for (SQPick pick : picks) {
                // Samples are compared by identity, so a pick is found only for the same Sample
                // object. Returns null when picks is null or nothing matches.
                if (pick.getSample() == sample) {
                    return pick;
                }
            }
        }
        return null;
    }

    /**
     * The map is updated only after store returns, so a failed store keeps the old entry. One
     * column map is kept per igdType.
     */
    public void setColMap(int wellID,int igdType,IGDColMap colmap) throws SBException, SQLException {
        colmap.store(SB_2,wellID,interpID,igdType);
        colMap.remove(igdType);
        colMap.put(igdType,colmap);
        this.setChanged();
    }
    
    /**
     * Observable.setChanged is protected; this overload lets other classes mark the version
     * changed. The zone argument is ignored.
     */
    public void setChanged(IGDIntervalZone zone) {
		this.setChanged();
	}     

    void mergeSamples(Sample donor, Sample target) {
        // Every collection is visited even after a change is found, so the donor is merged
        // everywhere. Null collections are skipped. The version is marked changed only when at
        // least one item reports a merge.
        boolean hasChanged = false;
        // Check the samples in the ChronoZones, if donor is known merge,
        if (chrono != null) {
            for (IGDIntervalZone zone : chrono) {
                if (zone.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the Biozones, if donor is known merge,
        if (biozone != null) {
            for (IGDIntervalZone zone : biozone) {
                if (zone.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the LStrats, if donor is known merge,
        if (lstrat != null) {
            for (IGDIntervalZone zone : lstrat) {
                if (zone.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the Environs, if donor is known merge,
        if (envs != null) {
            for (IGDIntervalEnv zone : envs) {
                if (zone.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the SQPicks, if donor is known merge,
        if (picks != null) {
            for (SQPick pick : picks) {
                if (pick.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the WellEvents, if donor is known merge,
        if (events != null) {
            for (WellEvent event : events) {
                if (event.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the Biocoms, if donor is known merge,
        if (comments != null) {
            for (Biocom biocom : comments) {
                if (biocom.mergeSamples(donor, target)) {
                    hasChanged = true;
                }
            }
        }
        // Check the samples in the Faults, if donor is known merge,
        if (faults != null) {
			for (Fault fault : faults) {
				if (fault.mergeSamples(donor, target)) {
					hasChanged = true;
				}
			}
		}
        if (hasChanged) {
            this.setChanged();
        }
    }  
    
    
    /**
     * Each recognised data type code maps to one delete. Codes 10 to 12 share deleteZones, which
     * receives the code itself. Any other code throws SBException.
     */
    public void deleteLinkData(int dType,int wellID) throws SBException, SQLException {
        switch (dType) {
            case 3: deleteBiocoms(wellID, 'M'); break;
            case 5: deleteBiocoms(wellID, 'N'); break;
            case 7: deleteBiocoms(wellID, 'P'); break;
            case 9: deleteBiocoms(wellID, 'A'); break;
            case 10: case 11: case 12:
                deleteZones(dType, wellID);
                break;
            case 14: deleteSQPicks(wellID); break;
            case 15: deleteEnvs(wellID); break;
            case 16: this.deleteEvents(wellID); break;
            case 17: deleteLOC(wellID); break;
            case 18: deleteIntcoms(wellID); break;
            case 27: deleteFaults(wellID); break;
            default: throw new SBException("Interp tried to delete unrecognised data type: " + dType);
        }
    } 
    
    
        /**
         * Undoable add, update or delete of one comment in this version. The constructor is
         * private, so only WellInterp creates these edits.
         */
        public class BiocomEdit extends SbugsEdit {
            final Biocom originalComment;
            final int wellID;
            Biocom.Builder builder;
            Biocom newComment;
            final String presentationName;

            /**
             * The arguments decide the kind of edit. Original plus builder is an update, original
             * alone is a delete, and builder alone is a new comment. The name is fixed here and
             * does not change on later undo or redo.
             */
            private BiocomEdit(int wellID,Biocom originalComment,Biocom.Builder builder) {
                this.originalComment = originalComment;
                this.builder = builder;
                this.wellID = wellID;
                String s;
                if (originalComment != null && builder != null) {
                    s = "update comment";
                }
                else if (originalComment != null) {
                    s = "delete comment";
                }
                else {
                    s = "new comment";
                }
                this.presentationName = s;
            }

            @Override
            public void undo() {
                // Database changes are committed before the comments list is touched, so a failure
                // rolls back and leaves the in-memory list as it was.
                try {
                    if (newComment != null) {
                        deleteActionDB(newComment);
                    }
                    if (originalComment != null) {
                        insertActionDB(originalComment);                    
                    }
                    SB_2.commit();
                    setChanged();
                    notifyObservers(originalComment != null ? originalComment : newComment);

                }
                catch (Exception e) {
                    SB_2.doRollback();
                    throw new RuntimeException("Error undoing biocom edit",e);
                }
                if (newComment != null) {deleteActionModel(newComment);}
                if (originalComment != null) {insertActionModel(originalComment);}
                super.undo();
            }
                        
            @Override
            public void redo() {
                try {
                    if (originalComment != null) {
                        deleteActionDB(originalComment);
                    }
                    boolean built = buildNewComment();
                    if (!built) {
                        if (newComment != null) {
                            insertActionDB(newComment);
                        }
                    }
                    SB_2.commit();
                }
                catch (SQLException e) {
                    SB_2.doRollback();
                    throw new RuntimeException("Error redoing biocom edit",e);
                }
                if (originalComment != null) {
                    deleteActionModel(originalComment);
                }
                if (newComment != null) {
                    insertActionModel(newComment);
                }
                setChanged();
                notifyObservers(newComment != null ? newComment : originalComment);
                super.redo();
            }
            
            /**
             * The builder is used on the first redo and then set to null. Later redos reinsert the
             * same newComment instead of building another one. A delete edit has neither builder
             * nor newComment, so its redo only removes the original.
             */
            private boolean buildNewComment() throws SQLException {
                if (builder == null) {
                    return false;
                }
                newComment = builder.build(wellID,interpID,null);
                builder = null;
                return true;
            }
        
            private void insertActionDB(Biocom bc) throws SQLException {
                bc.store(wellID,interpID);                
            }
            
            private void insertActionModel(Biocom bc) {
                WellInterp.this.insertBiocom(bc);
            }
            
            private void deleteActionDB(Biocom bc) throws SQLException {
                bc.delete(wellID,interpID);
            }
            
            private void deleteActionModel(Biocom bc) {
                WellInterp.this.comments.remove(bc);
            }
            
            /**
             * Runs the edit for the first time through redo. An SQLException that redo wrapped is
             * unwrapped so callers get the checked exception; any other runtime exception is
             * rethrown unchanged.
             */
            public void doEdit() throws SQLException {
                try {
                    redo();
                }
                catch (RuntimeException e) {
                    if (e.getCause() != null && (e.getCause() instanceof SQLException)) {
                        throw (SQLException)e.getCause();
                    }
                    else {
                        throw e;
                    }
                }
            }
            
            @Override
            public String getPresentationName() {
                return presentationName;
            }
            
            /**
             * Null until the first redo, and always null for a delete edit.
             */
            public Biocom getBiocom() {
                return newComment;
            }
           
        }
        
        /**
         * Undoable add, update or delete of one environment interval. The database change is
         * committed before the envs list is updated, and observers are notified after both.
         */
        public class EnvEdit extends SbugsEdit {
            final IGDIntervalEnv originalEnv;
            final int wellID;
            IGDIntervalEnv.Builder builder;
            IGDIntervalEnv newEnv;
            final String presentationName;

            private EnvEdit(int wellID,IGDIntervalEnv originalEnv,IGDIntervalEnv.Builder builder) {
                this.originalEnv = originalEnv;
                this.builder = builder;
                this.wellID = wellID;
                String s;
                if (originalEnv != null && builder != null) {
                    s = "update environment";
                }
                else if (originalEnv != null) {
                    s = "delete environment";
                }
                else {
                    s = "new environment";
                }
                this.presentationName = s;
            }

            @Override
            public void undo() {
                try {
                    if (newEnv != null) {
                        deleteActionDB(newEnv);
                    }
                    if (originalEnv != null) {
                        insertActionDB(originalEnv);
                    }
                    SB_2.commit();
                }
                catch (Exception e) {
                    SB_2.doRollback();
                    throw new RuntimeException("Error undoing environment edit",e);
                }
                if (newEnv != null) {deleteActionModel(newEnv);}
                if (originalEnv != null) {insertActionModel(originalEnv);}
                setChanged();
                notifyObservers(originalEnv != null ? originalEnv : newEnv);
                super.undo();
            }
                        
            @Override
            public void redo() {
                try {
                    if (originalEnv != null) {
                        deleteActionDB(originalEnv);
                    }
                    boolean built = buildNewEnv();
                    if (!built) {
                        if (newEnv != null) {
                            insertActionDB(newEnv);
                        }
                    }
                    SB_2.commit();
                }
                catch (Exception e) {
                    SB_2.doRollback();
                    throw new RuntimeException("Error redoing environment edit",e);
                }
                if (originalEnv != null) {
                    deleteActionModel(originalEnv);
                }
                if (newEnv != null) {
                    insertActionModel(newEnv);
                }
                setChanged();
                notifyObservers(newEnv != null ? newEnv : originalEnv);
                super.redo();
            }
            
            private boolean buildNewEnv() throws SQLException, SBException {
                if (builder == null) {
                    return false;
                }
                newEnv = builder.build(wellID,interpID,null);
                builder = null;
                return true;
            }
        
            private void insertActionDB(IGDIntervalEnv env) throws SQLException, SBException {
                env.store(null,wellID,interpID);                
            }
            
            private void insertActionModel(IGDIntervalEnv env) {
                WellInterp.this.insertEnv(env);
            }
            
            private void deleteActionDB(IGDIntervalEnv env) throws SQLException {
                env.delete(wellID,interpID);
            }
            
            private void deleteActionModel(IGDIntervalEnv env) {
                WellInterp.this.envs.remove(env);
            }
            
            public void doEdit() throws SQLException {
                try {
                    redo();
                }
                catch (RuntimeException e) {
                    if (e.getCause() != null && (e.getCause() instanceof SQLException)) {
                        throw (SQLException)e.getCause();
                    }
                    else {
                        throw e;
                    }
                }
            }
            
            @Override
            public String getPresentationName() {
                return presentationName;
            }
            
            /**
             * Null until the first redo, and always null for a delete edit.
             */
            public IGDIntervalEnv getEnv() {
                return newEnv;
            }
           
        }
        

        /**
         * Undoable add, update or delete of one interval zone. The list that changes in memory
         * depends on the zone's igdType.
         */
        public class ZoneEdit extends SbugsEdit {
            final IGDIntervalZone originalZone;
            final int wellID;
            IGDIntervalZone.Builder builder;
            IGDIntervalZone newZone;
            final String presentationName;

            private ZoneEdit(int wellID,IGDIntervalZone originalZone,IGDIntervalZone.Builder builder) {
                this.originalZone = originalZone;
                this.builder = builder;
                this.wellID = wellID;
                String s;
                if (originalZone != null && builder != null) {
                    s = "update interval";
                }
                else if (originalZone != null) {
                    s = "delete interval";
                }
                else {
                    s = "new interval";
                }
                this.presentationName = s;
            }

            @Override
            public void undo() {
                try {
                    if (newZone != null) {
                        deleteActionDB(newZone);
                    }
                    if (originalZone != null) {
                        insertActionDB(originalZone);
                    }
                    SB_2.commit();
                    // Here the in-memory update runs inside the try, after commit, so an
                    // SBException from insertZone also reaches the rollback and the
                    // RuntimeException.
                    if (newZone != null) {deleteActionModel(newZone);}
                    if (originalZone != null) {insertActionModel(originalZone);}                    
                }
                catch (Exception e) {
                    SB_2.doRollback();
                    e.printStackTrace();
                    throw new RuntimeException("Error undoing interval edit",e);
                }
                setChanged();
                notifyObservers(originalZone != null ? originalZone : newZone);
                super.undo();
            }
                        
            @Override
            public void redo() {
                try {
                    if (originalZone != null) {
                        deleteActionDB(originalZone);
                    }
                    boolean built = buildNewZone();
                    if (!built) {
                        if (newZone != null) {
                            insertActionDB(newZone);
                        }
                    }
                    SB_2.commit();
                    if (originalZone != null) {deleteActionModel(originalZone);}
                    if (newZone != null) {insertActionModel(newZone);}
                }
                catch (Exception e) {
                    SB_2.doRollback();
                    e.printStackTrace();
                    throw new RuntimeException("Error redoing interval edit",e);
                }
                setChanged();
                notifyObservers(newZone != null ? newZone :originalZone);
                super.redo();
            }
            
            private boolean buildNewZone() throws SQLException, SBException {
                if (builder == null) {
                    return false;
                }
                newZone = builder.build(wellID,interpID);
                builder = null;
                return true;
            }
        
            private void insertActionDB(IGDIntervalZone zone) throws SQLException, SBException {
                zone.store(wellID,interpID);                
            }
            
            private void insertActionModel(IGDIntervalZone zone) throws SBException {
                WellInterp.this.insertZone(zone);
            }
            
            private void deleteActionDB(IGDIntervalZone zone) throws SQLException, SBException {
                zone.delete(wellID,interpID);
            }
            
            private void deleteActionModel(IGDIntervalZone zone) {
                // The list is chosen by the zone's igdType, so it must be the list the zone was
                // inserted into. A miss only prints a warning; nothing is thrown.
                if (!WellInterp.this.getIGDList(zone.igdType).remove(zone)) {
                    System.out.println("WARNING: did deleteActionModel did not work");
                }
            }
            
            public void doEdit() throws SQLException {
                try {
                    redo();
                }
                catch (RuntimeException e) {
                    if (e.getCause() != null && (e.getCause() instanceof SQLException)) {
                        throw (SQLException)e.getCause();
                    }
                    else {
                        throw e;
                    }
                }
            }
            
            @Override
            public String getPresentationName() {
                return presentationName;
            }
            
            /**
             * Null until the first redo, and always null for a delete edit.
             */
            public IGDIntervalZone getZone() {
                return newZone;
            }
           
        }
     
}
