/*
 * Maps a Worksheet row onto public fields through reflection driven by the fieldsEnum column list,
 * and stores it through TableHandler. Before each get, insert, modify or delete, putFields copies
 * the public fields into the fields map keyed by column number; setValuesFromFields copies map
 * values back. The temp flag switches every table operation to the WorksheetTEMP table, created
 * when a temp instance is built. The static filter methods take their criteria from values set on
 * the shared enum constants. Worksheets also count and list their CycleCountItem rows by
 * worksheetSeqNo.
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

public class WorksheetTable {
    public static final String TABLE_NAME = "Worksheet";
    /**
     * Appending TEMP to the base name gives the table used when temp is true.
     */
    public static final String TEMP_TABLE_NAME = WorksheetTable.TABLE_NAME + "TEMP";

    private SQLiteDatabase db = null;
    /**
     * Set only at construction; createHandler and filter read it to pick the table name.
     */
    private boolean temp = false;

    /**
     * Counts the CycleCountItem rows for this worksheetSeqNo straight from that table and returns
     * false only when the count is zero or less.
     */
    public boolean hasCycleCountItems() {
        boolean returnValue = true;

        String[] filters = new String[] { String.valueOf(this.worksheetSeqNo) };

        String sql = "SELECT COUNT(*) FROM CycleCountItem WHERE worksheetSeqNo = ?";

        Cursor data = this.db.rawQuery(sql, filters);

        // COUNT(*) yields exactly one row, so moving to the first row without checking the result
        // is enough.
        data.moveToFirst();

        if (data.getInt(0) <= 0) {
            returnValue = false;
        }

        data.close();

        return returnValue;
    }

    /**
     * Same count restricted to rows whose counted column equals 0; returns true when at least one
     * such row exists. Both values are bound as text.
     */
    public boolean hasUncountedCycleCountItems() {
        boolean returnValue = false;

        String[] filters = new String[] { String.valueOf(this.worksheetSeqNo), String.valueOf(0) };

        String sql = "SELECT COUNT(*) FROM CycleCountItem WHERE worksheetSeqNo = ? AND counted = ?";

        Cursor data = this.db.rawQuery(sql, filters);

        data.moveToFirst();

        if (data.getInt(0) > 0) {
            returnValue = true;
        }

        data.close();

        return returnValue;
    }

    /**
     * Returns the CycleCountItem rows for this worksheet whose counted value is 0.
     */
    public List<CycleCountItemTable> getCycleCountItems() {
        CycleCountItemTable.fieldsEnum fld1 = CycleCountItemTable.fieldsEnum.worksheetSeqNo;
        CycleCountItemTable.fieldsEnum fld2 = CycleCountItemTable.fieldsEnum.counted;

        // Enum constants are single shared instances, so these assignments remain on
        // CycleCountItemTable.fieldsEnum after the call, and any other code using those constants
        // sees them.
        fld1.intValue = this.worksheetSeqNo;
        fld2.intValue = 0;

        CycleCountItemTable.fieldsEnum[] flds = new CycleCountItemTable.fieldsEnum[] { fld1,fld2 };

        return CycleCountItemTable.filter(this.db, flds);
    }

    /**
     * The two create methods differ only in table name and the boolean passed to Misc.createTable;
     * both take the column list from the fields map filled by putFields.
     */
    public void createTemporaryTable() {
        Misc.createTable(db, TEMP_TABLE_NAME, this.fields, true);
    }

    public void createTable() {
        Misc.createTable(db, TABLE_NAME, this.fields, false);
    }

    /**
     * Writes each TableField value into the public field of the same name on instance by
     * reflection, choosing the setter from javaType. A name with no matching public field throws
     * IllegalArgumentException, which stops the loop after the earlier fields are already set.
     */
    public static void setValuesFromFields(HashMap<Integer, Misc.TableField> fields, Object instance) {
        for(Map.Entry<Integer, Misc.TableField> fieldEntry : fields.entrySet() ) {
            Misc.TableField field = fieldEntry.getValue();
            try {
                switch (field.javaType) {
                    case DOUBLE: {
                        instance.getClass().getField(field.name).setDouble(instance, field.doubleValue);
                        break;
                    }
                    case LONG: {
                        instance.getClass().getField(field.name).setLong(instance, field.longValue);
                        break;
                    }
                    case INT: {
                        instance.getClass().getField(field.name).setInt(instance, field.intValue);
                        break;
                    }
                    case STRING: {
                        instance.getClass().getField(field.name).set(instance, field.stringValue);
                        break;
                    }
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    /**
     * Returns a descriptor for every column, each carrying the value currently stored on its enum
     * constant.
     */
    public static HashMap<Integer, Misc.TableField> getAllFields() {
        return getFields(fieldsEnum.values());
    }

    /**
     * Builds descriptors keyed by fieldNo from the given constants, taking intValue, longValue,
     * doubleValue or stringValue according to the constant's type; a null array gives null.
     * Example: passing worksheetSeqNo after setting its intValue to 5 yields one entry at key 0
     * that carries 5. A constant listed twice leaves one entry, since its key repeats.
     */
    public static HashMap<Integer, Misc.TableField> getFields(fieldsEnum[] fieldsEnums) {
        if (fieldsEnums == null) {
            return null;
        }

        HashMap<Integer, Misc.TableField> fields = new HashMap<Integer, Misc.TableField>();
        for(fieldsEnum field : fieldsEnums) {
            switch (field.fieldType) {
                case DOUBLE: {
                    fields.put(
                        field.fieldNo,
                        TableHandler.createField(field.name(), field.doubleValue, field.primaryKey)
                    );
                    break;
                }
                case LONG: {
                    fields.put(
                        field.fieldNo,
                        TableHandler.createField(field.name(), field.longValue, field.primaryKey)
                    );
                    break;
                }
                case INT: {
                    fields.put(
                        field.fieldNo,
                        TableHandler.createField(field.name(), field.intValue, field.primaryKey)
                    );
                    break;
                }
                case STRING: {
                    fields.put(
                        field.fieldNo,
                        TableHandler.createField(field.name(), field.stringValue, field.primaryKey)
                    );
                    break;
                }
            }
        }

        return fields;
    }

    /**
     * Snapshots this instance's public field values into the fields map, one entry per enum
     * constant under its fieldNo, replacing earlier entries so the handler sees current values.
     * String fields must be non-null here, because toString is called on each value.
     */
    private void putFields() {
        for(fieldsEnum field : fieldsEnum.values()) {
            try {
                switch (field.fieldType) {
                    case DOUBLE: {
                        this.fields.put(
                            field.fieldNo,
                            TableHandler.createField(field.name(), this.getClass().getField(field.name()).getDouble(this), field.primaryKey)
                        );
                        break;
                    }
                    case LONG: {
                        this.fields.put(
                            field.fieldNo,
                            TableHandler.createField(field.name(), this.getClass().getField(field.name()).getLong(this), field.primaryKey)
                       );
                        break;
                    }
                    case INT: {
                        this.fields.put(
                            field.fieldNo,
                            TableHandler.createField(field.name(), this.getClass().getField(field.name()).getInt(this), field.primaryKey)
                        );
                        break;
                    }
                    case STRING: {
                        this.fields.put(
                            field.fieldNo,
                            TableHandler.createField(field.name(), this.getClass().getField(field.name()).get(this).toString(), field.primaryKey)
                        );
                        break;
                    }
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

    /**
     * Passes the database, the table picked by temp, and the fields map snapshot.
     */
    private TableHandler createHandler() {
        return new TableHandler(this.db, this.temp ? TEMP_TABLE_NAME : TABLE_NAME, this.fields);
    }

    /**
     * Filters the permanent table only.
     */
    public static List<WorksheetTable> filter(SQLiteDatabase db, fieldsEnum[] fields) {
        return filter(db, fields, false);
    }

    /**
     * Selects rows whose columns equal the values stored on the given constants and returns one
     * WorksheetTable per row. getAllFields supplies the full column list, and each handler's
     * fields are copied onto a new instance by reflection. With temp true, each new instance's
     * constructor runs createTemporaryTable again.
     */
    public static List<WorksheetTable> filter(SQLiteDatabase db, fieldsEnum[] fields, boolean temp) {
        List<TableHandler> handlers = TableHandler.filter(
            db,
            temp ? TEMP_TABLE_NAME : TABLE_NAME,
            getFields(fields),
            getAllFields()
        );

        List<WorksheetTable> tables = new ArrayList<WorksheetTable>();

        for(TableHandler handler : handlers) {
            // The new instance's fields map still holds the defaults snapshotted in its
            // constructor; only the public fields receive the row. That is enough for
            // toWritableMap, which reads values by reflection.
            WorksheetTable table = new WorksheetTable(db, temp);
            setValuesFromFields(handler.getFields(), table);
            tables.add(table);
        }

        return tables;
    }

    /**
     * Reads the current public field values by reflection, so changes made after the last
     * putFields still appear; the fields map only supplies names and types.
     */
    public WritableMap toWritableMap() {
        return mapToWritableMap(this, this.fields);
    }

    /**
     * Writes one entry per descriptor. A descriptor whose name has no accessible public field is
     * skipped without an error.
     */
    private static WritableMap mapToWritableMap(Object instance, HashMap<Integer, Misc.TableField> fields) {
        WritableMap map = new WritableNativeMap();

        for(Map.Entry<Integer, Misc.TableField> fieldEntry : fields.entrySet() ) {
            Misc.TableField field = fieldEntry.getValue();
            try {
                switch (field.javaType) {
                    case DOUBLE: {
                        map.putDouble(field.name, instance.getClass().getField(field.name).getDouble(instance));
                        break;
                    }
                    case LONG: {
                        // The bridge map has no long type, so longs go out as doubles, exact up to
                        // 2^53.
                        map.putDouble(field.name, instance.getClass().getField(field.name).getLong(instance));
                        break;
                    }
                    case INT: {
                        map.putInt(field.name, instance.getClass().getField(field.name).getInt(instance));
                        break;
                    }
                    case STRING: {
                        map.putString(field.name, instance.getClass().getField(field.name).get(instance).toString());
                        break;
                    }
                }
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }

        return map;
    }

    /**
     * Column list for the table. fieldNo is both the key in fields maps and the cursor index in
     * parseFromCursor, fieldType picks the getter and setter, and primaryKey marks worksheetSeqNo
     * as the only key column. Constant names must equal the public field names, since reflection
     * looks fields up by name().
     */
    public enum fieldsEnum {
        worksheetSeqNo(0, Misc.JavaFieldType.INT, true),
        description(1, Misc.JavaFieldType.STRING),
        storeNo(2, Misc.JavaFieldType.STRING),
        reasonCode(3, Misc.JavaFieldType.STRING),
        defaultUom(4, Misc.JavaFieldType.INT),
        locationCode(5, Misc.JavaFieldType.STRING),
        useArea(6, Misc.JavaFieldType.INT),
        typeOfEntering(7, Misc.JavaFieldType.STRING),
        countingPeriod(8, Misc.JavaFieldType.STRING),
        nextCount(9, Misc.JavaFieldType.LONG),
        type(10, Misc.JavaFieldType.INT),
        useBarcodeUomInMobile(11, Misc.JavaFieldType.INT),
        labelType(12, Misc.JavaFieldType.INT),
        labelFunctionCode(13, Misc.JavaFieldType.STRING),
        ;

        /**
         * Each constructor sets every value slot; any slot not passed starts at 0 or an empty
         * string.
         */
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, int intValue) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = false;
            this.intValue = intValue;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, int intValue) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = primaryKey;
            this.intValue = intValue;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, long longValue) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = longValue;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, long longValue) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = longValue;
            this.doubleValue = 0;
            this.stringValue = "";
        }

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, double doubleValue) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = doubleValue;
            this.stringValue = "";
        }

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, double doubleValue) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = doubleValue;
            this.stringValue = "";
        }

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, String stringValue) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = stringValue;
        }

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, String stringValue) {
            this.fieldNo = fieldNo;
            this.fieldType = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = stringValue;
        }

        public final int fieldNo;
        public final Misc.JavaFieldType fieldType;
        public final boolean primaryKey;
        /**
         * Mutable filter values read by getFields. They live on the shared constants, so a value
         * set for one filter stays for later calls until reassigned.
         */
        public int intValue;
        public long longValue;
        public double doubleValue;
        public String stringValue;
    }

    public int worksheetSeqNo = 0;
    public String description = "";
    public String storeNo = "";
    public String reasonCode = "";
    public int defaultUom = 0;
    public String locationCode = "";
    public int useArea = 0;
    public String typeOfEntering = "";
    public String countingPeriod = "";
    public long nextCount = 0;
    public int type = 0;
    public int useBarcodeUomInMobile = 0;
    public int labelType = 0;
    public String labelFunctionCode = "";

    /**
     * Descriptor snapshot keyed by fieldNo; putFields rewrites it, and createTable and
     * TableHandler take their columns from it.
     */
    HashMap<Integer, Misc.TableField> fields = new HashMap<Integer, Misc.TableField>();

    /**
     * Fills the fields map at once, so createTable and toWritableMap have the column list before
     * any database call.
     */
    public WorksheetTable(SQLiteDatabase db) {
        this.db = db;
        this.putFields();
    }

    /**
     * putFields must run before createTemporaryTable, because Misc.createTable takes the column
     * list from fields; with temp true the table is created on every construction.
     */
    public WorksheetTable(SQLiteDatabase db, boolean temp) {
        this.db = db;
        this.temp = temp;
        this.putFields();

        if (temp) {
            createTemporaryTable();
        }
    }

    /**
     * Snapshots the current fields, including the worksheetSeqNo key, and asks the handler to get
     * the row. It then copies whatever the fields map holds back onto the public fields, whether
     * or not the handler succeeded, and returns the handler's result.
     */
    public boolean get() {
        this.putFields();

        TableHandler handler = this.createHandler();

        boolean success = handler.get();

        setValuesFromFields(this.fields, this);

        return success;
    }

    /**
     * Snapshot first so the handler inserts the current values into the table picked by temp.
     */
    public boolean insert() {
        this.putFields();

        TableHandler handler = this.createHandler();

        return handler.insert();
    }

    /**
     * Same snapshot-then-handler order as insert; worksheetSeqNo in the snapshot names the row.
     */
    public boolean modify() {
        this.putFields();

        TableHandler handler = this.createHandler();

        return handler.modify();
    }

    /**
     * Same snapshot-then-handler order; the result is the handler's.
     */
    public boolean delete() {
        boolean success = false;

        this.putFields();

        TableHandler handler = this.createHandler();

        success = handler.delete();

        return success;
    }

    /**
     * Reads the cursor's current row using fieldNo as the column index, so the cursor must list
     * columns in fieldNo order, worksheetSeqNo at 0 through labelFunctionCode at 13. A NULL text
     * column sets its field to null. The fields map is not refreshed here.
     */
    public void parseFromCursor(Cursor data) {
        for(fieldsEnum field : fieldsEnum.values()) {
            try {
                switch (field.fieldType) {
                    case DOUBLE: {
                        this.getClass().getField(field.name()).setDouble(this, data.getDouble(field.fieldNo));
                        break;
                    }
                    case LONG: {
                        this.getClass().getField(field.name()).setLong(this, data.getLong(field.fieldNo));
                        break;
                    }
                    case INT: {
                        this.getClass().getField(field.name()).setInt(this, data.getInt(field.fieldNo));
                        break;
                    }
                    case STRING: {
                        this.getClass().getField(field.name()).set(this, data.getString(field.fieldNo));
                        break;
                    }
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

}
