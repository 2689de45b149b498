/*
 * Draws the interval zones of one interpretation and one IGD type for a well block as side-by-side
 * columns of coloured boxes, and also writes them as HTML table cells. setData must run before
 * draw, getObject or the HTML methods, because it fills drawZones and colTitles. setData takes
 * each plotted column of the column map and turns its zones into DrawZone boxes with y positions,
 * colours, boundary types and labels, with colourless gap boxes between them. draw then paints
 * each column through drawColumn and drawColumnIntervals, and getObject hit-tests the same boxes.
 * Changes to the observed interpretation are passed on to this panel's own observers.
 */
package rensaza;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;

import model2.IGDColMap;
import model2.IGDInterval;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.SBdb;
import model2.Sample;
import model2.WellInterp;

import util.SB;
import util.SBException;

/**
 * Chart panel for one (interpID, igdType) pair of one WellBlock; it registers itself as an
 * observer of that well interpretation in init.
 */
public class PanelZones extends SBPanelHTML implements Observer {

	WellBlock block;
	int interpID;
	int igdType;
	SBdb db;
	private PanelZonesProperties p;
	/**
	 * Spacing between the cyan hatch lines that fillGap draws; it is static and mutable, so
	 * changing it affects every panel.
	 */
	public static float HATCH_SIZE = 1;
	public static final String BND_PREFIX = "Bnd: ";
	/**
	 * Stroke width used for zone outlines and for every boundary style in drawBoundary.
	 */
	static float bndStroke = 0.15f;
	/**
	 * Distance that small zones (see getSmall) are pushed outward above and below when drawn;
	 * getObject adds the same margin when hit-testing them.
	 */
	private static float smallZoneExpansion = 2.5f;
	/**
	 * One inner list per plotted column, in the same order as colTitles; it stays null until
	 * setData has run.
	 */
	private LinkedList<LinkedList<DrawZone>> drawZones;
	/**
	 * Titles of the plotted columns, parallel to drawZones and rebuilt by each setData.
	 */
	private String[] colTitles;

	/**
	 * Builds the panel with default properties for the interpretation's column map.
	 */
	public PanelZones(SBdb db, WellBlock block, int igdType, int interpID) throws SBException, SQLException {
		this.block = block;
		this.db = db;
		this.igdType = igdType;
		this.interpID = interpID;
		init(null);
	}

	/**
	 * Same as the other constructor, but props is handed to PanelZonesProperties to restore saved
	 * settings.
	 */
	public PanelZones(SBdb db, WellBlock block, int igdType, int interpID, String props)
			throws SBException, SQLException {
		this.block = block;
		this.db = db;
		this.igdType = igdType;
		this.interpID = interpID;
		init(props);
	}

	/**
	 * Registers this panel on the well's interpretation first, so that update sees later zone and
	 * column-map changes; the column map it builds the properties from comes through getAddInterp.
	 */
	private void init(String props) throws SBException, SQLException {
		block.well.getInterp(interpID).addObserver(this);
		IGDColMap colmap = block.well.getAddInterp(db.getInterp(this.interpID)).getColMap(
				block.well.getWellID(), igdType);
		if (props == null) {
			p = new PanelZonesProperties(db, colmap);
		} else {
			p = new PanelZonesProperties(db, colmap, props);
		}
	}

	@Override
	String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
		Object obj = getObject(x, y, cp, bp, zoom);
		if (obj != null) {
			return obj.toString();
		}
		return null;
	}


	/**
	 * If the interpretation lookup throws, only "Intervals" is returned and the error is printed.
	 */
	public String toString() {
		String string = "Intervals";
		try {
			string += " : " + IGDInterval.getIGDName(igdType) + " : " + block.well.getInterp(interpID);
		} catch (SBException se) {
			System.out.println(se.getMessage());
			se.printStackTrace();
		}
		return string;
	}

	/**
	 * Picks the well sample nearest the depth under y, with a tolerance of 2.5 screen units scaled
	 * by zoom; on error it shows a dialog and returns null.
	 */
	public Sample getSample(float x, float y, float zoom, ChartProperties cp) {
		float depth = block.getDepth(y);
		try {
			return block.well.getSampleNearest(depth, 2.5f / zoom, cp.correctDepths,
					cp.correctCuttings);
		} catch (Exception ex) {
			SB.showStackError("Error getting sample", ex);
		}
		return null;
	}

	/**
	 * depthBracket is the depth span covered by 2.5/zoom screen units below y. The zones are
	 * checked in list order, top sample before base sample, and the first one within the bracket
	 * wins.
	 */
	public Sample getBoundarySample(float x, float y, float zoom, ChartProperties cp) {
		float depth = block.getDepth(y);
		float depthBracket = block.getDepth(y + 2.5f / zoom) -
				depth;
		// search for boundaries within a reasonable area
		try {
			for (IGDIntervalZone zone : block.well.getInterp(interpID).getIGDList(igdType)) {
				if (Math.abs(block.well.getDepth(zone.getTopSample(), cp.correctDepths,
						cp.correctCuttings) - depth) < depthBracket) {
					return zone.getTopSample();
				} else if (Math.abs(block.well.getDepth(zone.getBaseSample(),
						cp.correctDepths, cp.correctCuttings) - depth) <
						depthBracket) {
					return zone.getBaseSample();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Returns every zone of this IGD type, with no column filter.
	 */
	List<IGDIntervalZone> getIGDList() throws SBException, SQLException {
		WellInterp wellInterp = block.well.getInterp(interpID);
		if (wellInterp == null) {
			throw new SBException("Well interp null in PanelZones");

		}
		return wellInterp.getIGDList(igdType);
	}

	/**
	 * Limits the zones to the hierarchy range minhier..maxhier that the column map gives for this
	 * column; callers pass 1-based column numbers.
	 */
	List<IGDIntervalZone> getIGDList(int column) throws SBException, SQLException {
		WellInterp wellInterp = block.well.getInterp(interpID);
		IGDColMap colmap = block.well.getInterp(interpID).getColMap(block.well.getWellID(),
				igdType);
		if (wellInterp == null) {
			throw new SBException("Well interp null in PanelZones");
		}
		if (colmap != null) {
			return wellInterp.getIGDList(igdType, 0, colmap.getMinhier(column),
					colmap.getMaxhier(column));
		} else {
			throw new SBException("Colmap is null in PanelZones");
		}
	}

	/**
	 * Finds the column under x by adding up columnWidth from 0, then returns the first zone in
	 * that column whose y span, widened by the bracket, holds y. When the pointer is near the
	 * zone's top or base depth, it returns a boundary string instead of the zone. For a sub-block
	 * (bp is not block.prop), the depth must also lie inside the zone's depths. For example, at
	 * zoom 2 BRACKET is 1.25, and a small zone gets 1.25 more.
	 */
	@Override
	Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
		if (drawZones == null || drawZones.isEmpty())
			return null;
		float depth = block.getDepth(y, bp);

		float depthBracket = block.getBracket(2.5f, zoom,
				depth);
		float smallZoneBracket = block.getDepth(y + smallZoneExpansion) - depth;
		float BRACKET = 2.5f / zoom;
		float SMALL_BRACKET = smallZoneExpansion /
				zoom;

		float xpos = 0, bracket;
		float toppos, basepos;
		for (LinkedList<DrawZone> list : drawZones) {
			xpos += p.columnWidth;
			if (x < xpos) {
				for (DrawZone zone : list) {
					if (zone.o == null) {
						continue;
					}
					bracket = BRACKET;
					// On a reversed scale (getNormal false), the screen top of the box is its base
					// position.
					toppos = bp.getNormal() ? zone.getYTop() : zone.getYBase();
					basepos = bp.getNormal() ? zone.getYBase() : zone.getYTop();
					boolean small = getSmall(zone.getYTop(), zone.getYBase());
					if (small) {
						bracket += SMALL_BRACKET;
					}
					if ((y > toppos - bracket) && (y < basepos + bracket) &&
							(bp == block.prop || !(depth > zone.baseDepth || depth <
									zone.topDepth))) {
						if (zone.o != null) {
							IGDIntervalZone z = (IGDIntervalZone) zone.o;
							// Near a boundary: report the boundary rather than the zone
							if (zone.topDepth - depthBracket -
									(small ? smallZoneBracket : 0) < depth &&
									zone.topDepth + depthBracket -
											(small ? smallZoneBracket : 0) > depth) {
								// top sample
								return BND_PREFIX + z.getTopSample().toString(bp.units) + " "
										+ z.getTopBnd();
							} else if (zone.baseDepth - depthBracket + (small ? smallZoneBracket : 0) <
									depth && zone.baseDepth + depthBracket +
											(small ? smallZoneBracket : 0) > depth) {
								// base sample
								return BND_PREFIX + z.getBaseSample().toString(bp.units) +
										" " + z.getBaseBnd();
							}

						}
						// Gap boxes have no object and were skipped above, so only real zones get
						// here.
						return zone.o;
					}
				}
				// x lies in this column but no zone was hit; later columns are not searched.
				return null;
			}
		}
		return null;
	}

	String getPanelTitle() throws SQLException {
		return IGDIntervalZone.getIGDName(igdType);
	}

	@Override
	float draw(SBGraphics g, float x, float y,
			ChartProperties cp,
			BlockProperties bp, Chart.Mode mode) {
		// The header and column titles are drawn only when this is the block's own properties or a
		// section that starts at the block top.
		boolean firstOrOnly = bp == block.prop ||
				Math.abs(bp.min - block.getTopDepth()) < .01;

		// Panels that are off-screen are skipped, but they still return the same width so that the
		// panels after them keep their x positions.
		if (!g.isVisible(x,
				firstOrOnly ? y : block.scaleDepth(bp.getNormal() ? bp.min : bp.max) + y + getPanelHeaderHeight(cp, mode),
				drawZones.size() * p.columnWidth,
				bp.height + (firstOrOnly ? getPanelHeaderHeight(cp, mode) : 0))) {
			return x + getWidth(bp);
		}

		float xpos = x;
		g.setFont(cp.font, Font.PLAIN, cp.fontPanel);
		g.setColor(Color.BLACK);
		try {
			Float lastxpos = null;
			// Each column is drawn first, then its vertical title; the separator goes at lastxpos,
			// the right edge of the previous column, so no line is drawn before the first column.
			for (int column = 0; column < drawZones.size(); column++) {
				float newxpos = drawColumn(g, xpos, y, cp, mode, bp, column,
						true);
				g.setFont(cp.font, Font.PLAIN, cp.fontHeader);
				if (mode != Chart.Mode.NO_HEADER &&
						(bp == block.prop || Math.abs(bp.min - block.getTopDepth()) < .01)) {
					g.drawStringVertical(colTitles[column],
							xpos + p.columnWidth / 2.0f,
							y + getPanelHeaderHeight(cp, mode) - cp.fontHeader,
							cp.panelSubHeaderHeight - cp.fontHeader, true, false);
					if (lastxpos != null) {
						g.drawLine(lastxpos, y + getPanelCaptionHeight(cp, mode), lastxpos,
								y + getPanelCaptionHeight(cp, mode) + bp.height +
										getPanelSubHeaderHeight(cp, mode));
					}
				} else {
					if (lastxpos != null) {
						// In a section without a header, the separator spans only that section's
						// height, starting at the smaller scaled value of bp.min and bp.max.
						float topy = Math.min(block.scaleDepth(bp.min),
								block.scaleDepth(bp.max)) +
								y + getPanelHeaderHeight(cp, mode);
						g.drawLine(lastxpos, topy, lastxpos, topy + bp.height);
					}

				}
				xpos = lastxpos = newxpos;
			}
		} catch (SQLException se) {
			System.out.println(se.getMessage());
			se.printStackTrace();
		} catch (SBException se) {
			System.out.println(se.getMessage());
			se.printStackTrace();
		}
		// The width comes from getWidth, which counts the columns again from the column map rather
		// than from xpos.
		return x + getWidth(bp);
	}

	@Override
	String getCaption() {
		try {
			return getPanelTitle();
		} catch (SQLException sql) {
			return "Zones";
		}
	}

	@Override
	String getSubCaption() {
		try {
			return db.getInterp(interpID).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Works on a copy, because drawColumnIntervals removes entries from the list it is given. For
	 * a section, zones outside (bp.min, bp.max) are dropped; the comparisons include equality, so
	 * a zone whose base equals bp.min (for example 100) is dropped too.
	 */
	float drawColumn(SBGraphics g, float xpos, float y,
			ChartProperties cp,
			Chart.Mode mode,
			BlockProperties bp, int column, boolean showSampleGaps)
			throws SBException, SQLException {
		Font font = new Font(cp.font, Font.PLAIN, (int) cp.fontPanel);
		LinkedList<DrawZone> list = new LinkedList<DrawZone>(
				drawZones.get(column));
		// Copy list to stop read/write conflict
		if (bp != this.block.prop) {
			LinkedList<DrawZone> toKill = new LinkedList<DrawZone>();
			for (DrawZone zone : list) {
				if (((float) zone.baseDepth <= bp.min) || ((float) zone.topDepth >= bp.max)) {
					toKill.add(zone);
				}
			}
			for (DrawZone zone : toKill) {
				list.remove(zone);
			}
		}

		drawColumnIntervals(g, xpos, y, font, list, p.columnWidth, cp, p.drawBndDepths, p.vertPref, mode);

		g.setColor(Color.BLACK);
		xpos += p.columnWidth;
		// Leaves a 0.2 stroke for the caller's separator lines.
		g.setStroke(0.2f);
		return xpos;
	}

	/**
	 * Paints in passes so that later passes draw over earlier ones: first the hatched gaps (no
	 * upper colour), then large zones with conformable boundaries, then large zones with boundary
	 * type 4 or 5, and then everything left, which includes all small zones, so their enlarged
	 * outlines sit on top. Each pass removes what it drew, so this method empties part of the
	 * caller's list.
	 */
	static void drawColumnIntervals(SBGraphics g, float xpos, float y, Font font,
			List<DrawZone> intervalList, float columnWidth, ChartProperties cp, boolean drawBndDepths, boolean vertPref, Chart.Mode mode) {
		if (intervalList.size() == 1) {

		}
		// First draw gaps
		LinkedList<DrawZone> toKill = new LinkedList<DrawZone>();
		for (DrawZone zone : intervalList) {
			if (zone.uppColour == null) {
				// Taking min and max keeps the height positive on reversed scales; otherwise
				// fillGap would refuse to draw.
				float topVal = Math.min(zone.getYTop(), zone.getYBase()) + getPanelHeaderHeight(cp, mode) + y;
				float baseVal = Math.max(zone.getYTop(), zone.getYBase()) + getPanelHeaderHeight(cp, mode) + y;
				fillGap(g, xpos, topVal, xpos + columnWidth, baseVal);
				toKill.add(zone);
			}
		}
		for (DrawZone zone : toKill)
			intervalList.remove(zone);

		// then draw intervals with conformable boundaries
		toKill.clear();
		for (DrawZone zone : intervalList) {
			if (!getSmall(zone.getYTop(), zone.getYBase()) &&
					!IGDIntervalZone.isUnconformableBnd(zone.topBnd) &&
					!IGDIntervalZone.isUnconformableBnd(zone.baseBnd)) {
				drawInterval(g, xpos, y, zone, font, columnWidth, cp, mode, drawBndDepths, vertPref);
				toKill.add(zone);
			}
		}
		for (DrawZone zone : toKill)
			intervalList.remove(zone);
		// next draw intervals with unconf boundaries
		toKill.clear();
		for (DrawZone zone : intervalList) {
			if (!getSmall(zone.getYTop(), zone.getYBase()) &&
					(zone.topBnd == 4 ||
							zone.topBnd == 5 ||
							zone.baseBnd == 4 ||
							zone.baseBnd == 5)) {
				drawInterval(g, xpos, y, zone, font, columnWidth, cp, mode, drawBndDepths, vertPref);
				toKill.add(zone);
			}
		}
		for (DrawZone zone : toKill)
			intervalList.remove(zone);

		// then draw oddball intervals
		toKill.clear();
		for (DrawZone zone : intervalList) {
			drawInterval(g, xpos, y, zone, font, columnWidth, cp, mode, drawBndDepths, vertPref);
		}

	}

	/**
	 * Builds one closed outline and fills it. A small zone is inset by indent (1.75) on each side
	 * and extended by smallZoneExpansion up and down, with slanted edges that meet the true top
	 * and base at the column edges. For example, a zone from y 10 to 11 is drawn from 7.5 to 13.5.
	 * Boundary types 4 and 5 get a wavy edge from appendUnconf instead of a straight one.
	 */
	private static void drawInterval(SBGraphics g, float xpos, float y, DrawZone zone, Font font,
			float columnWidth, ChartProperties cp, Chart.Mode mode, boolean drawBndDepths, boolean vertPref) {
		boolean small;
		float topY, baseY, leftX, rightX, padding, trueTop, trueBase;
		small = getSmall(zone.getYTop(), zone.getYBase());
		float indent = 1.75f;
		leftX = small ? xpos + indent : xpos;
		topY = (small ? zone.getYTop() - smallZoneExpansion : zone.getYTop()) + y + getPanelHeaderHeight(cp, mode);
		trueTop = zone.getYTop() + y + getPanelHeaderHeight(cp, mode);
		rightX = small ? xpos +
				columnWidth - indent : xpos + columnWidth;
		baseY = (small ? zone.getYBase() +
				smallZoneExpansion : zone.getYBase()) + y + getPanelHeaderHeight(cp, mode);
		trueBase = zone.getYBase() + y + getPanelHeaderHeight(cp, mode);

		GeneralPath path = SBGraphics.createGeneralPath(xpos, trueTop);
		if (small) {
			SBGraphics.appendLine(path, xpos, trueTop, leftX, topY);
		}

		if (zone.topBnd == 4 ||
				zone.topBnd == 5) {
			g.appendUnconf(path, leftX, rightX, topY,
					zone.topBnd == 5, true, true, false);
		} else {
			SBGraphics.appendLine(path, leftX, topY, rightX, topY);
		}

		if (small) {
			SBGraphics.appendLine(path, rightX, topY, xpos + columnWidth, trueTop);
		}
		SBGraphics.appendLine(path, xpos + columnWidth, trueTop, xpos + columnWidth, trueBase);

		if (small) {
			SBGraphics.appendLine(path, xpos + columnWidth, trueBase, rightX, baseY);
		}

		// The base edge is added from right to left so the path keeps going round in one
		// direction.
		if (zone.baseBnd == 4 ||
				zone.baseBnd == 5) {
			g.appendUnconf(path, rightX, leftX, baseY,
					zone.baseBnd == 5, true, true, false);
		} else {
			SBGraphics.appendLine(path, rightX, baseY, leftX, baseY);
		}

		if (small) {
			SBGraphics.appendLine(path, leftX, baseY, xpos, trueBase);
		}
		SBGraphics.appendLine(path, xpos, trueBase, xpos, trueTop);

		// The upper colour fills the whole outline; a different lower colour is then painted as a
		// quadrilateral from near the top-right corner down to the bottom-left, clipped to the
		// outline, so it covers the part below that diagonal.
		g.fillShape(path, zone.uppColour);
		if (zone.lowColour != null && (zone.lowColour != zone.uppColour)) {
			// lower colour drawn as a band clipped to the interval outline
			float jag = columnWidth * 0.05f;
			float[] yPoints = { topY - jag, topY - jag, baseY + jag, baseY + jag };
			float[] xPoints = { xpos + columnWidth - jag, xpos + columnWidth, xpos + columnWidth, xpos + jag };
			BasicStroke stroke = g.getStroke();
			// The stroke is saved and restored around the clipped fill, and the clip is cleared
			// afterwards.
			g.setStroke(0);
			g.setClip(path);
			g.setColor(zone.lowColour);
			g.fillPolygon(xPoints, yPoints, 4);
			g.setClip(null);
			g.setStroke(stroke);
			g.setColor(Color.BLACK);
		}

		g.setColor(Color.BLACK);

		// Only the side edges are drawn here (slanted ones for small zones); the top and base
		// edges come from drawBoundary so that they show their boundary style.
		g.setStroke(bndStroke);
		// Edges of smallified zones
		if (small) {
			g.drawLine(xpos, trueTop, leftX, topY);
			g.drawLine(rightX, topY, xpos + columnWidth, trueTop);
			g.drawLine(xpos + columnWidth, trueBase, rightX, baseY);
			g.drawLine(leftX, baseY, xpos, trueBase);
		} else {
			g.drawLine(xpos + columnWidth, trueTop, xpos + columnWidth, trueBase);
			g.drawLine(xpos, trueBase, xpos, trueTop);
		}
		drawBoundary(zone.topBnd, leftX, rightX, topY, g, bndStroke);
		drawBoundary(zone.baseBnd, leftX, rightX, baseY, g, bndStroke);

		padding = small ? 0 :
				.3f;
		g.setFont(font.getFontName(), font.getStyle(), font.getSize());
		// When drawStringBox reports that the names did not fit, the horizontal name is drawn
		// centred vertically in the box instead.
		if (!g.drawStringBox(zone.horzName, zone.vertName, leftX + padding, Math.min(topY, baseY),
				rightX - leftX - padding * 2, Math.abs(baseY - topY), vertPref, true,
				4)) {
			g.drawString(zone.horzName, leftX + padding, Math.min(topY, baseY) + Math.abs(topY - baseY) / 2 + g.stringHeightSB() / 2,
					rightX - leftX - padding * 2, 0);
		}
		// Depth labels are shown only on large zones, with a font of at most 2 that shrinks for
		// thin zones. The top label sits just inside the top edge and the base label is
		// right-aligned inside the base edge; the trueTop < trueBase test flips their offsets on
		// reversed scales.
		if (drawBndDepths && !small) {
			float fontSize = Math.min(2f,
					Math.abs(trueBase - trueTop) - (2 * padding));
			g.setFont(font.getFontName(), font.getStyle(), fontSize);
			if (zone.topDepthString != null) {
				g.drawString(zone.topDepthString,
						xpos + padding,
						trueTop + ((trueTop < trueBase) ? fontSize + padding : padding * -2.5f));
			}
			if (zone.baseDepthString != null) {
				g.drawString(zone.baseDepthString, xpos + columnWidth - g.stringWidth(zone.baseDepthString) - padding,
						trueBase + ((trueTop < trueBase) ? padding * -2.5f : fontSize + padding));
			}
		}
	}

	/**
	 * Draws one boundary line in the style given by type; the codes are those in the cases below.
	 * Type 5 also fills the shape returned by appendUnconf with the current colour, and any other
	 * code draws nothing. h (1.75) is the height of the fold markers.
	 */
	static void drawBoundary(int type, float leftX, float rightX, float ypos, SBGraphics g,
			float stroke) {
		GeneralPath p;
		float w, h = 1.75f;
		switch (type) {
		case 0:
			// no boundary
			break;
		case 1:
			// dashed
			g.setDashStroke(stroke, 2f);
			g.drawLine(leftX, ypos, rightX, ypos);
			break;
		case 2:
			// long dashes
			g.setDashStroke(stroke, 5.5f);
			g.drawLine(leftX, ypos, rightX, ypos);
			break;
		case 3:
			// solid
			g.setStroke(stroke);
			g.drawLine(leftX, ypos, rightX, ypos);
			break;
		case 4:

			g.setStroke(stroke);
			p = SBGraphics.createGeneralPath(leftX, ypos);
			g.appendUnconf(p, leftX, rightX, ypos, false, true, true, false);
			g.drawShape(p);

			break;
		case 5:
			g.setStroke(stroke);
			p = SBGraphics.createGeneralPath(leftX, ypos);
			Shape s = g.appendUnconf(p, leftX, rightX, ypos, true, true, true, false);
			g.drawShape(p);
			g.fillShape(s, g.getColor());
			break;
		case 6:
			// anticline
			g.setStroke(stroke);
			g.drawLine(leftX, ypos, rightX, ypos);

			w = 0.8f;
			g.setStroke(stroke * 1.5f);
			g.drawLine(leftX + (rightX - leftX) / 2f, ypos, leftX + (rightX - leftX) / 2f, ypos - h);
			g.fillEllipse(leftX + (rightX - leftX) / 2f - w / 2f, ypos - h, w, w, Color.BLACK);

			g.setStroke(stroke);

			break;
		case 7:
			// syncline
			g.setStroke(stroke);
			g.drawLine(leftX, ypos, rightX, ypos);

			w = 0.8f;
			g.setStroke(stroke * 1.5f);
			g.drawLine(leftX + (rightX - leftX) / 2f, ypos, leftX + (rightX - leftX) / 2f, ypos - h);
			g.fillEllipse(leftX + (rightX - leftX) / 2f - w / 2f, ypos - h, w, w, Color.BLACK);

			Font font = g.getFont();
			g.setFont(font.getName(), font.getStyle(), 2.2f);
			// The syncline adds a "?" to the left of its marker at size 2.2, then puts the
			// caller's font back.
			g.drawString("?", leftX + (rightX - leftX) / 2f - 2.2f, ypos - 0.25f);
			g.setFont(font);

			g.setStroke(stroke);

			break;
		case 8:
			// fault
			g.setStroke(stroke);
			g.drawLine(leftX, ypos, rightX, ypos);

			// The fault marker is a 3.5-wide bar, 0.7 high (h times 0.4), centred above the line.
			w = 3.5f;
			h = h * 0.4f;
			g.fillRect(leftX + (rightX - leftX) / 2f - w / 2f, ypos - h, w, h);
			break;
		default:
			break;
		}
	}

	/**
	 * Same drawing as types 4 and 5 in drawBoundary, except that the caller controls flatStart,
	 * flatEnd and forceUp; any other type draws nothing.
	 */
	static void drawUnconfBoundary(int type, float leftX, float rightX, float ypos, SBGraphics g,
			float stroke, boolean flatStart, boolean flatEnd, boolean forceUp) {
		GeneralPath p;
		switch (type) {
		case 4:

			g.setStroke(stroke);
			p = SBGraphics.createGeneralPath(leftX, ypos);
			g.appendUnconf(p, leftX, rightX, ypos, false, flatStart, flatEnd, forceUp);
			g.drawShape(p);
			break;
		case 5:
			g.setStroke(stroke);
			p = SBGraphics.createGeneralPath(leftX, ypos);
			Shape s = g.appendUnconf(p, leftX, rightX, ypos, true, flatStart, flatEnd, forceUp);
			g.drawShape(p);
			g.fillShape(s, g.getColor());
			break;
		}
	}

	/**
	 * A zone counts as small when its screen height is under 2 units, whichever way round the
	 * scale runs; for example, y 10 to 11.5 is small.
	 */
	static boolean getSmall(float yTop, float yBase) {
		if (Math.abs(yBase - yTop) < 2) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false, drawing nothing, for slivers under 0.01 wide or high. Lines are drawn at
	 * x+HATCH_SIZE, x+2*HATCH_SIZE and so on, as long as the starting value is still below xRight;
	 * with x 0, xRight 2.5 and HATCH_SIZE 1, lines go at 1, 2 and 3. The cyan colour and 0.05
	 * stroke stay set afterwards.
	 */
	public static boolean fillGap(SBGraphics g, float x, float y, float xRight, float yBot) {
		if (yBot - y < .01 || xRight - x < .01) {
			return false;
		}
		// pattern of vertical hatch lines
		g.setStroke(0.05f);
		g.setColor(Color.CYAN);

		while (x < xRight) {
			x += HATCH_SIZE;
			g.drawLine(x, y, x, yBot);
		}

		return true;
	}

	@Override
	float getWidth(BlockProperties bp) {
		float width = 0;
		try {
			IGDColMap colmap = block.well.getInterp(interpID).getColMap(
					block.well.getWellID(), igdType);
			for (int column = 1; column <= colmap.getSize(); column++) {
				if (!getIGDList(column).isEmpty() && p.plotCols[column - 1]) {
					width += p.columnWidth;
				}
			}
		} catch (Exception se) {
			System.out.println("Exception getting column map in PanelZones.getWidth: " +
					se.getMessage());
			se.printStackTrace();
		}
		if (width == 0) {
			width += p.columnWidth;
		}

		return width;
	}

	/** Return the rounded sample depth, with the sign flipped for wells of type 'O' */
	private String roundSampleDepth(double corrDepth, String type) throws SBException {
		// The three zero spellings are left unsigned so that a zero depth never shows as a
		// negative value.
		String depth = Sample.roundSampleDepth(corrDepth, type);
		if (block.well.getHeader().getType() == 'O') {
			depth = depth.trim();
			if (depth.charAt(0) == '-') {
				depth = depth.substring(1);
			} else if (!depth.equals("0.0") && !depth.equals("0") && !depth.equals("0.00")) {
				depth = "-" + depth;
			}
		}
		return depth;
	}

	@Override
	void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {

		IGDColMap colmap = block.well.getAddInterp(db.getInterp(this.interpID)).getColMap(
				block.well.getWellID(), igdType);
		drawZones = new LinkedList<LinkedList<DrawZone>>();
		LinkedList<String> titles = new LinkedList<String>();
		if (getIGDList().isEmpty()) {
			block.well.getInterp(interpID).loadZones(igdType, block.well);
		}
		for (int column = 1; column <= colmap.getSize(); column++) {
			if (!getIGDList(column).isEmpty() && p.plotCols[column - 1]) {
				ListIterator<IGDIntervalZone> it = getIGDList(column).listIterator();
				LinkedList<DrawZone> intervalList = new LinkedList<DrawZone>();
				float lastBot = 0;
				double lastBaseDepth = 0;
				while (it.hasNext()) {
					IGDIntervalZone zone = it.next();
					double topSampleDepth = block.well.getDepth(zone.getTopSample(), cp.correctDepths,
							cp.correctCuttings); // Top Depth
					double baseSampleDepth = block.well.getDepth(zone.getBaseSample(), cp.correctDepths,
							cp.correctCuttings); // Base Depth
					// the sample depths on the block's scale (TVD on a TVD scale)
					double top = block.getScaleDepth(topSampleDepth), base = block.getScaleDepth(baseSampleDepth);
					if (!(base < block.getTopDepth() || top > block.getBaseDepth())) {

						// Only the y positions are clamped to the block's depth range. The
						// DrawZone keeps the unclamped depths, which hit testing and
						// divideDrawZones compare against.
						double topDepth = Math.max(top, block.getTopDepth());
						double baseDepth = Math.min(base, block.getBaseDepth());

						float yTop = block.scaleValue(topDepth);
						float yBot = block.scaleValue(baseDepth);

						Color colour = Color.WHITE;

						IGDScheme scheme = db.getIGDScheme(zone.getSchID());

						// Upper colour
						if (zone.getUppZone() > 0 && p.useColours) {
							scheme.loadUnits();
							IGDUnit unit = scheme.findUnit(zone.getUppZone());
							if (unit != null) {
								colour = unit.getColour();
							}
						}

						// Get Lower Colour
						Color colour2 = null;
						if (zone.getLowZone() > 0 && p.useColours) {
							scheme.loadUnits();
							IGDUnit unit = scheme.findUnit(zone.getLowZone());
							if (unit != null) {
								colour2 = unit.getColour();
							}
						}

						double baseSampleDepthDisplayUnits = SB.convFromM(baseSampleDepth, block.prop.units);
						double topSampleDepthDisplayUnits = SB.convFromM(topSampleDepth, block.prop.units);
						String baseString = null;

						// The iterator peeks at the next zone: the base label is left off when
						// that zone starts on the same sample object, since its top label already
						// shows that depth.
						if (it.hasNext()) {
							IGDIntervalZone nextZone = it.next();
							// only label the base when the next zone doesn't start at it
							if (nextZone.getTopSample() != zone.getBaseSample()) {
								baseString = roundSampleDepth(baseSampleDepthDisplayUnits, zone.getBaseSample().
										getTypeString());
							}

							// Steps back so the outer loop reads the peeked zone again.
							it.previous(); // step back so the next zone is read again
						} else {
							baseString = roundSampleDepth(baseSampleDepthDisplayUnits, zone.getBaseSample().
									getTypeString());
						}

						DrawZone drawZone = new DrawZone(yTop, yBot, colour, colour2,
								zone.getTopBndInt(), zone.getBaseBndInt(), zone.toString(p.useAbrs),
								zone.toVertString(p.useAbrs),
								roundSampleDepth(topSampleDepthDisplayUnits, zone.getTopSample().getTypeString()),
								baseString, top, base);
						drawZone.o = zone;
						intervalList.add(drawZone);

						// The gap box is added after the zone in list order; drawColumnIntervals
						// paints gaps first and getObject skips them, so the order does not matter
						// there. With lastBot starting at 0, a first zone at y 5 gets a gap from 0
						// to 5.
						if (Math.abs(yTop - lastBot) > 0.1) {
							intervalList.add(new DrawZone(lastBot, yTop, null, null, -1, -1,
									null, null, null, null, lastBaseDepth, top));
						}
						lastBot = yBot;
						lastBaseDepth = base;

					}
				}
				float baseY = block.scaleValue(block.getBaseDepth());
				// lastBot still 0 means no zone was in range, so the trailing gap starts at the
				// block top.
				if (lastBot == 0) {
					lastBot = block.scaleValue(block.getTopDepth());
					lastBaseDepth = block.getTopDepth();
				}
				if (Math.abs(baseY - lastBot) > 0.1) {
					intervalList.add(new DrawZone(lastBot, baseY, null, null, -1, -1, null,
							null, null, null, lastBaseDepth, block.getBaseDepth()));
					// On a TVD scale, the space between the scaled base depth and the TVD of
					// prop.max becomes a white "Unknown TVD" box with solid boundaries (type 3)
					// and depths of -1.
					if (block.prop.scaleType == BlockProperties.ScaleType.TVD) {
						float tvdMax = block.scaleTVD(block.prop.max);
						if (Math.abs(baseY - tvdMax) > 0.1) {
							intervalList.add(new DrawZone(baseY,
									tvdMax,
									Color.WHITE, Color.WHITE, 3, 3,
									"Unknown TVD",
									null, null, null, -1, -1));
						}

					}
				}
				// A sections table with more than two rows splits the boxes into per-section
				// pieces.
				if (sections != null && sections.length > 2) {
					intervalList = divideDrawZones(intervalList, sections);
				}

				drawZones.add(intervalList);
				titles.add(colmap.getColTitle(column));
			}
		}
		colTitles = titles.toArray(new String[drawZones.size()]);
	}

	/**
	 * Each row of sections pairs a y position [0] with a depth [1], and neighbouring rows bound
	 * one section; sections that span no depth are skipped. Each zone is copied into every section
	 * it overlaps, clipped to that section, and zones outside every section are dropped. For
	 * example, a zone at depth 80–150 with rows (0,0), (40,100), (90,200) becomes a piece from its
	 * own yTop down to y 40 (depths 80–100), then a piece from y 40 to its own yBase (depths
	 * 100–150).
	 */
	static LinkedList<DrawZone> divideDrawZones(LinkedList<DrawZone> intervalList, double[][] sections) {

		LinkedList<DrawZone> modList = new LinkedList<DrawZone>();
		DrawZone dZone, newZone;
		int ypos = 0;
		int ddepth = 1;
		for (int j = 1; j < sections.length; j++) {
			if (Math.abs(sections[j - 1][1] - sections[j][1]) < .001) {
				continue;
			}
			for (int k = 0; k < intervalList.size(); k++) {
				dZone = intervalList.get(k);
				// skip zones that are entirely above or below the current
				// drawbox
				if (dZone.baseDepth < sections[j - 1][1] || dZone.topDepth > sections[j][1]) {
					continue;
				} else if (dZone.topDepth >= sections[j - 1][1] && dZone.baseDepth <= sections[j][1]) {
					// Interval is entirely within
					if (Math.abs(dZone.topDepth - sections[j - 1][1]) < 0.01)
						dZone.setYTop((float) sections[j - 1][0]);
					if (Math.abs(dZone.baseDepth - sections[j][1]) < 0.01)
						dZone.setYBase((float) sections[j][0]);
					modList.add(dZone);
				} else if (dZone.topDepth < sections[j - 1][1] && dZone.baseDepth > sections[j][1]) {
					// zone is longer than the section: clip both ends
					modList.add(new DrawZone(dZone, (float) sections[j - 1][0], (float) sections[j][0], sections[j - 1][1],
							sections[j][1]));
				} else if (dZone.baseDepth > sections[j][1]) {
					// Split zone and cut bottom off
					newZone = new DrawZone(dZone, dZone.getYTop(), (float) sections[j][0], dZone.topDepth, sections[j][1]);
					modList.add(newZone);
				} else {
					// zone top is above the section start and its base
					// within the section: cut top off
					modList.add(new DrawZone(dZone, (float) sections[j - 1][0], dZone.getYBase(),
							sections[j - 1][1], dZone.baseDepth));
				}
			}
		}
		return modList;
	}

	/**
	 * Uses the first and last samples in the well's list, with 20 m of margin on each side, or 0
	 * to TD when there are no samples; any exception is only logged.
	 */
	void setDefaultDepthRange() {
		try {
			if (block.well.getSamples().size() > 0) {
				block.setTopDepth((float) block.well.getSamples().get(0).getDepth('M') - 20);
				block.setBaseDepth((float) block.well.getSamples().get(block.well.getSamples().size() - 1).
						getDepth('M') + 20);
			} else {
				block.setTopDepth(0);
				block.setBaseDepth((float) block.well.getTD());
			}
		} catch (Exception se) {
			System.out.println("Warning: top or base sample has null depth");
		}
		block.getHeight();
	}

	/** Notifies observers when this panel's zones or column map change */
	@Override
	public void update(Observable o, Object arg) {
		// Reacts only to this interpretation. The argument must be a zone of this IGD type, an
		// Integer equal to this IGD type, or any IGDColMap. A column map is applied to the
		// properties before observers are told.
		if ((o instanceof WellInterp &&
				((WellInterp) o).getHeader().getInterpID() == interpID) &&
				((arg instanceof IGDIntervalZone &&
						((IGDIntervalZone) arg).getIGDType() == igdType) ||
						(arg instanceof Integer && ((Integer) arg).intValue() == igdType)
						|| arg instanceof IGDColMap)) {
			if (arg instanceof IGDColMap) {
				try {
					this.p.setColumns((IGDColMap) arg);
				} catch (SBException sbe) {
					SB.showStackError("Error", sbe);
				}
			}
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public PanelZonesProperties getProperties() {
		return p;
	}


	/**
	 * Replaces the properties; later calls to setData and getWidth use the new plotCols and
	 * columnWidth.
	 */
	void setProperties(PanelZonesProperties p) {
		this.p = p;
	}

	@Override
	int addSamples(LinkedList<Sample> samples, ChartProperties cp) {
		int nSamples = 0;
		try {
			IGDColMap colmap = block.well.getAddInterp(
					db.getInterp(interpID)).getColMap(
					block.well.getWellID(), igdType);
			{
				if (getIGDList().isEmpty()) {
					block.well.getInterp(interpID).loadZones(igdType, block.well);
				}
				for (int column = 1; column <= colmap.getSize(); column++) {
					if (!getIGDList(column).isEmpty() && p.plotCols[column - 1]) {
						ListIterator<IGDIntervalZone> it = getIGDList(column).listIterator();
						while (it.hasNext()) {
							IGDIntervalZone zone = it.next();
							double topSampleDepth = block.well.getDepth(zone.getTopSample(),
									cp.correctDepths, cp.correctCuttings);
							double baseSampleDepth = block.well.getDepth(zone.getBaseSample(),
									cp.correctDepths, cp.correctCuttings);
							if (!(baseSampleDepth < block.getTopDepth() ||
									topSampleDepth > block.getBaseDepth())) {
								try {
									nSamples++;
									Sample.insert(samples, zone.getTopSample(), block.prop.units);
								} catch (SBException sbe) {
									//sample already added
								}
								if (!zone.getTopSample().equals(zone.getBaseSample())) {
									try {
										nSamples++;
										Sample.insert(samples, zone.getBaseSample(), block.prop.units);
									} catch (SBException sbe) {
										//sample already added
									}
								}
							}
						}
					}
				}
			}
		} catch (SBException sbe) {
			SB.showStackError("Error", sbe);
		} catch (SQLException sql) {
			SB.showStackError("SQL Error", sql);
		}

		return nSamples;
	}

	@Override
	String getRowString(LinkedList<Sample> samples, int index, ChartProperties cp) {
		String rowString = "";
		Sample sample = samples.get(index);
		try {
			IGDColMap colmap = block.well.getAddInterp(
					db.getInterp(interpID)).getColMap(
					block.well.getWellID(), igdType);
			{
				if (getIGDList().isEmpty()) {
					block.well.getInterp(interpID).loadZones(igdType, block.well);
				}
				for (int column = 1; column <= colmap.getSize(); column++) {
					if (!getIGDList(column).isEmpty() && p.plotCols[column - 1]) {
						String colString = "";
						ListIterator<IGDIntervalZone> it = getIGDList(column).listIterator();
						boolean inZone = false;
						while (it.hasNext() && !inZone) {
							IGDIntervalZone zone = it.next();
							double topSampleDepth = block.well.getDepth(zone.getTopSample(),
									cp.correctDepths, cp.correctCuttings);
							double baseSampleDepth = block.well.getDepth(zone.getBaseSample(),
									cp.correctDepths, cp.correctCuttings);
							if (!(baseSampleDepth < block.getTopDepth() ||
									topSampleDepth > block.getBaseDepth())) {
								if (zone.getTopSample().equals(sample)) {
									if (colString.isEmpty()) {
										Color colour = Color.WHITE;
										
										IGDScheme scheme = db.getIGDScheme(zone.getSchID());
										
										// Upper colour
										if (zone.getUppZone() > 0 && p.useColours) {
											scheme.loadUnits();
											IGDUnit unit = scheme.findUnit(zone.getUppZone());
											if (unit != null) {
												colour = unit.getColour();
											}
										}
										if (colour != Color.WHITE) {
											colString += "<td bgcolor="
													+ getHexColour(colour);

										} else {
											colString += "<td";
										}
										if (zone.isSpotZone()) {
											colString += ">";
										} else {
											int rowSpan = 0;
											Sample nextSample = null;
											Iterator<Sample> sampleIt = samples.listIterator(index);
											// Counts samples from index up to and including the
											// zone's base sample; for top at index 3 and base at 6
											// this gives 4, and the span passed is 3, since the
											// base row starts the next zone.
											while (sampleIt.hasNext() && (nextSample == null || nextSample != zone.getBaseSample())) {
												nextSample = sampleIt.next();
												++rowSpan;
											}
											colString += " " + getHTMLRowspan(rowSpan - 1) + ">";
										}
										colString += (p.drawBndDepths ?
												zone.getTopSample().toString(block.prop.units, false, false) + (zone.isSpotZone() ? "" : " - " +
														zone.getBaseSample().toString(block.prop.units, false, false)) + "<br>"
												: "");
										colString += zone.toString(p.useAbrs) + "</td>";
									} else {
										// Cuts off the previous "</td>" so the extra zone's depths
										// and name go inside the same cell; break stops the scan
										// after this merge.
										colString = colString.substring(0, colString.lastIndexOf("<")) +
												"<br>";
										colString += (p.drawBndDepths ?
												zone.getTopSample().toString(block.prop.units, false, false) + (zone.isSpotZone() ? "" : " - " +
														zone.getBaseSample().toString(block.prop.units, false, false)) + "<br>"
												: "");
										colString += zone.toString(p.useAbrs) + "</td>";
										break;
									}
								} else if (samples.indexOf(zone.getTopSample()) < index && samples.indexOf(zone.getBaseSample()) > index) {
									inZone = true;
								}
							}
						}
						if (colString.isEmpty() && !inZone) {
							colString += "<td></td>";
						}
						rowString += colString;
					}
				}
			}
		} catch (SBException sbe) {
			SB.showStackError("Error", sbe);
		} catch (SQLException sql) {
			SB.showStackError("SQL Error", sql);
		}
		return rowString;
	}

	@Override
	int getColSpan() {
		// Number of plotted columns from the last setData.
		return colTitles.length;
	}

	@Override
	String getSubCaptionString() {
		// When there are several columns, the sub-caption header spans all of them.
		if (colTitles.length > 1) {
			return "<th colspan=\"" + colTitles.length + "\">" + getSubCaption() + "</th>";
		}
		return super.getSubCaptionString();
	}


	@Override
	String getSubHeaderString() {
		String hdrs = "";
		// One header cell per plotted column, in drawing order.
		for (int i = 0; i < colTitles.length; i++) {
			hdrs += "<td>" + colTitles[i] + "</td>";
		}
		return hdrs;
	}

	@Override
	public int getType() {
		try {
			// -1 when this IGD type has no matching display type.
			return IGDInterval.igdType2dType(igdType);
		} catch (SBException sbe) {
			return -1;
		}
	}

	@Override
	int getIdentifier() {
		return this.interpID;
	}

	public int getSchID() {
		return 0;
	}
}
