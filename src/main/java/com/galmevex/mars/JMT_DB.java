/*
 * Wraps an app-private SQLite database named after the package, building SQL strings to create,
 * alter, fill, query and delete from tables. Most methods take parallel arrays of column names and
 * values, check that their lengths match and join each pair into a clause. Inserts, updates and
 * deletes put values into the SQL through DataTypesManager.quote, while the fetchers bind them as
 * ? parameters. Most failures go to Info instead of being thrown. createSystemTables and
 * createSystemTable check getTableNames so existing tables are left alone, and
 * intializeORgetSystemSetting builds a key-value settings store on the fetch and insert helpers.
 */
package com.galmevex.mars;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class JMT_DB {

    Connection conn;
    String record_id="RECORD_ID INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY(START WITH 1,INCREMENT BY 1)," ;
    /**
     * Possible values of type.
     */
    static final int derby=0;
    static final int mysql=1;
    /**
     * Set to derby in the constructor; changeDataType reads it to choose MODIFY for mysql and
     * ALTER otherwise.
     */
    int type;
    /**
     * Key column that createTable places first in every table it creates.
     */
    String rec_id="RECORD_ID INTEGER";
    Context context;
    SQLiteDatabase database;

    /**
     * Opens the database file named by the package name in private mode, creating it if absent; on
     * failure the error goes to Info and database stays null.
     */
    public JMT_DB(Context context) {
        this.context=context;
        try {
            type=derby;
            database= context.openOrCreateDatabase(context.getPackageName(),Context.MODE_PRIVATE, null);

        } catch (Exception e) {
         new Info("",e,context);
        }
    }

    /**
     * Reads the stream as repeating groups of three lines: table name, comma-separated column
     * names, comma-separated column types. Example: USERS / NAME,AGE / TEXT,INTEGER calls
     * createTable("USERS", {NAME, AGE}, {TEXT, INTEGER}, true) unless USERS already exists. A
     * final group with fewer than three lines creates nothing.
     */
    public void createSystemTables(InputStream inputStream) {

        try {
            // Existing names are joined as " A B C" and upper-cased; with the padding spaces in
            // the check below, a name matches only whole, so USER does not match USERS.
            String tables = "";

            for (String s : getTableNames()) {
                tables += " " + s;
            }
            tables = tables.toUpperCase();
            System.out.println("tables....:"+tables);
            System.out.println(".........................");
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            System.out.println(".........................");

            String table="";
            String col = "";
            String val = "";


            // Position inside the current group: 0 expects the table line, 1 the column line, 2
            // the type line, after which it wraps back to 0.
            int switcher=0;

            while ((line = br.readLine()) != null) {
                System.out.println(line);
                if(switcher==0) {
                    switcher++;
                    table=line;
                }else if(switcher==1){
                    switcher++;
                    col=line;
                }else if(switcher==2){
                    switcher=0;
                     val=line;


                    // StringTokenizer returns no empty tokens, so "A,,B" yields two columns, not
                    // three.
                    StringTokenizer tokenizer = new StringTokenizer(col, ",");
                    String columns[] = new String[tokenizer.countTokens()];
                    int index = 0;
                    while (tokenizer.hasMoreTokens()) {
                        columns[index] = tokenizer.nextToken();

                        index++;

                    }

                    tokenizer = new StringTokenizer(val, ",");
                    String types[] = new String[tokenizer.countTokens()];
                    index = 0;
                    while (tokenizer.hasMoreTokens()) {
                        types[index] = tokenizer.nextToken();

                        index++;

                    }

                    if(!(tables + " ").contains(" " + table.toUpperCase() + " ")) {
                       createTable(table.toUpperCase(), columns, types, true);
                    }
                }
            }


        } catch(IOException e){
           new Info( "", e,context);

        }catch(Exception e){
           new Info("",e,context);
        }


    }


   /**
    * Thrown when generalInserter or createTable get arrays of different lengths; as an inner class
    * it is created with this.new.
    */
   public class UncomputableJMT_Exception extends RuntimeException{
       public UncomputableJMT_Exception(String msg){
       }
   }


     /**
      * Builds INSERT INTO t (k1,k2)VALUES(v1,v2) with each value formatted by
      * DataTypesManager.quote for its column, and runs it with execSQL; SQL errors go to Info.
      * Unequal key and value counts throw UncomputableJMT_Exception instead.
      */
     public Cursor generalInserter(String tableName, String[] keys, String[] vals) {

        DataTypesManager type = new DataTypesManager(tableName,this);
      System.out.println("val:" + vals[0]);
            Cursor rs=null;
            String query = "INSERT INTO " + tableName + " (";
       if (keys.length != vals.length) {
           throw this.new UncomputableJMT_Exception("unequal columns and values provided ");
       } else {

           for (int k = 0; k < keys.length; k++) {
               // With keys {A,B}: index 0 adds "A,", index 1 is the last so adds "B)", giving
               // "(A,B)".
               query += lastStringDetector(keys[k] + ",", keys[k] + ")", k, keys.length - 1);
           }
           query += "VALUES(";

           for (int k = 0; k < vals.length; k++) {
               query += lastStringDetector(type.quote(keys[k], vals[k]) + ",", type.quote(keys[k], vals[k]) + ")", k, vals.length - 1);
           }

               try{
                   System.out.println(query);
                   database.execSQL(query);

               }catch(Exception e){
                   new Info("",e,context);
               }


       }
          return rs;
    }

     /**
      * The RECORD_ID INTEGER PRIMARY KEY AUTOINCREMENT column always comes first. Example: ("T",
      * {A,B}, {TEXT,INTEGER}) runs CREATE TABLE IF NOT EXISTS T (RECORD_ID INTEGER PRIMARY KEY
      * AUTOINCREMENT, A TEXT,B INTEGER); and IF NOT EXISTS makes a repeat call for T do nothing.
      */
     public void createTable(String tablename, String[] colnames, String[] types, boolean recordid) {
        String query = "CREATE TABLE IF NOT EXISTS " + tablename + " ("+rec_id+" PRIMARY KEY AUTOINCREMENT, ";
      if (colnames.length != types.length) {
           throw this.new UncomputableJMT_Exception("unequal columnames and types given ");
       } else {
           for (int k = 0; k < colnames.length; k++) {
               if (k != colnames.length - 1) {
                   query += colnames[k] + " "+types[k]+",";
               } else {
                   query += colnames[k] + " "+types[k];

               }
           }
            query += ");";

           try{
               System.out.println(query);
               database.execSQL(query);

           } catch (Exception e){
               new Info("",e,context);
               System.out.println(e.toString());
           }

       }
    }

    /**
     * Appends str2 to str for every index but the last and lastStr at the last; with "," and ""
     * the column list {A,B,C} becomes "A,B,C".
     */
    public String lastStringDetector(String str, String str2, String lastStr, int i, int size) {
        if (i != size) {
            str += str2;
            return str;
        } else {
            str += lastStr;
            return str;
        }
    }


    /**
     * Sets one column on every row matching all conditions, joined with AND. Example: ("T",
     * "NAME", "x", {ID}, {"5"}) runs UPDATE T SET NAME= followed by the quoted x, then WHERE ID=
     * followed by the quoted 5.
     */
    public void generalUpdater(String tablename, String changecol, String value, String[] conditioncol, String[] values) {
                DataTypesManager type = new DataTypesManager(tablename, this);

                if (conditioncol.length == values.length) {
                    String query = "UPDATE " + tablename + " SET " + changecol + "=" + type.quote( changecol, value) + " WHERE ";

                    for (int k = 0; k < conditioncol.length; k++) {
                        String record = conditioncol[k] + "=" + type.quote( conditioncol[k], values[k]);
                        // Every record but the last keeps its " AND " suffix; the last is left
                        // bare, so nothing trails the WHERE clause.
                        query += lastStringDetector(record + " AND ", record, k,conditioncol.length - 1);

                    }

                    try {
                        System.out.println(query);
                        database.execSQL(query);
                    } catch (Exception e) {
                        new Info("",e,context);
                    }

                } else {
                    new Info("unequal arrays supplied",null,context);
                }


    }


     /**
      * Like the one-column form but with a SET list; both pairs of arrays must match in length or
      * no query runs. Every SET item but the last ends in ", ".
      */
     public void generalUpdater(String tablename, String[] changecols, String[] newvalues, String[] conditioncolums, String[] conditionvalues) {

         DataTypesManager type = new DataTypesManager(tablename, this);
         if (conditioncolums.length == conditionvalues.length) {
             if (newvalues.length == changecols.length) {

                 String clos = " SET ";

                 for (int j = 0; j < changecols.length; j++) {
                     if (j < (changecols.length - 1)) {
                         clos +=  changecols[j] + "=" + type.quote( changecols[j], newvalues[j]) + ", ";
                     } else {
                         clos +=  " " +  changecols[j] + "=" + type.quote( changecols[j], newvalues[j]);
                     }
                 }
                 String query = "UPDATE " + tablename + clos + " WHERE ";

                 for (int k = 0; k < conditioncolums.length; k++) {
                     String record = conditioncolums[k] + "=" + type.quote( conditioncolums[k], conditionvalues[k]) ;
                     query += lastStringDetector(record + " AND ", record, k, conditioncolums.length - 1);

                 }
                 try {
                     System.out.println(query);
                     database.execSQL(query);

                 } catch (Exception e) {
                     new Info("",e,context);

                 }
             } else {
                 new Info( "unequal arrays supplied", null,context);

             }

         } else {
             new Info("unequal arrays supplied", null,context);
         }

     }

     /**
      * Conditions become ? placeholders bound from values by rawQuery, so values are never spliced
      * into the SQL. The caller owns the returned cursor and must close it; it is null when the
      * arrays differ or the query fails.
      */
     public Cursor generalFetcher(String tablename, String[] conditioncols, String[] values) {
         DataTypesManager type = new DataTypesManager(tablename, this);
         Cursor rs=null;
         if(conditioncols.length==values.length){
             String query = "SELECT * FROM " + tablename + " WHERE ";

             for (int k = 0; k < conditioncols.length; k++) {
                 String cond = conditioncols[k] + "=?";
                 query+= lastStringDetector(cond + " AND ", cond, k, conditioncols.length - 1);
             }
                 try {
                   new Info(query,null,context);
                     rs=database.rawQuery(query, values);
                 } catch (Exception e) {
                   new Info("",e,context);

                 }

         }else{
          new Info("unequal arrays supplied", null,context);
         }
     return rs;
    }


     /**
      * Removes every row but keeps the table; unlike most methods here, errors from execSQL reach
      * the caller.
      */
     public void recordsDeleter(String tablename) throws SQLException {
        String query="DELETE FROM "+ tablename;
       database.execSQL(query);
    }


     /**
      * Deletes rows matching all conditions; values are quoted into the SQL rather than bound.
      */
     public void generalDeleter(String tablename, String[] conditioncol, String[] values) {
         DataTypesManager type = new DataTypesManager(tablename, this);
         if (conditioncol.length == values.length) {

             String query = "DELETE  FROM " + tablename + " WHERE ";

             for (int k = 0; k < conditioncol.length; k++) {
                 String record = conditioncol[k] + "=" + type.quote(conditioncol[k], values[k]);
                 query += lastStringDetector(record + " AND ", record, k, conditioncol.length - 1);
             }
                 try {
                     database.execSQL(query);
                 } catch (Exception e) {
                    new Info("",e,context);
                 }

         }else{
             new Info("unequal arrays",null,context);
         }
     }

     /**
      * Returns fetchcol from the first matching row as a string, or null when no row matches, the
      * arrays differ, the value is NULL or any step throws. The cursor is closed here before
      * returning.
      */
     public String generalSingleFetcher(String tablename, String[] conditioncol, String[] values, String fetchcol) {
         DataTypesManager type = new DataTypesManager(tablename, this);
         String val=null;
         Cursor rs =null;
         if(conditioncol.length==values.length){
             String query = "SELECT * FROM " + tablename + " WHERE ";

             for (int k = 0; k < conditioncol.length; k++) {
                 String cond = conditioncol[k] + "=?";
                 query+= lastStringDetector(cond + " AND ", cond, k, conditioncol.length - 1);
             }

                 try {
                     rs= database.rawQuery(query, values);
                     if(rs.moveToFirst()){
                           val = rs.getString(rs.getColumnIndex(fetchcol));

                     }
                 } catch (Exception e) {
                   new Info("",e,context);
                 }

         }else{
            new Info("unequal array ",null,context);
         }
         if(rs!=null) rs.close();

    return val;
    }

    /**
     * Selects only the listed columns. Example: ({A,B}, "T", {ID}, {"5"}) runs SELECT A,B FROM T
     * WHERE ID=? with 5 bound; the caller closes the cursor.
     */
    public Cursor generalFetcher(String[] fetcols, String tablename, String[] conditioncolums, String[] values) {
     DataTypesManager types=new DataTypesManager(tablename,this);
        String cols="";
        for (int j=0;j<fetcols.length;j++){
            cols+=lastStringDetector(fetcols[j],",","",j,fetcols.length-1);
        }
     System.err.println("select cols:"+cols);
    Cursor rs=null;
         if(conditioncolums.length==values.length) {
             String query = "SELECT " + cols + " FROM " + tablename + " WHERE ";
             for (int k = 0; k < conditioncolums.length; k++) {
                 String cond = conditioncolums[k] + "=?";
                 query += lastStringDetector(cond + " AND ", cond, k, conditioncolums.length - 1);
             }
             try {
                 System.err.println(query);
                 rs = database.rawQuery(query,values);
             } catch (Exception e) {
                 new Info("",e,context);
             }
         }else{
             new Info("",null,context);
         }
     return rs;
    }

     public void renameColumn(String tablename, String oldcollumn, String newcolumn){
        String query = "ALTER TABLE " + tablename + " RENAME COLUMN " + oldcollumn + " TO " + newcolumn;
        try {
            database.execSQL(query);
        } catch (Exception e) {
            new Info("",e,context);
        }
     }

     /**
      * conditionlogic gives the operator for each condition, so {">"} with {AGE} yields AGE>
      * followed by the quoted value; it is indexed alongside conditioncol and needs at least as
      * many entries.
      */
     public void generalUpdater(String tablename, String changecol, String value, String[] conditioncol, String[] values, String[] conditionlogic) {
         DataTypesManager type = new DataTypesManager(tablename, this);
             if (conditioncol.length == values.length) {
                 String query = "UPDATE " + tablename + " SET " + changecol + "=" + type.quote(changecol, value) + " WHERE ";

                 for (int k = 0; k < conditioncol.length; k++) {
                     String record = conditioncol[k] + conditionlogic[k] + type.quote( conditioncol[k], values[k]);
                     query += lastStringDetector(record + " AND ", record, k, conditioncol.length - 1);


                 }
                 try {
                     System.out.println(query);
                     database.execSQL(query);

                 } catch (Exception e) {
                     new Info("",e,context);
                 }

             } else {
               new Info("unequall arrays",null,context);
             }


     }


    public void adddDefault(String table, String column, String value){
        String query="ALTER TABLE "+table+" ALTER COLUMN "+column+" DEFAULT "+value;
        try{
            database.execSQL(query);
        }catch(Exception e){
           new Info("",e,context);
        }
    }


    /**
     * Example: for table T, column C and TEXT, the mysql type gives ALTER TABLE T MODIFY COLUMN C
     * TEXT, any other type ALTER TABLE T ALTER COLUMN C TEXT.
     */
    public void changeDataType(String table,String column,String newDataType){


        String query="ALTER TABLE "+table+" "+(type==mysql?"MODIFY":"ALTER")+ " COLUMN "+column+" "+newDataType;
        try{
            database.execSQL(query);
        }catch(Exception e){
            new Info("",e,context);
        }
    }


    /**
     * info is appended raw after the column name, so it carries the type and any constraints, such
     * as INTEGER NOT NULL DEFAULT 0.
     */
    public void adddColumn(String table, String column,String info) {
        String query = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + info;
        try {
            System.out.println(query);
            database.execSQL(query);
        } catch (Exception e) {
            new Info("",e,context);
        }

    }


    public void adddRemove(String table, String column){

        String query = "ALTER TABLE " + table + " DROP COLUMN " + column;
        try {

            database.execSQL(query);
        } catch (Exception e) {
          new Info("",e,context);
        }


    }


    /**
     * Returns every row and column of the table; the caller closes the cursor, which is null if
     * the query fails.
     */
    public Cursor generalFetcher(String tablename) {

        String query = "SELECT * FROM " + tablename;
        Cursor rs=null;

        try {
            rs= database.rawQuery(query, null);
        } catch (Exception e) {
          new Info("unequal arrays supplied",e,context);
        }

        return rs;
    }

     /**
      * Passes orderCol with ASC or DESC as the ORDER BY of SQLiteDatabase.query with no selection,
      * so all rows and columns come back sorted.
      */
     public Cursor generalFetcher(String table, String orderCol, boolean asc) {

        Cursor rs=null;

        String ascending = (asc) ? "ASC" : "DESC";
        try {
           rs= database.query(table,null,null,null,null,null,orderCol+" "+ascending);
        } catch (Exception e) {
            new Info("",e,context);

        }
        return rs;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Creates the table only when getTableNames has no case-insensitive whole-name match, then
     * defers to createTable.
     */
    public void createSystemTable(String name, String[] cols, String dataTypes[], boolean autoid) {

        try {
                String tables = "";

                for (String table : getTableNames()) {
                    tables += " " + table;

                }

                if (!(tables + " ").toUpperCase().contains(" " + name.toUpperCase() + " ")) {
                     createTable(name, cols, dataTypes, autoid);
                }

        } catch (Exception e) {
            new Info("",e,context);

        }



    }

    /**
     * Reads colname from the row whose SETTING equals sys_setting; when that gives null, inserts a
     * row holding sys_setting and defaultvalue and reads again. So the first call for a key stores
     * and returns the default, and later calls return the stored value. A row whose colname is
     * NULL also counts as missing, so another row is inserted.
     */
    public String intializeORgetSystemSetting(String table, String sys_setting, String colname, String defaultvalue) {

              new DataTypesManager(table,this,context);
               String[] colnames={"SETTING"};
               String [] conditionVals={sys_setting};
               String val=this.generalSingleFetcher(table, colnames, conditionVals, colname);
               if(val==null){
                   generalInserter(table, new String[]{"SETTING", colname}, new String[]{sys_setting, defaultvalue});
                   val = this.generalSingleFetcher(table, colnames, conditionVals, colname);
               }
                return val;
    }

    public void dropTable(String tableName) {
        String query="DROP TABLE "+tableName;
        try{
            database.execSQL(query);
            System.out.println("dropped");
        }catch(Exception e){
            new Info("",e,context);
        }
    }

    /**
     * Lists names from sqlite_master whose type is table, sorted by name; SQLite's own tables such
     * as sqlite_sequence are listed too once present.
     */
    public ArrayList<String> getTableNames(){
        ArrayList<String> table_names=new ArrayList<>();

        String[] columns=new String[]{"name"};
        String [] args=new String[]{"table"};
        Cursor cursor=database.query("sqlite_master",columns,"type = ?", args,  null, null, "name");
        if(cursor!=null && cursor.moveToFirst()){
            do{
                table_names.add(cursor.getString(0));
            }while(cursor.moveToNext());
            cursor.close();
        }
        return table_names;
    }

    public SQLiteDatabase getDatabase(){
        return database;
    }

    public Context getContext(){
        return context;
    }

    /**
     * Returns lastStr at the last index and str unchanged otherwise; callers pass the suffixed
     * form as str and the bare or closing form as lastStr.
     */
    public String lastStringDetector(String str, String lastStr, int i, int size) {
        if (i == size) {
            str = lastStr;
        }

        return str;
    }
}
