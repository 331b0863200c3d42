package com.galmevex.mars;

import android.content.Context;
import android.database.Cursor;

import java.util.TreeMap;

public class DataTypesManager
{
    String tableName;
    Context con;
    JMT_DB db;
    /**
     * Keys are the column names as SQLite reports them. quote upper-cases its column before the
     * lookup, so only columns declared in upper case are found.
     */
    TreeMap<String,String> datatypes;

    public DataTypesManager(String tableName , JMT_DB db,Context context) {
        this.db = db;

        try
        {
            datatypes = new TreeMap<>();
            this.tableName = tableName;

            String query = "PRAGMA table_info(" + tableName + ")";
            Cursor cursor = db.database.rawQuery(query, null);

            // A table that does not exist gives no rows, leaving the map empty.
            if (cursor.moveToFirst()) {
                do {
                    String columnName = cursor.getString(cursor.getColumnIndex("name"));
                    String dataType = cursor.getString(cursor.getColumnIndex("type"));

                    datatypes.put(columnName,dataType);

                    System.out.println("Column: " + columnName + " DataType: " + dataType);
                } while (cursor.moveToNext());
            }
            cursor.close();

        }
        catch (Exception e)
        {
            // The Info constructor shows the toast itself; the object is not kept.
            Info info = new Info("",e,context);
        }

    }

    public DataTypesManager(String tableName , JMT_DB db) {
        // Error toasts use the context taken from db.
        con = db.getContext();
        this.db = db;
        try
        {
            datatypes = new TreeMap<>();
            this.tableName = tableName;

            String query = "PRAGMA table_info(" + tableName + ")";
            Cursor cursor = db.database.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    String columnName = cursor.getString(cursor.getColumnIndex("name"));
                    String dataType = cursor.getString(cursor.getColumnIndex("type"));

                    datatypes.put(columnName,dataType);

                    System.out.println("Column: " + columnName + " DataType: " + dataType);
                } while (cursor.moveToNext());
            }
            cursor.close();

        }
        catch (Exception e)
        {
            Info info = new Info("",e,con);
        }

    }

    // this function will quote only when necessary only when required. Else no quote.

    public String quote(String column,String value)
    {

        // An unknown column yields this empty string, not a literal, and its name is printed.
        String result = "" ;
        if(datatypes.get(column.toUpperCase()) != null)
        {
            // Exact match only, so a column typed "INT" or "integer" is quoted. For example,
            // INTEGER with "42" gives 42, TEXT with "O'Brien" gives 'O''Brien', and null gives
            // NULL for either type.
            if(datatypes.get(column.toUpperCase()).equals("INTEGER"))
            {
                if(value != null) {
                    result = value;
                }
                else {
                    result = "NULL" ;
                }
            }
            else
            {
                if(value != null) {
                    result = "'" + value.replace("'", "''") + "'";
                }
                else {
                    result = "NULL" ;
                }

            }
        }
        else
        {
            System.out.println(column + ":null");
        }
        return result;
    }


    //---------------------------------------------------------
    // getters and setters
    //------------------------------------------------------
    public String getTableName() {
        return tableName;
    }

    public JMT_DB getJmt_db() {
        return db;
    }

}
