/*
 * Stores one profile's sync state in SQLite: the id of the active connection profile plus a "last
 * updated" long for each kind of synced data. Public fields are copied by reflection into a map of
 * Misc.TableField keyed by column number, and every read or write hands that map to a
 * TableHandler. Each call to insert, modify, get or delete first refreshes the map from the
 * fields, so changes made to the fields beforehand are what get written. A flag chooses between
 * the main table and a TEMP copy, and rows can be read from a Cursor or turned into a React Native
 * map.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public field must match a fieldsEnum constant by name and type exactly, because every copy
 * is done through getClass().getField(name), which finds only public fields; a mismatch throws
 * IllegalArgumentException at construction time from putFields.
 */
public class CurrentConnectionProfileTable {
    private SQLiteDatabase db = null;
    /**
     * Chooses the table every handler and filter call works on: true means TEMP_TABLE_NAME, false
     * means TABLE_NAME.
     */
    private boolean temp = false;
    public int pKey = 0;
    public int connectionProfileId = 0;
    public long itemsLastUpdated = 0;
    public long barcodesLastUpdated = 0;
    public long serialNosLastUpdated = 0;
    public long itemVariantsLastUpdated = 0;
    public long worksheetsLastUpdated = 0;
    public long documentListLastUpdated = 0;
    public long documentsLastUpdated = 0;
    public long cycleCountItemsLastUpdated = 0;
    /**
     * Column map keyed by fieldsEnum.fieldNo (0 for pKey through 9 for
     * cycleCountItemsLastUpdated); putFields refills it from the public fields, and the handler
     * sees this same map object.
     */
    HashMap<Integer, Misc.TableField> fields = new HashMap<Integer, Misc.TableField>() ;
    public static final String TABLE_NAME="CurrentConnectionProfile";
    public static final String TEMP_TABLE_NAME="CurrentConnectionProfileTEMP";

    /**
     * Works on the main table and does not create it; call createTable before the first write if
     * the table may not exist yet.
     */
    public CurrentConnectionProfileTable(SQLiteDatabase db){
        this.db = db;
        putFields();
    }

    /**
     * With temp true the TEMP table is created right away from the just-built field map, so every
     * temp instance, including each row that filter returns, makes this call.
     */
    public CurrentConnectionProfileTable(SQLiteDatabase db, boolean temp){
        this.db = db;
        this.temp = temp;
        putFields();
        if(temp) {
            createTemporaryTable();
        }
    }

    public void createTemporaryTable(){
        Misc.createTable(db, TEMP_TABLE_NAME, fields, true);
    }

    public void createTable(){
        Misc.createTable(db, TABLE_NAME, fields, false);
    }

    /**
     * Copies each TableField's value into the public field of the same name on instance, choosing
     * the setter by javaType; a name with no matching public field ends in
     * IllegalArgumentException, and entries of any other type are skipped.
     */
    public static void setValuesFromFields(HashMap<Integer, Misc.TableField> fields, Object instance) {
        for(HashMap.Entry<Integer, Misc.TableField> pair: fields.entrySet()) {
            Misc.TableField field = pair.getValue();
            try {
                switch(field.javaType) {
                    case INT:
                        instance.getClass().getField(field.name).setInt(instance, field.intValue);
                        break;
                    case LONG:
                        instance.getClass().getField(field.name).setLong(instance, field.longValue);
                        break;
                    case DOUBLE:
                        instance.getClass().getField(field.name).setDouble(instance, field.doubleValue);
                        break;
                    case STRING:
                        instance.getClass().getField(field.name).set(instance, field.stringValue);
                        break;
                }
            }
            catch(NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            }
            catch(IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    /**
     * Builds a map for all ten columns from the enum constants' own stored values, not from any
     * instance; filter passes it as the full list of columns to read.
     */
    public static HashMap<Integer, Misc.TableField> getAllFields() {
        return getFields(CurrentConnectionProfileTable.fieldsEnum.values());
    }

    /**
     * Returns null for a null array; for each given constant it creates a field from that
     * constant's value slot for its type, so the values stored on the shared enum constants act as
     * the filter values. For example, setting fieldsEnum.connectionProfileId.intValue = 3 and
     * passing {connectionProfileId} gives a one-entry map {1 -> connectionProfileId = 3}.
     */
    public static HashMap<Integer, Misc.TableField> getFields(CurrentConnectionProfileTable.fieldsEnum[] fieldsEnums) {
        if(fieldsEnums == null) return null;
        HashMap<Integer, Misc.TableField> fields = new HashMap<Integer, Misc.TableField>();
        for(CurrentConnectionProfileTable.fieldsEnum field : fieldsEnums) {
            switch(field.type) {
                case INT:
                    fields.put(field.fieldNo, TableHandler.createField(field.name(), field.intValue, field.primaryKey));
                    break;
                case LONG:
                    fields.put(field.fieldNo, TableHandler.createField(field.name(), field.longValue, field.primaryKey));
                    break;
                case STRING:
                    fields.put(field.fieldNo, TableHandler.createField(field.name(), field.stringValue, field.primaryKey));
                    break;
                case DOUBLE:
                    fields.put(field.fieldNo, TableHandler.createField(field.name(), field.doubleValue, field.primaryKey));
                    break;
            }
        }
        return fields;
    }

    /**
     * Reads each public field's current value and replaces the entry at its fieldNo, so the map
     * always holds the latest values; put overwrites, so calling this again does not duplicate
     * entries.
     */
    private void putFields() {
        for(CurrentConnectionProfileTable.fieldsEnum field : CurrentConnectionProfileTable.fieldsEnum.values()) {
            try {
                switch(field.type) {
                    case INT:
                        fields.put(field.fieldNo, TableHandler.createField(field.name(), getClass().getField(field.name()).getInt(this), field.primaryKey));
                        break;
                    case LONG:
                        fields.put(field.fieldNo, TableHandler.createField(field.name(), getClass().getField(field.name()).getLong(this), field.primaryKey));
                        break;
                    case DOUBLE:
                        fields.put(field.fieldNo, TableHandler.createField(field.name(), getClass().getField(field.name()).getDouble(this), field.primaryKey));
                        break;
                    case STRING:
                        fields.put(field.fieldNo, TableHandler.createField(field.name(), getClass().getField(field.name()).get(this).toString(), field.primaryKey));
                        break;
                }
            }
            catch(NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            }
            catch(IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    /**
     * A fresh handler over the shared fields map; the map is not copied, so values the handler
     * stores in it are visible here afterwards.
     */
    private TableHandler createHandler() {
        return new TableHandler(db, temp ? TEMP_TABLE_NAME : TABLE_NAME, fields);
    }

    /**
     * The fields are pushed into the map first so the handler has the current pKey and other
     * values; afterwards whatever the map holds is copied back into the fields. The copy-back runs
     * even when success is false.
     */
    public boolean get() {
        putFields();
        TableHandler handler = createHandler();
        boolean success = handler.get();
        setValuesFromFields(fields, this);
        return success;
    }

    /**
     * Checks whether the stored connectionProfileId names an existing ConnectionProfileTable row,
     * returning false when that get fails, for example while the id is still 0.
     */
    public boolean connectionProfileSet(){
        putFields();
        ConnectionProfileTable connectionProfile = new ConnectionProfileTable(db);
        connectionProfile.id = this.connectionProfileId;
        return connectionProfile.get();
    }

    /**
     * Same lookup as connectionProfileSet, but a failed get throws IllegalArgumentException
     * instead of returning false, so callers get either a loaded profile or an exception.
     */
    public ConnectionProfileTable getConnectionProfile(){
        putFields();
        ConnectionProfileTable connectionProfile = new ConnectionProfileTable(db);
        connectionProfile.id = this.connectionProfileId;
        if(!connectionProfile.get()){
            throw new IllegalArgumentException("Connection Profile has not been set");
        }
        return connectionProfile;
    }


    /**
     * The write uses the values currently in the public fields, because putFields runs before the
     * handler is built.
     */
    public boolean insert() {
        putFields();
        TableHandler handler = createHandler();
        return handler.insert();
    }

    public boolean modify() {
        putFields();
        TableHandler handler = createHandler();
        return handler.modify();
    }

    /**
     * No row is removed: the profile id and all eight timestamps are set to 0 and written with
     * modify, leaving pKey unchanged. The instance keeps the zeroed values after the call.
     */
    public boolean delete() {
        this.connectionProfileId = 0;
        this.itemsLastUpdated = 0;
        this.barcodesLastUpdated = 0;
        this.serialNosLastUpdated = 0;
        this.itemVariantsLastUpdated = 0;
        this.worksheetsLastUpdated = 0;
        this.documentListLastUpdated = 0;
        this.documentsLastUpdated = 0;
        this.cycleCountItemsLastUpdated = 0;
        putFields();
        TableHandler handler = createHandler();
        return handler.modify();
    }

    /**
     * Shorthand for filtering the main table.
     */
    public static List<CurrentConnectionProfileTable> filter(SQLiteDatabase db, CurrentConnectionProfileTable.fieldsEnum[] fields) {
        return filter(db, fields, false);
    }

    public static List<CurrentConnectionProfileTable> filter(SQLiteDatabase db, CurrentConnectionProfileTable.fieldsEnum[] fields, boolean temp) {
        List<CurrentConnectionProfileTable> tables = new ArrayList<CurrentConnectionProfileTable>();
        // The first map holds the conditions built from the chosen enum constants and the second
        // lists every column. For each handler the call returns, a new instance on the same table
        // is filled from that handler's fields.
        for(TableHandler handler : TableHandler.filter(db, temp ? TEMP_TABLE_NAME : TABLE_NAME, getFields(fields), getAllFields())) {
            CurrentConnectionProfileTable table = new CurrentConnectionProfileTable(db, temp);
            setValuesFromFields(handler.getFields(), table);
            tables.add(table);
        }
        return tables;
    }

    /**
     * Uses the fields map only for names and types; the values come straight from this instance's
     * public fields, so changes made since the last putFields still show up.
     */
    public WritableMap toWritableMap() {
        return mapToWritableMap(this, fields);
    }

    /**
     * Each field becomes a key with the same name. React Native's WritableMap has no long setter,
     * so LONG values go in as doubles and stay exact only up to 2^53. A field that cannot be
     * reached by reflection is left out of the map, with no error.
     */
    private static WritableMap mapToWritableMap(Object instance, HashMap<Integer, Misc.TableField> fields) {
        WritableMap map = new WritableNativeMap();
        for(HashMap.Entry<Integer, Misc.TableField> pair: fields.entrySet()) {
            Misc.TableField field = pair.getValue();
            try {
                switch(field.javaType) {
                    case INT:
                        map.putInt(field.name, instance.getClass().getField(field.name).getInt(instance));
                        break;
                    case LONG:
                        map.putDouble(field.name, instance.getClass().getField(field.name).getLong(instance));
                        break;
                    case DOUBLE:
                        map.putDouble(field.name, instance.getClass().getField(field.name).getDouble(instance));
                        break;
                    case STRING:
                        map.putString(field.name, instance.getClass().getField(field.name).get(instance).toString());
                        break;
                }
            }
            catch(NoSuchFieldException e) {
            }
            catch(IllegalAccessException e) {
            }
        }
        return map;
    }

    /**
     * Cursor columns are read by position, using fieldNo as the column index, so the query must
     * return columns in enum order: column 0 into pKey, column 2 into itemsLastUpdated, column 9
     * into cycleCountItemsLastUpdated.
     */
    public void parseFromCursor(Cursor data) {
        for(CurrentConnectionProfileTable.fieldsEnum field : CurrentConnectionProfileTable.fieldsEnum.values()) {
            try {
                switch(field.type) {
                    case INT:
                        getClass().getField(field.name()).setInt(this, data.getInt(field.fieldNo));
                        break;
                    case LONG:
                        getClass().getField(field.name()).setLong(this, data.getLong(field.fieldNo));
                        break;
                    case DOUBLE:
                        getClass().getField(field.name()).setDouble(this, data.getDouble(field.fieldNo));
                        break;
                    case STRING:
                        getClass().getField(field.name()).set(this, data.getString(field.fieldNo));
                        break;
                }
            }
            catch(NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            }
            catch(IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    /**
     * Each constant's name must equal a public field name, fieldNo gives its column position, and
     * only pKey is marked as primary key.
     */
    public enum fieldsEnum {
        pKey(0, Misc.JavaFieldType.INT, true),
        connectionProfileId(1, Misc.JavaFieldType.INT),
        itemsLastUpdated(2, Misc.JavaFieldType.LONG),
        barcodesLastUpdated(3, Misc.JavaFieldType.LONG),
        serialNosLastUpdated(4, Misc.JavaFieldType.LONG),
        itemVariantsLastUpdated(5,  Misc.JavaFieldType.LONG),
        worksheetsLastUpdated(6, Misc.JavaFieldType.LONG),
        documentListLastUpdated(7, Misc.JavaFieldType.LONG),
        documentsLastUpdated(8, Misc.JavaFieldType.LONG),
        cycleCountItemsLastUpdated(9, Misc.JavaFieldType.LONG);

        public final int fieldNo;
        public final Misc.JavaFieldType type;
        public final boolean primaryKey;

        /**
         * These slots are mutable and shared by every caller because enum constants are
         * singletons; getFields reads the slot matching the constant's type as a filter value, and
         * all ten constants start with 0, 0, 0 and an empty string.
         */
        public int intValue;
        public long longValue;
        public double doubleValue;
        public String stringValue;

        /**
         * The value constructors below fill the slot for one type, set the others to 0 or an empty
         * string, and default primaryKey to false where it is not passed; none of the declared
         * constants use them.
         */
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, int intValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = intValue;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, int intValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = intValue;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, long longValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = longValue;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, long longValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = longValue;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, double doubleValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = doubleValue;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, double doubleValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = doubleValue;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, String stringValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = stringValue;
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, String stringValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = stringValue;
        }

        /**
         * Used by every constant except pKey: not a primary key, all value slots empty.
         */
        fieldsEnum(int fieldNo, Misc.JavaFieldType type) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        /**
         * Used by pKey; the boolean third argument selects this overload and not one that takes a
         * value.
         */
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }
    }
}
