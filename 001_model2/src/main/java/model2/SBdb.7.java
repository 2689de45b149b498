package model2;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import util.SB;
import util.SBException;

/** StrataBugs Database */
public class SBdb extends Observable implements Observer {
	private Connection connection = null;
	/**
	 * Second connection to the same URL with the same login; it is not opened for SQLite, so it
	 * stays null there.
	 */
	private Connection connection2 = null;

	private DatabaseMetaData meta = null;
	/**
	 * Set from instanceName in connect: the whole name for ODBC, or the text after the last '.'
	 * for Oracle. getSchema and describeText read the part before the first '.'.
	 */
	private String tablePrefix = "";
	DBType dbType;
	private boolean emptyConnection; // no user logged in but we can create the tables...

	public enum DBType { // database types with their registry type numbers
		ORACLE    (    2,"Oracle"),
		ACCESS    (    6,"Access"), // Microsoft Access via ODBC
		MSSQLSERVER(   3,"SQL Server"),
		MYSQL       (  4,"My SQL"),
		SQLITE      (  5,"SQLite");

		private int regType; private String name;
		DBType(int regType, String s){ this.regType = regType; this.name = s;}
		public int getRegType() {return this.regType;}
		public String getName() {return this.name;}
	}

	private boolean needsPassword = true;

	public Licence licence=null;
	private boolean hasTVDplan = false;
	boolean hasWellsMaster = false;

	boolean hasUserPassword = true;
	boolean hasWellPerm = false;
	boolean hasUserPerm = false;
	boolean hasSAMBA = false;
	boolean hasSBimage = false;
	boolean sbwlIsView = false;
	boolean hasCasdiam = true;
	boolean hasCasingView = false;

	boolean storeImage = true;    // Store images in database if true (set in preferences table)

	List wellMasterFields = new ArrayList();
	Well currentWell = null;
	ProjectList projects = null;
	private List<Integer> chartScales = null;
	List<String> casingDiameters = null;
	private String hostName;

	////////////////////////////////////////////////////////////////////////////
	// ---------------- Chart scales
	private void loadChartScales() throws SQLException {
		// Loaded only once. After that, addChartScale and deleteChartScale keep this cached list
		// in step with SBSCALES.
		if (chartScales!=null) return;
		chartScales = new ArrayList<Integer>();
		String sql = "SELECT scale FROM "+DBTableName("SBSCALES")+" ORDER BY scale";
		Statement stmt = this.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(this.modQuery(sql));
			while (rs.next()) {
				int iScale = rs.getInt("scale");
				chartScales.add(iScale);
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Add new chart scale and store in database if it has not already been defined.
	 * If the scale is less than one (or more then 100,000) then throw an <code>IllegalArgumentException</code> 
	 * since this is probably an error.
	 * @param scale chart scale to add
	 * @throws SQLException Problem writing to database
	 */
	public void addChartScale(int scale) throws SQLException {
		// Both bounds are inclusive: 1 and 100000 are accepted, while 0 and 100001 throw.
		if (scale < 1 || scale > 100000) throw new IllegalArgumentException("Attempt to add illegal chart scale: "+scale);
		this.loadChartScales();
		// Check for duplicates...
		for (Integer i : this.chartScales) {
			// Unboxes for the comparison. A scale that already exists returns without touching the
			// database.
			if (i==scale) return;
		}
		// Add to database...
		String sql = "INSERT INTO "+this.DBTableName("SBSCALES")+" (scale) VALUES ("+scale+")";
		// The database insert comes first, so the cached list only changes if the insert succeeds.
		Statement stmt = this.getDatabase().createStatement();
		try {
			stmt.executeUpdate(this.modQuery(sql));
		} finally {
			stmt.close();
		}
		// Add to list and sort...
		this.chartScales.add(scale);
		// Keeps the list ascending, the same order as the ORDER BY in loadChartScales.
		Collections.sort(this.chartScales);
		return;
	}

	/**
	 * Delete given chart scale if it exists
	 * @param scale chart scale to delete
	 * @throws SQLException Problem writing to database
	 */
	public void deleteChartScale(int scale) throws SQLException {
		this.loadChartScales();
		// Find the scale...
		Integer found = null;
		for (Integer i : this.chartScales) {
			if (i.equals(scale)) {
				// Keeps the list's own Integer so that remove(found) removes by value; remove with
				// an int argument would remove by index.
				found = i;
			}
		}
		if (found == null) return;
		// Delete from database...
		String sql = "DELETE FROM "+this.DBTableName("SBSCALES")+" WHERE scale="+scale;
		Statement stmt = this.getDatabase().createStatement();
		try {
			stmt.executeUpdate(this.modQuery(sql));
		} finally {
			stmt.close();
		}
		// Remove from list...
		this.chartScales.remove(found);
	}

	// ------------------- Casing Diameters
	/**
	 * Return a list of casing diameters: a default list extended by those stored in the database
	 * @return list of casing diameters as strings
	 */
	public List<String> getCasingDiameters() throws SQLException {
		// Returns the cached list itself, so callers share it.
		if (this.casingDiameters!=null) return this.casingDiameters;
		this.casingDiameters = new ArrayList<String>();
		// The defaults come first. Database rows are appended in sort_order and skipped when
		// already present, so each default keeps its place.
		String[] diams = { "42", "36", "32 3/4", "32", "30", "26", "24", "20", "18 3/4", "18 5/8", "18 1/2", "18",
				"16", "13 3/8", "10 3/4", "10 3/8", "9 5/8", "8 1/2", "7 5/8", "7", "6", "5 1/2", "5", "4 1/2"};
		this.casingDiameters.addAll(Arrays.asList(diams));
		// When not connected, only the defaults are cached. They stay until storeCasingDiameters
		// replaces the list.
		if (this.isConnected()) {
			String sql = "SELECT diam FROM "+this.DBTableName("casdiam")+" ORDER BY sort_order";
			Statement stmt = this.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(this.modQuery(sql));
			while (rs.next()) {
				String diam = rs.getString("diam");
				if (!this.casingDiameters.contains(diam)) this.casingDiameters.add(diam);
			}
			stmt.close();
		}
		return this.casingDiameters;
	}
	/** Create casing diameter table if it doesn't exist */
	public void createCasdiam() throws SQLException {
		// Returns at once while hasCasdiam is true, which is its initial value.
		if (this.hasCasdiam) return;
		Statement stmt = this.getDatabase().createStatement();
		// Create the table...
		String sql = "CREATE TABLE "+this.DBTableName("casdiam")+" (sort_order number, diam ";
		sql += this.getDBCharType();
		sql += "(10))";
		stmt.executeUpdate(this.modQuery(sql));

		// On Oracle the new table is granted to PUBLIC so that other users can read and edit it.
		if (this.dbType == DBType.ORACLE){
			sql = "GRANT SELECT,INSERT,UPDATE,DELETE ON "+this.DBTableName("casdiam")+" TO PUBLIC";
			stmt.executeUpdate(this.modQuery(sql));
		}
		stmt.close();
		this.hasCasdiam = true;
	}
	/**
	 * Store a list of casing diameters in the database
	 * @param diameters new list of casing diameters
	 */
	public void storeCasingDiameters(List<String> diameters) throws SQLException, SBException {
		// Rewrites the whole table and numbers the rows from 1 in list order. A null or empty
		// entry throws part way through. Rows written before it stay in the open transaction,
		// because auto-commit is off after connect.
		if (diameters!=null && this.hasCasdiam) {
			Statement stmt = this.getDatabase().createStatement();
			String sql = "DELETE FROM "+this.DBTableName("casdiam");
			stmt.executeUpdate(this.modQuery(sql));
			int n = 1;
			for (String d : diameters) {
				if (d == null || d.length() == 0) throw new SBException("Casing diameter blank");
				sql = "INSERT INTO "+this.DBTableName("casdiam")+" (sort_order, diam) VALUES ("+n+","+SB.DBString(d)+")";
				stmt.executeUpdate(this.modQuery(sql));
				n++;
			}
			stmt.close();
		}
		// The cache is replaced even when nothing was written. A null list clears the cache, so
		// the next getCasingDiameters builds it again.
		this.casingDiameters = diameters;
	}
	public boolean getHasCasdiam() { return this.hasCasdiam;}
	// ----------

	/**
	 * @return The schema for this database, taken from the table prefix
	 */
	public String getSchema() {
		String schema=null;
		if (tablePrefix!=null && tablePrefix.length()>0) {
			// "abc.sb_" gives "ABC" and "abc" gives "ABC". A '.' in first position is not taken as
			// a separator, so ".x" gives ".X".
			if (tablePrefix.indexOf('.')>0) schema = tablePrefix.substring(0, tablePrefix.indexOf('.'));
			else schema = tablePrefix;
			schema = schema.toUpperCase(Locale.ENGLISH);
		}
		return schema;
	}

	public Well getCurrentWell() throws SQLException, SBException {
		if (currentWell!=null) return currentWell;
		// A value of zero or below means there is no current well. Nothing is cached then, so the
		// next call looks it up again.
		int wellID = Lastval.getInt(this,"WELL_ID");
		if (wellID>0) {
			currentWell = getAddWell(wellID);
			return currentWell;
		} else return null;
	}

	public ProjectList getProjects() throws SQLException, SBException {
		if (projects==null) projects = new ProjectList(this);
		return projects;
	}

	void refreshProjects(Statement stmt) throws SQLException, SBException {
		if (projects!=null) projects.refresh(stmt,this);
	}

	public Project getProject(int ID) throws SQLException, SBException {
		this.getProjects();
		return this.projects.getProject(ID);
	}

	public void deleteWell(Well well) throws SQLException, SBException {
		Well.deleteWell(this,well.getWellCode());
		this.projects.removeWell(well);
	}

	public Well getAddWell(int wellID) throws SQLException, SBException {
		Project project = this.getProject(0);
		return project.getWell(this,wellID);
	}

	public void insertWell(Well well) throws SQLException, SBException {
		Project project = this.getProject(0);
		project.addWell(well);
	}

	/** Returns the maximum value of the given column plus one **/
	public int nextControl(String tableName, String columnName) throws SQLException {
		int oldval = 0;
		Statement stmt = connection.createStatement();
		String sql = "SELECT max("+columnName+") as conval FROM "+DBTableName(tableName);
		ResultSet rs = stmt.executeQuery(modQuery(sql));
		if (rs.next()) { oldval = rs.getInt("conval");}
		rs.close();
		stmt.close();
		oldval += 1;
		return oldval;
	}

	/** Get metadata and find which optional tables exist. Called after connecting */
	void queryMetaData() throws SQLException, SBException {
		assert meta!=null : "Metadata not set";
		connection.setAutoCommit(false); // start transaction...
		String schema = getSchema();
		// Reset here and set again only if USERDEF has a PASSWORD column. The other has* flags are
		// only ever set to true.
		hasUserPassword = false;
		ResultSet rs = meta.getColumns(null, schema, "%","%");
		boolean tablesExist = false;

		while (rs.next()) { tablesExist = true;
		String tableName = rs.getString("TABLE_NAME");
		String columnName = rs.getString("COLUMN_NAME");
		if      (tableName.equalsIgnoreCase("WELLPERM"))     hasWellPerm = true;
		else if (tableName.equalsIgnoreCase("USERPERM"))     hasUserPerm = true;
		else if (tableName.equalsIgnoreCase("SBIMAGE"))      hasSBimage = true;
		else if (tableName.equalsIgnoreCase("WELLTVD") && columnName.equalsIgnoreCase("PLAN")) hasTVDplan=true;
		else if (tableName.equalsIgnoreCase("USERDEF") && columnName.equalsIgnoreCase("PASSWORD")) hasUserPassword = true;      
		}
		rs.close();
		// --- Check for available modules...
		rs = meta.getTables(null,schema,"%",null);
		while (rs.next()) {
			String tableName = rs.getString("TABLE_NAME");
			String tableType = rs.getString("TABLE_TYPE");
			if (tableName.equalsIgnoreCase("SBWLMB")) {
				if (tableType.equalsIgnoreCase("VIEW")) sbwlIsView = true;
			} else if (tableName.equalsIgnoreCase("WELLS_MASTER")) {
				if (tableType.equalsIgnoreCase("VIEW")) hasWellsMaster = true;
				// Field loading runs for a WELLS_MASTER table or view, while hasWellsMaster is set
				// only for a view.
				Well.loadWellMasterFields(this,wellMasterFields);
			} else if (tableName.equalsIgnoreCase("CASING_CDS")) {
				this.hasCasingView = true;
			}
		}
		rs.close();

		if (!tablesExist) throw new SBException("No tables found for schema: "+schema);
		try {		
			// Get flag to determine images to be stored in database or as files...
			Boolean bool = this.getDatabasePrefBool("IMAGEDB");
			// With no IMAGEDB preference, storeImage keeps its default of true.
			if (bool !=null) storeImage = bool.booleanValue();
		} catch (SQLException sqle) {
			throw new SBException("Error querying table: "+DBTableName("pref_system")+"\nSQL Error: "+sqle.getMessage());
		}
		if (dbType == DBType.ORACLE) {
			// Check for SAMBA tables...
			rs = meta.getTables(null,"EPISAMGR","CORES",null);
			if (rs.next()) hasSAMBA = true;
			rs.close();
		}
	}

	/**
	 * We need to be able to access some values outside this class before we connect,
	 * so we provide two methods to read from the registry: the user setting first, else the system setting.
	 * @param str The value to read
	 * @return the setting
	 * @throws UnsatisfiedLinkError
	 */
	public static String getJregOption(String str) throws UnsatisfiedLinkError {
		String value = getURegOption(str);
		// Falls back to the system setting when the user value is null, empty, or starts with
		// "Error".
		if (value==null || value.length()==0 || value.startsWith("Error")) { // no prefs yet => JReg settings...
			String setting = getRegOption(str);
			return setting;
		} else return value;
	}

	public static String getJreg(String str) throws UnsatisfiedLinkError {
		String value = getUReg(str);
		if (value==null || value.length()==0 || value.startsWith("Error")) { // no prefs yet => JReg settings...
			String setting = getReg(str);
			return setting;
		} else return value;
	}

	////////////////////////////////////////////////////////////////////////////
	/** Return true if connected */
	public boolean isConnected() {
		if (connection==null) return false; else return true;
	}


	public static String getHostName(String hostName) {
		// A name ending in ".mdb", in any case, is wrapped in an Access ODBC driver string. The
		// no-argument getHostName returns the name as given.
		if (hostName.toLowerCase().endsWith(".mdb")) {      // Microsoft Access &/or ODBC?
			hostName = "Driver={Microsoft Access Driver (*.mdb)};DBQ="+hostName;
		}
		return hostName;
	}

	/** Return host name given on connecting **/
	public String getHostName() {
		return hostName;
	}

	public double getFileSize() {
		if (hostName.endsWith("mdb")){
			File file = new File(hostName);
			return file.length()/(1024*1024);
		} else return 0.0;
	}

	/**
	 * Connect to the database.
	 *
	 * @param driverName - ODBC for Access databases (end in .mdb), normal value for others
	 * @param hostName - for ODBC connections the database file, ELSE url
	 * @param instanceName - name of database; for Oracle may end in ".prefix" giving the table prefix
	 * @param instanceLogin - name of user/schema
	 * @param password - password of user
	 * @returns true if connection successful
	 */
	public boolean connect(String driverName, String hostName, String instanceName, String instanceLogin, String password) throws SQLException,
	InstantiationException, IllegalAccessException, Exception {
		String driverString = null;
		this.hostName = hostName;
		boolean createConnection2 = true;
		if (driverName.equalsIgnoreCase("odbc")) {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
			driverString = "jdbc:odbc:" + getHostName(hostName) + ";MARS_Connection=yes";
			if (instanceName!=null) tablePrefix = instanceName;         // for later use...
		} else if (driverName.startsWith("sqlite")) {
			// driverName "sqlite" loads org.sqlite.JDBC. Here instanceName is the database path
			// and hostName is not used.
			Class.forName("org."+driverName+".JDBC").newInstance();
			driverString = "jdbc:"+driverName+":"+instanceName;
			createConnection2 = false;
		} else if (driverName.contains("mysql")) {  //case: mysql
			Class.forName("com." + driverName+".jdbc.Driver").newInstance();
			driverString = "jdbc:"+driverName+"://"+hostName+"/"+instanceName;
		} else if (driverName.contains("oracle")) {
			Class.forName(driverName+".jdbc.OracleDriver").newInstance(); //driver's name is oracle
			if (instanceName.contains(".")){ // Getting tablePrefix and instance name from instanceName-variable...
				// Splits at the last '.': "ORCL.SB" gives instance "ORCL" and prefix "SB", and
				// "a.b.c" gives instance "a.b" and prefix "c".
				tablePrefix = instanceName.substring(instanceName.lastIndexOf('.')+1);
				instanceName = instanceName.substring(0,instanceName.lastIndexOf("."));
			}
			driverString = "jdbc:"+driverName+":thin:@//"+hostName+"/"+instanceName;
		} else if (driverName.contains("sqlserver")) {
			Class.forName ("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
			driverString = "jdbc:"+driverName+"://"+hostName+";databaseName="+instanceName;
		}

		System.out.println("Connecting (v2) with: "+driverString+", prefix="+tablePrefix+" (user="+instanceLogin
				+", password="+(password==null?"":"("+password.length()+" chars)")+")");
		connection = DriverManager.getConnection(driverString, instanceLogin, password);
		System.out.println("Connection properties: ");
		if (createConnection2) connection2 = DriverManager.getConnection(driverString, instanceLogin, password);
		meta = connection.getMetaData();
		setDBType();
		connection.setAutoCommit(false);
		// connection2 is only opened when createConnection2 is set, which the sqlite branch
		// clears.
		if (dbType!=DBType.SQLITE) this.connection2.setAutoCommit(false);// start transactions

		// Stays true until login succeeds in reaching the user check.
		emptyConnection = true;
		return true;
	}

	public boolean validSchema() throws SQLException {
		if (!isConnected()) return false;
		ResultSet rs = meta.getColumns(null,getSchema(),"PREF_SYSTEM","%");
		boolean tablesExist = false;
		while (rs.next()) { tablesExist = true; }
		return tablesExist;
	}

	/** Log in to database with User Initials and Password
	 * @param abr
	 * @param password
	 * @return true if user initials and password are ok
	 * @throws SQLException  */
	public boolean login(String abr, String password) throws SQLException, SBException {
		// queryMetaData runs first and throws when the schema has no tables, before any user
		// lookup.
		queryMetaData();
		// Note: connection should not be empty any more...
		emptyConnection = false;
		fillUserDetails(abr,password);   // throws SBexception
		licence = new Licence(this);
		getSampleTops();
		this.setEventPrefixes();
		this.getAllowMultipleEnvSchemes();
		return true; // if no exception
	}
	public String getDefaultUser(String sysName) throws SQLException, SBException {
		// With no system name, the current database login is asked for on Oracle and SQL Server
		// only. Other databases return null.
		if (sysName==null || sysName.length()==0) {
			if (dbType == DBType.ORACLE) {
				String sql = "SELECT user FROM DUAL";
				Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(modQuery(sql));
				if (rs.next()) { sysName = rs.getString("user"); }
				stmt.close();
				System.out.println("Queried for default Oracle user: "+sysName);
				if (sysName==null || sysName.isEmpty()) return null;
			} else if (dbType == DBType.MSSQLSERVER) {
				String sql2 = "SELECT SYSTEM_USER AS mssqluser";
				Statement stmt2 = connection.createStatement();
				ResultSet rs2 = stmt2.executeQuery(modQuery(sql2));
				if (rs2.next()) { sysName = rs2.getString("mssqluser"); }
				stmt2.close();
				System.out.println("Queried for default SQL Server user: "+sysName);
				if (sysName==null || sysName.isEmpty()) return null;
			} else {
				return null;
			}
		}
		String sql = "SELECT abr, user_priv FROM "+DBTableName("USERDEF")+" WHERE ucase(sys_name)="+SB.DBString(sysName.toUpperCase());
		Statement stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery(modQuery(sql));
		int count = 0; String abr=null; int priv=0;
		while (rs.next()) {
			count ++;
			abr = rs.getString("abr");
			priv = rs.getInt("user_priv");
		}
		// Exactly one matching USERDEF row is needed; zero or several return null. A privilege of
		// 0 throws. On success, needsPassword is cleared.
		if (count==1) {
			if (priv==0) 
				throw new SBException("Database connection successful but no privilege to use StrataBugs.");
			needsPassword = false;
			return abr;
		} else return null;
	}
	/** Close connections */
	public void close() throws SQLException {
		if(connection !=null){
			connection.close();
		}
		if (connection2 !=null){
			connection2.close();
		}
	}

	public void describeText(File file) throws SBException, SQLException, IOException {
		// Written with CRLF line endings.
		String eol = "\r\n"; // rather eol="<BR>\n" for html export
		if (connection==null) throw new SBException("No connection");
		if (meta==null) meta = connection.getMetaData();
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		String lastTable=null;
		String schema = tablePrefix;
		System.out.println("Scheme is: "+schema);
		// Uses the prefix before the first '.'. Unlike getSchema, it does not upper-case it.
		if (schema!=null && schema.indexOf('.')>=0) schema = schema.substring(0,schema.indexOf('.'));
		ResultSet rs = meta.getColumns(null,schema,"%","%");
		List<String> pks = new LinkedList<String>(); // list of primary keys
		while (rs.next()) {
			String tableName = rs.getString("TABLE_NAME");
			// Skips tables whose name starts with "MSys" or contains a space.
			if (tableName.startsWith("MSys") || tableName.indexOf(' ')>=0) continue; // Access system tables
			String columnName = rs.getString("COLUMN_NAME");
			if (!tableName.equals(lastTable)) {
				lastTable = tableName;
				out.write("#"+eol+tableName);
				pks.clear(); // forget primary keys from last table
				try {
					ResultSet rs2 = meta.getPrimaryKeys(null, schema, tableName);
					if (rs2.next()) {
						pks.add(rs2.getString("COLUMN_NAME"));
					}
				} catch (Exception e) {
					System.out.println("Warning: primary keys not supported.");
				}
				out.write(eol);
			}
			// Pads or cuts to fixed widths: "SAMPLE_DEPTH_M" becomes "SAMPLE_DEPTH", and
			// "VARCHAR2" becomes "VARCHAR2  " (10 characters).
			String paddedColumnName = (columnName+"            ").substring(0,12);
			String paddedTypName = (rs.getString("TYPE_NAME")+"             ").substring(0,10);
			out.write("Column\t"+paddedColumnName+"\t\t"+paddedTypName+"\t"
					+rs.getInt("COLUMN_SIZE"));
			if (pks.contains(columnName)) out.write("\tPRIMARYKEY");
			int nullable = rs.getInt("NULLABLE"); // Oracle - both this and IS_NULLABLE...
			// Both checks run, so a driver that reports both forms writes NOTNULL twice.
			if (nullable==0) out.write("\tNOTNULL");
			String isNullable = rs.getString("IS_NULLABLE"); // Oracle
			if (isNullable!=null && isNullable.equals("NO")) out.write("\tNOTNULL");
			String remarks = rs.getString("REMARKS");
			if (remarks!=null) out.write("\t# "+remarks);
			out.write(eol);
		}
		out.write(eol);
		out.close();
	}

	/** Create tables as defined in the given schema file */
	public void createTables(File schemaFile) throws SQLException, IOException, SBException {
		// Format: '#' starts a comment, and [OPTIONAL] or [REQUIRED] switches the section. "Column
		// name type [size] [NOTNULL] [PRIMARYKEY]" adds a column, and any other line names the
		// next table. A table is saved when the next name, a section marker, or the end of the
		// file is reached.
		BufferedReader tableDef = new BufferedReader(new FileReader(schemaFile));
		String line = tableDef.readLine();
		boolean requiredTable = true;
		String tableName = null;
		List columns = new LinkedList();
		Statement stmt = connection.createStatement();
		while (line!=null) {
			line = line.trim();
			if (line.length()>0 && !line.startsWith("#")) {
				// Only trailing comments reach this point, because lines starting with '#' were
				// skipped above.
				if (line.indexOf('#')>0) line = line.substring(0,line.indexOf('#')).trim();
				if (line.equalsIgnoreCase("[OPTIONAL]")) {
					if (!saveTable(requiredTable, stmt, tableName,columns)) {
						tableName = null;
						break;
					}
					tableName = null;
					requiredTable = false;
				} else if (line.equalsIgnoreCase("[REQUIRED]")) {
					if (!saveTable(requiredTable, stmt, tableName,columns)) {
						tableName = null;
						break;
					}
					tableName = null;
					requiredTable = true;
				} else if (line.startsWith("Column") || line.startsWith("Optional")) {
					StringTokenizer tok = new StringTokenizer(line);
					Column column = new Column();
					// "Optional Column name ..." drops both leading words.
					if (tok.nextToken().equals("Optional")) tok.nextToken();  // Remove Optional and Column...
					column.name = tok.nextToken();
					// A column named "references" is renamed to "reference".
					if (column.name.equalsIgnoreCase("references")) column.name="reference"; // Oracle reserved word...
					column.type = tok.nextToken();
					// The size must be an integer, otherwise parseInt throws
					// NumberFormatException.
					if (tok.hasMoreTokens()) column.size = Integer.parseInt(tok.nextToken().trim());
					while (tok.hasMoreTokens()) {
						String constraint = tok.nextToken();
						if (constraint.equalsIgnoreCase("NOTNULL")) column.notNull = true;
						else if (constraint.equalsIgnoreCase("PRIMARYKEY")) column.primaryKey = true;
						else throw new SBException("Unrecognised constraint in line: "+line);
					}
					columns.add(column);
				} else {
					// A table name followed directly by another name has no columns and is never
					// created.
					if (tableName!=null && columns.size()>0) {
						if (saveTable(requiredTable, stmt, tableName,columns)) tableName = null;
						else {
							tableName = null;
							break;
						}
					}
					tableName = line;
				}
			}
			line = tableDef.readLine();
		}
		if (!saveTable(requiredTable, stmt, tableName,columns)) return;
		stmt.close();
		// All tables are committed together after the whole file has been read.
		connection.commit();
		tableDef.close();
	}
	/** Create the table if it is required or one of the optional tables always created, then clear the columns */
	boolean saveTable(boolean requiredTable, Statement stmt, String tableName, List columns) throws SQLException {
		if (tableName!=null) {
			if (requiredTable
					|| tableName.equalsIgnoreCase("ANALY_HDR")
					|| tableName.equalsIgnoreCase("CASDIAM")
					|| tableName.equalsIgnoreCase("ENVTRN")
					|| tableName.equalsIgnoreCase("IGD_HDR")
					|| tableName.equalsIgnoreCase("SBLTHTRN")
					|| tableName.equalsIgnoreCase("LTHTRNSCH")
					|| tableName.equalsIgnoreCase("SYNSCH")
					) {
				createTable(stmt, tableName, columns, false);
				System.out.println("Created table: "+tableName);
				columns.clear();
			} else columns.clear();
		}
		return true;
	}


}
