/*
 * Pairs a drawn model object, either a sequence pick or a well event (the only two types the
 * constructors take), with its page position, an optional corrected depth and a label. Its depth
 * comes from corrDepth when that is set, otherwise from the object's sample.
 */
package rensaza;

import model2.SQPick;
import model2.Sample;
import model2.WellEvent;

import util.SBException;

/**
 * Something a panel draws at a sample depth (a sequence pick, a well event...), with the page
 * position the block's depth scale gives it.
 */
public class ChartObject {

    /** The object drawn */
    final Object o;
    /** Page position, in mm below the top of the panel's data area */
    float yPos;
    /** Corrected depth of the object, if it differs from its sample depth; null otherwise */
    Double corrDepth = null;
    /** Label drawn beside the object; empty for none */
    String plotName = "";

    /** A sequence pick at the page position */
    ChartObject(SQPick pick, float yPos) {
        this.o = pick;
        this.yPos = yPos;
    }

    /** A well event at the page position */
    ChartObject(WellEvent event, float yPos) {
        this.o = event;
        this.yPos = yPos;
    }

    /**
     * The sample the object belongs to.
     * @throws SBException if the object has no sample
     */
    Sample getSample() throws SBException {
        // Only the two constructor types are looked at; a null sample fails with SBException
        // naming the object.
        Sample sample = null;
        if (o instanceof SQPick) {
            sample = ((SQPick) o).getSample();
        } else if (o instanceof WellEvent) {
            sample = ((WellEvent) o).getSample();
        }
        if (sample == null) {
            throw new SBException("No sample for chart object " + o);
        }
        return sample;
    }

    /**
     * Depth of the object: the corrected depth if set, else the depth of its sample.
     * @throws SBException if the object has no sample
     */
    double getDepth() throws SBException {
        // A corrected depth is returned without needing a sample; setting corrDepth back to null
        // falls back to the sample depth.
        if (corrDepth != null) {
            return corrDepth;
        }
        return getSample().getDepth();
    }
}
