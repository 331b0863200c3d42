/*
 * Wraps one SQLite database, opened under the app's package name, and turns table names, column
 * arrays and value arrays into SQL text for creating, altering, inserting, updating, selecting and
 * deleting. Most builders join parallel clause and value arrays into a WHERE list of col=? terms
 * joined by AND. They use lastStringDetector to end the last term differently, and they pass the
 * values as bound arguments. Many methods catch failures and hand them to Info instead of
 * throwing, so callers get null or nothing back. Returned cursors are open, and the caller closes
 * them. Settings live in a table keyed by a SETTING column; they are inserted with a default when
 * missing and then read back.
 */
package com.galmevex.gpe2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galmevex.mars.Info;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class JMT_DB {
    Context context;
    /**
     * Stays null when opening fails in the constructor.
     */
    SQLiteDatabase database;
    String record_id = "RECORD_ID INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY(START WITH 1,INCREMENT BY 1),";
    String rec_id= "RECORD_ID INTEGER";
    // data type constants;
    static final int derby=0;static final int mysql =1;
    /**
     * Selects dialect-specific SQL in changeDataType. The constructor sets derby, which makes
     * changeDataType emit ALTER rather than MODIFY.
     */
    int type;
    /**
     * finalize closes it when it is non-null.
     */
    Connection conn;

    /**
     * Opens or creates, in read-write mode, the database file named after the app package. A
     * failure is handed to Info and leaves database null.
     */
    public JMT_DB(Context context){
        this.context=context;
        try {
            this.type=derby;
            this.database= this.context.openOrCreateDatabase(this.context.getPackageName(), SQLiteDatabase.OPEN_READWRITE, null);
        }catch (Exception e){
            new Info("",e,this.context);
        }
    }

    // reads table definitions in groups of three lines: table name, column names, column types
    public void createSystemTables(final InputStream inputStream){
        try {
            // Existing names are joined into one space-separated, upper-cased string so each
            // candidate can be tested as a whole word; e.g. tables USERS and LOGS give " USERS
            // LOGS".
            ArrayList< String> tablenames= getTableNames( );
            String stablenames="";
            Iterator<String> iterator=tablenames.iterator();

            while (iterator.hasNext())
            {
                stablenames +=" " +iterator.next();
            }
            stablenames=stablenames.toUpperCase();
            String tablename="",columes = "";
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            // status counts which line of the current group has been read. If the stream ends
            // after only one or two lines of a group, that group is never created.
            int status = 0;
            String strLine;
            String [] columnamesD= {};
            String [] colDatatypes= {};
            while ((strLine = br.readLine()) != null){
                if(status==0)
                {tablename=strLine;status++;
                }else if(status==1)
                { columes=strLine;status++;
                } else if(status==2){
                    // StringTokenizer skips empty tokens, so "A,,B" yields two names. The names
                    // and types arrays must still end up the same length; otherwise createTable
                    // throws, and the outer catch reports it.
                    StringTokenizer stringTokenizer=new StringTokenizer(columes,",");
                    columnamesD= new String[stringTokenizer.countTokens()];
                    int index= 0;
                    while (stringTokenizer.hasMoreTokens()){
                        columnamesD[index] =stringTokenizer.nextToken();index++;
                    }
                    StringTokenizer stringTokenizer1=new StringTokenizer(strLine,",");
                    colDatatypes= new String[stringTokenizer1.countTokens()];
                    int index1= 0;
                    while (stringTokenizer1.hasMoreTokens()){
                        colDatatypes[index1] =stringTokenizer1.nextToken();index1++;
                    }
                   // Padding both sides with spaces makes the match exact. For example, USER is
                   // not found in " USERS " because " USER " does not occur there, so USER is
                   // still created. New tables get upper-cased names.
                   if(!(stablenames+" ").contains(" "+tablename.toUpperCase()+" "))
                       createTable(tablename.toUpperCase(),columnamesD, colDatatypes,true);
                    // Resets all group state so the next line starts a new table definition.
                    tablename="";columes = "";columnamesD= new String[]{};colDatatypes= new String[]{};status=0;
                }
            }
            // The stream is closed here only after the whole input has been read.
            inputStream.close();
        }catch (IOException ie){new Info("",null,context);
        } catch (Exception e){new Info("",null,context);}
    }
    /**
     * Builds an INSERT with one ? per value and binds the values in column order; e.g. columns
     * {NAME, AGE} give "INSERT INTO T (NAME,AGE)VALUES(?,?)". Mismatched lengths throw
     * UncomputableJMT_Exception. A failing statement is reported to Info with the SQL text, and
     * the method returns null in every case.
     */
    public Cursor generalInserter(String tablename, String[] columes, String[] values){
        DataTypesManager dataTypesManager=new DataTypesManager(tablename,this);
        if(columes.length!=values.length)throw new UncomputableJMT_Exception("unequal columns and values provided " );
        String sQuery="INSERT INTO "+tablename+" (";
        int index=0;
        while (index<columes.length){
           sQuery += lastStringDetector(columes[index]+",",columes[index]+")",index,columes.length-1);
           index++;
        }
        sQuery=sQuery+"VALUES(";
        index=0;
        while (index<values.length){
            sQuery += lastStringDetector("?,","?)",index,values.length-1);
            index++;
        }
        try {
            database.execSQL(sQuery, values);
        }catch (Exception e){
            new Info(sQuery,null,context);
        }
        return null;
    }
    // for internal usage
    public void createTable(String tablename,String[] columnames,String[] columndatatypes,boolean IdentityColumns){
        // Every table created here gets RECORD_ID as an autoincrementing primary key ahead of the
        // given columns, and IF NOT EXISTS makes a repeat call do nothing. The length check throws
        // before the try, so that exception reaches the caller.
        String query1="CREATE TABLE IF NOT EXISTS "+tablename+" (RECORD_ID INTEGER PRIMARY KEY AUTOINCREMENT, ";
        if(columnames.length!=columndatatypes.length) throw new UncomputableJMT_Exception("unequal columnames and types given ");
        // Pairs each name with its type, and only the last pair omits the trailing comma; e.g.
        // {A,B} with {TEXT,INTEGER} gives "A TEXT,B INTEGER".
        for(int i=0;i<columnames.length;i++){
            if(i!=columnames.length-1)
                query1+= columnames[i]+" "+columndatatypes[i]+",";
            else
                query1+= columnames[i]+" "+columndatatypes[i] ;
        }

        query1 += ");";
        try {
            database.execSQL(query1);
        }catch (Exception ie){new Info("",null,context);}
    }

    // appends notLast to insertable unless index is the last position, then appends last
    public String lastStringDetector(String insertable, String notLast, String last, int index, int length){
        if(index !=length)
            return insertable+notLast;
        else
            return insertable+last;
    }

    /**
     * Returns the first string for every index except the one equal to length. With clauses {A,B}
     * callers pass length 1, so index 0 gives "A=? AND " and index 1 gives "B=?".
     */
    public String lastStringDetector(String insertable1, String insertable2, int index , int length){
        if(index !=length) // first is used while iterating, second for the last item
            return  insertable1;
        else
            return insertable2;
    }

    /**
     * Sets one column to newValue on the rows that match every clause by equality. On mismatched
     * clause arrays it reports to Info and returns without touching the database.
     */
    public void generalUpdater(String tablname,String upDateddColumn ,String newValue,String[] cluses,String[] clusevalues){
        DataTypesManager dataTypesManager=new DataTypesManager(tablname,this);
        if(cluses.length!=clusevalues.length) {
            new Info("unequal arrays supplied",null,context);
            return;
        }
        String sQuery="UPDATE "+tablname+" SET "+upDateddColumn+"=? WHERE ";
        int index=0;
        while (index<cluses.length){
            String insertable=cluses[index]+"=?";
            sQuery +=lastStringDetector(insertable+" AND ",insertable,index,cluses.length-1);
            index++;
        }
        // Bound values must follow placeholder order: the SET value first, then the clause values.
        // For example, clauses {A,B} give args [newValue, a, b] for "SET V=? WHERE A=? AND B=?".
        Object[] args=new Object[clusevalues.length+1];
        args[0]=newValue;
        System.arraycopy(clusevalues,0,args,1,clusevalues.length);
        try {
            database.execSQL(sQuery, args);
        }catch (Exception e){
            new Info(sQuery,e,context);
        }
    }
    /**
     * Sets several columns at once. Both pairs of arrays must match in length; otherwise Info is
     * told and nothing runs.
     */
    public void generalUpdater(String tablname,String[] upDateddColumn ,String[] newValue,String[] cluses,String[] clusevalues){
        DataTypesManager dataTypesManager=new DataTypesManager(tablname,this);
        if(cluses.length!=clusevalues.length)  {
            new Info("unequal arrays supplied",null,context);
            return;
        }

        if(upDateddColumn.length!=newValue.length) {
            new Info("unequal arrays supplied",null,context);
            return;
        }
        int index=0;
        String setings=" SET ";
        index=0;
        // sort of SET string beforehand
        while (index<upDateddColumn.length){
            // For columns {X,Y} this yields " SET X=?,  Y=?"; the extra spaces do not change the
            // SQL.
            if(index<upDateddColumn.length-1) setings +=upDateddColumn[index]+"=?, ";
            else setings += " "+upDateddColumn[index]+"=?";
            index++;
        }
        // SQL string
        String sQuery="UPDATE "+tablname+setings+" WHERE ";
        // conditional clauses for the where
        index=0;
        while (index<cluses.length){
            String insertable=cluses[index]+"=?";
            sQuery +=lastStringDetector(insertable+" AND ",insertable,index,cluses.length-1);
            index++;
        }
        // Arguments are all new values followed by all clause values, matching the SET
        // placeholders before the WHERE ones; e.g. [1,2,7] for X, Y and ID.
        Object[] args=new Object[newValue.length+clusevalues.length];
        System.arraycopy(newValue,0,args,0,newValue.length);
        System.arraycopy(clusevalues,0,args,newValue.length,clusevalues.length);
        try {
            database.execSQL(sQuery, args);
        }catch (Exception e){
            new Info("",null,context);

        }

    }
    /**
     * Selects all columns of the rows matching every clause by equality and returns the open
     * cursor for the caller to close. Mismatched arrays or a failed query give null.
     */
    public Cursor generalFetcher(String tablename,String[] clauses,String[] clvalues){
        DataTypesManager dataTypesManager=new DataTypesManager(tablename,this);
        Cursor cursor=null;
        String where="";
        if(clauses.length!=clvalues.length){
            new Info("unequal arrays supplied",null,context);
            return cursor;
        }
        String sQuery="SELECT * FROM "+tablename+" WHERE ";
        int index=0;
        while (index<clauses.length){
            where =clauses[index] +"=?";
            sQuery +=  lastStringDetector(where+" AND ",where,index,clauses.length-1);
            index++;
        }
        try {
            cursor= database.rawQuery(sQuery,clvalues);
        }catch (Exception e){
            new Info("",e,context);
        }
        return cursor;
    }
    /**
     * Works like the three-argument fetcher but always sorts ascending by order, which is pasted
     * into the SQL text rather than bound.
     */
    public Cursor generalFetcher(String tablename,String[] clauses,String[] clvalues,String order){
        DataTypesManager dataTypesManager=new DataTypesManager(tablename,this);
        Cursor cursor=null;
        String where="";
        if(clauses.length!=clvalues.length){
            new Info("unequal arrays supplied",null,context);
            return cursor;
        }
        String sQuery="SELECT * FROM "+tablename+" WHERE ";
        int index=0;
        while (index<clauses.length){
            where =clauses[index] +"=?";
            sQuery +=  lastStringDetector(where+" AND ",where,index,clauses.length-1);
            index++;
        }
        sQuery +=" ORDER BY "+order+" ASC";
        try {
            cursor= database.rawQuery(sQuery,clvalues);
        }catch (Exception e){
            new Info("",e,context);
        }
        return cursor;
    }

    /**
     * Empties the table but keeps it. Unlike generalDeleter, a failure here is not caught and
     * reaches the caller.
     */
    public void recordsDeleter(String tablename ){
        String sQuery="DELETE FROM "+tablename;
        database.execSQL(sQuery);
    }
    /**
     * Deletes only the rows where all clause columns equal their values. Mismatched arrays are
     * reported to Info, and nothing is deleted.
     */
    public void generalDeleter(String tablename,String[] clauses,String[] clvalues){
        DataTypesManager dataTypesManager=new DataTypesManager(tablename,this);
        if(clauses.length!=clvalues.length){
            new Info("unequal arrays",null,context);
            return;
        }
        String sQuery="DELETE  FROM "+tablename+" WHERE ";
        int index=0;
        while (index<clauses.length){
            String where=clauses[index]+"=?";
            sQuery +=lastStringDetector(where+" AND ",where,index,clauses.length-1);
            index++;
        }
        try {
            database.execSQL(sQuery, clvalues);
        }catch (Exception e){
            new Info("",e,context);

        }
    }
    // returns the value of a single column from the first matching row
    public String generalSingleFetcher(String tablename,String[] clauses,String[] clvalues,String returnable){
        DataTypesManager dataTypesManager=new DataTypesManager(tablename,this);
        String result=null;
        Cursor cursor=null;
        String where="";
        if(clauses.length!=clvalues.length){
            new Info("unequal array ",null,context);
            return result;
        }
        String sQuery="SELECT * FROM "+tablename+" WHERE ";
        int index=0;
        while (index<clauses.length){
            where =clauses[index] +"=?";
            sQuery +=  lastStringDetector(where+" AND ",where,index,clauses.length-1);
            index++;
        }
        try {
            cursor= database.rawQuery(sQuery,clvalues);
            if(cursor.moveToFirst()){
                result=cursor.getString(cursor.getColumnIndex(returnable));
            }
        }catch (Exception e){
            new Info("",e,context);
        }
        // The cursor is closed here, so nothing is left open for the caller. A null result means
        // no matching row, mismatched arrays or a failed query.
        if(cursor!=null) cursor.close();
        return result;
    }
    // fetches only the given columns
    public Cursor generalFetcher(String[] columns,String tablename,String[] clauses,String[] clvalues){
        DataTypesManager dataTypesManager=new DataTypesManager(tablename,this);
        String selected="";
        int index=0;
        while (index<columns.length){
            // Joins the requested columns with commas; e.g. {ID, NAME} gives "ID,NAME".
            selected += lastStringDetector(columns[index],",","",index,columns.length-1);
            index++;
        }
        Cursor cursor=null;
        String where="";
        if(clauses.length!=clvalues.length){
            new Info("",null,context);
            return cursor;
        }
        String sQuery="SELECT "+selected+" FROM "+tablename+" WHERE ";
        index=0;
        while (index<clauses.length){
            where =clauses[index] +"=?";
            sQuery +=  lastStringDetector(where+" AND ",where,index,clauses.length-1);
            index++;
        }
        try {
            cursor= database.rawQuery(sQuery,clvalues);
        }catch (Exception e){
            new Info("",e,context);
        }
        return cursor;
    }
    // update whereby each clause supplies its own comparison operator
    public void generalUpdater(String tablname,String upDateddColumn ,String newValue,String[] cluses,String[] clusevalues,String[] operators){
        DataTypesManager dataTypesManager=new DataTypesManager(tablname,this);
        if(cluses.length!=clusevalues.length) {
            new Info("unequall arrays",null,context);
            return;
        }
        String sQuery="UPDATE "+tablname+" SET "+upDateddColumn+"=? WHERE ";
        int index=0;
        while (index<cluses.length){
            // Each clause uses its own operator; e.g. AGE with ">" gives "AGE>?". operators is
            // indexed alongside cluses, so it needs at least as many entries.
            String insertable=cluses[index]+operators[index]+"?";
            sQuery +=lastStringDetector(insertable+" AND ",insertable,index,cluses.length-1);
            index++;
        }
        Object[] args=new Object[clusevalues.length+1];
        args[0]=newValue;
        System.arraycopy(clusevalues,0,args,1,clusevalues.length);
        try {
            database.execSQL(sQuery, args);
        }catch (Exception e){
            new Info("",null,context);
        }
    }
    /**
     * Builds an ALTER COLUMN ... DEFAULT statement with the default pasted in as text. Any failure
     * goes to Info.
     */
    public void adddDefault(String tablename,String culumname, String defaultValue){
        String sQuery="ALTER TABLE "+tablename+" ALTER COLUMN "+culumname+" DEFAULT "+defaultValue;
        try {
            database.execSQL(sQuery);
        }catch (Exception e){ new Info("",null,context);}
    }
    public void changeDataType(String tablename,String culumname,String newDatatype){

        // type chooses MODIFY for mysql and ALTER otherwise; with derby set by the constructor,
        // this emits ALTER COLUMN.
        String sQuery="ALTER TABLE "+tablename+ (type==mysql?" MODIFY":" ALTER")+" COLUMN "+culumname+" "+newDatatype;
        try {
            database.execSQL(sQuery);
        }catch (Exception e){  new Info("",null,context);}
    }
    /**
     * In SQLite, existing rows get NULL in the new column unless the type text carries a DEFAULT.
     */
    public void adddColumn(String tablename,String culumname,String datatype){
        String sQuery="ALTER TABLE "+tablename+" ADD COLUMN "+culumname+" "+datatype;
        try {
            database.execSQL(sQuery);
        }catch (Exception e){
            new Info("",e,context); }
    }
    public void adddRemove(String tablename, String culumname){
        String sQuery="ALTER TABLE "+tablename+" DROP COLUMN "+culumname;
        try {
            database.execSQL(sQuery);
        } catch (Exception e) {
            new Info("",null,context);}
    }

    /**
     * Returns every row of the table in an open cursor, or null after reporting a failure to Info.
     */
    public Cursor generalFetcher(String tablename){
        Cursor cursor=null;
        String sQuery="SELECT * FROM "+tablename;
        try {
            cursor= database.rawQuery(sQuery,null);
        }catch (Exception e){
            new Info("",e,context);
            e.printStackTrace();
        }
        return cursor;
    }
    // fetcher in ascending or descending order
    public Cursor generalFetcher(String tablename,String orderto,boolean ascending){
        String orderby=ascending?"ASC":"DESC";
        Cursor cursor=null;
        try {
            // Null columns, selection and grouping return all columns of all rows, ordered by "col
            // ASC" or "col DESC".
            cursor= database.query(tablename ,null, null, null, null, null, orderto+" "+orderby);
        }catch (Exception e){
            new Info("",null,context);
        }
        return cursor;
    }
    /**
     * Unchecked, so callers are not forced to catch it. generalInserter, createTable and
     * addDefaultSettings throw it for mismatched array lengths. As a non-static inner class, each
     * instance is tied to a JMT_DB instance.
     */
    public class UncomputableJMT_Exception extends RuntimeException{
        public UncomputableJMT_Exception(String errmsg){
            super(errmsg);

        }

    }

    @Override
    protected void finalize() throws Throwable {
        // Runs only if the garbage collector finalizes this object, which happens at no fixed
        // time; conn is closed then if it is non-null.
        super.finalize();
        if(conn != null)conn.close();
    }
    /**
     * Creates the table unless a table with the same name, compared case-insensitively as a whole
     * word, already exists. Unlike createSystemTables, the name keeps the case it was given.
     */
    public void createSystemTable(String tablename,String[] colnames,String[] colTypes,boolean identityColumns){
        try {
            // getting table names
            String tablnames="";
            for (String name : getTableNames()){
                tablnames +=" "+name;
            }
            if(!(tablnames+" ").toUpperCase().contains(" "+tablename.toUpperCase()+" "))  createTable(tablename,colnames,colTypes,identityColumns);

        }catch (Exception ex){
            new Info("",null,context);
        }
    }
    /**
     * Returns the Returnable column of the row whose SETTING equals the key. When no row exists
     * yet, it inserts the key with default_Setting and reads it back; e.g. key THEME with default
     * LIGHT returns LIGHT, and later calls return whatever is stored.
     */
    public String intializeORgetSystemSetting(String tablename,String SETTING , String Returnable ,String default_Setting){
        DataTypesManager dataTypesManager=new DataTypesManager(tablename,this,context);
        String[] clausesNames={"SETTING"};String[] clasusesVals={SETTING};
        String zero_Setting =generalSingleFetcher(tablename,clausesNames,clasusesVals,Returnable);
        if(zero_Setting ==null){
            String[] colNames={"SETTING", Returnable};String[] vals={SETTING,default_Setting};
            generalInserter(tablename,colNames,vals);
            zero_Setting = generalSingleFetcher(tablename,clausesNames, clasusesVals ,Returnable);
        }
        return zero_Setting;
    }
    public void dropTable(String tablename){
        String sQuery="DROP TABLE "+tablename;
        try {
            database.execSQL(sQuery);
        }catch (Exception e) {
            new Info("",null,context);
        }
    }

    /**
     * Lists table names from sqlite_master, ordered by name, and closes the cursor before
     * returning. The list includes SQLite's own sqlite_sequence once any AUTOINCREMENT table
     * exists. A query failure is not caught here.
     */
    public ArrayList<String> getTableNames(){
        ArrayList<String> tablenames=new ArrayList<>();
        Cursor cursor=database.query("sqlite_master",  new String[]{"name"},"type = ?",new String[]{"table"},null,
                null,"name");
        if(cursor!=null &&  cursor.moveToFirst()){

            do{
                tablenames.add(cursor.getString(0));
            }while(cursor.moveToNext());
        }
        if(cursor!=null) cursor.close();
        return tablenames;
    }
    public SQLiteDatabase getDatabase(){ return database;}
    public Context getContext(){ return context;}
    /**
     * Inserts each SETTING/value pair into JMT_SETTINGS only when no VALUE is found for that
     * SETTING, so this method never overwrites a stored value and repeated calls add nothing new.
     * Mismatched arrays throw UncomputableJMT_Exception.
     */
    public void addDefaultSettings(String[] SETTINGS ,String[] values){
        if(SETTINGS.length!=values.length) throw new UncomputableJMT_Exception("arrays of unequal size supplied");
        for(int i=0;i<SETTINGS.length;i++){
            if(generalFectherSingle("JMT_SETTINGS","VALUE","SETTING",SETTINGS[i]) ==null){
                generalInserter("JMT_SETTINGS",new String[]{"SETTING","VALUE"},new String[]{SETTINGS[i],values[i]});
            }
        }
    }

    /**
     * Returns one column from the first matching row. Any exception, including from a missing
     * table or column, yields null with no call to Info.
     */
    public String generalFectherSingle(String tableName, String columnToRetrieve,String clauseColumn,String  clauseValue){
        String selectQuery = "SELECT " + columnToRetrieve + " FROM " + tableName +
                " WHERE " + clauseColumn + " = ?";
        String result = null;
        try (Cursor cursor = database.rawQuery(selectQuery, new String[]{clauseValue})) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow(columnToRetrieve));
            }
            cursor.close();
        }catch (Exception ie){
        }
        return result;
    }
    /**
     * Column list and values are pasted into the SQL as given, so values must already be SQL
     * literals; e.g. column "SETTING,VALUE" with values "'A','B'". Errors are not caught.
     */
    public void generalInserter(String tablename,String column,String values) {
        String squery = "INSERT INTO " + tablename + " ("+column+") Values(" + values + ")";
        database.execSQL(squery);
    }
    /**
     * Runs caller-written SQL, binding clauses to its ? marks in order. The caller closes the
     * cursor.
     */
    public Cursor generalFetch(String querystring, String[] clauses){
        return database.rawQuery(querystring,clauses);
    }
    /**
     * Parses "TABLE~COL1,COL2~VAL1,VAL2" and inserts one row through a compiled statement,
     * ignoring any parts after the third. A comma inside a value splits it into two values, which
     * then trips the count check. Errors, including download failures, propagate to the caller.
     */
    public void insertFromDelimitedString(String data) throws Exception {
        // Split table name, columns, and values
        String[] parts = data.split("~");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid data string");
        }
        String tableName = parts[0];
        String[] columns = parts[1].split(",");
        String[] values = parts[2].split(",");
        if (columns.length != values.length) {
            throw new IllegalArgumentException("Column and value count mismatch");
        }
        // Build columns and placeholders for the SQL query
        StringBuilder columnsBuilder = new StringBuilder();
        StringBuilder placeholdersBuilder = new StringBuilder();

        for (int i = 0; i < columns.length; i++) {
            columnsBuilder.append(columns[i]);
            placeholdersBuilder.append("?");
            if (i < columns.length - 1) {
                columnsBuilder.append(",");
                placeholdersBuilder.append(",");
            }
        }
        String sql = "INSERT INTO " + tableName + " (" + columnsBuilder + ") VALUES ("  + placeholdersBuilder + ")";
        SQLiteStatement stmt = database.compileStatement(sql);
        // Bind values to the SQL statement
        for (int i = 0; i < values.length; i++) {
            // Only the checks below use the trimmed, upper-cased column name; the SQL keeps
            // columns[i] as given.
            String column = columns[i].toUpperCase().trim();
            String value = values[i].trim();
            // A value containing CHARGER is left unbound, and SQLite treats an unbound parameter
            // as NULL.
            if(value.contains("CHARGER")){

            }else {
                // The literal NULL, in any letter case, binds SQL NULL instead of text.
                if (value.equalsIgnoreCase("NULL")) {
                    stmt.bindNull(i + 1);
                } else {
                    // Only IMAGE_URL columns whose value is a single-quoted link starting with
                    // http are downloaded, and their bytes are stored as a blob.
                    if (column.contains("IMAGE_URL") && value.startsWith("'http")) {
                        // whereby value is not null and is a web link which one can download
                        if (value.startsWith("'") && value.endsWith("'")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        // This makes a network request on the calling thread; Android throws
                        // NetworkOnMainThreadException if that is the main thread.
                        stmt.bindBlob(i + 1, downloadImage(value));
                    } else {
                        // Surrounding single quotes are stripped, so 'abc' is stored as abc, while
                        // an unquoted abc is stored unchanged.
                        if (value.startsWith("'") && value.endsWith("'")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        stmt.bindString(i + 1, value);
                    }
                }
            }
        }

        // Execute the insert statement
        stmt.executeInsert();
        stmt.close();
    }
    /**
     * Reads the whole response body into memory in 4096-byte chunks and returns it. getInputStream
     * throws IOException for HTTP error statuses, so an error page is never returned as image
     * bytes.
     */
    private byte[] downloadImage(String urlString) throws Exception {
        // Convert the URL string to a URL object
        URL url = new URL(urlString);
        // Open a connection to the URL
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Set user agent to mimic a web browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.connect();
        // Use try-with-resources to handle resources automatically
        try (InputStream inputStream = connection.getInputStream();
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // Define a buffer for reading data
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Read data from the input stream and write to the output stream
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            // Convert the byte array output stream to a byte array
            return byteArrayOutputStream.toByteArray();
        }
    }
    /**
     * Stores the bytes in the column named by imageIDColName for the row whose RECORD_ID matches.
     * Returns true when at least one row changed; false means no such row.
     */
    public  boolean  updateImage(int dbImageID, byte [] image,String tablename_bkg, String imageIDColName){
        ContentValues contentValues=new ContentValues();
        contentValues.put(imageIDColName,image);
        return database.update(tablename_bkg,contentValues,"RECORD_ID = ?",new String[]{String.valueOf(dbImageID)}) >0;
    }
    // This method constructs a SQL query that performs a case-insensitive search within a specified column of a table.
    // It uses the LIKE clause to match any part of the string and combines multiple keywords with AND.
    public Cursor buildQuery(String tablename, String columnName, String[] descs) {
        //  array to hold the arguments for the query
        String[] args = new String[descs.length];
        //  SQL query using StringBuilder
        StringBuilder sQuery = new StringBuilder("SELECT * FROM ")
                .append(tablename) // Add table name
                .append(" WHERE "); // Add WHERE clause keyword
        // Iterate over the keywords to build parts of the WHERE clause
        for (int i = 0; i < descs.length; i++) {
            sQuery.append("LOWER(").append(columnName).append(") LIKE ?"); // Append condition to make the search case-insensitive
            //  each keyword with '%' for a partial match
            args[i] = "%" + descs[i].toLowerCase() + "%";
            // Append AND keyword if there are more keywords left
            if (i < descs.length - 1) {
                sQuery.append(" AND ");
            }
        }
        return database.rawQuery(sQuery.toString(), args);
    }
    // This method constructs a SQL query that searches for keywords within multiple columns of a table.
    // It uses LIKE for a case-insensitive search across multiple columns and combines multiple keywords with AND.
    public Cursor buildQuery(String tablename, String[] columnName, String[] descs) {
        List<String> arguments = new ArrayList<>(); // Create a list to hold the arguments for the query

        // SQL query using StringBuilder
        StringBuilder sQuery = new StringBuilder("SELECT * FROM ")
                .append(tablename) // Add the table name from the passed argument
                .append(" WHERE "); // Specify the WHERE clause for filtering

        List<String> columnClauses = new ArrayList<>(); // List to hold WHERE clauses for columns

        for (String column : columnName) {
            List<String> keywordClauses = new ArrayList<>(); // List to hold conditions for each keyword
            for (String desc : descs) {
                keywordClauses.add("LOWER(" + column + ") LIKE ?");
                // Arguments are added in the same nested order as the placeholders, columns outer
                // and keywords inner, giving columns × keywords arguments. For example, columns
                // {A,B} with keyword x give "(LOWER(A) LIKE ?) OR (LOWER(B) LIKE ?)" with two %x%
                // args.
                arguments.add("%" + desc.toLowerCase() + "%");  // Add the argument for the query
            }
            columnClauses.add("(" + String.join(" AND ", keywordClauses) + ")");  // Combine keyword conditions with AND for each column
        }

        //  columnClauses are joined with OR to allow matching any column
        sQuery.append(String.join(" OR ", columnClauses));
        String[] args = arguments.toArray(new String[0]); // Prepare the query arguments
        return database.rawQuery(sQuery.toString(), args); // Execute the query and return the Cursor containing the results
    }

    // This method constructs a SQL query that searches for keywords within multiple columns of a table,
    // additionally filtering by a perfect match on a specified column.
    public Cursor buildQuery(String tablename, String[] columnName, String[] descs, String SerachIDcolumn, String SerachID) {
        List<String> arguments = new ArrayList<>();  // Create a list to hold the arguments for the query

        StringBuilder sQuery = new StringBuilder("SELECT * FROM ")
                .append(tablename)  // Add the table name from the passed argument
                .append(" WHERE "); // Specify the WHERE clause for filtering

        List<String> columnClauses = new ArrayList<>();// List to hold WHERE clauses for columns

        for (String column : columnName) {
            List<String> keywordClauses = new ArrayList<>();// List to hold conditions for each keyword
            for (String desc : descs) {
                keywordClauses.add("LOWER(" + column + ") LIKE ?");
                arguments.add("%" + desc.toLowerCase() + "%");  // Convert descs to lowercase and add wildcards for the query
            }
            columnClauses.add("(" + String.join(" AND ", keywordClauses) + ")"); // Combine keyword conditions with AND for each column
        }

        // The outer parentheses are needed because AND binds tighter than OR; without them the ID
        // filter would apply only to the last column's group.
        sQuery.append("(").append(String.join(" OR ", columnClauses)).append(") AND ")
                .append(SerachIDcolumn).append(" = ?");  // Add the condition to check for a perfect match on the supplied ID column
        // SerachID is added last to match the final ? after all the LIKE placeholders.
        arguments.add(SerachID);// Add the SerachID argument to the list of arguments
        String[] args = arguments.toArray(new String[0]); // Convert the arguments list to an array
        return database.rawQuery(sQuery.toString(), args);    // Execute the query and return the Cursor containing the results
    }

    public void renameColumn(String tablename, String old_column,String new_column){
        // Renames the column in place, and a failure goes to Info.
        String sQuery="ALTER TABLE "+tablename+" RENAME COLUMN "+old_column+" TO "+new_column;
        try {
            database.execSQL(sQuery);
        }catch (Exception e){
            new Info("",e,context); }
    }
}
