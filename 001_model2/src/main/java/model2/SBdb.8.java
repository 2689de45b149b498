package model2;

import java.awt.Color;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.TreeMap;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import util.SB;
import util.SBException;

public class SBdb extends Observable implements Observer {

	private Connection connection = null;
	private Connection connection2 = null;

	private DatabaseMetaData meta = null;

	private String tablePrefix = "";

	DBType dbType;

	public enum DBType {
		ORACLE (2,"Oracle"),
		ACCESS (6,"Access"),
		MSSQLSERVER (3,"SQL Server"),
		MYSQL (4,"My SQL"),
		SQLITE (5,"SQLite");

		private int regType;
		private String name;

		DBType(int regType, String name) {
			this.regType = regType;
			this.name = name;
		}

		public int getRegType() {
			return regType;
		}

		public String getName() {
			return name;
		}
	};

	Userdef user = null; // User currently logged on

	private boolean needsPassword = true;
	
	public static final String[] discNounString = new String[] {
		"Micropalaeontology",
		"Nannopalaeontology",
		"Palynology",
		"Macropalaeontology"
	};

	private final TaxaMap taxa;
	
	private TreeMap<Integer,Userdef> users = null;
	
	/**
	 * Copy all the data from the current database to another
	 * @param newDB Database to copy to
	 * @throws SQLException If there is an error accessing the databases
	 */
	public void copyTables(SBdb newDB) throws SQLException {
		String[] tables = new String[] {"USERDEF","WELLS","WELL_IDENT","INTERP","SAMPLES","ABNSCHME",
				"ABNSCHMBR","CASDIAM","CASING","DISCS","CATEGORY","CATCOL",
				"SMPTYPES","CHLABELS","CMPSTD","CORES","CORESHIFT",
				"ENV_SCH","ENVSCHMBR","AGE_CURVE","AGE_TRACE",
				"ANALY_HDR","BCMMNTS","ENVTRN","FAULTS","GENUS",
				"IGD_DEF","IGD_SCH","IGD_DICT","IGD_ENV","IGD_HDR",
				"IGD","IGD_COLMAP","SBIMAGE","IMAGE_SET","IMAGE_SETMBR",
				"INTCMMNTS","LICENCE","LITHDESC","LOC","LOCNODE","LOGDEF",
				"LOG_CURVE","LOG_TRACE","LTHTRNSCH","PREF_SYSTEM","PREF_USER",
				"SBCHARTS","SBCHCLIN","SBCHPANL","SBGS","SBILITH","SBLOGTRC",
				"SBLTHSCH","SBLTHMBR","SBLTHPAT","SBLTHTRN","SBQLITH",
				"SBSCALES","SBSLITH","SBSSR","SBTEMPLT","SBPANELS",
				"SBLOGTPL","SBWLLST","SBWLMB","SMPDTL","SOURCE","SPECIES",
				"SIPMDICT","SIPMCODE","EVENTDIC","EVENTS","CMPSTDEV",
				"OVERLAY","OVR_MAP","SPECIESTYPE","TXGROUP",
				"GROUPMBR","GROUPSET","SETMBR","SURFACE","SQPICK",
				"SYNSCH","SYNONYMY","TAXONOCC","COREIMAGE","TVDHDR",
				"TXDEPTH","TXIMAGE","TXLOAD","TXNOTES","TXREFS",
				"WELLSMARK","WELLTVD","WELLTWT"
		};
		// OK_OPTION has the same value as YES_OPTION, so Yes copies every table, No asks about
		// each one, and Cancel stops. Closing the dialog counts as No.
		int opt1 = JOptionPane.showConfirmDialog(null, "Copy all tables?",
				"New Schema",JOptionPane.YES_NO_CANCEL_OPTION);
		if(opt1 == JOptionPane.CANCEL_OPTION) return;
		boolean allTables = false;
		if(opt1 == JOptionPane.OK_OPTION) {
			allTables = true;
		}
		for(String tableName:tables) {
			boolean repeat = true;
			while(repeat) {
				try {
					repeat = false;
					boolean doCopy = allTables;
					if(!allTables) {
						int opt = JOptionPane.showConfirmDialog(null, "Copy table: "+tableName+"?",
								"New Schema",JOptionPane.YES_NO_CANCEL_OPTION);
						if(opt == JOptionPane.CANCEL_OPTION) return;
						if(opt == JOptionPane.OK_OPTION) {
							doCopy = true;
						}
					}
					if(doCopy) {
						copyTable(newDB,tableName,null,true);
					}
				} catch (SQLException se) {
					String message = se.getMessage();
					se.printStackTrace();
					// Discards the failed table's partial rows. Answering No retries the same
					// table, for example after the destination schema has been corrected.
					newDB.getDatabase().rollback();
					int opt = JOptionPane.showConfirmDialog(null,
							"Error copying data: "+message+
							"\nSkip this table?\nClick NO to continue after correcting error.",
							tableName,JOptionPane.YES_NO_OPTION);
					if(opt == JOptionPane.NO_OPTION) repeat = true;
				}
			}
		}
	}
	
	/**
	 * Reads the destination's column list from an unused SELECT * and selects only those columns
	 * from the source, so source-only columns are dropped. If that select fails, the whole source
	 * row is copied with the source's metadata instead. whereClause is appended right after the
	 * table name, so it must begin with a space, e.g. " WHERE well_id=3". Everything is committed
	 * once, at the end.
	 */
	public void copyTable(SBdb newDB, String tableName, String whereClause, boolean clearValues) throws SQLException {
		Statement newStmt = newDB.connection.createStatement();
		if(clearValues) {
			System.out.println("Deleting from table: "+newDB.DBTableName(tableName));
			newStmt.executeUpdate("DELETE FROM "+newDB.DBTableName(tableName));
		}
		String q = "SELECT * FROM "+newDB.DBTableName(tableName);
		ResultSet rsNew = newStmt.executeQuery(q);
		ResultSetMetaData copyMeta = rsNew.getMetaData();
		int nCols = copyMeta.getColumnCount();
		q = "SELECT ";
		for(int i=1;i<=nCols;i++) {
			// Enclose reserved word 'PLAN' in square brackets for SQL Server
			String columnName = copyMeta.getColumnName(i);
			if(columnName.equalsIgnoreCase("PLAN") && dbType == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			q += columnName;
			if(i < nCols) q += ",";
		}
		q += " FROM "+DBTableName(tableName);
		Statement stmt = getDatabase().createStatement();
		if(whereClause != null) q += whereClause;
		ResultSet rs;
		try {
			System.out.println("Executing query in copyTable: "+q);
			rs = stmt.executeQuery(q);
		} catch (SQLException se) {
			q = "SELECT * FROM "+DBTableName(tableName);
			if(whereClause != null) q += whereClause;
			System.out.println("Re-trying: Select query: "+q);
			rs = stmt.executeQuery(q);
			copyMeta = rs.getMetaData();
			nCols = copyMeta.getColumnCount();			
		}
		q = "INSERT INTO "+newDB.DBTableName(tableName)+" (";
		for(int i=1;i<=nCols;i++) {
			// Enclose reserved word 'PLAN' in square brackets for SQL Server
			String columnName = copyMeta.getColumnName(i);
			if(columnName.equalsIgnoreCase("PLAN") && newDB.dbType == DBType.MSSQLSERVER) {
				columnName = "[" + columnName + "]";
			}
			q += columnName;
			if(i < nCols) q += ",";
		}
		q += " ) VALUES (";
		for(int i=1;i<=nCols;i++) {
			q += "?";
			if(i < nCols) q += ",";
		}
		q += ")";
		PreparedStatement pStmt = newDB.getDatabase().prepareStatement(q);
		while(rs.next()) {
			Object obj;
			String paramString = "";
			// Every column is set again for each row, so any old parameter value is overwritten
			// either way.
			if(newDB.dbType != DBType.ORACLE) pStmt.clearParameters();
			for(int col=1;col <= nCols; col++) {
				obj = rs.getObject(col);
				if(obj != null) {
					// Goes through floatValue, so a SQLite target stores the float's exact value:
					// 0.1f becomes 0.10000000149011612.
					if(newDB.dbType == DBType.SQLITE && obj instanceof Float) {
						obj = new Double(((Float)obj).floatValue()); 
					}
					// Trailing and leading blanks are removed, so padded character values are not
					// carried over.
					if(obj instanceof String) obj = ((String) obj).trim();
					String columnName = copyMeta.getColumnName(col);
					// toString() lets a numeric 0 and a string "0" both match.
					if((columnName.equalsIgnoreCase("CREATOR") ||
							columnName.equalsIgnoreCase("MODIFIER") ||
							columnName.equalsIgnoreCase("UPDATER"))
							&& (obj.toString().equals("0"))) {
						// A zero user ID is written as null
						pStmt.setNull(col, copyMeta.getColumnType(col));
					} else {
						pStmt.setObject(col, obj);
					}
				} else {
					int type = copyMeta.getColumnType(col);
					// Null DECIMAL values are bound as DOUBLE.
					if(type == java.sql.Types.DECIMAL) type = java.sql.Types.DOUBLE;
					pStmt.setNull(col, type);
				}
				// Used only for the log messages below.
				paramString += obj + ",";
			}
			// Access "GENERAL ERROR" and Oracle ORA-00001 are treated as duplicates: the row is
			// logged and skipped and the copy goes on. Any other error is rethrown with earlier
			// rows still uncommitted.
			try {
				pStmt.executeUpdate();
			} catch (SQLException se) {
				/*
				 * Duplicate insertion leads to ACCESS GENERAL ERROR
				 */
				if(newDB.dbType == DBType.ACCESS &&
						se.getMessage().equalsIgnoreCase("GENERAL ERROR")) {
					System.out.println("Duplicate/General record error when inserting into "+
							tableName+": "+paramString);
				} else if(newDB.dbType == DBType.ORACLE &&
						se.getMessage().indexOf("ORA-00001") >= 0) {
					System.out.println("Unique constraint error when inserting into "+
							tableName+": "+paramString);
				} else {
					System.out.println("SQL :"+q+": "+paramString);
					throw se;
				}
			}
		}
		newStmt.close();
		pStmt.close();
		stmt.close();
		newDB.commit();
	}

	/**
	 * Oracle only. Grants every table in this schema to grantee; the name is put into the SQL as
	 * given.
	 */
	public void setGrants(String grantee) throws SQLException, SBException {
		if(dbType != DBType.ORACLE) throw new SBException("Not an Oracle database");
		ResultSet tables = meta.getTables(null,getSchema(),"%",
				new String[] {"TABLE"});
		Statement stmt = connection.createStatement();
		while(tables.next()) {
			String tableName = tables.getString("table_name");
			String sql = "GRANT ALL ON "+DBTableName(tableName)+" TO "+grantee;
			stmt.execute(sql);
		}
		stmt.close();
		connection.commit();
	}
	
	/**
	 * A table named "image", in any case, is never created. Errors from the optional DROP are
	 * ignored, so a table that does not exist yet is fine. Primary-key columns X and Y of table T
	 * add ", CONSTRAINT T_pk PRIMARY KEY (X,Y)". Only "text" columns get a size.
	 */
	void createTable(Statement stmt, String name,
			List columns, boolean drop) throws SQLException {
		if(name.equalsIgnoreCase("image")) return;
		String sql;
		if(drop) {
			try {
				sql = "DROP table "+name;
				stmt.executeUpdate(sql);
			} catch (Exception e) {}
		}
		sql = "CREATE TABLE "+DBTableName(name)+" ( ";
		Iterator it = columns.iterator();
		String pk = " CONSTRAINT "+name+"_pk PRIMARY KEY (";
		boolean hasPk = false;
		while(it.hasNext()) {
			Column column = (Column) it.next();
			sql += column.name+" ";
			sql += column.getType(dbType);
			if(column.type.equalsIgnoreCase("text")) {
				sql += "("+column.size+")";
			}
			if(column.notNull) sql += " NOT NULL";
			if(column.primaryKey) {
				if(hasPk) pk += ",";
				pk += column.name;
				hasPk = true;
			}
			if(it.hasNext()) sql += ",";
		}
		if(hasPk) sql += ","+pk+")";
		sql += ")";
		stmt.executeUpdate(sql);
	}

	private void setDBType() throws Exception {
		String dbTypeName = meta.getDatabaseProductName();
		if(dbTypeName.equalsIgnoreCase("ACCESS")) {
			dbType = DBType.ACCESS;
		} else if(dbTypeName.equalsIgnoreCase("ORACLE")) {
			dbType = DBType.ORACLE;
			Statement stmt = connection.createStatement();
			stmt.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT='yyyy-mm-dd HH24:MI:SS'");
			stmt.executeUpdate("ALTER SESSION SET NLS_NUMERIC_CHARACTERS='.,'");
			stmt.close();
		} else if (dbTypeName.equalsIgnoreCase("Microsoft SQL Server")) {
			dbType = DBType.MSSQLSERVER;
		} else if (dbTypeName.equalsIgnoreCase("MySQL")) {
			dbType = DBType.MYSQL;
			String mySQLtrans = "SET SESSION TRANSACTION ISOLATION LEVEL READ COMMITTED";
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(mySQLtrans);
			stmt.close();
			Statement stmt2 = connection2.createStatement();
			stmt2.executeUpdate(mySQLtrans);
			stmt2.close();
		} else if(dbTypeName.equalsIgnoreCase("SQLite")) {
			dbType = DBType.SQLITE;
			Statement stmt = connection.createStatement();
			// Turn on foreign key enforcement
			String pragma = "PRAGMA foreign_keys = ON;";
			stmt.executeUpdate(pragma);
			stmt.close();
		} else {
			throw new Exception("Cannot recognise database type of ODBC connection: "+dbTypeName);
		}
	}

	/**
	 * The upper-casing uses Locale.ENGLISH, so a lower-case 'i' becomes a plain 'I' under every
	 * default locale. With prefix "SB", or with prefix "SB.", "wells" becomes "SB.WELLS". A prefix
	 * that already contains a '.' is joined without adding another one.
	 */
	public String DBTableName(String tableName) {
		tableName = tableName.toUpperCase(Locale.ENGLISH);
		if(tablePrefix == null || tablePrefix.length()==0) {
			return tableName;
		}
		if(!tablePrefix.contains(".")) {
			return tablePrefix + "." + tableName;
		} else {
			return tablePrefix + tableName; // Include the '.' in tablePrefix
		}

	}
	/**
	 * Replaces Access functions ucase() and lcase() with upper() and lower() for
	 * other databases (Oracle, etc.), and floor() with int() for Access.
	 * @param query To be modified
	 * @return Modified query
	 */
	public String modQuery(String query) {
		if(dbType == DBType.ORACLE || dbType == DBType.MSSQLSERVER ||
				dbType == DBType.MYSQL || dbType == DBType.SQLITE) {
			int i;
			for(;(i=query.indexOf(" ucase"))>=0;) {
				query = query.substring(0,i)+" upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" lcase"))>=0;) {
				query = query.substring(0,i)+" lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=ucase"))>=0;) {
				query = query.substring(0,i)+"=upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(",ucase"))>=0;) {
				query = query.substring(0,i)+",upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=lcase"))>=0;) {
				query = query.substring(0,i)+"=lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf(",lcase"))>=0;) {
				query = query.substring(0,i)+",lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" UCASE"))>=0;) {
				query = query.substring(0,i)+" upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" LCASE"))>=0;) {
				query = query.substring(0,i)+" lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf(",UCASE"))>=0;) {
				query = query.substring(0,i)+",upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(",LCASE"))>=0;) {
				query = query.substring(0,i)+",lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=UCASE"))>=0;) {
				query = query.substring(0,i)+"=upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=LCASE"))>=0;) {
				query = query.substring(0,i)+"=lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" Ucase"))>=0;) {
				query = query.substring(0,i)+" upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf(" Lcase"))>=0;) {
				query = query.substring(0,i)+" lower"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=Ucase"))>=0;) {
				query = query.substring(0,i)+"=upper"+query.substring(i+6);
			}
			for(;(i=query.indexOf("=Lcase"))>=0;) {
				query = query.substring(0,i)+"=lower"+query.substring(i+6);
			}
		} else {
			int i;
			// Only lower-case "floor(" is rewritten; "floor(x)" becomes "int(x)".
			while((i=query.indexOf("floor("))>=0) {
				query = query.substring(0,i)+"int("+query.substring(i+6);
			}
		}
		// The final query is kept in SB.sql and echoed when SB.showSql is set.
		SB.sql = query;
		if(SB.showSql) {
			if(SB.sqlLogFile != null) {
				SB.sqlLogFile.println(SB.sql);
			} else {
				System.out.println(SB.sql);
			}
		}
		return query;
	}

	@SuppressWarnings("resource")
	private void fillUserDetails(String abr,String password) throws SQLException, SBException {
		String sql = "SELECT user_id,name,sys_name,disc,user_priv,red,green,blue";
		if(needsPassword()) sql += ",password";
		sql += " FROM "+DBTableName("USERDEF")+
				" WHERE abr=?";
		PreparedStatement stmt = connection.prepareStatement(modQuery(sql));
		
		try {
			stmt.setString(1, abr);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()) {
				int userID = rs.getInt("user_id");
				String name = rs.getString("name");
				String sysName = rs.getString("sys_name");
				// Only the first character of disc is used; an empty value throws here.
				char discID = rs.getString("disc").charAt(0); // First letter is the discipline ID
				Discipline disc = Discipline.getDisc(discID);
				int priv = rs.getInt("user_priv");
				Color colour;
				try {
					// Color rejects values outside 0-255, e.g. red=300, and the user then gets
					// black.
					colour = new Color(rs.getInt("red"),rs.getInt("green"),rs.getInt("blue"));
				} catch (Exception ex) {
					colour = Color.BLACK;
				}
				String userPassword = "";
				if(needsPassword()) {
					userPassword = rs.getString("password");
					// Assume password in database is encrypted
					if(userPassword != null) userPassword = SB.crypt(false,"SBPW",userPassword);
				} 
				if(needsPassword() && (userPassword == null || 
						!userPassword.equalsIgnoreCase(password))) {
					stmt.close();
					throw new SBException("Password incorrect");
				}
				// Looked up by ID so that each user has a single Userdef.
				user = getUser(userID);  // Use an existing user, if any
				if(user == null) user = new Userdef(this,userID,abr,name,sysName,disc,
						colour,userPassword,priv);
			} else {
				stmt.close();
				throw new SBException("Login name not recognised");
			}
		} catch(NumberFormatException ne) {
			stmt.close();
			throw new SBException("Problem getting password from database");
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Add a new user. User details are put to the database. Throws an
	 * SBException if user already exists.
	 * @return The new user
	 * @throws SQLException Database exception
	 * @throws SBException If user already exists (login name clash)
	 */
	public Userdef addUser(String abr, String name, String sysName,
			Discipline discID, Color colour, String pwd, int priv)
	throws SQLException, SBException {
		// Login names (abr) must be unique.
		if(getUser(abr) != null) {
			throw new SBException("User: "+abr+" already exists");
		}
		Userdef u = new Userdef(this,abr,name,sysName,
				discID,colour,pwd,priv);
		putUser(u);
		return u;
	}
	
	/**
	 * abr must name an existing user.
	 */
	public void deleteUser(String abr) throws SQLException {
		Userdef u = getUser(abr);
		u.delete();
		users.remove(u.getUsrID());
	}
	
	/**
	 * Data type codes are even and come in pairs with the comment codes from did2comType: 'P'
	 * gives 6 here and 7 there. dt2discID maps both of them back to 'P'. An unknown ID gives 0.
	 */
	public static int did2dtype(char discID) {
		switch(discID) {
		case 'M':
			return 2;
		case 'N':
			return 4;
		case 'P':
			return 6;
		case 'A':
			return 8;
		default:
			return 0;
		}
	}

	public static int did2comType(char discID) {
		switch(discID) {
		case 'M':
			return 3;
		case 'N':
			return 5;
		case 'P':
			return 7;
		case 'A':
			return 9;
		default:
			return 0;
		}
	}

	/**
	 * Any unknown ID falls back to Micropalaeontology, the same as 'M'.
	 */
	public static String getDiscNoun(char discID) {
		switch(discID) {
		case 'N': return discNounString[1];
		case 'P': return discNounString[2];
		case 'A': return discNounString[3];
		default: return discNounString[0];
		}
	}
	
	/**
	 * Returns the char 0 when nothing matches, so callers must test for it.
	 */
	public static char getDiscIDFromNoun(String discAdj) {
		if(discAdj.equalsIgnoreCase(discNounString[0])) {
			return 'M';
		} else if(discAdj.equalsIgnoreCase(discNounString[1])) {
			return 'N';
		} else if(discAdj.equalsIgnoreCase(discNounString[2])) {
			return 'P';
		} else if(discAdj.equalsIgnoreCase(discNounString[3])) {
			return 'A';
		}
		return 0;
	}
	
	/**
	 * Convert discipline ID to integer (1=Nannos, 2=Palys, 3=Macros)
	 */
	public static int did2i(char discID) {
		switch(discID) {
		case 'N':
			return 1;
		case 'P':
			return 2;
		case 'A':
			return 3;
		default:
			return 0;
		}
	}
	
	/**
	 * An unknown code gives ' ', not the 0 returned by getDiscIDFromNoun and getDiscIDFromAdj.
	 */
	public static char dt2discID(int dataType) {
		switch(dataType) {
		case 2:
		case 3:
			return 'M';
		case 4:
		case 5:
			return 'N';
		case 6:
		case 7:
			return 'P';
		case 8:
		case 9:
			return 'A';
		}
		return ' ';
	}
	
	/**
	 * Convert discipline ID to string abbreviation.
	 */
	public static String getDiscAbr(char discID) {
		switch(discID) {
		case 'A':
			return "Macro.";
		case 'N':
			return "Nanno.";
		case 'P':
			return "Paly.";
		default:
			return "Micro.";
		}
	}
	
	/**
	 * Convert discipline ID to adjective (e.g. Microfaunal)
	 */
	public static String getDiscAdj(char discID) {
		switch(discID) {
		case 'A':
			return "Macrofaunal";
		case 'N':
			return "Nannofloral";
		case 'P':
			return "Palynofloral";
		default:
			return "Microfaunal";
		}
	}
	
	/**
	 * Convert discipline adjective (e.g. Microfaunal) to discipline ID
	 */
	public static char getDiscIDFromAdj(String discAdj) {
		if(discAdj.equalsIgnoreCase("Microfaunal")) {
			return 'M';
		} else if(discAdj.equalsIgnoreCase("Nannofloral")) {
			return 'N';
		} else if(discAdj.equalsIgnoreCase("Palynofloral")) {
			return 'P';
		} else if(discAdj.equalsIgnoreCase("Macrofaunal")) {
			return 'A';
		}
		return 0;
	}
	
	/**
	 * Stored as space-separated pixel widths, e.g. "80 120 45 ".
	 */
	public void putTableColumnWidths(String name, JTable table) throws SQLException {
		String widths = "";
		for(int i=0;i<table.getColumnCount();i++) {
			int columnWidth = table.getColumnModel().getColumn(i).getWidth();
			widths += columnWidth + " ";
		}
		Lastval.putString(this,name,widths);
	}
	
	/**
	 * Set the widths of table columns.
	 * @param name Table name
	 * @param table Table to set
	 * @throws SQLException
	 */
	public void setTableColumnWidths(String name,JTable table) throws SQLException {
		String widths = Lastval.getString(this,name);
		if(widths != null && widths.length() > 0) {
			StringTokenizer tok = new StringTokenizer(widths);
			// Saved widths are ignored when their count differs from the current column count. A
			// token that is not a number throws NumberFormatException.
			if(tok.countTokens() != table.getColumnCount()) return;
			int i=0;
			while(tok.hasMoreTokens()) {
				int columnWidth = Integer.parseInt(tok.nextToken());
				table.getColumnModel().getColumn(i++).setPreferredWidth(columnWidth);
			}
		}
	}
	
	/**
	 * Commit the database.
	 * @throws SQLException
	 */
	public void commit() throws SQLException {
		// The taxa statement is cleared before each commit.
		taxa.clearStatement();
		getDatabase().commit();
	}
	
	public void doRollback() {
		try {
			if(getDatabase() != null) {
				getDatabase().rollback();
			}
		} catch (SQLException sqle) {
			System.out.println("Error rolling back: "+sqle.getMessage());
			sqle.printStackTrace();
		}
	}

	/**
	 * Get the preferred term for a particular species name, according to the specified
	 * synonym scheme.
	 * @param schID ID of synonym scheme to use.
	 * @param specID ID of species to search for in scheme.
	 * @return Preferred name for species (according to scheme), or null if none.
	 * @throws SQLException, SBException Database errors
	 */
	public Taxon getPreferredTerm(int schID, int specID) throws SQLException, SBException {
		SynonymScheme scheme = getSynSch(schID);
		if(scheme == null) {
			throw new SBException("Synonym scheme ID: "+schID+" unknown in SBdb.getPreferredTerm");
		}
		int prefID = scheme.getPref(specID);
		// An ID of zero or below means the scheme has no preferred term.
		if(prefID > 0) return getTaxon(prefID);
		return null;
	}
}
