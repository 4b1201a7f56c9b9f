/*
 * Maps one row of the POSTransInventoryLine table, or of its temporary copy, onto the public
 * fields of this class through reflection. The enum gives each column's position, Java type and
 * primary-key flag, and each constant's name must match a public field. Every CRUD method first
 * calls putFields to copy the public field values into the shared fields map, then hands that map
 * to a fresh TableHandler. get copies the map back onto the fields afterwards. filter builds new
 * instances from TableHandler results, and toWritableMap exports the current values to a React
 * Native map.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetec.Misc.JavaFieldType;
import com.talnetec.Misc.TableField;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class POSTransInventoryLineTable {
    // Temp table
    public static final String TEMP_TABLE_NAME = "POSTransInventoryLineTEMP";
    public static final String TABLE_NAME = "POSTransInventoryLine";

    /**
     * Database used both by the create methods and by every TableHandler this instance builds.
     */
    private SQLiteDatabase db=null;
    /**
     * Set only by the two-argument constructor; createHandler reads it to choose between the
     * temporary table name and the main table name.
     */
    private boolean temp = false;

    /**
     * Reflection looks up each column as a field named exactly like its constant, so renaming one
     * side without the other throws IllegalArgumentException at runtime. fieldNo serves both as
     * the key in the fields map and as the cursor column index in parseFromCursor. Only
     * transactionNo and lineNo are flagged as primary key.
     */
    public enum fieldsEnum {
        transactionNo(0, Misc.JavaFieldType.STRING, true),
        lineNo(1, Misc.JavaFieldType.INT, true),
        storeNo(2, Misc.JavaFieldType.STRING),
        itemNo(3, Misc.JavaFieldType.STRING),
        variantCode(4, Misc.JavaFieldType.STRING),
        itemDescription(5, Misc.JavaFieldType.STRING),
        itemDescription2(6, Misc.JavaFieldType.STRING),
        quantity(7, Misc.JavaFieldType.DOUBLE),
        outstandingQty(8, Misc.JavaFieldType.DOUBLE),
        unitOfMeasure(9, Misc.JavaFieldType.STRING),
        uomQty(10, Misc.JavaFieldType.DOUBLE),
        quantityBase(11, Misc.JavaFieldType.DOUBLE),
        outstandingQtyBase(12, Misc.JavaFieldType.DOUBLE),
        vendorNo(13, Misc.JavaFieldType.STRING),
        vendorItemNo(14, Misc.JavaFieldType.STRING),
        receiveConfirmScan(15, Misc.JavaFieldType.INT),
        serialNo(16, Misc.JavaFieldType.STRING);

        /**
         * These mutable values act as filter criteria when constants are passed to getFields. Enum
         * constants are shared singletons, so a value set for one filter stays on the constant for
         * every later caller until it is overwritten.
         */
        public int intValue;
        public long longValue;
        public double doubleValue;
        public String stringValue;
        public final JavaFieldType type;
        public final int fieldNo;
        public final boolean primaryKey;

        /**
         * The value-seeding overloads each preset one of the four value slots. Every constant
         * below uses only the two- or three-argument form, so all of them start at 0, 0.0 or "".
         */
        fieldsEnum(int fieldNo, JavaFieldType type, int intValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = intValue;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, JavaFieldType type, boolean primaryKey, int intValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = intValue;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, JavaFieldType type, long longValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = longValue;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, JavaFieldType type, boolean primaryKey, long longValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = longValue;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, JavaFieldType type, double doubleValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = doubleValue;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, JavaFieldType type, boolean primaryKey, double doubleValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = doubleValue;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, JavaFieldType type, String stringValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = stringValue;
        }

        fieldsEnum(int fieldNo, JavaFieldType type, boolean primaryKey, String stringValue) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = stringValue;
        }

        /**
         * Used by every non-key constant.
         */
        fieldsEnum(int fieldNo, JavaFieldType type) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }

        /**
         * Used by transactionNo and lineNo with primaryKey true.
         */
        fieldsEnum(int fieldNo, JavaFieldType type, boolean primaryKey) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }
    }

    /**
     * Builds the fields map from the field defaults. It does not create any table, so createTable
     * must have run for the main table before any CRUD call.
     */
    public POSTransInventoryLineTable(SQLiteDatabase db) {
        this.db = db;
        putFields();
    }

    /**
     * With temp true, this creates the temporary table on every construction. filter(db, fields,
     * true) constructs one such object per returned row, so it runs once per row.
     */
    public POSTransInventoryLineTable(SQLiteDatabase db, boolean temp) {
        this.db = db;
        this.temp = temp;
        putFields();

        if (temp) {
            createTemporaryTable();
        }
    }

    /**
     * The literal equals TEMP_TABLE_NAME.
     */
    public void createTemporaryTable() {
        Misc.createTable(db, "POSTransInventoryLineTEMP", fields, true);
    }

    public void createTable() {
        Misc.createTable(db, "POSTransInventoryLine", fields, false);
    }

    /**
     * For each map entry, this writes the stored value into the same-named public field of object,
     * picking the setter by javaType. A name with no matching public field surfaces as
     * IllegalArgumentException. Each entry targets a different field, so the HashMap's iteration
     * order does not affect the result.
     */
    public static void setValuesFromFields(HashMap<Integer, TableField> fields, Object object) {
        for (HashMap.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField tblField = entry.getValue();
            try {
                switch (tblField.javaType) {
                    case DOUBLE:
                        object.getClass().getField(tblField.name).setDouble(object, tblField.doubleValue);
                        break;
                    case LONG:
                        object.getClass().getField(tblField.name).setLong(object, tblField.longValue);
                        break;
                    case INT:
                        object.getClass().getField(tblField.name).setInt(object, tblField.intValue);
                        break;
                    case STRING:
                        object.getClass().getField(tblField.name).set(object, tblField.stringValue);
                        break;
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    /**
     * Snapshot of every column together with the enum constants' current values; filter uses it as
     * the column set to read.
     */
    public static HashMap<Integer, TableField> getAllFields() {
        return getFields(fieldsEnum.values());
    }

    /**
     * Returns null for a null array. Keys are fieldNo, so listing the same constant twice yields
     * one entry. Example: {storeNo} with stringValue "S1" gives the map {2 → storeNo field holding
     * "S1"}.
     */
    public static HashMap<Integer, TableField> getFields(POSTransInventoryLineTable.fieldsEnum[] flds) {
        HashMap<Integer, Misc.TableField> hashMapFlds;

        if (flds == null) return null;

        hashMapFlds = new HashMap<Integer, Misc.TableField>();
        for (POSTransInventoryLineTable.fieldsEnum fld : flds) {
            switch (fld.type) {
                case DOUBLE:
                    hashMapFlds.put(fld.fieldNo, TableHandler.createField(fld.name(), fld.doubleValue, fld.primaryKey));
                    break;
                case LONG:
                    hashMapFlds.put(fld.fieldNo, TableHandler.createField(fld.name(), fld.longValue, fld.primaryKey));
                    break;
                case INT:
                    hashMapFlds.put(fld.fieldNo, TableHandler.createField(fld.name(), fld.intValue, fld.primaryKey));
                    break;
                case STRING:
                    hashMapFlds.put(fld.fieldNo, TableHandler.createField(fld.name(), fld.stringValue, fld.primaryKey));
                    break;
            }
        }
        return hashMapFlds;
    }

    /**
     * Reads each public field by reflection and stores it at its fieldNo key. The keys are fixed,
     * so repeated calls overwrite entries rather than add new ones. The STRING branch calls
     * toString on the field value, so every string field must be non-null at this point.
     */
    private void putFields() {
        for (POSTransInventoryLineTable.fieldsEnum fld : POSTransInventoryLineTable.fieldsEnum.values()) {
            try {
                switch (fld.type) {
                    case DOUBLE:
                        fields.put(fld.fieldNo, TableHandler.createField(fld.name(), getClass().getField(fld.name()).getDouble(this), fld.primaryKey));
                        break;
                    case LONG:
                        fields.put(fld.fieldNo, TableHandler.createField(fld.name(), getClass().getField(fld.name()).getLong(this), fld.primaryKey));
                        break;
                    case INT:
                        fields.put(fld.fieldNo, TableHandler.createField(fld.name(), getClass().getField(fld.name()).getInt(this), fld.primaryKey));
                        break;
                    case STRING:
                        fields.put(fld.fieldNo, TableHandler.createField(fld.name(), getClass().getField(fld.name()).get(this).toString(), fld.primaryKey));
                        break;
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    /**
     * A new handler is built per call but shares this instance's fields map, so values the handler
     * reads come from the last putFields.
     */
    private TableHandler createHandler() {
        return new TableHandler(db, (temp) ? POSTransInventoryLineTable.TEMP_TABLE_NAME : POSTransInventoryLineTable.TABLE_NAME, fields);
    }

    /**
     * putFields runs first so the current key values (transactionNo, lineNo) reach the handler.
     * Afterwards, the map is copied back onto the public fields, so whatever the handler left in
     * the shared map becomes this object's state.
     */
    public boolean get() {
        boolean result;

        putFields();
        TableHandler handler = createHandler();
        result = handler.get();
        setValuesFromFields(fields, this);
        return result;
    }

    public boolean insert() {
        putFields();
        TableHandler handler = createHandler();
        return handler.insert();
    }

    /**
     * Goes through handler.insert(), the same call insert() makes.
     */
    public boolean modify() {
        putFields();
        TableHandler handler = createHandler();
        return handler.insert();
    }

    public boolean delete() {
        putFields();
        TableHandler handler = createHandler();
        return handler.delete();
    }

    /**
     * Queries the main table, never the temporary one.
     */
    public static List<POSTransInventoryLineTable> filter(SQLiteDatabase db, POSTransInventoryLineTable.fieldsEnum[] filterFields) {
        return filter(db, filterFields, false);
    }

    /**
     * The filter constants' values become the criteria, and getAllFields supplies the columns to
     * read. Each handler returned yields a fresh instance whose public fields are set from that
     * handler's map.
     */
    public static List<POSTransInventoryLineTable> filter(SQLiteDatabase db, POSTransInventoryLineTable.fieldsEnum[] filterFields, boolean temp) {
        List<POSTransInventoryLineTable> tblList = new ArrayList();
        for (TableHandler handler : TableHandler.filter(db, (temp) ? POSTransInventoryLineTable.TEMP_TABLE_NAME : POSTransInventoryLineTable.TABLE_NAME, getFields(filterFields), getAllFields())) {
            POSTransInventoryLineTable object = new POSTransInventoryLineTable(db, temp);
            setValuesFromFields(handler.getFields(), object);
            tblList.add(object);
        }
        return tblList;
    }

    /**
     * The map supplies only names and types; values are read live from the public fields, so no
     * putFields call is needed first.
     */
    public WritableMap toWritableMap() {
        return mapToWritableMap(this, fields);
    }

    /**
     * LONG values go out through putDouble, as WritableMap has no long setter. Only reflection
     * lookup and access failures are caught; they skip that key silently. A null string field
     * still throws from toString.
     */
    private static WritableMap mapToWritableMap(Object object, HashMap<Integer, TableField> fields) {
        WritableMap map = new WritableNativeMap();
        for (HashMap.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField tblField = entry.getValue();
            try {
                switch (tblField.javaType) {
                    case DOUBLE:
                        map.putDouble(tblField.name, object.getClass().getField(tblField.name).getDouble(object));
                        break;
                    case LONG:
                        map.putDouble(tblField.name, object.getClass().getField(tblField.name).getLong(object));
                        break;
                    case INT:
                        map.putInt(tblField.name, object.getClass().getField(tblField.name).getInt(object));
                        break;
                    case STRING:
                        map.putString(tblField.name, object.getClass().getField(tblField.name).get(object).toString());
                        break;
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
            }
        }
        return map;
    }

    /**
     * Reads the column at index fieldNo, so the cursor's column order must match the enum's
     * numbering from 0. A NULL text column comes back from getString as null, which leaves that
     * string field null, and that breaks a later putFields or toWritableMap.
     */
    public void parseFromCursor(Cursor cursor) {
        for (POSTransInventoryLineTable.fieldsEnum fld : POSTransInventoryLineTable.fieldsEnum.values()) {
            try {
                switch (fld.type) {
                    case DOUBLE:
                        getClass().getField(fld.name()).setDouble(this, cursor.getDouble(fld.fieldNo));
                        break;
                    case LONG:
                        getClass().getField(fld.name()).setLong(this, cursor.getLong(fld.fieldNo));
                        break;
                    case INT:
                        getClass().getField(fld.name()).setInt(this, cursor.getInt(fld.fieldNo));
                        break;
                    case STRING:
                        getClass().getField(fld.name()).set(this, cursor.getString(fld.fieldNo));
                        break;
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    // Fields
    public String transactionNo = "";
    /**
     * Together with transactionNo, this is one of the two primary-key columns. The initial values
     * here are what the constructor copies into fields.
     */
    public int lineNo = 0;
    public String storeNo = "";
    public String itemNo = "";
    public String variantCode = "";
    public String itemDescription = "";
    public String itemDescription2 = "";
    public double quantity = 0;
    public double outstandingQty = 0;
    public String unitOfMeasure = "";
    public double uomQty = 0;
    public double quantityBase = 0;
    public double outstandingQtyBase = 0;
    public String vendorNo = "";
    public String vendorItemNo = "";
    public int receiveConfirmScan = 0;
    public String serialNo = "";

    /**
     * Package-private map keyed by fieldNo. It is filled by putFields and passed by reference to
     * each TableHandler, so handler writes land here.
     */
    HashMap<Integer, TableField> fields = new HashMap<Integer, TableField>();
}
