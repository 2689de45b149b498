/*
 * Compares two chart objects by ChartObject.getDepth; if either depth throws, the pair is compared
 * by yPos instead.
 */
package rensaza;

import java.util.Comparator;

import util.SBException;

/**
 * Orders chart objects by depth, shallowest first. Objects whose depth cannot be had are ordered
 * by their page position.
 */
public class ChartObjectCompareDepth implements Comparator<ChartObject> {

    @Override
    public int compare(ChartObject o1, ChartObject o2) {
        try {
            return Double.compare(o1.getDepth(), o2.getDepth());
        } catch (SBException sbe) {
            return Float.compare(o1.yPos, o2.yPos);
        }
    }
}
