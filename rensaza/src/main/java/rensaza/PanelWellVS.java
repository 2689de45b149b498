package rensaza;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import model2.Curve;
import model2.Fault;
import model2.IGDColMap;
import model2.IGDInterval;
import model2.IGDIntervalZone;
import model2.SBdb;
import model2.Sample;
import model2.TVDList;
import model2.TVDepth;
import model2.WellEvent;
import model2.WellInterp;

import util.SB;
import util.SBException;
import util.TextStroke;

/**
 * A graphical render of a well as TVD against vertical section (horizontal length).
 * Can show interpreted units, samples, events, faults, logs and the well plan.
 */
public class PanelWellVS extends SBPanel {

  WellBlock block; // the block this panel belongs to
  private SBdb sbdb;                      // the database connection
  private PanelWellVSProperties  p;        // the panel properties
  private WellInterp wellInterp = null;   // the well interpretation header object
  private LinkedList<OffsetNode> nodeList = new LinkedList<OffsetNode>();		// offset nodes for interpreted units
  private LinkedList<OffsetNode> nodeListPlan = new LinkedList<OffsetNode>(); // offset nodes for plan

  private LinkedList<SamplePoint> sampleDepths;  // sample points to draw sample ticks etc at
  Double lastNodeDepth = null; // the depth at the end of the deviation survey, for drawing the predict line
  Point2D.Float lastNodePoint = null;  // the point at the end of the deviation survey (in MM)
  Point2D.Float predictPoint = null;   // the current pos of the predict node (in MM)
  TVDList tvdList = null;     // the list of TVD depths for this well
  TVDList tvdListPlan = null; // the list of TVD depths for this well plan
  static final float DEPTH_BRACKET = 2F;   // the bracket below which a click will be considered a 'hit' for user input
  private static final float eventSymbolSize = 3.2f;     // the diameter of a circle event symbol in mm
  ChartProperties cp; // cached value
  float xorigin, yorigin; 			// cached values of origin from the last call to draw()

  /** constructor used when a new panel of the class is created, using a new default scale */
  PanelWellVS(SBdb db, WellBlock block, int interpID) throws SQLException, SBException {
    this(db, block, interpID, new PanelWellVSProperties(db));
    // This panel starts with the block's vertical scale, so both axes begin at the same scale.
    p.scaleVS = block.prop.scale;
  }

  /** constructor used when a new panel of the class is created, taking its properties from the supplied string */
  PanelWellVS(SBdb db, WellBlock block, int interpID, String prop) throws SQLException, SBException {
    this(db, block, interpID, new PanelWellVSProperties(db, prop));
  }

  /** common constructor taking a properties object */
  private PanelWellVS(SBdb db, WellBlock block, int interpID, PanelWellVSProperties p) throws SQLException, SBException {
    this.block = block;
    sbdb = db;
    if(interpID >= 0) wellInterp = block.well.getInterp(interpID);
    this.p = p;
    checkProperties();
    tvdList = block.well.getTVDlist(false);
    tvdListPlan = block.well.getTVDlist(true);
  }

  private void checkProperties() throws SBException, SQLException {
    // set current IGD type null if does not exist in interp
    if(wellInterp == null || !wellInterp.hasData(p.igdType)) p.igdType = -1;
    // if log type is not in this well null it
    PanelWellVSProperties.LogInfo[] infos = new PanelWellVSProperties.LogInfo[]{p.logInfo1, p.logInfo2};
    for(PanelWellVSProperties.LogInfo info : infos){
      if(info.logDef != null){
        boolean foundCurve = false;
        for(Curve curve : block.well.getCurves().getCurves()){
          if(curve.getAbr().equals(info.logDef.getAbr())){
            foundCurve = true;
            break;
          }
        }
        // A log whose abbreviation matches none of the well's curves is dropped, so drawLog and
        // the caption skip it.
        if(!foundCurve) {
          info.logDef = null;  // don't set to using settings information, just null it
        }
      }
    }
  }

  // set the properties; null keeps the current properties
  void setProperties(PanelWellVSProperties p) {
    if (p != null) {
      this.p = p;
    }
  }

  // get the properties object associated with this panel, parametrized to the subclass.
  PanelWellVSProperties getProps() {
    return p;
  }

  // get the properties object associated with this panel, as a superclass object
  @Override
  public PanelWellVSProperties getProperties() {
    return p;
  }

  @Override
  public int getType(){
    return 44;
  }

  /** set the well interpretation for this panel */
  void setInterp (WellInterp interp) {
    if(wellInterp != interp) {
      wellInterp = interp;
    }
  }

  /** return the well interpretation for this panel */
  WellInterp getInterp () {
    return wellInterp;
  }

  /** Set the horizontal scale; ignored unless positive */
  void setHorzScale(float scale) {
    if(scale > 0) {
      p.scaleVS = scale;
    }
  }

  /** calculate and return a tooltip for the panel */
  @Override
  String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
    Object obj = getObject(x, y, cp, bp, zoom);
    String strg = obj.toString();
    return strg;
  }

  /** Build the panel data: the node lists for the offset curve (and plan if shown), then the sample points. */
  @Override
  void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
    System.out.println("PanelWellVs setting data...");
    // The origins are reset to 0 before building sample points, so those points are
    // panel-relative. The draw methods add x, y and the header height.
    xorigin = 0; yorigin = 0; this.cp = cp;
    createNodeList(p.igdType, (wellInterp == null) ? -1 : wellInterp.getHeader().getInterpID(), p.schID, false, cp); // draw offset
    if(p.drawPlan) createNodeList(-1, -1, -1, true, cp); // plan
    createSampleList(cp);
  }

  // called by setData
  private void createSampleList(ChartProperties cp) throws SQLException, SBException {
    if (tvdList==null || tvdList.getSize()==0) return;
    // Keyed by sample ID, so a sample shared by a fault, events and the base sample becomes one
    // point holding every object. The map keeps insertion order: faults first, then events, then
    // the remaining samples.
    Map<Object, SamplePoint> sampleMap =  new LinkedHashMap<Object, SamplePoint>(); // ensure insertion order is kept in map
    if(wellInterp != null) {
      // Add samples for faults
      if(p.drawFaults) {
        Iterator<Fault> it = wellInterp.getFaults().iterator();
        while(it.hasNext()) {
          Fault fault = it.next();
          Sample sample = fault.getSample();
          // Get and draw sample depth if within range
          double corrDepth = block.well.getDepth(sample, cp.correctDepths, cp.correctCuttings);
          TVDepth tvd = tvdList.getTVD(corrDepth);
          // Only samples strictly inside both the block TVD range and the VS range are kept;
          // values equal to a limit are excluded.
          if (tvd.getTVDepth()!=null && tvd.getVS()!=null
              && tvd.getTVDepth() > block.prop.min && tvd.getTVDepth() < block.prop.max
              && tvd.getVS() > p.minVS && tvd.getVS() < p.maxVS) {
            sampleMap.put(sample.getSampID(), new SamplePoint(new Point2D.Float(getVSPoint(tvd.getDDepth(), false),
                getTVDPoint(tvd.getDDepth(), false,null, null)), sample, corrDepth, fault));
          }
        }
      }
      // Add samples for interp events
      if(p.drawEvents) {
        Iterator<WellEvent> it = wellInterp.getEvents().iterator();
        while(it.hasNext()) {
          WellEvent wevent = it.next();
          Sample sample = wevent.getSample();
          if(sampleMap.get(sample.getSampID())!=null) {
            sampleMap.get(sample.getSampID()).addObject(wevent);
          } else {
            // Get and draw sample depth if within range
            double corrDepth = block.well.getDepth(sample, cp.correctDepths, cp.correctCuttings);
            TVDepth tvd = tvdList.getTVD(corrDepth);
            if (tvd.getTVDepth()!=null && tvd.getVS()!=null
                && tvd.getTVDepth() > block.prop.min && tvd.getTVDepth() < block.prop.max
                && tvd.getVS() > p.minVS && tvd.getVS() < p.maxVS) {
              sampleMap.put(sample.getSampID(), new SamplePoint(new Point2D.Float(getVSPoint(tvd.getDDepth(), false),
                  getTVDPoint(tvd.getDDepth(), false, null, null)), sample, corrDepth, wevent));
            }
          }
        }
      }
    }
    // now read the rest of the samples and add them
    Iterator<Sample> it = block.well.getSamples().iterator();
    Sample baseSample = null;
    if(block.well.getSamples().size() > 0) {
      // The base sample is the last one in the well's sample list. Only that point gets the Sample
      // object itself, which drawBaseSample looks for.
      baseSample = block.well.getSamples().get(block.well.getSamples().size() - 1);
      while(it.hasNext()) {
        Sample sample = it.next();
        if(sampleMap.get(sample.getSampID())!=null) {
          // if the base sample, add sample object to sample point, otherwise it is already in the map
          if(sample == baseSample) sampleMap.get(sample.getSampID()).addObject(sample);
        } else {
          // Get and draw sample depth if within range
          double corrDepth = block.well.getDepth(sample, cp.correctDepths, cp.correctCuttings);
          TVDepth tvd = tvdList.getTVD(corrDepth);
          if (tvd.getTVDepth()!=null && tvd.getVS()!=null
              && tvd.getTVDepth() > block.prop.min && tvd.getTVDepth() < block.prop.max
              && tvd.getVS() > p.minVS && tvd.getVS() < p.maxVS){
            sampleMap.put(sample.getSampID(), new SamplePoint(new Point2D.Float(getVSPoint(tvd.getDDepth(), false),
                getTVDPoint(tvd.getDDepth(), false,null, null)), sample, corrDepth, (sample == baseSample) ? sample : null));
          }
        }
      }
    }
    // An empty map leaves sampleDepths null. Every drawing method returns early on null.
    if(sampleMap.isEmpty()) {
      sampleDepths = null;
    } else {
      sampleDepths = new LinkedList<SamplePoint>();
      // sort by horizontal position
      sampleDepths.addAll(sampleMap.values());
      // The sort is stable and compares x only, so points at the same x keep the map order. After
      // sorting, the last point is the one furthest right.
      Collections.sort(sampleDepths);
    }
  }

  /** return the approx ddepth for this point */
  double calcDDepth(Point2D.Float p, float zoom, ChartProperties cp, Chart.Mode mode) {
    if(nodeList.isEmpty()) return 0;
    // find the nodes either side
    float vs = getVSfromPoint(p.x);
    OffsetNode n1 = null;
    OffsetNode n2 = null;
    OffsetNode lastNode = null;
    for (OffsetNode node : nodeList) {
      // Finds the segment whose VS range contains the click. This assumes VS rises along the node
      // list; a point before the first node or at or beyond the last matches nothing.
      if (lastNode != null && vs  >= lastNode.vs && vs < node.vs) {
        n1 = lastNode;
        n2 = node;
        break;
      }
      lastNode = node;
    }
    double ddepth = 0;
    // The hit distance in mm shrinks with zoom; at zoom 2 it is 0.5 mm.
    double bracket = (1f / zoom);
    // if n1 and n2 found then construct line from them and, if the point is within bracket, get depth
    if (n1 != null && n2 != null) {

      Point2D.Float n1p = new Point2D.Float(getVSPoint(n1.ddepth, false), getTVDPoint(n1.ddepth, false, cp, mode));
      Point2D.Float n2p = new Point2D.Float(getVSPoint(n2.ddepth, false), getTVDPoint(n2.ddepth, false, cp, mode));
      Line2D.Float line = new Line2D.Float(n1p.x, n1p.y, n2p.x, n2p.y);
      if (line.ptLineDist(p) < bracket) {
        // The result is node 1's ddepth plus the straight-line distance in metres from node 1 to
        // the click. It stays 0 when nothing is hit.
        ddepth = n1.ddepth + getDDepthfromPoints(n1p, p);
      }
    }

    return ddepth;
  }


  /** return the object that was clicked on for a user action. */
  @Override
  Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
    return "PanelWellVS";
  }


  /** draw the panel to the graphics object supplied. The y-origin is taken as the top of the panel.
   * Return the x-origin at which to start drawing the next panel.
   */
  @Override
  float draw(SBGraphics g, float xorigin, float yorigin, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
    // only draw for TVD scale
    if(block.prop.scaleType != BlockProperties.ScaleType.TVD) return xorigin;
    this.xorigin = xorigin;
    this.yorigin = yorigin;
    this.cp = cp;
    float xpos =  xorigin + getWidth(bp);
    g.setColor(Color.BLACK);
    g.setStroke(0.2f);
    // set clip to exclude header
    try {
      // The clip starts below the header, so nothing drawn in the body spills into it. It is reset
      // after the try block even when drawing fails.
      g.setClip(xorigin, yorigin  + getPanelHeaderHeight(cp, mode), getWidth(block.prop), block.getHeight());
      // draw horizontal deflection scale (on top)
      drawHorzScale(g, cp, xorigin, yorigin  + getPanelHeaderHeight(cp, mode), block.getHeight());
      // The plan is drawn first so the actual curve is drawn over it.
      if (p.drawPlan) drawCurve(g, xorigin, yorigin, true, cp, mode);// plan first
      if (p.drawUnitNames) drawUnitNames(g, cp, mode); // draw unit names
      drawCurve(g, xorigin, yorigin, false, cp, mode);
      if (p.drawSamples) drawSamples(g, xorigin, yorigin, cp, mode);

      if (p.drawFaults) drawFaults(g, xorigin, yorigin, cp, mode);
      drawBaseSample(g,xorigin,yorigin, cp, mode);
      if (predictPoint != null) drawPredictPoint(g, yorigin, cp, mode);
      if (p.logInfo1.logDef != null) drawLog(g, p.logInfo1, cp, mode);
      if (p.logInfo2.logDef != null) drawLog(g, p.logInfo2, cp, mode);

      g.setColor(Color.LIGHT_GRAY);
      g.setDashStroke(0.40f);
      // draw end of deviation survey marker
      if (tvdList.getSize() != 0 &&  tvdList.getMaxVS() < p.maxVS) {
        float lastx = getVSPoint(tvdList.get(tvdList.getSize()-1).getDDepth(), false);
        g.drawLine(lastx, yorigin + getPanelHeaderHeight(cp, mode), lastx, block.getHeight()+getPanelHeaderHeight(cp, mode)+cp.margin);
        g.setFont(cp.font, Font.BOLD, cp.fontSmall);
        g.drawStringVertical("** Deviation survey ends here **", lastx - 1.5f, block.getHeight()+getPanelHeaderHeight(cp, mode)+cp.margin - 2.5f);
      }
      if (p.drawEvents) drawEvents(g, xorigin, yorigin, cp, mode);
    } catch (Exception ex) {
      System.out.println("Exception in WellVS panel drawing: " + ex.getMessage());
      ex.printStackTrace();
    }
    g.setClip(null);

    return xpos;
  }


  /** returns the header for this panel */
  @Override
  String getCaption() {
      return "Horizontal Length";
  }

  @Override
  String getSubCaption() {
    // get subcaption
    String subCaption = null;
     if(p.igdType >= 0 && wellInterp != null && p.drawIGD) {
      try {
        IGDColMap colmap = block.well.getInterp(wellInterp.getHeader().getInterpID()).getColMap(block.well.getWellID(), p.igdType);
        // A column of 0 or less means the last column of the map. createNodeList uses the same
        // rule.
        int column = (p.col > 0) ? p.col : colmap.getSize();
        subCaption = "showing " + IGDInterval.getIGDName(p.igdType) + " (" + colmap.getColTitle(column) + ") ";
      } catch (Exception e) {
        System.out.println("Error getting column title for panelWellVS header");
      }
    }
    if(wellInterp != null && p.drawEvents && !wellInterp.getEvents().isEmpty()) {
      if(subCaption==null) subCaption = "showing ";
      else subCaption = subCaption + "and ";
      subCaption = subCaption + "events ";
    }
    if(p.logInfo1.logDef != null || p.logInfo2.logDef != null) {
       if(subCaption==null) subCaption = "";
       subCaption = subCaption + "with ";
      if (p.logInfo1.logDef != null) {
        subCaption = subCaption + p.logInfo1.logDef.getTitle() + " " + p.logInfo1.logDef.getUnits();
        if (p.logInfo2.logDef != null) {
          subCaption = subCaption + " and ";
        }
      }
      if (p.logInfo2.logDef != null) {
        subCaption = subCaption + p.logInfo2.logDef.getTitle() + " " + p.logInfo2.logDef.getUnits();
      }
    }
   return subCaption;
  }


  // create list of nodes with depths, offsets, colours and names from the interpreted zones
  private void createNodeList(int igdType, int interpID, int schID, boolean plan, ChartProperties cp)
      throws SBException, SQLException {
    // add the nodes to the list
    if(plan) nodeListPlan.clear();
    else nodeList.clear();
    if(igdType >= 0 && interpID >= 0 && p.drawIGD && !plan) {
      IGDColMap colmap = block.well.getInterp(interpID).getColMap(block.well.getWellID(), igdType);
      int column = (p.col > 0) ? p.col : colmap.getSize();
      Iterator<IGDIntervalZone> it = block.well.getInterp(interpID).
          getIGDList(igdType, schID, colmap.getMinhier(column), colmap.getMaxhier(column)).iterator();
      while (it.hasNext()) {
        IGDIntervalZone zone = it.next();
        // Zones whose top and base IDs are equal add no nodes.
        if (zone.getTopID() == zone.getBaseID()) continue;
        // get the max and min depths to include for this well
        // first get min and max ddepths from samples, then check these are within min/max node ddepth
        double topddepth = block.well.getDepth(zone.getTopSample(), cp.correctDepths, cp.correctCuttings);
        double baseddepth = block.well.getDepth(zone.getBaseSample(), cp.correctDepths, cp.correctCuttings);
        // Zones are taken as ordered shallow to deep. The break depends on that: every zone after
        // the first one below the survey base is skipped.
        if (baseddepth <=  tvdList.getTopDD()) {
          // shallower than top deviation depth, so ignore
          continue;
        } else if (topddepth >= tvdList.getBaseDD()) {
          // below deviation depth, so ignore anything after this
          break;
        }
        // if base below base deviation depth, cut it off at this depth
        if (baseddepth > tvdList.getBaseDD()) baseddepth = tvdList.getBaseDD();
        // if top above top deviation depth, set top to top of deviation
        if (topddepth < tvdList.getTopDD()) topddepth = tvdList.getTopDD();
        String name = zone.toString(p.useAbrs); // get interval abr

        // if the top is at the same ddepth as the last node, append the name to that node instead
        if (nodeList.isEmpty() || Math.abs(nodeList.getLast().ddepth - topddepth) > 0.001) {
          // add new node
          nodeList.add(new OffsetNode(p.plainColor, name, topddepth,
              (tvdList.getTVD(topddepth).getTVDepth() == null ? 0 : tvdList.getTVD(topddepth).getTVDepth()),
              (tvdList.getTVD(topddepth).getVS() == null ? 0 : tvdList.getTVD(topddepth).getVS()),
              null));
        } else {
          nodeList.getLast().appendName(name);
        }
        // add base node
        TVDepth tVD = tvdList.getTVD(baseddepth);
        // The top node is plain and the base node carries the unit colour. This makes the segment
        // from top to base draw in the unit colour.
        nodeList.add(new OffsetNode((zone.getUnitColour(true) != null) ? zone.getUnitColour(true) : p.plainColor,
            name, baseddepth,
            (tVD.getTVDepth() == null ? 0 : tVD.getTVDepth()),
            (tVD.getVS() == null ? 0 : tVD.getVS()),
            zone.getUnitColour(false)));
      }
      // now iterate the deviation list to insert intermediate nodes at each survey depth
      int nextIndex = 0;
      // Each survey station is placed among the zone nodes by ddepth. nextIndex points at the
      // first node not shallower than the station. For example, with zone nodes at 100 and 150 and
      // stations at 90, 120, 150 and 180: 90 goes before 100, 120 goes before 150, 150 matches an
      // existing node, and 180 is appended as a plain node.
      ListIterator<TVDepth> it2 = tvdList.getListIterator();
      while(it2.hasNext()) {
        TVDepth tvdnode = it2.next();
        double ddepth = tvdnode.getDDepth();
        if (nextIndex <= nodeList.size() - 1) {
          if (ddepth > nodeList.get(nextIndex).ddepth) {
            // move to next node and try again
            nextIndex++;
            // Step the station iterator back so the same station is tested against the next node.
            it2.previous();
            continue;
          } else if (Math.abs(nodeList.get(nextIndex).ddepth - ddepth) < 0.001) {
            // move to next node
            nextIndex++;
            continue;
          }
          // insert new posn before this node, using same colour as following node
          OffsetNode newNode = new OffsetNode(nodeList.get(nextIndex).colour, "", ddepth,
              ( tvdnode.getTVDepth() == null ? 0 : tvdnode.getTVDepth()),
              ( tvdnode.getVS() == null ? 0 : tvdnode.getVS()), nodeList.get(nextIndex).colour2);

          nodeList.add(nextIndex, newNode);
          nextIndex++;
        } else {
          // add a new node
          if (tvdnode.getTVDepth()==null || tvdnode.getVS()==null) { // do nothing
          } else {
            OffsetNode newNode = new OffsetNode(p.plainColor, "", ddepth, tvdnode.getTVDepth(), tvdnode.getVS(), null);
            nodeList.add(newNode);
          }
          nextIndex++;
        }
      }
    } else {
      // if no interp or no need then just do it simply with all nodes
      createSimpleNodeList(plan);
    }
    // store this depth for predicting below the end of the node list
    if(!plan && tvdList.getSize() != 0 && !nodeList.isEmpty()) {
      lastNodeDepth = nodeList.getLast().ddepth;
    }

    // need to remove nodes outside limits and make sure limits are enforced.
    LinkedList<OffsetNode> nodes = plan ? nodeListPlan : nodeList;
    TVDList tvds = plan ? tvdListPlan : tvdList;
    Iterator<OffsetNode> it = nodes.iterator();
    OffsetNode removedBefore = null, removedAfter = null;
    while (it.hasNext()) {
      OffsetNode checkNode = it.next();
      if (checkNode.vs < p.minVS) {
        it.remove();
        removedBefore = checkNode;
      } else if (checkNode.vs > p.maxVS) {
        it.remove();
        removedAfter = checkNode;
      } else if (checkNode.tvd < block.prop.min || checkNode.tvd > block.prop.max) {
        // remove it if outside panel tvd range
        it.remove();
      }
    }
    // if removed below min, create node with minVS = 0 if possible
    if (removedBefore!=null && !nodes.isEmpty()) {
      // removed off screen, draw curve to N or depth limit
      TVDepth newDepth = tvds.getTVDepth((p.minVS > 0) ? p.minVS : 0);
      String name = "";
      // When the first node is coloured, the first non-empty leading name part is used, so the
      // unit label can start at the edge.
      if (!nodes.get(0).colour.equals(p.plainColor)) { // try and find intermediate unit
        for (int i = 0; name.isEmpty() && i < nodes.size(); i++) {
          name = nodes.get(i).getSubName(true);
        }
      }
      OffsetNode node = new OffsetNode(nodes.get(0).colour, name, newDepth.getDDepth(),
          newDepth.getTVDepth(), newDepth.getVS(), removedBefore.colour2);
      nodes.add(0, node);
    }
    // if removed more than max, create node with maxVS
    if (removedAfter!=null && !nodes.isEmpty()){
      TVDepth newDepth = tvds.getTVDepth(p.maxVS);
      // removed off screen, draw curve to max N or end of depth limit
      String name = "";
      // Scans from the end for the trailing name part, so the unit label can run to the right
      // edge.
      if (!nodes.getLast().colour.equals(p.plainColor)) { // try and find intermediate unit
        for (int i = nodes.size() - 1; name.isEmpty() && i > -1; i--) {
          name = nodes.get(i).getSubName(false);
        }
      }
      OffsetNode node = new OffsetNode(removedAfter.colour, name, newDepth.getDDepth(),
          newDepth.getTVDepth(), newDepth.getVS(), removedAfter.colour2);
      nodes.add(node);
    }
  }


  private void createSimpleNodeList(boolean plan) {
    TVDList tvds = plan?tvdListPlan:tvdList;
    LinkedList<OffsetNode>  nodes = plan?nodeListPlan:nodeList;
    Iterator<TVDepth> it = tvds.getIterator();
    while (it.hasNext()) {
      TVDepth tvd = (TVDepth)it.next();
      // Stations without VS are skipped in the simple list.
      if (tvd.getVS() != null) {
        OffsetNode newNode = new OffsetNode(p.plainColor, "", tvd.getDDepth(),
            tvd.getTVDepth(), tvd.getVS(), null);
        nodes.add(newNode);
      }
    }
  }


  // draw the curves from the list of points/colours
  // plan goes below current, so drawn first
private void drawCurve(SBGraphics g, float x, float y, boolean plan, ChartProperties cp, Chart.Mode mode) {
	  ListIterator<OffsetNode> it = (plan) ? nodeListPlan.listIterator() : nodeList.listIterator();
	  if (!it.hasNext()) return;
	  // store top point and start a path with this as (x, y)
	  float lastX = -1, lastY = -1;
	  GeneralPath gp = null;
	  GeneralPath gp2 = null;
	  Color lastColour = null, lastColour2 = null;
	  // A segment takes the colour of the node it ends at. When the colour changes, the path built
	  // so far is drawn in the previous colour and a new path starts at the previous node.
	  do {
		  OffsetNode node = it.next();
		  y = getTVDPoint(node.tvd, cp, mode);
		  x = getVSPoint(node.vs);
		  if (gp != null) {
			  // draw the line here if colour has changed
			  if (node.getDrawingColour() != lastColour || !it.hasNext()) {
				  // segment over
				  if (plan) {
					  g.setColor(p.plainColorPlan);// set colour as plain
					  g.setStroke(p.curveWeightPlan);// set line thickness
				  } else {
					  g.setColor(lastColour);// set colour as last unitColour
					  // Plain-coloured segments are drawn at half the curve weight.
					  g.setStroke(lastColour.equals(p.plainColor)?p.curveWeight/2f:p.curveWeight);// set line thickness, if plain then use half
				  }

				  // make curve stop at x, y on last node
				  if (!it.hasNext()) SBGraphics.appendLine(gp, x,y);

				  g.drawShape(gp);
				  // start new segment at the previous node
				  gp = SBGraphics.createGeneralPath(lastX, lastY);
				  if (gp2 != null) {  // draw half thick base line
					  g.setStroke(p.curveWeight/2f);// set line thickness, half normal
					  g.setColor(lastColour2);
					  g.drawShape(gp2);
					  gp2 = null;
				  }
			  }
			  // add the point to path
			  SBGraphics.appendLine(gp, x,y);
			  // Nodes with colour2 add to a second path offset a quarter of the curve weight to
			  // one side. It is drawn at half weight in colour2 when the main colour changes.
			  if (node.colour2 != null) {
				  // draw perpendicular line to current segment at x, y
				  Point2D.Float a = new Point2D.Float(x, y);
				  Point2D.Float b = new Point2D.Float(lastX, lastY);
				  Point2D.Float ap = getPerpendicularPoint(a, b, p.curveWeight/4f, true, true);
				  if (gp2 == null) {
					  // start new path
					  Point2D.Float bp = getPerpendicularPoint(a, b, p.curveWeight/4f, false, true);
					  gp2 = SBGraphics.createGeneralPath(bp.x, bp.y);// draw perpendicular line to current segment at lastX, lastY
				  }
				  SBGraphics.appendLine(gp2, ap.x, ap.y);// draw perpendicular line to current segment at x, y
			  }
		  } else {
			  gp = SBGraphics.createGeneralPath(x, y);
		  }

		  lastY = y; lastX = x;
		  lastColour = node.getDrawingColour();
		  lastColour2 = node.colour2;
	  } while(it.hasNext());
}

  /** Draw the predict curve */
  void drawPredictPoint(SBGraphics g, float y, ChartProperties cp, Chart.Mode mode) {
    if(lastNodeDepth==null) return; // no nodes yet
    float nodediam = 1.5f;
    g.setColor(Color.BLACK); // contrast to draw
    g.setStroke(3.0f);
    g.setColor(p.plainColor); // contrast to draw
    g.setStroke(p.curveWeight/1.5f);// set line thickness
    lastNodePoint = new Point2D.Float(getVSPoint(lastNodeDepth, false), getTVDPoint(lastNodeDepth, false, cp, mode));
    // The stored predict y excludes the panel y-origin and header, which are added here.
    float predictY = predictPoint.y + y + getPanelHeaderHeight(cp, mode);
    g.drawLine(lastNodePoint.x, lastNodePoint.y, (float)predictPoint.getX(),  predictY);
    g.fillEllipse((float)predictPoint.getX() - (nodediam/2f), predictY - (nodediam/2f), nodediam, nodediam, Color.BLACK);
    g.fillEllipse(lastNodePoint.x - (nodediam/2f), lastNodePoint.y - (nodediam/2f), nodediam, nodediam, Color.BLACK);
    g.setColor(Color.BLACK);
    g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
    Point2D.Float equiv = new Point2D.Float(predictPoint.x, predictY);
    g.drawString("VS: " + getVSfromPoint(predictPoint.x), (float)predictPoint.getX() + 4, predictY - 8);
    g.drawString("Incl: " + getInclfromPoints(lastNodePoint, equiv, true), (float)predictPoint.getX() + 4, predictY - 4);
    // DD is the depth at the end of the survey plus the straight-line distance from it to the
    // predict point.
    g.drawString("DD: " + (getDDepthfromPoints(lastNodePoint, equiv) + lastNodeDepth.floatValue()), (float)predictPoint.getX() + 4, predictY);
    g.drawString("TVD: " + getTVDfromPoint(predictPoint.y), (float)predictPoint.getX() + 4, predictY + 4);
  }

  /** set the predict point (non-persistent storage); rejected if before the end of the deviation survey */
  public boolean setPredictPoint(Point2D.Float mmPoint){
    if(mmPoint == null) {
      predictPoint = null;
      return true;
    }
    // A predict point left of the end of the deviation survey is rejected. Null clears the point
    // and is always accepted.
    if(mmPoint.getX() < getVSPoint(tvdList.get(tvdList.getSize() -1).getDDepth(), false)) {
      return false;
    } else {
      predictPoint = mmPoint;
      return true;
    }
  }

  /** draw unit names above unit boundaries */
  private void drawUnitNames(SBGraphics g, ChartProperties cp,  Chart.Mode mode) {
    float strokeWidth = 0.4f;
    g.setColor(Color.DARK_GRAY);
    g.setStroke( strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
    g.setFont(cp.font, Font.BOLD, cp.fontPanel);
    GeneralPath gp  = null;
    String currentUnitName = null;
    // get a perpendicular line above size pixels
    float length = 6.0f; // set length and fit to path
    Point2D.Float prevNodePoint = null;
    for(OffsetNode node : nodeList) {
      Point2D.Float nodePoint = new Point2D.Float(getVSPoint(node.ddepth, false),
          getTVDPoint(node.ddepth, false, cp, mode));
      if(prevNodePoint == null) {
        prevNodePoint = nodePoint;
        if(!node.name.isEmpty()) currentUnitName = node.name;
        continue;
      }
      // The label path runs 6 mm off the curve, with short lines joining it to the nodes at both
      // ends.
      Point2D.Float a = getPerpendicularPoint(prevNodePoint, nodePoint, length, false, true);
      if(gp==null) {
        // if no current unit then check if one on this node
        // (will always be one for any unit unless had top and base nodes split)
        Point2D.Float useThis;
        if(currentUnitName != null) {
          a = getPerpendicularPoint(prevNodePoint, nodePoint, length, true, true);
          useThis = prevNodePoint;
        } else {
          currentUnitName = (node.name.isEmpty()) ? null : node.name;
          useThis = nodePoint;
        }
        if(currentUnitName != null || !node.name.isEmpty()) {
          // start new segment
          gp = SBGraphics.createGeneralPath(a.x, a.y);
          // draw line along node to just above line between this node and last
          g.drawLine(useThis.x, useThis.y, a.x, a.y);
        }
      } else {
        if(node.name.isEmpty()) {
          SBGraphics.appendLine(gp,  a.x, a.y);
        } else {
          // A unit ends at the node whose name starts with the current unit name, which is the
          // base part of a "base^top" name. The part after '^' starts the next unit's path from
          // the same point.
          if(node.name.startsWith(currentUnitName)) { // only at the end of the current unit
            // segment over, fill in
            // extend line along node to just above line between this node and last
            SBGraphics.appendLine(gp,  a.x, a.y);
            g.drawLine(nodePoint.x, nodePoint.y, a.x, a.y);
            // draw the unit name in this path
            TextStroke textStroke = new TextStroke(currentUnitName, g.getFont(), false,  false, 40f);
            BasicStroke stroke = g.getStroke();
            g.setStroke(textStroke);
            g.drawShape(gp);
            g.setStroke(stroke);
            gp  = null;
            currentUnitName = null;
            // check for new unit name joined by ^ and start new path
            if(node.name.contains("^")) {
              gp = SBGraphics.createGeneralPath(a.x, a.y);
              currentUnitName = node.name.substring(node.name.indexOf('^') + 1);
            }
          }
        }
      }
      prevNodePoint = nodePoint;
    }
  }

  /** Returns a point at the given length perpendicular to line AB, taken from A or B */
  private static Point2D.Float getPerpendicularPoint(Point2D.Float A, Point2D.Float B, float length, boolean fromA, boolean leftSide) {
    // perpendicular from AB
    float dx = B.x - A.x, dy = B.y - A.y;
    // A and B must differ; equal points make the scale infinite or NaN.
    double scale = length / Math.sqrt(dx * dx + dy * dy);
    float dx2, dy2;
    if(leftSide) {
      dx2 = (float) (dy * scale);
      dy2 = (float) (-dx * scale);
    } else {
      dx2 = (float) (-dy * scale);
      dy2 = (float) (dx * scale);
    }
    // For example, A(0,0), B(0,10), length 2 and leftSide give dx2=2 and dy2=0, so the point is
    // (2,0) from A or (2,10) from B.
    return new Point2D.Float((fromA?A.x:B.x) + dx2, (fromA?A.y:B.y) + dy2);
  }


  /**
   * Style 0 is solid at the given weight, 1 is dotted at a fixed 0.1, and 2 is dashed. Other
   * values keep the current stroke.
   */
  private void setLogStroke(SBGraphics g, int penStyle, float weight){
    switch(penStyle){
      case 0:
        g.setStroke(weight);
        break;
      case 1:
        g.setDotStroke(0.1f);
        break;
      case 2:
        g.setDashStroke(weight);
        break;
      default:
    }
  }


  /**
   * Draw a log graphically.
   */
  private void drawLog(SBGraphics g, PanelWellVSProperties.LogInfo logInfo, ChartProperties cp, Chart.Mode mode) throws java.sql.SQLException {
    ListIterator<OffsetNode> itn = nodeList.listIterator();
    OffsetNode node1 = null;
    int size = 10000;
    float xPoints[] = new float[size];
    float yPoints[] = new float[size];
    setLogStroke(g, logInfo.logDef.getPenStyle(), logInfo.logDef.getPenWidth());
    g.setColor(logInfo.logDef.getLineColour());
    List<Curve> curves = new LinkedList<>();
    for(Curve curve : block.well.getCurves().getCurves()) {
      if(curve.getAbr().equals(logInfo.logDef.getAbr())) curves.add(curve);  // get all traces for this log
    }
    // Each trace with the selected log abbreviation is drawn section by section between
    // consecutive offset nodes. Points are built in a frame where the section runs straight down
    // from node 1, then rotated onto the section.
    for(Curve trace : curves){
      ListIterator<Curve.CurveValue> itt = trace.getTrace().listIterator();
      Point2D.Float lastValp = null;
      while(itn.hasNext() && itt.hasNext()){
        OffsetNode node2 = itn.next();
        if(node1 != null && node2 != null) {
          // line drawn now
          float n1vs = getVSPoint(node1.ddepth, false);
          float n1tvd = getTVDPoint(node1.ddepth, false, cp, mode);
          float n2vs = getVSPoint(node2.ddepth, false);
          float n2tvd = getTVDPoint(node2.ddepth, false, cp, mode);
          double angle = getInclfromPoints(new Point2D.Float(n1vs, n1tvd), new Point2D.Float(n2vs, n2tvd), false);
          // The grey guide line is drawn only when the trace offset differs from half the column
          // width by more than 0.01. It is drawn on the left side when the offset is below half
          // the width.
          if (logInfo.logScaleLine &&  Math.abs(logInfo.logColWidth/2 - logInfo.logTraceOffset) > 0.01 ){
            boolean left = (logInfo.logTraceOffset < logInfo.logColWidth/2);
            float length = (left ? logInfo.logColWidth/2 - logInfo.logTraceOffset : logInfo.logTraceOffset - logInfo.logColWidth/2);
            g.setColor(Color.LIGHT_GRAY);
            g.setStroke(0.1f);
            Point2D.Float a = new Point2D.Float(n1vs, n1tvd);
            Point2D.Float b = new Point2D.Float(n2vs, n2tvd);
            Point2D.Float ap = getPerpendicularPoint(a, b, length, true, left);
            Point2D.Float bp = getPerpendicularPoint(a, b, length, false, left);
            g.drawLine(ap.x, ap.y, bp.x, bp.y);
            g.setColor(logInfo.logDef.getLineColour());
            setLogStroke(g, logInfo.logDef.getPenStyle(), logInfo.logDef.getPenWidth());
          }
          float yPoint;
          float offset;
          // calculate mm: [curve value mm]/[mm distance between node depths]
          double scale = getLineLength(new Line2D.Float(n1vs, n1tvd, n2vs, n2tvd))/(node2.ddepth - node1.ddepth);
          boolean finished = false;
          // iterate through points from this node to next and add to arrays
          int i = 0;
          while(itt.hasNext()){
            if(finished){
              // since here next trace val is (or less than) that of node 2
              // set the xpoint to (or on the side of) that of node 2
              itt.previous(); // set back to last value
              break;
            }
            Curve.CurveValue val = itt.next(); // now set to next value
            // logShift moves every curve depth before comparison, so a shift of 5 moves the trace
            // 5 m deeper along the well.
            if(val.getDepth() + logInfo.logShift < node1.ddepth){
              continue; // until start of first section reached
            }else{
              yPoint = (float)((val.getDepth() + logInfo.logShift - node1.ddepth) * scale) + n1tvd;
              offset = n1vs - logInfo.logTraceOffset + PanelWirelineLog.scaleValue(val.getValue(),
                  logInfo.logDef.getMinval(), logInfo.logDef.getMaxval(), logInfo.logDef.isAsLog(), logInfo.logColWidth);
              // The first point of a later section starts exactly at node 1's y. Its x is
              // interpolated between the previous section's last point and this value.
              if(i == 0 && lastValp != null){
                // intercept point on this section for last point of the last section, add to start of this section
                yPoints[0] = n1tvd;
                xPoints[0] = (((offset - lastValp.x) / (yPoint - lastValp.y)) * (n1tvd - lastValp.y)) + lastValp.x;
                i++;
              }
              // A value at or past node 2 ends the section. If earlier points exist, it is clipped
              // to node 2's y by linear interpolation. The next loop step moves the iterator back,
              // so the same value also starts the next section.
              if(val.getDepth() + logInfo.logShift >= node2.ddepth){
                if(i != 0){
                  // special values for final point in section if the array has other points
                  // this is because we can't be sure that the next val is the last in this segment
                  // so intercept mm point calculated on the line between last and this...
                  float xval = xPoints[i - 1];
                  float newyPoint = (float)((node2.ddepth - node1.ddepth) * scale) + n1tvd;
                  offset = (((offset - xval) / (yPoint - yPoints[i - 1])) * (newyPoint - yPoints[i - 1])) + xval;
                  yPoint = newyPoint;
                }
                if(i != 0){
                  // save it for next section of the same trace;
                  lastValp = new Point2D.Float(offset, yPoint);
                }
                finished = true;
              }
              // add point to array
              xPoints[i] = offset;
              yPoints[i] = yPoint;
              i++;
              // At most size (10000) points are collected per section; any further points are not
              // drawn.
              if(i > (size - 1)){
                System.out.println("Breaking out of log drawing loop");
                break;
              }
            }
          }
          // draw this segment as a polyline here
          if(i > 0){
            // draw rotated about the first node of this segment
            g.rotate(-angle, n1vs, n1tvd);
            g.drawPolyline(xPoints, yPoints, i, false);
            g.rotate(angle, n1vs, n1tvd);
          }
        }
        node1 = node2;
      }
    }
  }

  private float getLineLength(Line2D line) {
    double lengthd = Math.sqrt(Math.pow(Math.abs(line.getX1()-line.getX2()),2)
        + Math.pow(Math.abs(line.getY1()-line.getY2()),2));
    float length = (float)lengthd;
    return length;
  }



  /** draw samples as crosses at their positions on the curve */
  private void drawSamples(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode) {
    if(sampleDepths == null) return;
    g.setStroke(0.4f);
    g.setColor(Color.BLACK);
    float f = 2f;
    for(SamplePoint sp : sampleDepths) {
      if(p.drawFaults && sp.getInstanceOf(Fault.class) != null) continue; // draw later in drawFaults(...)
      float xpos = x + sp.point.x;
      float ypos = y + sp.point.y + getPanelHeaderHeight(cp, mode);
      g.drawLine(xpos - f, ypos, xpos + f, ypos);
      g.drawLine(xpos, ypos - f, xpos, ypos + f);
    }
  }

  /** draw the base sample marker and label */
  private void drawBaseSample(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode){
    if(sampleDepths == null || sampleDepths.isEmpty()) return;
    SamplePoint sp = sampleDepths.getLast();
    if(sp.getInstanceOf(Sample.class) != null) {
      // draw the base marker plus the base sample
      float xpos = x + sp.point.x;
      float ypos = y + sp.point.y + getPanelHeaderHeight(cp, mode);
      g.setStroke(0.30f);
      g.setColor(Color.BLACK);
      g.drawLine(xpos, ypos - 4, xpos, ypos + 4);
      g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
      g.drawString("Base sample: " + sp.sample.toString(), xpos + 1, ypos - 2);
    }
  }


  /** draw faults */
  private void drawFaults(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode) throws SBException, SQLException {
    if(sampleDepths == null || sampleDepths.isEmpty()) return;
    g.setStroke(0.5f, 1, 1);
    g.setColor(Color.BLACK);
    g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
    for(SamplePoint sp : sampleDepths) {
      if(sp.getInstanceOf(Fault.class) == null) continue;
      Fault fault = (Fault)sp.getInstanceOf(Fault.class);
      float xpos = x + sp.point.x;
      float ypos = y + sp.point.y + getPanelHeaderHeight(cp, mode);
      double faultThrow = fault.getThrow();
      g.drawLine(xpos + 1, ypos - 4, xpos + 1, ypos + 4);
      g.drawLine(xpos - 1, ypos + 4, xpos - 1, ypos - 4);
      if(faultThrow > 0) {
        g.drawLine(xpos + 1, ypos + 4, xpos + 3, ypos + 2);
        g.drawLine(xpos - 1, ypos - 4, xpos - 3, ypos - 2);
      } else {
        g.drawLine(xpos + 1, ypos - 4, xpos + 3, ypos - 2);
        g.drawLine(xpos - 1, ypos + 4, xpos - 3, ypos + 2);
      }
      g.drawStringBox(""+faultThrow, xpos - 4f, ypos - 11f, 8f, 8f, false);
    }
  }


  /** draw the events for this well */
  private void drawEvents(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode) throws java.sql.SQLException {
    if(wellInterp == null || sampleDepths == null || sampleDepths.isEmpty()) return;
    g.setStroke(p.curveWeight/3.3f);
    // build event keys as the symbols are drawn
    HashMap<String, Integer> evtKeys = new LinkedHashMap<String, Integer>(); // maps event/type key to index
    Integer keyIndex = 1;

    // draw all the symbols
    for(SamplePoint sp : sampleDepths) {
      if(sp.getInstanceOf(WellEvent.class) == null) continue;
      WellEvent event = (WellEvent)sp.getInstanceOf(WellEvent.class);
      float xPos = x + sp.point.x;
      float yPos = y + sp.point.y + getPanelHeaderHeight(cp, mode);
      Color topEventColour, baseEventColour;
      if(event.getEvent().getTaxon() != null) {
        topEventColour = sbdb.getCatColour(event.getEvent().getTaxon().getCatMnem(), Color.BLACK);
        baseEventColour = topEventColour;
      } else{
        topEventColour = Color.BLACK;
        baseEventColour = topEventColour;
      }
      // 'F' draws a cross, 'L' draws a circle, and any other type draws a diagonal line through a
      // circle.
      if (event.getCharType() == 'F') {         // Top Symbol
        g.setColor(topEventColour);
        g.drawLine(xPos, yPos - eventSymbolSize, xPos, yPos + eventSymbolSize); // vertical
        g.drawLine(xPos - eventSymbolSize, yPos, xPos + eventSymbolSize, yPos); // horizontal
      } else if (event.getCharType() == 'L') {  // Base Symbol
        g.setColor(baseEventColour);
        g.drawEllipse(xPos - (eventSymbolSize/2f), yPos - (eventSymbolSize/2f), eventSymbolSize, eventSymbolSize);
      }
      else {                                    // Both Symbol
        g.setColor(topEventColour);
        g.drawLine(xPos - eventSymbolSize, yPos - eventSymbolSize, xPos + eventSymbolSize, yPos + eventSymbolSize);
        g.drawEllipse(xPos - (eventSymbolSize/2f), yPos - (eventSymbolSize/2f), eventSymbolSize, eventSymbolSize);
      }
      // draw labels for the event
      switch (p.eventLabelStyle) {
        case 0: // text label
          g.setColor(Color.BLACK);
          g.setFont(cp.font, Font.PLAIN, cp.fontTiny);
          g.drawString(event.toString(false, true, true), xPos +  eventSymbolSize/2, yPos - eventSymbolSize/2);
          break;
        // Numbers start at 1 in order of first appearance from left to right, so repeated
        // event/type pairs reuse their number.
        case 2: // numbered key label
          g.setFont(cp.font, Font.BOLD, cp.fontTiny);
          if (evtKeys.containsKey(event.getEvent().getEvID() +"|"+ event.getCharType()))
            g.drawString("" + evtKeys.get(event.getEvent().getEvID() + "|"+ event.getCharType()), xPos + eventSymbolSize/2, yPos - eventSymbolSize/2);
          else {
            g.drawString(keyIndex + "", xPos + eventSymbolSize/2, yPos - eventSymbolSize/2);
            evtKeys.put(event.getEvent().getEvID() + "|" + event.getCharType(), keyIndex);
            keyIndex++;
          }
          break;
        default:
          break;
      }
    }

    if (!evtKeys.isEmpty()) {
      g.setFont(cp.font, Font.BOLD, cp.fontSmall);        // set the font style
      HashMap<Integer, String> evtKeysIndex = new LinkedHashMap<Integer, String>();
      // get the index->string map for events
      Iterator it = evtKeys.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry e = (Map.Entry)it.next();
        Integer index = (Integer)e.getValue();
        String key = (String)e.getKey();
        evtKeysIndex.put(index, WellEvent.getType(key.charAt(key.length()-1)) +
            " " + sbdb.getSBEvent(Integer.parseInt(key.substring(0, key.indexOf("|")))).toString());
      }
      // calculate width and height of the event key plotting area
      float width = 0, height;
      for (int i = 1; i <= evtKeysIndex.size(); i++) {
        float stringsize = g.stringWidth(evtKeysIndex.get(i));
        if (stringsize > width) {
          width = stringsize;
        }
      }
      width += cp.fontSmall * 3;
      float pad = cp.fontSmall * 2.25f;
      // The legend box is the longest entry plus 3 small-font widths wide, and holds the entries
      // plus two rows for the title.
      height = (evtKeysIndex.size() + 2) * pad;
      // draw white filled rectangle
      g.setColor(Color.BLACK);
      g.setStroke(0.2f);
      // The legend is anchored to the top right of the panel, just below the header.
      g.fillRect(x + getWidth(null) - width, y + getPanelHeaderHeight(cp, mode), width, height, Color.WHITE);
      // draw the title
      g.setFont(cp.font, Font.BOLD, cp.fontSmall * 1.2f);        // set the font style
      float yPos;
      yPos = y + getPanelHeaderHeight(cp, mode) + pad;
      String title = "Events Key";
      g.drawString(title, x + getWidth(null) - (width / 2) - (g.stringWidth(title)/2), yPos);
      // draw the key text
      yPos += pad * 1.5;
      g.setFont(cp.font, Font.PLAIN, cp.fontSmall);        // set the font style
      for (int i = 1; i <= evtKeysIndex.size(); i++) {
        g.drawString(i + "  " + evtKeysIndex.get(i), x + getWidth(null) - width + pad/2, yPos);
        yPos += pad;
      }
    }
  }

  /** draw the horizontal scale of deflection, at edge chainages */
  void drawHorzScale(SBGraphics g, ChartProperties cp, float x, float y, float height) {
    g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
    g.setColor(Color.BLACK);
    // calculate general labels
    TickScheme tickScheme = new TickScheme();
    tickScheme.calcScaleLabels(p.minVS, p.scaleVS, block.prop.units);
    // draw minor ticks from the start back down to min VS
    float depth = tickScheme.start;
    float left = x;
    g.setStroke(0.2f);
    while(depth > p.minVS) {
      if(depth < p.maxVS) {
        float xpos = x + scaleVS(depth);
        float y1 = y + height;
        float y2 = y1 - 1;
        g.drawLine(xpos, y1, xpos, y2);
      }
      depth -= tickScheme.tickInterval;
    }
    // start for text labels
    depth = tickScheme.start;
    // This holds the x of the last drawn label. A label is skipped when it would fall within one
    // text height of that x, since labels are drawn vertically.
    float yPreviousLabel = -9999999f;
    // The 0.0029 tolerance lets a label fall exactly on maxVS despite float accumulation.
    while (depth <= p.maxVS + 0.0029f) {
      String buffer = SB.floatString(SB.convFromM(depth, block.prop.units), tickScheme.precision).trim();// first value
      // draw label tick
      float xpos = x + scaleVS(depth);
      float y1 = y + height;						// tick
      float y2 = y1 - 2;
      g.drawLine(xpos, y1, xpos, y2);
      g.stringWidth(buffer);
      float h = g.stringHeight();
      float ypos = y2;
      y1 = y + height;
      if(p.drawGridLines) {
        g.setStroke(0.1f);
        g.setColor(Color.GRAY);
        g.drawLine(xpos, y1, xpos, y);
        g.setStroke(0.2f);
      }
      // draw text if does not encroach (allow for height as vertical)
      if (xpos > yPreviousLabel + h ) {
        // offset the label, then shift it back if it went off the left
        xpos += 0.3f * h;
        // A label pushed past the left edge is moved back inside it.
        if(xpos - h < x) xpos = x + 0.6f * h;
        g.setColor(Color.BLACK);
        g.drawStringVertical(buffer, xpos, ypos - 0.5f);
        yPreviousLabel = xpos;
      }
      // draw interval ticks (it's ok to overwrite)
      g.setColor(Color.BLACK);
      // Minor ticks are 1 mm long and label ticks 2 mm. Minor ticks fill the gap up to the next
      // label value.
      float nextDepth = depth + tickScheme.labelInterval;		// the next depth to draw ticks up to
      depth += tickScheme.tickInterval;						// the next depth to draw
      for(; depth < nextDepth && depth <= p.maxVS; depth += tickScheme.tickInterval) {
        xpos = x + scaleVS(depth);
        y1 = y + height;						// tick
        y2 = y1 - 1;
        g.drawLine(xpos, y1, xpos, y2);
      }
      // increase depth
      depth = nextDepth;
    }

  }

  /** draw a string, reducing the font size by half points until it fits. Return false if the font size is below 1 */
  boolean drawString(SBGraphics g, String string, float x, float y, float width, float height, String fontName, int fontStyle, float fontSize) {
    if(fontSize < 1) return false;
    g.setFont(fontName, fontStyle, fontSize);
    if(!g.drawStringBox(string, x, y, width, height, false)) {
      if(!g.drawStringBox(string, x, y, width, height, true))	{
        drawString(g, string, x, y, width, height, fontName, fontStyle, fontSize - 0.5f);
      }
    }
    return true;
  }

  /** get the width of the panel, in mm */
  @Override
  float getWidth(BlockProperties bp) {
      // The width in mm is the VS range times 1000 over the scale; for example, 0 to 500 m at
      // scale 5000 gives 100 mm.
      float width = (p.maxVS - p.minVS) * 1000 / p.scaleVS;
      return width;
  }

  /** set the default depth range */
  void setDefaultDepthRange() {
    // change the block depth (default range is too wide)
    try {
      if(block.well.getSamples().size() > 0) {
        // The default range is 20 m above the first sample and 20 m below the last, or from 0 to
        // TD when the well has no samples.
        block.setTopDepth((float)block.well.getSamples().get(0).getDepth('M') - 20);
        block.setBaseDepth((float)block.well.getSamples().get(block.well.getSamples().size() - 1).getDepth('M') + 20);
      } else {
        block.setTopDepth(0);
        block.setBaseDepth((float)block.well.getTD());
      }
    } catch (Exception se) {
      System.out.println("Warning: top or base sample has null depth");
    }
    block.getHeight();
  }


  /** get the position in mm on the panel based on the input VS value in m */
  private float scaleVS(float floatValue) {
    // This is the inverse of getVSfromPoint.
    return (floatValue - p.minVS) * 1000 / p.scaleVS;
  }

  void setVS(float minVS, float maxVS, boolean extra) {
    p.minVS = minVS;
    p.maxVS = maxVS;
    // When the requested maximum is within 0.1 m of the survey's maximum VS, 200 m is added past
    // it.
    if(extra && Math.abs(maxVS-tvdList.getMaxVS()) < 0.1) {
      p.maxVS = p.maxVS + 200;  // add on for full length in original depth mode
    }
    System.out.println("In PanelWellVS minVS="+minVS+" maxVS="+maxVS);
  }

  /* get the graph VS point for the supplied DDepth on the SD list */
  float getVSPoint(double depth, boolean plan) {
    TVDList list = plan?tvdListPlan:tvdList;
    Double vs = list.getTVD(depth).getVS();
    if (vs != null) {
      return getVSPoint(vs);
    }
    return 0;
  }

  /* get the graph VS point for the supplied VS depth  */
  float getVSPoint(double vs) {
    float vspoint = xorigin + scaleVS((float)vs);
    return vspoint;
  }

  private float getTVDPoint(double depth, boolean plan, ChartProperties cp, Chart.Mode mode) {
    TVDList list = plan?tvdListPlan:tvdList;
    // note getTVD is quite slow
    float tvd = list.getTVD(depth).getTVDepth().floatValue();
    return getTVDPoint(tvd, cp, mode);
  }

  private float getTVDPoint(double tvd, ChartProperties cp, Chart.Mode mode) {
    float f = yorigin + block.scaleTVD(tvd);
    // Without cp and mode the header height is not added. Sample points are built this way and get
    // the header added when drawn.
    if (cp != null && mode != null) f+= getPanelHeaderHeight(cp, mode);
    return f;
  }

  // return the TVD depth for the supplied y in MM, on this panel
  float getTVDfromPoint(float y) {
    float tvd = block.getDepth(y);
    tvd = Math.round(tvd * 100)/100f;
    return tvd;
  }

  // return the VS depth for the supplied x in MM, on this panel
  float getVSfromPoint(float x) {
    // Converts mm back to VS metres rounded to 0.01 m; for example, 12.3 mm at scale 1000 with
    // minVS 0 gives 12.3 m.
    x = ((x - xorigin) * p.scaleVS/1000) + p.minVS;
    x = Math.round(x * 100)/100f;
    return x;
  }

  // return the ddepth for the supplied points in MM, on this panel
  float getDDepthfromPoints(Point2D.Float p1, Point2D.Float p2) {
    // Each axis is converted from mm to metres at its own scale. For example, 10 mm across at
    // scaleVS 1000 gives 10 m, and 20 mm down at block scale 500 gives 10 m, so the distance is
    // about 14.14 m.
    float x = p2.x - p1.x;
    float y = p2.y - p1.y;
    x = (x * p.scaleVS)/1000;
    y = (y * block.getScale())/1000; // in m
    float z = (float)Math.sqrt((x*x)+(y*y));
    z = Math.round(z * 100)/100f;
    return z;
  }

  // return the inclination for the supplied points in MM, on this panel
  float getInclfromPoints(Point2D.Float p1, Point2D.Float p2, boolean degrees) {
    float x = p2.x - p1.x;
    float y = p2.y - p1.y;
    x = (x * p.scaleVS)/1000;
    x = Math.abs(x);
    y = (y * block.getScale())/1000;  // in m
    y = Math.abs(y);
    float i;
    // The angle is measured from vertical with y increasing downward. Going down gives
    // atan(dx/dy), from 0 (vertical) toward 90 degrees; 10 m across and 10 m down gives 45. Going
    // level or upward adds 90 degrees to atan(dy/dx).
    if (p1.y >= p2.y) {
      i = (float)Math.atan(y / x);
      i = (float)(i + (Math.PI / 2d));
    } else {
      i = (float)Math.atan(x / y);
    }
    if (degrees) {
      i = (float)Math.toDegrees(i);
      // Degrees are rounded to 2 decimals; radians are returned unrounded.
      i = Math.round(i * 100)/100f;
    }
    return i;
  }



  /** add the current predict point to the deviation list and commit it.
   * @param point not used; the stored predict point is added
   */
  void addPredictNode(Point2D.Float point, ChartProperties cp, Chart.Mode mode) {
    // Note that the current predict point has already been stored in the predictPoint variable
    try {
      lastNodePoint = new Point2D.Float(getVSPoint(lastNodeDepth, false),
          getTVDPoint(lastNodeDepth, false, cp, mode));
      // The new station's ddepth is measured from the last node along a straight line, with TVD,
      // VS and inclination read from the stored predict point.
      // the stored predict y lies below the data area top; lastNodePoint is on the page
      Point2D.Float equiv = new Point2D.Float(predictPoint.x, predictPoint.y + yorigin + getPanelHeaderHeight(cp, mode));
      double ddepth = getDDepthfromPoints(lastNodePoint, equiv) + lastNodeDepth;
      double tvd =  getTVDfromPoint(predictPoint.y);
      double vs = getVSfromPoint(predictPoint.x);
      float incl = getInclfromPoints(lastNodePoint, equiv, true);
      TVDepth tvdepth = new TVDepth(ddepth, tvd, incl, null, vs, null, null);
      tvdList.add(tvdepth, block.well.getWellID());
      // The new station is committed at once. Errors are only printed, and the predict point is
      // cleared either way.
      sbdb.commit();
    } catch (SBException sbe) {
      sbe.printStackTrace();
    } catch (SQLException sqle) {
      sqle.printStackTrace();
    }
    setPredictPoint(null);
  }

  @Override
  boolean pipe() {
    return false;
  }

  @Override
  public String toString(){
    return "Horizontal Length";
  }

  /**
   * calculate the default VS extents
   */
  public static Point2D.Float calcDefaultVSRange(WellBlock block) throws SQLException {
    Double minVSd = block.well.getTVDlist(false).getMinVS(); // note getTVDList is slow
    float minVS = minVSd.floatValue();
    Double maxVSd = block.well.getTVDlist(false).getMaxVS(); // note getTVDList is slow
    float maxVS = maxVSd.floatValue();
    if(block.well.getTVDlist(true) != null) {
      Double planmin = block.well.getTVDlist(true).getMinVS(); // note getTVDList is slow
      float planminf = planmin.floatValue();
      Double planmax = block.well.getTVDlist(true).getMaxVS();
      float planmaxf = planmax.floatValue();
      if(planmaxf > maxVS) maxVS = planmaxf;
      // The default range covers both the survey and the plan, when a plan exists.
      if(planminf < minVS) minVS = planminf;
    }
    return new Point2D.Float(minVS, maxVS);
  }

  /** Class representing a node, contains lateral offset, name and depths.
   * Used for both plan and offset node lists. */
  private static class OffsetNode {
    final double tvd; 		  // tvd depth in metres
    final double vs;     	// VS in metres
    final double ddepth; 	// depth along the well
    final Color colour;		// the colour of the unit in this column
    final Color colour2;	// the colour of the base unit in this column
    String name;  				// the name of the zone at this node
    OffsetNode(Color colour, String name, double ddepth, double tvd, double vs, Color colour2) {
      this.colour = colour;
      this.colour2 = colour2;
      this.ddepth = ddepth;
      this.tvd = tvd;
      this.vs = vs;
      if(name == null) name = "";
      this.name = name.trim();
    }

    /**
     * Names are joined with '^', so a shared node reads "base^top".
     */
    void appendName(String toAppend){
      if(name == null) {
        name = "";
      }else if(!name.isEmpty()){
        name += '^';
      }
      name += toAppend;
    }

    Color getDrawingColour() {
      // White units are drawn light gray.
      if(colour.equals(Color.WHITE)) return Color.LIGHT_GRAY;
      else return colour;
    }

    /**
     * With '^', first returns the part before it and otherwise the part after it. Without '^' the
     * whole name is returned either way.
     */
    String getSubName(boolean first){
      if(!name.isEmpty()){
        if(name.contains("^")){
          if(first) return name.substring(0, name.indexOf('^'));
          else return  name.substring(name.indexOf('^') + 1);
        }else{
          return name;
        }
      }
      return "";
    }

    @Override
    public String toString(){
      return "DD: " + ddepth + " TVD: " + tvd + " VS: " + vs + " NAME: " + name;
    }

  }

  /**
   * Class used to store sample depths and draw markers
   */
  private static class SamplePoint implements Comparable<SamplePoint> {
    final Point2D.Float point;    	// coordinates of point on panel
    final Sample sample;	   	// always draw sample
    final HashSet<Object> objects;	// also draw any samples that are faults or events
    final double ddepth;

    SamplePoint(Point2D.Float point, Sample sample, double ddepth, Object ...obj) {
      // Every point must carry a sample; null objects passed in are ignored.
      if(sample == null) throw (new IllegalArgumentException("Creating sample point with null sample in TVD Offset Panel"));
      this.objects = new HashSet<Object>();
      this.point = point;
      this.sample = sample;
      this.ddepth = ddepth;
      for(int i=0; i<obj.length; i++) {
        if(obj[i] != null) objects.add(obj[i]);
      }
    }

    void addObject(Object object) {
      objects.add(object);
    }

    @Override
    public int compareTo(SamplePoint o) {
      // Ordering uses the x position only, so two different samples at the same x compare as
      // equal.
      if(point.x == o.point.x) return 0;
      if(point.x < o.point.x) return -1;
      return 1;
    }

    Object getInstanceOf(Class c) {
      for(Object o : objects) {
        // The class must match exactly; a subclass of Fault, WellEvent or Sample is not matched.
        if(o.getClass() == c) return o;
      }
      return null;
    }
  }


}
