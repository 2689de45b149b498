/*
 * Shows a depth/age chart for the current well and lets the user move, add, delete and restyle LOC
 * nodes on its depth-age panel. initChart builds the chart on its first call, from the user's
 * saved preference rows or else from defaults and the "DACHTPREF" string. Later calls bind the
 * existing depth-age panels to whatever interpretation is now loaded. The drag handlers share
 * LOCorigin, dragTopLOC, dragBaseLOC and lastDragPoint: a drag first picks a node, then draws
 * rubber-band lines held between the node's neighbours, and on release hands the new position to
 * the panel. Every node change goes through doEdit, which records it for undo.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import model2.Lastval;
import model2.SBdb;
import model2.WellInterp;

import util.InvalidFieldException;
import util.SB;
import util.SBException;

public class ChartJPanelDepthAge extends ChartJPanel {
    private JPanelCharts parent;
	/**
	 * Node picked when a drag starts, in the panel coordinates that getLOCorigin returns. A
	 * non-null value means a node drag is in progress; mReleased sets it back to null.
	 */
	private Point2D.Float LOCorigin=null;
	/**
	 * Lower neighbour of the dragged node, in chart coordinates (panel point plus panel origin).
	 * Pointer y is clamped to at most its y, and a clamp here on release sends boundary code 4.
	 */
	private Point2D.Float dragBaseLOC;
	/**
	 * Upper neighbour of the dragged node, in chart coordinates. Pointer y is clamped to at least
	 * its y, so the node cannot pass above it.
	 */
	private Point2D.Float dragTopLOC;
	/**
	 * End point of the rubber band drawn last, kept so the next drag event can draw over it and
	 * remove it. Null means nothing has been drawn yet.
	 */
	private Point2D.Float lastDragPoint;
    private SBdb sbdb;
    /**
     * When false, encode stores -1 for both depths, and initChartPref ignores negative depths, so
     * the computed default bounds stay in force.
     */
    boolean dialogDepthsSet=false;
    static final String ENCODE_PANELS_KEY="DACHTPANS";
    /**
     * Combined with the well ID by WellBlock.getPrefKey to form the key prefix that initChartSaved
     * searches for.
     */
    static final int TEMP_ID=2;

    public ChartJPanelDepthAge(JPanelCharts jPanelCharts,SBdb sbdb) {
        super(null);
        this.parent=jPanelCharts;
        this.sbdb=sbdb;
        init();
    }

    /**
     * Creates the undo manager and undo support before any listener can reach doEdit.
     */
    private void init(){
        undoManager=new UndoManager();
        undoSupport=new UndoableEditSupport();
        this.addMouseListener(new java.awt.event.MouseAdapter(){
            public void mouseClicked(java.awt.event.MouseEvent evt){mClicked(evt);}});
        this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter(){
            public void mouseMoved(java.awt.event.MouseEvent evt){mMoved(evt);}});
        this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter(){
            public void mouseDragged(java.awt.event.MouseEvent evt){mDragged(evt);}});
        this.addMouseListener(new java.awt.event.MouseAdapter(){
            // Some platforms report the popup trigger on press and others on release, so a trigger
            // seen on press is sent to mReleased as well.
            public void mousePressed(java.awt.event.MouseEvent evt){if(evt.isPopupTrigger())mReleased(evt);}
            public void mouseReleased(java.awt.event.MouseEvent evt){mReleased(evt);}});
    }

    /**
     * Shows errors from either path in a dialog instead of rethrowing them. A
     * NumberFormatException from a malformed stored string also ends up in the RuntimeException
     * handler.
     */
    public void initChart(){
        try{
            WellInterp wellInterp=parent.getInterp();
            System.out.println("setting up Depth Age Chart...");
            // First call: try the saved chart, and fall back to building one from defaults when
            // nothing is saved or loading fails.
            if(chart==null){
                if(!initChartSaved())
                    initChartPref();
                // Set after either construction path, so it also overrides a margin that came from
                // saved preferences.
                chart.chartProperties.margin=3.0f;
                // The scheme block goes in at index 0, ahead of the well block, and shares the
                // well block's property object.
                if(chart.getSchemeBlock()==null){
                    SchemeBlock schemeBlock=new SchemeBlock();
                    schemeBlock.interp=wellInterp;
                    schemeBlock.prop=chart.getWellBlock().prop;
                    chart.blocks.add(0,schemeBlock);
                }
            }else{
                // Later calls keep the chart and only rebind each depth-age panel whose
                // interpretation header is not the very same object as the loaded one.
                WellBlock block=chart.getWellBlock();
                for (SBPanel o : block.panels) {
                    if (o instanceof PanelWellDepthAge) {
                        PanelWellDepthAge wellPanel = (PanelWellDepthAge) o;
                        if (wellInterp != null)
                            if (wellPanel.getProperties().interp != wellInterp.getHeader()) {
                                wellPanel.getProperties().interp = wellInterp.getHeader();
                                wellInterp.addObserver(this);
                                if (wellInterp.getLOC() != null) {
                                    wellInterp.getLOC().addObserver(this);
                                    // A preferred standard ID of 0 or less leaves the panel's
                                    // current composite standard in place.
                                    if (wellInterp.getLOC().getStdIDPref() > 0)
                                        wellPanel.getProperties().setCmpStd(sbdb.getCompositeStandard(wellInterp.getLOC().getStdIDPref()), sbdb);
                                    wellPanel.getProperties().setSBlockAgeRange((float)wellInterp.getLOC().getMinAge(), (float)wellInterp.getLOC().getMaxAge());
                                }
                            }
                    }
                }
                SchemeBlock sBlock=chart.getSchemeBlock();
                sBlock.interp=wellInterp;
                if(wellInterp!=null){
                    parent.setJLabelInfoColour(Color.BLACK);
                    parent.setJLabelInfoText("");
                }else{
                    parent.setJLabelInfoColour(Color.RED);
                    parent.setJLabelInfoText("Warning: no version loaded");
                }
            }
            // Only when calcChartSize returns true are the scroll pane size (at the current zoom,
            // factor 1.5) and the size label refreshed.
            if(chart.calcChartSize()){
                GUI.setScrollPaneSize(this,zoom,1.5f);
                parent.setChartSizeLabel();
            }
        }catch(SBException sbe){
            SB.showStackError("Error initialising Depth/Age Chart",sbe);
        }catch(IOException e){
            SB.showStackError("I/O Error initialising Depth/Age Chart",e);
        }catch(SQLException sql){
            FrameRensaza.showStackError("SQL Error initialising Depth/Age Chart",sql,sbdb);
        }catch(RuntimeException re){
            SB.showStackError("",re);
        }
    }

    /**
     * Builds a new chart with one well block. Default top depth, base depth and scale come from
     * the well's sample depth range and units. A depth panel is added first and then a depth-age
     * panel. A stored DACHTPREF string for the same well can then replace depths, scale and units.
     */
    private void initChartPref() throws SQLException, SBException, IOException {
        WellInterp wellInterp=parent.getInterp();
        chart=new Chart();
        chart.chartProperties.setPanelHeaderHeight(70f);
        WellBlock block=new WellBlock(parent.well,sbdb);
        block.setTopDepth((float)getDefaultDepthBound(true,parent.well.getTopSampleDepth(),parent.well.getBaseSampleDepth(),parent.well.getWellUnits()));
        block.setBaseDepth((float)getDefaultDepthBound(false,parent.well.getTopSampleDepth(),parent.well.getBaseSampleDepth(),parent.well.getWellUnits()));
        block.setScale((float)getDefaultScale(parent.well.getTopSampleDepth(),parent.well.getBaseSampleDepth(),parent.well.getWellUnits()));
        block.prop.units=parent.getUnits();
        PanelDepth depthPanel=new PanelDepth(sbdb,block);
        block.addPanel(depthPanel);
        PanelWellDepthAgeProperties prop=new PanelWellDepthAgeProperties(sbdb,false);
        prop.interp=wellInterp!=null?wellInterp.getHeader():null;
        if(wellInterp!=null){
            wellInterp.addObserver(this);
            parent.setJLabelInfoColour(Color.BLACK);
            parent.setJLabelInfoText("");
            if(wellInterp.getLOC()!=null){
                wellInterp.getLOC().addObserver(this);
                // With an LOC, the standard comes from its preferred ID (when above 0) and the age
                // range from the LOC itself. Without one, the application's current composite
                // standard supplies both.
                if(wellInterp.getLOC().getStdIDPref()>0)
                    prop.setCmpStd(sbdb.getCompositeStandard(wellInterp.getLOC().getStdIDPref()),sbdb);
                prop.setSBlockAgeRange((float)wellInterp.getLOC().getMinAge(),(float)wellInterp.getLOC().getMaxAge());
            }else{
                prop.setCmpStd(parent.parent.getCompositeStandard(),sbdb);
                if(prop.getCmpStd()!=null){
                    float minAge=(float)prop.getCmpStd().getMinAge();
                    float maxAge=(float)prop.getCmpStd().getMaxAge();
                    prop.setSBlockAgeRange(minAge,maxAge);
                }

            }
            // Events of the chosen standard are loaded, and this panel observes the standard so it
            // learns of later changes.
            if(prop.getCmpStd()!=null){
                prop.getCmpStd().loadEvents();
                prop.getCmpStd().addObserver(this);
            }
        }else{
            parent.setJLabelInfoColour(Color.red);
            parent.setJLabelInfoText("Warning: no version loaded");
        }

        // Reuses a composite-standard panel already in the scheme block's panel list, or creates
        // one. Either way it is filtered to this well.
        PanelCompositeStandard pcs=null;
        for (SBPanel sbp : prop.sBlock.panels) {
            if (sbp instanceof PanelCompositeStandard) {
                pcs = (PanelCompositeStandard) sbp;
                break;
            }
        }
        if(pcs==null){
            pcs=new PanelCompositeStandard(prop.getCmpStd(),sbdb,prop.sBlock);
            prop.sBlock.addPanel(pcs);
        }
        pcs.getProperties().filterWell=block.well;
        chart.chartProperties.setPanelSubHeaderHeight(prop.sBlock.getWidth());
        PanelWellDepthAge wellPanel=new PanelWellDepthAge(sbdb,block,prop);
        block.addPanel(wellPanel);
        try{
            // Fields in the order encode writes them: well ID, top depth, base depth, scale,
            // units. Each is applied only when the stored well ID equals the current well. For
            // well 12 with "12|-1.0|-1.0|500.0|..." the default depths stay (negative) and the
            // scale becomes 500.
            String params=Lastval.getString(sbdb,"DACHTPREF");
            if(!params.isEmpty()){
                // StringTokenizer skips empty fields, so the four empty fields that encode writes
                // yield no tokens and the skips below find nothing.
                StringTokenizer tok=new StringTokenizer(params,"|");
                boolean thisWell=false;
                if(tok.hasMoreTokens()){
                    int wellID=Integer.parseInt(tok.nextToken());
                    if(wellID==parent.well.getWellID())
                        thisWell=true;
                }
                if(tok.hasMoreTokens()){
                    float topDepth=Float.parseFloat(tok.nextToken());
                    if(thisWell)
                        if(topDepth>=0)
                            block.setTopDepth(topDepth);
                }
                if(tok.hasMoreTokens()){
                    float baseDepth=Float.parseFloat(tok.nextToken());
                    if(thisWell)
                        if(baseDepth>=0)
                            block.setBaseDepth(baseDepth);
                }
                if(tok.hasMoreTokens()){
                    float scale=Float.parseFloat(tok.nextToken());
                    if(thisWell)
                        block.setScale(scale);
                }
                if(tok.hasMoreTokens()){
                    // Only the first character of the units token is kept.
                    char i=tok.nextToken().charAt(0);
                    if(thisWell)
                        block.prop.units=i;
                }
                //skip the remaining, unused fields
                if(tok.hasMoreTokens()) tok.nextToken();
                if(tok.hasMoreTokens()) tok.nextToken();
                if(tok.hasMoreTokens()) tok.nextToken();
                if(tok.hasMoreTokens()) tok.nextToken();


                // Reached for any non-empty DACHTPREF string, whether or not the stored well ID
                // matched.
                decodePanelTypes(wellInterp,block,sbdb,ENCODE_PANELS_KEY);
            }
        }catch(SQLException sql){
            sql.printStackTrace();
        }
        // Data is set only after all panels are added. The block is appended last, so it follows
        // the scheme block that initChart inserts at index 0.
        block.setData(chart.chartProperties);
        block.addObserver(this);
        chart.blocks.add(block);
    }

    /**
     * Returns true only when rows were found and a chart was built from them. With no
     * interpretation loaded it returns false at once, because the saved chart is built against the
     * interpretation header.
     */
    private boolean initChartSaved(){
        if(parent.getInterp()==null) return false;
        String keybase=WellBlock.getPrefKey(parent.well.getWellID(),TEMP_ID);
        // Selects the current user's PREF_USER rows whose key starts with the prefix for this well
        // and TEMP_ID. The trailing "%" makes the LIKE a prefix match.
        String sql="SELECT pref_key, pref_value from "+sbdb.DBTableName("PREF_USER")+
                " where user_id="+sbdb.getUser().getUsrID()+
                " AND pref_key like("+SB.DBString(keybase+"%")+")";
        try{
            Statement stmt=sbdb.getDatabase().createStatement();
            ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
            LinkedList<Chart.ChartPref> keys=new LinkedList<>();
            while(rs.next()){
                String key=rs.getString("pref_key");
                String value=rs.getString("pref_value");
                keys.add(new Chart.ChartPref(key,value));
            }
            if(keys.isEmpty()) return false;
            // Keys are sorted by ChartPref's ordering before the Chart rebuilds itself from them.
            Collections.sort(keys);
            chart=new Chart(keys,sbdb,parent.well.getWellID(),parent.getInterp().getHeader());
            WellBlock block=chart.getWellBlock();
            // Keeps the invariant the rest of the class relies on: a well block holding a
            // PanelWellDepthAge. A missing one is added with new, unbound properties.
            if(block==null){
                block=new WellBlock(parent.well,sbdb);
                chart.blocks.add(block);
            }
            boolean hasDAPanel=false;
            for(SBPanel panel: block.panels){
                if(panel instanceof PanelWellDepthAge){
                    hasDAPanel=true;
                    break;
                }
            }
            if(!hasDAPanel)
                block.addPanel(new PanelWellDepthAge(sbdb,block,new PanelWellDepthAgeProperties(sbdb,false)));
            block.addObserver(this);
            chart.setData();
            return true;
        }catch(SQLException sqle){
            FrameRensaza.showStackError("Error loading saved depth/age chart",sqle,sbdb);
        }catch(SBException sbe){
            SB.showStackError("Error loading saved depth/age chart",sbe);
        }catch(IOException e){
            SB.showStackError("I/O Error loading saved depth/age chart",e);
        }catch(RuntimeException re){
            SB.showStackError("",re);
        }
        return false;
    }


    /**
     * Writes nine fields, each followed by "|", under DACHTPREF and commits right away. For well 7
     * with depths not set and scale 200 the string starts "7|-1.0|-1.0|200.0|" and ends in four
     * empty fields. It needs a built chart, because getBlock returns null before initChart.
     */
    public void encode(){
        String string=new String();
        String[] props=new String[9];
        props[0]=""+parent.well.getWellID();
        props[1]=""+(dialogDepthsSet?getBlock().getTopDepth():-1f);
        props[2]=""+(dialogDepthsSet?getBlock().getBaseDepth():-1f);
        props[3]=""+getBlock().getScale();
        props[4]=""+getBlock().prop.units;
        props[5]="";
        props[6]="";
        props[7]="";
        props[8]="";
        for(String prop:props)
            string+=prop+"|";
        try{
            Lastval.putString(sbdb,"DACHTPREF",string);
            sbdb.commit();
        }catch(SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Updates the info label and tooltip. Pointer positions are first converted by getPoint to
     * chart units, and panel-relative positions are those minus the panel origin.
     */
    private void mMoved(java.awt.event.MouseEvent evt){
        String text;
        if(parent.getInterp()==null){
            parent.getJLabelInfo().setForeground(Color.red);
            text="Warning: no version loaded";
        }else{
            parent.getJLabelInfo().setForeground(Color.BLACK);
            // The cursor changes only while no drag is in progress. The hand cursor shows over a
            // node of an interactive depth-age panel.
            if(LOCorigin==null){
                try{
                    Point2D pTemp=getPoint(evt.getPoint());
                    Point2D.Float mmPoint=new Point2D.Float((float)pTemp.getX(),(float)pTemp.getY());
                    ChartPanel panel=chart.getSelectedPanel(mmPoint);
                    if(panel!=null && panel instanceof PanelWellDepthAge){
                        Point2D.Float panelOrigin=chart.getPanelOrigin((SBPanel)panel,true,this.getMode(),0f);
                        PanelWellDepthAge wellPanel=(PanelWellDepthAge)panel;
                        if(wellPanel.interactive() && wellPanel.getLOCorigin(mmPoint.x-panelOrigin.x,mmPoint.y-panelOrigin.y,zoom)!=null)
                            this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        else this.setCursor(Cursor.getDefaultCursor());
                    }
                }catch(RuntimeException re){ re.printStackTrace();}
            }
            text=getTooltip(evt);
        }
        parent.setJLabelInfoText(text);
        this.setToolTipText(text);
    }

    /**
     * The first drag event with no node picked only tries to pick one, and drawing starts with the
     * next event. After that each event removes the previous rubber band and draws a new one.
     */
    private void mDragged(java.awt.event.MouseEvent evt){
        try{
            Point2D pTemp=getPoint(evt.getPoint());
            Point2D.Float mmPoint=new Point2D.Float((float)pTemp.getX(),(float)pTemp.getY());
            if(LOCorigin!=null){
                Graphics g=this.getGraphics();
                AffineTransform tf=setRubberBandMode(g);
                // Clamps pointer y between the neighbours, smaller y being higher. With the top
                // neighbour at y=40, the base at y=90 and the pointer at 120, y becomes 90.
                if(dragBaseLOC!=null)
                    if(mmPoint.y>dragBaseLOC.y)
                        mmPoint.y=dragBaseLOC.y;
                if(dragTopLOC!=null)
                    if(mmPoint.y<dragTopLOC.y)
                        mmPoint.y=dragTopLOC.y;
                // In rubber-band mode, drawing the same lines again at the old point removes them.
                // The colours must therefore match those used when the lines were drawn.
                if(lastDragPoint!=null){//remove previous rubberband
                    if(dragTopLOC!=null) drawLine(g,dragTopLOC,lastDragPoint);
                    if(dragBaseLOC!=null) drawLine(g,dragBaseLOC,lastDragPoint);
                    g.setColor(Color.gray);
                    // Gray crosshair lines through the point, spanning the panel's maximum size.
                    drawLine(g,new Point2D.Float(lastDragPoint.x, 0),new Point2D.Float(lastDragPoint.x,this.getMaximumSize().height));
                    drawLine(g,new Point2D.Float(0,lastDragPoint.y),new Point2D.Float(this.getMaximumSize().width,lastDragPoint.y));
                    g.setColor(Color.black);
                }
                if(dragTopLOC!=null) drawLine(g,dragTopLOC,mmPoint);
                if(dragBaseLOC!=null) drawLine(g,dragBaseLOC,mmPoint);
                g.setColor(Color.gray);
                drawLine(g,new Point2D.Float(mmPoint.x, 0),new Point2D.Float(mmPoint.x,this.getMaximumSize().height));
                drawLine(g,new Point2D.Float(0,mmPoint.y),new Point2D.Float(this.getMaximumSize().width,mmPoint.y));
                g.setColor(Color.black);
                clearRubberBandMode(g,tf);
                parent.getJLabelInfo().setText(getTooltip(evt));
                lastDragPoint=mmPoint;
            }else{
			 /*check for panel in area (has to be wellpanel) */
                ChartPanel panel=chart.getSelectedPanel(mmPoint);
                // Exact class match, so a subclass of PanelWellDepthAge does not start a drag,
                // unlike the instanceof checks elsewhere.
                if(panel==null || panel.getClass()!=PanelWellDepthAge.class) return;
                Point2D.Float panelOrigin=chart.getPanelOrigin((SBPanel)panel,true,this.getMode(),0f);
                PanelWellDepthAge wellPanel=(PanelWellDepthAge)panel;
                if(wellPanel.interactive()){
                    LOCorigin=wellPanel.getLOCorigin(mmPoint.x-panelOrigin.x,mmPoint.y-panelOrigin.y,zoom);
                    if(LOCorigin!=null){
                        this.setCursor(SB.getDragMoveCursor());
                        // Neighbours are looked up in panel coordinates and shifted by the panel
                        // origin so they compare directly with pointer positions.
                        dragTopLOC=wellPanel.getNeighbourPoint(LOCorigin.x,LOCorigin.y,true);
                        if(dragTopLOC!=null)
                            dragTopLOC=new Point2D.Float(dragTopLOC.x+panelOrigin.x,dragTopLOC.y+panelOrigin.y);
                        dragBaseLOC=wellPanel.getNeighbourPoint(LOCorigin.x,LOCorigin.y,false);
                        if(dragBaseLOC!=null)
                            dragBaseLOC=new Point2D.Float(dragBaseLOC.x+panelOrigin.x,dragBaseLOC.y+panelOrigin.y);
                    }
                }
            }
        }catch(RuntimeException re){
            SB.showStackError("",re);
        }
    }

    /**
     * A popup trigger opens the depth/age context menu. Otherwise, a release that ends a node drag
     * commits the move.
     */
    private void mReleased(java.awt.event.MouseEvent evt){
        if(evt.isPopupTrigger()){
            this.parent.DepthAgePopup(evt);
            this.repaint();
        }else{
            if(LOCorigin!=null){
                Point2D pTemp=getPoint(evt.getPoint());
                Point2D.Float mmPoint=new Point2D.Float((float)pTemp.getX(),(float)pTemp.getY());
                ChartPanel panel=chart.getSelectedPanel(mmPoint);
                int bnd=-1;
                // Releasing outside a depth-age panel cancels the drag, and the repaint removes
                // any rubber band left on screen.
                if(panel!=null && panel instanceof PanelWellDepthAge){
                    PanelWellDepthAge wellPanel=(PanelWellDepthAge)panel;
                    Point2D panelOrigin=chart.getPanelOrigin((SBPanel)panel,true,this.getMode(),0f);
                    // Boundary code 4 is sent only when the point was clamped at the lower
                    // neighbour. Otherwise -1 is sent, and clamping at the upper neighbour does
                    // not change it.
                    if(dragBaseLOC!=null && mmPoint.y>dragBaseLOC.y){
                        mmPoint.y=dragBaseLOC.y;
                        bnd=4;
                    }
                    if(dragTopLOC!=null && mmPoint.y<dragTopLOC.y) mmPoint.y=dragTopLOC.y;
                    // The old node position (already panel-relative) and the new panel-relative
                    // point go to updateLOCNode, whose edit is recorded for undo.
                    Point2D newPoint=new Point2D.Float((float)(mmPoint.getX()-panelOrigin.getX()),(float)(mmPoint.getY()-panelOrigin.getY()));
                    try{
                        this.doEdit(wellPanel.updateLOCNode(LOCorigin,newPoint,bnd));
                    }catch(InvalidFieldException ife){
                        JOptionPane.showMessageDialog(this,ife.getMessage(),"Update node",JOptionPane.WARNING_MESSAGE);
                    }catch(SQLException sql){
                        FrameRensaza.showStackError("SQL Error updating node",sql,sbdb);
                    }catch(SBException sbe){
                        SB.showStackError("Error",sbe);
                    }finally{
                        this.setCursor(Cursor.getDefaultCursor());
                        lastDragPoint=null;
                        LOCorigin=null;
                    }
                }else{
                    System.out.println("No longer in well Depth Panel");
                    this.setCursor(Cursor.getDefaultCursor());
                    lastDragPoint=null;
                    LOCorigin=null;
                    this.repaint();
                }
            }
        }
    }

    /**
     * Clicks take no action; nodes change through dragging and popup actions.
     */
    private void mClicked(java.awt.event.MouseEvent evt){
    }

    /**
     * Applies a boundary style to the node at the popup point. Requires exactly a
     * PanelWellDepthAge under that point. A null edit is not recorded, but the database is
     * committed either way.
     */
    void UpdateLOCNodeBnd(int style,Point popupPoint){
        try{
            Point2D mmPoint=getPoint(popupPoint);
            ChartPanel panel=chart.getSelectedPanel(mmPoint);
            UndoableEdit edit;
            if(panel!=null && panel.getClass()==PanelWellDepthAge.class){
                Point2D panelOrigin=chart.getPanelOrigin((SBPanel)panel,true,this.getMode(),0f);
                PanelWellDepthAge wellPanel=(PanelWellDepthAge)panel;
                edit=wellPanel.updateLOCNodeBnd((float)(mmPoint.getX()-panelOrigin.getX()),(float)(mmPoint.getY()-panelOrigin.getY()),style,zoom);
                if(edit!=null) doEdit(edit);
                this.sbdb.commit();
            }else
                JOptionPane.showMessageDialog(parent.parent,"No LOC panel selected",parent.parent.getTitle(),JOptionPane.INFORMATION_MESSAGE);
        }catch(InvalidFieldException ife){
            JOptionPane.showMessageDialog(null,ife.getMessage(),"Warning",JOptionPane.WARNING_MESSAGE);
        }catch(SBException e){
            JOptionPane.showMessageDialog(this.parent.parent,"Warning: "+e.getMessage(),this.parent.parent.getTitle(),JOptionPane.WARNING_MESSAGE);
            sbdb.doRollback();
            e.printStackTrace();
        }catch(SQLException sql){
            SB.showStackError("SQL Error",sql);
        }catch(RuntimeException re){
            SB.showStackError("",re);
        }
    }

    /**
     * Adds or deletes a node at the popup point. The edit is recorded for undo before the database
     * commit.
     */
    void addDeleteLOCNode(boolean add,Point popupPoint){
        try{
            Point2D mmPoint=getPoint(popupPoint);
            ChartPanel panel=chart.getSelectedPanel(mmPoint);
            if(panel==null || !(panel instanceof PanelWellDepthAge)){
                JOptionPane.showMessageDialog(parent.parent,"No LOC panel selected",parent.parent.getTitle(),JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            Point2D panelOrigin=chart.getPanelOrigin((SBPanel)panel,true,this.getMode(),0f);
            PanelWellDepthAge wellPanel=(PanelWellDepthAge)panel;
            UndoableEdit edit;
            if(add)
                edit=wellPanel.addLOCnode((float)(mmPoint.getX()-panelOrigin.getX()),(float)(mmPoint.getY()-panelOrigin.getY()),zoom);
            else
                edit=wellPanel.deleteLOCnode((float)(mmPoint.getX()-panelOrigin.getX()),(float)(mmPoint.getY()-panelOrigin.getY()),zoom);
            doEdit(edit);
            this.sbdb.commit();
        }catch(InvalidFieldException ife){
            JOptionPane.showMessageDialog(null,"Cannot "+(add?"add":"delete")+" node: "+ife.getMessage(),
                    parent.parent.getTitle(),JOptionPane.WARNING_MESSAGE);
        }catch(SQLException sql){
            FrameRensaza.showStackError("SQL Error "+(add?"adding":"deleting")+" node",sql,sbdb);
        }catch(SBException sbe){
            SB.showStackError("Error",sbe);
        }
    }

    /**
     * Adds the edit to the local undo manager, posts it to the undo listeners, then refreshes the
     * undo tooltips and repaints.
     */
    private void doEdit(UndoableEdit edit){
        undoManager.addEdit(edit);
        undoSupport.postEdit(edit);
        this.parent.setUndoTooltips();
        this.repaint();
    }

    @Override
    public void chartProperties(){
        if(this.getBlock()==null || this.getPanelProperties()==null){
            System.out.println("In ChartJPanelDepthAge.chartProperties, getBlock()="+this.getBlock()+", getPanelProperties()="+this.getPanelProperties()+" Reinitialising...");
            this.initChart();
            System.out.println("Reinitialised. In ChartJPanelDepthAge.chartProperties, getBlock()="+this.getBlock()+", getPanelProperties()="+this.getPanelProperties());
        }
        DialogWellDepthAge dialog=new DialogWellDepthAge(parent.getParentFrame(),true,sbdb,this);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        if(dialog.isOK()){
            initChart();
            repaint();
        }
    }

    /**
     * Null until initChart has built a chart.
     */
    public WellBlock getBlock(){
        if(chart!=null)
            return chart.getWellBlock();
        else
            return null;
    }

    SchemeBlock getSchemeBlock(){
        if(chart!=null)
            return chart.getSchemeBlock();
        else
            return null;
    }

    /**
     * Returns the first depth-age panel in the well block, or null when there is no block or no
     * such panel.
     */
    PanelWellDepthAge getPanelWellDepthAge(){
        if(this.getBlock()!=null)
            for (SBPanel p:getBlock().panels)
                if (p instanceof PanelWellDepthAge) {
                    PanelWellDepthAge panel = (PanelWellDepthAge) p;
                    return panel;
                }
                return null;
    }

    /**
     * Looks up the depth-age panel twice. Null from here sends chartProperties into reinitialising
     * the chart.
     */
    public PanelWellDepthAgeProperties getPanelProperties(){
        if(getPanelWellDepthAge()!=null)
            return getPanelWellDepthAge().getProperties();
        else{
            System.out.println("getPanelWellDepthAge null in ChartJPanelDepthAge");
            return null;
        }
    }
}
