package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.sql.SQLException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import model2.AbnScheme;
import model2.Category;
import model2.CompositeStandard;
import model2.Discipline;
import model2.Genus;
import model2.IGDIntervalZone;
import model2.IGDScheme;
import model2.IGDUnit;
import model2.ImageSet;
import model2.SBdb;
import model2.Sample;
import model2.Smpdtl;
import model2.Taxon;
import model2.TaxonOcc;
import model2.TxGroup;
import model2.TxGroupSet;
import model2.WellEvent;
import model2.WellInterp;

import util.SB;
import util.SBException;

@SuppressWarnings("rawtypes,unchecked")
public class PanelTaxon extends PanelTaxonBase implements Observer {
	private PanelTaxonProperties p; //Properties of this panel

	private static final int PA_COUNT = 5; //Presence/absence numerical value.

	//Data filters
	TxGroupSet filter_set = null;
	TxGroup filter_group = null;
	Category filter_cat = null;
	Taxon filter_spec = null;
	boolean includeSubCats = true;

	//Chart data...
	private int nTracks; //=tracks.size()
	private int nCurves; //=tracks.curveNames.length
	/**
	 * Curve k holds the sum of curves 0 to k, so index nCurves-1 is the track total; drawing,
	 * labels and widths all rely on this.
	 */
	private float[][][] curveData; //Accumulated values to plot (nSamples, nTracks, nCurves)
	private String[][] curveLabels; //Flags for each curve value (nSamples, nTracks). Labels come from subabundances (eg ml, m, c), or assigned flags (reworked etc.)
	/**
	 * Under colourSuites the first index is the sample row; otherwise it is the track.
	 */
	Color[][] colours; //Colours to use for each curve. (nTracks, nCurves) or (nSamples, nCurves)
	private List<TaxonTrack> tracks = new LinkedList<TaxonTrack>(); //Tracks to display
	private LinkedList<SBPanel.ChartImage> images; //Images to display in 'image panel' after taxon panel. Not always set.
	private LinkedList<DrawZone> intervals; //IGD interval zones for shading background...
	private ChartObject[][] events; //Well events, limited to a particular track (nTracks) - only set if drawEvents option set

	@Override public PanelTaxonProperties getProperties() {
		return p;
	}
	@Override PanelTaxonPropertiesBase getPanelTaxonProperties() {
		return p;
	}
	@Override void setProperties(PanelProperties pp) {
		if(pp instanceof PanelTaxonProperties)
			p = (PanelTaxonProperties)pp;
		else throw new IllegalArgumentException("Wrong properties type for PanelTaxon: "+pp);
	}

	/** Default colour for curves: the filter's colour if inheriting it, otherwise the panel colour. */
	private Color getDefaultColour() {
		if(p.inheritFilterColour) {
			if(filter_cat!=null) return filter_cat.getColour();
			if(filter_group!=null) return filter_group.getColour();
		}
		return p.colour;
	}

	/** Reacts to changes in image sets, well interpretations and taxon groups by notifying observers of this panel. */
	@Override public void update(Observable o, Object arg) {
		try {
			if((Object)o instanceof TaxonOcc && arg instanceof ImageSet) {
				updateImage((TaxonOcc)(Object)o);
			}
			else if((Object)o instanceof WellInterp) {
				// Observation is dropped once the block uses another interpretation, so an old
				// WellInterp stops triggering redraws.
				if(o != getBlock().getInterp()) { //interpretation no longer used by this block
					o.deleteObserver(this);
					return;
				}
				if(arg==null) return;
				// Event notices matter only when events are drawn, IGDIntervalZone notices only
				// for the shaded scheme, and other Integer notices only when they equal that
				// scheme's IGD type.
				if(arg instanceof WellEvent || (arg.getClass()==Integer.class && ((Integer)arg).equals(20))) {
					if(!p.drawEvents) return; //event changes only matter if drawing events
				}
				else if(arg instanceof IGDIntervalZone) {
					IGDIntervalZone zone = (IGDIntervalZone)arg;
					if(zone.getSchID()!=p.interpSchID) return;
				}
				else {
					if(arg.getClass()!=Integer.class) return;
					if(p.interpSchID<=0 || getDb().getIGDScheme(p.interpSchID)==null) return;
					IGDScheme scheme = getDb().getIGDScheme(p.interpSchID);
					if(!((Integer)arg).equals(scheme.getIGDType())) return;
				}
			}
			else if(!((Object)o instanceof TxGroup) && !((Object)o instanceof TxGroupSet)) {
				System.out.println("PanelTaxon rejected update ("+getCaption()+"),  obs is: "+o+" and arg is:"+arg);
				return;
			}
			setChanged();
			notifyObservers();
		} catch(SQLException sql) {
			SB.showStackError("SQL Error", sql);
		} catch(SBException sbe) {
			SB.showStackError("Error", sbe);
		} catch(IOException sbe) {
			SB.showStackError("Error", sbe);
		}
	}

	final WellBlock getBlock() {
		return parent.getBlock();
	}

	final SBdb getDb() {
		return parent.getDb();
	}

	@Override TxGroup getFilterGroup() {
		return filter_group;
	}

	@Override Category getFilterCat() {
		return filter_cat;
	}

	@Override boolean getIncludeSubCats() {
		return includeSubCats;
	}

	@Override TxGroupSet getFilterSet() {
		return filter_set;
	}

	@Override Taxon getFilterSpec() {
		return filter_spec;
	}

	/**
	 * Initialises default Taxon Panel. Data stays null till later.
	 */
	PanelTaxon(PanelTaxonGroup parent, PanelTaxonProperties p) {
		super(parent);
		if(p==null) this.p = new PanelTaxonProperties(parent.getDb());
		else this.p = p;
	}

	PanelTaxon(PanelTaxonGroup parent, Discipline discID, LinkedList<Chart.ChartPref> panelProps) throws SBException, SQLException {
		super(parent);

		//Extract filter info and get embedded properties string, if present
		String props = null;
		// Only the first preference whose key ends in "P" is taken as the filter string. It is
		// removed so the list passed on to PanelTaxonProperties holds formatting entries only.
		for(ListIterator<Chart.ChartPref> it = panelProps.listIterator(); it.hasNext();) {
			Chart.ChartPref pref = it.next();
			if(pref.key.endsWith("P")) {
				props = pref.value;
				it.remove();
				break;
			}
		}

		//Properties and data filters are decoded as two separate stages
		if(props!=null) decode(getDb(), props);

		//Decode this panel's formatting properties
		p = new PanelTaxonProperties(getDb(), discID, panelProps, getBlock().well, parent);
	}

	/**
	 * Sets the taxon data filter/selection(s) for this PanelTaxon
	 * @param sbdb the sbdb
	 * @param props '|'-separated filter properties
	 * @throws SQLException if necessary records can't be found in database
	 */
	private void decode(SBdb sbdb, String props) throws SQLException {
		// This reads the format written by getDataProps: set|group|taxon|category|subcats with a
		// trailing '|'. String.split drops the trailing empty field but keeps an empty category.
		// Example: "0|12|0||1|" sets group 12 and includes sub-categories. IDs of 0 or less leave
		// their filter unset.
		String[] s = props.split("\\|");
		for(int i=0; i<s.length; i++) {
			switch(i) {
			case 0:
			case 1:
			case 2:
				//Set filter based on set ID, group ID and spec ID
				//Only one should be set at a time.
				int ID = s[i].isEmpty() ? 0 : Integer.parseInt(s[i]);
				if(ID>0) {
					if(i==0) filter_set = sbdb.getTxGroupSet(ID);
					else if(i==1) filter_group = sbdb.getTxGroup(ID);
					else if(i==2) filter_spec = sbdb.getTaxon(ID);
				}
				break;
			case 3:
				if(!s[i].isEmpty()) filter_cat = sbdb.getCategory(s[i]); //set category filter
				break;
			case 4:
				// Field 4 must be numeric; any value other than 1 turns sub-categories off.
				includeSubCats = Integer.parseInt(s[i])==1; //include subcats?
				break;
			default:
			}
		}
	}

	/** The tooltip for the contents of this taxon panel at (x, y). Underlying object may be
	 * - PanelTaxonObject
	 * - TaxonTrack
	 * - Sample
	 * - ChartImage
	 * Contents of string depend on the type of object.
	 */
	@Override String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
		Object o = getObject(x, y, cp, bp, zoom);
		if(o==null) return null;
		else if(o instanceof String) {
			return o.toString();
		}
		else if(o instanceof PanelTaxonObject) {
			PanelTaxonObject pto = (PanelTaxonObject) o;
			//Create string: track name, sample
			if(pto.track.object instanceof Taxon && pto.smpdtl!=null) {
				Taxon t = (Taxon) pto.track.object;
				String strg = pto.smpdtl.getOccurString(t); //get occurrences at the particular point
				if(!strg.isEmpty())
					strg = "<html><b>"+pto.track.name +" "+pto.sample.toString(bp.units)+ "  "+ pto.smpdtl.getHeader().toString() +
							" ("+strg+")</b>";
				if(p.drawEvents && events!=null) {
					//Add any associated event at that point
					ALoop:
						for(int nTrack=0; nTrack<tracks.size(); nTrack++) {
							if(tracks.get(nTrack)==pto.track && events[nTrack]!=null) {
								for(ChartObject co : events[nTrack]) {
									try {
										if(co.getSample()==pto.sample) {
											strg = strg+"<br>"+((WellEvent)co.o).toString(true, true, false); //content here same as on display
											break ALoop;
										}
									} catch (SBException sbe) {
										sbe.printStackTrace();
										break ALoop;
									}
								}
							}
						}
				}
				if(!strg.isEmpty()) strg = strg+"</html>";
				else return pto.track.name +"  "+ pto.sample.toString(bp.units); //if no occurrences, just return track name and depth
				return strg;
			} else {
				//no occurrence details available: just return track name and depth
				return pto.track.name +"  "+ pto.sample.toString(bp.units);
			}
		}
		else if(o instanceof TaxonTrack) {
			TaxonTrack t = (TaxonTrack)o;
			String s = "";
			if(t.hasHeaderData()) {
				s = " (";
				if(t.minAge!=null) s+=SB.floatString(t.minAge, 2).trim()+"Ma ";
				if(t.unit1!=null) s+= t.unit1;
				if(t.unit2!=null) s+= (t.unit1!=null ? " - " : "") + t.unit2;
				if(t.maxAge!=null) s+=(!s.isEmpty() ? " " : "") + SB.floatString(t.maxAge, 2).trim()+"Ma";
				s+=")";
			}
			//return track name and any age/unit data
			s=t.name+s;
			return s;
		}
		else if(o instanceof Sample) {
			Sample sample = (Sample) o;
			return sample.toString(bp.units);
		}
		else if(o instanceof SBPanel.ChartImage) {
			//Get taxon
			SBPanel.ChartImage ci = (SBPanel.ChartImage)o;
			TaxonOcc occ = (TaxonOcc) (ci.object);
			String retString = occ.getTaxon().toString(false, false, true);
			retString+=" ("+occ.toAbnString()+")"; //abn string
			return "Image: "+retString;
		}
		else {
			assert false;
			return null;
		}
	}

	/** Returns underlying data represented by this panel at a particular location: a PanelTaxonObject for a track and sample,
	 * a TaxonTrack if no sample there, or an image if outside the tracks.
	 * @param x Horizontal page position
	 * @param y Vertical page position
	 * @param cp ChartProperties
	 * @param bp BlockProperties
	 * @param zoom zoom factor for drawing (1=normal)
	 * @return underlying data at that location
	 */
	@Override Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
		float xPos = 0;
		Iterator it = tracks.iterator();
		TaxonTrack track = null; //track item is positioned on; null if none
		while(it.hasNext()) {
			final TaxonTrack t = (TaxonTrack)it.next();
			// Left edges are exclusive, so an x on a boundary belongs to the track on its left.
			// Example: widths 10 and 12 put x=10 in the first track and x=10.1 in the second.
			if(x>xPos && x<=xPos+t.width) {
				track = t;
				break;
			}
			else xPos+=t.width;
		}

		// Outside every track, images are hit by y alone. With images off, the search falls
		// through and ends with null.
		if(track==null && p.showImages && this.images!=null) {
			for(Iterator<SBPanel.ChartImage> imgIt = images.iterator(); imgIt.hasNext();) {
				final SBPanel.ChartImage image = imgIt.next();
				if(y>image.movedTop && y<image.movedTop+image.height) {
					return image;
				}
			}
			return null; //nothing at y value
		}
		else {
			Smpdtl dtl = parent.getSample(y, zoom, bp);
			if(dtl!=null && track!=null) {
				return new PanelTaxonObject(track, dtl.getSample(), dtl);
			}
			else if(track!=null) {
				return track;
			}
			else return null;
		}
	}

	/** Represents a taxon 'track', ie a column representing counts. Tracks make up the panel. */
	class TaxonTrack {
		final AttributedString attName; //Formatted name of track. May be null
		final String name; //Name of track
		final String[] curveNames; //Names of curves in track; may be null
		final Object object; //Associated object (Category, Genus, Taxon dep on group. Null for String-named tracks)
		Integer nSampleTop; //the number of the sample that the top of the range is represented in. Counts up from 0; -1 if above block.
		Integer nSampleBase; //the number of the sample that the base of the range is represented in; -1 if below block.
		/** Horizontal width. Set by copySampleData. */
		float width = p.minWidth;
		/** Min age of feature. Null if no data. */
		Double minAge = null;
		/** Max age of feature. Null if no data. */
		Double maxAge = null;
		/** Name of unit at min age */
		String unit1 = null;
		/** Name of unit at max age */
		String unit2 = null;
		/** Colour of unit at min age */
		Color col1 = null;
		/** Colour of unit at max age */
		Color col2 = null;

		/** Constructor with attributed name (subscripts)
		 * @param attName formatted name. May be null.
		 * @param name String name for track. Empty if null.
		 * @param curveNames Array of labels for individual curves. May be null.
		 * @param object Object represented by this track.
		 */
		TaxonTrack(AttributedString attName, String name, String[] curveNames, Object object) {
			if(name==null) name = "";
			this.name = name;
			this.curveNames = curveNames;
			this.attName = attName;
			this.object = object;
		}

		/** Returns a text token for the track name; either the first token, or the remainder.
		 * @param i whether the first token (0) or the rest (1)
		 * @return requested token
		 */
		String getToken(int i) {
			// The delimiter string holds only spaces. name must contain a non-space character,
			// since nextToken throws when there are no tokens. Example: "AB Foo bar" gives "AB"
			// for 0 and "Foo bar" for 1; any other i gives "".
			StringTokenizer tok = new StringTokenizer(name.toString(), "   ");
			String cat = tok.nextToken();
			if(i==0) return cat;
			String tname ="";
			if(tok.hasMoreTokens()) tname = tok.nextToken();
			while(tok.hasMoreTokens()) tname+=" "+tok.nextToken();
			if(i==1) return tname;
			return "";
		}

		/** Is there any header info for this track (eg age range data or unit data)?
		 * @return whether there is any data */
		boolean hasHeaderData() {
			if(minAge==null && maxAge==null && unit1==null && unit2==null) return false;
			return true;
		}

		/** Records that the track has data in a sample, including samples outside the block depth range.
		 * @param nSample sample number. Counts from 0.
		 * @param outside whether sample is above (true) or below (false) the block depth range. Null means inside.
		 */
		void setDataRange(int nSample, Boolean outside) {
			// A value of -1 marks a range that continues beyond the block. A top of -1 survives
			// later in-range samples, since their indices are never below 0.
			if(outside!=null) {
				if(outside) nSampleTop = -1; //range top will be top of block
				else nSampleBase = -1;
			}
			else {
				if(nSampleTop==null || nSample<nSampleTop) nSampleTop = nSample;
				if(nSampleBase==null || nSample>nSampleBase) nSampleBase = nSample;
			}
		}

		/** Does the track have data? */
		boolean hasData() {
			return nSampleTop!=null && nSampleBase!=null;
		}

		@Override public String toString() {
			return name+" ("+nSampleTop+" - "+nSampleBase+")";
		}
	}

	/**
	 * Object representing information about the data at a particular point on the chart
	 */
	class PanelTaxonObject {
		TaxonTrack track;
		Sample sample;
		Smpdtl smpdtl;

		/** Constructor
		 * @param track Track
		 * @param sample Sample
		 * @param dtl Smpdtl (header)
		 */
		PanelTaxonObject(TaxonTrack track, Sample sample, Smpdtl dtl) {
			this.track = track;
			this.sample = sample;
			this.smpdtl = dtl;
		}

		/** Gets track object (whether species, category, etc)
		 * @return track object
		 */
		Object getObject() {
			return track.object;
		}
	}

	/** Orders interval draw zones by hierarchy level. */
	private static class DrawZoneComparator implements Comparator<DrawZone> {
		/**
		 * Sorts by ascending hierarchy. drawIGD paints in list order, so zones with a higher
		 * getHier() are painted over lower ones. Zones not holding an IGDIntervalZone compare
		 * equal, and Collections.sort is stable, so they keep their order.
		 */
		@Override public int compare(DrawZone o1, DrawZone o2) {
			if(o1.o instanceof IGDIntervalZone && o2.o instanceof IGDIntervalZone) {
				IGDIntervalZone z1 = (IGDIntervalZone) o1.o;
				IGDIntervalZone z2 = (IGDIntervalZone) o2.o;
				if(z1.getHier()>z2.getHier()) return 1;
				if(z1.getHier()<z2.getHier()) return -1;
			}
			return 0;
		}
	}

	/** Draws Panel. <br>
	 * Note that can get passed in a 'normal' sub-block.
	 * @param bp BlockProperties defining block or sub-block to draw.
	 */
	@Override float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
		return x; //only here because of abstract method
	}

	@Override float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode, int firstSample, int lastSample, Integer iKey) {
		// A skipped panel still returns x advanced by its width, so the panels that follow keep
		// their positions.
		if(!g.isVisible(x, bp == getBlock().prop ? y : ((parent.getBlock().scaleDepth(bp.getNormal() ? bp.min : bp.max))+y+getPanelHeaderHeight(cp, mode)), getWidth(bp),
				bp.height+(bp==getBlock().prop ? getPanelHeaderHeight(cp, mode) : 0))) {
			return x+getWidth(bp);
		}

		float xpos = x;
		//draw interval zones shading, if there
		if(intervals!=null) drawIGD(g, xpos, y, cp, bp, mode, getTracksWidth());

		//draw grid below all other stuff (i.e. after interval zone drawing, but before any other stuff)
		if(p.grid) drawGrid(g, xpos, y, cp, bp, mode);

		//Overall dimensions for plotting
		xpos = x;
		// A sub-block counts as first when its top is within 0.01 of the block top. Only then are
		// headers and captions drawn.
		final boolean firstOrOnlyBlock = (getBlock().prop == bp || Math.abs(getBlock().getTopDepth()-bp.min)<.01); //whole block, or first sub-block?
		float lineTop;
		if(firstOrOnlyBlock) lineTop = y+getPanelHeaderHeight(cp, mode);
		else lineTop = Math.min(parent.getBlock().scaleDepth(bp.min),parent.getBlock().scaleDepth(bp.max)) + y + getPanelHeaderHeight(cp, mode);
		float lineBase = lineTop+bp.height;

		//track lines, accumulated per track, and size fraction (m/c) deconvolution
		Iterator it = tracks.iterator();
		int nTrack = 0;
		g.setStroke(.1f);
		g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
		Map<AttributedCharacterIterator.Attribute, Object> atts = getAttributes(g);
		while(it.hasNext()) {

			final TaxonTrack track = (TaxonTrack)it.next();
			g.setColor(Color.BLACK);

			if(firstOrOnlyBlock && mode!=Chart.Mode.NO_HEADER) { //header only drawn for first block
				try {
					drawHeader(g, cp, y, xpos, track, nTrack, atts, iKey);
					// iKey is a local Integer, so the increment only numbers the following tracks
					// within this call.
					if(iKey!=null) iKey++; //figure num for next track
				} catch (SQLException sql) {
					System.out.println("Error drawing panel taxon header for track "+track.name);
					sql.printStackTrace();
				}
			} //end if on first block or subblock

			//Draw track column line
			if(p.justify == PanelTaxonProperties.Justify.CENTRE && p.plot_style!=PanelTaxonProperties.Plot.NUMBERS) {
				if(!p.abn_style.setSemiQuant()) g.drawLine(xpos+track.width/2f, lineTop, xpos+track.width/2f, lineBase);
			}
			else g.drawLine(xpos+track.width, lineTop, xpos+track.width, lineBase);

			//Draw track tick marks
			drawScaleTicks(g, bp, xpos, y+getPanelHeaderHeight(cp, mode)+(firstOrOnlyBlock ? 0f : (parent.getBlock().scaleDepth(bp.getNormal() ? bp.min : bp.max))), track.width);

			//Draw stratigraphic range line if appropriate
			if(p.stratRange && p.track_style==PanelTaxonProperties.Track.SINGLE) drawStratigraphicRange(g, bp, xpos, y+getPanelHeaderHeight(cp, mode), nTrack, track.width, firstSample, lastSample);

			//Draw track data
			g.setFont(cp.font, Font.PLAIN, cp.fontTiny);
			if(firstSample!=lastSample) { //don't do anything if no samples!
				switch(p.plot_style) {
				case HIST: drawHistograms(g, cp, y+ getPanelHeaderHeight(cp, mode), xpos, nTrack, track.width, firstSample, lastSample); break; //bar graphs plotted in this method
				case SAWTOOTH: //draw filled polygons
					drawSawtooth(g, y+ getPanelHeaderHeight(cp, mode), xpos, nTrack, track.width, firstSample, lastSample, true);
					if(p.sawtoothEnhanced) {
						drawSawtooth(g, y+ getPanelHeaderHeight(cp, mode), xpos, nTrack, track.width, firstSample, lastSample, false);
					}
					break;
				case CURVE: drawSawtooth(g, y+ getPanelHeaderHeight(cp, mode), xpos, nTrack, track.width, firstSample, lastSample, false); break;
				case NUMBERS: drawLabels(g, xpos, y+ getPanelHeaderHeight(cp, mode), nTrack, track.width, firstSample, lastSample);
				break;
				default: assert false;
				} //end switch on plot style
			} //end if firstSample!=lastSample

			//Draw events, if applicable
			if(p.drawEvents && events!=null) {
				//Events are not drawn for centred tracks
				if(p.justify!=PanelTaxonProperties.Justify.CENTRE) drawEvents(g, xpos, y+ getPanelHeaderHeight(cp, mode), nTrack, track.width, bp);
			}

			xpos+=track.width;
			nTrack++;
		} //end while

		//Group key caption header and sub-group header
		if(firstOrOnlyBlock) { //only for first or only block
			float hdrtextpos = y + cp.panelCaptionHeight + cp.fontSmall; //y position
			if(parent.size()>1) hdrtextpos+=parent.getInnerPanelCaptionHeight(cp); //leave space for inner panel caption if multi-panel group
			if(parent.alphabeticKey()) hdrtextpos+=cp.panelSubHeaderHeight/2f;
			g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
			//Group/subgroup
			try {
				if(p.subgroup!=PanelTaxonProperties.SubGroup.NONE) {
					drawSubGroupHeader(g, x, hdrtextpos, cp, bp);
					hdrtextpos+=cp.fontSmall; //continue to add regardless of whether sub-group keys are drawn
				}
			} catch (Exception e) {
				e.printStackTrace();
				hdrtextpos+=cp.fontSmall;
			}
			//Highlighted group, if applicable
			if(p.highlightGroup!=null && p.group==PanelTaxonProperties.Group.SPEC) {
				g.setColor(p.highlightColour);
				g.drawString("Highlighted: "+p.highlightGroup.toString(), x+1, hdrtextpos, getWidth(bp), 1);
				g.setColor(Color.BLACK);
				hdrtextpos+=cp.fontSmall; //next statement needs to know
			}

			//Normalised weight
			if(p.normaliseWeight) {
				g.drawString("Normalised to "+p.normalWeight+"g", x+1, hdrtextpos);
			}
		}

		//draw extracted images
		try { 
			if(p.showImages  && images!=null && !images.isEmpty()) {
				drawImagesPanel(g, y, xpos, bp, cp, mode);
				xpos += p.imageWidth;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}

		return xpos;
	} //end draw

	/** Returns a caption for this panel. */
	@Override String getCaption() {
		return getCaption(true);
	}

	//Returns additional caption to go underneath the caption
	@Override String getSubCaption() {
		String hdr = "";
		if(!parent.subTypesInCaption()) hdr+= getSubTypeHeader();
		if(!parent.abnStyleInCaption()) hdr+= getAbnHeader();
		return hdr;
	}

	/** Constructs a string summarising the abundances half of panel header, eg '(% panel)'
	 * @return header */
	String getAbnHeader() {
		String hdr = ""; //abundance


		if(p.abn_style!= PanelTaxonProperties.Abundance.MIX) hdr+=p.abn_style.toString(); //abn style
		switch(p.calc_style) { // %/abs
		case ABS: hdr +=  ")"; break;
		case RELATIVE:
			if(!hdr.isEmpty()) hdr+= ", ";
			hdr +=  "% panel)"; break;
		case RELATIVE_OUTER:
			if(!hdr.isEmpty()) hdr+= ", ";
			hdr+= "% "+parent.getDataDescriptor()+")"; break;
		case RICHNESS:
			if(!hdr.isEmpty()) hdr+= ", ";
			hdr +=  "richness)";
			break;
		case SHANNON:
			if(!hdr.isEmpty()) hdr+= ", ";
			hdr +=  "diversity)";
			break;
		default:
		}
		hdr = "(" + hdr;
		// Only "()" is left when ABS meets MIX, and that is dropped. Example: RELATIVE with a
		// non-MIX style gives "(<style>, % panel)".
		if(hdr.trim().length()==2) hdr=""; //if just the brackets

		return hdr;
	}

	/** Constructs a string listing the species types of the panel header
	 * @return header */
	String getSubTypeHeader() {

		if(p.subTypes!=null) {
			try {
				String specType = "";
				for(int i=0; i<p.subTypes.size(); i++) {
					// Example: three types A, B and C give ": A, B and C"; a single type gives ":
					// A".
					if(i==0) specType+=": ";
					else if(i==p.subTypes.size()-1) specType+= " and ";
					else specType+=", ";
					specType += getDb().getSpecType(p.subTypes.get(i));
				}
				return specType;
			} catch(SQLException e) {
				e.printStackTrace();
				return "";
			}
		}
		else return "";
	}

	/** Constructs a string describing the types of occurrences included, eg '(unqualified, Rw)'.
	 * Returns empty string if all types are included.
	 * @return descriptor in parentheses, or empty string
	 */
	String getDataInclusionDescriptor() {


		String hdr = "";
		// Example: excluding only ? gives "(unqualified, Rw, Cv)". Excluding every type also gives
		// an empty string.
		if(!p.includeCv || !p.includeQ || !p.includeRw || !p.includeUnqualified) {
			if(p.includeUnqualified) hdr+="unqualified";
			if(p.includeRw) hdr+=(hdr.isEmpty() ? "" : ", ")+"Rw";
			if(p.includeQ) hdr+=(hdr.isEmpty() ? "" : ", ")+"?";
			if(p.includeCv) hdr+=(hdr.isEmpty() ? "" : ", ")+"Cv";
		}


		if(!hdr.isEmpty()) hdr = "(" + hdr + ")";
		return hdr;
	}

	/** @return whether this panel uses a filter (category, group, taxon group set, taxon) */
	@Override boolean hasFilter() {
		if(filter_cat!=null || filter_group!=null || filter_set!=null || filter_spec!=null) return true;
		else return false;
	}

	/** Draws sub-group header line of sub-group panel.
	 * This is a simple textual list of the sub-groups, each in its curve colour.
	 * @param g Graphics
	 * @param xpos Horizontal position at which to draw (in document coords.)
	 * @param ypos Vertical position at which to draw (in document coords.)
	 * @param cp ChartProperties
	 * @param bp BlockProperties
	 */
	private void drawSubGroupHeader(SBGraphics g, float xpos, float ypos, ChartProperties cp, BlockProperties bp) throws SBException, SQLException {
		String strg = "Sub-Groups: "; //base string
		String[] subgroups = getSubgroups(); //list of sub-groups
		// A single subgroup needs no legend.
		if(subgroups.length==1) return; //if only one, nothing to draw

		//Get colours for subgroups. Each subgroup gets colour derived from that of preceding one.
		Color[] sgColours = new Color[subgroups.length]; //colours for each subgroup
		Color colour; //temp
		if(!p.group.hasColours()) { //if no inbuilt colouring, use whatever the default track is
			if(p.colourSuites) colour = parent.suites!=null && parent.suites.size()==1 ? parent.suites.get(0).getColour() : Color.BLACK; //if multiple suites, use default black colour
			else colour = getDefaultColour();
		}
		else colour = Color.BLACK;

		for(int i=0; i<subgroups.length; i++) {
			if(i>0) strg+=", ";
			strg+=subgroups[i];
			sgColours[i] = colour;
			colour = SB.getLighterColour(colour);
		}

		//Colour string before drawing
		AttributedString attString = new AttributedString(strg);
		attString.addAttributes(getAttributes(g), 0, attString.getIterator().getEndIndex());
		for(int j=0; j<subgroups.length; j++) {
			try {
				// Colour ranges are located by the first occurrence of each name in strg.
				int begin = strg.indexOf(subgroups[j]);
				int end = begin + subgroups[j].length();
				attString.addAttribute(TextAttribute.FOREGROUND,sgColours[j], begin, end);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		g.drawString(attString, xpos+1, ypos, getWidth(bp));

	} //end drawSubGroupHeader


	/** Draws panel header for a particular track:
	 * - species names
	 * - stratigraphic range data
	 * - unit data
	 * Does not get called if mode==Chart.Mode.NO_HEADER
	 *
	 * @param g
	 * @param y Top of panel
	 * @param xpos Left edge of panel
	 * @param track Track to process
	 * @throws SQLException
	 */
	private void drawHeader (SBGraphics g, ChartProperties cp, float y, float xpos, TaxonTrack track, int nTrack, Map<AttributedCharacterIterator.Attribute, Object> atts, Integer iKey) throws SQLException {
		g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
		int leftIndent = 1; //left and base indent for taxon name label
		int baseIndent = 1;
		if(p.track_style == PanelTaxonProperties.Track.SINGLE) {
			float ageSpace = 0f;
			float ageUnit = 8.5f; //Space reserved for each age/unit box
			//figure out vertical space to reserve for text
			if(p.cmpStdID>0) ageSpace+=ageUnit*2;
			if(p.schID>0) ageSpace+=ageUnit*2;

			float ref=y+cp.panelCaptionHeight+(parent.alphabeticKey() ? cp.panelSubHeaderHeight/2f : 0f); //get base of panel caption
			float refPlus = 0f; //accounts for group sub-header height, so can pass on correct value to drawStringVertical methods
			try {
				if(p.subgroup!=PanelTaxonProperties.SubGroup.NONE && getSubgroups().length>1) ref+=refPlus=cp.fontSmall + 1.5f;
				//offset if multiple key groups
				if(parent.size()>1) {
					refPlus+=parent.getInnerPanelCaptionHeight(cp);
					ref+=refPlus;
				}
			} catch (Exception e) {}

			float textPos; //starting horizontal position for string
			switch(p.justify) {
			case CENTRE: textPos=xpos+track.width/2+g.stringHeightSB()/2f; break;
			case RIGHT: textPos=xpos+track.width-(cp.fontSmall-g.stringHeightSB()); break;
			default: textPos = xpos + cp.fontSmall; //where string should actually start relative to left edge
			}
			if(track.attName!=null) {
				float basePos = y+cp.getPanelHeaderHeight()-baseIndent;
				//If also highlighting, do so
				boolean highlight = p.highlightGroup!=null && track.object instanceof Taxon && p.highlightGroup.isMember(((Taxon)track.object).getSpecID());
				if(p.hdr_cat || iKey!=null) {
					if(highlight) g.setColor(p.highlightColour);
					if(iKey!=null) {
						g.drawStringVertical(""+iKey, textPos, basePos);
						basePos-=6f;
					}
					if(p.hdr_cat) {
						g.drawStringVertical(track.getToken(0), textPos, basePos, basePos-ref-ageSpace, false, false);
						basePos-=11f;
					}
					if(highlight) g.setColor(Color.BLACK);
				} //end if print category
				//print name in italics
				g.setFont(cp.font, Font.ITALIC, cp.fontSmall);
				track.attName.addAttributes(atts, 0, track.attName.getIterator().getEndIndex());
				if(highlight) track.attName.addAttribute(TextAttribute.FOREGROUND, p.highlightColour);
				g.drawStringVertical(track.attName, textPos, basePos, basePos-ref-(track.hasHeaderData() ? ageSpace : 0f));
			}
			else {
				float basePos = y+cp.getPanelHeaderHeight()-baseIndent;
				if(iKey!=null) {
					g.drawStringVertical(""+iKey, textPos, basePos);
					basePos-=6f;
				}
				g.drawStringVertical(track.name, textPos, basePos, cp.panelSubHeaderHeight-(track.hasHeaderData() ? ageSpace +1f+refPlus : 0f), false, false);
			}
			//start and end units
			g.setStroke(.1f);
			g.setFont(cp.font, Font.PLAIN, cp.fontSmall);
			if(track.maxAge!=null) { //older / base of bar
				g.drawRect(xpos,ref+ageSpace-ageUnit, track.width, ageUnit);
				g.drawStringVertical(SB.floatString(track.maxAge, 1).trim(), textPos, ref+ageSpace, ageUnit, false, true);
			}
			if(track.minAge!=null) { //younger (top)
				g.drawRect(xpos, ref, track.width, ageUnit);
				g.drawStringVertical(SB.floatString(track.minAge, 1).trim(), textPos, ref+ageUnit, ageUnit, false, true);
			}
			//now draw boxes for unit labels. Drawn after so that boxes appear on top of max and min values
			if(track.unit1!=null ^ track.unit2!=null) { //either lower or upper, but not both
				// With only one unit name, a single filled box covers the unit area: two boxes
				// tall when both ages are shown, three otherwise.
				g.fillRect(xpos, ref +(track.unit2!=null && track.minAge==null ? 0 : ageUnit), track.width, track.maxAge!=null && track.minAge!=null ? ageUnit*2 : ageUnit*3, track.unit2!=null ? track.col2 : track.col1);
				g.drawStringVertical((track.unit2!=null ? track.unit2 : track.unit1), textPos, ref+ageSpace-ageUnit,ageUnit*2, false, true);
			}
			else { //both or neither
				if(track.unit2!=null) {
					g.setColor(track.col2);
					g.fillRect(xpos, ref+ageUnit*2, track.width, ageUnit);
					g.setColor(Color.BLACK);
					g.drawStringVertical(track.unit2, textPos, ref+ageUnit*3, ageUnit, false, true);
				}
				if(track.unit1!=null) {
					g.setColor(track.col1);
					g.fillRect(xpos, ref+ageUnit, track.width, ageUnit);
					g.setColor(Color.BLACK);
					g.drawStringVertical(track.unit1, textPos, ref+ageUnit*2, ageUnit, false, true);
				}
				if(track.unit2!=null && track.unit1!=null) g.drawStringVertical("-", textPos, ref+ageUnit*2+(g.stringWidth("-")/2), ageUnit, false, false);
				if(track.unit2!=null || track.unit1!=null) g.drawRect(xpos, ref+ageUnit, track.width, ageUnit*2);
			}
		} //end if single
		//multi track style
		else {
			float boxHeight = g.stringHeightSB();
			float ypos = y + cp.getPanelHeaderHeight() - baseIndent;
			Color[] fillColours = new Color[track.curveNames.length];
			if(p.colourSuites) {
				Color baseColour;
				if(parent.suites != null && parent.suites.size()==1) baseColour = parent.suites.get(0).getColour();
				else baseColour = Color.BLACK; //if multiple suites, use default black colour
				fillColourArray(baseColour, fillColours);
			}
			else fillColours = colours[nTrack];
			//draw key box and label for each curve
			for(int i=track.curveNames.length-1; i>-1; i--) {
				final Color fillColour = fillColours[i]==null ? getDefaultColour() : fillColours[i];
				g.fillRect(xpos+leftIndent, ypos-boxHeight, boxHeight, boxHeight, fillColour);
				g.drawString(track.curveNames[i], xpos+boxHeight+leftIndent*2, ypos, track.width-boxHeight-leftIndent*2, 1);
				ypos -= cp.fontSmall * 1.5;
			}
		}
	} //end drawHeader

	/** Draws histograms in chart panel. Part of TaxonPanel.draw.
	 * @param g Graphics
	 * @param cp ChartProperties
	 * @param y Top of chart plotting area
	 * @param xpos Left of chart plotting area
	 * @param nTrack Track number
	 * @param trackWidth Track width
	 * @param firstSample Index of first sample to plot
	 * @param lastSample Index of first sample NOT to plot
	 */
	private void drawHistograms(SBGraphics g, ChartProperties cp, float y, float xpos, int nTrack, float trackWidth, int firstSample, int lastSample) {
		final float hHist = 2.5f; //height of each histogram bar
		for(int nSample=firstSample; nSample<lastSample; nSample++) {
			// Cumulative curves are drawn widest first so narrower ones stay visible on top. Bars
			// are 2.5 units tall, centred on the sample.
			for(int nCurve=nCurves-1; nCurve>-1; nCurve--) { //draw each curve
				float curveValue = curveData[nSample][nTrack][nCurve];
				if(curveValue<=0) continue; //zero values
				else {
					final float ypos = y + parent.getSamplePosition(nSample);
					boolean wasCutoff = false;
					// Values above cutoff are drawn at the cutoff and marked with a small
					// triangle.
					if(curveValue>p.cutoff) {
						wasCutoff = true;
						curveValue = p.cutoff;
					}
					Color c = (p.colourSuites) ? colours[nSample][nCurve] : colours[nTrack][nCurve];
					if(c==null) c = getDefaultColour();
					final float barWidth = curveValue * p.horzScale;
					switch (p.justify) {
					case LEFT:
						g.fillRect(xpos, ypos-hHist/2f, barWidth, hHist, c); //draw bar
						break;
					case CENTRE:
						final float centre = xpos+trackWidth/2f;
						g.fillRect(centre-barWidth/2f, ypos-hHist/2f, barWidth, hHist, c); //draw bar
						break;
					case RIGHT:
						g.fillRect(xpos+(trackWidth - barWidth), ypos-hHist/2f, barWidth, hHist, c); //draw bar
						break;
					default: assert false;
					} //end switch on justification
					if(wasCutoff) {
						g.setStroke(.1f);
						curveValue*=p.horzScale;
						float[] ypoints = {ypos-hHist, ypos, ypos+hHist};
						switch (p.justify) {
						case LEFT:
						case CENTRE:
							float[] xpoints = {xpos+curveValue-1, xpos+curveValue, xpos+curveValue-1 };
							g.fillPolygon(xpoints, ypoints, 3, c);
							break;
						}
						switch (p.justify) {
						case CENTRE:
						case RIGHT:
							float[] xpointsRight = {xpos+1, xpos, xpos+1 };
							g.fillPolygon(xpointsRight, ypoints, 3, c);
							break;
						}
					} //end if wasCutoff
				} //end if not zero
			} //end loop curves
		} //end loop sample
		if(p.track_style == PanelTaxonProperties.Track.SINGLE) {
			drawLabels(g, xpos, y, nTrack, trackWidth, firstSample, lastSample);
		}
	} //end drawHistograms

	/** Draws sawtooth (filled polygons) or curve (lines) in chart panel. Part of TaxonPanel.draw. <br>
	 * Where the vertical distance between two samples exceeds p.sawtoothCutoff, the interval is drawn
	 * as two polygons, one attached to each sample. Values beyond the track width are cut off at the track edge.
	 * @param g Graphics
	 * @param y Top of chart plotting area
	 * @param xpos Left edge of chart plotting area
	 * @param nTrack Track number
	 * @param trackWidth Track width
	 * @param firstSample Index of first sample to plot
	 * @param lastSample Index of first sample NOT to plot
	 * @param fill true to fill polygons; false to just draw the outline curve.
	 */
	private void drawSawtooth(SBGraphics g, float y, float xpos, int nTrack, float trackWidth, int firstSample, int lastSample, boolean fill) {
		GeneralPath[] gp = null; //one path per curve, only used if drawing curves rather than filling
		int enhance = 1; //enhancement factor for plotting. Only > 1 when drawing sawtooth outline.
		// Outlines are built as one GeneralPath per curve and stroked after the sample loop. Only
		// SAWTOOTH outlines are scaled by sawtoothEnhancement. When sawtoothEnhanced is set,
		// draw() calls this once filled and once as outline, so the outline is a magnified copy
		// over the true-size fill.
		if(!fill) {
			gp=new GeneralPath[nCurves];
			if(p.plot_style == PanelTaxonProperties.Plot.SAWTOOTH) enhance = p.sawtoothEnhancement;
		}
		for(int nSample=firstSample; nSample<lastSample; nSample++) {
			float[] xp = new float[5];
			float[] yp = new float[5];
			final float ypos = y + parent.getSamplePosition(nSample);
			// Sample 0 has no predecessor to form a polygon with, so only a horizontal line at the
			// first curve's value is drawn, and only when filling.
			if(nSample==0) {
				//draw top
				if(curveData[nSample][nTrack][0]>0) {
					float width = curveData[nSample][nTrack][0] * p.horzScale;
					if(width > p.maxWidth) width = p.maxWidth;
					if(fill) {
						switch (p.justify) {
						case LEFT:
							g.drawLine(xpos, ypos, xpos+width, ypos);
							break;
						case CENTRE:
							g.drawLine(xpos+trackWidth/2-width/2f, ypos, xpos+trackWidth/2+width/2f, ypos);
							break;
						case RIGHT:
							g.drawLine(xpos+trackWidth, ypos, xpos+trackWidth-width, ypos);
							break;
						}
					}
				}

			}
			else {
				float yposTop = y + parent.getSamplePosition(nSample-1);
				boolean secondPolygon = false;
				final float total0[] = new float[nCurves]; //accumulated values for previous sample
				final float total1[] = new float[nCurves]; //accumulated values for current sample
				for(int i=0; i<nCurves; i++) {
					total0[i] = curveData[nSample-1][nTrack][i] * enhance;
					total1[i] = curveData[nSample][nTrack][i] * enhance;
				}

				float yposTop2=0; //used if two polygons are being drawn for this interval
				float ypos2=0; //used if two polygons are being drawn for this interval
				//Decide whether to draw values in single polygon, or two bounded by cutoff vertical width
				if(ypos - yposTop > p.sawtoothCutoff) { //over two polygons
					yposTop = ypos - (p.sawtoothCutoff / 2f);
					yposTop2 = y + parent.getSamplePosition(nSample-1);
					ypos2 = yposTop2 + (p.sawtoothCutoff / 2f);
					secondPolygon = true;
				}
				final float pxpos = (p.justify==PanelTaxonProperties.Justify.CENTRE) ? xpos+trackWidth/2f : xpos; //base position, mid track if centred
				//draw polygons for each curve
				for(int i=nCurves-1; i>-1; i--) {
					Color c = (p.colourSuites) ? colours[nSample][i] : colours[nTrack][i];
					if(c==null) c = getDefaultColour();
					// In split mode a current value of zero produces no lower polygon, so the
					// upper polygon alone tapers the previous value away. In single mode a zero
					// current value still draws, tapering the previous value to zero at this
					// sample.
					if(total1[i]>0 || !secondPolygon && total1[i]==0 && total0[i] > 0) {
						float topWidth;
						// In split mode both polygons meet at the midpoint of the two values at
						// their open ends. Example: a previous value of 4 and a current value of
						// 10 give 7, so the lower polygon runs from 7 to 10 and the upper one from
						// 4 to 7.
						if(secondPolygon && total0[i]>0 && Math.abs(total1[i] - total0[i])>0) {
							//halfway between the two values
							topWidth = Math.min(total0[i],total1[i]) + Math.abs(total1[i] - total0[i])/2f;
						}
						else topWidth = total0[i];
						setPolygonPoints(xp, yp, pxpos, topWidth, yposTop, total1[i], ypos, trackWidth);
						if(p.justify==PanelTaxonProperties.Justify.CENTRE) {
							final float[] newxpoints = new float[8];
							final float[] newypoints = new float[8];
							centrePolygonPoints(xp,yp,newxpoints,newypoints,pxpos);
							xp = newxpoints;
							yp = newypoints;
						}
						if(fill) {
							g.fillPolygon(xp,yp,xp.length,c);
						}
						else {
							//construct outline out of set points and lines
							GeneralPath segment = SBGraphics.createGeneralPath(xp[1], yp[1]); //first point of segment
							if(Math.abs(xp[2]-xp[1])>0 || Math.abs(xp[2]-xp[3])>0) SBGraphics.appendLine(segment,xp[2], yp[2]); //line to next vertex, unless vertices are the same
							SBGraphics.appendLine(segment,xp[3], yp[3]);
							if(gp[i]==null) gp[i] = segment;
							else gp[i].append(segment, false);
						}
					}
					if(secondPolygon && total0[i]>0) {
						float topWidth2;
						// If the current value is zero, the upper polygon narrows to zero at its
						// base; if both values are equal it keeps a constant width.
						if(Math.abs(total1[i] - total0[i])>0 && total1[i]>0) {
							topWidth2 = Math.min(total0[i],total1[i]) + Math.abs(total1[i] - total0[i])/2f; //halfway between the two values
						}
						else topWidth2 = total1[i];
						setPolygonPoints(xp, yp, pxpos, total0[i], yposTop2, topWidth2, ypos2, trackWidth);
						if(p.justify==PanelTaxonProperties.Justify.CENTRE) {
							final float[] newxpoints = new float[8];
							final float[] newypoints = new float[8];
							centrePolygonPoints(xp,yp,newxpoints,newypoints,pxpos);
							xp = newxpoints;
							yp = newypoints;
						}
						if(fill) {
							g.fillPolygon(xp,yp,xp.length,c);
						}
						else {
							GeneralPath segment = SBGraphics.createGeneralPath(xp[1], yp[1]); //first point of segment
							if(Math.abs(xp[2]-xp[1])>0 || Math.abs(xp[2]-xp[3])>0) SBGraphics.appendLine(segment,xp[2], yp[2]); //line to next vertex, unless vertices are the same
							SBGraphics.appendLine(segment,xp[3], yp[3]);
							if(gp[i]==null) gp[i] = segment;
							else gp[i].append(segment, false);
						}
					} //end if drawing polygon attached to previous sample
				} //end for loop polygon creation
			} //end else on nSample==0
		} //sample loop
		if(gp!=null) { //draw curves
			if(p.plot_style == PanelTaxonProperties.Plot.CURVE) g.setStroke(.3f,0,1);
			else g.setStroke(.1f,0,1);
			for(int i=0; i<nCurves; i++) {
				GeneralPath path = gp[i];
				if(path!=null) {
					Color c = (p.colourSuites) ? colours[firstSample][i] : colours[nTrack][i];
					if(c==null) c = getDefaultColour();
					g.setColor(c);
					g.drawShape(path); //draw path on graphics (not filled)
				}
			}
		}
		if(p.track_style == PanelTaxonProperties.Track.SINGLE) {
			drawLabels(g, xpos, y, nTrack, trackWidth, firstSample, lastSample);
		}
	} //end drawSawtooth

	/** Sets polygon points for one sample interval of a curve, limiting the polygon to the track width.
	 * @param xp horizontal (x) values of polygon points (output)
	 * @param yp vertical (y) values of polygon points (output)
	 * @param xpos base of polygon (edge of track, or centre line if centred)
	 * @param topVal horizontal value for top of curve
	 * @param yposTop y value (relative to page) for top of polygon
	 * @param baseVal horizontal value for base of curve
	 * @param yposBase y value (relative to page) for bottom of polygon
	 * @param trackWidth width of track
	 */
	private void setPolygonPoints(float[] xp, float[] yp, float xpos, float topVal, float yposTop, float baseVal, float yposBase, float trackWidth) {
		// This is the value at which a bar would reach the track edge. Example: trackWidth 10 and
		// horzScale 0.5 give a cutoff of 20.
		final float cutoff = trackWidth/p.horzScale; //horiz value at which curve would pass width of track
		//adjust peak values if centred...
		if(p.justify==PanelTaxonProperties.Justify.CENTRE) {
			// Centred polygons get half the value on each side of the centre line, clamped to half
			// the cutoff. For a positive cutoff both values end up at most cutoff/2, so the
			// overshoot branches below are never taken in centred mode.
			topVal = topVal>cutoff ? cutoff/2f : topVal/2f;
			baseVal = baseVal>cutoff ? cutoff/2f : baseVal/2f;
		}
		// Vertex order: 0 is the baseline at the top, 1 the value at the top, 2 and 3 the value
		// edge (with an extra bend where it meets the track edge), and 4 the baseline at the base.
		yp[0] = yposTop;
		xp[0] = xpos;
		yp[1] = yposTop;
		if(topVal>cutoff) xp[1] = xpos + trackWidth; //prevent overshoot of polygon beyond track width
		else xp[1] = xpos + topVal * p.horzScale;
		//2 and 3: 4 possibilities
		if(topVal>cutoff && baseVal>cutoff) { //i.e. this whole segment is beyond cutoff
			xp[2] = xpos + trackWidth;
			yp[2] = yposTop;
			xp[3] = xpos + trackWidth;
			yp[3] = yposBase;
		} else {
			if(topVal>cutoff) { //meaning base must be less than cutoff
				xp[2] = xpos + trackWidth;
				yp[2] = yposBase - (yposBase - yposTop) * (trackWidth / (topVal * p.horzScale)); //interpolate to find where curve passes trackWidth
				xp[3] = xpos + baseVal * p.horzScale;
				yp[3] = yposBase;
			} else if(baseVal>cutoff) { //ie if base (but not top) is beyond cutoff
				xp[2] = xpos + trackWidth;
				yp[2] = yposTop + (yposBase - yposTop) * (trackWidth / (baseVal * p.horzScale)); //interpolate to find where curve passes trackWidth
				xp[3] = xpos + trackWidth;
				yp[3] = yposBase;
			} else {
				//simple case: neither exceeds cutoff width
				xp[2] = xpos + topVal * p.horzScale;
				yp[2] = yposTop;
				xp[3] = xpos + baseVal * p.horzScale;
				yp[3] = yposBase;
			}
		} //end if check for both being greater than cutoff
		xp[4] = xpos;
		yp[4] = yposBase;
		// For right justification every x is mirrored within the track as
		// xpos+trackWidth-(x-xpos). Example: with xpos 0 and width 10, a value edge at 3 moves to
		// 7 and the baseline at 0 moves to 10.
		if(p.justify==PanelTaxonProperties.Justify.RIGHT) {
			xp[0]+=trackWidth;
			xp[1] = xpos+trackWidth-(xp[1]-xpos);
			xp[2] = xpos+trackWidth-(xp[2]-xpos);
			xp[3] = xpos+trackWidth-(xp[3]-xpos);
			xp[4]+=trackWidth;
		}
	} //end method setPolygonPoints

	/** Mirrors the polygon points of a 5-point set about the vertical centre line, giving an 8-point set.
	 * @param xpoints x coordinates
	 * @param ypoints y coordinates
	 * @param newxpoints new (centred) x coordinates (output)
	 * @param newypoints new (centred) y coordinates (output)
	 * @param xpos x coordinate of centre line
	 */
	private void centrePolygonPoints(float[] xpoints, float[] ypoints, float[] newxpoints, float[] newypoints, float xpos) {
		// Points 0 to 4 run down the right half. Points 5 to 7 mirror 3, 2 and 1 in reverse, so
		// the outline returns up the left half. Example: a centre at 50 and a value edge at 53
		// give a mirrored edge at 47.
		System.arraycopy(xpoints, 0, newxpoints, 0, 5); //copy info as is
		newxpoints[5] = xpos - (xpoints[3]-xpos); //add mirror image
		newxpoints[6] = xpos - (xpoints[2]-xpos);
		newxpoints[7] = xpos - (xpoints[1]-xpos);

		System.arraycopy(ypoints, 0, newypoints, 0, 5); //copy info as is
		newypoints[5] = ypoints[3]; //add mirror image
		newypoints[6] = ypoints[2];
		newypoints[7] = ypoints[1];
	}

	/** Draw abundance value labels: simple text strings equal to accumulated abundance/flags for each category. */
	private void drawLabels(SBGraphics g, float xpos, float y, int nTrack, float trackWidth, int firstSample, int lastSample) {
		for(int nSamp=firstSample; nSamp<lastSample; nSamp++) {
			final String label = curveLabels[nSamp][nTrack];
			if(label==null) continue;
			final float ypos = y + parent.getSamplePosition(nSamp) + g.stringHeightSB()/2f;
			Color c = p.colourSuites ? colours[nSamp][0] : colours[nTrack][0]; //get colour to use (first in line)
			if(c==null) c = getDefaultColour();
			g.setColor(p.colourLabels ? c : Color.BLACK); //may be overwritten with contrast if not enough space outside plot

			float x; //real position
			// Labels are positioned against the cumulative total held in the last curve.
			final float data = curveData[nSamp][nTrack][nCurves-1]; //final value for plotting

			final float pad = .4f; //padding from value to text
			switch (p.justify) {
			case CENTRE:
				if(data>0 && p.plot_style!=PanelTaxonProperties.Plot.NUMBERS
						&& (g.stringWidth(label)+pad < data*p.horzScale || g.stringWidth(label)+pad > trackWidth/2f - data*p.horzScale/2f)) { //fits inside plot, or no room outside
					g.setColorContrasting(c);
					x = xpos + trackWidth/2f - g.stringWidth(label)/2f; //place it symmetrically about center line
				}
				else if(data==0 || p.plot_style==PanelTaxonProperties.Plot.NUMBERS) x = xpos+trackWidth/2f - g.stringWidth(label)/2f;
				else x = xpos + trackWidth/2f + data * p.horzScale/2f + pad; //put in blank space
				break;
			default: //left or right justification
				if(data>p.cutoff) { //value is beyond cutoff
					if(p.plot_style!=PanelTaxonProperties.Plot.CURVE) g.setColorContrasting(c);
					if(p.justify == PanelTaxonProperties.Justify.RIGHT) x = xpos+pad;
					else x = xpos + trackWidth - g.stringWidth(label)-1;
				}
				else if(data>0 && data*p.horzScale+pad+g.stringWidth(label) > trackWidth && g.stringWidth(label)+pad < data*p.horzScale) {
					//label would go off track, so put inside plot
					if(p.plot_style!=PanelTaxonProperties.Plot.CURVE) g.setColorContrasting(c);
					if(p.justify == PanelTaxonProperties.Justify.RIGHT) x = xpos  + trackWidth - data*p.horzScale+pad;
					else x = xpos + data * p.horzScale -g.stringWidth(label) - pad;
				}
				else {
					//draw normally
					if(p.justify == PanelTaxonProperties.Justify.RIGHT) x = xpos + trackWidth - data * p.horzScale - g.stringWidth(label) - pad;
					else x = xpos + data * p.horzScale + pad; //put in blank space
				}
			}
			final int fontStyle = g.getFont().getStyle();
			// A lone "+" label is drawn bold; the previous style is restored afterwards.
			if(label.equalsIgnoreCase("+")) g.setFontStyle(Font.BOLD);
			g.drawString(label,x,ypos);
			g.setFontStyle(fontStyle);
		} //loop nSamp
	} //end drawLabels

	/**
	 * Draws the well events of a track as arrows with labels
	 * @param g Graphics
	 * @param x Left edge of track
	 * @param y Top edge of chart plot area
	 * @param nTrack Specifies the track, to get event list
	 * @param trackWidth Width of the track
	 * @param bp BlockProperties
	 */
	private void drawEvents(SBGraphics g, float x, float y, int nTrack, float trackWidth, BlockProperties bp) {
		final ChartObject[] evs = events[nTrack];
		if(evs==null) return;
		g.setColor(Color.BLACK);
		final float arrowHeight = 0.8f;
		final float indent = 1f;
		for(ChartObject co : evs) {
			//only draw if within first block, or within range of sub-block
			if(bp == getBlock().prop || (co.corrDepth>=bp.min && co.corrDepth <=bp.max)) {
				// With right-justified data, events sit on the left edge of the track; otherwise
				// they sit on the right edge.
				boolean left = p.justify==PanelTaxonProperties.Justify.RIGHT;
				float xPos = left ? x+.1f : x+trackWidth-.1f;
				float[] xP = new float[3];
				float[] yP = new float[3];
				yP[0] = y + co.yPos;
				WellEvent ev = (WellEvent) co.o;

				switch(ev.getTypeObj()) {
				case BASE:
					// BASE arrows extend upward from the event depth, TOP arrows downward, and
					// SINGLE arrows straddle it.
					yP[1] = yP[0] - arrowHeight;
					yP[2] = yP[0];
					break;
				case TOP:
					yP[1] = yP[0] + arrowHeight;
					yP[2] = yP[0];
					break;
				case SINGLE:
					yP[1] = yP[0] - arrowHeight/2f;
					yP[2] = yP[0] + arrowHeight/2f;
					break;
				}
				//draw line then arrow
				g.drawLine(xPos, yP[0], left ? xPos+=indent : (xPos-= indent), yP[0]);
				xP[0] = xP[1] = xPos;
				xP[2] = left ? xPos += indent*2 : (xPos-= indent*2);
				g.fillPolygon(xP, yP, 3, Color.BLACK);

				//draw string
				if(!co.plotName.isEmpty()) {
					float stringPos = yP[0];
					switch(ev.getTypeObj()) {
					case TOP:  stringPos+=g.stringHeightSB();break;
					case SINGLE: stringPos+=g.stringHeightSB()/2f;break;
					}
					switch(p.justify) {
					case LEFT:
					case CENTRE: xPos -= (g.stringWidth(co.plotName)+0.2f); break;
					case RIGHT: xPos +=0.2f; break;
					}
					g.drawString(co.plotName, xPos, stringPos);
				}
			} //end if within range
		} //end loop events

	} //end drawEvents

	/**
	 * Draws the stratigraphic range line of a track, with arrows where the range extends beyond the block
	 * @param g Graphics object
	 * @param bp BlockProperties
	 * @param xpos Left of track
	 * @param y Top of chart plot area
	 * @param nTrack Track number
	 * @param trackWidth Track width
	 * @param firstSample Sample to start drawing at
	 * @param lastSample Sample NOT to be drawn (next to do if continuing)
	 */
	private void drawStratigraphicRange(SBGraphics g, BlockProperties bp, float xpos, float y, int nTrack, float trackWidth, int firstSample, int lastSample) {
		TaxonTrack track = tracks.get(nTrack);
		if(track.nSampleTop==null || track.nSampleBase==null) return;
		else {

			//Check if top and base are outside range of those being drawn
			if((track.nSampleBase<firstSample && track.nSampleBase>-1) //range ends above samples being drawn, unless labelled as beyond block (=-1)
					|| (track.nSampleTop>=lastSample && track.nSampleTop>-1)) { //range starts below samples being drawn
				return;
			}
			float yTop, yBase;

			boolean firstOrOnlySubBlock = true;
			// Only a SubBlockProperties can fail this test, and the casts below rely on that when
			// firstOrOnlySubBlock is false.
			if(bp instanceof SubBlockProperties && Math.abs(getBlock().getTopDepth()-bp.min)>.01) firstOrOnlySubBlock = false;
			if(track.nSampleTop>=0 && track.nSampleTop>=firstSample) yTop = y + parent.getSamplePosition(track.nSampleTop);
			else yTop = y+(firstOrOnlySubBlock ? 0f : (parent.getBlock().scaleDepth(((SubBlockProperties) bp).normal ? bp.min : bp.max)));
			if(track.nSampleBase>=0 && track.nSampleBase<lastSample) yBase = y + parent.getSamplePosition(track.nSampleBase);
			else yBase = y + bp.height + (firstOrOnlySubBlock ? 0 : parent.getBlock().scaleDepth(((SubBlockProperties) bp).normal ? bp.min : bp.max));
			g.setStroke(.1f);
			if(Math.abs(yTop - yBase)>0.01) {
				final float barWidth = .35f;
				final float arrowWidth = 0.8f;
				final float arrowHeight = 2f;
				if(p.justify==PanelTaxonProperties.Justify.CENTRE) {
					final float centre = xpos + trackWidth/2f;
					g.fillRect(centre-barWidth/2f, yTop, barWidth, yBase-yTop, Color.WHITE);
					float[] x = new float[] {centre-barWidth, centre+barWidth, centre+barWidth+arrowWidth, centre-barWidth-arrowWidth};
					// The top arrow is drawn only on the first sub-block, and the base arrow only
					// on the whole block or on the sub-block ending at the block base.
					if(track.nSampleTop<0 && firstOrOnlySubBlock) {
						float[] ypos = new float[] {y, y, y+arrowHeight, y+arrowHeight};
						g.fillPolygon(x, ypos, 4, Color.WHITE);
					}
					if(track.nSampleBase<0 && (bp == getBlock().prop || Math.abs(getBlock().getBaseDepth()-bp.max)<.01)) {
						float[] ypos = new float[] {yBase, yBase, yBase-arrowHeight, yBase-arrowHeight};
						g.fillPolygon(x, ypos, 4, Color.WHITE);
					}
				}
				else {
					g.drawRect(xpos, yTop, barWidth, yBase-yTop); // range line attached at zero point
					//draw arrows if range extends beyond block
					if(track.nSampleTop<0 && firstOrOnlySubBlock) {
						float[] x = new float[] {xpos, xpos+barWidth, xpos+barWidth+arrowWidth, xpos};
						float[] ypos = new float[] {y, y, y+arrowHeight, y+arrowHeight};
						g.fillPolygon(x, ypos, 4, Color.WHITE);
					}
					if(track.nSampleBase<0 && (bp == getBlock().prop || Math.abs(getBlock().getBaseDepth()-bp.max)<.01)) {
						float[] x = new float[] {xpos, xpos+barWidth+arrowWidth, xpos+barWidth, xpos};
						float[] ypos = new float[] {yBase-arrowHeight, yBase-arrowHeight, yBase, yBase};
						g.fillPolygon(x, ypos, 4, Color.WHITE);
					}
				} //end else not centred
			} //end if range has height
		} //end if top and base are known
	} //end drawStratigraphicRange

	/** Draws Interval zones as colour shading on main plotting area.
	 * @param g Graphics
	 * @param x Left of panel
	 * @param y Top of chart plot area
	 * @param cp ChartProperties
	 * @param bp BlockProperties
	 * @param totalWidth Total width
	 */
	private void drawIGD(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode, float totalWidth) {
		// Shading is inset 0.1 on each side so it stays inside the panel's edge lines.
		x+=.1f;
		totalWidth-=0.2f;
		Iterator<DrawZone> it = intervals.iterator();
		while(it.hasNext()) {
			final DrawZone interval = it.next();
			if(bp == getBlock().prop || (interval.topDepth>=bp.min && interval.baseDepth<=bp.max)) {
				if(interval.lowColour!=null) g.paintRect(x, Math.min(interval.getYTop(), interval.getYBase()) + y+getPanelHeaderHeight(cp, mode), totalWidth, Math.abs(interval.getYBase() - interval.getYTop()), interval.uppColour, interval.lowColour);
				else {
					g.setColor(interval.uppColour);
					g.fillRect(x, Math.min(interval.getYTop(), interval.getYBase()) + y+getPanelHeaderHeight(cp, mode), totalWidth, Math.abs(interval.getYBase() - interval.getYTop()));
				}
			}
		} //end loop intervals
		g.setColor(Color.BLACK); //cancel fill colour
	} //end drawIGD

	/**
	 * Draws scale tick marks for taxon chart panel. Called by draw method.
	 * @param g Graphics
	 * @param bp BlockProperties
	 * @param xLeft Left edge of track
	 * @param ypos Top of panel
	 * @param trackWidth Track width
	 */
	private void drawScaleTicks(SBGraphics g, BlockProperties bp, float xLeft, float ypos, float trackWidth) {
		//determine tickInt
		float tickInt = p.maxWidth / p.cutoff;
		while(tickInt<1) tickInt*=10f;
		// tickInt is maxWidth/cutoff, multiplied by 10 until it is at least 1. Example: maxWidth
		// 20 and cutoff 100 give 0.2, raised to 2. Every fifth tick is 0.75 long, every tenth is
		// 1, and the others are 0.5, mirrored at top and base.
		int i=1;
		float xpos = xLeft;
		xpos+= tickInt;
		while(xpos<xLeft+trackWidth) {
			if(i%10==0) {
				g.drawLine(xpos, ypos, xpos, ypos+1);
				g.drawLine(xpos, ypos+bp.height, xpos, ypos+bp.height - 1);
			}
			else if(i%5==0) {
				g.drawLine(xpos, ypos, xpos, ypos+.75f);
				g.drawLine(xpos, ypos+bp.height, xpos, ypos+bp.height-.75f);
			}
			else {
				g.drawLine(xpos, ypos, xpos, ypos+.5f);
				g.drawLine(xpos, ypos+bp.height, xpos, ypos+bp.height - .5f);
			}
			i++;
			xpos += tickInt;
		} //end while
	}

	/** Draws grid. Gets called before other stuff drawn (i.e. after interval zones, but before taxon stuff).
	 * @param g Graphics
	 * @param xpos Left of panel
	 * @param y Top of panel
	 * @param cp ChartProperties
	 * @param bp BlockProperties, for depth range
	 */
	private void drawGrid(SBGraphics g, float xpos, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
		g.setDashStroke(.1f,1.7f);
		g.setColor(Color.LIGHT_GRAY);
		TickScheme tsf = new TickScheme();
		tsf.calcScaleLabels(getBlock().getTopDepth(), getBlock().getScale(), getBlock().prop.units);
		//find first label greater than top depth
		float depth = 0;

		final float x2 = xpos+getTracksWidth(); //x value of end of grid lines
		final double blockBaseDepth = getBlock().prop==bp ? getBlock().getBaseDepth() : bp.max;
		final double blockTopDepth = getBlock().prop==bp ? getBlock().getTopDepth() : bp.min;
		while(depth<blockTopDepth) depth+=tsf.labelInterval;
		// depth starts at 0 and steps by labelInterval to the first line at or below the top, so
		// grid lines fall on multiples of the interval. The 0.0029 slack keeps the base line
		// despite float drift.
		while(depth<=blockBaseDepth+0.0029f) { //prevent rounding error problems
			final float ypos = parent.getBlock().scaleDepth(depth) + y + getPanelHeaderHeight(cp, mode);
			g.drawLine(xpos, ypos, x2, ypos);
			depth+=tsf.labelInterval;
		}
		g.setColor(Color.BLACK);
	}

	/** Gets width of the panel, including tracks and any image panel.
	 * @param bp BlockProperties of block being drawn; not used at the moment
	 * @return horizontal panel width, in page coordinates
	 */
	@Override float getWidth(BlockProperties bp){
		float width = 0;
		if(p.showImages && images!=null && !images.isEmpty()) width +=p.imageWidth;
		width += getTracksWidth();
		return width;
	}

	/** Sums together separate track widths
	 * @return total panel width for tracks
	 */
	private float getTracksWidth() {
		float width = 0f;
		Iterator it = tracks.iterator();
		while(it.hasNext()) {
			TaxonTrack track = (TaxonTrack)it.next();
			width += track.width;
		}
		return width;
	}

	/** Gets sample from well corresponding to a particular position in the list of used analyses.
	 * @param pos position in list, counting from 0.
	 * @return required sample. Null if no sample corresponds.
	 */
	private Sample getSampFromPos(int pos) {
		int i=-1;
		try {
			for(Sample samp : getBlock().well.getSamples()) {
				for(Smpdtl smpdtl: samp.getAnalyses()) {
					if(parent.useAnalysis(smpdtl, true)) i++;
					if(i==pos) return samp;
				}
			}
		} catch(SQLException sql) {
			sql.printStackTrace();
			return null;
		} catch(SBException sbe) {
			sbe.printStackTrace();
			return null;
		}
		return null;
	}


	/** Sets default depth range for the block: from 20 m above the first sample to 20 m below the last,
	 * or from 0 to TD if there are no samples. */
	void setDefaultDepthRange() {
		try {
			if (getBlock().well.getSamples().size()>0) {
				// Uses the first and last entries of the sample list, in metres, with a 20 m
				// margin on each side.
				getBlock().setTopDepth((float)getBlock().well.getSamples().get(0).getDepth('M')-20f); //allow for overshoot
				getBlock().setBaseDepth((float)getBlock().well.getSamples().get(getBlock().well.getSamples().size()-1).getDepth('M')+20f); //allow for overshoot
			}
			else {
				getBlock().setTopDepth(0f);
				getBlock().setBaseDepth((float) getBlock().well.getTD());
			}
		} catch(Exception se) {
			System.out.println("Warning: top or base sample has null depth");
		}
		getBlock().getHeight();
	} //end setDefaultDepthRange

	/**
	 * Extracts the data for this panel from the well: tracks, curve data, and optionally images and interval zones.
	 */
	@Override void setData(ChartProperties cp, double[][] sections) throws SQLException, SBException {
		System.out.println("PanelTaxon ("+getCaption()+") setting data...");
		//ensure analyses are loaded
		getBlock().well.loadAnalyses();
		// specTypes is cleared so the subgroups reflect the current data.
		specTypes = null; //reset on full re-draw

		//Extract track data and create tracks
		switch(p.group) {
		case CAT: setDataCat(cp); break;
		case GENUS: setDataGenus(cp); break;
		case GROUP: setDataGroup(cp); break;
		case SITU:
		case CONF:
		case CV: setDataBoolean(cp); break;
		case SPEC: setDataSpecies(cp); break;
		case SUBTYPE: setDataSubType(cp); break;
		case TOTAL: setDataTotal(cp); break;
		default: assert false;
		}


		//optional images
		if(p.showImages) setDataImages(cp, sections);
		else images = null;

		//add intervals, if set
		if(p.interpSchID > 0) setDataIntervals(cp, sections);
		else intervals = null;

		//add observers to data sources
		if(getBlock().getInterp()!=null) getBlock().getInterp().addObserver(this);
	} //end setData

	/** Sets up and fills the data structures for a species based PanelTaxon.
	 * @param cp ChartProperties
	 * @throws SQLException
	 * @throws SBException
	 */
	private void setDataSpecies(ChartProperties cp) throws SQLException, SBException {
		//get list of taxa with occurrences
		LinkedList<Taxon> taxa = new LinkedList<Taxon>();
		getBlock().well.fillTaxonList(taxa, parent.getDiscID().getChar(), 0, 0);
		getBlock().well.sortTaxonList(taxa, parent.getDiscID().getChar(), p.sortType);

		//Filter according to settings (category, set, etc)
		LinkedList<Taxon> toRemove = new LinkedList<Taxon>(); //items to be removed
		// Filters are exclusive in this order: taxon, then category, then group, then set. Only
		// the first one set applies. With includeSubCats a category matches by mnemonic prefix, so
		// sub-categories sharing the prefix are kept.
		for(Taxon taxon : taxa) {
			if(filter_spec!=null) { //specific taxon filter
				if(taxon.getSpecID()!=filter_spec.getSpecID()) toRemove.add(taxon);
			}
			else if(filter_cat!=null) { //single category filter
				if(includeSubCats) {
					if(!taxon.getCatMnem().startsWith(filter_cat.getMnem())) toRemove.add(taxon);
				}
				else {
					if(!taxon.getCatMnem().equals(filter_cat.getMnem())) toRemove.add(taxon);
				}
			}
			else if(filter_group!=null) { //group filter
				if(!filter_group.isMember(taxon.getSpecID())) toRemove.add(taxon);
			}
			else if(filter_set!=null) { //set filter
				//keep if member of any group in the set
				boolean found = false;
				for(TxGroup group : filter_set.getGroups()) {
					if(group.isMember(taxon.getSpecID())) {
						found = true; //taxon found
						break;
					}
				}
				if(!found) toRemove.add(taxon);
			}
		} //end loop checking taxa and setting to remove
		// Removal happens after the loop because removing from taxa inside its own for-each would
		// throw ConcurrentModificationException.
		for(Taxon taxon : toRemove) taxa.remove(taxon); //remove any required

		final int n = taxa.size(); //number of taxa
		final String[] subgroups = getSubgroups(); //get subgroups
		final int m = subgroups.length; //number of subgroups
		tracks.clear();
		events = null; //reset and repopulate if needed
		Color[][] tcColours;
		// MULTI gives one track with a curve per taxon; SINGLE gives a track per taxon with a
		// curve per subgroup.
		if(p.track_style == PanelTaxonProperties.Track.MULTI) { //each taxon is its own curve
			nCurves = n;
			nTracks = 1;
			tcColours = new Color[nTracks][nCurves];
			String[] curveNames = new String[n];
			for(int i=0; i<n; i++) {
				Taxon t = taxa.get(i);
				String tString = t.toString(p.hdr_author);
				//if synonymy scheme set, add preferred name in brackets
				if(parent.synschID>0) {
					Taxon pref = t.getPreferred(parent.synschID);
					if(pref!=null) tString+=" ("+pref.toString(p.hdr_author)+")";
				}
				curveNames[i] = tString; //set curve name
			}
			TaxonTrack track = new TaxonTrack(null, "Species", curveNames, null);
			tracks.add(track);
		}
		else { //each taxon is its own track
			nCurves = m;
			nTracks = n;
			tcColours = new Color[nTracks][nCurves];
			Iterator it = taxa.iterator();
			int i = -1;
			while(it.hasNext()) {
				final Taxon taxon = (Taxon) it.next();
				String tName = taxon.toString(p.hdr_author);
				//if synonymy scheme set, add preferred name in brackets
				if(parent.synschID > 0) {
					try {
						Taxon pref = taxon.getPreferred(parent.synschID);
						if(pref!=null) {
							tName+= "  (";
							tName+= pref.toString(p.hdr_author, false);
							tName+= ")";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				AttributedString attString = taxon.toAttributedString(p.hdr_author, false, parent.synschID>0 ? parent.synschID:null);
				TaxonTrack track = new TaxonTrack(attString, tName, null, taxon);
				//check age ranges
				if(p.cmpStdID > 0) {
					CompositeStandard.AgeRange range = getDb().getCompositeStandard(p.cmpStdID).getAgeRange(taxon);
					if(range!=null) {
						track.minAge = range.getMinAge();
						track.maxAge = range.getMaxAge();
						setTrackUnits(track); //gets unit abbreviations and colours
					}
				} //end check for age units
				//add track
				tracks.add(track);
				//set colour
				Color colour;
				if(p.highlightGroup!=null && p.highlightGroup.isMember(taxon.getSpecID())) colour = p.highlightColour; //taxon highlighting
				else colour = getDefaultColour();
				i++;
				fillColourArray(colour, tcColours[i]);

				//add any well events for this taxon within the block depth range
				if(p.drawEvents && getBlock().getInterp()!=null && !getBlock().getInterp().getEvents().isEmpty()) {
					List<ChartObject> trackEvents = new LinkedList<ChartObject>();
					for(WellEvent ev : getBlock().getInterp().getEvents()) {
						if(ev.getEvent().getSpecID() == taxon.getSpecID()) {
							double depth = getBlock().well.getDepth(ev.getSample(), cp.correctDepths, cp.correctCuttings);
							// Only events strictly inside the block's depth range are kept; they
							// are sorted by depth below.
							if(depth > getBlock().getTopDepth() && depth < getBlock().getBaseDepth()) {
								ChartObject co = new ChartObject(ev, getBlock().scaleDepth((float)depth));
								//remove taxon name from event string
								String evString = ev.toString(false, false, false);
								// The track header already names the taxon, so the name is removed
								// from the event's label.
								if(evString.contains(taxon.toString(false, false, false))) evString = evString.replace(taxon.toString(false, false, false), "");
								co.plotName = evString.trim();
								co.corrDepth = depth;
								trackEvents.add(co);
							}
						}
					}
					if(!trackEvents.isEmpty()) {
						Collections.sort(trackEvents, new ChartObjectCompareDepth());
						// events is created on first use and sized to all tracks; tracks without
						// events keep a null row.
						if(events==null) events = new ChartObject[nTracks][];
						events[i] = trackEvents.toArray(new ChartObject[trackEvents.size()]);
					}
				} //end if adding events
			} //track (taxon) loop
		}
		//now add samples
		float[][][] sampleData = new float[parent.getnSamples()][n][m]; //profile data
		int[][] tally = new int[parent.getnSamples()][n]; //occurrence counts for semi-quantitative plotting
		AbnScheme[] abnSchemes = new AbnScheme[parent.getnSamples()]; //abundance scheme stored with each sample
		float[] sampleTotal = new float[parent.getnSamples()]; //used only if taking % of entire sample (RELATIVE_OUTER)
		curveData = new float[parent.getnSamples()][nTracks][nCurves]; //accumulated profile data - processed from sampleData
		curveLabels = new String[parent.getnSamples()][n];
		if(p.colourSuites) colours = new Color[parent.getnSamples()][nCurves]; //filled in per sample
		else colours = tcColours; //set already in track generation

		Iterator<Sample> sampleIt = (getBlock().well.getSamples(cp.correctDepths, cp.correctCuttings)).iterator();
		int nSample=0; //subscript for sampleData array
		while(sampleIt.hasNext()) {
			Sample sample = (Sample) sampleIt.next();
			Boolean sampleOutsideRange = isOutsideBlockRange(sample); //null if inside range
			for(Smpdtl smpdtl : sample.getAnalyses()) {
				if(parent.useAnalysis(smpdtl, false)) {
					if(sampleOutsideRange==null) {
						if(p.colourSuites) fillColourArray(smpdtl.getHeader().getColour(), colours[nSample]); //get colours if colouring based on suite
						abnSchemes[nSample] = getDb().getAbnScheme(smpdtl.getHeader().getAbnSchID(), false);
					}
					//Get accumulated abundance data
					Iterator<TaxonOcc> it = smpdtl.getOccurUnsorted().iterator();
					while(it.hasNext()) {
						final TaxonOcc fss = (TaxonOcc) it.next();
						if(useOcc(fss)) {
							int j = 0; //subscript for sampleData array for this occurrence
							//find subscript for this taxon...
							Iterator<Taxon> taxonIt = taxa.iterator();
							while(taxonIt.hasNext()) {
								final Taxon t = taxonIt.next();
								if(fss.getTaxon().getSpecID()==t.getSpecID()) break;
								else j++;
							}
							if(sampleOutsideRange==null) { //within range for block being drawn
								if(p.subgroup!=PanelTaxonProperties.SubGroup.CMF) {
									float count = 0f;
									switch(p.abn_style) {
									case Q:
										count = (float)fss.getDerivedCount(abnSchemes[nSample],
												p.useSplits ? smpdtl.getCoarse() : 0f,
														p.useSplits ? smpdtl.getMedium() : 0f,
																p.useSplits ? smpdtl.getFine() : 0f);
										break;
									case MIX:
										count = (float)fss.getTotalCount(p.useSplits ? smpdtl.getCoarse() : 0f,
												p.useSplits ? smpdtl.getMedium() : 0f,
														p.useSplits ? smpdtl.getFine() : 0f);
										break;
									case SEMIQ:
										if(abnSchemes[nSample] == null) throw new IllegalStateException("Abundance scheme null for header: "+smpdtl.getHeader());
										count = fss.isOutsideCount() ? 0 : (float)fss.getDerivedCount(abnSchemes[nSample]);
										break;
									case PA: count = fss.isOutsideCount() ? 0 : PA_COUNT; break;
									default: assert false;
									} //end switch abun_style
									//set value to record
									if(p.abn_style!= PanelTaxonProperties.Abundance.PA) {
										//normalise if chosen
										if(p.normaliseWeight && smpdtl.getWeight()>0.0029f) count *= p.normalWeight / smpdtl.getWeight();
										// Non-PA counts are summed across occurrences of the same
										// taxon in a row; PA overwrites instead. In MULTI style
										// only column 0 of each taxon is read later, as that
										// taxon's curve.
										sampleData[nSample][j][m>1 ? getSubgroupInt(fss) : 0]+= count;
									}
									else sampleData[nSample][j][m>1 ? getSubgroupInt(fss) : 0] = count; //overwrite if PA
								} //end if not separating by size fraction
								else { //abundance based on fractions
									switch(p.abn_style) {
									case Q:
										sampleData[nSample][j][0]+= (float)fss.getDerivedCount(abnSchemes[nSample], TaxonOcc.SizeFraction.COARSE);
										sampleData[nSample][j][1]+= (float)fss.getDerivedCount(abnSchemes[nSample], TaxonOcc.SizeFraction.MEDIUM);
										sampleData[nSample][j][2]+= (float)fss.getDerivedCount(abnSchemes[nSample], TaxonOcc.SizeFraction.FINE);
										break;
									case MIX:
										sampleData[nSample][j][0]+= (float) fss.getCoarse();
										sampleData[nSample][j][1]+= (float) fss.getMedium();
										sampleData[nSample][j][2]+= (float) fss.getFine();
										break;
									default: throw new SBException("Attempt to use split-factor sub-grouping for "+p.abn_style.toString());
									}
								} //end if sub-grouping by size fraction
								//add to tally for semi-quant
								if(!fss.isOutsideCount()) tally[nSample][j]++;
								setLabel(fss, nSample, j, true, p.abn_style== PanelTaxonProperties.Abundance.MIX, true ); //sets flags, eg Rw, Cv, ?
							}
							if(p.track_style == PanelTaxonProperties.Track.SINGLE && !fss.getCaved() && !fss.getReworked()) {
								// Out-of-range samples still mark the range. An above-block sample
								// sets the top to -1 and a below-block sample sets the base to -1.
								// nSample is then the current in-range row count.
								tracks.get(j).setDataRange(nSample, sampleOutsideRange);
							} //set sample range if not caved or reworked
						} // end if used occurrence
						//if using relative_outer, get total abundance for entire sample
						if(p.calc_style == PanelTaxonProperties.Calc.RELATIVE_OUTER && sampleOutsideRange == null && parentUseOcc(fss)) {
							sampleTotal[nSample]+= getDerivedCount(fss, smpdtl, abnSchemes[nSample]);
						}
					} // end while loop through occurrences
					// Rows are counted per used analysis, not per sample. A sample with two used
					// analyses in range fills two rows, and out-of-range samples fill none. The
					// arrays are sized by parent.getnSamples(), which must agree with this count.
					if(sampleOutsideRange==null) nSample++;
				} // end if using header
			} //end loop through headers
		} //end sample loop

		//If using semi-quantitative abundance, convert to bin values here
		if(p.abn_style.setSemiQuant()) setSemiQuant(sampleData, tally, abnSchemes, n);
		copySampleData(sampleData, m, cp, sampleTotal, null);
	} //end setDataSpecies method

	/** Sets up and fills the data structures for a taxon group based PanelTaxon.
	 * @param cp ChartProperties
	 * @throws SQLException
	 * @throws SBException
	 */
	private void setDataGroup(final ChartProperties cp) throws SQLException, SBException {
		// Group tracks need a list of groups: the panel's own set, else the parent's set, else the
		// single filter group.
		if(filter_set == null && filter_group ==null && parent.filter_set==null) throw new SBException("Cannot group by taxon group unless filtered by set or group");
		//get list of groups
		List<TxGroup> groups;
		if(filter_set!=null) groups = filter_set.getGroups();
		else if(parent.filter_set!=null) groups = parent.filter_set.getGroups(); //get global ('parent') set
		else {
			groups = new LinkedList<TxGroup>();
			groups.add(filter_group);
		}
		final int n = groups.size();
		final String[] subgroups = getSubgroups();
		final int m = subgroups.length;

		if(p.track_style == PanelTaxonProperties.Track.MULTI) {
			nCurves = n;
			nTracks = 1;
		}
		else {
			nCurves = m;
			nTracks = n;
		}
		final Color[] tcColours = new Color[n]; //track- or curve-specific colours
		final String[] names = new String[n];
		for(int i=0; i<n; i++) {
			// Observing each group makes its changes reach update(), which always passes TxGroup
			// notices on.
			groups.get(i).addObserver(this);
			tcColours[i] = groups.get(i).getColour();
			names[i] = groups.get(i).getName();
		}

		if(p.colourSuites) colours = new Color[parent.getnSamples()][nCurves]; //filled in per sample
		else colours = new Color[nTracks][nCurves];

		tracks.clear();
		for(int i=0; i<nTracks; i++) {
			//Create track
			TaxonTrack newTrack;
			if(p.track_style == PanelTaxonProperties.Track.MULTI) {
				newTrack = new TaxonTrack(null, "Groups", names, null);
				if(!p.colourSuites) colours[i] = tcColours;
			}
			else {
				newTrack = new TaxonTrack(null, names[i], subgroups, null);
				if(!p.colourSuites) fillColourArray(tcColours[i], colours[i]); //distribute colours around for subgroups
				if(p.cmpStdID>0) {
					//Set overall age range of the group's taxa
					CompositeStandard std = getDb().getCompositeStandard(p.cmpStdID);
					TxGroup group = groups.get(i);
					Double minAge = null, maxAge=null;
					for(Taxon t : getDb().getTxGroupTaxa(group)) {
						CompositeStandard.AgeRange r = std.getAgeRange(t);
						// One taxon without an age range voids the whole group's range. Otherwise
						// both ends of every range widen the min and max. Example: ranges 5–10 and
						// 8–15 give 5 to 15.
						if(r==null) { //no age data for a taxon: ignore all age data for this group
							minAge = maxAge = null;
							break;
						}
						else {
							if(r.getMinAge()!=null) {
								if(minAge == null ||  r.getMinAge()<minAge) minAge = r.getMinAge();
								if(maxAge==null || r.getMinAge()>maxAge) maxAge = r.getMinAge();
							}
							if(r.getMaxAge()!=null) {
								if(maxAge==null || r.getMaxAge()>maxAge) maxAge = r.getMaxAge();
								if(minAge==null || r.getMaxAge()<minAge) minAge = r.getMaxAge();
							}
						}
					}
					//store in track
					if(minAge!=null || maxAge!=null) {
						newTrack.minAge = minAge;
						newTrack.maxAge = maxAge;
						setTrackUnits(newTrack); //gets unit abbreviations and colours
					}
				}
			}
			tracks.add(newTrack);
		}

		curveData = new float[parent.getnSamples()][nTracks][nCurves];
		curveLabels = new String[parent.getnSamples()][nTracks];

		//now add samples
		fillSampleData(cp, groups.toArray(), m, n);

	} //end setDataGroup method

	/** Sets up and fills the data structures for a category-based PanelTaxon.
	 * @param cp ChartProperties
	 * @throws SQLException
	 * @throws SBException
	 */
	private void setDataCat(ChartProperties cp) throws SQLException, SBException {
		//Step through every sample and smpdtl, collecting categories of used occurrences
		LinkedList<Category> cats = new LinkedList<Category>();
		Category c;
		Iterator sampleIt = getBlock().well.getSamples().iterator();
		while(sampleIt.hasNext()) {
			final Sample sample = (Sample) sampleIt.next();
			for(Smpdtl smpdtl : sample.getAnalyses()) {
				if(parent.useAnalysis(smpdtl, true)) {
					Iterator<TaxonOcc> it = smpdtl.getOccurUnsorted().iterator(); //unsorted is quicker, and we don't need it here
					while(it.hasNext()) {
						final TaxonOcc occ = (TaxonOcc) it.next();
						if(useOcc(occ)) {
							c = getDb().getCategory(occ.getTaxon().getCatMnem());
							if(!cats.contains(c)) cats.add(c);
						}
					}
				} //end if analysis
			} //end loop analyses
		} //end loop samples
		final int n = cats.size(); //number of categories
		Collections.sort(cats);
		final Color[] tcColours= new Color[n]; //track- or curve-specific colours
		final String[] names = new String[n];
		for(int i=0; i<cats.size(); i++) {
			tcColours[i] = cats.get(i).getColour();
			names[i] = cats.get(i).getMnem();
		}
		final int m = setTracks(names, null, tcColours, n); //returned value is number of subgroups
		//now add samples
		fillSampleData(cp, names, m, n);
	} //end setDataCat method

	/** Sets up and fills the data structures for a genus based PanelTaxon
	 * @param cp ChartProperties
	 * @throws SQLException
	 * @throws SBException
	 */
	private void setDataGenus(ChartProperties cp) throws SQLException, SBException {
		//Step through every sample and smpdtl, collecting genera of used occurrences
		LinkedList<Genus> genera = new LinkedList<Genus>();
		Genus g;
		Iterator sampleIt = getBlock().well.getSamples().iterator();
		while(sampleIt.hasNext()) {
			final Sample sample = (Sample) sampleIt.next();
			for(Smpdtl smpdtl : sample.getAnalyses()) {
				if(parent.useAnalysis(smpdtl, true)) {
					Iterator<TaxonOcc> it = smpdtl.getOccurUnsorted().iterator(); //unsorted is quicker, and we don't need it here
					while(it.hasNext()) {
						final TaxonOcc occ = (TaxonOcc) it.next();
						if(useOcc(occ)) {
							g = occ.getTaxon().getGenus();
							if(!genera.contains(g)) genera.add(g);
						}
					}
				}
			}
		}
		final int n = genera.size(); //number of genera
		Collections.sort(genera);
		final Color[] tcColours= new Color[n]; //track- or curve-specific colours
		final AttributedString[] attNames = new AttributedString[n];
		for(int i=0; i<genera.size(); i++) {
			tcColours[i] = getDefaultColour();
			attNames[i] = genera.get(i).toAttributedString(false);
		}
		final int m = setTracks(genera.toArray(), attNames, tcColours, n); //returned value is number of subgroups
		//now add samples
		fillSampleData(cp, genera.toArray(), m, n);
	} //end setDataGenus method

	/** Sets up and fills the data structures for a species-type-based PanelTaxon
	 * @param cp ChartProperties
	 * @throws SQLException
	 * @throws SBException
	 */
	private void setDataSubType(ChartProperties cp) throws SQLException, SBException {
		//Step through every sample and smpdtl, collecting species types of used occurrences
		LinkedList<String> types = new LinkedList<String>();
		String type;
		Iterator sampleIt = getBlock().well.getSamples().iterator();
		while(sampleIt.hasNext()) {
			final Sample sample = (Sample) sampleIt.next();
			for(Smpdtl smpdtl : sample.getAnalyses()) {
				if(parent.useAnalysis(smpdtl, true)) {
					Iterator<TaxonOcc> it = smpdtl.getOccurUnsorted().iterator(); //unsorted is quicker, and we don't need it here
					while(it.hasNext()) {
						final TaxonOcc occ = (TaxonOcc) it.next();
						if(useOcc(occ)) {
							type = occ.getSpecTypeString();
							if(!types.contains(type)) types.add(type);
						}
					}
				}
			}
		}
		final int n = types.size(); //number of types
		Collections.sort(types);
		final Color[] tcColours= new Color[n]; //track- or curve-specific colours
		final String[] names = new String[n];
		for(int i=0; i<types.size(); i++) {
			tcColours[i] = getDefaultColour();
			names[i] = types.get(i);
		}
		final int m = setTracks(names, null, tcColours, n); //returned value is number of subgroups
		//now add samples
		fillSampleData(cp, names, m, n);
	} //end setDataSubType

	/** Sets up and fills the data structures for a two-way grouping:
	 * in-situ/reworked, confident/questionable ID, or caved/not caved.
	 * @param cp ChartProperties
	 * @throws SQLException
	 * @throws SBException
	 */
	private void setDataBoolean(ChartProperties cp) throws SQLException, SBException {
		final int n=2;
		final Color[] tcColours= new Color[] {new Color(51,102,204), new Color(204,51,51)}; //blue, red
		String[] curveNames;
		switch(p.group) {
		case SITU: curveNames = new String[] {"In-situ","Rw"}; break;
		case CONF: curveNames = new String[] {"Confident", "Questionable"}; break;
		case CV: curveNames = new String[] {"Not Caved", "Caved"}; break;
		default: curveNames = null; assert false;
		}
		final int m = setTracks(curveNames, null, tcColours, n); //returned value is number of subgroups
		//now add samples
		fillSampleData(cp, curveNames, m, n);
	} //end setDataBoolean

	/** Simple total abundance method
	 * @param cp ChartProperties
	 * @throws SQLException
	 * @throws SBException
	 */
	private void setDataTotal(ChartProperties cp) throws SQLException, SBException {
		final int n=1;
		String trackTitle=PanelTaxonProperties.Group.TOTAL.getTrackAdj()+" "+getDataInclusionDescriptor();
		int m = setTracks(new String[] {trackTitle}, null, new Color[] {getDefaultColour()}, n);
		fillSampleData(cp, null, m, n);
	}

	/** Fills the data structures (incl. sampleData and tally) for a grouped PanelTaxon
	 * @param cp ChartProperties
	 * @param objs Objects to get abundance for (categories, genera, groups, sub-type names or boolean options), or null for total
	 * @param m Number of subgroup curves
	 * @param n Number of groups
	 * @throws SQLException
	 * @throws SBException
	 */
	private void fillSampleData(ChartProperties cp, Object[] objs, int m, int n) throws SQLException, SBException {
		assert objs == null || objs.length == n;
		float[][][] sampleData = new float[parent.getnSamples()][n][m]; //profile data
		float[] sampleTotal = p.calc_style == PanelTaxonProperties.Calc.RELATIVE_OUTER ? new float[parent.getnSamples()] : null; //used only if taking % of entire sample (RELATIVE_OUTER)
		// One HashMap per row and track, keyed by taxon. An entry stays null until an occurrence
		// needs counting.
		HashMap[][] tally = new HashMap[parent.getnSamples()][n]; //counts per taxon, for richness, diversity and semi-quantitative plotting
		AbnScheme[] abnSchemes = new AbnScheme[parent.getnSamples()]; //abundance scheme stored with each sample
		Iterator sampleIt = (getBlock().well.getSamples(cp.correctDepths, cp.correctCuttings)).iterator();
		int nSample=0; //subscript for sampleData array
		while(sampleIt.hasNext()) {
			final Sample sample = (Sample) sampleIt.next();
			Boolean sampleOutside = isOutsideBlockRange(sample); //null if inside range
			for(Smpdtl smpdtl : sample.getAnalyses()) {
				if(parent.useAnalysis(smpdtl, false)) {
					if(sampleOutside==null) {
						if(p.colourSuites) fillColourArray(smpdtl.getHeader().getColour(), colours[nSample]); //get colours if colouring based on suite
						abnSchemes[nSample] = getDb().getAbnScheme(smpdtl.getHeader().getAbnSchID(), false);
					}
					//Get accumulated abundance data
					Iterator it = smpdtl.getOccur().iterator();
					while(it.hasNext()) {
						final TaxonOcc fss = (TaxonOcc) it.next();
						if(useOcc(fss)) {
							Integer j = null; //column for sampleData array for this occurrence
							//find subscript for this object (genus, category etc)
							switch(p.group){
							case GENUS:
								int i = 0;
								while(i<n) {
									if(((Genus)objs[i]).getGenID() == fss.getTaxon().getGenID()) {
										j = i;
										break;
									}
									i++;
								}
								break;
							case CAT:
							case SUBTYPE:
								String compString = "";
								switch(p.group) {
								case CAT: compString = fss.getTaxon().getCatMnem(); break;
								case SUBTYPE: compString = fss.getSpecTypeString(); break;
								default: assert false;
								}
								i = 0;
								while(i<n) {
									if(compString.equals(objs[i])) {
										j = i;
										break;
									}
									i++;
								}
								break;
							// A taxon in several groups counts only in the first matching group,
							// in set order.
							case GROUP: //first group containing the taxon
								i = 0;
								while(i<n) {
									if(((TxGroup)objs[i]).isMember(fss.getTaxon().getSpecID())) {
										j = i;
										break;
									}
									i++;
								}
								break;
							// These indices match the curve names set in setDataBoolean: 0 for the
							// false case, 1 for the true one.
							case SITU: j = fss.getReworked() ? 1 : 0; break; //In-situ vs Rw
							case CONF: j = fss.getQuestionable() ? 1 : 0; break; //Confident vs Questionable
							case CV: j = fss.getCaved() ? 1 : 0; break; //Not Caved vs Caved
							default: j=0; //eg TOTAL grouping
							}

							//Record data
							if(sampleOutside == null) {
								assert j!=null;
								countOcc(sampleData, nSample, j, m, fss, smpdtl, abnSchemes[nSample], tally);
								// Rw flags are left off when grouping by in-situ/reworked, and ?
								// flags when grouping by confidence, since the grouping already
								// separates them.
								setLabel(fss, nSample, j, p.group!=PanelTaxonProperties.Group.SITU,
										p.abn_style== PanelTaxonProperties.Abundance.MIX,
										p.group!=PanelTaxonProperties.Group.CONF);
							} //end if inside block range
							if(p.track_style == PanelTaxonProperties.Track.SINGLE && j!=null && !fss.getCaved() && !fss.getReworked()) {
								tracks.get(j).setDataRange(nSample, sampleOutside);
							} //set sample range if not caved or reworked
						} // end if used occurrence
						//if using relative_outer, get total abundance for entire sample
						if(p.calc_style == PanelTaxonProperties.Calc.RELATIVE_OUTER && sampleOutside==null && parentUseOcc(fss)) {
							sampleTotal[nSample]+= getDerivedCount(fss, smpdtl, abnSchemes[nSample]);
						}
					} // end while loop through occurrences
					if(sampleOutside==null) nSample++;
				} // end if using header
			} //end loop through headers
		} //end sample loop

		//If using semi-quantitative abundance, convert to bin values here
		if(p.abn_style.setSemiQuant()) setSemiQuant(sampleData, tally, abnSchemes, n);
		copySampleData(sampleData, m, cp, sampleTotal, tally);
	} //end fillSampleData method

	/** Gets derived count for a TaxonOcc, using PanelTaxonProperties settings incl. splitfactors and weight normalisation.
	 * @param fss TaxonOcc to get count for
	 * @param smpdtl Smpdtl, for splitfactors
	 * @param abnScheme AbnScheme, for decoding
	 * @return count value, for plotting.
	 */
	private float getDerivedCount(TaxonOcc fss, Smpdtl smpdtl, AbnScheme abnScheme) {
		double derivedCount = fss.getDerivedCount(p.abn_style != PanelTaxonProperties.Abundance.MIX ? abnScheme : null, //use abun scheme unless MIX
				p.useSplits ? smpdtl.getCoarse() : 0f, p.useSplits ? smpdtl.getMedium() : 0f, p.useSplits ? smpdtl.getFine() : 0f);  //use splitfactors if set
		//normalise if chosen
		if(p.normaliseWeight && smpdtl.getWeight()>0) derivedCount *= p.normalWeight / smpdtl.getWeight();
		return (float)derivedCount;

	}

	/** Gets the value to plot for an occurrence and adds it to the sample data array. Also records per-taxon counts in tally.
	 * @param sampleData Data array
	 * @param nSample
	 * @param j
	 * @param m
	 * @param fss TaxonOcc to get count for
	 * @param smpdtl Smpdtl, for splitfactors
	 * @param abnScheme AbnScheme to use
	 * @param tally HashMap[][] for recording counts per taxon
	 */
	private void countOcc(float[][][] sampleData, int nSample, int j, int m, TaxonOcc fss, Smpdtl smpdtl, AbnScheme abnScheme, HashMap[][] tally) {
		//add to tally for richness, diversity and semi-quant
		if(!fss.isOutsideCount() && (p.calc_style == PanelTaxonProperties.Calc.SHANNON || p.calc_style == PanelTaxonProperties.Calc.RICHNESS || p.abn_style.setSemiQuant())) {
			// The tally maps each Taxon to its summed derived count. Richness and semi-quant use
			// the number of keys; Shannon uses the values.
			if(tally[nSample][j]==null) tally[nSample][j] = new HashMap();
			if(tally[nSample][j].get(fss.getTaxon())==null) tally[nSample][j].put(fss.getTaxon(), getDerivedCount(fss, smpdtl, abnScheme));
			else {
				float count = (Float)tally[nSample][j].get(fss.getTaxon());
				count += getDerivedCount(fss, smpdtl, abnScheme);
				tally[nSample][j].put(fss.getTaxon(), count);
			}
		}
		//Record data for this occurrence (even if outside count)
		switch(p.calc_style) {
		// RICHNESS adds 1 per occurrence. SHANNON keeps the total count in column 0 as the
		// denominator used by copySampleDataTracks.
		case RICHNESS: sampleData[nSample][j][m>1 ? getSubgroupInt(fss) : 0]+= 1; break;
		case SHANNON: sampleData[nSample][j][0] += //total count, used later for diversity
			getDerivedCount(fss, smpdtl, abnScheme);
		break;
		default:
			if(p.subgroup!=PanelTaxonProperties.SubGroup.CMF) sampleData[nSample][j][m>1 ? getSubgroupInt(fss) : 0]+= getDerivedCount(fss, smpdtl, abnScheme);
			else {  //abundance based on size fractions
				sampleData[nSample][j][0]+= (float)fss.getDerivedCount(p.abn_style != PanelTaxonProperties.Abundance.MIX ? abnScheme : null, TaxonOcc.SizeFraction.COARSE);
				sampleData[nSample][j][1]+= (float)fss.getDerivedCount(p.abn_style != PanelTaxonProperties.Abundance.MIX ? abnScheme : null, TaxonOcc.SizeFraction.MEDIUM);
				sampleData[nSample][j][2]+= (float)fss.getDerivedCount(p.abn_style != PanelTaxonProperties.Abundance.MIX ? abnScheme : null, TaxonOcc.SizeFraction.FINE);
			}
		} //end switch
	}

	/**
	 * Creates track objects for each group, and creates arrays for colours and profile data.
	 * @param objs The objects associated with the tracks - eg genus/category etc. May be plain Strings.
	 * @param attNames AttributedString labels for each track, or null
	 * @param tcColours Track- or curve-specific colours for each track.
	 * @param n Number of groups
	 * @return m, number of subgroup curves
	 */
	private int setTracks(Object[] objs, AttributedString[] attNames, Color[] tcColours, int n) throws SBException, SQLException {
		assert objs.length == tcColours.length;
		assert objs.length == n;
		// String entries are nulled only in this copy. The caller's array keeps its Strings
		// because fillSampleData later matches CAT and SUBTYPE occurrences against those names
		// with equals.
		Object[] objects = Arrays.copyOf(objs, n); //make copy so can 'nullify' if passed String
		final String[] subgroups = getSubgroups();
		final int m = subgroups.length;

		if(p.track_style == PanelTaxonProperties.Track.MULTI) {
			nCurves = n;
			nTracks = 1;
		}
		else {
			nCurves = m;
			nTracks = n;
		}

		if(p.colourSuites) colours = new Color[parent.getnSamples()][nCurves]; //filled in per sample
		else colours = new Color[nTracks][nCurves];

		String[] names = new String[objects.length];
		for(int j=0; j<objects.length; j++) {
			names[j] = objects[j] instanceof Genus ? ((Genus)objects[j]).toString(true) : objects[j].toString();
			if(objects[j] instanceof String) objects[j] = null;
		}
		tracks.clear();
		for(int i=0; i<nTracks; i++) {
			//Create track
			TaxonTrack newTrack;
			if(p.track_style == PanelTaxonProperties.Track.MULTI) {
				newTrack = new TaxonTrack(null, p.group.getTrackAdj(), names, null);
				if(!p.colourSuites) colours[i] = tcColours;
			}
			else {
				newTrack = new TaxonTrack(attNames!=null ? attNames[i] : null, names[i], subgroups, objects[i]);
				if(!p.colourSuites) fillColourArray(tcColours[i], colours[i]); //distribute colours around for subgroups
			}
			tracks.add(newTrack);
		}

		curveData = new float[parent.getnSamples()][nTracks][nCurves];
		curveLabels = new String[parent.getnSamples()][nTracks];

		return m;
	}

	/** Species types of used occurrences, in order found. */
	List<Integer> specTypes = null;

	/** Records list of species types of used occurrences, if not already set.
	 * @throws SBException
	 * @throws SQLException
	 */
	private void setSpecTypes() throws SBException, SQLException {
		// The list is cached until setData resets it; an empty list is recomputed.
		if(specTypes!=null && !specTypes.isEmpty()) return; //already set
		specTypes = new LinkedList<Integer>();
		int type;
		Iterator sampleIt = getBlock().well.getSamples().iterator();
		while(sampleIt.hasNext()) {
			final Sample sample = (Sample) sampleIt.next();
			for(Smpdtl smpdtl : sample.getAnalyses()) {
				if(parent.useAnalysis(smpdtl, true)) {
					Iterator<TaxonOcc> it = smpdtl.getOccurUnsorted().iterator(); //unsorted is quicker, and we don't need it here
					while(it.hasNext()) {
						final TaxonOcc occ = (TaxonOcc) it.next();
						if(useOcc(occ)) {
							type = occ.getSpecType();
							if(!specTypes.contains(type)) specTypes.add(type);
						} //end if useOcc(occ)
					}
				}
			}
		}
	}

	/** Fills array of colours, each lighter than the previous one, starting from a base colour.
	 * @param baseColour initial colour
	 * @param colourArray colour array to set
	 */
	private static void fillColourArray(Color baseColour, Color[] colourArray) {
		int c=0;
		Color colour = baseColour;
		// Index 0 is written unconditionally, so colourArray must have at least one element. Each
		// later entry is SB.getLighterColour of the one before.
		colourArray[c] = colour;
		c++;
		while(c<colourArray.length) {
			colourArray[c] = colour = SB.getLighterColour(colour);
			c++;
		}
	}

	/**
	 * Gets names of sub-groups: either species type names, or the fixed names of the subgroup option.
	 * @return Array of String names of sub-groups.
	 */
	private String[] getSubgroups() throws SBException, SQLException {
		String[] subgroups;
		// Subgroup options without fixed names subgroup by species type, in the order the types
		// are first found in the well.
		if(p.subgroup.getGroupNames() == null) {
			setSpecTypes();
			subgroups = new String[specTypes.size()];
			for(int i=0; i<specTypes.size(); i++) subgroups[i] = getDb().getSpecType(specTypes.get(i));
			return subgroups;
		}
		else { //just return values already set (will be SITU, CONF etc)
			subgroups = p.subgroup.getGroupNames();
		}
		return subgroups;
	}

	/**
	 * Returns the subgroup column for an occurrence, depending on how the PanelTaxon is set.
	 * @param fss Occurrence
	 * @return The column in which to add it to the profile data array, or 0 for non-subgrouped
	 */
	private int getSubgroupInt(TaxonOcc fss) {
		switch(p.subgroup) {
		case SITU: if(fss.getReworked()) return 1; else return 0;
		case CONF: if(fss.getQuestionable()) return 1; else return 0;
		case SUBTYPE:
			for(int i=0; i<specTypes.size(); i++) {
				if(fss.getSpecType() == specTypes.get(i)) return i;
			}
			return 0;
		} //end switch
		return 0;
	}

	/** Semi-quantitative treatment method.
	 * If SEMIQ, converts the mean count per occurrence to an abundance class index, scaled to the scheme with most classes.
	 * If PA, sets all presence values to PA count.
	 * @param sampleData Array to set values for - only value [x][y][0] gets changed
	 * @param tally Number of occurrences per sample and track
	 * @param abnSchemes The abundance schemes applied to each sample
	 * @param n The number of tracks
	 * @throws SBException
	 */
	private void setSemiQuant(final float[][][] sampleData, final int[][] tally, final AbnScheme[] abnSchemes, int n) throws SBException {
		switch(p.abn_style) {
		case SEMIQ:
			if(abnSchemes==null || abnSchemes.length!=sampleData.length) throw new IllegalArgumentException("Abundance scheme array invalid in setSemiQuant()");
			//get scheme with most number of classes
			int maxClasses = 0;
			// Every row up to getnSamples() is dereferenced here, so each plotted row must have
			// been given a scheme before this runs.
			for (int k=0; k<parent.getnSamples(); k++) {
				int nClasses = abnSchemes[k].getNClasses();
				if(nClasses>maxClasses) maxClasses = nClasses;
			}
			//now set values
			for (int i=0; i<parent.getnSamples(); i++) {
				for(int j=0; j<n; j++) {
					if(sampleData[i][j][0]>0 && tally[i][j]>0) {
						// The mean count per occurrence is truncated to an int. Its class index is
						// raised by 1 so the lowest class still plots, then scaled by the integer
						// ratio of the largest scheme's class count to this scheme's. Example: a
						// sum of 30 over 3 occurrences gives 10. If that is index 1 in a 3-class
						// scheme and the largest scheme has 6 classes, the value is 2 × 2 = 4.
						// With 4 and 6 classes the ratio is 1.
						int count = (int)(sampleData[i][j][0]/tally[i][j]);
						int index = abnSchemes[i].getIndex(count) + 1; //+1 so that lowest class has non-zero value
						sampleData[i][j][0] = index * (maxClasses / abnSchemes[i].getNClasses());
					}
				} //j loop - n
			} //i loop - n samples
			break;
		case PA: //if present, set to PA count
			for (int i=0; i<parent.getnSamples(); i++) {
				for(int j=0; j<n; j++) {
					if(tally[i][j]>0) sampleData[i][j][0] = PA_COUNT;
				}
			}
			break;
		} //end switch
	}

	/** Semi-quantitative treatment method for tally maps. Converts to occurrence counts and calls the main method.
	 * @param sampleData Array to set values for - only value [x][y][0] gets changed
	 * @param mapTally HashMap[][] of tally data
	 * @param abnSchemes The abundance schemes applied to each sample
	 * @param n The number of tracks
	 * @throws SBException
	 */
	private void setSemiQuant(final float[][][] sampleData, final HashMap[][] mapTally, final AbnScheme[] abnSchemes, int n) throws SBException {
		//convert to int array
		int[][] tally = new int[mapTally.length][n];
		for(int i=0; i<mapTally.length; i++) {
			HashMap[] hashArr = mapTally[i];
			for(int j=0; j<hashArr.length; j++) {
				// A row's tally here is the number of distinct taxa in its map, not the number of
				// occurrences.
				tally[i][j] = hashArr[j]!=null ? hashArr[j].size() : 0;
			}
		}
		setSemiQuant(sampleData, tally, abnSchemes, n);
	}

	/**
	 * Sets unit names and colours for the min and max ages of a track, from the interval scheme.
	 * @param track Track to set units for
	 */
	private void setTrackUnits(TaxonTrack track) throws SQLException, SBException {
		if(p.schID<=0) return;
		IGDScheme scheme = getDb().getIGDScheme(p.schID);
		IGDUnit unit = null, unit2;
		if(track.minAge!=null) {
			unit = scheme.findUnit(track.minAge);
			if(unit!=null) {
				track.unit1 = unit.getAbr();
				// The abbreviation is used unless it is null or schAbrs is off.
				if(track.unit1 == null || !p.schAbrs) track.unit1 = unit.getName();
				track.col1 = unit.getColour();
			}
		}
		if(track.maxAge!=null) {
			unit2 = scheme.findUnit(track.maxAge);
			// unit2 is set only when the max age falls in a different unit from the min age (or
			// the min age has none), so a range within one unit shows that unit once.
			if(unit2!=null && (unit!=null && unit2!=unit || unit==null)) {
				track.unit2 = unit2.getAbr();
				if(track.unit2 == null || !p.schAbrs) track.unit2 = unit2.getName();
				track.col2 = unit2.getColour();
			}
		}
	} //end setTrackUnits method

	/** Converts sample data to accumulated curve data, sorting tracks if single-curve tracks, and sets track widths. */
	private void copySampleData(float[][][] sampleData, int m, ChartProperties cp, float[] trackTotals, HashMap[][] tally) {

		if(p.track_style == PanelTaxonProperties.Track.MULTI) { //single track, stacked curves
			float maxWidth = 0; //max width represented by data
			for(int i=0; i<parent.getnSamples(); i++) {
				float w = copySampleDataCurves(sampleData[i], i, trackTotals!=null ? trackTotals[i] : 0);
				if(w>maxWidth) maxWidth=w;
			}
			final TaxonTrack track = tracks.get(0);
			track.width = maxWidth;
		}
		else { //multiple tracks
			// Tracks are sorted before the per-sample copy because sortTracks also reorders
			// curveLabels, colours and events. copySampleDataTracks then prepends abundance values
			// to the reordered labels.
			sampleData = sortTracks(sampleData, tally);
			for(int i=0; i<parent.getnSamples(); i++) copySampleDataTracks(sampleData[i], i, m, trackTotals!=null ? trackTotals[i] : 0, tally!=null ? tally[i] : null);
			// Room for event labels is added after the data widths are set, so it comes on top of
			// them.
			if(events!=null) setTrackWidthEvents(cp);
		}
		// Empty tracks are removed last, after sorting and width setting.
		if(p.clearEmptyTracks) clearEmptyTracks();

	} //end copySampleData

	/**
	 * Handler for copySampleData when drawing multiple curves in one track.
	 * @param sampleData data for one sample
	 * @param nSample sample number
	 * @param sampleTotal whole-sample total (RELATIVE_OUTER)
	 * @return width needed for this sample
	 */
	private float copySampleDataCurves(float[][] sampleData, int nSample, float sampleTotal) {
		float maxWidth = p.minWidth;
		for(int i=0; i<nCurves; i++) {
			float j = sampleData[i][0];
			// Curves are made cumulative: values 2, 3 and 5 are stored as 2, 5 and 10, so the last
			// curve holds the sample total.
			if(i>0) j+=curveData[nSample][0][i-1]; //add accumulated value of previous curves
			// Track width follows the cumulative total. Below cutoff it is total × horzScale
			// (never less than minWidth); at or above cutoff it is maxWidth.
			if(i==(nCurves-1)) {
				if(j<p.cutoff) {
					if(j*p.horzScale>maxWidth) maxWidth = j*p.horzScale;
				}
				else maxWidth = p.maxWidth;
			}
			curveData[nSample][0][i] = j;
		}
		float total = sampleTotal; //Whole-sample total
		switch(p.calc_style) {
		// RELATIVE has no break. It sets the total to this sample's own sum and falls through to
		// share the percentage conversion with RELATIVE_OUTER, which uses the whole-sample total.
		// Example: cumulative values 2, 5, 10 with a total of 10 become 20, 50, 100. Percentage
		// plots always take maxWidth.
		case RELATIVE: //sum of this sample
			total = curveData[nSample][0][nCurves-1];
		case RELATIVE_OUTER:
			maxWidth = p.maxWidth;
			//convert to percentages
			for(int i=nCurves-1; i>-1; i--) {
				if(curveData[nSample][0][i]>0) curveData[nSample][0][i] = curveData[nSample][0][i]/total * 100f;
			}
			break;
		}
		return maxWidth;
	}

	/**
	 * Handler for copySampleData when drawing multiple tracks.
	 * @param sampleData data for one sample
	 * @param nSample Current sample
	 * @param m Number of subgroups
	 * @param sampleTotalOuter Whole-sample total, used for RELATIVE_OUTER
	 * @param tally per-taxon counts for each track, for diversity
	 */
	private void copySampleDataTracks(float[][] sampleData, int nSample, int m, float sampleTotalOuter, HashMap[] tally) {
		float sampletotal = 0; //total over all tracks in this sample

		//1. Work out relevant total
		if(p.calc_style == PanelTaxonProperties.Calc.RELATIVE_OUTER) {
			sampletotal = sampleTotalOuter;
		}
		else {
			for(int j=0; j<nTracks; j++) {
				for(int k=0; k<m; k++) sampletotal += sampleData[j][k];
			}
		}
		//2. calculate accumulated values for each track
		switch(p.calc_style) {
		case RELATIVE:
		case RELATIVE_OUTER:
			for(int j=0; j<nTracks; j++) {
				for(int k=0; k<m; k++) {
					float f;
					if(sampletotal>0) f = sampleData[j][k] / sampletotal * 100;
					else f = 0f;
					if(k>0) f+=curveData[nSample][j][k-1]; //this curve plus total for previous curves
					curveData[nSample][j][k] = f;
					if(p.showAbundance && k==m-1) {
						// Labels above 1 show a rounded integer. Smaller values show two
						// significant figures with the leading zero cut off, e.g. 0.46 becomes
						// ".46". Flags already set are kept after a space, e.g. "12 Rw".
						if(f>1) curveLabels[nSample][j] = (int)SB.round(f, 0) + (curveLabels[nSample][j]!=null ?  " "+curveLabels[nSample][j] : "");
						else if(f>0.0001) curveLabels[nSample][j] = (""+SB.roundToSignificantFigures(f, 2)).substring(1) + (curveLabels[nSample][j]!=null ? " "+curveLabels[nSample][j] : "");
					}
				}
			}
			break;
		case SHANNON:
			for(int j=0; j<nTracks; j++) {
				HashMap counts = tally[j];
				float diversity = 0;
				if(counts==null) ; //leave at zero
				else {
					// Shannon index H = -sum(p ln p), where each p is a taxon's summed count from
					// the tally divided by the column-0 total. Example: two taxa with 5 each and a
					// total of 10 give ln 2, about 0.69.
					double N = sampleData[j][0]; //total count
					Iterator it = counts.values().iterator();
					//calc Shannon index
					double H = 0.0;
					while(it.hasNext()) {
						double pi = ((Float)it.next()).floatValue() / N;
						H+= pi * Math.log(pi);
					}
					H = -1*H;
					diversity = (float)H;
				}
				curveData[nSample][j][0] = diversity;
				if(p.showAbundance && diversity>0) curveLabels[nSample][j] = SB.round(diversity,2)+ (curveLabels[nSample][j]!=null ?  " "+curveLabels[nSample][j] : "");
			} //end loop tracks
			break;
		default:
			for(int j=0; j<nTracks; j++) {
				for(int k=0; k<m; k++) {
					float f = sampleData[j][k];
					if(k>0) f+=curveData[nSample][j][k-1]; //this curve plus total for previous curves
					curveData[nSample][j][k] = f;
					if(p.showAbundance && p.abn_style != PanelTaxonProperties.Abundance.PA && k==m-1 && f>0) {
						String fStrg = f<1 ? (""+SB.roundToSignificantFigures(f, 2)).substring(1) : ""+(int)f;
						curveLabels[nSample][j] =  fStrg + (curveLabels[nSample][j]!=null ?  " "+curveLabels[nSample][j] : ""); // add before any flags
					}
				}
			}
			break;
		} //end calc type switch
		//3. set width of tracks
		for(int j=0; j<nTracks; j++) {
			float total = 0; //no total if numbers
			if(p.plot_style!=PanelTaxonProperties.Plot.NUMBERS) total = curveData[nSample][j][m-1]; //final value will be highest
			int labelWidth = curveLabels[nSample][j]!=null ? curveLabels[nSample][j].length() : 0;
			// Width is the label's character count plus the scaled total plus 1.5, capped at
			// maxWidth, and a track only ever widens across samples. Example: label "12 Rw" (5
			// characters), total 12 and horzScale 0.5 give 5 + 6 + 1.5 = 12.5.
			float maxWidth = labelWidth+ total * p.horzScale + 1.5f;
			if(maxWidth>p.maxWidth) maxWidth = p.maxWidth;
			final TaxonTrack track = tracks.get(j);
			if(track.width < maxWidth ) track.width = maxWidth;
		} //end track loop
	} //end copySampleDataTracks method

	/** Widens tracks to make room for event labels. */
	private void setTrackWidthEvents(ChartProperties cp) {
		for(int i=0; i<nTracks; i++) {
			final TaxonTrack track = tracks.get(i);
			if(events[i]!=null) {
				float maxEvWidth = 0; //max width of event name label
				for(ChartObject co : events[i]) {
					if(!co.plotName.isEmpty()) {
						float w = SBGraphics.stringWidth(co.plotName, cp.fontTiny);
						if(w>maxEvWidth) maxEvWidth = w;
					}
				}
				track.width += maxEvWidth + 2.3f; //room for arrow and padding
			}
		} //end track loop
	} //end setTrackWidthEvents method

	/**
	 * Adds flags to the label string: + (outside count), Rw (reworked), Cv (caved) and ? (questionable). <br>
	 * Also sets subjective abundance if uncounted.
	 * @param fss TaxonOcc to get details from
	 * @param nSample Sample number being processed
	 * @param n Track number (set to 0 if MULTI track style)
	 * @param rw Whether to add Rw flag
	 * @param semiquant Whether to use subjective abundance for uncounted occurrences
	 * @param confs Whether to add ? flag
	 */
	private void setLabel(final TaxonOcc fss, final int nSample, int n, final boolean rw, final boolean semiquant, final boolean confs) {
		if(!p.showFlags) return; //just exit if not adding flags
		if(p.track_style == PanelTaxonProperties.Track.MULTI) n = 0; //all on track 0
		// An uncounted occurrence shows its subjective abundance in place of any label set so far.
		if(semiquant && fss.getTotalCount()==0 && fss.getSubAbund().length()>0) curveLabels[nSample][n] = fss.getSubAbund(); //presence but uncounted
		//if "+"...
		if (fss.isOutsideCount() && !fss.getCaved() && (!rw || !fss.getReworked()) && (curveLabels[nSample][n]==null || !curveLabels[nSample][n].contains("+"))) {
			if(curveLabels[nSample][n]==null) curveLabels[nSample][n] = "";
			else curveLabels[nSample][n] += " ";
			curveLabels[nSample][n] += "+";
		}

		if (fss.getReworked() && rw
				&& p.subgroup!=PanelTaxonProperties.SubGroup.SITU
				&& (curveLabels[nSample][n]==null || !curveLabels[nSample][n].contains("Rw")) ) {
			if(curveLabels[nSample][n]==null) curveLabels[nSample][n] = "";
			else curveLabels[nSample][n] += " ";
			curveLabels[nSample][n] += "Rw";
		}

		if (fss.getCaved() && (curveLabels[nSample][n]==null || !curveLabels[nSample][n].contains("Cv")) ) {
			if(curveLabels[nSample][n]==null) curveLabels[nSample][n] = "";
			else curveLabels[nSample][n] += " ";
			curveLabels[nSample][n] += "Cv";
		}

		if (confs && fss.getIdentType()=='?'
				&& p.subgroup!=PanelTaxonProperties.SubGroup.CONF
				&& (curveLabels[nSample][n]==null || !curveLabels[nSample][n].contains("?")) ) {
			if(curveLabels[nSample][n]==null) curveLabels[nSample][n] = "";
			else curveLabels[nSample][n] += " ";
			curveLabels[nSample][n] += "?";
		}
	} //end setLabel method

	/** Removes tracks with neither data nor labels, along with their curve data, labels, colours and events. */
	private void clearEmptyTracks() {
		// Only SINGLE style has per-item tracks to drop.
		if(p.track_style != PanelTaxonProperties.Track.SINGLE) return;
		LinkedList<Integer> empties = new LinkedList<Integer>();
		for(int nTrack=0; nTrack<nTracks; nTrack++) {
			boolean empty = true;
			ALoop:
				for(int nSample=0; nSample<parent.getnSamples(); nSample++) {
					for(int nCurve=0; nCurve<nCurves; nCurve++) {
						if(curveData[nSample][nTrack][nCurve]>0) {
							empty = false;
							break ALoop;
						}
					}
				}
			if(empty) empties.add(nTrack);
		}
		if(empties.isEmpty()) return;

		//keep tracks that have labels
		LinkedList<Integer> reallyEmpty = new LinkedList<Integer>();
		for(Integer empty : empties) {
			boolean hasLabel = false;
			for(int nSample=0; nSample<parent.getnSamples(); nSample++) {
				// A track with no positive value but a flag label, such as "+", is kept.
				if(curveLabels[nSample][empty]!=null && !curveLabels[nSample][empty].isEmpty()) {
					hasLabel = true;
					break; //onto next track
				}
			}
			if(!hasLabel) reallyEmpty.add(empty);
		}

		if(reallyEmpty.isEmpty()) return;
		empties = reallyEmpty; //tracks to remove

		//remove from tracks
		LinkedList<TaxonTrack> newTracks = new LinkedList<TaxonTrack>();
		Iterator it = tracks.iterator();
		int i=0;
		while(it.hasNext()) {
			TaxonTrack t = (TaxonTrack)it.next();
			if(!empties.contains(i)) newTracks.add(t);
			i++;
		}
		tracks = newTracks;
		//now clear same from arrays
		float[][][] newCurveData = new float[parent.getnSamples()][nTracks-empties.size()][nCurves];
		String[][] newCurveLabels = new String[parent.getnSamples()][nTracks];
		Color[][] newCurveColour = null;
		// Under colourSuites, colours are per sample, so no track colours need removing.
		if(!p.colourSuites) newCurveColour = new Color[nTracks-empties.size()][nCurves]; //colours are per track if not colouring by suite
		for(int nSample=0; nSample<parent.getnSamples(); nSample++) {
			int track = 0; //index in new tracks
			for(int nTrack=0; nTrack<nTracks; nTrack++) {
				if(!empties.contains(nTrack)) {
					System.arraycopy(curveData[nSample][nTrack], 0, newCurveData[nSample][track], 0, nCurves);
					newCurveLabels[nSample][track] = curveLabels[nSample][nTrack];
					if(!p.colourSuites) System.arraycopy(colours[nTrack], 0, newCurveColour[track], 0, nCurves);
					track++;
				}
			}
		} //end loop sample
		nTracks -= empties.size(); //adjust track number
		curveData = newCurveData;
		curveLabels = newCurveLabels;
		if(!p.colourSuites) colours = newCurveColour;
		if(p.drawEvents && events!=null) {
			ChartObject[][] newEvents = new ChartObject[nTracks][];
			int track = 0;
			for(int nTrack=0; nTrack<events.length; nTrack++) {
				if(!empties.contains(nTrack)) {
					newEvents[track] = events[nTrack];
					track++;
				}
			}
			events = newEvents;
		}
	} //end clearEmptyTracks

	/** Sets data structures for interval zone shading.
	 * @param cp ChartProperties
	 * @param sections Sections for dividing zones, or null
	 * @throws SQLException If can't access scheme
	 * @throws SBException
	 */
	private void setDataIntervals(ChartProperties cp, double[][] sections) throws SQLException, SBException {
		IGDScheme scheme = getDb().getIGDScheme(p.interpSchID);
		WellInterp interp = getBlock().interp;
		if(scheme==null || interp==null) {intervals = null; return;}

		List<IGDIntervalZone> list = interp.getIGDList(scheme.getIGDType(), scheme.getID());
		if(list==null) return;

		double topDepth, baseDepth, topSampleDepth, baseSampleDepth;
		float yTop, yBase;
		intervals = new LinkedList<DrawZone>();
		for(IGDIntervalZone zone: list) {
			// Zones without an upper unit, or whose unit is not found, are not shaded.
			if(zone.getUppZone()<=0) continue;
			IGDUnit unit = scheme.findUnit(zone.getUppZone());
			if(unit == null) continue;
			topSampleDepth = getBlock().well.getDepth(zone.getTopSample(), cp.correctDepths, cp.correctCuttings);
			baseSampleDepth = getBlock().well.getDepth(zone.getBaseSample(), cp.correctDepths, cp.correctCuttings);
			//skip if outside block range
			if(baseSampleDepth<getBlock().getTopDepth() || topSampleDepth>getBlock().getBaseDepth()) continue;

			// Zones are clipped to the block; any less than 1 page unit thick after scaling are
			// skipped.
			topDepth = Math.max(topSampleDepth, getBlock().getTopDepth());
			baseDepth = Math.min(baseSampleDepth, getBlock().getBaseDepth());
			yTop = getBlock().scaleDepth((float)topDepth);
			yBase = getBlock().scaleDepth((float)baseDepth);
			if(Math.abs(yTop-yBase)<1) continue; //skip if too thin to draw
			DrawZone interval = new DrawZone(yTop, yBase, SB.getLighterColour(unit.getColour(), p.interpShadingDensity), null, -1, -1, null, null, null, null, topSampleDepth, baseSampleDepth);
			if(zone.getLowZone()>0) {
				unit = scheme.findUnit(zone.getLowZone());
				if(unit!=null) interval.lowColour = SB.getLighterColour(unit.getColour(), p.interpShadingDensity);
			}
			interval.o = zone;
			intervals.add(interval);
		}
		//split the intervals if there are sections involved
		if(sections!=null) {
			intervals = PanelZones.divideDrawZones(intervals, sections);
		}

		Collections.sort(intervals, new DrawZoneComparator());
	} //end setDataIntervals method

	/** Sets image data for the image panel, reusing existing images where unchanged, and positions images to prevent overlap.
	 * @throws SBException if error setting data
	 */
	void setDataImages(ChartProperties cp, double[][] sections) throws SBException {
		System.out.println("PanelTaxon setting image data...");
		float width = p.imageWidth-p.imagePadding;
		LinkedList<SBPanel.ChartImage> newImages = new LinkedList<SBPanel.ChartImage>(); //to record new image data in
		try {
			Iterator sampleIt = getBlock().well.getSamples().iterator();
			int i=0;
			while(sampleIt.hasNext()) {
				final Sample sample = (Sample) sampleIt.next();
				for(Smpdtl smpdtl : sample.getAnalyses()) {
					if(parent.useAnalysis(smpdtl, true)) {
						for(TaxonOcc occ : smpdtl.getOccur()) {
							if(occ.hasImageSet() && useOcc(occ) && (!p.filterMkrImages || occ.isMarker())) {
								double sampleDepth = getBlock().well.getDepth(sample, cp.correctDepths, cp.correctCuttings);
								float yPos = getBlock().scaleDepth((float)sampleDepth);
								SBPanel.ChartImage pi = null;
								//reuse existing image at this position if same occurrence
								if(images!=null && images.size()>i ) {
									// Images are reused by position. While each index holds the
									// same occurrence, only its positions are refreshed. At the
									// first mismatch the remaining old images stop being observed
									// and the list is dropped, so every later image is rebuilt.
									if(images.get(i).object == occ) {
										pi = images.get(i);
										pi.origTop = yPos; //in case positions have changed
										pi.depth = sampleDepth;
									}
									else {
										//new set of images; stop observing remaining old ones
										for(int j=i; j<images.size(); j++) {
											TaxonOcc to = (TaxonOcc)(images.get(j).object);
											to.deleteObserver(this);
										}
										images = null;
									}
								}
								if(pi == null) {
									ImageIcon icon = occ.getImage().getImage();
									float imgHeight = icon.getIconHeight();
									float imgWidth = icon.getIconWidth();
									// Images wider than the column are scaled down keeping their
									// aspect ratio. Example: 200×100 into a width of 40 gives
									// 40×20.
									if(imgWidth>width) {
										imgHeight/=(imgWidth/width);
										imgWidth = width;
									}
									pi = new SBPanel.ChartImage(icon, yPos, imgWidth, imgHeight);
									pi.object = occ;
									pi.depth = sampleDepth;
									occ.getImageSet().clearImages();
									occ.addObserver(this);
								}
								newImages.add(pi);
								i++;
							}
						} //end occurrence loop
					}
				} //end smpdtl loop
			} // end sample loop
		} catch(Exception e) {throw new SBException("Error setting data in taxon images panel:\n"+e.getMessage());}

		images = newImages;
		if(images.isEmpty()) return;

		//Position images to prevent overlap
		final float[] symbolSizes = new float[images.size()];
		float[] movedPositions = new float[images.size()];
		for(int i=0; i<images.size(); i++) {
			SBPanel.ChartImage pi = images.get(i);
			symbolSizes[i] = pi.height + 1 + cp.fontTiny; //image plus label
			// Each image starts centred on its sample depth; symbolSizes adds 1 plus one line of
			// tiny text for the label.
			movedPositions[i] = pi.origTop-pi.height/2;
		}
		if(sections!=null) {
			int ypos = 0;
			int ddepth = 1;
			//fill sub-arrays for each section
			int pos = 0; //start index of current section
			// sections[j][1] bounds each section by depth and sections[j][0] by page position.
			// Images are taken in list order, which must be increasing depth for this scan, and
			// each is moved within the section it falls in.
			for(int j=0; j<sections.length-1; j++) {
				//find end index for this section
				int k = pos;
				while(k<movedPositions.length && images.get(k).depth <= sections[j+1][1]) k++;

				if(k-pos>0) {
					float[] section = Arrays.copyOfRange(movedPositions, pos, k);
					//get top and bottom positions of this section
					float pos1 = (float)sections[j][0];
					float pos2 = (float)sections[j+1][0];
					float[] symbolSizesSection = Arrays.copyOfRange(symbolSizes, pos, k);
					moveSamplePositions(k-pos, section, symbolSizesSection, Math.min(pos1, pos2), Math.max(pos1, pos2)-symbolSizesSection[symbolSizesSection.length-1]);
					//copy section back into positions array
					System.arraycopy(section, 0, movedPositions, pos, k-pos);
				}
				pos = k;
			}
		}
		else { //not splitting into sections
			float hPosition = getBlock().scaleDepth(getBlock().getTopDepth());
			// The lowest allowed top leaves room for the last image, its label and 2 more units.
			float lPosition = getBlock().scaleDepth(getBlock().getBaseDepth()) - images.getLast().height - cp.fontTiny - 2;
			moveSamplePositions(images.size(), movedPositions, symbolSizes, hPosition, lPosition);
		}
		for(int i=0; i<images.size(); i++) {
			images.get(i).movedTop = movedPositions[i];
		}
	} //end setDataImages method

	/** Replaces the drawn image for a given occurrence with its current image. */
	void updateImage(TaxonOcc occ) throws SQLException, SBException, IOException {
		System.out.println("PanelTaxon updating image for: "+occ);
		if(images==null || images.isEmpty()) return;
		float width = p.imageWidth-p.imagePadding;

		Iterator<SBPanel.ChartImage> it = images.iterator();
		while(it.hasNext()) {
			final SBPanel.ChartImage image = it.next();
			if(image.object==occ) { //found correct image
				ImageIcon icon = occ.getImage().getImage();
				float imgHeight = icon.getIconHeight();
				float imgWidth = icon.getIconWidth();
				if(imgWidth>width) {
					imgHeight/=(imgWidth/width);
					imgWidth = width;
				}
				SBPanel.ChartImage newImage = new SBPanel.ChartImage(icon, image.origTop, imgWidth, imgHeight);
				newImage.object= occ;
				newImage.movedTop = image.movedTop;
				occ.getImageSet().clearImages();
				// The new image keeps the old one's original and moved positions, so the layout
				// does not shift.
				int index = images.indexOf(image);
				images.add(index, newImage);
				images.remove(image);
				return;
			}
		}
		System.out.println("TaxonPanel updateImage did not find image to update for occ: "+ occ);
		return;
	} //end updateImage

	/** Draws the images panel subcomponent of a taxon panel. */
	void drawImagesPanel(final SBGraphics g, final float y, float xpos, final BlockProperties bp, final ChartProperties cp, final Chart.Mode mode) throws SQLException, SBException {
		if(images!=null && !images.isEmpty()) {
			//vertical separator line
			if(bp == getBlock().prop || Math.abs(getBlock().getTopDepth()-bp.min)<.01) {
				g.drawLine(xpos, y+ cp.panelCaptionHeight, xpos, y + bp.height + getPanelHeaderHeight(cp, mode));
				String subHeader = "Images"+(p.filterMkrImages ? " (markers)" : "");
				drawSubHeader(g, xpos, xpos+p.imageWidth, y, cp, bp, subHeader);
			}
			else {
				g.drawLine(xpos, y+ getPanelHeaderHeight(cp, mode) + 0+parent.getBlock().scaleDepth(bp.getNormal() ? bp.min : bp.max), xpos,
						y + bp.height + getPanelHeaderHeight(cp, mode) + 0+parent.getBlock().scaleDepth(bp.getNormal() ? bp.min : bp.max));
			}
			g.setStroke(.1f);
			g.setColor(Color.BLACK);
			g.setFontSize(cp.fontTiny);
			//now draw images: link lines, image, border, label
			final float shift = y + getPanelHeaderHeight(cp, mode);
			float xincr = p.imagePadding/3; //for horiz positions
			for(SBPanel.ChartImage pi : images) {
				//Only draw ones in applicable depth range
				if(bp instanceof SubBlockProperties) {
					if(pi.depth<bp.min || pi.depth>bp.max) continue;
				}
				float xleft = xpos;
				// Three link segments, each imagePadding/3 wide: along the sample depth, across to
				// the image's centre, then into the image.
				g.drawLine(xleft, pi.origTop + shift, xleft+=xincr, pi.origTop + shift);
				g.drawLine(xleft, pi.origTop + shift, xleft+=xincr, pi.movedTop + shift + pi.height/2);
				g.drawLine(xleft, pi.movedTop + shift + pi.height/2, xleft+=xincr, pi.movedTop + shift + pi.height/2);
				g.drawImage(pi.image, xleft, pi.movedTop + shift + .5f, p.imageWidth-p.imagePadding, pi.height);
				g.drawRect(xleft, pi.movedTop + shift + .5f, p.imageWidth-p.imagePadding, pi.height);
				final float yString = pi.movedTop + shift + pi.height + cp.fontTiny + .5f;
				g.drawString(((TaxonOcc)pi.object).toStringNoCat(),xleft,yString,p.imageWidth-p.imagePadding, 1);
			}
		} //end if images!=null
	} //end drawImagesPanel method

	/** @return whether the filter taxon occurs in any used analysis */
	boolean checkSpecFilter() throws SQLException, SBException {
		Iterator<Sample> it = getBlock().well.getSamples().iterator();
		while(it.hasNext()) {
			Sample sample = it.next();
			for(Smpdtl dtl : sample.getAnalyses()) {
				if(parent.useAnalysis(dtl, true)) {
					for(TaxonOcc occ : dtl.getOccurUnsorted()) {
						// filter_spec must be set before this is called.
						if(occ.getTaxon().getSpecID()==filter_spec.getSpecID()) return true;
					}
				}
			}
		}
		return false;
	}

	char getDiscID() {
		return parent.getDiscID().getChar();
	}

	/**
	 * Sorts tracks, and re-orders sample data, labels, colours, events and tally to match.
	 * @param sampleData Data structure of sample values for each track
	 * @param tally per-taxon counts, re-ordered in place; may be null
	 * @return re-ordered sample data
	 */
	private float[][][] sortTracks(float[][][] sampleData, HashMap[][] tally) {
		assert tracks.size()==nTracks;
		// This is a snapshot of the pre-sort order. Each sorted track is found here by identity to
		// recover its old index.
		Object[] trackArr = tracks.toArray(); //original order
		Collections.sort(tracks, new TaxonTrackComparator(p.sortType));
		//now sort corresponding arrays
		float[][][] newSampleData = new float[parent.getnSamples()][nTracks][];
		String[][] newCurveLabels = new String[parent.getnSamples()][nTracks];
		Color[][] newColours = new Color[nTracks][];
		ChartObject[][] newEvents = events==null ? null : new ChartObject[nTracks][];
		HashMap[][] newTally = tally==null ? null : new HashMap[parent.getnSamples()][nTracks];
		int b, a;
		for(b=0; b<nTracks; b++) {
			final TaxonTrack track = tracks.get(b);
			ALoop:
				for(a=0; a<nTracks; a++) {
					if(trackArr[a]==track) {
						for(int s=0; s<parent.getnSamples();s++) {
							newSampleData[s][b] = sampleData[s][a]; //all curves
							newCurveLabels[s][b] = curveLabels[s][a];
							if(newTally!=null) newTally[s][b] = tally[s][a];
						}

						// Under colourSuites, colours are indexed by sample rather than by track,
						// so they need no reordering.
						if(!p.colourSuites) newColours[b] = colours[a];
						if(newEvents!=null) newEvents[b] = events[a];
						break ALoop;
					}
				}
		}
		curveLabels = newCurveLabels;
		events = newEvents;
		if(!p.colourSuites) colours = newColours;
		// The caller keeps using its own tally reference after this call, so the reordered rows
		// are copied back into that array rather than returned.
		if(newTally!=null) System.arraycopy(newTally, 0, tally, 0, tally.length);
		return newSampleData;
	}

	@Override String getDataProps() {
		// This produces the string decode() reads, so the field order must stay in step with it.
		String[] data = new String[5];
		data[0] = ""+(filter_set!=null ? filter_set.getID() : 0);
		data[1] = ""+(filter_group!=null ? filter_group.getID() : 0);
		data[2] = ""+(filter_spec !=null ? filter_spec.getSpecID() : 0);
		data[3] = ""+(filter_cat!=null? filter_cat.getMnem() : "");
		data[4] = ""+(includeSubCats?1 : 0);

		String props = "";
		for(String string : data) props+=string+"|";
		return props;
	}

	@Override boolean setFilterGroup(TxGroup group) {
		boolean change = false;
		if (group != filter_group) {
			change = true;
			filter_group = group;
		}
		return change;
	}

	/**
	 * Sets the new filter specified, returning true if changed.
	 * @param spec Taxon to filter by
	 * @return true if changed
	 */
	boolean setFilterSpec(Taxon spec) {
		boolean change = false;
		if (spec != filter_spec) {
			change = true;
			filter_spec = spec;
		}
		return change;
	}

	@Override boolean setFilterSet(TxGroupSet set) {
		boolean change = false;
		if (set != filter_set) {
			change = true;
			filter_set = set;
		}
		return change;
	}

	@Override boolean setFilterCat(Category cat, boolean includeSubCats) { //returns whether changed
		boolean change = false;
		if (cat != filter_cat) {
			change = true;
			filter_cat = cat;
		}
		if(this.includeSubCats != includeSubCats) {
			change = true;
			this.includeSubCats = includeSubCats;
		}
		return change;
	}

	/**
	 * Gets iterator through this panel's tracks
	 * @return iterator, note not a list iterator
	 */
	Iterator getTrackIterator() {
		return tracks.iterator();
	}

	/** Get number of tracks in panel.
	 * @return number
	 */
	@Override int getnTracks() {
		assert nTracks==tracks.size();
		return tracks.size();
	}

	/** Methods for comparing and sorting taxon tracks. */
	private static class TaxonTrackComparator implements java.util.Comparator {
		private final int sort;
		TaxonTrackComparator(int sort) {
			this.sort = sort;
		}
		/**
		 * Comparator method
		 */
		@Override public int compare(Object o1, Object o2) {
			if(!(o1 instanceof TaxonTrack) || !(o2 instanceof TaxonTrack)) throw new IllegalArgumentException("Unidentified object in Taxon Track Comparator");
			else {
				TaxonTrack t1 = (TaxonTrack)o1;
				TaxonTrack t2 = (TaxonTrack)o2;
				String t1name = t1.object instanceof Taxon ? ((Taxon)t1.object).toString(false,false,false)
						: t1.object instanceof Genus ? ((Genus)t1.object).toString(false) : t1.name;
				String t2name = t2.object instanceof Taxon ? ((Taxon)t2.object).toString(false,false,false)
						: t2.object instanceof Genus ? ((Genus)t2.object).toString(false) : t2.name;
				switch (sort) {
				case 0 : //by top
				case 1 : //by base
					// Sort 0 orders by top row, then base, then name, so a top of -1 (a range
					// starting above the block) comes first. Sort 1 puts the deepest base first,
					// then the deepest top. Tracks without data go last, and two tracks without
					// data compare by track name.
					if(t1.hasData() && t2.hasData()) {
						if(sort == 0) {
							if(t1.nSampleTop<t2.nSampleTop) return -1;
							if(t1.nSampleTop>t2.nSampleTop) return 1;
							if(t1.nSampleBase<t2.nSampleBase) return -1;
							if(t1.nSampleBase>t2.nSampleBase) return 1;
							return t1name.compareTo(t2name);
						} else {
							if(t1.nSampleBase>t2.nSampleBase) return -1;
							if(t1.nSampleBase<t2.nSampleBase) return 1;
							if(t1.nSampleTop>t2.nSampleTop) return -1;
							if(t1.nSampleTop<t2.nSampleTop) return 1;
							return t1name.compareTo(t2name);
						}
					}
					//one or both has no data
					if(!t1.hasData() && !t2.hasData()) {
						//neither has any data; result is decided on name only
						return t1.name.compareTo(t2.name);
					}
					if(t1.hasData()) return -1; //tracks with data come first
					return 1;
				case 3 : //alphabetical
					return t1name.compareTo(t2name);
				// Sort values other than 0, 1 and 3 reach this assertion and otherwise compare
				// equal.
				default : assert false;
				}
				return 0;
			}
		}
	}

	/** Returns text title for the panel.
	 * @param delim string delimiter to separate values.
	 * @return title
	 */
	String getTextTitle(String delim) {
		String titles = "";
		switch(p.track_style) {
		case SINGLE:
			for(TaxonTrack track: tracks) {
				if(!titles.isEmpty()) titles+=delim;
				titles += track.name;
			}
			break;
		case MULTI: //all on one track...
		for(String s : tracks.get(0).curveNames) {
			if(!titles.isEmpty()) titles+=delim;
			titles+=s;
		}
		break;
		default: assert false;
		}
		return titles;
	}

	/** Gets the data values for a sample as text, with labels
	 * @param nSample sample number
	 * @param delim delimiter
	 * @return text
	 */
	String getText(int nSample, String delim) {
		String text = "";
		switch(p.track_style) {
		case SINGLE:
			for(int i=0; i<nTracks; i++) {
				if(i>0) text+=delim;
				if(p.showAbundance) { //labels already include abundance
					if(curveLabels[nSample][i]!=null) text+= curveLabels[nSample][i];
				}
				else {
					final int nCurve = curveData[nSample][i].length-1; //last curve holds accumulated total
					text+= (curveData[nSample][i][nCurve] > 0 ?
							curveData[nSample][i][nCurve] : "");
					if(p.showFlags) text+= (curveLabels[nSample][i]!=null ? curveLabels[nSample][i] : "");
				}
			}
			break;
		case MULTI:
			for(int i=0; i<nCurves; i++) {
				if(i>0) text+=delim;
				if(curveData[nSample][0][i]>0) {
					// Curves are cumulative, so each value is recovered by subtracting the
					// previous curve. Example: 2, 5 and 10 give 2, 3 and 5.
					float val =curveData[nSample][0][i] - (i > 0 ? curveData[nSample][0][i-1] : 0);
					if(val>0) text+=val;
				}
			}
			break;
		default :
		}
		return text;
	} //end getText method

	int getNtracks() {
		return nTracks;
	}

	int getNcurves() {
		return nCurves;
	}

	float[][][] getCurveData() {
		return curveData;
	}
} //end PanelTaxon class
