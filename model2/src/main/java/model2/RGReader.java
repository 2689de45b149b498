/*
 * Reads a well data file line by line and loads its well header, taxon occurrences and comment
 * records into the workspace's first project. Lines holding '=' but no field separator set header
 * keys. The latest $DATATYPE key picks which parser handles the data lines after it: occurrences
 * go through parseOccs, comments through parseBiocom, and interval types through parseIGDInterval.
 * The parsers share the separator, the analyst abbreviation, the CREATE date and the abundance
 * scheme, which setupAbnScheme must resolve before any record is read. quantToSemiQuant is a
 * separate later step that acts only when parseOccs has flagged pseudo-quantitative rows.
 */
package model2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import util.SB;
import util.SBException;

public class RGReader
{
	/**
	 * Caller-supplied list that collects integer data-type codes; addDataType and
	 * well.updateStatus add to it.
	 */
	List dataTypes;
	SBdb ws;
	/**
	 * Candidate ID passed to ws.getTaxon; parseTaxon advances it each time the returned taxon
	 * carries it.
	 */
	int specID=1;
	AbnScheme abnScheme = null;
  /**
   * Regex patterns applied in order to comment text, each replaced by the subs entry at the same
   * index; "# #" comes before "#" so the double mark becomes SUPER ABUNDANT before a single mark
   * becomes ABUNDANT.
   */
  String re[] = {"@", "\\^", "\\*", "# #", "#", "\\\\", "\\$F0", "\\$F1", 
                 "\\$F2", "\\$F3","\\$F4","\\$F5","\\$F6"};

  /**
   * A matched backslash becomes a carriage return, and each $F0 to $F6 marker is removed.
   */
  String subs[] = {"RARE", "OCCASIONAL", "COMMON", "SUPER ABUNDANT", "ABUNDANT","\r","","","","","","",""};


  /**
   * Stays null until a CREATE line parses; each new Smpdtl's Audit uses it.
   */
  Date date;
  SimpleDateFormat rgDf1 = new SimpleDateFormat("yyMMdd");
  SimpleDateFormat rgDf2 = new SimpleDateFormat("yyyyMMdd");
	/**
	 * One flag per discipline slot returned by SBdb.did2i, set when an occurrence gets a non-empty
	 * subjective abundance.
	 */
	boolean [] hasAbnEntries = {false, false, false, false};
	/**
	 * Set by parseOccs when a record's status equals its count; it is the only gate that lets
	 * quantToSemiQuant run.
	 */
	boolean hasPseudoQuantData = false;

	
	/**
	 * Set by parseIGDInterval so the constructor shows one dialog after reading, not one per
	 * record.
	 */
	boolean attemptedIntervalData = false;

	final boolean DEBUG = false;
	
  public RGReader (String fileName, List dataTypes, SBdb ws)
	{					
    this.dataTypes = dataTypes;
    this.ws = ws;
		// Read once and passed to every sample lookup, so all samples in the file use the same
		// depth convention.
		boolean useSampleTops = ws.useSampleTops();


    try
    {
      BufferedReader in = new BufferedReader(new FileReader(fileName));
			String buff;
      int index;
			WsWell well = null;

			// Default separator, used until an FS line sets another; FS should come before any
			// data line.
			char sepChar='~';
			String dataType="";
			// Default analyst abbreviation, replaced by an AUTHOR line; it only affects records
			// read after that line.
			String analystAbr = "RRI";


			try {
				// Must run before the loop, because parseOccs reads abnScheme.getID() on every
				// occurrence.
				setupAbnScheme(ws.getAbnSchemes());

				while((buff=in.readLine())!=null) {

					/* Trim spaces from line before it is checked */
					buff = buff.trim();

					/* Lines that begin with '*' are skipped */
					if ((buff.length()>0)&&(buff.charAt(0)=='*')) {
					} else if (buff.length()>0) {

						// A key line needs '=' after its first character and must not contain the
						// separator, so a data line holding '=' inside a field is still parsed as
						// data.
						if (((index=buff.indexOf('='))> 0)&&(buff.indexOf(sepChar)<0)) {
							// The separator is the single character right after '=', e.g. FS=|
							// makes '|' the separator.
							if (buff.startsWith("FS")) sepChar = buff.charAt(index+1);
							else if (buff.startsWith("WELLNAME")) {
								// Each WELLNAME line starts a new well; a well started earlier is
								// discarded, since only the last one reaches addWell.
								well = new WsWell (ws, fileName);
								well.getHeader().setWellName(buff.substring(index+1));
							} else if (buff.startsWith("WELLNO")) {
								// Every well key except WELLNAME needs a well already started,
								// otherwise an SBException reaches the outer handler.
								checkNullWell(well);
								well.getHeader().setWellCode(buff.substring(index+1));
							} else if (buff.startsWith("UNITS")) {
								checkNullWell(well);
								// Only the first character of the value is kept as the unit code,
								// which later drives SB.convToM.
								well.getHeader().setWellUnits(buff.substring(index+1).charAt(0));
							} else if (buff.startsWith("TD")) {
								checkNullWell(well);
								// TD and the datum are stored in metres, converted with the units
								// already read, so UNITS must come before these lines.
								well.getHeader().setTD(
										SB.convToM(Float.parseFloat(buff.substring(index+1)), 
										well.getWellUnits()));
							} else if (buff.startsWith("DATUM=")) {
								// The key includes '=' so that DATUMTYPE lines are not taken as
								// DATUM.
								checkNullWell(well);
								well.getHeader().setRTE(
										SB.convToM(Float.parseFloat(buff.substring(index+1)), 
										well.getWellUnits()));
							} else if (buff.startsWith("DATUMTYPE=")) {
								checkNullWell(well);
								String datum = buff.substring(index+1);
								// KB and RTE both map to datum code 1; any other value leaves the
								// datum unchanged.
								if (datum.equals("KB")||datum.equals("RTE")) well.getHeader().setDatum(1);
								else if (datum.equals("SL")) well.getHeader().setDatum(2);
								else if (datum.equals("SB")) well.getHeader().setDatum(3);

							} else if (buff.startsWith("AUTHOR")) {
								analystAbr = buff.substring(index+1);
							} else if (buff.startsWith("CREATE")) {
								try {
									String dateString;
									// The date is the text between '=' and the last '.'; with no
									// '.' the substring throws, and only a message is printed.
									dateString = buff.substring(index+1, buff.lastIndexOf('.'));
									// Eight-digit values use the four-digit-year pattern, and six
									// or fewer use the two-digit-year pattern.
									if (dateString.length() > 6) date = rgDf2.parse(dateString);
									else date = rgDf1.parse(dateString);
								} catch (Exception eio) { System.out.println ("Can't parse date format: "+buff); }
							} else if (buff.startsWith("$DATATYPE")) { 
								checkNullWell(well);
								dataType = buff.substring(index+1);
							}
						} else {
							// Before any $DATATYPE line, dataType is empty, so data lines match no
							// branch and are ignored.
							if (dataType.equals("HEADER")) parseHeader(buff, sepChar, well);
							else if (dataType.startsWith("PALY")) { 
								parseOccs(buff, sepChar, well, 'P', analystAbr, useSampleTops);
								addDataType(6);
							} else if (dataType.startsWith("MPAL")) {
								parseOccs(buff, sepChar, well, 'M', analystAbr, useSampleTops);
								addDataType(2);
							} else if (dataType.startsWith("NPAL")||dataType.equals("NANN")) {
								parseOccs(buff, sepChar, well, 'N', analystAbr, useSampleTops);
								addDataType(4);

							} else if (dataType.equals("AGES")||dataType.equals("SYS")||dataType.equals("STA")) {
								try {
									// parseIGDInterval always throws, so the SBException branch
									// prints the message and the line is skipped; a
									// NullPointerException, e.g. from a null well, is swallowed.
									well.getAddInterp(ws.getInterp(0)).insertZone(parseIGDInterval(
											buff, sepChar, well, 3, useSampleTops));
									addDataType(10);
								} catch (NullPointerException np) {
								} catch (SBException sbe) { System.out.println("Error: "+sbe.getMessage()); }
							} else if (dataType.equals("MZON")||dataType.equals("NZON")||dataType.equals("PZON")) {
								try {
									well.getAddInterp(ws.getInterp(0)).insertZone(parseIGDInterval(
											buff, sepChar, well, 4, useSampleTops));
									addDataType(11);
								} catch (NullPointerException np) { 
								} catch (SBException sbe) { System.out.println("Error: "+sbe.getMessage()); }

							} else if (dataType.equals("FLIT")) {
								try {
									well.getAddInterp(ws.getInterp(0)).insertZone(parseIGDInterval(
											buff, sepChar, well, 2, useSampleTops));
									addDataType(12);
								} catch (NullPointerException np) { 
								} catch (SBException sbe) { System.out.println("Error: "+sbe.getMessage()); }
							
							} else if (dataType.equals("MCOM")) {
								try {
									// parseBiocom may read more lines from in for continued text,
									// so the loop resumes after them; it returns null when it
									// appends to an existing comment.
									well.getAddInterp(ws.getInterp(0)).insertBiocom(parseBiocom(
											in, buff, sepChar, well, 'M', analystAbr, useSampleTops));
									addDataType(3);
								} catch (NullPointerException np) { }
							} else if (dataType.equals("NCOM")) {
								try {
									well.getAddInterp(ws.getInterp(0)).insertBiocom(parseBiocom(
											in, buff, sepChar, well, 'N', analystAbr, useSampleTops));
									addDataType(5);
								} catch (NullPointerException np) { }
							} else if (dataType.equals("PCOM")) {
								try {
									well.getAddInterp(ws.getInterp(0)).insertBiocom(parseBiocom(
											in, buff, sepChar, well, 'P', analystAbr, useSampleTops));
									addDataType(7);
								} catch (NullPointerException np) { }
							} else if (dataType.equals("LCOM")) {
								try {
									well.getAddInterp(ws.getInterp(0)).insertBiocom(parseBiocom(
											in, buff, sepChar, well, 'A', analystAbr, useSampleTops));
									addDataType(9);
								} catch (NullPointerException np) { }
							}
						}
					}
				}

				/* Add the well to the project and record it in the list of dataTypes */
				if (well != null) {
					// This runs only if the whole file read without an exception, so a failed read
					// adds no well and records no code 1.
					well.updateStatus(dataTypes);
					ws.getProject(0).addWell(well);
					addDataType(1);
				}
			} catch (Exception eio) { 
				// Any failure while reading, including a well-code mismatch or a bad number, stops
				// the whole file with one dialog.
				JOptionPane.showMessageDialog(null, "Problem reading file: "+eio.getMessage());
				eio.printStackTrace();	
			}

			if (attemptedIntervalData) JOptionPane.showMessageDialog(null, "File contained interval data which was not parsed");
      in.close();
    } catch (Exception fnf) { JOptionPane.showMessageDialog(null, "Can't open file for some reason - sorry"); }
  }

	
	/**
	 * Builds a six-class scheme with ID 1, then reuses the first stored scheme that matches it, so
	 * occurrences refer to a stored scheme ID; if none matches, the new scheme is added to the
	 * database.
	 */
	void setupAbnScheme (List abnSchemes) throws SBException, SQLException
	{
		String abnSubj[] = {"P", "R", "O", "C", "A", "SA"};
		String abnText[] = {"Present", "Rare", "Occasional", "Common", "Abundant", "Super Abundant"};
		int bound[] = {1,1,6,21,51,1000,0}, oVal[] = {1, 1, 3, 12, 35, 500,0};
		abnScheme = new AbnScheme(1);
		for (int i=0; i<abnSubj.length; i++) abnScheme.addClass(abnSubj[i], abnText[i], bound[i], oVal[i]);
		abnScheme.setName("RRI Scheme");

		Iterator it = abnSchemes.iterator();
		
		while (it.hasNext()) {
			AbnScheme scheme = (AbnScheme)it.next();
			if (abnScheme.match(scheme)) {
				abnScheme = scheme; // Assign to the appropriate list member to return;
				return;
			}
		}
		
		
		// If we have reached here, the scheme isn't in the list; so add it to the database
		ws.addAbnScheme(abnScheme);
		
	}
	
	/**
	 * Guards the well keys and data types that need a WELLNAME line earlier in the file.
	 */
	void checkNullWell(Well well) throws SBException
	{
		if (well==null) throw new SBException ("No WELLNAME defined in RG file");
	}
	

	/**
	 * Checks only the first field of a HEADER record against the well code. The tokenizer returns
	 * separators as tokens and nTok counts them, so empty fields keep positions: in "W1~~5", "5"
	 * is field 3.
	 */
	void parseHeader (String buff, char sepChar, Well well) throws SBException
	{
		StringTokenizer tok = new StringTokenizer(buff, ""+sepChar, true);
	
		int nTok=1;
		while (tok.hasMoreTokens()) {
			String field = tok.nextToken();

			if (field.equals(""+sepChar)) nTok++;
			else {
				switch (nTok) {
					case 1:
						if (!field.equals(well.getHeader().getWellCode())) 
							throw new SBException ("Well code in record: "+buff+" does not match file header");
				}
			}
		}
	}


	/**
	 * Marks that interval data was seen, then always throws, so no zone is ever returned to
	 * insertZone.
	 */
	IGDIntervalZone parseIGDInterval (String buff, char sepChar, Well well, int igdType, 
			boolean useSampleTops) throws SBException, SQLException
	{
		/* Interval data is not supported; flag it and report the failure */

		attemptedIntervalData = true;
		throw new SBException ("RG Reader tried to parse IGD Intervals - not implemented");
	}


	/**
	 * Builds or extends a comment from fields 1 (well code), 2 (symbol, kept as its absolute
	 * value), 3 (depth), 4 (short text) and 10 (long text). It attaches the text to a LOG sample
	 * at that depth, and it appends to an existing comment when one for the same sample and
	 * discipline already exists.
	 */
	Biocom parseBiocom (BufferedReader in, String buff, char sepChar, Well well, 
			char discID, String analyst, boolean useSampleTops) throws SBException, IOException, SQLException
	{
		int nTok=1, hier=1;
		double depth=0;
		String text=null;
		boolean questionable = false;
    int symbol=0; String SIStext = null;

		StringTokenizer tok = new StringTokenizer(buff, ""+sepChar, true);

		// Called for its side effect of making sure an analyst header exists for this analyst and
		// discipline; the result is not kept.
		well.getAnalystHeader(analyst, discID, 1, true);
		int analystID = ws.getAddUserID(analyst);

		while (tok.hasMoreTokens()) {
			String field = tok.nextToken();
			if (field.equals(""+sepChar)) nTok++;
			else if (field.length()>0) {
				switch (nTok) {
					case 1:
						if (!field.equals(well.getWellCode())) 
							throw new SBException ("Well code in record: "+buff+" does not match file header");
						break;

					case 2:
            try {
              symbol = Integer.parseInt(field);
              if (symbol<0) symbol = -symbol;
            } catch (NumberFormatException ex) { }
						break;

					case 3:
						depth=Double.parseDouble(field);
						break;

					case 4: 
						SIStext = field;
						break;

					case 10:
						text = field;
						break;
				}
			}
		}
	
		// A record with at most five fields uses field 4 as its text.
		if (nTok<6) text = SIStext;
		if (text==null) return null; // no comment text in this record
		// the comment text may continue over the following lines
		while ((nTok<11)&&(nTok>6)) {
			if ((buff=in.readLine())==null) break;
			tok = new StringTokenizer(buff, ""+sepChar, true);
			while (tok.hasMoreTokens()) {
				String field=tok.nextToken();
				if (!field.equals(""+sepChar)) text += " "+field;
				else nTok++;
			}
		}

		for (int j=0; j<re.length; j++) text = text.replaceAll(re[j], subs[j]);

		// Text without any lower-case letter is lowered as a whole, e.g. "COMMON SPORES" becomes
		// "common spores", while mixed-case text is kept.
		boolean isUpper = true;
		for (int i=0; i<text.length(); i++) {
			if (Character.isLowerCase(text.charAt(i))) isUpper=false;
		}
		if (isUpper) text = text.toLowerCase();

		// Only the first interpretation's comments are searched, matching
		// getAddInterp(ws.getInterp(0)) in the caller.
		List<Biocom> comments = well.getInterp(0).getComments();
		Iterator it = comments.iterator();
		Biocom comment = null;

    // The depth is converted to metres before lookup, since getSample treats its depth as metres.
    Sample sample = getSample(well, (float)SB.convToM(depth,well.getHeader().getWellUnits()), "LOG", useSampleTops);

		// if there is no log sample, ignore the comment
		if (sample==null) return null;
		
		while (it.hasNext()) {
			comment = (Biocom)it.next();
			if ((comment.getTopSample()==sample)&&(comment.getDiscID()==discID)) break;
			else comment=null;
		}
		if (comment==null) {
			comment = new Biocom.Builder(ws, Discipline.getDisc(discID), analystID, sample, text).build();
			return comment;
		} else {
			// A second record for the same sample and discipline is joined to the earlier text
			// with CRLF.
			text = comment.getText()+"\r\n"+text;
			comment.setText(text);
			
			return null; // the existing comment was extended, so don't return it again (or it'll be duplicated)
		}	
	}


  /**
   * Looks up a sample of the given type at a depth in metres. If none is found, it creates one
   * with that depth flagged as metres and inserts it into the well's sample list, so it returns a
   * new sample rather than null.
   */
  Sample getSample(Well well, double depth, String type, boolean useSampleTops) throws SBException, SQLException
	{
		Sample sample;

		well.getSamples();
		sample = well.getSample(depth, type, true);

		if (sample==null) {
			sample = new Sample(ws, well.getHeader().getType());

			// the depth is already in metres
			sample.setDepth(depth, 'M', useSampleTops, true);
			sample.setType(type);
			Sample.insert(well.getSamples(), sample, well.getHeader().getWellUnits());
		}
		return sample;
	}


	/**
	 * Parses one occurrence record and adds it to the sample analysis for this discipline and
	 * analyst. Fields are 1 well code, 2 sample kind, 3 depth, 4 site status or '?', 5 count, 6
	 * taxon name, 7 category, 8 age flag, 9 and 10 subjective abundance (only reported), and 11
	 * taxon code. Status and count then decide the abundance, reworked and caved flags.
	 */
	void parseOccs (String buff, char sepChar, Well well, char discID, String analyst, 
			boolean useSampleTops) throws SBException, SQLException
  {
		int analystID = ws.getAddUserID(analyst);
		AnalystHeader analyHdr = well.getAnalystHeader(analyst, discID, 1, true);

		/* If the analyst has other abundance schemes defined, this will replace them for this analyst */
		if (analyHdr.getAbnSchID() != abnScheme.getID()) analyHdr.setAbnScheme(abnScheme.getID());

		StringTokenizer tok = new StringTokenizer(buff, ""+sepChar, true); 
    int nTok=1;
    String sampleType="";
    double depth=0;
		int siteStatus=-999, counts=0;
    String taxonName = null, taxonCategory=null;
    char ageDiagnostic=0;
    String taxonCode=null;
    boolean questionable=false, occIsBarren=false;

    while (tok.hasMoreTokens()) {
      String field = tok.nextToken();

      if (field.equals(""+sepChar)) nTok++;
      else if (field.length()>0) {
        switch (nTok) {
          case 1:
            if (!field.equals(well.getHeader().getWellCode())) 
              throw new SBException ("Well code in record: "+buff+" does not match file header");
            break;
          case 2: 
            // D, S and C map to CU, SC and CO; any other letter leaves the type empty.
            switch(field.charAt(0)) {
              case 'D': 
                sampleType="CU"; 
                break;
              case 'S': 
                sampleType="SC"; 
                break;
              case 'C': 
                sampleType="CO"; 
                break;
            }
            break;
          case 3: 
            depth=Double.parseDouble(field); 
            break;
          case 4: 
            // A '?' status marks the occurrence questionable and leaves the status as -999, which
            // later becomes "no abundance class".
            if (field.charAt(0)=='?') {
              siteStatus=-999;
              questionable=true;
            } else siteStatus=Integer.parseInt(field);
            break;
          case 5:
             counts=Integer.parseInt(field); 
            break;
          case 6:
            taxonName=field;
            break;
          case 7:
            taxonCategory = field;
            break;
          case 8:
            ageDiagnostic = field.charAt(0);
            break;
          case 9:
          case 10: // NB there are 2 fields with subjective abundance values
            System.out.println ("Subjective abundance ranges defined");
            break;
          case 11:
            taxonCode = field;
            break;
        }
      }
    }

    double depthM = SB.convToM(depth, well.getHeader().getWellUnits());
    Sample sample = getSample(well, depthM, sampleType, useSampleTops);
		if (sample==null) {
			sample = new Sample(ws, well.getHeader().getType());
			sample.setDepth(depth, well.getHeader().getWellUnits(), useSampleTops, true);
			sample.setType(sampleType);
			Sample.insert(well.getSamples(), sample, well.getHeader().getWellUnits());
		}
		
		int taxonCodeNumber=0;
		// parseInt also throws NumberFormatException on a null code, so a record without field 11
		// keeps code 0 and is not barren.
		try {  
			// the taxon code is only used to flag barren occurrences (negative codes)
			taxonCodeNumber = Integer.parseInt(taxonCode);
			if (taxonCodeNumber<0) occIsBarren=true;
		} catch (NumberFormatException ex) { }
		
    
		// A taxon named with a BARREN prefix is barren too, whatever its code.
		if ((taxonName!=null)&&(!occIsBarren)&&(taxonName.toUpperCase().startsWith("BARREN"))) occIsBarren = true;

		Smpdtl smpdtl;
		// The analysis type (BARREN or ANALYSED) is chosen only when the first record for this
		// discipline and analyst creates the Smpdtl; later records reuse it.
		if ((smpdtl = sample.getAnySmpdtl(discID, analyst))==null) {
      Audit audit = new Audit(analystID, date, analyHdr.getAnalystUsrid(), date);
      smpdtl = new Smpdtl(ws, sample, analyHdr, "", null, null, 0, 0, 0, 0.0f, 
          0.0f, 0.0f, 0.0f, audit, occIsBarren?Smpdtl.AnalysisType.BARREN:Smpdtl.AnalysisType.ANALYSED);
      sample.insert(smpdtl);
    }

    // Barren and nameless records add no occurrence, nor does a record whose status and count are
    // both zero.
    if ((taxonName!=null)&&(!occIsBarren)&&(siteStatus!=counts||counts!=0)) {
      // An equal non-zero status and count, e.g. 5 and 5, is taken as a count only: status becomes
      // -999 and the pseudo-quantitative flag is set.
      if (siteStatus==counts) {
        siteStatus = -999;
        hasPseudoQuantData = true;
      }
      String subjAbund = "";

      // Statuses 0 to 6 become an abundance entry and reset status to 0, e.g. status 3 reads entry
      // 2. Statuses -3 to -1 keep their value for the next switch, with "R" when there is no
      // count. Any other value is only reported.
      switch (siteStatus) {
        case (-999):
          siteStatus=0;
          break;

        case (-3):
        case (-2):
        case (-1):
          if (counts<=0) {
            subjAbund = "R";
            counts=0;
          }
          break;

        case (0):
          subjAbund = abnScheme.getEntry(0);
          siteStatus=0;
          break;

        case (1):
        case (2):
        case (3):
        case (4):
        case (5):
        case (6):
          subjAbund=abnScheme.getEntry(siteStatus-1);
          siteStatus=0;
          break;


        default:
          System.out.println("Abundance class in siteStatus field not recognised in record: "+buff);
      }


      // A negative count is moved into the status, e.g. count -2 gives status -2 and count 0, so
      // it sets the reworked flag below.
      if (counts<0) {
        siteStatus=counts;
        counts=0;
      }
      boolean rw=false, cv=false;
      // Status -3 always gives "+"; -2 and -1 give "+" only when no count or class is set. For
      // example, status -1 with count 0 keeps "R" from the first switch and is marked caved.
      switch(siteStatus) {
        case(-3):
          subjAbund="+";
          counts=0;
          break;
        case(-2):
          if ((counts==0)&&(subjAbund.length()==0)) {
            subjAbund="+";
            counts=0;
          }
          rw=true;
          break;
        case (-1):
          if ((counts==0)&&(subjAbund.length()==0)) {
            subjAbund="+";
            counts=0;
          }
          cv=true;        // set caved=true if site status is -1
          break;
      }


			if ((subjAbund!=null)&&(subjAbund.length()>0)) hasAbnEntries[SBdb.did2i(discID)] = true;

		// parseTaxon may raise specID, so the taxon lookup happens once per occurrence.
		Taxon taxonRef = parseTaxon(taxonName);

		/* If a category has been supplied for this taxon, reset it */
		if (taxonCategory!=null) ws.setTaxonCat(taxonRef.getSpecID(), taxonCategory);


		boolean marker=false;
    if (ageDiagnostic=='Y') marker = true; 

		// The trailing false passed to insertOccurrence and the zero passed to the builder are
		// kept as is for every occurrence in the file.
		TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, taxonRef, rw, questionable, 0);
		builder.count(counts).subjAbund(subjAbund).caved(cv).marker(marker); 	
		smpdtl.insertOccurrence(builder, well.getWellID(), false);
    }
  }


	/**
	 * Looks up or creates a taxon through the workspace with the current candidate ID; when the
	 * result carries that ID, the ID is advanced so the next call offers a fresh one.
	 */
	Taxon parseTaxon (String strg)
	{
		Taxon t = ws.getTaxon(strg, specID, true);
		if (t.getSpecID() == specID) specID++;
		return t;
	}

	void addDataType(int dType)
	{
		// The list is checked by Integer equality, so each code is stored at most once.
		if (!dataTypes.contains(new Integer(dType))) dataTypes.add(new Integer(dType));
	}

	// Convert quantitative to abundance class if samples have no abnScheme entries
	void quantToSemiQuant(AbnScheme abnScheme, List wellList) throws SQLException, SBException
	{
		// A no-op unless parseOccs saw a record with equal status and count; the flag is cleared
		// at the end, so a second call does nothing.
		if (!hasPseudoQuantData) return;

		Iterator wellIt = wellList.iterator();
		while (wellIt.hasNext()) {
			Well well = (Well)wellIt.next();
			Iterator sampleIt = well.getSamples().iterator();

			String discs = "";

			while (sampleIt.hasNext()) {
				Sample sample = (Sample)sampleIt.next();
				Iterator dtlIt = sample.analyses.iterator();

				while (dtlIt.hasNext()) {
					Smpdtl dtl = (Smpdtl)dtlIt.next();
					if (discs.indexOf(dtl.getDiscID()) < 0) discs += dtl.getDiscID();

					Iterator fssIt = dtl.getOccurUnsorted().iterator();	
					while (fssIt.hasNext()) {
						TaxonOcc fss = ((TaxonOcc)fssIt.next());
						// Only occurrences with an empty subjective abundance are converted: the
						// class comes from abnScheme.getAbr of the occurrence's medium value, and
						// the medium is then zeroed.
						if (fss.getSubAbund().length() == 0) {
							fss.setSubjAbund(abnScheme.getAbr(fss.getMedium()));
							fss.setMedium(0);
						}
					}
				}
			}

		}
		hasPseudoQuantData = false;

	}

}
