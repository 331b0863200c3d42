package com.galmevex.gpe2;

import android.content.Context;
import android.database.Cursor;

import com.galmevex.mars.Info;

import java.util.TreeMap;

public class DataTypesManager {
    /**
     * Declared column type keyed by the upper-cased column name, so lookups in quote ignore case.
     */
    TreeMap<String, String> datatypes;
    JMT_DB db;
    String tableName;
    /**
     * Java class per column, keyed by the name as the table stores it; only TEXT and INTEGER
     * columns get an entry, and only the three-argument constructor fills this map.
     */
    TreeMap<String, Class> datatypeClasses;
    Context con;

    public DataTypesManager(String tableName, JMT_DB db) {
        con = db.getContext();
        this.db = db;
        try {
            datatypes = new TreeMap<>();
            this.tableName = tableName;
            String query = "PRAGMA table_info(" + tableName + ")";
            Cursor cursor = db.database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {

                    String columnName = cursor.getString(cursor.getColumnIndex("name"));
                    String columnType = cursor.getString(cursor.getColumnIndex("type"));
                    datatypes.put(columnName.toUpperCase(), columnType);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            new Info(".............x",null,con);
        }
    }

    public DataTypesManager(String tableName, JMT_DB db, Context context) {
        this.db = db;
        try {
            datatypes = new TreeMap<>();
            datatypeClasses = new TreeMap<>();
            this.tableName = tableName;
            String query = "PRAGMA table_info(" + tableName + ")";
            Cursor cursor = db.database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String columnName = cursor.getString(cursor.getColumnIndex("name"));
                    String columnType = cursor.getString(cursor.getColumnIndex("type"));
                    datatypes.put(columnName.toUpperCase(), columnType);
                    if (columnType.equals("TEXT")) {
                        datatypeClasses.put(columnName, String.class);
                    } else if (columnType.equals("INTEGER")) {
                        datatypeClasses.put(columnName, Integer.class);
                    }


                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            new Info("", null, context);
        }
    }

    /**
     * Renders content as a literal for the named column. INTEGER values pass through unchanged,
     * other types are wrapped in single quotes, and null becomes NULL for either. For example, on
     * a TEXT column O'Neil yields 'O''Neil', while on an INTEGER column 42 stays 42. A column that
     * is not in the table yields an empty string, whatever the content.
     */
    public String quote(String columnName, String content) {
        if (datatypes.get(columnName.toUpperCase()) != null) {

            if (datatypes.get(columnName.toUpperCase()).equals("INTEGER")) {
                if (content == null) {
                    content = "NULL";
                }
            } else {
                if (content != null) {
                    // Double embedded single quotes so the value stays one SQL literal
                    content = '\'' + content.replace("'", "''") + '\'';
                } else {
                    content = "NULL";
                }
            }

        } else {
            content = "";
        }
        return content;
    }

    public String getTableName() {
        return tableName;
    }

    public JMT_DB getJmt_db(){return db;}




}
