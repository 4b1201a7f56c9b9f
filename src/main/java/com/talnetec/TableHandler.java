/*
 * Gives generic row access to one SQLite table, described by a map of TableField prototypes keyed
 * by cursor column index. The constructor copies the fields flagged as primary key into a separate
 * map. get, modify and delete build their WHERE clause and positional arguments from that map, so
 * key values must be set before those calls. Values go to the database through getData, which
 * turns fields into ContentValues, and come back through parseFromCursor, which writes cursor
 * columns into the same field objects. The static filter method runs a query and wraps each row in
 * a new handler that has its own freshly built fields.
 */
package com.talnetec;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableHandler {
    private SQLiteDatabase db = null;

    private String TABLE_NAME = null;

    //fields contains protoype of Table with data for modifying, saving, etc...
    private HashMap<Integer, Misc.TableField> fields = null;
    //primaryKeys is the list of keys which identify a unique record
    private HashMap<Integer, Misc.TableField> primaryKeys = new HashMap<Integer, Misc.TableField>();
    //get logic is stored in data
    private Cursor data = null;

    /**
     * The caller's map is kept, not copied, so later reads through get or parseFromCursor also
     * change the caller's TableField objects.
     */
    public TableHandler(SQLiteDatabase db, String TABLE_NAME, HashMap<Integer, Misc.TableField> fields){
        this.db = db;
        this.TABLE_NAME = TABLE_NAME;
        this.fields = fields;
        for(Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()){
            // Only fields flagged primaryKey land in primaryKeys; if none are flagged, getPKValues
            // returns an empty array.
            if(entry.getValue().primaryKey == true)
                this.primaryKeys.put(entry.getKey(), entry.getValue());
        }
    }

    public boolean get(){
        boolean returnValue = false;
        // A null column list returns every column in table order, which is why the map keys must
        // equal column positions; the limit "1" caps the result at one row.
        this.data = this.db.query(this.TABLE_NAME, null, Misc.getFieldSelectArgs(this.primaryKeys), this.getPKValues(), null, null, null, "1");
        // The result comes from the row count before read() consumes and closes the cursor; with
        // no match the fields keep their previous values.
        if(data.getCount() > 0)
            returnValue = true;
        this.read();
        return returnValue;
    }

    public boolean insert(){
        // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
        return this.db.insert(this.TABLE_NAME, null, getData()) != -1;
    }

    public boolean modify(){
        // update returns the number of affected rows, so false means no row matched the current
        // key values; getData also carries key fields that are not auto-increment, so those
        // columns are rewritten with their current values.
        return this.db.update(this.TABLE_NAME, this.getData(), Misc.getFieldSelectArgs(primaryKeys), this.getPKValues()) > 0;
    }

    public boolean delete() {
        // As with modify, false means no row matched the key values bound from getPKValues.
        return this.db.delete(this.TABLE_NAME, Misc.getFieldSelectArgs(primaryKeys), this.getPKValues()) > 0;
    }

    public HashMap<Integer, Misc.TableField> getFields(){
        // Returns the live map, so its values reflect the last get or parseFromCursor.
        return this.fields;
    }

    /**
     * Turns each key field's value into text for binding, e.g. an INT key of 42 becomes "42".
     * SQLite binds selection arguments by position, in this map's iteration order; the same map is
     * passed to Misc.getFieldSelectArgs, so the two stay aligned only while both walk it in the
     * same order.
     */
    private String[] getPKValues(){
        String[] pkValues = new String[this.primaryKeys.entrySet().size()];
        int i = 0;
        for(Map.Entry<Integer, Misc.TableField> entry : this.primaryKeys.entrySet()){
            switch (entry.getValue().javaType){
                case INT:
                    pkValues[i] = String.valueOf(entry.getValue().intValue);
                    break;
                case LONG:
                    pkValues[i] = String.valueOf(entry.getValue().longValue);
                    break;
                case DOUBLE:
                    pkValues[i] = String.valueOf(entry.getValue().doubleValue);
                    break;
                case STRING:
                    pkValues[i] = entry.getValue().stringValue;
                    break;
            }
            i++;
        }
        return pkValues;
    }

    public static List<TableHandler> filter(SQLiteDatabase db, String tableName,
                                            HashMap<Integer, Misc.TableField> filterFields,
                                            HashMap<Integer, Misc.TableField> fields){
        // There is no limit here, so every matching row becomes a handler; a null filterFields
        // gives null selection arguments.
        Cursor data = db.query(tableName, null,
                Misc.getFieldSelectArgs(filterFields),
                getFieldFilters(filterFields),
                null, null, null);
        List<TableHandler> handlers = new ArrayList<TableHandler>();
        while(data.moveToNext()){
            // fieldsFromCursor builds new TableField objects for each row, so handlers never share
            // values; fields serves only as a template of names, types and column positions.
            TableHandler handler = new TableHandler(db, tableName, fieldsFromCursor(data, fields));
            handlers.add(handler);
        }
        data.close();
        return handlers;
    }

    /**
     * Converts filter values to strings in the map's iteration order, the same pairing rule as
     * getPKValues.
     */
    private static String[] getFieldFilters(HashMap<Integer, Misc.TableField> fields){
        if(fields == null)
            return null;
        String[] filterFields = new String[fields.size()];
        int i = 0;
        for(Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()){
            Misc.TableField field = entry.getValue();
            switch (field.javaType){
                case STRING:
                    filterFields[i] = field.stringValue;
                    break;
                case DOUBLE:
                    filterFields[i] = String.valueOf(field.doubleValue);
                    break;
                case LONG:
                    filterFields[i] = String.valueOf(field.longValue);
                    break;
                case INT:
                    filterFields[i] = String.valueOf(field.intValue);
                    break;
            }
            i++;
        }
        return filterFields;
    }

    private ContentValues getData(){
        ContentValues contentValues = new ContentValues();
        for(Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()){
            Misc.TableField field = entry.getValue();
            // Auto-increment columns are left out, so SQLite assigns them on insert and modify
            // does not overwrite them.
            if(field.autoIncrement == true)
                continue;
            switch (field.javaType){
                case STRING:
                    contentValues.put(field.name, field.stringValue);
                    break;
                case DOUBLE:
                    contentValues.put(field.name, field.doubleValue);
                    break;
                case LONG:
                    contentValues.put(field.name, field.longValue);
                    break;
                case INT:
                    contentValues.put(field.name, field.intValue);
                    break;
            }
        }
        return contentValues;
    }

    private void read(){
        // Every row is parsed in turn, so with several rows the last one would win; get's limit of
        // one keeps this to a single row.
        while(this.data.moveToNext())
            this.parseFromCursor(this.data);
        this.data.close();
    }

    public void parseFromCursor(Cursor m_oCursor){
        // Each map key is used directly as the cursor column index, e.g. key 2 reads the third
        // column.
        for(Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()){
            Misc.TableField field = entry.getValue();
            switch (field.javaType){
                case STRING:
                    field.stringValue = m_oCursor.getString(entry.getKey());
                    break;
                case DOUBLE:
                    field.doubleValue = m_oCursor.getDouble(entry.getKey());
                    break;
                case LONG:
                    field.longValue = m_oCursor.getLong(entry.getKey());
                    break;
                case INT:
                    field.intValue = m_oCursor.getInt(entry.getKey());
                    break;
            }
            entry.setValue(field);
        }
    }

    /**
     * Reads the column at each entry's key and wraps it with createField, copying the name and
     * primary-key flag; the template's field objects keep their own values.
     */
    public static HashMap<Integer, Misc.TableField> fieldsFromCursor(Cursor m_oCursor, HashMap<Integer, Misc.TableField> fields){
        HashMap<Integer, Misc.TableField> outFields = new HashMap<Integer, Misc.TableField>();
        for(Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()){
            Misc.TableField field = entry.getValue();
            switch (field.javaType){
                case STRING:
                    outFields.put(entry.getKey(), createField(field.name, m_oCursor.getString(entry.getKey()), field.primaryKey));
                    break;
                case DOUBLE:
                    outFields.put(entry.getKey(), createField(field.name, m_oCursor.getDouble(entry.getKey()), field.primaryKey));
                    break;
                case LONG:
                    outFields.put(entry.getKey(), createField(field.name, m_oCursor.getLong(entry.getKey()), field.primaryKey));
                    break;
                case INT:
                    outFields.put(entry.getKey(), createField(field.name, m_oCursor.getInt(entry.getKey()), field.primaryKey));
                    break;
            }
            entry.setValue(field);
        }
        return outFields;
    }

    /**
     * The overloads pick the SQLite type from the Java type: int and long map to INTEGER, double
     * to REAL, String to TEXT. The two-argument forms mark the field as not a primary key.
     */
    public static Misc.TableField createField(String fieldName, int value){
        return new Misc.TableField(Misc.FieldType.INTEGER, fieldName, Misc.JavaFieldType.INT, false, value);
    }

    public static Misc.TableField createField(String fieldName, int value, boolean primaryKey){
        return new Misc.TableField(Misc.FieldType.INTEGER, fieldName, Misc.JavaFieldType.INT, primaryKey, value);
    }

    /**
     * The four-argument forms also set autoIncrement, which makes getData skip the field.
     */
    public static Misc.TableField createField(String fieldName, int value, boolean primaryKey, boolean autoIncrement){
        return new Misc.TableField(Misc.FieldType.INTEGER, fieldName, Misc.JavaFieldType.INT, primaryKey, autoIncrement, value);
    }

    public static Misc.TableField createField(String fieldName, double value){
        return new Misc.TableField(Misc.FieldType.REAL, fieldName, Misc.JavaFieldType.DOUBLE, false, value);
    }

    public static Misc.TableField createField(String fieldName, double value, boolean primaryKey){
        return new Misc.TableField(Misc.FieldType.REAL, fieldName, Misc.JavaFieldType.DOUBLE, primaryKey, value);
    }

    public static Misc.TableField createField(String fieldName, double value, boolean primaryKey, boolean autoIncrement){
        return new Misc.TableField(Misc.FieldType.REAL, fieldName, Misc.JavaFieldType.DOUBLE, primaryKey, autoIncrement, value);
    }

    public static Misc.TableField createField(String fieldName, long value){
        return new Misc.TableField(Misc.FieldType.INTEGER, fieldName, Misc.JavaFieldType.LONG, false, value);
    }

    public static Misc.TableField createField(String fieldName, long value, boolean primaryKey){
        return new Misc.TableField(Misc.FieldType.INTEGER, fieldName, Misc.JavaFieldType.LONG, primaryKey, value);
    }

    public static Misc.TableField createField(String fieldName, long value, boolean primaryKey, boolean autoIncrement){
        return new Misc.TableField(Misc.FieldType.INTEGER, fieldName, Misc.JavaFieldType.LONG, primaryKey, autoIncrement, value);
    }

    public static Misc.TableField createField(String fieldName, String value){
        return new Misc.TableField(Misc.FieldType.TEXT, fieldName, Misc.JavaFieldType.STRING, false, value);
    }

    public static Misc.TableField createField(String fieldName, String value, boolean primaryKey){
        return new Misc.TableField(Misc.FieldType.TEXT, fieldName, Misc.JavaFieldType.STRING, primaryKey, value);
    }

    public static Misc.TableField createField(String fieldName, String value, boolean primaryKey, boolean autoIncrement){
        return new Misc.TableField(Misc.FieldType.TEXT, fieldName, Misc.JavaFieldType.STRING, primaryKey, autoIncrement, value);
    }
}
