/*
 * Maps rows of the Item table, or of its temporary copy ItemTemp, onto public fields, and moves
 * their values in and out through reflection. fieldsEnum lists each column with its index, Java
 * type, primary-key flag and a default value. Each enum constant name must match a public field
 * name exactly, because lookups go through getField(name()). Before every database call, putFields
 * copies the current field values into a map keyed by fieldNo. A TableHandler then runs get,
 * insert, modify or delete with that map against ItemTemp or Item, depending on the temp flag.
 * setValuesFromFields copies map values back onto an object, and filter builds result objects the
 * same way.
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

public class ItemTable {
    public static final String TABLE_NAME = "Item";
    public static final String TEMP_TABLE_NAME = "ItemTemp";

    /**
     * fieldNo is both the key in the fields map and the column index parseFromCursor reads, so the
     * numbers must run 0 to 9 in the order the table's columns are selected. Only itemNo is marked
     * as primary key.
     */
    public enum fieldsEnum {
        itemNo(0, Misc.JavaFieldType.STRING, true), description(1, Misc.JavaFieldType.STRING),
        description2(2, Misc.JavaFieldType.STRING), vendorItemNo(3, Misc.JavaFieldType.STRING),
        baseUnitOfMeasure(4, Misc.JavaFieldType.STRING),
        requiresSerialInAdjustment(5, Misc.JavaFieldType.INT),
        requiresSerialInSales(6, Misc.JavaFieldType.INT),
        requiresSerialInPurchase(7, Misc.JavaFieldType.INT),
        requiresSerialInTransfer(8, Misc.JavaFieldType.INT),
        shelfNo(9, Misc.JavaFieldType.STRING);

        public final int fieldNo;
        public final Misc.JavaFieldType type;
        public final boolean primaryKey;

        /**
         * getFields reads these values to build filter fields, so whatever they hold when filter
         * is called is what goes into its criteria. Every constant here is built with the defaults
         * 0 and "".
         */
        public int intValue; //Dummy value
        public long longValue; //Dummy value
        public double doubleValue; //Dummy value
        public String stringValue; //Dummy value

        /**
         * The overloads pair a default of one Java type with an optional primaryKey flag. The slot
         * matching that type gets the value and the others get 0 or "".
         */
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, int dummyValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = dummyValue;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, int dummyValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = dummyValue;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, long dummyValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = dummyValue;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, long dummyValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = dummyValue;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, double dummyValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = dummyValue;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, double dummyValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = dummyValue;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, String dummyValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = dummyValue;
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, String dummyValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = dummyValue;
        }

        /**
         * Used by every constant except itemNo, giving a non-key column with zero and empty-string
         * defaults.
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
         * Used by itemNo with primaryKey true.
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

    //Database Fields
    public String itemNo = "";
    public String description = "";
    public String description2 = "";
    public String vendorItemNo = "";
    public String baseUnitOfMeasure = "";
    public int requiresSerialInAdjustment = 0;
    public int requiresSerialInSales = 0;
    public int requiresSerialInPurchase = 0;
    public int requiresSerialInTransfer = 0;
    public String shelfNo = "";

    private SQLiteDatabase db = null;
    private boolean temp = false;
    /**
     * Rebuilt by putFields before each handler call. Because keys are fieldNo, repeated calls
     * replace entries rather than adding new ones.
     */
    HashMap<Integer, Misc.TableField> fields = new HashMap<Integer, Misc.TableField>();

    public ItemTable(SQLiteDatabase db) {
        this.db = db;

        putFields();
    }

    /**
     * With temp true, the ItemTemp table is created on construction. That includes each record
     * that filter builds when called with temp true.
     */
    public ItemTable(SQLiteDatabase db, boolean temp) {
        this.db = db;
        this.temp = temp;

        putFields();

        if (temp)
            createTemporaryTable();
    }

    //Create methods
    public void createTemporaryTable()
    {
        Misc.createTable(this.db, TEMP_TABLE_NAME, this.fields, true);
    }

    public void createTable()
    {
        Misc.createTable(this.db, TABLE_NAME, this.fields, false);
    }

    /**
     * Copies each map entry onto the public field of the same name on any object. The switch on
     * javaType picks the typed setter. An unknown or inaccessible field name is turned into an
     * IllegalArgumentException.
     */
    public static void setValuesFromFields(HashMap<Integer, Misc.TableField> fields, Object table)
    {
        for (Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()) {
            Misc.TableField field = entry.getValue();
            try {
                switch (field.javaType) {
                case INT:
                    table.getClass().getField(field.name).setInt(table, field.intValue);
                    break;
                case LONG:
                    table.getClass().getField(field.name).setLong(table, field.longValue);
                    break;
                case DOUBLE:
                    table.getClass().getField(field.name).setDouble(table, field.doubleValue);
                    break;
                case STRING:
                    table.getClass().getField(field.name).set(table, field.stringValue);
                    break;
                }
            } catch (NoSuchFieldException nse) {
                throw new IllegalArgumentException(nse.toString());
            } catch (IllegalAccessException iae) {
                throw new IllegalArgumentException(iae.toString());
            }
        }
    }

    public static HashMap<Integer, Misc.TableField> getAllFields() { return getFields(fieldsEnum.values()); }

    public static HashMap<Integer, Misc.TableField> getFields(fieldsEnum[] fieldNos) {
        // A null array gives a null map rather than an empty one, and filter passes it on
        // unchanged to TableHandler.filter.
        if (fieldNos == null) { return null; }

        HashMap<Integer, Misc.TableField> fields = new HashMap<Integer, Misc.TableField>();

        for (ItemTable.fieldsEnum field : fieldNos) {
            switch (field.type) {
            case INT:
                // Builds a field from the enum's name, default value and key flag, not from any
                // instance's current values.
                fields.put(field.fieldNo, TableHandler.createField(field.name(), field.intValue, field.primaryKey));
                break;
            case LONG:
                fields.put(field.fieldNo, TableHandler.createField(field.name(), field.longValue, field.primaryKey));
                break;
            case DOUBLE:
                fields.put(field.fieldNo, TableHandler.createField(field.name(), field.doubleValue, field.primaryKey));
                break;
            case STRING:
                fields.put(field.fieldNo, TableHandler.createField(field.name(), field.stringValue, field.primaryKey));
                break;
            }
        }

        return fields;
    }

    /**
     * Reads each public field's current value through reflection so that the handler sees whatever
     * the caller has set. For example, after setting itemNo, the map entry with key 0 holds that
     * number.
     */
    private void putFields() {
        //Iterate through all fields and add field to fields hashmap
        for (ItemTable.fieldsEnum field : ItemTable.fieldsEnum.values()) {
            try {
                switch (field.type) {
                case INT:
                    this.fields.put(field.fieldNo, TableHandler.createField(field.name(), getClass().getField(field.name()).getInt(this), field.primaryKey));
                    break;
                case LONG:
                    this.fields.put(field.fieldNo, TableHandler.createField(field.name(), getClass().getField(field.name()).getLong(this), field.primaryKey));
                    break;
                case DOUBLE:
                    this.fields.put(field.fieldNo, TableHandler.createField(field.name(), getClass().getField(field.name()).getDouble(this), field.primaryKey));
                    break;
                case STRING:
                    // String values are read with get(this).toString(), unlike the typed getters
                    // used for numeric fields.
                    this.fields.put(field.fieldNo, TableHandler.createField(field.name(), getClass().getField(field.name()).get(this).toString(), field.primaryKey));
                    break;
                }
            } catch(NoSuchFieldException nse) {
                throw new IllegalArgumentException(nse.toString());
            } catch(IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    private TableHandler createHandler() {
        // The temp flag chosen at construction decides which table every handler call uses.
        return new TableHandler(this.db, (this.temp ? TEMP_TABLE_NAME : TABLE_NAME), this.fields);
    }

    //getter
    public boolean get()
    {
        boolean returnValue;
        // Refreshes the map first so the key values the caller set reach the handler. Afterwards,
        // whatever the map holds once handler.get() returns is copied back onto the fields.
        putFields();

        //instantiate handler object, taking the parameters necessary
        TableHandler handler = this.createHandler();

        //get record
        returnValue = handler.get();

        //Set values of all keys this object
        setValuesFromFields(this.fields, this);

        return returnValue;
    }

    //Insert
    public boolean insert() {
        putFields();

        //instantiate handler object, taking the parameters necessary
        TableHandler handler = this.createHandler();

        return handler.insert();
    }


    //Modify
    public boolean modify() {
        putFields();

        //instantiate handler object, taking the parameters necessary
        TableHandler handler = this.createHandler();

        return handler.modify();
    }

    //Delete
    public boolean delete() {
        putFields();

        //instantiate handler object, taking the parameters necessary
        TableHandler handler = this.createHandler();

        return handler.delete();
    }

    //filterer
    public static List<ItemTable> filter(SQLiteDatabase db,
                                                  fieldsEnum[] filterFields) {
        return filter(db, filterFields, false);
    }

    public static List<ItemTable> filter(SQLiteDatabase db,
                                                  fieldsEnum[] filterFields, boolean temp) {
        List<ItemTable> recordTables = new ArrayList<ItemTable>();

        // Filter criteria come from the enum defaults of filterFields, and every column is
        // requested. Each resulting handler's fields are copied into a new ItemTable.
        for (TableHandler table : TableHandler.filter(db, (temp ? TEMP_TABLE_NAME : TABLE_NAME),
                getFields(filterFields), getAllFields())
        ) {
            ItemTable recordTable = new ItemTable(db, temp);

            //Set values of all keys this object
            ItemTable.setValuesFromFields(table.getFields(), recordTable);

            recordTables.add(recordTable);
        }

        return  recordTables;
    }

    public WritableMap toWritableMap() {
        // Exports the map entries as they stood at the last putFields call, but the values come
        // from the current public fields.
        return mapToWritableMap(this, this.fields);
    }

    private static WritableMap mapToWritableMap(Object table, HashMap<Integer, Misc.TableField> fields)
    {
        WritableMap map = new WritableNativeMap();

        for (Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()) {
            Misc.TableField field = entry.getValue();
            try {
                switch (field.javaType) {
                case INT:
                    map.putInt(field.name, table.getClass().getField(field.name).getInt(table));
                    break;
                case LONG:
                    // WritableMap has no long setter, so LONG fields are put as doubles.
                    map.putDouble(field.name, table.getClass().getField(field.name).getLong(table));
                    break;
                case DOUBLE:
                    map.putDouble(field.name, table.getClass().getField(field.name).getDouble(table));
                    break;
                case STRING:
                    map.putString(field.name, table.getClass().getField(field.name).get(table).toString());
                    break;
                }
            } catch (NoSuchFieldException | IllegalAccessException e) { }
        }

        return map;
    }

    /**
     * Reads each column by position fieldNo, so the cursor's columns must be in enum order. For
     * example, column 4 fills baseUnitOfMeasure and column 9 fills shelfNo.
     */
    public void parseFromCursor(Cursor c) {
        //Iterate through all fields and set field from cursor
        for (ItemTable.fieldsEnum field : ItemTable.fieldsEnum.values()) {
            try {
                switch (field.type) {
                case INT:
                    getClass().getField(field.name()).setInt(this, c.getInt(field.fieldNo));
                    break;
                case LONG:
                    getClass().getField(field.name()).setLong(this, c.getLong(field.fieldNo));
                    break;
                case DOUBLE:
                    getClass().getField(field.name()).setDouble(this, c.getDouble(field.fieldNo));
                    break;
                case STRING:
                    // Cursor.getString can return null for an SQL NULL, and that null is stored as
                    // is.
                    getClass().getField(field.name()).set(this, c.getString(field.fieldNo));
                    break;
                }
            } catch (NoSuchFieldException nse) {
                throw new IllegalArgumentException(nse.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }
}
