/*
 * Builds one small well in a fresh test database once for all tests, then checks the chart code
 * end to end. Most tests make a WellBlock over 0 to 400 m at 1:2000, add one panel, paint the
 * chart into a BufferedImage at ZOOM and read pixels back at page positions taken from the block's
 * depth scale. Others drive the charts tab and the depth-age chart with dispatched mouse events
 * and pre-answered dialogs, then check the stored pick, LOC nodes, survey stations and preference
 * strings. All tests share the static well and interp, so a test that moves the pick or a LOC node
 * puts it back before it ends, leaving the pick on the 200 m sample for the next test.
 */
package rensaza;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.function.IntPredicate;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;

import model2.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import util.SB;
import util.SBException;

/**
 * The chart panels of a small well, painted into an image through the program's ChartJPanel:
 * what the data say is drawn where the depth scale puts it. Samples at 100, 150 ... 300 m; taxon
 * alpha at 150 and 250 m, beta at 100 and 300 m; a zone from 150 to 250 m; a pick at 200 m; a
 * survey whose true vertical depths lag the measured ones; a LOC from 10 Ma at 100 m to 20 Ma at
 * 300 m.
 */
public class ChartPanelsTest {

    /**
     * Each page millimetre becomes ZOOM * ChartJPanel.PX_PER_MM image pixels; px() and run()
     * convert by this factor.
     */
    static final float ZOOM = 4f;
    /**
     * RGB fill colour given to the Miocene unit, so the zone tests can find the fill by comparing
     * pixels against this exact value.
     */
    static final int UNIT = 0xF0C828;
    /**
     * Each row is a station given as measured depth, true vertical depth and vertical section, in
     * metres. makeWell adds every row to the well's TVD list, and the well-path test checks a
     * pixel at each.
     */
    static final double[][] SURVEY = {{0, 0, 0}, {100, 100, 0}, {200, 190, 40}, {300, 270, 100}, {400, 340, 170}};
    /**
     * GUI flag as found, put back by restore after all tests.
     */
    static boolean gui;
    static SBdb db;
    static Well well;
    static WellInterp interp;
    /**
     * Sample i lies at 100 + 50 i m.
     */
    static Sample[] s = new Sample[5];
    static Taxon alpha;

    @BeforeClass
    public static void makeWell() throws Exception {
        gui = SB.hasGUI;
        SB.hasGUI = false; // errors are printed, not shown in dialogs that wait for a user
        db = TestDatabase.createAndLogin();
        well = TestDatabase.addWell(db, "C-1", "Chart 1");
        well.getSamples();
        Genus genus = db.addGenus(new Genus.Builder().genusName("Globigerina").subGenus("")
                .category(db.addCategory("PF", Discipline.MICRO, "Planktonics", Color.BLUE)));
        alpha = db.addTaxon(new Taxon.Builder().species("alpha").subSpecies("").genus(genus));
        Taxon beta = db.addTaxon(new Taxon.Builder().species("beta").subSpecies("").genus(genus));
        AnalystHeader hdr = well.getAnalystHeader(TestDatabase.USER, 'M', 1, true);
        // Odd i (150 and 250 m) get alpha, i = 0 and 4 (100 and 300 m) get beta, and i = 2 (200 m)
        // gets no occurrence, which gives alpha its gap at 200 m.
        for (int i = 0; i < 5; i++) {
            s[i] = well.addSample(100.0 + 50 * i, null, "CU", "");
            Taxon taxon = i % 2 == 1 ? alpha : i % 4 == 0 ? beta : null;
            // Every sample gets an analysed detail, even the one with no taxon, so 200 m is an
            // analysed sample where alpha is absent.
            Smpdtl dtl = s[i].addDtl(well.getWellID(), hdr, Smpdtl.AnalysisType.ANALYSED, "", "", "", 0f, 0f, 0f, 0f, 0, 0, 0);
            if (taxon != null) {
                dtl.insertOccurrence(new TaxonOcc.Builder(db, taxon, false, false, 0).count(4), well.getWellID());
            }
        }
        IGDScheme chrono = new IGDScheme(db, 3, "Chrono", null, null);
        chrono.storeDetails();
        // Miocene spans 5.33 to 23.03 Ma and is filled with UNIT, the colour the zone tests look
        // for.
        IGDUnit mio = chrono.addUnit(new IGDUnit.Builder(db).name("Miocene").abr("MIO").hier(3).age(5.33, 23.03)
                .colour(new Color(UNIT)));
        IGDScheme seq = new IGDScheme(db, 10, "Sequences", null, null);
        seq.storeDetails();
        Surface sb = seq.addSurface(new Surface.Builder(db).name("SB1").type(Surface.SurfaceType.SB).age(12));
        // Schemes, unit and surface are committed before the schemes are registered with the
        // database and before the well's interpretations are loaded.
        db.commit();
        db.addIGDScheme(chrono);
        db.addIGDScheme(seq);
        well.loadInterps();
        interp = well.getInterp(0);
        // The zone's top is sample 1 (150 m) and its base is sample 3 (250 m); Miocene is its
        // upper unit and 0 is given for the lower.
        interp.addZone(new IGDIntervalZone.Builder(db, 3, s[1], s[3], 3, chrono.getSchID())
                .uppZone(mio.getUnitID()).uppInf("").lowZone(0).lowInf(""), well);
        // The sequence pick sits on sample 2 at 200 m and is the pick the drag tests move.
        interp.addSQPick(well, s[2], sb, "", false, "3");
        // Between 100 and 200 m measured depth the TVD grows by only 90 m, so on a TVD scale the
        // deeper samples are drawn above their measured depth.
        for (double[] st : SURVEY) {
            well.getTVDlist(false).add(new TVDepth(st[0], st[1], null, null, st[2], null, null), well.getWellID());
        }
        // LOC through 10 Ma at 100 m and 20 Ma at 300 m, on a new composite standard.
        interp.addLOC(well, db.addCompositeStandard("Std", 0, 50, 0, 50, true, new ArrayList<>(), null), 10, 100, 20, 300);
        db.commit();
    }

    @AfterClass
    public static void restore() {
        SB.hasGUI = gui;
    }

    /** A block of the well from 0 to 400 m at 1:2000 (200 mm), showing the version */
    static WellBlock block(BlockProperties.ScaleType type) {
        WellBlock block = new WellBlock(well, db);
        block.interp = interp;
        // Base 400 m at 1:2000 gives 400 000 mm / 2000 = 200 mm of page height.
        block.setBaseDepth(400);
        block.setScale(2000);
        block.prop.scaleType = type;
        return block;
    }

    static Chart chart(WellBlock block, SBPanel panel) {
        // block() adds no panels, so the chart starts with only the panel given here plus any the
        // test adds afterwards.
        Chart chart = new Chart();
        block.addPanel(panel);
        chart.blocks.add(block);
        return chart;
    }

    /** Paints the chart through a ChartJPanel at ZOOM */
    static BufferedImage paint(ChartJPanel panel) throws Exception {
        // Zoom is set first because the preferred size, and so the image size, depends on it.
        panel.setSize(ZOOM);
        Dimension d = panel.getPreferredSize();
        BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // White background, so any pixel that is not 0xFFFFFF was painted by the chart; dark() and
        // run() rely on this.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, d.width, d.height);
        panel.paintComponent(g);
        return img;
    }

    static BufferedImage paint(Chart chart) throws Exception {
        // setData is called before the chart is wrapped and painted.
        chart.setData();
        return paint(new ChartJPanel(chart));
    }

    /** Page position of a panel's data area */
    static Point2D.Float origin(Chart chart, SBPanel panel) {
        return chart.getPanelOrigin(panel, true, Chart.Mode.NORMAL, 0f);
    }

    static int px(double mm) {
        // Truncates rather than rounds, so a page position maps to the pixel it falls inside.
        return (int) (mm * ZOOM * ChartJPanel.PX_PER_MM);
    }

    static boolean dark(BufferedImage img, double x, double y) {
        // The alpha bits are masked off, so only the colour is compared with white.
        return (img.getRGB(px(x), px(y)) & 0xFFFFFF) != 0xFFFFFF;
    }

    /** Top and base (page mm) of the pixels through (x, y), down the column at x, that pass the test */
    static double[] run(BufferedImage img, double x, double y, IntPredicate test) {
        // c is the pixel column; top and base start at the pixel under y and move outward one
        // pixel at a time while the neighbour passes the test.
        int c = px(x), top = px(y), base = top;
        while (test.test(img.getRGB(c, top - 1) & 0xFFFFFF)) {
            top--;
        }
        while (test.test(img.getRGB(c, base + 1) & 0xFFFFFF)) {
            base++;
        }
        // Base is returned one pixel past the last passing one: with 4 px per mm, a run over
        // pixels 400 to 599 gives 100.0 to 150.0 mm.
        return new double[]{top / (ZOOM * ChartJPanel.PX_PER_MM), (base + 1) / (ZOOM * ChartJPanel.PX_PER_MM)};
    }

    @Test
    public void taxonPanelDrawsARangeFromFirstToLastOccurrence() throws Exception {
        WellBlock block = block(BlockProperties.ScaleType.DEPTH);
        SBPanel group = block.createPanel(SBdb.DTMICRO, null);
        Chart chart = chart(block, group);
        BufferedImage img = paint(chart);
        Point2D.Float o = origin(chart, group);
        // Page y of alpha's first and last occurrences, at 150 and 250 m.
        float y150 = o.y + block.scaleDepth(150), y250 = o.y + block.scaleDepth(250);
        // the left edge of alpha's track, found by what the chart says lies under the pointer
        float x = o.x;
        Object hit;
        // Steps right 0.01 mm at a time until hit-testing at 150 m returns alpha's taxon object;
        // the assert ends the loop once the panel's width is passed.
        while (!((hit = chart.getObject(new Point2D.Float(x, y150), Chart.Mode.NORMAL, ZOOM)) instanceof PanelTaxon.PanelTaxonObject
                && ((PanelTaxon.PanelTaxonObject) hit).getObject() == alpha)) {
            x += 0.01f;
            assertTrue("no track of alpha", x < o.x + group.getWidth(block.prop));
        }
        // The hit carries the sample at 150 m, s[1].
        assertEquals(s[1], ((PanelTaxon.PanelTaxonObject) hit).sample);
        // 1 mm into the track, the tooltip names alpha at 150.
        assertTrue(chart.getTooltip(new Point2D.Float(x + 1, y150), Chart.Mode.NORMAL, ZOOM).contains("alpha 150"));
        // the right side of the range bar, through 200 m where alpha is missing
        double[] range = run(img, x + 0.35, o.y + block.scaleDepth(200), rgb -> rgb != 0xFFFFFF);
        // The non-white run through 200 m reaches y150 and y250 within 1.5 mm, so the bar is drawn
        // across the gap where alpha is absent.
        assertEquals(y150, range[0], 1.5);
        assertEquals(y250, range[1], 1.5);
    }

    @Test
    public void zonesPanelFillsAZoneFromItsTopToItsBaseSample() throws Exception {
        WellBlock block = block(BlockProperties.ScaleType.DEPTH);
        SBPanel zones = block.createPanel(SBdb.DTCHRONO, null);
        Chart chart = chart(block, zones);
        BufferedImage img = paint(chart);
        Point2D.Float o = origin(chart, zones);
        // From 200 m, 14 mm into the panel, walks up and down through pixels of exactly UNIT to
        // find the top and base of the fill.
        double[] zone = run(img, o.x + 14, o.y + block.scaleDepth(200), rgb -> rgb == UNIT);
        // The fill begins at the top sample (150 m) and ends at the base sample (250 m), within
        // 0.3 mm.
        assertEquals(o.y + block.scaleDepth(150), zone[0], 0.3);
        assertEquals(o.y + block.scaleDepth(250), zone[1], 0.3);
    }

    @Test
    public void picksPanelDrawsAPickAtItsDepth() throws Exception {
        WellBlock block = block(BlockProperties.ScaleType.DEPTH);
        PanelSQPicks picks = (PanelSQPicks) block.createPanel(SBdb.DTSEQUENCE, null);
        Chart chart = chart(block, picks);
        BufferedImage img = paint(chart);
        Point2D.Float o = origin(chart, picks);
        // x is 1 mm inside the panel's last column (its width less the column width); y is the
        // page position of 200 m.
        float x = o.x + picks.getWidth(block.prop) - picks.getProperties().columnWidth + 1, y = o.y + block.scaleDepth(200);
        double[] line = run(img, x, y, rgb -> rgb != 0xFFFFFF);
        // Both ends of the run lie within 0.3 mm of y, so the pick is drawn as a thin horizontal
        // line at its depth.
        assertEquals(y, line[0], 0.3);
        assertEquals(y, line[1], 0.3);
        // Hit-testing at zoom 1 on that line returns the pick itself, which sits on s[2].
        SQPick pick = (SQPick) chart.getObject(new Point2D.Float(x, y), Chart.Mode.NORMAL, 1f);
        assertEquals(s[2], pick.getSample());
    }

    /** On a depth scale, and on a TVD scale where a measured depth lies at its TVD */
    @Test
    public void aPickDraggedOnTheChartsTabMovesToTheSampleAndUndoes() throws Exception {
        // One pass per scale; each pass must leave the pick back on s[2] for the next.
        for (BlockProperties.ScaleType type : new BlockProperties.ScaleType[]{BlockProperties.ScaleType.DEPTH, BlockProperties.ScaleType.TVD}) {
            // a click on the pick, with no move, says nothing and leaves it
            Dialogs.answer();
            dragPick(type, 400, 200, 200);
            Dialogs.done();
            assertEquals(s[2], interp.getSQPicks().get(0).getSample());
            // A drag from 200 to 250 m puts the pick on s[3], the sample at 250 m; the scale type
            // is the assertion message.
            JPanelCharts tab = dragPick(type, 400, 200, 250);
            assertEquals(type.toString(), s[3], interp.getSQPicks().get(0).getSample());
            // undoRedo(true) puts the pick back on s[2].
            tab.undoRedo(true);
            assertEquals(s[2], interp.getSQPicks().get(0).getSample());
        }
    }

    @Test
    public void aPickDroppedBelowTheDeepestSampleStays() throws Exception {
        // 370 m is below the deepest sample at 300 m, so the pick is expected to stay on s[2].
        dragPick(BlockProperties.ScaleType.DEPTH, 400, 200, 370);
        assertEquals(s[2], interp.getSQPicks().get(0).getSample());
    }

    /** The pick at 200 m lies below the TVD range's base of 195 m, and its TVD of 190 m inside */
    @Test
    public void aPickIsGrabbedWhereItIsDrawnOnTheTVDScale() throws Exception {
        // On the TVD scale the pick is pressed at 200 m measured depth, i.e. where it is drawn,
        // and released at 150 m, so it moves to s[1].
        JPanelCharts tab = dragPick(BlockProperties.ScaleType.TVD, 195, 200, 150);
        assertEquals(s[1], interp.getSQPicks().get(0).getSample());
        tab.undoRedo(true);
    }

    /** Drags the pick on the charts tab from one measured depth to another, the block running from 0 to base */
    static JPanelCharts dragPick(BlockProperties.ScaleType type, float base, float from, float to) throws Exception {
        // The block and its picks panel are stored as the well chart, and the tab built next reads
        // that layout, not this object.
        WellBlock block = block(type);
        block.setBaseDepth(base);
        chart(block, block.createPanel(SBdb.DTSEQUENCE, null)).store(db, JPanelCharts.WELL_CHART_ID);
        JPanelCharts tab = tab();
        tab.stateChanged();
        // The depth-age chart is also a ChartJPanel, so it is excluded when looking for the well
        // chart.
        ChartJPanel c = Gui.find(tab, ChartJPanel.class, p -> !(p instanceof ChartJPanelDepthAge));
        // The picks panel is the last panel of the shown block.
        PanelSQPicks picks = (PanelSQPicks) c.chart.getWellBlock().panels.getLast();
        Point2D.Float o = c.chart.getPanelOrigin(picks, true, Chart.Mode.NORMAL, 0f);
        // Same x as in picksPanelDrawsAPickAtItsDepth: 1 mm inside the last column.
        float x = o.x + picks.getWidth(block.prop) - picks.getProperties().columnWidth + 1;
        // A press at the from depth and a release at the to depth, with no drag events between
        // them.
        mouse(c, MouseEvent.MOUSE_PRESSED, x, o.y + block.scaleDepth(from));
        mouse(c, MouseEvent.MOUSE_RELEASED, x, o.y + block.scaleDepth(to));
        return tab;
    }

    static void mouse(ChartJPanel c, int id, double x, double y) {
        // Page mm to component pixels at the panel's own zoom, rounded to the nearest pixel.
        double px = c.zoom * ChartJPanel.PX_PER_MM;
        c.dispatchEvent(new MouseEvent(c, id, 0, 0, (int) Math.round(x * px), (int) Math.round(y * px), 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void wellPathPassesThroughTheSurveyStationsOnTheTVDScale() throws Exception {
        WellBlock block = block(BlockProperties.ScaleType.TVD);
        PanelWellVS vs = (PanelWellVS) block.createPanel(WellBlock.TYPE_WELLVS, null);
        Chart chart = chart(block, vs);
        BufferedImage img = paint(chart);
        Point2D.Float o = origin(chart, vs);
        for (double[] st : SURVEY) {
            // x is the vertical section turned from metres into page mm at the block scale (e.g.
            // 100 m at 1:2000 is 50 mm); y is the station's TVD on the scale.
            assertTrue("station " + st[0], dark(img, o.x + st[2] * 1000 / block.getScale(), o.y + block.scaleTVD(st[1])));
        }
        // a station predicted 30 m across and 40 m down from the last is added 50 m further along the well
        assertTrue(vs.setPredictPoint(new Point2D.Float(o.x + 100, block.scaleTVD(380))));
        vs.addPredictNode(null, chart.chartProperties, Chart.Mode.NORMAL);
        TVDepth added = well.getTVDlist(false).get(SURVEY.length);
        // The new station continues from the last one: MD 400 + 50 = 450, TVD 340 + 40 = 380, VS
        // 170 + 30 = 200. It stays in the survey for the tests that follow.
        assertEquals(450, added.getDDepth(), 0.05);
        assertEquals(380, added.getTVDepth(), 0.05);
        assertEquals(200, added.getVS(), 0.05);
    }

    /** The well's charts tab, as the well panel makes it, showing the version */
    static JPanelCharts tab() {
        // Both parents are passed as null; getInterp and getUnits are overridden to return interp
        // and metres.
        return new JPanelCharts(null, null, db, well) {
            @Override
            WellInterp getInterp() {
                return interp;
            }

            @Override
            char getUnits() {
                return 'M';
            }
        };
    }

    @Test(timeout = 60000)
    public void depthAgeChartDrawsTheLOCAndEditsItsNodes() throws Exception {
        // Stored depth-age layout for this well at scale 2000 in metres; after the properties
        // dialog's OK the same fields read 80.0 and 320.0.
        Lastval.putString(db, "DACHTPREF", well.getWellID() + "|-1|-1|2000.0|M|||||");
        // Only the chronostratigraphy type is stored as the chart's extra panel; it is expected at
        // index 2 of the block's panels.
        Lastval.putString(db, "DACHTPANS", "" + SBdb.DTCHRONO);
        JPanelCharts tab = tab();
        ChartJPanelDepthAge da = new ChartJPanelDepthAge(tab, db);
        da.initChart();
        assertTrue(da.getBlock().panels.get(2) instanceof PanelZones);
        BufferedImage img = paint(da);
        PanelWellDepthAge panel = da.getPanelWellDepthAge();
        WellBlock block = da.getBlock();
        Point2D.Float o = origin(da.chart, panel);
        // 15 Ma lies half way along the age axis, 200 m half way between the nodes
        assertTrue(dark(img, o.x + panel.getWidth(block.prop) / 2, o.y + block.scaleDepth(200)));
        // At 250 m the LOC is at 17.5 Ma, away from the middle of the age axis, so that pixel is
        // white.
        assertFalse(dark(img, o.x + panel.getWidth(block.prop) / 2, o.y + block.scaleDepth(250)));
        // the node at 300 m (at the right edge) dragged to 350 m
        float x = o.x + panel.getWidth(block.prop) - 0.2f;
        Point from = da.getPosition(new Point2D.Float(x, o.y + block.scaleDepth(300)));
        Point to = da.getPosition(new Point2D.Float(x, o.y + block.scaleDepth(350)));
        // The drag event carries the start position and the release carries the end; the node must
        // end within 0.5 mm of 350 m.
        da.dispatchEvent(new MouseEvent(da, MouseEvent.MOUSE_DRAGGED, 0, 0, from.x, from.y, 0, false));
        da.dispatchEvent(new MouseEvent(da, MouseEvent.MOUSE_RELEASED, 0, 0, to.x, to.y, 1, false));
        assertEquals(350, interp.getLOC().getNode(1).getDepth(), 0.5);
        // Undo through the chart's undo manager puts the node back at 300 m.
        da.undoManager.undo();
        assertEquals(300, interp.getLOC().getNode(1).getDepth(), 0.01);
        // hovering over the node at 100 m names it; a node added on the line at 200 m made an unconformity, then deleted
        Point top = da.getPosition(new Point2D.Float(o.x + 0.2f, o.y + block.scaleDepth(100)));
        da.dispatchEvent(new MouseEvent(da, MouseEvent.MOUSE_MOVED, 0, 0, top.x, top.y, 0, false));
        assertTrue(tab.getJLabelInfo().getText(), tab.getJLabelInfo().getText().startsWith("LOC node: 100.00 m, 10.000 Ma"));
        Point mid = da.getPosition(new Point2D.Float(o.x + panel.getWidth(block.prop) / 2, o.y + block.scaleDepth(200)));
        // Adding at the middle puts a node at 200 m, which becomes node 1 between the two ends.
        da.addDeleteLOCNode(true, mid);
        assertEquals(200, interp.getLOC().getNode(1).getDepth(), 0.5);
        // The new node's boundary value is set to 4 and read back through getBnd.
        da.UpdateLOCNodeBnd(4, mid);
        assertEquals(4, interp.getLOC().getNode(1).getBnd());
        // Deleting at the same point leaves the first two nodes.
        da.addDeleteLOCNode(false, mid);
        assertEquals(2, interp.getLOC().getSize());
        // chart properties: OK stores the depths shown as this well's layout
        DialogWellDepthAge dialog = new DialogWellDepthAge(null, true, db, da);
        Gui.click(dialog, "OK");
        assertTrue(dialog.isOK());
        // 80 and 320 are the default bounds 20 m beyond the samples at 100 and 300 m, as in
        // depthScaleRules.
        assertEquals(well.getWellID() + "|80.0|320.0|2000.0|M|||||", Lastval.getString(db, "DACHTPREF"));
    }

    @Test
    public void addPanelAddsToTheDepthAgeChartShown() throws Exception {
        // No stored panels, so the only extra panel is the one added through the dialog.
        Lastval.putString(db, "DACHTPANS", "");
        JPanelCharts tab = tab();
        // Tab index 1 is selected and stateChanged is called, so the depth-age chart is the one
        // shown.
        Gui.find(tab, JTabbedPane.class, t -> true).setSelectedIndex(1);
        tab.stateChanged();
        // The Add panel dialog is answered ahead of time: Chronostratigraphy is picked and OK
        // pressed.
        Dialogs.answer(d -> {
            Gui.find(d, JComboBox.class, b -> true).setSelectedItem("Chronostratigraphy");
            Gui.click(d, "OK");
        });
        Gui.click(tab, "Add panel...");
        Dialogs.done();
        ChartJPanelDepthAge da = Gui.find(tab, ChartJPanelDepthAge.class, c -> true);
        PanelZones zones = (PanelZones) da.getBlock().panels.getLast();
        BufferedImage img = paint(da);
        Point2D.Float o = origin(da.chart, zones);
        // At 170 m, inside the zone from 150 to 250 m and 14 mm into the panel, the pixel is
        // exactly the unit colour.
        assertEquals(UNIT, img.getRGB(px(o.x + 14), px(o.y + da.getBlock().scaleDepth(170))) & 0xFFFFFF);
        // The added panel's type is written back to the stored panel list.
        assertEquals("" + SBdb.DTCHRONO, Lastval.getString(db, "DACHTPANS"));
    }

    /** The range, scale and panels of a block, with each panel's properties string */
    static String describe(WellBlock block) {
        // Top, base, scale and scale type on the first line, then one line per panel with its type
        // and encoded properties, left empty when a panel has none.
        String s = block.getTopDepth() + "|" + block.getBaseDepth() + "|" + block.getScale() + "|" + block.prop.scaleType;
        for (SBPanel panel : block.panels) {
            s += "\n" + panel.getType() + " " + (panel.getProperties() == null ? "" : panel.getProperties().encode());
        }
        return s;
    }

    @Test
    public void chartsTabBuildsThePanelsStoredForTheWell() throws Exception {
        WellBlock block = block(BlockProperties.ScaleType.TVD);
        // Encoded properties of a default group panel, used to build a two-taxon string.
        String one = block.createPanel(SBdb.DTMICRO, null).getProperties().encode();
        // a group holds its taxon panels as length-prefixed pieces: here two, the second in blue
        Chart chart = chart(block, block.createPanel(SBdb.DTMICRO,
                one + one.substring(one.indexOf("|0|0|") + 5).replace("-16777216", "-16776961")));
        // Zones, picks and well-path panels follow the group, so index 1 below is the zones panel.
        for (int type : new int[]{SBdb.DTCHRONO, SBdb.DTSEQUENCE, WellBlock.TYPE_WELLVS}) {
            block.addPanel(block.createPanel(type, null));
        }
        ((PanelZones) block.panels.get(1)).getProperties().columnWidth = 20;
        // the long properties string of the group is stored in pieces
        assertTrue(chart.encode(JPanelCharts.WELL_CHART_ID).stream().anyMatch(pref -> pref.key.endsWith("P00F01")));
        // Stored as the well chart; the tab then rebuilds the block from the database.
        chart.store(db, JPanelCharts.WELL_CHART_ID);
        JPanelCharts tab = tab();
        tab.stateChanged();
        WellBlock shown = Gui.find(tab, ChartJPanel.class, c -> !(c instanceof ChartJPanelDepthAge)).chart.getWellBlock();
        // The shown block begins with a depth panel the stored block lacks; removing it lets the
        // two descriptions be compared whole.
        assertTrue(shown.panels.removeFirst() instanceof PanelDepth);
        // Range, scale, scale type and every panel's properties, including the blue second taxon
        // and the zones column width of 20, must survive storing and rebuilding.
        assertEquals(describe(block), describe(shown));
    }

    @Test
    public void depthScaleRules() throws Exception {
        WellBlock block = block(BlockProperties.ScaleType.DEPTH);
        // Top 100 m, base 400 m.
        block.setTopDepth(100);
        // 300 m at 1:2000 is 300 000 mm / 2000 = 150 mm.
        assertEquals(150, block.getHeight(), 1e-4);
        // 150 m is 50 m below the top: 50 000 mm / 2000 = 25 mm, and getDepth maps 25 mm back to
        // 150 m.
        assertEquals(25, block.scaleDepth(150), 1e-4);
        assertEquals(150, block.getDepth(25), 1e-4);
        // on a TVD scale a measured depth lies at its true vertical depth, interpolated between stations
        block.prop.scaleType = BlockProperties.ScaleType.TVD;
        // 300 m measured is a station at 270 m TVD, so both land on the same page position.
        assertEquals(block.scaleTVD(270), block.scaleDepth(300), 1e-4);
        // 250 m measured lies half way between the stations at 200 and 300 m, so its TVD lies half
        // way between 190 and 270, at 230 m.
        assertEquals(block.scaleTVD(230), block.scaleDepth(250), 1e-3);
        // pixels of the component at a zoom, and back
        ChartJPanel panel = new ChartJPanel(null);
        panel.zoom = 2;
        // Page mm (10, 20) at zoom 2 become component pixels (57, 113); getPoint maps back to
        // within 0.2 mm.
        assertEquals(new Point(57, 113), panel.getPosition(new Point2D.Float(10, 20)));
        assertEquals(20, panel.getPoint(new Point(57, 113)).getY(), 0.2);
        // a default range: 20 m beyond the samples, rounded out to 10 m (50 ft), not above the surface
        assertEquals(80, ChartJPanel.getDefaultDepthBound(true, 100, 305, 'M'), 1e-9);
        // 305 + 20 = 325 m, rounded out to 330.
        assertEquals(330, ChartJPanel.getDefaultDepthBound(false, 100, 305, 'M'), 1e-9);
        // 10 - 20 would be above the surface, so the bound stops at 0.
        assertEquals(0, ChartJPanel.getDefaultDepthBound(true, 10, 305, 'M'), 1e-9);
        // In feet, 80 m is about 262.5 ft, rounded out to 250 ft and returned as 76.2 m.
        assertEquals(76.2, ChartJPanel.getDefaultDepthBound(true, 100, 305, 'F'), 1e-5);
        // and the first usual scale at which it fits 300 mm
        assertEquals(1000, ChartJPanel.getDefaultScale(100, 300, 'M'), 1e-9);
        assertEquals(1200, ChartJPanel.getDefaultScale(100, 300, 'F'), 1e-9);
    }

    @Test
    public void propertyStringsReadBackAndBadOnesAreRefused() throws Exception {
        WellBlock block = block(BlockProperties.ScaleType.TVD);
        // Zone properties with two fields changed from the defaults, and well-path properties with
        // the first field set to 750.0, must read back as the same strings.
        String zones = block.createPanel(SBdb.DTCHRONO, null).getProperties().encode().replace("15.0|0|", "20.0|1|");
        String vs = block.createPanel(WellBlock.TYPE_WELLVS, null).getProperties().encode().replaceFirst("^[^|]*", "750.0");
        assertEquals(zones, block.createPanel(SBdb.DTCHRONO, zones).getProperties().encode());
        assertEquals(vs, block.createPanel(WellBlock.TYPE_WELLVS, vs).getProperties().encode());
        // A sequence string given directly reads back unchanged.
        assertEquals("0|15.0|1|12.5|0|20.0|1|", block.createPanel(SBdb.DTSEQUENCE, "0|15.0|1|12.5|0|20.0|1|").getProperties().encode());
        int[] types = {SBdb.DTCHRONO, SBdb.DTSEQUENCE, WellBlock.TYPE_WELLVS, SBdb.DTMICRO, SBdb.DTMICRO};
        // Each bad string goes with the panel type at the same index: non-numeric or empty fields,
        // and a default taxon group string with HIST replaced by BARS; every one must make
        // createPanel throw SBException.
        String[] bad = {"wide|", "1|wide|", "wide|", "1|1|1|1||0|",
            block.createPanel(SBdb.DTMICRO, null).getProperties().encode().replace("HIST", "BARS")};
        for (int i = 0; i < bad.length; i++) {
            try {
                block.createPanel(types[i], bad[i]);
                fail("accepted " + bad[i]);
            } catch (SBException sbe) {
                // refused
            }
        }
    }
}
