/*
 * Builds a Swing window with open wells as tabs on the left of a split pane and, on the right,
 * tabs for a stratigraphic scheme chart and for taxon picklists. Menu handlers mostly delegate to
 * the selected JPanelWell or JPanelPicklist. Preferences are read from and written to Lastval keys
 * on the shared SBdb, and each write is followed by a commit. Well panels can be detached into
 * their own windows, and wellFrames and chartsFrames track those windows so lookups, retitling,
 * removal and exit still reach them. On exit the picklists, scheme panels, open well IDs and
 * window geometry are encoded into one SMPSESSION string, which init can decode again on the next
 * start.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import model2.AbnScheme;
import model2.AgeCurve;
import model2.Biocom;
import model2.CompositeStandard;
import model2.CompositeStandardEvent;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.InterpHdr;
import model2.Lastval;
import model2.Project;
import model2.SBdb;
import model2.Smpdtl;
import model2.Surface;
import model2.Taxon;
import model2.TaxonOcc;
import model2.TxGroup;
import model2.Well;
import model2.WellInterp;

import util.SB;
import util.SBException;

/**
 * As an Observer it acts only on notifications whose source class is exactly Well, and forwards
 * each one to the attached tab showing that well.
 */
public class FrameSamples extends JFrame implements Observer{
    /**
     * Shared database handle, passed to the dialogs this frame opens. Each preference change
     * writes a Lastval key through it and then commits, so a change is stored at once rather than
     * at exit.
     */
    SBdb sbdb;
    /**
     * Main application frame that owns this one. Besides being returned by getParent, it supplies
     * the licence check and the demo-licence flag, holds the single overlay frame, and owns the
     * taxon selector dialog.
     */
    FrameRensaza parent;
    /** Creates new form FrameSamples */
    public FrameSamples(FrameRensaza parent, SBdb sbdb, Well well, boolean restore) throws SQLException, SBException{
        
        // Fields are set before initComponents and init run, because init reads preferences
        // through sbdb and restoreSession builds picklists and well panels that take this frame
        // and sbdb. SB.centreWindow runs after init, so any size or maximised state that
        // restoreSession set is already in place.
        this.parent = parent;
        this.sbdb = sbdb;

        // Predefined cursor 3 is AWT's WAIT_CURSOR, and this class uses it for every slow step.
        // The value 0, used in some finally blocks, is DEFAULT_CURSOR.
        setCursor(Cursor.getPredefinedCursor(3));
	initComponents();
        init(well, restore);
        SB.centreWindow(this);
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Only attached tabs are searched; panels inside detached windows are not part of
     * jTabbedPaneWell. Using getClass() equality instead of instanceof means subclasses of Well
     * are skipped. The match is by object identity rather than well ID. The cast relies on the tab
     * pane holding only JPanelWell components, and insertTab is the only place this class adds to
     * it.
     */
    public void update(Observable obs, Object arg) {
        if (obs.getClass() == Well.class) {
            // Find the panel showing this well
            for (Component c : jTabbedPaneWell.getComponents()) {
                JPanelWell wellPanel = (JPanelWell) c;
                if (wellPanel.getWell() == obs) {
                    wellPanel.update(obs, arg);
                    break;
                }
            }
        }
    }

    /**
     * This overrides Component.getParent() with a narrower return type. Any AWT or Swing code that
     * asks this frame for its container therefore gets the FrameRensaza.
     */
    public FrameRensaza getParent() {
        return parent;
    }
    /**
     * Single scheme chart panel for this frame. It starts with no chart; init assigns a new Chart,
     * and the scheme handlers then use chart without a null check. It is registered as observer of
     * sbdb, of each chosen scheme and composite standard, and of the selected WellInterp.
     */
    private ChartJPanel schemeChartJPanel = new ChartJPanel(null);

    /**
     * Zoom factor handed to schemeChartJPanel.setSize. Each toolbar click multiplies or divides it
     * by 1.5, so two zoom-ins go from 1 to 1.5 to 2.25, and one zoom-out from 1 gives about 0.667.
     * No upper or lower bound is applied.
     */
    float schemeZoom = 1f;
    float chartZoom  = 1f;

    /**
     * Picklist panels in the order they were added, kept in step with the JPanelPicklist tabs of
     * jTabbedPaneSchemes: addPicklist adds to both, and the remove handler takes from both. Loops
     * over it push menu changes such as quantitative mode or taxon name format to every list, and
     * exit counts the unsaved ones.
     */
    private List<JPanelPicklist> picklists = new LinkedList<JPanelPicklist>();
    /**
     * The new-picklist handler refuses when the list size equals this value.
     */
    final static int PICKLIST_LIMIT = 10;
    /**
     * Returns null whenever a tab that is not a picklist, such as the scheme chart tab, is
     * selected.
     */
    JPanelPicklist getSelectedPicklist(){
        Component component = jTabbedPaneSchemes.getSelectedComponent();
        if(component instanceof JPanelPicklist)
            return (JPanelPicklist) component;
        return null;
    }

    /**
     * Picks the picklist an action should act on, in this order: the one passed in, then the
     * selected picklist tab, then the only picklist if exactly one exists, otherwise null.
     * Example: with the scheme tab selected and two picklists open, a null argument yields null;
     * with one picklist open it yields that list even though its tab is not selected.
     */
    JPanelPicklist getSelectedPicklist(JPanelPicklist list){
        if(list != null)
            return list;
        if(getSelectedPicklist() != null)
            return getSelectedPicklist();
        if(picklists.size() == 1)
            return picklists.get(0);
        return null;
    }

    /**
     * Returns the live field itself, so a caller that adds or removes entries changes this frame's
     * record without touching the tabs.
     */
    List<JPanelPicklist> getPicklists(){
        return picklists;
    }

    /**
	 * Display frame and component icons
	 */
    List<Image> imageList = new LinkedList<Image>();

    /**
     * Loads the four frame icon sizes so setIconImages can offer the platform one image per size
     * it draws. The absolute resource path is resolved through FrameRensaza.class.
     */
    private void createImageList(){
        String[] pngs = new String[]{"48Samples.png","32Samples.png","24Samples.png","16Samples.png"};
        Image img = null;
        for(int i = 0; i < pngs.length; i++){
            img = Toolkit.getDefaultToolkit().createImage(FrameRensaza.class.getResource("/rensaza/icon_new/FrameIcon_Samples/" + pngs[i]));
            imageList.add(img);
        }
    }


    /**
     * Well windows detached from the tab pane. Their panels are no longer tab components, so
     * addWellTab, setWellTabTitle and removeWell search this list after the tabs, and attachTab
     * takes the panel back out of it.
     */
    List<FrameWellDetached> wellFrames = new LinkedList<FrameWellDetached>();
    /**
     * Detached chart windows, added when a chart tab is detached. Because it is a set, adding the
     * same frame object twice keeps one entry. exit calls exit on each frame, and getParentFrame
     * and setWellTabTitle look through them.
     */
    HashSet<FrameWellChartsDetached> chartsFrames = new HashSet<FrameWellChartsDetached>();

    /**
     * The frame is dropped from wellFrames before its panel goes back into the tabs. Later
     * lookups, which search tabs first and frames second, then find the panel only among the tabs.
     */
    void attachTab(FrameWellDetached frame){
        JPanelWell panel = frame.getPanel();
        wellFrames.remove(frame);
        insertTab(panel);
    }

    /**
     * Keeps tabs sorted by well name, and by well code when names are equal. It scans for the
     * first tab whose well sorts after the new one and inserts there. Because && binds tighter
     * than ||, the test reads name-less OR (name-equal AND code-less). Example: with tabs Alpha
     * and Delta, inserting Bravo stops at Delta, giving index 1. String.compareTo is
     * case-sensitive, so uppercase ASCII letters sort before lowercase ones.
     */
    void insertTab(JPanelWell wellPanel){
        int index = 0;
        for(int i = 0; i < jTabbedPaneWell.getComponentCount(); i++){
            JPanelWell comp = (JPanelWell) jTabbedPaneWell.getComponentAt(i);
            if(wellPanel.getWell().getWellName().compareTo(comp.getWell().getWellName()) < 0
                || (wellPanel.getWell().getWellName().compareTo(comp.getWell().getWellName()) == 0)
                && (wellPanel.getWell().getWellCode().compareTo(comp.getWell().getWellCode()) < 0)
                ) break;
            index++;
        }
        // The tooltip uses HTML to show the name and the code on two lines. The new panel is
        // selected and given the current click-to-count setting, so it behaves like the tabs that
        // were already open when the mode last changed.
        jTabbedPaneWell.insertTab(wellPanel.getTabTitle(), null, wellPanel,
                "<html>" + wellPanel.getWell().getWellName() + "<br>(" + wellPanel.getWell().getWellCode() + ")</html>",
                index);
        jTabbedPaneWell.setSelectedComponent(wellPanel);
        wellPanel.tableModelOcc.setLogging(jRadioButtonMenuItemLogging.isSelected(), wellPanel.getOccTable());
    }

    void setSelectedWellTab(JPanelWell wellPanel){
        jTabbedPaneWell.setSelectedComponent(wellPanel);
    }

    /**
     * Looks up a well by well ID, first among attached tabs and then among detached frames, and
     * builds a new JPanelWell only when neither holds it. An existing panel is returned as is,
     * without selecting its tab or raising its frame, so opening a well that is already open adds
     * nothing. Only a new panel goes through insertTab, so only a new panel is selected.
     */
    JPanelWell addWellTab(Well well) throws SQLException, SBException {
            boolean found = false;
            JPanelWell wellPanel = null;
            for(Component c : jTabbedPaneWell.getComponents()){
                if(((JPanelWell) c).getWell().getWellID() == well.getWellID()){
                    wellPanel = (JPanelWell) c;
                    found = true;
                    break;
                }
            }
            if(!found){
                for(FrameWellDetached frame : wellFrames){
                    if(frame.getPanel().getWell().getWellID() == well.getWellID()){
                        wellPanel = frame.getPanel();
                        found = true;
                        break;
                    }
                }
            }
            if(!found){
                wellPanel = new JPanelWell(this, sbdb, well);
                insertTab(wellPanel);
            }
            return wellPanel;
    }

    /**
     * Refreshes every title shown for a well after its name or code changes. An attached tab gets
     * the name or the code according to the shared JPanelWell.tabIsName flag. Detached well frames
     * are searched only when no tab matched, and they compute their own title. Detached chart
     * frames are checked in every case, because a well's chart can be detached while its well
     * panel stays in a tab.
     */
    void setWellTabTitle(Well well){
        boolean set = false;
        for(int i = 0; i < jTabbedPaneWell.getComponents().length; i++){
            JPanelWell wellPanel = (JPanelWell) jTabbedPaneWell.getComponentAt(i);
            if(wellPanel.well.getWellID() == well.getWellID()){
                jTabbedPaneWell.setTitleAt(i, JPanelWell.tabIsName ? wellPanel.well.getWellName() : wellPanel.getWell().getWellCode());
                set = true;
                break;
            }
        }
        if(!set){
            for(FrameWellDetached wellFrame : wellFrames){
                if(wellFrame.getPanel().well.getWellID() == well.getWellID()){
                    wellFrame.setTitle();
                    break;
                }
            }
        }
        for(FrameWellChartsDetached chartFrame : chartsFrames){
            if(chartFrame.getPanel().well.getWellID() == well.getWellID()){
                chartFrame.setTitle();
                break;
            }
        }
    }
    
    /**
     * Chooses the abundance scheme for the selected well. The analysis held by the occurrence
     * table model is used first; if that is null, the panel's own selected analysis is used; with
     * neither, the database default is returned. When no well tab is selected it returns null
     * without any lookup, and this test also ensures getTableModelOcc is not null on the next
     * line.
     */
    AbnScheme getAbnScheme() throws SBException, SQLException {
        if (getWellPanel() != null) {
            Smpdtl smpdtl = getTableModelOcc().smpdtl;
            if (smpdtl == null) {
                smpdtl = getWellPanel().getSmpdtl();
            }
            AbnScheme abnScheme;
            if (smpdtl != null) {
                abnScheme = sbdb.getAbnScheme(getWellPanel().getWell(), smpdtl.getAnalyID(), true);
            } else {
                abnScheme = sbdb.getDefaultAbnScheme();
            }
            return abnScheme;
        } else {
            return null;
        }
    }
    /**
     * Checks the chart and then its scheme block, so a chart with no scheme block yet gives null
     * instead of throwing.
     */
    CompositeStandard getCompositeStandard(){
        if (schemeChartJPanel.chart != null && schemeChartJPanel.chart.getSchemeBlock() != null) {
            return schemeChartJPanel.chart.getSchemeBlock().getCompositeStandard();
        }
        return null;
    }

    /**
     * Same null-safe walk as getCompositeStandard, returning the block's IGD scheme instead.
     */
    IGDScheme getIGDScheme(){
        if (schemeChartJPanel.chart != null && schemeChartJPanel.chart.getSchemeBlock() != null) {
            return schemeChartJPanel.chart.getSchemeBlock().getScheme();
        }
        return null;
    }

    /**
     * Count limit for an analysis, where 0 means no limit. It is loaded from PICKTOTAL in init,
     * changed by the count limit menu item, and handed to an open overlay.
     */
    private int picklistTotaliser = 0;


    /**
     * True when Quantitative is selected. The two radio items share a button group, so false means
     * Semi-quantitative; setNumeric stores the inverse as SEMIQUANT.
     */
    boolean isNumeric(){
        return jRadioButtonMenuItemQuant.isSelected();
    }

    /**
     * Reports the click-to-count radio item; click-to-edit is the other choice in its group.
     */
    boolean getLogging(){
        return jRadioButtonMenuItemLogging.isSelected();
    }
    /**
     * True when Separate size fractions is ticked. This state is passed to picklists, well panels
     * and the overlay, but it is not stored as a preference.
     */
    boolean isCMF(){
        return jCheckBoxMenuItemGrainSize.isSelected();
    }

    /**
     * True when continuous click increments is chosen over separate double-clicks; the choice is
     * stored as MULTICLICK.
     */
    boolean isMultiClick(){
        return jRadioButtonMenuItemContinuousClick.isSelected();
    }

    int getPicklistTotaliser(){
        return picklistTotaliser;
    }

    /**
     * Null when no well tab is selected; otherwise the selected panel's occurrence table model.
     */
    TableModelOccurence getTableModelOcc(){
        if (getWellPanel() != null) {
            return getWellPanel().tableModelOcc;
        }
        return null;
    }

    /**
     * Precondition: a well tab must be selected, because getWellPanel's result is used directly.
     */
    boolean occurrencesTabSelected(){
        return getWellPanel().occurrencesTabSelected();
    }
    
    /**
     * Setup runs in an order that later steps depend on. The chart exists before restoreSession
     * adds scheme panels to it, and the quantitative preference is applied before any picklist is
     * built, because addPicklist copies isCMF and isNumeric into each new list. The first well tab
     * comes from the well argument, and restoreSession may add more tabs.
     */
    private void init(Well well, boolean restore) throws SQLException, SBException {
        this.setTitle("Samples & Interpretations - StrataBugs");
        createImageList();
        setIconImages(imageList);
        sbdb.commit();
        if (well != null) {
            JPanelWell wellPanel = new JPanelWell(this, sbdb, well);
            insertTab(wellPanel);
        }
        //Scheme chart
        schemeChartJPanel.chart = new Chart();

        schemeChartJPanel.chart.chartProperties.setPanelHeaderHeight(50f);

        // Each scroll-arrow step on the scheme chart moves 20 pixels.
        jScrollPaneSchemeChart.getVerticalScrollBar().setUnitIncrement(20);
        jScrollPaneSchemeChart.getViewport().add(schemeChartJPanel, null);
        // SIMPLE_SCROLL_MODE repaints the whole visible chart on every scroll instead of copying
        // pixels already drawn.
        jScrollPaneSchemeChart.getViewport().setScrollMode(javax.swing.JViewport.SIMPLE_SCROLL_MODE);
        sbdb.addObserver(schemeChartJPanel);
        // Two separate listeners handle the chart: clicks go to the double-click handler, and
        // presses and releases go to the popup menu handler.
        schemeChartJPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                schemeChartPanelMouseClicked(evt);
            }
        });
        schemeChartJPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                schemeChartPanelMouseMoved(evt);
            }
        });
        // isPopupTrigger is true on press on some platforms and on release on others, so both
        // events go to the same handler. Despite its name, schemeChartPanelMouseReleased also
        // handles the press.
        schemeChartJPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                schemeChartPanelMouseReleased(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                schemeChartPanelMouseReleased(evt);
            }
        });

        // Picklist preferences
        boolean isSemiQuant = Lastval.getInt(sbdb, "SEMIQUANT") > 0;
        // A SEMIQUANT value above 0 selects Semi-quantitative; 0, which setNumeric stores for
        // Quantitative, or any lower value selects Quantitative. Both items are set explicitly so
        // the stored value overrides the designer default.
        jRadioButtonMenuItemQuant.setSelected(!isSemiQuant);
        jRadioButtonMenuItemSemiQuant.setSelected(isSemiQuant);
        // An OCCSOUND value above 0 ticks the sound option, whose live state playOccSounds
        // reports.
        boolean occSound = Lastval.getInt(sbdb, "OCCSOUND") > 0;
        jCheckBoxMenuItemOccSound.setSelected(occSound);
        // A stored PICKTOTAL above 0 restores the count limit, its menu text and its tick, so a
        // stored 300 shows 'Count limit set to: 300'. A value of 0 or less leaves the limit at 0
        // and the item unticked.
        int total = Lastval.getInt(sbdb, "PICKTOTAL");
        if (total > 0) {
            picklistTotaliser = total;
            jCheckBoxMenuItemTotaliser.setText("Count limit set to: " + total);
            jCheckBoxMenuItemTotaliser.setSelected(true);
        }

        // The three name-format items mirror the static Taxon flags, which are shared by the whole
        // application, rather than reading Lastval here.
        jCheckBoxMenuItemPickAuthor.setSelected(Taxon.includeAuthorInString);
        jCheckBoxMenuItemPickCat.setSelected(Taxon.includeCategoryInString);
        jCheckBoxMenuItemPickCode.setSelected(Taxon.includeAlphaInString);
        // A PICKCOL of 1 ticks Multiple columns, any other positive value ticks Single column, and
        // 0 or less keeps the designer default, Single column. Only the menu tick is set here;
        // picklist layouts change through these items' handlers.
        int orientation = Lastval.getInt(sbdb, "PICKCOL");
        if (orientation > 0) {
            if (orientation == 1) {
                jRadioButtonMenuItemPickHoriz.setSelected(true);
            } else {
                jRadioButtonMenuItemPickVert.setSelected(true);
            }
        }

        // Short-circuit evaluation means restoreSession runs only when restore is true. A plain
        // Picklist tab is added when restore is false or restoreSession returns false, so the
        // frame still has a picklist when nothing was restored. A restore that fails after adding
        // some lists also returns false, and the default list is then added after them.
        if(!restore || !restoreSession()){
            addPicklist(null, 0);
        }

        // Biocomm taxon preferences
        jRadioButtonMenuItemBiocomFullName.setSelected(true);

        // Well tab titles
        int tabTitles = Lastval.getInt(sbdb, "TABTITLES");
        // A TABTITLES value above 0 switches the static JPanelWell.tabIsName to well codes for all
        // well panels; otherwise names stay. The radio item is set with setSelected, which fires
        // no ActionEvent, so its handler does not run and does not rewrite the preference.
        if (tabTitles > 0) {
            JPanelWell.tabIsName = false;
            jRadioButtonMenuItemWellCodes.setSelected(true);
        } else {
            jRadioButtonMenuItemWellNames.setSelected(true);
        }

        // Multi-click behaviour
        int multiClick = Lastval.getInt(sbdb, "MULTICLICK");
        // A MULTICLICK value above 0 selects continuous click increments; otherwise the designer
        // default, separate double-clicks, stays.
        if (multiClick > 0) {
            jRadioButtonMenuItemContinuousClick.setSelected(true);
        }
        
        // A TOTEXRWCV value above 0 ticks the option that getTotExRwCv reads.
        int totExRwCv = Lastval.getInt(sbdb, "TOTEXRWCV");
        if (totExRwCv > 0) {
            jCheckBoxMenuItemExcludeRwCvTotals.setSelected(true);
        }
    }

    public ChartJPanel getSchemeChart(){
        return schemeChartJPanel;
    }
    boolean isAbrBiocom(){
        if(jRadioButtonMenuItemBiocomAbrGenus.isSelected())
            return true;
        return false;
    }
    /**
     * Null when no tab is selected, for instance right after removeAll in the open well or open
     * project handlers.
     */
    JPanelWell getWellPanel(){
        return (JPanelWell) jTabbedPaneWell.getSelectedComponent();
    }
    /**
     * Acts only on clicks whose count is above 1. The object under the pointer decides the action:
     * a scheme unit adds a zone, a composite standard event adds an event, and a surface adds a
     * sequence pick, each to the selected well's chosen interpretation version. Every branch first
     * requires that version and shows 'No version selected.' without it. Exceptions are printed
     * and the click is dropped.
     */
    private void schemeChartPanelMouseClicked(java.awt.event.MouseEvent evt) {
        if(evt.getClickCount() > 1){
            try{
                Object obj = schemeChartJPanel.getObject(evt);
                if(obj == null){
                    JOptionPane.showMessageDialog(this, "No unit or event found.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                if(obj instanceof IGDUnit){
                    IGDUnit unit = (IGDUnit) obj;
                    WellInterp wellInterp = getWellPanel().getInterp();
                    if (wellInterp == null) {
                        JOptionPane.showMessageDialog(this, "No version selected.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    // The unit's scheme is fetched by its scheme ID to get the scheme's IGD type,
                    // which addZone receives along with the unit and the scheme. Type 10 is
                    // refused with a message pointing the user to surfaces instead.
                    IGDScheme scheme = sbdb.getIGDScheme(unit.getSchID());
                    int igdType = scheme.getIGDType();

                    if(igdType == 10) {
                        JOptionPane.showMessageDialog(this, "Double-click a surface to add sequence picks.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    getWellPanel().addZone(igdType, unit, scheme);
                }else if(obj instanceof CompositeStandardEvent){
                    CompositeStandardEvent event = (CompositeStandardEvent) obj;
                    WellInterp wellInterp = getWellPanel().getInterp();
                    if (wellInterp == null) {
                        JOptionPane.showMessageDialog(this, "No version selected.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    getWellPanel().addEvent(event.getEvent(), event.getType());
                }else if(obj instanceof Surface){
                    // Here the version test is written the other way round, but the outcome
                    // matches the other branches: a pick when a version exists, otherwise the
                    // message.
                    Surface surface = (Surface) obj;
                    WellInterp wellInterp = getWellPanel().getInterp();
                    if (wellInterp != null) {
                        getWellPanel().addSQPick(surface);
                        return;
                    }
                    JOptionPane.showMessageDialog(this, "No version selected.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                }else{
                    // Any other kind of clicked object is only logged to standard output.
                    System.out.println("Some other object!");
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * The tooltip is recomputed from the chart on each mouse move, so it follows whatever is under
     * the pointer. An exception only prints its stack trace and leaves the previous tooltip in
     * place.
     */
    private void schemeChartPanelMouseMoved(java.awt.event.MouseEvent evt) {
        try{
            schemeChartJPanel.setToolTipText(schemeChartJPanel.getTooltip(evt));
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Pixel location of the last popup trigger on the scheme chart, null until the first one. The
     * Panel properties item in that popup reads it later to find which chart panel was clicked.
     */
    Point popupPoint = null;
    private void schemeChartPanelMouseReleased(java.awt.event.MouseEvent evt) {
        // The popup trigger is checked on mouse press and release.
        if(evt.isPopupTrigger()){
            popupPoint = evt.getPoint();
            // The chart panel converts the pixel point into the point getSelectedPanel takes, and
            // the result is narrowed to float. The returned panel is discarded here; the Panel
            // properties action repeats the lookup from popupPoint.
            Point2D pTemp = schemeChartJPanel.getPoint(evt.getPoint());
            Point2D.Float mmPoint = new Point2D.Float((float) pTemp.getX(), (float) pTemp.getY());
            schemeChartJPanel.chart.getSelectedPanel(mmPoint);
            jPopupMenuScheme.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }


	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
        private void initComponents() {
                // Each ButtonGroup keeps its radio items mutually exclusive. The mode group holds
                // click-to-count and click-to-edit, the picklist group holds Quantitative and
                // Semi-quantitative, and the other groups hold biocomm naming, picklist columns,
                // well tab titles and multi-click behaviour.
                buttonGroupPicklist = new javax.swing.ButtonGroup();
                buttonGroupBiocommTaxaOptions = new javax.swing.ButtonGroup();
                buttonGroupMode = new javax.swing.ButtonGroup();
                buttonGroupPickMode = new javax.swing.ButtonGroup();
                buttonGroupWellTabTitles = new javax.swing.ButtonGroup();
                // The scheme chart's popup menu has a single item, Panel properties, whose handler
                // uses popupPoint.
                jPopupMenuScheme = new javax.swing.JPopupMenu();
                jMenuItemPanelProperties = new javax.swing.JMenuItem();
                buttonGroupMultiClick = new javax.swing.ButtonGroup();
                jSplitPane1 = new javax.swing.JSplitPane();
                jTabbedPaneWell = new javax.swing.JTabbedPane();
                jTabbedPaneSchemes = new javax.swing.JTabbedPane();
                jPanelScheme = new javax.swing.JPanel();
                jScrollPaneSchemeChart = new javax.swing.JScrollPane();
                jToolBar1 = new javax.swing.JToolBar();
                jButtonSchemeZoomIn = new javax.swing.JButton();
                jButtonSchemeZoomOut = new javax.swing.JButton();
                jSeparator19 = new javax.swing.JToolBar.Separator();
                jButtonSchemePanelProperites = new javax.swing.JButton();
                jSeparator20 = new javax.swing.JToolBar.Separator();
                jButtonSelectSchemePanel = new javax.swing.JButton();
                jMenuBar1 = new javax.swing.JMenuBar();
                jMenuFile = new javax.swing.JMenu();
                jMenuItemSelectWell = new javax.swing.JMenuItem();
                jMenuItemOpenProject = new javax.swing.JMenuItem();
                jSeparator4 = new javax.swing.JPopupMenu.Separator();
                jMenuItemDetachWell = new javax.swing.JMenuItem();
                jMenuItemDetachChart = new javax.swing.JMenuItem();
                jMenuItemRemoveWell = new javax.swing.JMenuItem();
                jSeparator27 = new javax.swing.JPopupMenu.Separator();
                jMenuItemSaveAsProject = new javax.swing.JMenuItem();
                jSeparator5 = new javax.swing.JPopupMenu.Separator();
                jMenuPrint = new javax.swing.JMenu();
                jMenuItemPrintChart = new javax.swing.JMenuItem();
                jMenuItemPrintScheme = new javax.swing.JMenuItem();
                jMenuItemPrintAnalyses = new javax.swing.JMenuItem();
                jMenuItemPrintImgGal = new javax.swing.JMenuItem();
                jMenu6 = new javax.swing.JMenu();
                jMenuItemExportVector = new javax.swing.JMenuItem();
                jMenuItemExportRastor = new javax.swing.JMenuItem();
                jSeparator26 = new javax.swing.JPopupMenu.Separator();
                jMenuItemExportHTML = new javax.swing.JMenuItem();
                jSeparator21 = new javax.swing.JPopupMenu.Separator();
                jMenuItemExportChartHelp = new javax.swing.JMenuItem();
                jSeparator6 = new javax.swing.JPopupMenu.Separator();
                jMenuOverlay = new javax.swing.JMenu();
                jMenuItemOpenOverlay = new javax.swing.JMenuItem();
                jMenuItemOverlayWeb = new javax.swing.JMenuItem();
                jSeparator2 = new javax.swing.JPopupMenu.Separator();
                jMenuItemNewOverlay = new javax.swing.JMenuItem();
                jMenuItemOverlayEdit = new javax.swing.JMenuItem();
                jMenuItemAbnSchemes = new javax.swing.JMenuItem();
                jMenuItemCreateVoiceRecognitionFile = new javax.swing.JMenuItem();
                jMenuItemParseSample = new javax.swing.JMenuItem();
                jSeparator7 = new javax.swing.JPopupMenu.Separator();
                jMenuItemExit = new javax.swing.JMenuItem();
                jMenuSample = new javax.swing.JMenu();
                jMenu2 = new javax.swing.JMenu();
                jMenuItemSampleCopy = new javax.swing.JMenuItem();
                jMenuItemSampleMove = new javax.swing.JMenuItem();
                jMenuItemAnlysesMerge = new javax.swing.JMenuItem();
                jMenuItemAnalysesWeight = new javax.swing.JMenuItem();
                jMenuItemTaxonReassign = new javax.swing.JMenuItem();
                jSeparator18 = new javax.swing.JPopupMenu.Separator();
                jMenuItemSampleGenerate = new javax.swing.JMenuItem();
                jMenuItemSampleAge = new javax.swing.JMenuItem();
                jMenuItemSampleMerge = new javax.swing.JMenuItem();
                jSeparator17 = new javax.swing.JPopupMenu.Separator();
                jMenu3 = new javax.swing.JMenu();
                jRadioButtonMenuItemBiocomAbrGenus = new javax.swing.JRadioButtonMenuItem();
                jRadioButtonMenuItemBiocomFullName = new javax.swing.JRadioButtonMenuItem();
                jMenuOccurrences = new javax.swing.JMenu();
                jRadioButtonMenuItemLogging = new javax.swing.JRadioButtonMenuItem();
                jRadioButtonMenuItemBrowsing = new javax.swing.JRadioButtonMenuItem();
                jSeparator13 = new javax.swing.JPopupMenu.Separator();
                jRadioButtonMenuItemQuant = new javax.swing.JRadioButtonMenuItem();
                jRadioButtonMenuItemSemiQuant = new javax.swing.JRadioButtonMenuItem();
                jSeparator11 = new javax.swing.JPopupMenu.Separator();
                jCheckBoxMenuItemGrainSize = new javax.swing.JCheckBoxMenuItem();
                jSeparator12 = new javax.swing.JPopupMenu.Separator();
                jCheckBoxMenuItemTotaliser = new javax.swing.JCheckBoxMenuItem();
                jMenuItemMultiplier = new javax.swing.JMenuItem();
                jCheckBoxMenuItemOccSound = new javax.swing.JCheckBoxMenuItem();
                jMenuMultiClick = new javax.swing.JMenu();
                jRadioButtonMenuItemDoubleClick = new javax.swing.JRadioButtonMenuItem();
                jRadioButtonMenuItemContinuousClick = new javax.swing.JRadioButtonMenuItem();
                jCheckBoxMenuItemExcludeRwCvTotals = new javax.swing.JCheckBoxMenuItem();
                jSeparator15 = new javax.swing.JPopupMenu.Separator();
                jMenuItemNumericCode = new javax.swing.JMenuItem();
                jSeparator22 = new javax.swing.JPopupMenu.Separator();
                jMenuPicklist = new javax.swing.JMenu();
                jMenuPicklistView = new javax.swing.JMenu();
                jRadioButtonMenuItemPickHoriz = new javax.swing.JRadioButtonMenuItem();
                jRadioButtonMenuItemPickVert = new javax.swing.JRadioButtonMenuItem();
                jSeparator16 = new javax.swing.JPopupMenu.Separator();
                jCheckBoxMenuItemPickAuthor = new javax.swing.JCheckBoxMenuItem();
                jCheckBoxMenuItemPickCat = new javax.swing.JCheckBoxMenuItem();
                jCheckBoxMenuItemPickCode = new javax.swing.JCheckBoxMenuItem();
                jSeparator10 = new javax.swing.JPopupMenu.Separator();
                jMenuItemInsertTaxa = new javax.swing.JMenuItem();
                jMenuItemInsertGroup = new javax.swing.JMenuItem();
                jMenuItemInsertWellOutcrop = new javax.swing.JMenuItem();
                jSeparator8 = new javax.swing.JPopupMenu.Separator();
                jMenuItemPicklistNew = new javax.swing.JMenuItem();
                jMenuItemPicklistEdit = new javax.swing.JMenuItem();
                jMenuItemPicklistRemove = new javax.swing.JMenuItem();
                jSeparator23 = new javax.swing.JPopupMenu.Separator();
                jMenuItemSaveAsGroup = new javax.swing.JMenuItem();
                jSeparator14 = new javax.swing.JPopupMenu.Separator();
                jMenuItemClearSelection = new javax.swing.JMenuItem();
                jMenuItemClear = new javax.swing.JMenuItem();
                jMenuView = new javax.swing.JMenu();
                jMenuItemTableOptions = new javax.swing.JMenuItem();
                jMenuItemTableDefaults = new javax.swing.JMenuItem();
                jSeparator24 = new javax.swing.JPopupMenu.Separator();
                jMenu5 = new javax.swing.JMenu();
                jRadioButtonMenuItemWellNames = new javax.swing.JRadioButtonMenuItem();
                jRadioButtonMenuItemWellCodes = new javax.swing.JRadioButtonMenuItem();
                jSeparator25 = new javax.swing.JPopupMenu.Separator();
                jMenuItemViewFilteredOccs = new javax.swing.JMenuItem();
                jMenuHelp = new javax.swing.JMenu();
                jMenuItemHelpHome = new javax.swing.JMenuItem();
                jMenuItemHelpMenu = new javax.swing.JMenuItem();
                jSeparator3 = new javax.swing.JPopupMenu.Separator();
                jMenuItemHelpSamples = new javax.swing.JMenuItem();
                jMenuItemHelpAnalyses = new javax.swing.JMenuItem();
                jMenuItemHelpOccurrences = new javax.swing.JMenuItem();
                jMenuItemHelpInterp = new javax.swing.JMenuItem();
                jMenuItemHelpchart = new javax.swing.JMenuItem();
                jSeparator1 = new javax.swing.JPopupMenu.Separator();
                jMenuItemHelpSchemes = new javax.swing.JMenuItem();
                jMenuItemHelpPicklist = new javax.swing.JMenuItem();
                jSeparator9 = new javax.swing.JPopupMenu.Separator();
                jMenuItemHelpOverlays = new javax.swing.JMenuItem();

                jMenuItemPanelProperties.setText("Panel properties...");
                jMenuItemPanelProperties.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemPanelPropertiesActionPerformed(evt);
                        }
                });

                jPopupMenuScheme.add(jMenuItemPanelProperties);

                // The close button does nothing by itself. The windowClosing listener below sends
                // it to exit(false), which may ask about unsaved picklists and can cancel the
                // close.
                setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
                setMinimumSize(new java.awt.Dimension(900, 720));
                addWindowFocusListener(new java.awt.event.WindowFocusListener() {
                        public void windowGainedFocus(java.awt.event.WindowEvent evt) {
                                formWindowGainedFocus(evt);
                        }
                        public void windowLostFocus(java.awt.event.WindowEvent evt) {
                                formWindowLostFocus(evt);
                        }
                });
                addWindowListener(new java.awt.event.WindowAdapter() {
                        public void windowClosing(java.awt.event.WindowEvent evt) {
                                formWindowClosing(evt);
                        }
                });

                jSplitPane1.setBorder(null);
                jSplitPane1.setDividerSize(15);
                // A resize weight of 0.8 gives the well tabs on the left 80 percent of any extra
                // width when the window grows, and the right-hand tabs the other 20 percent.
                jSplitPane1.setResizeWeight(0.8);
                jSplitPane1.setOneTouchExpandable(true);

                jTabbedPaneWell.setMinimumSize(new java.awt.Dimension(350, 600));
                // Changing the selected well tab moves the scheme chart to that well's
                // interpretation version.
                jTabbedPaneWell.addChangeListener(new javax.swing.event.ChangeListener() {
                        public void stateChanged(javax.swing.event.ChangeEvent evt) {
                                jTabbedPaneWellStateChanged(evt);
                        }
                });
                jSplitPane1.setLeftComponent(jTabbedPaneWell);
                jTabbedPaneWell.getAccessibleContext().setAccessibleName("well");

                // Together with the well pane's 350-pixel minimum width, this 385-pixel minimum
                // limits how far the divider can be dragged in either direction.
                jTabbedPaneSchemes.setMinimumSize(new java.awt.Dimension(385, 600));

                jToolBar1.setFloatable(false);
                jToolBar1.setRollover(true);

                jButtonSchemeZoomIn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/ZoomIcons/ZoomIn16.png"))); // NOI18N
                jButtonSchemeZoomIn.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jButtonSchemeZoomInActionPerformed(evt);
                        }
                });
                jToolBar1.add(jButtonSchemeZoomIn);

                jButtonSchemeZoomOut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/ZoomIcons/ZoomOut16.png"))); // NOI18N
                jButtonSchemeZoomOut.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jButtonSchemeZoomOutActionPerformed(evt);
                        }
                });
                jToolBar1.add(jButtonSchemeZoomOut);
                jToolBar1.add(jSeparator19);

                jButtonSchemePanelProperites.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/ChartProperties16.png"))); // NOI18N
                jButtonSchemePanelProperites.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jButtonSchemePanelProperitesActionPerformed(evt);
                        }
                });
                jToolBar1.add(jButtonSchemePanelProperites);
                jToolBar1.add(jSeparator20);

                jButtonSelectSchemePanel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_SchemeTab.png"))); // NOI18N
                jButtonSelectSchemePanel.setToolTipText("Select scheme...");
                jButtonSelectSchemePanel.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jButtonSelectSchemePanelActionPerformed(evt);
                        }
                });
                jToolBar1.add(jButtonSelectSchemePanel);

                // The toolbar keeps its preferred 253 by 34 pixel size, while the chart scroll
                // pane takes the remaining width and height, with container gaps at the sides and
                // bottom.
                org.jdesktop.layout.GroupLayout jPanelSchemeLayout = new org.jdesktop.layout.GroupLayout(jPanelScheme);
                jPanelScheme.setLayout(jPanelSchemeLayout);
                jPanelSchemeLayout.setHorizontalGroup(
                    jPanelSchemeLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanelSchemeLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanelSchemeLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jToolBar1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 253, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jScrollPaneSchemeChart, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 621, Short.MAX_VALUE))
                        .addContainerGap())
                );
                jPanelSchemeLayout.setVerticalGroup(
                    jPanelSchemeLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanelSchemeLayout.createSequentialGroup()
                        .add(jToolBar1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 34, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jScrollPaneSchemeChart, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 618, Short.MAX_VALUE)
                        .addContainerGap())
                );

                jTabbedPaneSchemes.addTab("Stratigraphic Schemes", new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_SchemeTab.png")), jPanelScheme); // NOI18N

                jSplitPane1.setRightComponent(jTabbedPaneSchemes);

                jTabbedPaneSchemes.getAccessibleContext().setAccessibleName("Stratigraphic Schemes");

                jMenuFile.setText("File");

                // Ctrl+O opens a well; Ctrl+Shift+O, set below, opens a project.
                jMenuItemSelectWell.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));
                jMenuItemSelectWell.setText("Open well...");
                jMenuItemSelectWell.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemSelectWellActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemSelectWell);

                jMenuItemOpenProject.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.SHIFT_MASK));
                jMenuItemOpenProject.setText("Open Project...");
                jMenuItemOpenProject.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemOpenProjectActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemOpenProject);
                jMenuFile.add(jSeparator4);

                jMenuItemDetachWell.setText("Detach selected well tab");
                jMenuItemDetachWell.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemDetachWellActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemDetachWell);

                jMenuItemDetachChart.setText("Detach selected well chart tab");
                jMenuItemDetachChart.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemDetachChartActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemDetachChart);

                jMenuItemRemoveWell.setText("Remove selected well tab");
                jMenuItemRemoveWell.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemRemoveWellActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemRemoveWell);
                jMenuFile.add(jSeparator27);

                jMenuItemSaveAsProject.setText("Save open wells as project...");
                jMenuItemSaveAsProject.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemSaveAsProjectActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemSaveAsProject);
                jMenuFile.add(jSeparator5);

                jMenuPrint.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/Print16.png"))); // NOI18N
                jMenuPrint.setText("Print");

                jMenuItemPrintChart.setText("Chart...");
                jMenuItemPrintChart.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemPrintChartActionPerformed(evt);
                        }
                });
                jMenuPrint.add(jMenuItemPrintChart);

                jMenuItemPrintScheme.setText("Schemes chart...");
                jMenuItemPrintScheme.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemPrintSchemeActionPerformed(evt);
                        }
                });
                jMenuPrint.add(jMenuItemPrintScheme);

                jMenuItemPrintAnalyses.setText("Analyses...");
                jMenuItemPrintAnalyses.setToolTipText("Print sample logging sheets for selected analyses");
                jMenuItemPrintAnalyses.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemPrintAnalysesActionPerformed(evt);
                        }
                });
                jMenuPrint.add(jMenuItemPrintAnalyses);

                jMenuItemPrintImgGal.setText("Image gallery...");
                jMenuItemPrintImgGal.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemPrintImgGalActionPerformed(evt);
                        }
                });
                jMenuPrint.add(jMenuItemPrintImgGal);

                jMenuFile.add(jMenuPrint);

                jMenu6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/Export16.png"))); // NOI18N
                jMenu6.setText("Export chart");

                jMenuItemExportVector.setText("As PDF/vector image...");
                jMenuItemExportVector.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemExportVectorActionPerformed(evt);
                        }
                });
                jMenu6.add(jMenuItemExportVector);

                jMenuItemExportRastor.setText("As bitmap...");
                jMenuItemExportRastor.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemExportRastorActionPerformed(evt);
                        }
                });
                jMenu6.add(jMenuItemExportRastor);
                jMenu6.add(jSeparator26);

                jMenuItemExportHTML.setText("As HTML...");
                jMenuItemExportHTML.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemExportHTMLActionPerformed(evt);
                        }
                });
                jMenu6.add(jMenuItemExportHTML);
                jMenu6.add(jSeparator21);

                jMenuItemExportChartHelp.setText("Help...");
                jMenuItemExportChartHelp.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemExportChartHelpActionPerformed(evt);
                        }
                });
                jMenu6.add(jMenuItemExportChartHelp);

                jMenuFile.add(jMenu6);
                jMenuFile.add(jSeparator6);

                jMenuOverlay.setText("Overlay");

                // Ctrl+L selects an overlay.
                jMenuItemOpenOverlay.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.event.InputEvent.CTRL_MASK));
                jMenuItemOpenOverlay.setText("Select...");
                jMenuItemOpenOverlay.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemOpenOverlayActionPerformed(evt);
                        }
                });
                jMenuOverlay.add(jMenuItemOpenOverlay);

                jMenuItemOverlayWeb.setText("Select for tablet...");
                jMenuItemOverlayWeb.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemOverlayWebActionPerformed(evt);
                        }
                });
                jMenuOverlay.add(jMenuItemOverlayWeb);
                jMenuOverlay.add(jSeparator2);

                jMenuItemNewOverlay.setText("Add...");
                jMenuItemNewOverlay.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemNewOverlayActionPerformed(evt);
                        }
                });
                jMenuOverlay.add(jMenuItemNewOverlay);

                jMenuItemOverlayEdit.setText("Edit...");
                jMenuItemOverlayEdit.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemOverlayEditActionPerformed(evt);
                        }
                });
                jMenuOverlay.add(jMenuItemOverlayEdit);

                jMenuFile.add(jMenuOverlay);

                jMenuItemAbnSchemes.setText("Abundance Schemes...");
                jMenuItemAbnSchemes.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemAbnSchemesActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemAbnSchemes);

                jMenuItemCreateVoiceRecognitionFile.setText("Create Voice Recognition File...");
                jMenuItemCreateVoiceRecognitionFile.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemCreateVoiceRecognitionFileActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemCreateVoiceRecognitionFile);

                jMenuItemParseSample.setText("Parse Sample");
                jMenuItemParseSample.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemParseSampleActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemParseSample);
                jMenuFile.add(jSeparator7);

                jMenuItemExit.setText("Exit");
                jMenuItemExit.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemExitActionPerformed(evt);
                        }
                });
                jMenuFile.add(jMenuItemExit);

                jMenuBar1.add(jMenuFile);

                jMenuSample.setText("Samples");

                jMenu2.setText("Analyses");

                jMenuItemSampleCopy.setText("Copy occurrences from...");
                jMenuItemSampleCopy.setToolTipText("");
                jMenuItemSampleCopy.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemSampleCopyActionPerformed(evt);
                        }
                });
                jMenu2.add(jMenuItemSampleCopy);

                jMenuItemSampleMove.setText("Move selected analyses to suite...");
                jMenuItemSampleMove.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemSampleMoveActionPerformed(evt);
                        }
                });
                jMenu2.add(jMenuItemSampleMove);

                jMenuItemAnlysesMerge.setText("Merge selected analyses with suite...");
                jMenuItemAnlysesMerge.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemAnlysesMergeActionPerformed(evt);
                        }
                });
                jMenu2.add(jMenuItemAnlysesMerge);

                jMenuItemAnalysesWeight.setText("Set sample weight for selection...");
                jMenuItemAnalysesWeight.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemAnalysesWeightActionPerformed(evt);
                        }
                });
                jMenu2.add(jMenuItemAnalysesWeight);

                jMenuItemTaxonReassign.setText("Reassign taxon/merge occurrences...");
                jMenuItemTaxonReassign.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemTaxonReassignActionPerformed(evt);
                        }
                });
                jMenu2.add(jMenuItemTaxonReassign);

                jMenuSample.add(jMenu2);
                jMenuSample.add(jSeparator18);

                jMenuItemSampleGenerate.setText("Generate sample list...");
                jMenuItemSampleGenerate.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemSampleGenerateActionPerformed(evt);
                        }
                });
                jMenuSample.add(jMenuItemSampleGenerate);

                jMenuItemSampleAge.setText("Age and isotope ratio...");
                jMenuItemSampleAge.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemSampleAgeActionPerformed(evt);
                        }
                });
                jMenuSample.add(jMenuItemSampleAge);

                jMenuItemSampleMerge.setText("Merge selected sample pair...");
                jMenuItemSampleMerge.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemSampleMergeActionPerformed(evt);
                        }
                });
                jMenuSample.add(jMenuItemSampleMerge);
                jMenuSample.add(jSeparator17);

                jMenu3.setText("Biocomm. taxon name options");

                buttonGroupBiocommTaxaOptions.add(jRadioButtonMenuItemBiocomAbrGenus);
                // This is only the designer default: init later selects Use full name, so at
                // startup genus abbreviation is off and isAbrBiocom returns false until the user
                // picks it.
                jRadioButtonMenuItemBiocomAbrGenus.setSelected(true);
                jRadioButtonMenuItemBiocomAbrGenus.setText("Abbreviate genus");
                jMenu3.add(jRadioButtonMenuItemBiocomAbrGenus);

                buttonGroupBiocommTaxaOptions.add(jRadioButtonMenuItemBiocomFullName);
                jRadioButtonMenuItemBiocomFullName.setText("Use full name");
                jMenu3.add(jRadioButtonMenuItemBiocomFullName);

                jMenuSample.add(jMenu3);

                jMenuBar1.add(jMenuSample);

                jMenuOccurrences.setText("Occurrences");

                // Ctrl+M switches to click-to-count, and Ctrl+Shift+M switches back to
                // click-to-edit, which is the designer default.
                jRadioButtonMenuItemLogging.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_M, java.awt.event.InputEvent.CTRL_MASK));
                buttonGroupMode.add(jRadioButtonMenuItemLogging);
                jRadioButtonMenuItemLogging.setText("Click-to-count mode");
                jRadioButtonMenuItemLogging.setToolTipText("Click to increment occurrences");
                jRadioButtonMenuItemLogging.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemLoggingActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jRadioButtonMenuItemLogging);

                jRadioButtonMenuItemBrowsing.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_M, java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.SHIFT_MASK));
                buttonGroupMode.add(jRadioButtonMenuItemBrowsing);
                jRadioButtonMenuItemBrowsing.setSelected(true);
                jRadioButtonMenuItemBrowsing.setText("Click-to-edit mode");
                jRadioButtonMenuItemBrowsing.setToolTipText("Click for Occurrence dialog");
                jRadioButtonMenuItemBrowsing.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemBrowsingActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jRadioButtonMenuItemBrowsing);
                jMenuOccurrences.add(jSeparator13);

                // Ctrl+Q chooses Quantitative and Ctrl+Shift+Q chooses Semi-quantitative; init
                // then replaces the default with the value from SEMIQUANT.
                jRadioButtonMenuItemQuant.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK));
                buttonGroupPicklist.add(jRadioButtonMenuItemQuant);
                jRadioButtonMenuItemQuant.setSelected(true);
                jRadioButtonMenuItemQuant.setText("Quantitative");
                jRadioButtonMenuItemQuant.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemQuantActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jRadioButtonMenuItemQuant);

                jRadioButtonMenuItemSemiQuant.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.SHIFT_MASK));
                buttonGroupPicklist.add(jRadioButtonMenuItemSemiQuant);
                jRadioButtonMenuItemSemiQuant.setText("Semi-quantitative");
                jRadioButtonMenuItemSemiQuant.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemSemiQuantActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jRadioButtonMenuItemSemiQuant);
                jMenuOccurrences.add(jSeparator11);

                // Ctrl+Shift+F toggles Separate size fractions.
                jCheckBoxMenuItemGrainSize.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.SHIFT_MASK));
                jCheckBoxMenuItemGrainSize.setText("Separate size fractions");
                jCheckBoxMenuItemGrainSize.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jCheckBoxMenuItemGrainSizeActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jCheckBoxMenuItemGrainSize);
                jMenuOccurrences.add(jSeparator12);

                jCheckBoxMenuItemTotaliser.setText("Set count limit");
                jCheckBoxMenuItemTotaliser.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jCheckBoxMenuItemTotaliserActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jCheckBoxMenuItemTotaliser);

                jMenuItemMultiplier.setText("Set count multiplier button");
                // Disabled in the designer; its handler only shows a not-implemented message.
                jMenuItemMultiplier.setEnabled(false);
                jMenuItemMultiplier.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemMultiplierActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jMenuItemMultiplier);

                jCheckBoxMenuItemOccSound.setText("Play confirmation sounds");
                jCheckBoxMenuItemOccSound.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jCheckBoxMenuItemOccSoundActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jCheckBoxMenuItemOccSound);

                jMenuMultiClick.setText("Multi-click behaviour");

                buttonGroupMultiClick.add(jRadioButtonMenuItemDoubleClick);
                jRadioButtonMenuItemDoubleClick.setSelected(true);
                jRadioButtonMenuItemDoubleClick.setText("Separate double-clicks");
                jRadioButtonMenuItemDoubleClick.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemDoubleClickActionPerformed(evt);
                        }
                });
                jMenuMultiClick.add(jRadioButtonMenuItemDoubleClick);

                buttonGroupMultiClick.add(jRadioButtonMenuItemContinuousClick);
                jRadioButtonMenuItemContinuousClick.setText("Continuous click increments");
                jRadioButtonMenuItemContinuousClick.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemContinuousClickActionPerformed(evt);
                        }
                });
                jMenuMultiClick.add(jRadioButtonMenuItemContinuousClick);

                jMenuOccurrences.add(jMenuMultiClick);

                jCheckBoxMenuItemExcludeRwCvTotals.setText("Exclude Rw/Cv from displayed totals");
                jCheckBoxMenuItemExcludeRwCvTotals.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jCheckBoxMenuItemExcludeRwCvTotalsActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jCheckBoxMenuItemExcludeRwCvTotals);
                jMenuOccurrences.add(jSeparator15);

                jMenuItemNumericCode.setText("Input logging sheet...");
                jMenuItemNumericCode.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemNumericCodeActionPerformed(evt);
                        }
                });
                jMenuOccurrences.add(jMenuItemNumericCode);
                jMenuOccurrences.add(jSeparator22);

                jMenuPicklist.setText("Picklist");

                jMenuPicklistView.setText("View");

                buttonGroupPickMode.add(jRadioButtonMenuItemPickHoriz);
                jRadioButtonMenuItemPickHoriz.setText("Multiple columns");
                jRadioButtonMenuItemPickHoriz.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemPickHorizActionPerformed(evt);
                        }
                });
                jMenuPicklistView.add(jRadioButtonMenuItemPickHoriz);

                buttonGroupPickMode.add(jRadioButtonMenuItemPickVert);
                // Single column is the designer default; init replaces it only when PICKCOL is
                // positive.
                jRadioButtonMenuItemPickVert.setSelected(true);
                jRadioButtonMenuItemPickVert.setText("Single column");
                jRadioButtonMenuItemPickVert.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemPickVertActionPerformed(evt);
                        }
                });
                jMenuPicklistView.add(jRadioButtonMenuItemPickVert);
                jMenuPicklistView.add(jSeparator16);

                jCheckBoxMenuItemPickAuthor.setSelected(true);
                jCheckBoxMenuItemPickAuthor.setText("Include author in taxon names");
                jCheckBoxMenuItemPickAuthor.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jCheckBoxMenuItemPickAuthorActionPerformed(evt);
                        }
                });
                jMenuPicklistView.add(jCheckBoxMenuItemPickAuthor);

                jCheckBoxMenuItemPickCat.setSelected(true);
                jCheckBoxMenuItemPickCat.setText("Include category in taxon names");
                jCheckBoxMenuItemPickCat.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jCheckBoxMenuItemPickCatActionPerformed(evt);
                        }
                });
                jMenuPicklistView.add(jCheckBoxMenuItemPickCat);

                jCheckBoxMenuItemPickCode.setSelected(true);
                jCheckBoxMenuItemPickCode.setText("Include code in taxon names");
                jCheckBoxMenuItemPickCode.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jCheckBoxMenuItemPickCodeActionPerformed(evt);
                        }
                });
                jMenuPicklistView.add(jCheckBoxMenuItemPickCode);

                jMenuPicklist.add(jMenuPicklistView);
                jMenuPicklist.add(jSeparator10);

                jMenuItemInsertTaxa.setText("Insert taxa...");
                jMenuItemInsertTaxa.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemInsertTaxaActionPerformed(evt);
                        }
                });
                jMenuPicklist.add(jMenuItemInsertTaxa);

                jMenuItemInsertGroup.setText("Insert group...");
                jMenuItemInsertGroup.setToolTipText("Save this list as a text file");
                jMenuItemInsertGroup.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemInsertGroupActionPerformed(evt);
                        }
                });
                jMenuPicklist.add(jMenuItemInsertGroup);

                jMenuItemInsertWellOutcrop.setText("Insert well/outcrop...");
                jMenuItemInsertWellOutcrop.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemInsertWellOutcropActionPerformed(evt);
                        }
                });
                jMenuPicklist.add(jMenuItemInsertWellOutcrop);
                jMenuPicklist.add(jSeparator8);

                jMenuItemPicklistNew.setText("Add new...");
                jMenuItemPicklistNew.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemPicklistNewActionPerformed(evt);
                        }
                });
                jMenuPicklist.add(jMenuItemPicklistNew);

                jMenuItemPicklistEdit.setText("Edit title...");
                jMenuItemPicklistEdit.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemPicklistEditActionPerformed(evt);
                        }
                });
                jMenuPicklist.add(jMenuItemPicklistEdit);

                jMenuItemPicklistRemove.setText("Remove selected");
                jMenuItemPicklistRemove.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemPicklistRemoveActionPerformed(evt);
                        }
                });
                jMenuPicklist.add(jMenuItemPicklistRemove);
                jMenuPicklist.add(jSeparator23);

                jMenuItemSaveAsGroup.setText("Save as group...");
                jMenuItemSaveAsGroup.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemSaveAsGroupActionPerformed(evt);
                        }
                });
                jMenuPicklist.add(jMenuItemSaveAsGroup);
                jMenuPicklist.add(jSeparator14);

                jMenuItemClearSelection.setText("Clear selection");
                jMenuItemClearSelection.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemClearSelectionActionPerformed(evt);
                        }
                });
                jMenuPicklist.add(jMenuItemClearSelection);

                jMenuItemClear.setText("Clear");
                jMenuItemClear.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemClearActionPerformed(evt);
                        }
                });
                jMenuPicklist.add(jMenuItemClear);

                jMenuOccurrences.add(jMenuPicklist);

                jMenuBar1.add(jMenuOccurrences);

                jMenuView.setText("View");

                jMenuItemTableOptions.setText("Table options...");
                jMenuItemTableOptions.setToolTipText("Options for all instances of selected table");
                jMenuItemTableOptions.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemTableOptionsActionPerformed(evt);
                        }
                });
                jMenuView.add(jMenuItemTableOptions);

                jMenuItemTableDefaults.setText("Restore table defaults");
                jMenuItemTableDefaults.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemTableDefaultsActionPerformed(evt);
                        }
                });
                jMenuView.add(jMenuItemTableDefaults);
                jMenuView.add(jSeparator24);

                jMenu5.setText("Well tab titles");

                buttonGroupWellTabTitles.add(jRadioButtonMenuItemWellNames);
                jRadioButtonMenuItemWellNames.setSelected(true);
                jRadioButtonMenuItemWellNames.setText("Well names");
                jRadioButtonMenuItemWellNames.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemWellNamesActionPerformed(evt);
                        }
                });
                jMenu5.add(jRadioButtonMenuItemWellNames);

                buttonGroupWellTabTitles.add(jRadioButtonMenuItemWellCodes);
                jRadioButtonMenuItemWellCodes.setText("Well codes");
                jRadioButtonMenuItemWellCodes.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jRadioButtonMenuItemWellCodesActionPerformed(evt);
                        }
                });
                jMenu5.add(jRadioButtonMenuItemWellCodes);

                jMenuView.add(jMenu5);
                jMenuView.add(jSeparator25);

                jMenuItemViewFilteredOccs.setText("Filtered occurrences...");
                jMenuItemViewFilteredOccs.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemViewFilteredOccsActionPerformed(evt);
                        }
                });
                jMenuView.add(jMenuItemViewFilteredOccs);

                jMenuBar1.add(jMenuView);

                jMenuHelp.setText("Help");

                jMenuItemHelpHome.setText("Samples & Interpretations help...");
                jMenuItemHelpHome.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpHomeActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpHome);

                jMenuItemHelpMenu.setText("Menus...");
                jMenuItemHelpMenu.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpMenuActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpMenu);
                jMenuHelp.add(jSeparator3);

                jMenuItemHelpSamples.setText("Samples tab...");
                jMenuItemHelpSamples.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpSamplesActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpSamples);

                jMenuItemHelpAnalyses.setText("Analyses tab...");
                jMenuItemHelpAnalyses.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpAnalysesActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpAnalyses);

                jMenuItemHelpOccurrences.setText("Occurrences tab...");
                jMenuItemHelpOccurrences.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpOccurrencesActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpOccurrences);

                jMenuItemHelpInterp.setText("Interpretations tab...");
                jMenuItemHelpInterp.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpInterpActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpInterp);

                jMenuItemHelpchart.setText("Charts tab...");
                jMenuItemHelpchart.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpchartActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpchart);
                jMenuHelp.add(jSeparator1);

                jMenuItemHelpSchemes.setText("Stratigraphic schemes...");
                jMenuItemHelpSchemes.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpSchemesActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpSchemes);

                jMenuItemHelpPicklist.setText("Picklist...");
                jMenuItemHelpPicklist.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpPicklistActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpPicklist);
                jMenuHelp.add(jSeparator9);

                jMenuItemHelpOverlays.setText("Overlays...");
                jMenuItemHelpOverlays.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                jMenuItemHelpOverlaysActionPerformed(evt);
                        }
                });
                jMenuHelp.add(jMenuItemHelpOverlays);

                jMenuBar1.add(jMenuHelp);

                setJMenuBar(jMenuBar1);

                // The split pane fills the content pane, so the window size drives both tab panes.
                org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
                getContentPane().setLayout(layout);
                layout.setHorizontalGroup(
                    layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jSplitPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 1011, Short.MAX_VALUE)
                );
                layout.setVerticalGroup(
                    layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jSplitPane1)
                );

                jSplitPane1.setRightComponent(jTabbedPaneSchemes);
                jSplitPane1.setLeftComponent(jTabbedPaneWell);

                // pack sizes the window from preferred sizes; init and restoreSession may change
                // the size afterwards.
                pack();
        }// </editor-fold>//GEN-END:initComponents

    /**
     * Dividing by 1.5 undoes one zoom-in, so zooming in and then out returns to the same factor
     * apart from float rounding.
     */
    private void jButtonSchemeZoomOutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSchemeZoomOutActionPerformed
        schemeZoom = (float) (schemeZoom / 1.5);
        setSchemeScrollPaneSize();
}//GEN-LAST:event_jButtonSchemeZoomOutActionPerformed

    /**
     * Multiplies the zoom by 1.5 and resizes the chart panel so the scroll pane picks up the new
     * size.
     */
    private void jButtonSchemeZoomInActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSchemeZoomInActionPerformed
        schemeZoom = (float) (schemeZoom * 1.5);
        setSchemeScrollPaneSize();
    }//GEN-LAST:event_jButtonSchemeZoomInActionPerformed

    /**
     * The dialog edits the block from getAddSchemeBlock together with the chart properties, and
     * nothing happens if that call returns null. The chart is measured again only when the dialog
     * reports OK, so a cancelled edit keeps the current size.
     */
    private void jButtonSchemePanelProperitesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSchemePanelProperitesActionPerformed
        // Called from the toolbar:
        SchemeBlock block = schemeChartJPanel.chart.getAddSchemeBlock();
        if (block != null) {
            DialogSchemeBlock dialog = new DialogSchemeBlock(
                    this,
                    true,
                    block,
                    sbdb,
                    schemeChartJPanel.chart.chartProperties
            );

            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // Recalculate the chart size after changing properties:
            if (dialog.isOK()) {
                schemeChartJPanel.chart.calcChartSize();
                setSchemeScrollPaneSize();
            }
        }
    }//GEN-LAST:event_jButtonSchemePanelProperitesActionPerformed

    /**
     * A first dialog picks the kind of panel to add, and the returned igdType chooses the path.
     * Type 20 goes to a composite standard list, 25 to the age curves, any negative value asks the
     * block for an age scale, and every other value opens the scheme list filtered to that type.
     * Each path that adds something measures the chart again, and all but the age scale scroll the
     * new panel into view. The finally block restores the normal cursor whichever path ran or
     * failed.
     */
    private void jButtonSelectSchemePanelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectSchemePanelActionPerformed
        try {
            //get the Type of widget selected:
            DialogSelectIGDType typeDialog = new DialogSelectIGDType(this, true, false);
            typeDialog.setLocationRelativeTo(this);
            typeDialog.setVisible(true);
            if (!typeDialog.isOK()) {
                return;
            }
            int igdType = typeDialog.igdType;
            //get and add an appropriate scheme
            if (igdType == 20) {
                DialogSelectCmpStd dialog = new DialogSelectCmpStd(
                        this,
                        true,
                        sbdb,
                        true
                );
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                if (dialog.selection != null) {
                    setCursor(Cursor.getPredefinedCursor(3));
                    schemeChartJPanel.chart.getAddSchemeBlock().addCompositeStandard(dialog.selection, sbdb);
                    dialog.selection.addObserver(schemeChartJPanel);
                    //Set the margin as default in case there is no scheme (cmpstd)
                    //used for correct chart size.
                    setSchemeChartMargin();
                    schemeChartJPanel.chart.calcChartSize();
                    setSchemeScrollPaneSize();
                    // The new panel's chart origin is converted to a pixel position. A rectangle
                    // the size of the visible area, anchored there, is scrolled into view, so the
                    // panel's top-left corner lands at the top-left of the view where the scroll
                    // range allows. Example: an origin at pixel (1200, 0) with a 600 by 500 view
                    // scrolls right until x 1200 is the left edge.
                    Point2D p = schemeChartJPanel.chart.getCmpStdOrigin(dialog.selection);
                    Point p2 = schemeChartJPanel.getPosition(p);
                    Rectangle visible = schemeChartJPanel.getVisibleRect();
                    Rectangle r = new Rectangle(p2.x, p2.y, visible.width, visible.height);
                    schemeChartJPanel.scrollRectToVisible(r);
                }
            } else if (igdType == 25) {
                List<AgeCurve> ageCurves = sbdb.getAgeCurves();
                DialogList dialog = new DialogList(this, true, "Select Age Curve", sbdb, ageCurves, true, false);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                if (dialog.selection != null) {
                    setCursor(Cursor.getPredefinedCursor(3));
                    AgeCurve curve = (AgeCurve) dialog.selection;
                    schemeChartJPanel.chart.getAddSchemeBlock().addAgeCurve(curve);
                    //Set the margin as default in case there is no scheme (cmpstd)
                    //used for correct chart size.
                    setSchemeChartMargin();
                    schemeChartJPanel.chart.calcChartSize();
                    setSchemeScrollPaneSize();
                    Point2D p = schemeChartJPanel.chart.getAgeCurveOrigin(curve);
                    Point p2 = schemeChartJPanel.getPosition(p);
                    Rectangle visible = schemeChartJPanel.getVisibleRect();
                    Rectangle r = new Rectangle(p2.x, p2.y, visible.width, visible.height);
                    schemeChartJPanel.scrollRectToVisible(r);
                }
            } else if (igdType < 0) {
                // Judging by the message, addAgeScale returns false when the block already has an
                // age scale. A successful add only measures and repaints the chart, without
                // resizing the scroll pane or scrolling to the scale.
                if (!schemeChartJPanel.chart.getAddSchemeBlock().addAgeScale()) {
                    JOptionPane.showMessageDialog(this,
                            "Block already has an age scale panel",
                            "Add scale",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    schemeChartJPanel.chart.calcChartSize();
                    schemeChartJPanel.repaint();
                }
            } else {
                // The scheme dialog is given the chosen type, and the selection goes through
                // addChartScheme, which also ties the scheme to the selected well's version.
                DialogSelectScheme dialog = new DialogSelectScheme(this, true, sbdb, igdType);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                if (dialog.selection != null) {
                    setCursor(Cursor.getPredefinedCursor(3));
                    addChartScheme(dialog.selection);
                    dialog.selection.addObserver(schemeChartJPanel);
                }
            }
        } catch (Exception e) {
            SB.showStackError("Error creating scheme chart", e);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jButtonSelectSchemePanelActionPerformed

    /**
     * Adds a scheme panel and keeps the chart consistent. The margin and chart size are recomputed
     * before the block is tied to the selected well's interpretation version; then the scroll pane
     * is resized and the new scheme scrolled into view. A selected well tab is required, since
     * getWellPanel is used directly.
     */
    void addChartScheme(IGDScheme scheme) throws SQLException, SBException {
        schemeChartJPanel.chart.getAddSchemeBlock().addScheme(scheme);

        //Set the margin as default in case there is no scheme (cmpstd)
        //used for correct chart size.
        setSchemeChartMargin();
        schemeChartJPanel.chart.calcChartSize();
        schemeChartJPanel.chart.getSchemeBlock().setWellInterp(getWellPanel().getInterp());
        scheme.addObserver(schemeChartJPanel);
        setSchemeScrollPaneSize();

        // Scroll the new scheme into view
        Point2D p = schemeChartJPanel.chart.getSchemeOrigin(scheme);
        Point p2 = schemeChartJPanel.getPosition(p);
        Rectangle visible = schemeChartJPanel.getVisibleRect();
        Rectangle r = new Rectangle(p2.x, p2.y, visible.width, visible.height);
        schemeChartJPanel.scrollRectToVisible(r);

        // Switches the right-hand pane to the scheme tab, so the new scheme is visible even if a
        // picklist tab was showing.
        jTabbedPaneSchemes.setSelectedComponent(jPanelScheme);
    }

    /**
     * Each add or restore of scheme panels sets the chart margin to 3, replacing whatever margin
     * value the properties held before.
     */
    private void setSchemeChartMargin() {
        schemeChartJPanel.chart.chartProperties.margin = 3f;

    }
    /**
     * The chart panel's setSize receives the zoom factor; revalidate makes the enclosing scroll
     * pane lay out again with the new size, and repaint redraws the chart.
     */
    private void setSchemeScrollPaneSize() {
        schemeChartJPanel.setSize(schemeZoom);
        schemeChartJPanel.revalidate();
        schemeChartJPanel.repaint();
    }
    /**
     * Collects the matching table from every attached well panel, through getTablePair with the
     * selected panel's table model, so one options dialog covers that table in all of them.
     * Nothing opens when no table is selected or no panel returns a pair; detached well panels are
     * not included.
     */
    private void jMenuItemTableOptionsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemTableOptionsActionPerformed
        TableModelSB model = getWellPanel().getSelectedTable();
        LinkedList<TablePair> tables = new LinkedList<TablePair>();

        if (model != null) {
            for (JPanelWell wellPanel : getWellPanels()) {
                LinkedList<TablePair> tablePairs = wellPanel.getTablePair(model);
                if (tablePairs != null && !tablePairs.isEmpty()) {
                    tables.addAll(tablePairs);
                }
            }
        }
        if (tables.isEmpty()) {
            return;
        }

        DialogTableOptions dialog = new DialogTableOptions(this, true, tables);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);

    }//GEN-LAST:event_jMenuItemTableOptionsActionPerformed

    /**
     * Fills a picklist with the taxa recorded in one or more chosen wells. The picklist is
     * resolved before the dialog opens, so switching tabs while the dialog is up does not change
     * which list receives the taxa. The dialog is filled in with the selected tab's well and kept
     * on top.
     */
    void insertWell(JPanelPicklist list){
        final JPanelPicklist picklist = getSelectedPicklist(list);
        Well well = null;
        JPanelWell wellPanel = getWellPanel();
        if(wellPanel!= null) well = wellPanel.getWell();
        final DialogWellDisc dialog = new DialogWellDisc(this, true, sbdb, well);
        dialog.setLocationRelativeTo(this);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        if (dialog.isOK) {
            setCursor(Cursor.getPredefinedCursor(3));
            // After OK, the database work is queued with EventQueue.invokeLater, so the modal
            // dialog has closed and the wait cursor can paint before the queries run; the finally
            // block inside the task resets the cursor.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Taxon> wellTaxa = new LinkedList<Taxon>();
                        // The taxa of all chosen wells are joined into one list, in the order the
                        // dialog returns the wells, using the disc ID and analyst picked in the
                        // dialog.
                        for (Well well : dialog.wells) {
                            wellTaxa.addAll(sbdb.getWellTaxa(well, dialog.discID, dialog.analyst));
                        }
                        picklist.setTaxa(wellTaxa);
                        // When the list came from a taxon group and the selected tab still carries
                        // that group's name, the tab is renamed Picklist, because its contents no
                        // longer match the group alone.
                        if (picklist.getGroupID() > 0) {
                            TxGroup group = sbdb.getTxGroup(picklist.getGroupID());
                            if (group != null
                                    && jTabbedPaneSchemes.getTitleAt(jTabbedPaneSchemes.getSelectedIndex()).equals(group.getName())) {
                                jTabbedPaneSchemes.setTitleAt(jTabbedPaneSchemes.getSelectedIndex(), "Picklist");
                            }
                        }
                    } catch (Exception e) {
                        SB.showStackError("Error inserting into picklist", e);
                    } finally {
                        setCursor(Cursor.getPredefinedCursor(0));
                    }
                }
            });

        }
        // Setting always-on-top and clearing it again brings this frame to the front without
        // leaving it pinned above other windows.
        setAlwaysOnTop(true);
        setAlwaysOnTop(false);
    }
    private void jMenuItemInsertWellOutcropActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemInsertWellOutcropActionPerformed
        insertWell(null);
    }//GEN-LAST:event_jMenuItemInsertWellOutcropActionPerformed

    /**
     * Fills a picklist from a chosen taxon group, with the groups offered in their natural sort
     * order. An empty, unchanged list takes the group's name as its tab title; a list that already
     * held or changed anything is titled Picklist instead. The title goes to the selected tab
     * index, and setGroup follows setTaxa so the list records the group once its taxa are in
     * place.
     */
    void insertGroup(JPanelPicklist list){
        JPanelPicklist picklist = getSelectedPicklist(list);
        try{
            ArrayList<TxGroup> groups = new ArrayList<TxGroup>(sbdb.getTxGroups());
            Collections.sort(groups);
            DialogList dialog = new DialogList(this, true, "Select Group", sbdb, groups, true, false);
            dialog.setLocationRelativeTo(this);
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            if(dialog.selection != null){
                setCursor(Cursor.getPredefinedCursor(3));
                TxGroup group = (TxGroup) dialog.selection;
                if(picklist.isEmpty() && !picklist.isChanged()){
                    jTabbedPaneSchemes.setTitleAt(
                            jTabbedPaneSchemes.getSelectedIndex(),
                            group.getName());
                }else{
                    jTabbedPaneSchemes.setTitleAt(
                            jTabbedPaneSchemes.getSelectedIndex(),
                            "Picklist");
                }
                picklist.setTaxa(sbdb.getTxGroupTaxa(group));
                picklist.setGroup(group);
            }
            setAlwaysOnTop(true);
            setAlwaysOnTop(false);
        }catch(Exception e){
            SB.showStackError("Error opening dialog", e);
        }finally{
            setCursor(Cursor.getPredefinedCursor(0));
        }
    }

    /**
     * Renames every picklist tab whose group ID matches the group. The component index is used as
     * the tab index, which works because every child of this tab pane was added as a tab.
     */
    void setPicklistGroupTitle(TxGroup group){
        Component[] component = jTabbedPaneSchemes.getComponents();
        for(int i = 0; i < component.length; i++){
            if(component[i] instanceof JPanelPicklist){
                JPanelPicklist pl = (JPanelPicklist) component[i];
                if(pl.getGroupID() == group.getID()){
                    jTabbedPaneSchemes.setTitleAt(i, group.getName());
                }
            }
        }
    }

    private void jMenuItemInsertGroupActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemInsertGroupActionPerformed
        insertGroup(null);
}//GEN-LAST:event_jMenuItemInsertGroupActionPerformed

    private void jMenuItemInsertTaxaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemInsertTaxaActionPerformed
        insertTaxon(null);
}//GEN-LAST:event_jMenuItemInsertTaxaActionPerformed

    /**
     * Opens the taxon selector owned by the main FrameRensaza, with the picklist's selected taxon
     * preselected. Chosen taxa are added, and when the list auto-saves its group, the group is
     * saved at once.
     */
    void insertTaxon(JPanelPicklist list){
        JPanelPicklist picklist = getSelectedPicklist(list);
        // Taxon selection dialog
        try {
            DialogSelectTaxa dialog
                    = new DialogSelectTaxa(parent, true, sbdb, false,
                    picklist.getSelectedTaxon());
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);

            if (dialog.selection != null) {
                picklist.setTaxa(dialog.selection);
                if(picklist.getGroupAutoSave()) picklist.saveGroup();
            }
            parent.setAlwaysOnTop(true);
            parent.setAlwaysOnTop(false);
        } catch (Exception ex) {
            SB.showStackError("Error opening dialog", ex);
        }
    }
    /**
     * force skips the unsaved-picklist question. Example: with two unsaved lists the prompt reads
     * '2 picklists are unsaved. Exit without saving?', and any answer but Yes returns with nothing
     * closed. Then chart frames exit, detached well frames are disposed and the selected panel
     * stores its column widths. encodeSession runs before dispose because it reads the tabs,
     * window size and divider of this still-live frame.
     */
    void exit(boolean force){
        int nUnsaved = 0;
        for(JPanelPicklist picklist : picklists){
            if(picklist.isUnsaved()) nUnsaved++;
        }
        if(!force && nUnsaved > 0){
            String msg = nUnsaved + (nUnsaved > 1 ? " picklists are" :
                " picklist is") + " unsaved. Exit without saving?";
            if(JOptionPane.showConfirmDialog(this, msg, "Exit", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        }

        for (FrameWellChartsDetached chartsFrame : chartsFrames) {
            chartsFrame.exit();
        }

        for (FrameWellDetached frame : wellFrames) {
            frame.dispose();
        }
        if (getWellPanel() != null) {
            getWellPanel().putTableColumnWidths();
        }
        encodeSession();
        dispose();
    }
    private void jMenuItemExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemExitActionPerformed
        exit(false);
    }//GEN-LAST:event_jMenuItemExitActionPerformed

    /**
     * Returns only attached tabs; panels in detached windows are left out, so tab-count checks,
     * project saving and menu-driven updates that use this list cover attached wells only.
     */
    private LinkedList<JPanelWell> getWellPanels() {
        LinkedList<JPanelWell> wellPanels = new LinkedList<JPanelWell>();
        for (Component c : jTabbedPaneWell.getComponents()) {
            if (c instanceof JPanelWell) {
                wellPanels.add((JPanelWell) c);
            }
        }
        return wellPanels;
    }

    /**
     * Shows a warning and then opens the dialog anyway, for display only.
     */
    private void jMenuItemParseSampleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemParseSampleActionPerformed
        JOptionPane.showMessageDialog(
                this,
                "Not implemented - dialog for illustration only.\nWe have work in " +
                "progress that can be completed if it will be of use, contact Lumen Geosoft for details.",
                getTitle(),
                JOptionPane.WARNING_MESSAGE
        );
        DialogParseSample dialog = new DialogParseSample(this, true);
        dialog.setVisible(true);
    }//GEN-LAST:event_jMenuItemParseSampleActionPerformed

    /**
     * Like the other sample menu items, this needs a selected well tab, because getWellPanel's
     * result is called directly.
     */
    private void jMenuItemSampleGenerateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSampleGenerateActionPerformed
        getWellPanel().sampleGenerate();
}//GEN-LAST:event_jMenuItemSampleGenerateActionPerformed

    /**
     * Clear and Clear selection act only when a picklist tab is selected; with the scheme tab
     * selected they do nothing.
     */
    private void jMenuItemClearActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemClearActionPerformed
        if(getSelectedPicklist() != null) getSelectedPicklist().clear();
    }//GEN-LAST:event_jMenuItemClearActionPerformed

    private void jMenuItemClearSelectionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemClearSelectionActionPerformed
        if(getSelectedPicklist() != null) getSelectedPicklist().clearSelection();
    }//GEN-LAST:event_jMenuItemClearSelectionActionPerformed

    /**
     * Unlike insertion, saving needs the picklist tab itself to be selected; the single-picklist
     * fallback of getSelectedPicklist(list) is not used.
     */
    private void jMenuItemSaveAsGroupActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSaveAsGroupActionPerformed
        if(getSelectedPicklist() == null){
            JOptionPane.showMessageDialog(this, "Select a picklist", "Save as group",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        getSelectedPicklist().saveAsGroup();
}//GEN-LAST:event_jMenuItemSaveAsGroupActionPerformed

    private void jMenuItemSampleCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSampleCopyActionPerformed
        getWellPanel().sampleCopy();
    }//GEN-LAST:event_jMenuItemSampleCopyActionPerformed

    private void jMenuItemPrintChartActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPrintChartActionPerformed
        getWellPanel().printChart();
}//GEN-LAST:event_jMenuItemPrintChartActionPerformed

    /**
     * If the licence check through parent fails, this frame closes with an error. Otherwise Yes
     * clears all tabs after each panel removes its chart and closes its overlay server, No keeps
     * them, and Cancel or closing the question stops. Chosen wells are then added one at a time
     * through addWellTab, which skips any well already open.
     */
    private void jMenuItemSelectWellActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSelectWellActionPerformed

        try{
            if(!parent.checkRLMlicence()){
                JOptionPane.showMessageDialog(this,"StrataBugs licence no longer available.", "StrataBugs", JOptionPane.ERROR_MESSAGE);
                dispose();
                return;
            }
            int opt = JOptionPane.showConfirmDialog(this, "Clear existing wells?", "Open Well", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if(opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) return;

            DialogSelectWell dialog = new DialogSelectWell(this, true, sbdb, true);

            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if(dialog.selection != null){
                setCursor(Cursor.getPredefinedCursor(3));
                if(opt == JOptionPane.YES_OPTION){
                    for(JPanelWell wellPanel : getWellPanels()){
                        wellPanel.removeChart();
                        wellPanel.closeOverlayServer();
                    }
                    jTabbedPaneWell.removeAll();
                }
                for(Well well : dialog.selection){
                    addWellTab(well);
                }
            }
        }catch(Exception e){
            SB.showStackError("Error opening well tab", e);
        }finally{
            setCursor(Cursor.getDefaultCursor());
        }
    }//GEN-LAST:event_jMenuItemSelectWellActionPerformed

    private void formWindowGainedFocus(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowGainedFocus
   }//GEN-LAST:event_formWindowGainedFocus

    private void formWindowLostFocus(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowLostFocus

   }//GEN-LAST:event_formWindowLostFocus

    /**
     * Refuses when only one attached tab remains, and detached wells do not count toward this. The
     * panel releases its chart and overlay server before it leaves the tab pane.
     */
    private void jMenuItemRemoveWellActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRemoveWellActionPerformed
        if(getWellPanels().size() == 1){
            JOptionPane.showMessageDialog(this, "Cannot remove - there is only one well tab.", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        JPanelWell wellPanel = getWellPanel();
        wellPanel.removeChart();
        wellPanel.closeOverlayServer();
        jTabbedPaneWell.remove(wellPanel);
}//GEN-LAST:event_jMenuItemRemoveWellActionPerformed

    /**
     * Closes a well, matched by well ID, wherever it is shown: an attached tab first, otherwise a
     * detached frame, whose panel is cleaned up before the frame exits. When something was removed
     * and no tabs are left, this frame disposes itself; detached windows do not keep it open. A
     * well that is not open changes nothing.
     */
    public void removeWell(Well well){
        boolean removed = false;
        for(JPanelWell wellPanel: getWellPanels()){
            if(wellPanel.well.getWellID() == well.getWellID()){
                wellPanel.removeChart();
                wellPanel.closeOverlayServer();
                jTabbedPaneWell.remove(wellPanel);
                removed = true;
                break;
            }
        }
        if(!removed){
            for(FrameWellDetached wellFrame: wellFrames){
                if(wellFrame.getPanel().well.getWellID() == well.getWellID()){
                    JPanelWell panel = wellFrame.getPanel();
                    panel.removeChart();
                    panel.closeOverlayServer();
                    wellFrame.exit();
                    jTabbedPaneWell.remove(panel);
                    removed = true;
                    break;
                }
            }
        }
        if(removed){
            if(jTabbedPaneWell.getTabCount() == 0){
                dispose();
            }
        }
    }

    /**
     * Refuses to detach the last attached tab, so detaching cannot leave the tab pane empty. The
     * panel leaves the tab pane before the new frame takes it, because a Swing component has only
     * one parent. The frame is recorded in wellFrames so lookups still find the well.
     */
    private void jMenuItemDetachWellActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemDetachWellActionPerformed
        if(getWellPanels().size() == 1){
            JOptionPane.showMessageDialog(this, "Cannot detach - there is only one well tab.", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        jTabbedPaneWell.remove(panel);
        FrameWellDetached frame = new FrameWellDetached(this, panel);
        frame.setVisible(true);
        wellFrames.add(frame);
    }//GEN-LAST:event_jMenuItemDetachWellActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        exit(false);
}//GEN-LAST:event_formWindowClosing

    private void jRadioButtonMenuItemQuantActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemQuantActionPerformed
        setNumeric();
    }//GEN-LAST:event_jRadioButtonMenuItemQuantActionPerformed

    private void jRadioButtonMenuItemSemiQuantActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemSemiQuantActionPerformed
        setNumeric();
}//GEN-LAST:event_jRadioButtonMenuItemSemiQuantActionPerformed

    /**
     * Pushes the Quantitative or Semi-quantitative choice to every picklist, and to the logging
     * sheet input dialog if it was ever opened. It then stores SEMIQUANT as 0 for Quantitative and
     * 1 for Semi-quantitative, matching the test in init. A storage failure is printed, and the
     * new mode still applies for this session.
     */
    private void setNumeric(){
        for(JPanelPicklist picklist : picklists){
            picklist.setControls(isCMF(), isNumeric());
        }
        if(dialogTaxonCodeInput != null){
           dialogTaxonCodeInput.setNumeric();
        }

        //store last numeric
        try{
            Lastval.putInt(sbdb, "SEMIQUANT", isNumeric() ? 0 : 1);
            sbdb.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Applies the size-fraction setting to the open overlay, every picklist and every attached
     * well panel. Nothing is written to Lastval, so the item starts unticked each time the frame
     * is built.
     */
    private void jCheckBoxMenuItemGrainSizeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemGrainSizeActionPerformed
        if(parent.getFrameOverlay()!= null) parent.getFrameOverlay().jPanelOverlay.setCMF(isCMF());
        for(JPanelPicklist picklist : picklists){
            picklist.setControls(isCMF(), isNumeric());
        }

        for(JPanelWell wellPanel : getWellPanels()){
            wellPanel.setCMF(isCMF());
        }
}//GEN-LAST:event_jCheckBoxMenuItemGrainSizeActionPerformed

    private void jMenuItemOpenOverlayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemOpenOverlayActionPerformed
        getWellPanel().openOverlay();
    }//GEN-LAST:event_jMenuItemOpenOverlayActionPerformed


    /**
     * Sends the current count limit to the overlay frame held by parent, if one is open.
     */
    void setOverlayTotaliser(){
        if (parent.getFrameOverlay() != null) {
            parent.getFrameOverlay().jPanelOverlay.setTotaliser(picklistTotaliser);
        }

    }
    
    /**
     * Only one overlay can be open at a time, and the parent FrameRensaza holds its frame. The new
     * overlay works on the selected well and analysis. Its undo edits go to that panel's
     * occurrence undo manager, and it gets the current count limit.
     */
    private void jMenuItemNewOverlayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemNewOverlayActionPerformed
        if(parent.getFrameOverlay() != null){
            JOptionPane.showMessageDialog(this, "An overlay is currently in use.", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try{
            DialogOverlay dialog = new DialogOverlay(this, true, sbdb, null);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if(dialog.overlay != null){
                // Needs a selected well tab: the overlay is built for its well and selected
                // analysis. parent keeps the frame, so the next request sees that an overlay is in
                // use.
                FrameOverlay frameOverlay = new FrameOverlay(parent.getAltGC(), parent, sbdb, getWellPanel().well, getWellPanel().getSmpdtl(), dialog.overlay, isCMF(), this);
                parent.setFrameOverlay(frameOverlay);
                frameOverlay.getUndoSupport().addUndoableEditListener(getWellPanel().undoManagerOccs);
                setOverlayTotaliser();
            }
        }catch(Exception e){
            JOptionPane.showMessageDialog(this, "Error creating overlay frame: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
}//GEN-LAST:event_jMenuItemNewOverlayActionPerformed

    /**
     * Fires on each change of the selected well tab, including changes caused by inserting or
     * removing tabs, so the scheme chart follows the selected well's version.
     */
    private void jTabbedPaneWellStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jTabbedPaneWellStateChanged
        if (getWellPanel() != null) {
            setSchemeChartVersion(getWellPanel().getInterp());
        }
    }//GEN-LAST:event_jTabbedPaneWellStateChanged

    /**
     * Reopens the overlay dialog on the overlay already in use; when the dialog returns an
     * overlay, the overlay frame is shown and repainted.
     */
    private void jMenuItemOverlayEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemOverlayEditActionPerformed
        if(parent.getFrameOverlay() == null){
            JOptionPane.showMessageDialog(this, "No overlay currently selected.", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try{
            DialogOverlay dialog = new DialogOverlay(this, true, sbdb, parent.getFrameOverlay().getOverlay());
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if(dialog.overlay != null){
                parent.getFrameOverlay().setVisible(true);
                parent.getFrameOverlay().repaint();
            }
        }catch(Exception e){
            JOptionPane.showMessageDialog(this, "Error: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
}//GEN-LAST:event_jMenuItemOverlayEditActionPerformed

    /**
     * Each help item passes a fixed page name to FrameRensaza.openHelp.
     */
    private void jMenuItemHelpMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpMenuActionPerformed
        FrameRensaza.openHelp("samples_menu.html");
    }//GEN-LAST:event_jMenuItemHelpMenuActionPerformed

    private void jMenuItemHelpSamplesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpSamplesActionPerformed
        FrameRensaza.openHelp("samples_samplestab.html");
    }//GEN-LAST:event_jMenuItemHelpSamplesActionPerformed

    private void jMenuItemHelpAnalysesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpAnalysesActionPerformed
        FrameRensaza.openHelp("samples_analysestab.html");
    }//GEN-LAST:event_jMenuItemHelpAnalysesActionPerformed

    private void jMenuItemHelpOccurrencesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpOccurrencesActionPerformed
        FrameRensaza.openHelp("samples_occurrencestab.html");
    }//GEN-LAST:event_jMenuItemHelpOccurrencesActionPerformed

    private void jMenuItemHelpInterpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpInterpActionPerformed
        FrameRensaza.openHelp("samples_interpretationstab.html");
    }//GEN-LAST:event_jMenuItemHelpInterpActionPerformed

    private void jMenuItemHelpchartActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpchartActionPerformed
        FrameRensaza.openHelp("samples_chartstab.html");
    }//GEN-LAST:event_jMenuItemHelpchartActionPerformed

    private void jMenuItemHelpSchemesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpSchemesActionPerformed
        FrameRensaza.openHelp("samples_schemestab.html");
    }//GEN-LAST:event_jMenuItemHelpSchemesActionPerformed

    private void jMenuItemHelpPicklistActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpPicklistActionPerformed
        FrameRensaza.openHelp("samples_picklisttab.html");
    }//GEN-LAST:event_jMenuItemHelpPicklistActionPerformed

    /**
     * What happens depends on picklistTotaliser, not on the tick Swing has just toggled. With no
     * limit, the user is asked for a total, with 100 offered; entering 250 sets the limit, the
     * menu text, the overlay's limit and PICKTOTAL. Text that does not parse resets the item and
     * returns, and cancelling just unticks it. With a limit set, any click clears it to 0
     * everywhere and stores 0.
     */
    private void jCheckBoxMenuItemTotaliserActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemTotaliserActionPerformed
        if(picklistTotaliser == 0){
            String strg = JOptionPane.showInputDialog(this, "Enter analysis total", 100);
            if(strg != null){
                try{
                    int total = Integer.parseInt(strg);
                    picklistTotaliser = total;
                    jCheckBoxMenuItemTotaliser.setText("Count limit set to: " + total);
                    if(parent.getFrameOverlay() != null){
                        parent.getFrameOverlay().jPanelOverlay.setTotaliser(total);
                    }
                    Lastval.putInt(sbdb, "PICKTOTAL", total);
                    sbdb.commit();
                }catch(Exception ex){
                    jCheckBoxMenuItemTotaliser.setSelected(false);
                    jCheckBoxMenuItemTotaliser.setText("Set count limit");
                    return;
                }
            }else{
                jCheckBoxMenuItemTotaliser.setSelected(false);
            }
            // The selected well panel's count text is refreshed after a valid entry or a cancel.
            getWellPanel().setNTaxaText();
        }else{
            picklistTotaliser = 0;
            jCheckBoxMenuItemTotaliser.setSelected(false);
            jCheckBoxMenuItemTotaliser.setText("Set count limit");
            if(parent.getFrameOverlay() != null){
                parent.getFrameOverlay().jPanelOverlay.setTotaliser(0);
            }
            ((JPanelWell) jTabbedPaneWell.getSelectedComponent()).setNTaxaText();
            try{
                Lastval.putInt(sbdb, "PICKTOTAL", 0);
                sbdb.commit();
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
}//GEN-LAST:event_jCheckBoxMenuItemTotaliserActionPerformed

    /**
     * Yes clears the tabs first, No appends, and Cancel or closing the question does nothing. The
     * chosen project's wells are loaded with a new statement from the database connection, and
     * each is opened through addWellTab, which skips wells already open. Errors are reported in a
     * dialog with their message.
     */
    private void jMenuItemOpenProjectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemOpenProjectActionPerformed

        try{
            int opt = JOptionPane.showConfirmDialog(this, "Clear existing wells?", "Open project", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if(opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) return;

            DialogSelectProject dialog = new DialogSelectProject(this, true, sbdb, false);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if(dialog.selection != null){
                if(opt == JOptionPane.YES_OPTION){
                    jTabbedPaneWell.removeAll();
                }
                setCursor(Cursor.getPredefinedCursor(3));
                dialog.selection.loadWells(sbdb, sbdb.getDatabase().createStatement());
                for(int i = 0; i < dialog.selection.getSize(); i++){
                    Well well = dialog.selection.getWellAt(i);
                    addWellTab(well);
                }
                setCursor(Cursor.getDefaultCursor());
            }
        }catch(Exception e){
            JOptionPane.showMessageDialog(this, "Error opening well tab: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
}//GEN-LAST:event_jMenuItemOpenProjectActionPerformed

    private void jMenuItemAbnSchemesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemAbnSchemesActionPerformed
        try {
            DialogAbnSchemes dialog = new DialogAbnSchemes(this, true, sbdb);
            SB.centreDialog(dialog);
            dialog.setVisible(true);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, "Exception loading schemes: " + ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }//GEN-LAST:event_jMenuItemAbnSchemesActionPerformed

    /**
     * Stream behind soundClip, opened the first time a sound plays.
     */
    private AudioInputStream audioStream = null;

    private void jMenuItemCreateVoiceRecognitionFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemCreateVoiceRecognitionFileActionPerformed
        JOptionPane.showMessageDialog(
                this,
                "Not implemented.\nWe have work in progress that can be completed if it will be of use, contact Lumen Geosoft for details.",
                getTitle(),
                JOptionPane.INFORMATION_MESSAGE);
}//GEN-LAST:event_jMenuItemCreateVoiceRecognitionFileActionPerformed


    private class SbugsLineListener implements LineListener {

        public void update(LineEvent event) {
            if (event.getType() == LineEvent.Type.START) {
                while (soundClip.isRunning()) {
                }
                soundClip.loop(0);
            }
        }
    }
    /**
     * Clip for the occurrence confirmation sound, created on first use and reused after that.
     */
    private Clip soundClip;

    /**
     * The first call reads the Swat.wav resource into a Clip, and later calls rewind and replay
     * the same clip. loop(0) plays it once with no repeats. Any exception, such as no audio line
     * being available, is printed and no sound plays.
     */
    void playOccSound() {
            try {
                if (soundClip == null) {
                    audioStream = AudioSystem.getAudioInputStream(getClass().getResourceAsStream("/rensaza/wav/Swat.wav"));
                    soundClip = AudioSystem.getClip();
                    soundClip.open(audioStream);
                }
                soundClip.setFramePosition(1); // Rewind before replaying
                soundClip.loop(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    private void jMenuItemMultiplierActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemMultiplierActionPerformed
        JOptionPane.showMessageDialog(this, "Not implemented.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_jMenuItemMultiplierActionPerformed

    private void jMenuItemHelpHomeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpHomeActionPerformed
        FrameRensaza.openHelp("samples.html");
    }//GEN-LAST:event_jMenuItemHelpHomeActionPerformed

    /**
     * Prints one logging sheet per selected analysis of the selected well. Each sheet gets the
     * first comment of the selected version whose disc ID, top ID and analyst string match the
     * analysis's disc ID, sample ID and analyst. When the preview chooses to print, its page
     * format is used.
     */
    private void jMenuItemPrintAnalysesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPrintAnalysesActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        List<Smpdtl> smpdtls = panel.getSelectedSmpdtls();
        if (smpdtls == null || smpdtls.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select one or more analyses", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        if (!job.printDialog()) {
            return;
        }

        PageFormat pf = job.defaultPage();
        List<LoggingSheet> logSheets = new LinkedList<LoggingSheet>();
        try {
            for (Smpdtl smpdtl : smpdtls) {
                LoggingSheet logSheet = new LoggingSheet(panel.getWell(), smpdtl, sbdb.getUser(), panel.units);
                logSheets.add(logSheet);
                if (panel.getInterp() != null) {
                    for (Biocom comment : panel.getInterp().getComments()) {
                        if (comment.getDiscID() == smpdtl.getDiscID() && comment.getTopID() == smpdtl.getSample().getSampID() && comment.getAnalystString().equals(smpdtl.getAnalyst())) {
                            logSheet.setBSComment(comment.getText());
                            break;
                        }
                    }
                }
            }
            // Settings are decoded once every sheet exists, so all sheets get the same stored
            // LOGSHTPREF preferences before the preview.
            decodeLogSheetPrefs(logSheets);
            PrintJPanel printPanel = new PrintJPanel(logSheets, pf);
            DialogPrintPreview dialog = new DialogPrintPreview(this, true, logSheets, printPanel, job, pf, sbdb);

            dialog.setVisible(true);

            if (dialog.isPrint) {
                job.setPrintable(printPanel, dialog.pf);
            }
            try {
                job.print();
            } catch (Exception exp) {
                JOptionPane.showMessageDialog(this, "Problem printing");
                exp.printStackTrace();
            }
        } catch (SQLException sql) {
            sql.printStackTrace();
        } catch (SBException sbe) {
            sbe.printStackTrace();
        }
    }//GEN-LAST:event_jMenuItemPrintAnalysesActionPerformed

    /**
     * Needs a selected well tab; the dialog gets that panel's well and units.
     */
    private void jMenuItemViewFilteredOccsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemViewFilteredOccsActionPerformed
        DialogTaxonWellOccFiltered dialog = new DialogTaxonWellOccFiltered(this, true, getWellPanel().getWell(), getWellPanel().units);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }//GEN-LAST:event_jMenuItemViewFilteredOccsActionPerformed

    /**
     * Each of these analysis and sample items passes the selected tab's panel straight on, so each
     * needs a well tab to be selected.
     */
    private void jMenuItemSampleMoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSampleMoveActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        panel.moveAnalyses();
    }//GEN-LAST:event_jMenuItemSampleMoveActionPerformed

    private void jMenuItemSampleMergeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSampleMergeActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        panel.mergeSamples();
    }//GEN-LAST:event_jMenuItemSampleMergeActionPerformed

    private void jMenuItemAnlysesMergeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemAnlysesMergeActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        panel.mergeAnalyses();
}//GEN-LAST:event_jMenuItemAnlysesMergeActionPerformed

    private void jMenuItemSampleAgeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSampleAgeActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        panel.sampleAge();
    }//GEN-LAST:event_jMenuItemSampleAgeActionPerformed

    private void jMenuItemAnalysesWeightActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemAnalysesWeightActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        panel.sampleWeight();
    }//GEN-LAST:event_jMenuItemAnalysesWeightActionPerformed

    /**
     * detachChartTab returns false when the chart is already detached. On success the panel's new
     * frame joins chartsFrames, so exit and title updates reach it.
     */
    private void jMenuItemDetachChartActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemDetachChartActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        if (panel == null || !(panel instanceof JPanelWell)) {
            JOptionPane.showMessageDialog(this, "No well panel selected.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (!panel.detachChartTab()) {
            JOptionPane.showMessageDialog(this, "Chart tab already detached for this well", getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } else {
            chartsFrames.add(panel.chartsFrameDetached);
        }
    }//GEN-LAST:event_jMenuItemDetachChartActionPerformed

    private void jMenuItemTaxonReassignActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemTaxonReassignActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        if (panel == null || !(panel instanceof JPanelWell)) {
            JOptionPane.showMessageDialog(this, "No well panel selected.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        panel.reassignTaxon();
    }//GEN-LAST:event_jMenuItemTaxonReassignActionPerformed

    private void jMenuItemHelpOverlaysActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemHelpOverlaysActionPerformed
        FrameRensaza.openHelp("howtouseoverlays.html");
    }//GEN-LAST:event_jMenuItemHelpOverlaysActionPerformed

    /**
     * Sets the static Taxon flag, so taxon strings formatted afterwards include or drop the
     * author. The flag is stored as TAXONAUTH, and every picklist is repainted so existing entries
     * show the new format.
     */
    private void jCheckBoxMenuItemPickAuthorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemPickAuthorActionPerformed
        if (jCheckBoxMenuItemPickAuthor.isSelected()) {
            Taxon.includeAuthorInString = true;
        } else {
            Taxon.includeAuthorInString = false;
        }
        // Store the last taxon<->string format prefs
        try {
            Lastval.putInt(sbdb, "TAXONAUTH", Taxon.includeAuthorInString ? 1 : 0);
            sbdb.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (JPanelPicklist list : picklists) {
            list.repaintList();
        }
    }//GEN-LAST:event_jCheckBoxMenuItemPickAuthorActionPerformed

    /**
     * Same as the author item, for the category flag, stored as TAXONCAT.
     */
    private void jCheckBoxMenuItemPickCatActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemPickCatActionPerformed
        if (jCheckBoxMenuItemPickCat.isSelected()) {
            Taxon.includeCategoryInString = true;
        } else {
            Taxon.includeCategoryInString = false;
        }
        // Store the last taxon<->string format prefs
        try {
            Lastval.putInt(sbdb, "TAXONCAT", Taxon.includeCategoryInString ? 1 : 0);
            sbdb.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (JPanelPicklist list : picklists) {
            list.repaintList();
        }
    }//GEN-LAST:event_jCheckBoxMenuItemPickCatActionPerformed

    /**
     * Both mode items call setLogging with the new mode.
     */
    private void jRadioButtonMenuItemLoggingActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemLoggingActionPerformed
        setLogging(true);
    }//GEN-LAST:event_jRadioButtonMenuItemLoggingActionPerformed

    private void jRadioButtonMenuItemBrowsingActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemBrowsingActionPerformed
        setLogging(false);
    }//GEN-LAST:event_jRadioButtonMenuItemBrowsingActionPerformed

    /**
     * Multiple columns sets JList.VERTICAL_WRAP, which fills each column top to bottom before
     * starting the next. Only the picklist chosen by getSelectedPicklist changes, and the choice
     * is not stored here.
     */
    private void jRadioButtonMenuItemPickHorizActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemPickHorizActionPerformed
        JPanelPicklist picklist = getSelectedPicklist(null);
        if (picklist != null) {
            picklist.setListLayout(javax.swing.JList.VERTICAL_WRAP);
        }
    }//GEN-LAST:event_jRadioButtonMenuItemPickHorizActionPerformed

    /**
     * Single column sets JList.VERTICAL, a single column; as with the other item, only one
     * picklist changes.
     */
    private void jRadioButtonMenuItemPickVertActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemPickVertActionPerformed
        JPanelPicklist picklist = getSelectedPicklist(null);
        if (picklist != null) {
            picklist.setListLayout(javax.swing.JList.VERTICAL);
        }
    }//GEN-LAST:event_jRadioButtonMenuItemPickVertActionPerformed

    private void jRadioButtonMenuItemWellNamesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemWellNamesActionPerformed
        setWellTabTitles(true);
    }//GEN-LAST:event_jRadioButtonMenuItemWellNamesActionPerformed

    private void jRadioButtonMenuItemWellCodesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemWellCodesActionPerformed
        setWellTabTitles(false);
    }//GEN-LAST:event_jRadioButtonMenuItemWellCodesActionPerformed

    /**
     * Keeps only analyses that have at least one occurrence with an image set. An occurrence whose
     * check throws is printed and counted as having no image. Removals are collected first and
     * applied after the loop, because removing from a list while iterating over it throws
     * ConcurrentModificationException. If no analyses remain, a message is shown instead of the
     * print dialog.
     */
    private void jMenuItemPrintImgGalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPrintImgGalActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        List<Smpdtl> smpdtls = panel.getSelectedSmpdtls();
        if (smpdtls == null || smpdtls.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select one or more analyses", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        List<Smpdtl> toRemove = new LinkedList<Smpdtl>();
        for (Smpdtl dtl : smpdtls) {
            boolean imgfound = false;
            for (TaxonOcc occ : dtl.getOccurUnsorted()) {
                try {
                    if (occ.hasImageSet()) {
                        imgfound = true;
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (!imgfound) {
                toRemove.add(dtl);
            }
        }
        for (Smpdtl dtl : toRemove) {
            smpdtls.remove(dtl);
        }
        if (smpdtls.isEmpty()) {
            JOptionPane.showMessageDialog(this, "There are no images in the selected analyses.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        if (!job.printDialog()) {
            return;
        }

        PageFormat pf = job.defaultPage();
        // One gallery covers all remaining analyses, with the IMGGALPREF settings applied before
        // the preview.
        ImageGallery gallery = new ImageGallery(smpdtls, panel.getWell());
        decodeImgGalleryPrefs(gallery);

        List<SBPrint> prints = new LinkedList<SBPrint>();
        prints.add(gallery);

        PrintJPanel printPanel = new PrintJPanel(prints, pf);
        DialogPrintPreview dialog = new DialogPrintPreview(this, true, prints, printPanel, job, pf, sbdb);

        dialog.setVisible(true);

        if (dialog.isPrint) {
            job.setPrintable(printPanel, dialog.pf);
        }
        try {
            job.print();
        } catch (Exception exp) {
            JOptionPane.showMessageDialog(this, "Problem printing");
            exp.printStackTrace();
        }
    }//GEN-LAST:event_jMenuItemPrintImgGalActionPerformed

    /**
     * Finds the chart panel at the point where the popup was opened and opens that panel's
     * properties dialog. Scheme, composite standard and surface panels each have their own dialog;
     * any other kind of panel, or no panel, opens nothing. Runtime exceptions are shown in an
     * error dialog.
     */
    private void jMenuItemPanelPropertiesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPanelPropertiesActionPerformed
        try {
            Point2D  pTemp = schemeChartJPanel.getPoint(popupPoint);
            Point2D.Float mmPoint = new Point2D.Float((float) pTemp.getX(), (float) pTemp.getY());
            ChartPanel panel = schemeChartJPanel.chart.getSelectedPanel(mmPoint);
            Dialog dialog = null;
            if (panel instanceof PanelIGDScheme) {
                dialog = new DialogPanelIGDScheme(this, true, (PanelIGDScheme) panel);
            } else if (panel instanceof PanelCompositeStandard) {
                dialog = new DialogPanelEvents(this, true, (PanelCompositeStandard) panel, sbdb);
            } else if (panel instanceof PanelSurfaces) {
                dialog = new DialogPanelSurfaces(this, true, (PanelSurfaces) panel);
            }
            if (dialog != null) {
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
            }
        } catch (RuntimeException re) {
            SB.showStackError("", re);
        }

    }//GEN-LAST:event_jMenuItemPanelPropertiesActionPerformed

    /**
     * saveChart(true) exports as PDF or vector image, and false, in the next handler, exports as a
     * bitmap, as the menu texts state.
     */
    private void jMenuItemExportVectorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemExportVectorActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        panel.saveChart(true);
}//GEN-LAST:event_jMenuItemExportVectorActionPerformed

    private void jMenuItemExportRastorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemExportRastorActionPerformed
        JPanelWell panel = (JPanelWell) jTabbedPaneWell.getSelectedComponent();
        panel.saveChart(false);
}//GEN-LAST:event_jMenuItemExportRastorActionPerformed

    private void jMenuItemExportChartHelpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemExportChartHelpActionPerformed
        FrameRensaza.openHelp("charts_export.html");

}//GEN-LAST:event_jMenuItemExportChartHelpActionPerformed

    /**
     * Prints the scheme chart through the shared static printChart, with a watermark when parent
     * reports a demo licence.
     */
    private void jMenuItemPrintSchemeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPrintSchemeActionPerformed
        Chart chart = schemeChartJPanel.chart;
        if (chart == null) {
            JOptionPane.showMessageDialog(this, "Scheme chart not created", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        printChart(chart, this, sbdb, parent.isDemoLicense());
    }//GEN-LAST:event_jMenuItemPrintSchemeActionPerformed

    /**
     * Same as the author item, for the code flag, stored as TAXONALPHA.
     */
    private void jCheckBoxMenuItemPickCodeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemPickCodeActionPerformed
        if (jCheckBoxMenuItemPickCode.isSelected()) {
            Taxon.includeAlphaInString = true;
        } else {
            Taxon.includeAlphaInString = false;
        }
        // Store the last taxon<->string format prefs
        try {
            Lastval.putInt(sbdb, "TAXONALPHA", Taxon.includeAlphaInString ? 1 : 0);
            sbdb.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (JPanelPicklist list : picklists) {
            list.repaintList();
        }

    }//GEN-LAST:event_jCheckBoxMenuItemPickCodeActionPerformed
    /**
     * Non-modal logging sheet input dialog. It is created on first use and later only shown again,
     * so it keeps its state between uses; setNumeric updates it when it exists.
     */
    DialogTaxonCodeInput dialogTaxonCodeInput = null;
    private void jMenuItemNumericCodeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemNumericCodeActionPerformed
        if (dialogTaxonCodeInput == null) {
            dialogTaxonCodeInput = new DialogTaxonCodeInput(this, false, sbdb);
            dialogTaxonCodeInput.setLocationRelativeTo(jTabbedPaneSchemes);
            dialogTaxonCodeInput.setVisible(true);
        } else if (!dialogTaxonCodeInput.isVisible()) {
            dialogTaxonCodeInput.setVisible(true);
        }
}//GEN-LAST:event_jMenuItemNumericCodeActionPerformed

    /**
     * The count limit is checked before the prompt, so with ten lists open no prompt appears. The
     * prompt repeats until the user gives a non-empty title not used by any tab, the scheme tab
     * included, or cancels. A title longer than 25 characters is cut short before the check.
     */
    private void jMenuItemPicklistNewActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPicklistNewActionPerformed
        if (picklists.size() == PICKLIST_LIMIT) {
            JOptionPane.showMessageDialog(this, "You cannot open any more picklists.", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String picklistName = null;
        do {
            String input = JOptionPane.showInputDialog(this, "Enter picklist title: ", "New picklist", JOptionPane.INFORMATION_MESSAGE);
            if (input == null) {
                return;
            }
            if (!input.isEmpty()) {
                if (input.length() > 25) {
                    input = input.substring(0, 24);
                }
                boolean found = false;
                for (int i = 0; i < jTabbedPaneSchemes.getComponentCount(); i++) {
                    if (input.equals(jTabbedPaneSchemes.getTitleAt(i))) {
                        JOptionPane.showMessageDialog(this, "That title is in use.", "New picklist", JOptionPane.WARNING_MESSAGE);
                        found = true;
                    }
                }
                if (!found) {
                    picklistName = input;
                }
            }
        } while (picklistName == null);
        addPicklist(picklistName, 0);
    }//GEN-LAST:event_jMenuItemPicklistNewActionPerformed

    /**
     * The last picklist cannot be removed, so at least one list stays open through this handler.
     * The tab and the list entry are removed together to keep them in step.
     */
    private void jMenuItemPicklistRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPicklistRemoveActionPerformed
        JPanelPicklist picklist = getSelectedPicklist();
        if (picklist == null) {
            JOptionPane.showMessageDialog(this, "Select a picklist", "Remove picklist", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (picklists.size() == 1) {
            JOptionPane.showMessageDialog(this, "You cannot remove the last picklist", "Remove picklist", JOptionPane.WARNING_MESSAGE);
            return;
        }
        jTabbedPaneSchemes.remove(picklist);
        picklists.remove(picklist);
    }//GEN-LAST:event_jMenuItemPicklistRemoveActionPerformed

    /**
     * Uses the same title rules as a new picklist. The check also compares against the list's own
     * current title, so entering that title again is refused as in use. The tab's index is then
     * found by identity and retitled.
     */
    private void jMenuItemPicklistEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemPicklistEditActionPerformed
        JPanelPicklist picklist = getSelectedPicklist();
        if (picklist == null) {
            JOptionPane.showMessageDialog(this, "Select a picklist", "Edit picklist", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String picklistName = null;
        do {
            String input = JOptionPane.showInputDialog(this, "Enter new picklist title: ", "Edit title", JOptionPane.INFORMATION_MESSAGE);
            if (input == null) {
                return;
            }
            if (!input.isEmpty()) {
                if (input.length() > 25) {
                    input = input.substring(0, 24);
                }
                boolean found = false;
                for (int i = 0; i < jTabbedPaneSchemes.getComponentCount(); i++) {
                    if (input.equals(jTabbedPaneSchemes.getTitleAt(i))) {
                        JOptionPane.showMessageDialog(this, "That title is in use.", "Edit title", JOptionPane.WARNING_MESSAGE);
                        found = true;
                    }
                }
                if (!found) {
                    picklistName = input;
                }
            }
        } while (picklistName == null);
        int index = 0;
        for (int i = 0; i < jTabbedPaneSchemes.getComponentCount(); i++) {
            if (jTabbedPaneSchemes.getComponentAt(i) == picklist) {
                index = i;
                break;
            }
        }
        jTabbedPaneSchemes.setTitleAt(index, picklistName);
    }//GEN-LAST:event_jMenuItemPicklistEditActionPerformed

    /**
     * Restores default column widths for the selected table type in the selected well panel's
     * tables, then applies the columns again.
     */
    private void jMenuItemTableDefaultsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemTableDefaultsActionPerformed
        LinkedList<TablePair> tablePairs = getWellPanel().getTablePair(getWellPanel().getSelectedTable());
        for(TablePair pair : tablePairs){
            pair.model.setDefaultColumnWidths();
            pair.model.setupColumns(pair.table);
        }
    }//GEN-LAST:event_jMenuItemTableDefaultsActionPerformed

    private void jMenuItemOverlayWebActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemOverlayWebActionPerformed
        getWellPanel().openOverlayBrowser();
}//GEN-LAST:event_jMenuItemOverlayWebActionPerformed

    private void jMenuItemExportHTMLActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemExportHTMLActionPerformed
        getWellPanel().exportChartHTML();
    }//GEN-LAST:event_jMenuItemExportHTMLActionPerformed

    /**
     * Only stores the OCCSOUND choice; the live tick is read through playOccSounds.
     */
    private void jCheckBoxMenuItemOccSoundActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemOccSoundActionPerformed
        try {
            Lastval.putInt(sbdb, "OCCSOUND", jCheckBoxMenuItemOccSound.isSelected() ? 1 : 0);
            sbdb.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//GEN-LAST:event_jCheckBoxMenuItemOccSoundActionPerformed

    /**
     * Saves the attached wells into a chosen project. If the project already holds exactly the
     * open wells, nothing is written. Otherwise any extra project wells are listed: Yes removes
     * them, No keeps them, and Cancel stops. Example: a project with A and B, and open wells A and
     * C, gives extra well B; Yes removes B. addWells then receives every open well, A included,
     * followed by one commit.
     */
    private void jMenuItemSaveAsProjectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemSaveAsProjectActionPerformed

        try {
            DialogSelectProject dialog = new DialogSelectProject(this, true, sbdb, true);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            if (dialog.selection != null) {
                Project project = dialog.selection;
                project.loadWells(sbdb, null);
                LinkedList<Well> wells = new LinkedList<Well>();
                for (JPanelWell jPanelWell : getWellPanels()) {
                    wells.add(jPanelWell.well);
                }
                if (project.getSize() > 0) {
                    boolean exactMatch = false;
                    // Equal sizes, plus every open well being in the project, means the two sets
                    // match.
                    if (project.getSize() == wells.size()) {
                        exactMatch = true;
                        for (Well well : wells) {
                            if (!project.contains(well)) {
                                exactMatch = false;
                                break;
                            }
                        }
                    }
                    if (exactMatch) {
                        JOptionPane.showMessageDialog(this, "The project's wells list is the same as the open wells", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    LinkedList<Well> projectWells = new LinkedList<Well>();
                    Iterator<Well> wellIterator = project.getWellIterator();
                    while (wellIterator.hasNext()) {
                        Well well = wellIterator.next();
                        if (!wells.contains(well)) {
                            projectWells.add(well);
                        }
                    }
                    if (!projectWells.isEmpty()) {
                        String msg = "Project '" + project.getName() + "' also contains wells: ";
                        for (Well w : projectWells) {
                            msg += "\n" + w;
                        }
                        msg += "\n\nDo you want to remove these wells from the project?";
                        int opt = JOptionPane.showConfirmDialog(this, msg, getTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
                        if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
                            return;
                        } else if (opt == JOptionPane.YES_OPTION) {
                            try {
                                for (Well w : projectWells) {
                                    project.remove(sbdb, w);
                                }
                                sbdb.commit();

                            } catch (SQLException sql) {
                                FrameRensaza.showStackError("SQL Error", sql, sbdb);
                                return;
                            }
                        }
                    }
                }
                project.addWells(sbdb, wells);
                sbdb.commit();
            }
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, sbdb);
        } catch (SBException sbe) {
            SB.showStackError("Error", sbe);
        }
    }//GEN-LAST:event_jMenuItemSaveAsProjectActionPerformed

    /**
     * Both multi-click items store MULTICLICK at once, 1 for continuous and 0 for double-click,
     * while isMultiClick reads the live radio state.
     */
    private void jRadioButtonMenuItemContinuousClickActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemContinuousClickActionPerformed
        try {
            Lastval.putInt(sbdb, "MULTICLICK", 1);
            sbdb.commit();
        } catch (SQLException ex) {
            FrameRensaza.showStackError("SQL Error", ex, sbdb);
        }
    }//GEN-LAST:event_jRadioButtonMenuItemContinuousClickActionPerformed

    private void jRadioButtonMenuItemDoubleClickActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemDoubleClickActionPerformed
        try {
            Lastval.putInt(sbdb, "MULTICLICK", 0);
            sbdb.commit();
        } catch (SQLException ex) {
            FrameRensaza.showStackError("SQL Error", ex, sbdb);
        }
    }//GEN-LAST:event_jRadioButtonMenuItemDoubleClickActionPerformed

    /**
     * Stores TOTEXRWCV, then refreshes the taxon count text and totals in every attached well
     * panel.
     */
    private void jCheckBoxMenuItemExcludeRwCvTotalsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemExcludeRwCvTotalsActionPerformed
        try {
            Lastval.putInt(sbdb, "TOTEXRWCV", jCheckBoxMenuItemExcludeRwCvTotals.isSelected() ? 1 : 0);
            sbdb.commit();
            for (JPanelWell wellPanel : getWellPanels()) {
                wellPanel.setNTaxaText();
                wellPanel.updateTotals();
            }
        } catch (SQLException ex) {
            FrameRensaza.showStackError("SQL Error", ex, sbdb);
        }
    }//GEN-LAST:event_jCheckBoxMenuItemExcludeRwCvTotalsActionPerformed

    boolean getTotExRwCv(){
        return jCheckBoxMenuItemExcludeRwCvTotals.isSelected();
    }

    /**
     * Creates a picklist tab, titled Picklist when no title is given, and copies the current
     * size-fraction and quantitative settings into its controls. A positive group ID loads that
     * group's taxa; if loading fails the error is shown and the list is still added, empty. The
     * new tab is selected and the list is appended to picklists.
     */
    private void addPicklist(String tabTitle, int groupID) {
        if (tabTitle == null) {
            tabTitle = "Picklist";
        }
        JPanelPicklist picklist = new JPanelPicklist(this, sbdb);
        picklist.setControls(isCMF(), isNumeric());
        if (groupID > 0) {
            try {
                TxGroup group = sbdb.getTxGroup(groupID);
                picklist.setTaxa(sbdb.getTxGroupTaxa(group));
                picklist.setGroup(group);
            } catch (Exception e) {
                SB.showStackError("Error setting group for picklist", e);
            }
        }
        jTabbedPaneSchemes.addTab(tabTitle,
                new javax.swing.ImageIcon(getClass().getResource("/rensaza/icon_new/FrameSamples_PicklistTab.png")), picklist);
        jTabbedPaneSchemes.setSelectedComponent(picklist);
        picklists.add(picklist);
    }

    /**
     * Does nothing when the choice matches the shared flag, so picking the item that is already
     * chosen writes nothing. Otherwise every attached tab is retitled from getTabTitle, and
     * TABTITLES is stored as 0 for names or 1 for codes. An SQL error while storing is ignored.
     * Detached frames are not retitled here.
     */
    private void setWellTabTitles(boolean toName) {
        if (toName == JPanelWell.tabIsName) {
            return;
        }
        JPanelWell.tabIsName = toName;
        for (int i = 0; i < jTabbedPaneWell.getComponentCount(); i++) {
            Component c = jTabbedPaneWell.getComponentAt(i);
            JPanelWell wellPanel = (JPanelWell) c;
            jTabbedPaneWell.setTitleAt(i, wellPanel.getTabTitle());
        }
        try {
            Lastval.putInt(sbdb, "TABTITLES", toName ? 0 : 1);
            sbdb.commit();
        } catch (SQLException sql) {
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupBiocommTaxaOptions;
    private javax.swing.ButtonGroup buttonGroupMode;
    private javax.swing.ButtonGroup buttonGroupMultiClick;
    private javax.swing.ButtonGroup buttonGroupPickMode;
    /**
     * Despite its name, this group holds the Quantitative and Semi-quantitative items;
     * buttonGroupPickMode holds the picklist column choices.
     */
    private javax.swing.ButtonGroup buttonGroupPicklist;
    private javax.swing.ButtonGroup buttonGroupWellTabTitles;
    private javax.swing.JButton jButtonSchemePanelProperites;
    private javax.swing.JButton jButtonSchemeZoomIn;
    private javax.swing.JButton jButtonSchemeZoomOut;
    private javax.swing.JButton jButtonSelectSchemePanel;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemExcludeRwCvTotals;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemGrainSize;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemOccSound;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemPickAuthor;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemPickCat;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemPickCode;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemTotaliser;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenu jMenu3;
    private javax.swing.JMenu jMenu5;
    private javax.swing.JMenu jMenu6;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenu jMenuHelp;
    private javax.swing.JMenuItem jMenuItemAbnSchemes;
    private javax.swing.JMenuItem jMenuItemAnalysesWeight;
    private javax.swing.JMenuItem jMenuItemAnlysesMerge;
    private javax.swing.JMenuItem jMenuItemClear;
    private javax.swing.JMenuItem jMenuItemClearSelection;
    private javax.swing.JMenuItem jMenuItemCreateVoiceRecognitionFile;
    private javax.swing.JMenuItem jMenuItemDetachChart;
    private javax.swing.JMenuItem jMenuItemDetachWell;
    private javax.swing.JMenuItem jMenuItemExit;
    private javax.swing.JMenuItem jMenuItemExportChartHelp;
    private javax.swing.JMenuItem jMenuItemExportHTML;
    private javax.swing.JMenuItem jMenuItemExportRastor;
    private javax.swing.JMenuItem jMenuItemExportVector;
    private javax.swing.JMenuItem jMenuItemHelpAnalyses;
    private javax.swing.JMenuItem jMenuItemHelpHome;
    private javax.swing.JMenuItem jMenuItemHelpInterp;
    private javax.swing.JMenuItem jMenuItemHelpMenu;
    private javax.swing.JMenuItem jMenuItemHelpOccurrences;
    private javax.swing.JMenuItem jMenuItemHelpOverlays;
    private javax.swing.JMenuItem jMenuItemHelpPicklist;
    private javax.swing.JMenuItem jMenuItemHelpSamples;
    private javax.swing.JMenuItem jMenuItemHelpSchemes;
    private javax.swing.JMenuItem jMenuItemHelpchart;
    private javax.swing.JMenuItem jMenuItemInsertGroup;
    private javax.swing.JMenuItem jMenuItemInsertTaxa;
    private javax.swing.JMenuItem jMenuItemInsertWellOutcrop;
    private javax.swing.JMenuItem jMenuItemMultiplier;
    private javax.swing.JMenuItem jMenuItemNewOverlay;
    private javax.swing.JMenuItem jMenuItemNumericCode;
    private javax.swing.JMenuItem jMenuItemOpenOverlay;
    private javax.swing.JMenuItem jMenuItemOpenProject;
    private javax.swing.JMenuItem jMenuItemOverlayEdit;
    private javax.swing.JMenuItem jMenuItemOverlayWeb;
    private javax.swing.JMenuItem jMenuItemPanelProperties;
    private javax.swing.JMenuItem jMenuItemParseSample;
    private javax.swing.JMenuItem jMenuItemPicklistEdit;
    private javax.swing.JMenuItem jMenuItemPicklistNew;
    private javax.swing.JMenuItem jMenuItemPicklistRemove;
    private javax.swing.JMenuItem jMenuItemPrintAnalyses;
    private javax.swing.JMenuItem jMenuItemPrintChart;
    private javax.swing.JMenuItem jMenuItemPrintImgGal;
    private javax.swing.JMenuItem jMenuItemPrintScheme;
    private javax.swing.JMenuItem jMenuItemRemoveWell;
    private javax.swing.JMenuItem jMenuItemSampleAge;
    private javax.swing.JMenuItem jMenuItemSampleCopy;
    private javax.swing.JMenuItem jMenuItemSampleGenerate;
    private javax.swing.JMenuItem jMenuItemSampleMerge;
    private javax.swing.JMenuItem jMenuItemSampleMove;
    private javax.swing.JMenuItem jMenuItemSaveAsGroup;
    private javax.swing.JMenuItem jMenuItemSaveAsProject;
    private javax.swing.JMenuItem jMenuItemSelectWell;
    private javax.swing.JMenuItem jMenuItemTableDefaults;
    private javax.swing.JMenuItem jMenuItemTableOptions;
    private javax.swing.JMenuItem jMenuItemTaxonReassign;
    private javax.swing.JMenuItem jMenuItemViewFilteredOccs;
    private javax.swing.JMenu jMenuMultiClick;
    private javax.swing.JMenu jMenuOccurrences;
    private javax.swing.JMenu jMenuOverlay;
    private javax.swing.JMenu jMenuPicklist;
    private javax.swing.JMenu jMenuPicklistView;
    private javax.swing.JMenu jMenuPrint;
    private javax.swing.JMenu jMenuSample;
    private javax.swing.JMenu jMenuView;
    private javax.swing.JPanel jPanelScheme;
    private javax.swing.JPopupMenu jPopupMenuScheme;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBiocomAbrGenus;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBiocomFullName;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBrowsing;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemContinuousClick;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDoubleClick;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemLogging;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemPickHoriz;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemPickVert;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemQuant;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemSemiQuant;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemWellCodes;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemWellNames;
    private javax.swing.JScrollPane jScrollPaneSchemeChart;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator10;
    private javax.swing.JPopupMenu.Separator jSeparator11;
    private javax.swing.JPopupMenu.Separator jSeparator12;
    private javax.swing.JPopupMenu.Separator jSeparator13;
    private javax.swing.JPopupMenu.Separator jSeparator14;
    private javax.swing.JPopupMenu.Separator jSeparator15;
    private javax.swing.JPopupMenu.Separator jSeparator16;
    private javax.swing.JPopupMenu.Separator jSeparator17;
    private javax.swing.JPopupMenu.Separator jSeparator18;
    private javax.swing.JToolBar.Separator jSeparator19;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JToolBar.Separator jSeparator20;
    private javax.swing.JPopupMenu.Separator jSeparator21;
    private javax.swing.JPopupMenu.Separator jSeparator22;
    private javax.swing.JPopupMenu.Separator jSeparator23;
    private javax.swing.JPopupMenu.Separator jSeparator24;
    private javax.swing.JPopupMenu.Separator jSeparator25;
    private javax.swing.JPopupMenu.Separator jSeparator26;
    private javax.swing.JPopupMenu.Separator jSeparator27;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;
    private javax.swing.JPopupMenu.Separator jSeparator5;
    private javax.swing.JPopupMenu.Separator jSeparator6;
    private javax.swing.JPopupMenu.Separator jSeparator7;
    private javax.swing.JPopupMenu.Separator jSeparator8;
    private javax.swing.JPopupMenu.Separator jSeparator9;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTabbedPane jTabbedPaneSchemes;
    private javax.swing.JTabbedPane jTabbedPaneWell;
    private javax.swing.JToolBar jToolBar1;
    // End of variables declaration//GEN-END:variables
    private static PageFormat printFormat = null;

    /*
     * Bring up print dialogue and print a chart.
     */
    static void printChart(Chart chart, Frame parent, SBdb db, boolean demoLicense) {
        // The page format left by the last completed preview is kept in the static printFormat and
        // reused on the next call, from this frame or any other; before that, the job's default
        // page is used.
        PrinterJob job = PrinterJob.getPrinterJob();
        if (!job.printDialog()) {
            return;
        }
        ChartJPanel printPanel = new ChartJPanel(chart, (printFormat != null ? printFormat : job.defaultPage()), db.decodeChartPrintPrefs());
        // A demo licence turns on the print panel's watermark.
        if (demoLicense) {
            printPanel.watermark = true;
        }
        DialogPrintPreviewChart dialog = new DialogPrintPreviewChart(parent, true, printPanel, job, db);

        dialog.setVisible(true);

        // Cancelling the preview returns before printing and keeps the previously stored page
        // format.
        if (!dialog.isOK()) {
            return;
        }
        job.setPrintable(printPanel, printPanel.getPf());

        try {
            job.print();
        } catch (Exception exp) {
            SB.showStackError("Problem printing", exp);
        }
        // The format is stored even when printing threw, because the catch only reports the error.
        printFormat = printPanel.getPf();
    }

    /**
     * Applies click-to-count or click-to-edit to the occurrence table of every attached well
     * panel, then signals that the table data changed and sorts it again.
     */
    void setLogging(boolean logging){
        for(JPanelWell wellPanel : getWellPanels()){
            wellPanel.tableModelOcc.setLogging(logging, wellPanel.getOccTable());
            wellPanel.tableModelOcc.fireTableDataChanged();
            wellPanel.tableSorterOcc.sort(this);
        }
    }
    /**
     * LOGSHTPREF holds '|'-separated fields read by position: binomial, smallFont, comments,
     * images, wellCode, italics, sort, bsComments, semiQuant and specType. A field of 1 means true
     * and any other number false; sort is kept as a number. Missing trailing fields keep the
     * defaults set here, so '1|0|1' makes binomial and comments true, smallFont false, and leaves
     * the rest. An empty value returns before setProperties.
     */
    private void decodeLogSheetPrefs(List<LoggingSheet> logSheets) {
        System.out.println("Decoding Logging sheet properties...");
        try {
            String params = Lastval.getString(sbdb, "LOGSHTPREF");
            if (params.isEmpty()) {
                System.out.println("No LoggingSheet parameters to decode");
                return;
            }
            StringTokenizer tok = new StringTokenizer(params, "|");
            boolean wellCode = false;
            boolean images = false;
            boolean comments = true;
            boolean italics = true;
            boolean smallFont = true;
            boolean binomial = false;
            boolean bsComments = false;
            boolean semiQuant = false;
            boolean specType = true;
            int sort = 3;
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                binomial = token == 1;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                smallFont = token == 1;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                comments = token == 1;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                images = token == 1;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                wellCode = token == 1;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                italics = token == 1;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                sort = token;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                bsComments = token == 1;
            }
            // The semiQuant field may hold the text 'null', which keeps the default of false
            // instead of failing to parse.
            if (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                if (token != null && !token.equals("null")) {
                    int t = Integer.parseInt(token);
                    semiQuant = t == 1;
                }
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                specType = token == 1;
            }
            for (LoggingSheet logSheet : logSheets) {
                logSheet.setProperties(wellCode, comments, images, italics, smallFont,
                        binomial, sort, bsComments, semiQuant, specType);
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(parent, ex.getMessage(), parent.getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    /**
     * IMGGALPREF fields, in order: a size letter taken from the first character of the first
     * field, then wholeSet, occComments, suite and cat, each true when it is 1. Missing trailing
     * fields keep the defaults here, so 'X|1' gives size 'X', wholeSet true, occComments false,
     * suite true and cat false. An empty value leaves the gallery unchanged.
     */
    private void decodeImgGalleryPrefs(ImageGallery gallery) {
        System.out.println("Decoding Image Gallery properties...");
        try {
            String params = Lastval.getString(sbdb, "IMGGALPREF");
            if (params.isEmpty()) {
                System.out.println("No Image Gallery parameters to decode");
                return;
            }
            StringTokenizer tok = new StringTokenizer(params, "|");
            char size = 'M';
            boolean wholeSet = false;
            boolean occComments = false;
            boolean suite = true;
            boolean cat = false;
            if (tok.hasMoreTokens()) {
                size = tok.nextToken().charAt(0);
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                wholeSet = token == 1;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                occComments = token == 1;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                suite = token == 1;
            }
            if (tok.hasMoreTokens()) {
                int token = Integer.parseInt(tok.nextToken());
                cat = token == 1;
            }
            gallery.setProperties(size, wholeSet, occComments, suite, cat);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(parent, ex.getMessage(), parent.getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    private void encodeSession(){
        String pLists = "";
        for(int i = 0; i < jTabbedPaneSchemes.getComponentCount(); i++){
            Component c = jTabbedPaneSchemes.getComponent(i);
            if(c instanceof JPanelPicklist){
                JPanelPicklist picklist = (JPanelPicklist) c;
                // Each picklist becomes "title groupID,", with any "," or "|" in the title made
                // "_". An unsaved list records group 0, so restoring it gives an empty list rather
                // than the group's stored taxa.
                pLists += jTabbedPaneSchemes.getTitleAt(i).replaceAll("[,|]", "_") + " " +
                        ((!picklist.isUnsaved()) ? picklist.getGroupID() : 0) +  ",";
            }
        }
        String schemes = "";
        // Scheme panels are described by the block's own getPanelsString; restoreSession splits
        // that string on commas and passes each part back to addTokPanel.
        SchemeBlock block = schemeChartJPanel.chart.getSchemeBlock();
        if(block != null){
            schemes = block.getPanelsString();
        }
        // StringTokenizer drops empty fields, so an empty schemes or wells field would vanish on
        // restore and shift the fields after it one place left. The lone comma keeps the field
        // present while giving no tokens.
        if(schemes.isEmpty()) schemes = ",";
        // Well IDs of attached tabs only, each followed by a comma; detached wells are not saved.
        String wells = "";
        for(JPanelWell wellPanel : getWellPanels()){
            wells += wellPanel.getWell().getWellID() + ",";
        }
        if(wells.isEmpty()) wells = ",";
        String gui = "";
        // The gui field is '1' when the window is maximised in both directions, otherwise 'width
        // height'; a comma and the divider position as a fraction of the pane width follow.
        if(getExtendedState() == JFrame.MAXIMIZED_BOTH) {
            gui += 1;
        } else {
            Dimension size = getSize();
            gui += (size.width + " " + size.height);
        }
        // The divider fraction includes the divider itself: a location of 785 with a 15-pixel
        // divider in a 1000-pixel pane gives 800 / 1000 = 0.8, which is passed to SB.round with 3.
        gui += "," + SB.round(((double)jSplitPane1.getDividerLocation() + jSplitPane1.getDividerSize())/jSplitPane1.getWidth(),3);
        // Example: with one unsaved list, no schemes, well 12 open and a maximised window, the
        // result is 'Picklist 0,|,|12,|1,0.8'.
        String params = pLists + "|" + schemes + "|" + wells + "|" + gui;
        try{
            Lastval.putString(sbdb, "SMPSESSION", params);
            sbdb.commit();
        }catch(SQLException sql){
            SB.showStackError("SQL Error", sql);
        }
    }

    /**
     * Rebuilds a session from SMPSESSION in field order: picklists, scheme panels, well tabs, then
     * window size and divider. Each field is read only if present, so a shorter string restores
     * what it holds. Returns false for an empty value, or after showing an SB or SQL error;
     * otherwise it returns true, even when some fields were absent.
     */
    private boolean restoreSession(){
        try{
            String params = Lastval.getString(sbdb, "SMPSESSION");
            if(params.isEmpty()) return false;
            StringTokenizer tok = new StringTokenizer(params, "|");
            if(tok.hasMoreTokens()){
                String pLists = tok.nextToken();
                StringTokenizer pListsTok = new StringTokenizer(pLists, ",");
                while(pListsTok.hasMoreTokens()){
                    // Each picklist entry is split on whitespace. The last word is the group ID
                    // and the words before it are the title. A group ID that does not parse is
                    // printed, and 0 is used, giving an empty picklist.
                    StringTokenizer listTok = new StringTokenizer(pListsTok.nextToken());
                    String title = "Picklist";
                    int groupID = 0;
                    // Example: the entry 'My list 7' gives the title 'My list' and group 7, and a
                    // lone 'Picklist' gives that title and group 0.
                    if(listTok.hasMoreTokens()) title = listTok.nextToken();
                    while(listTok.countTokens() > 1) title += " " + listTok.nextToken();
                    if(listTok.hasMoreTokens()){
                        try{
                            groupID = Integer.parseInt(listTok.nextToken());
                        }catch(NumberFormatException nfe){
                            nfe.printStackTrace();
                        }
                    }
                    addPicklist(title, groupID);
                }
            }
            // An empty scheme field, saved as ',', yields no tokens, so no panel is added; the
            // margin and chart size are still reset.
            if(tok.hasMoreTokens()){
                String schemeString = tok.nextToken();
                StringTokenizer schemesTok = new StringTokenizer(schemeString, ",");
                SchemeBlock block = schemeChartJPanel.chart.getAddSchemeBlock();
                while(schemesTok.hasMoreTokens()){
                    block.addTokPanel(schemesTok.nextToken(), sbdb);
                }
                setSchemeChartMargin();
                schemeChartJPanel.chart.calcChartSize();
                setSchemeScrollPaneSize();
            }
            if(tok.hasMoreTokens()){
                String wells = tok.nextToken();
                StringTokenizer wellsTok = new StringTokenizer(wells, ",");
                while(wellsTok.hasMoreTokens()){
                    // getAddWell fetches each saved well ID, and insertTab puts its new panel in
                    // sorted position.
                    Well well = sbdb.getAddWell(Integer.parseInt(wellsTok.nextToken()));
                    insertTab(new JPanelWell(FrameSamples.this, sbdb, well));
                }
            }
            if(tok.hasMoreTokens()){
                // The size token is '1' for a maximised window, otherwise two numbers separated by
                // a space.
                StringTokenizer GUITok = new StringTokenizer(tok.nextToken(), ",");
                if(GUITok.hasMoreTokens()){
                    String size = GUITok.nextToken();
                    if(size.equals("1")){
                        setExtendedState(JFrame.MAXIMIZED_BOTH);
                    }else{
                        StringTokenizer sizeTok = new StringTokenizer(size);
                        int width = Integer.parseInt(sizeTok.nextToken());
                        int height = Integer.parseInt(sizeTok.nextToken());
                        setSize(width, height);
                    }
                }
                // setDividerLocation(double) computes pixels from the pane's current size, which
                // is not final until the window has been laid out, so the call is queued on the
                // event thread and runs after the current work finishes.
                if(GUITok.hasMoreTokens()){
                    final double dividerLocation = Double.parseDouble( GUITok.nextToken() );
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run(){
                            jSplitPane1.setDividerLocation(dividerLocation);
                            jSplitPane1.revalidate();
                        }
                    });

                }
            }
            return true;
        }catch(SBException sbe){
            JOptionPane.showMessageDialog(parent, "Error restoring session:\n" + sbe.getMessage(), parent.getTitle(), JOptionPane.ERROR_MESSAGE);
            sbe.printStackTrace();
        }catch(SQLException ex){
            JOptionPane.showMessageDialog(parent, "Error restoring session:\n" + ex.getMessage(), parent.getTitle(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        return false;
    }
    /**
     * Reports the live tick of the sound option; OCCSOUND only sets that tick at startup.
     */
    boolean playOccSounds(){
        return jCheckBoxMenuItemOccSound.isSelected();
    }

    /**
     * Ties the scheme block to a well's interpretation version and registers the chart panel as an
     * observer of that version. A null version or a missing block only triggers a repaint, and the
     * block keeps its previous version.
     */
    void setSchemeChartVersion(WellInterp wellInterp) {
        if (schemeChartJPanel != null && schemeChartJPanel.chart != null) {
            SchemeBlock block = schemeChartJPanel.chart.getSchemeBlock();
            if (block != null && wellInterp != null) {
                block.setWellInterp(wellInterp);
                wellInterp.addObserver(schemeChartJPanel);
            }
            schemeChartJPanel.repaint();
        }
    }
    /**
     * Applies a version header to every attached well tab except the one that sent it, so the
     * sender is not set twice; detached panels are not updated here.
     */
    void setTabVersion(JPanelWell sender, InterpHdr header) throws SQLException, SBException {
        for (Component c : jTabbedPaneWell.getComponents()) {
            if (c !=sender) {
                ((JPanelWell)c).setVersion(header);
            }
        }
    }

    /**
     * Finds the window that shows a charts panel: its detached chart frame, otherwise the detached
     * well frame holding its parent panel, otherwise this frame.
     */
    JFrame getParentFrame(JPanelCharts jPanelCharts){
        for(FrameWellChartsDetached frameChart : chartsFrames){
            if(frameChart.getPanel() == jPanelCharts) return frameChart;
        }
        for(FrameWellDetached frameWell : wellFrames){
            if(frameWell.getPanel() == jPanelCharts.parentPanel) return frameWell;
        }
        return this;
    }

    /**
     * Lithology palette, created on first request as a non-modal dialog and reused after that;
     * each request moves it next to the charts panel that asked and shows it. If creation fails,
     * the error is shown and the field stays null, so the next request tries again.
     */
    private DialogLithPalette lithPalette;
    void showLithPalette(JPanelCharts origin){
        if(lithPalette == null){
            try{
                lithPalette = new DialogLithPalette(this, false, sbdb);
                lithPalette.setLocationRelativeTo(origin);
                lithPalette.setVisible(true);
            }catch(SBException sbe){
                SB.showStackError("Error", sbe);
            }catch(SQLException sql){
                SB.showStackError("SQL Error", sql);
            }
        }else{
            lithPalette.setLocationRelativeTo(origin);
            lithPalette.setVisible(true);
        }
    }

    /**
     * Returns the palette only while it is visible, so a hidden palette counts as unavailable.
     */
    DialogLithPalette getLithPalette(){
        if(lithPalette != null && lithPalette.isVisible()) return lithPalette;
        return null;
    }
 
}
