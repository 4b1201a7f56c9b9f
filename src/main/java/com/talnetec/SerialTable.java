/*
 * Maps one row of a local SQLite table of serial numbers, either the permanent table or a
 * temporary one, onto the public fields of a SerialTable object. fieldsEnum lists the columns.
 * putFields copies the object's current public fields by reflection into the fields map, a
 * TableHandler runs get, insert, modify or delete with that map, and setValuesFromFields writes
 * map values back into the object. filter builds one record per matching row, toWritableMap hands
 * a record to React Native, and parseFromCursor fills a record straight from a query cursor. Each
 * enum constant's name must match a public field of this class exactly.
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

public class SerialTable {

    private SQLiteDatabase db = null;

    public static final String TEMP_TABLE_NAME = "SerialTEMP";
    public static final String TABLE_NAME = "Serial";

    private boolean temp = false;

        /**
         * Column values of this record; they are read and written only by reflection through the
         * enum constant names, so renaming one needs the matching constant renamed too.
         */
        public String serialNo = "";
        public int entryNo = 0;
        public String itemNo = "";
        public String variantCode = "";

    /**
     * fieldNo is the key in the fields map and the cursor column index used by parseFromCursor,
     * type picks the typed accessor, and primaryKey marks serialNo. The value slots are public and
     * mutable, and each constant is a single instance, so whatever they hold is seen by every use.
     */
    public enum fieldsEnum {
        serialNo (0, Misc.JavaFieldType.STRING, true),
        entryNo (1, Misc.JavaFieldType.INT),
        itemNo (2, Misc.JavaFieldType.STRING),
        variantCode (3, Misc.JavaFieldType.STRING);

        public final int fieldNo;
        public final Misc.JavaFieldType type;
        public final boolean primaryKey;
        public int intValue = 0;
        public long longValue = 0;
        public double doubleValue =0;
        public String stringValue = "";

        /**
         * Each constructor sets only the value slot matching its parameter type, and the other
         * slots keep their initializers. The constants here use only the two constructors without
         * a value, so every slot holds 0 or "".
         */
        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type, final int defaultValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = defaultValue;
        }

        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type, final boolean primaryKey, final int defaultValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = defaultValue;
        }

        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type, final long defaultValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.longValue = defaultValue;
        }

        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type, final boolean primaryKey, final long defaultValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.longValue = defaultValue;
        }

        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type, final double defaultValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.doubleValue = defaultValue;
        }

        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type, final boolean primaryKey, final double defaultValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.doubleValue = defaultValue;
        }

        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type, final String defaultValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.stringValue = defaultValue;
        }

        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type, final boolean primaryKey, final String defaultValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.stringValue = defaultValue;
        }


        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
        }

        fieldsEnum(final int fieldNo, final Misc.JavaFieldType type, final boolean primaryKey) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
        }
    }

    /**
     * Snapshot of column values keyed by fieldNo, rebuilt by putFields before every handler
     * operation and read back after get.
     */
    HashMap<Integer, Misc.TableField> fields = new HashMap<Integer, Misc.TableField>();

    public SerialTable(SQLiteDatabase db) {
        this.db = db;
        putFields();
    }

    /**
     * With temp true the record works on the temporary table and calls Misc.createTable for it on
     * every construction, including once per record built by filter.
     */
    public SerialTable(SQLiteDatabase db, boolean temp) {
        this.db = db;
        this.temp = temp;
        putFields();

        if (temp)
            createTemporaryTable();
    }

    public void createTemporaryTable () {
        Misc.createTable(db, TEMP_TABLE_NAME, this.fields, true);
    }

    public void createTable () {
        Misc.createTable(db, TABLE_NAME, this.fields, false);
    }

    /**
     * Copies each map entry into the same-named public field of instance, choosing the setter by
     * the entry's javaType; a name with no matching public field throws IllegalArgumentException.
     */
    public static void setValuesFromFields (HashMap<Integer, Misc.TableField> fields, Object instance) {

        for (Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()) {
            Misc.TableField field = entry.getValue();

            try {
                switch (field.javaType) {
                    case DOUBLE:
                        instance.getClass().getField(field.name).setDouble(instance, field.doubleValue);
                        break;
                    case LONG:
                        instance.getClass().getField(field.name).setLong(instance, field.longValue);
                        break;
                    case INT:
                        instance.getClass().getField(field.name).setInt(instance, field.intValue);
                        break;
                    case STRING:
                        instance.getClass().getField(field.name).set(instance, field.stringValue);
                        break;
                }
            }
            catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    public static HashMap<Integer, Misc.TableField> getAllFields () {
        return getFields(fieldsEnum.values());
    }

    /**
     * Builds entries from the constants' own value slots rather than from any record, so when
     * filter calls this, the filter values are whatever those slots hold at call time. A null
     * array returns null, and a repeated constant keeps only one entry.
     */
    public static HashMap<Integer, Misc.TableField> getFields (fieldsEnum[] fieldsToGet) {
        if (fieldsToGet == null)
            return null;

        HashMap<Integer, Misc.TableField> fieldsSet = new HashMap<Integer, Misc.TableField>();
        for (fieldsEnum field : fieldsToGet) {
            switch (field.type) {
                case DOUBLE:
                    fieldsSet.put(field.fieldNo, TableHandler.createField(field.name(), field.doubleValue, field.primaryKey));
                    break;
                case LONG:
                    fieldsSet.put(field.fieldNo, TableHandler.createField(field.name(), field.longValue, field.primaryKey));
                    break;
                case INT:
                    fieldsSet.put(field.fieldNo, TableHandler.createField(field.name(), field.intValue, field.primaryKey));
                    break;
                case STRING:
                    fieldsSet.put(field.fieldNo, TableHandler.createField(field.name(), field.stringValue, field.primaryKey));
                    break;
            }
        }

        return fieldsSet;
    }

    /**
     * Reads each public field's current value into the map, replacing the entry with the same
     * fieldNo; a null String field makes toString throw NullPointerException here.
     */
    private void putFields () {

        for (fieldsEnum field : fieldsEnum.values()) {

            try {

                switch (field.type) {

                    case DOUBLE:
                        fields.put(field.fieldNo, TableHandler.createField(field.name(), this.getClass().getField(field.name()).getDouble(this), field.primaryKey));
                        break;
                    case LONG:
                        fields.put(field.fieldNo, TableHandler.createField(field.name(), this.getClass().getField(field.name()).getLong(this), field.primaryKey));
                        break;
                    case INT:
                        fields.put(field.fieldNo, TableHandler.createField(field.name(), this.getClass().getField(field.name()).getInt(this), field.primaryKey));
                        break;
                    case STRING:
                        fields.put(field.fieldNo, TableHandler.createField(field.name(), this.getClass().getField(field.name()).get(this).toString(), field.primaryKey));
                        break;
                }

            }
            catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    private TableHandler createHandler () {
        return new TableHandler(db, temp ? SerialTable.TEMP_TABLE_NAME : SerialTable.TABLE_NAME, fields);
    }

    /**
     * Snapshots the current fields for the handler, runs the lookup, then copies the map back into
     * the public fields whether or not a row was found, and returns the handler's result.
     */
    public boolean get () {
        putFields();
        TableHandler handler = createHandler();

        boolean gotten = handler.get();

        setValuesFromFields(fields, this);

        return gotten;
    }

    /**
     * Like get, insert, modify and delete snapshot the public fields first, so values assigned
     * just before the call are the ones handed to the handler.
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

    public boolean delete() {

        putFields();
        TableHandler handler = createHandler();

        return handler.delete();
    }

    public static List<SerialTable> filter(SQLiteDatabase db, fieldsEnum[] filter) {
        return filter(db, filter, false);
    }

    /**
     * For each handler returned by TableHandler.filter, which matches getFields(filter) against
     * all columns, builds a new record and copies that handler's fields into it.
     */
    public static List<SerialTable> filter(SQLiteDatabase db, fieldsEnum[] filter, boolean temp) {

        List<SerialTable> records = new ArrayList<SerialTable>();

        for (TableHandler handler : TableHandler.filter(db, temp ? TEMP_TABLE_NAME : TABLE_NAME, getFields(filter), getAllFields())) {

            SerialTable record = new SerialTable(db, temp);
            setValuesFromFields(handler.getFields(), record);

            records.add(record);
        }

        return records;
    }

    /**
     * Uses the fields map only for names and types; values are read live from the public fields.
     */
    public WritableMap toWritableMap () {

        return mapToWritableMap(this, fields);
    }

    /**
     * LONG values go in through putDouble, so longs beyond 2^53 lose precision; a field that
     * cannot be read is silently left out of the map.
     */
    private static WritableMap mapToWritableMap (Object instance, HashMap<Integer, Misc.TableField> fields) {

        WritableMap map = new WritableNativeMap();

        for (Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()) {

            Misc.TableField field = entry.getValue();

            try {
                switch (field.javaType) {
                    case DOUBLE:
                        map.putDouble(field.name, instance.getClass().getField(field.name).getDouble(instance));
                        break;
                    case LONG:
                        map.putDouble(field.name, instance.getClass().getField(field.name).getLong(instance));
                        break;
                    case INT:
                        map.putInt(field.name, instance.getClass().getField(field.name).getInt(instance));
                        break;
                    case STRING:
                        map.putString(field.name, instance.getClass().getField(field.name).get(instance).toString());
                        break;
                }

            }
            catch (NoSuchFieldException E) {} catch (IllegalAccessException e) {}
        }

        return map;
    }

    /**
     * Assumes the cursor sits on a row whose columns are in enum order, since each value is read
     * by fieldNo rather than by name; for example, itemNo comes from column 2.
     */
    public void parseFromCursor(Cursor data) {

        for (fieldsEnum field : fieldsEnum.values()) {

            try {

                switch (field.type) {

                    case DOUBLE:
                        this.getClass().getField(field.name()).setDouble(this, data.getDouble(field.fieldNo));
                        break;
                    case LONG:
                        this.getClass().getField(field.name()).setLong(this, data.getLong(field.fieldNo));
                        break;
                    case INT:
                        this.getClass().getField(field.name()).setInt(this, data.getInt(field.fieldNo));
                        break;
                    case STRING:
                        this.getClass().getField(field.name()).set(this, data.getString(field.fieldNo));
                        break;
                }

            }
            catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }
}
