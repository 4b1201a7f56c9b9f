/*
 * Maps one inventory transaction header row onto public Java members and moves it between those
 * members, a SQLite table or its temporary twin, and a React Native map. fieldsEnum lists each
 * column with its position, type and primary-key flag, and reflection pairs each constant with the
 * public member of the same name. Before each get, insert, modify or delete, putFields copies the
 * members into the shared fields map, and a TableHandler is built over that map. get then copies
 * the map back into the members. The static filter turns enum constants, whose mutable value slots
 * hold the filter values, into matching instances.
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

public class POSTransInventoryHeaderTable {

    /**
     * Each constant's name must equal a public member's name, because every reflective lookup here
     * uses name(). fieldNo is both the key in the field maps and the column index that
     * parseFromCursor reads. The value slots are mutable and shared by every user of the enum, so
     * a value set for a filter stays on the constant afterwards.
     */
    public enum fieldsEnum
    {
        /**
         * Only transactionNo sets primaryKey to true, so it is the single key column in every
         * field map built here.
         */
        transactionNo (0, Misc.JavaFieldType.STRING, true, ""),
        transactionType (1, Misc.JavaFieldType.INT, 0),
        documentMember (2, Misc.JavaFieldType.STRING, ""),
        documentMemberName (3, Misc.JavaFieldType.STRING, ""),
        documentType (4, Misc.JavaFieldType.INT, 0),
        documentNo (5, Misc.JavaFieldType.STRING, ""),
        prCountingHeader (6, Misc.JavaFieldType.STRING, ""),
        expectedDate (7, Misc.JavaFieldType.LONG, 0L),
        /**
         * The 0L literal selects the long constructor, so intValue stays 0 while type is INT;
         * getFields reads intValue for INT fields.
         */
        noOfItems (8,  Misc.JavaFieldType.INT, 0L),
        totalQty (9, Misc.JavaFieldType.DOUBLE, 0.0),
        qtyLeft (10,  Misc.JavaFieldType.DOUBLE, 0.0);

        public final int fieldNo;
        public final Misc.JavaFieldType type;
        public final boolean primaryKey;

        /**
         * getFields reads only the slot that matches type; the other slots stay at zero or empty.
         */
        public int intValue;
        public long longValue;
        public double doubleValue;
        public String stringValue;

        /**
         * The constructors differ only in which value slot receives the given default and whether
         * primaryKey is set. Every other slot is zeroed, and stringValue starts empty rather than
         * null.
         */
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, int value)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = value;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, int value)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = value;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, long value)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = value;
            this.doubleValue = 0;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey,long value)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = value;
            this.doubleValue = 0;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, double value)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = value;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, double value)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = value;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, String value)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = value;
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, String value)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = value;
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0;
            this.stringValue = "";
        }

    }

    /**
     * createHandler and filter use TABLE_NAME when temp is false and TEMP_TABLE_NAME when it is
     * true.
     */
    public static final String TABLE_NAME = "POSTransInventoryHeader";
    public static final String TEMP_TABLE_NAME = "POSTransInventoryHeaderTEMP";
    /**
     * These members hold the row's live values. Their names must match the fieldsEnum constants,
     * since putFields finds them by name; renaming one side alone makes it throw
     * IllegalArgumentException.
     */
    public String transactionNo = "";
    public int transactionType = 0;
    public String documentMember = "";
    public String documentMemberName = "";
    public int documentType = 0;
    public String documentNo = "";
    public String prCountingHeader = "";
    public long expectedDate = 0;
    public int noOfItems = 0;
    public double totalQty = 0;
    public double qtyLeft = 0;
    private SQLiteDatabase db=null;
    private boolean temp = false;
    /**
     * A snapshot of the members keyed by fieldNo. putFields rebuilds it before each database call,
     * and the TableHandler from createHandler works on this same map object.
     */
    HashMap<Integer, Misc.TableField> fields = new HashMap<Integer, Misc.TableField>();

    /**
     * Calling putFields here fills the map with the default member values, so createTable and
     * toWritableMap have the column names from the start.
     */
    public POSTransInventoryHeaderTable(SQLiteDatabase db)
    {
        this.db = db;
        this.putFields();
    }

    /**
     * With temp set to true, createTemporaryTable runs on every construction, including each row
     * object that filter builds for the temporary table.
     */
    public POSTransInventoryHeaderTable(SQLiteDatabase db, boolean temp)
    {
        this.db = db;
        this.temp = temp;
        this.putFields();
        if (temp)
        {
            this.createTemporaryTable();
        }
    }

    public void createTemporaryTable()
    {
        // The trailing true, against false in createTable, is the only difference between the two
        // calls to Misc.createTable.
        Misc.createTable(db, TEMP_TABLE_NAME, fields, true);
    }

    public void createTable()
    {
        Misc.createTable(db, TABLE_NAME, fields, false);
    }

    /**
     * Works on any object: it picks the typed reflective setter from javaType and writes into the
     * public member named by the field. A name with no public member, or a member of another type,
     * ends in IllegalArgumentException.
     */
    public static void setValuesFromFields(HashMap<Integer, Misc.TableField> fields, Object me)
    {
            for (Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()) {
                Misc.TableField field = entry.getValue();
                try {
                    switch (field.javaType) {
                        case INT:
                            me.getClass().getField(field.name).setInt(me, field.intValue);
                            break;
                        case LONG:
                            me.getClass().getField(field.name).setLong(me, field.longValue);
                            break;
                        case DOUBLE:
                            me.getClass().getField(field.name).setDouble(me, field.doubleValue);
                            break;
                        case STRING:
                            me.getClass().getField(field.name).set(me, field.stringValue);
                            break;
                    }
                } catch (NoSuchFieldException ex) {
                    throw new IllegalArgumentException(ex.toString());
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex.toString());
                }
            }
    }

    /**
     * Each field is built from its constant's current value slot, so a value left on a constant by
     * an earlier filter call shows up here too.
     */
    public static HashMap<Integer, Misc.TableField> getAllFields()
    {
        return getFields(fieldsEnum.values());
    }

    /**
     * A null array returns null rather than an empty map. Callers set the matching value slot
     * before passing a constant, for example transactionNo.stringValue = "T1". A constant listed
     * twice is stored once, because both entries share the same fieldNo key.
     */
    public static HashMap<Integer, Misc.TableField> getFields(fieldsEnum [] values)
    {
        if (values == null)
        {
            return null;
        }

        HashMap<Integer, Misc.TableField> fields = new HashMap<Integer, Misc.TableField>();
        {
            for (fieldsEnum field : values)
            {
                switch (field.type)
                {
                    case INT:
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
        }
        return fields;
    }

    // Copies the current values of the public members into the field map.
    private void putFields()
    {
        {
            // Every member is reread on each call, so edits made since the last call reach the
            // map. A null String member fails at toString with a NullPointerException, which is
            // not caught here.
            for (fieldsEnum field : fieldsEnum.values()) {
                try
                {
                    switch (field.type)
                    {
                        case INT:
                            fields.put(field.fieldNo, TableHandler.createField(field.name(), this.getClass().getField(field.name()).getInt(this), field.primaryKey));
                            break;
                        case LONG:
                            fields.put(field.fieldNo, TableHandler.createField(field.name(), this.getClass().getField(field.name()).getLong(this), field.primaryKey));
                            break;
                        case DOUBLE:
                            fields.put(field.fieldNo, TableHandler.createField(field.name(), this.getClass().getField(field.name()).getDouble(this), field.primaryKey));
                            break;
                        case STRING:
                            fields.put(field.fieldNo, TableHandler.createField(field.name(), this.getClass().getField(field.name()).get(this).toString(), field.primaryKey));
                            break;
                    }
                }
                catch(NoSuchFieldException ex)
                {
                    throw new IllegalArgumentException(ex.toString());
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException(ex.toString());
                }
            }
        }
    }

    /**
     * Sets the line enum's transactionNo constant to this header's number and passes it as the
     * only filter field. The value stays on that shared constant after the method returns.
     */
    public List<POSTransInventoryLineTable> getLines()
    {
        POSTransInventoryLineTable.fieldsEnum[] filterFields = new POSTransInventoryLineTable.fieldsEnum[1];
        POSTransInventoryLineTable.fieldsEnum field = POSTransInventoryLineTable.fieldsEnum.transactionNo;
        field.stringValue = transactionNo;
        filterFields[0] = field;
        return  POSTransInventoryLineTable.filter(db, filterFields);
    }

    private TableHandler createHandler()
    {
        // The handler receives this object's own map, not a copy, which is what lets get read
        // results back out of it.
        return new TableHandler(db, (temp)?TEMP_TABLE_NAME:TABLE_NAME, fields);
    }

    public boolean get()
    {
        // putFields runs first so the handler sees the current transactionNo key.
        putFields();
        TableHandler table = createHandler();
        boolean ret = table.get();
        // The members are refreshed from the shared map even when the handler returns false.
        setValuesFromFields(fields, this);
        return ret;
    }

    public boolean insert()
    {
        // insert, modify and delete each resnapshot the members first, so the handler always works
        // on current values.
        putFields();
        TableHandler table = createHandler();
        return table.insert();
    }

    public boolean modify()
    {
        putFields();
        TableHandler table = createHandler();
        return table.modify();
    }

    public boolean delete()
    {
        putFields();
        TableHandler table = createHandler();
        return table.delete();
    }

    public static List<POSTransInventoryHeaderTable> filter(SQLiteDatabase db, fieldsEnum [] filterFields)
    {
        return filter(db, filterFields, false);
    }

    /**
     * The filter map built from filterFields selects rows, and getAllFields supplies the full
     * column set. Each returned handler's fields are copied into a fresh instance. A null
     * filterFields passes a null filter map on to TableHandler.filter.
     */
    public static List<POSTransInventoryHeaderTable> filter(SQLiteDatabase db, fieldsEnum [] filterFields, boolean temp)
    {
        List<POSTransInventoryHeaderTable> tables = new ArrayList<POSTransInventoryHeaderTable>();
        for (TableHandler table : TableHandler.filter(db,
                (temp)?TEMP_TABLE_NAME:TABLE_NAME,
                getFields(filterFields),
                getAllFields()))
        {
            // The temp flag is passed on so that the new instance's own get, modify and delete
            // calls target the same table it came from.
            POSTransInventoryHeaderTable newTable = new POSTransInventoryHeaderTable(db, temp);
            // Only the members are set here; newTable.fields keeps the defaults from construction
            // until the next putFields.
            setValuesFromFields(table.getFields(), newTable);
            tables.add(newTable);
        }
        return tables;
    }

    public WritableMap toWritableMap()
    {
        return mapToWritableMap(this, fields);
    }

    /**
     * Key names come from the map, but values are read live from the members, so edits made since
     * the last putFields are included. Reflection errors are swallowed, which leaves that key out
     * of the result.
     */
    private static WritableMap mapToWritableMap(Object me, HashMap<Integer, Misc.TableField> fields)
    {
        WritableMap response = new WritableNativeMap();

        for (Map.Entry<Integer, Misc.TableField> entry : fields.entrySet()) {
            Misc.TableField field = entry.getValue();
            try
            {
                switch (field.javaType)
                {
                    case INT: response.putInt(field.name, me.getClass().getField(field.name).getInt(me));break;
                    // WritableMap has no long setter, so a long such as expectedDate is sent as a
                    // double and loses precision above 2^53.
                    case LONG: response.putDouble(field.name, me.getClass().getField(field.name).getLong(me));break;
                    case DOUBLE: response.putDouble(field.name, me.getClass().getField(field.name).getDouble(me));break;
                    // A null String member throws a NullPointerException here, and neither catch
                    // handles it.
                    case STRING: response.putString(field.name, me.getClass().getField(field.name).get(me).toString());break;
                }
            }
            catch(NoSuchFieldException ex){}
            catch(IllegalAccessException ex){}
        }
        return response;
    }

    /**
     * Reads column fieldNo for each constant, so the cursor must return its columns in fieldsEnum
     * order; for example, column 9 goes into totalQty. A NULL text column stores null in the
     * member, which later makes putFields throw. The fields map is not updated here.
     */
    public void parseFromCursor(Cursor result)
    {
        for (fieldsEnum field : fieldsEnum.values()) {
            try
            {
                switch (field.type)
                {
                    case INT:this.getClass().getField(field.name()).setInt(this, result.getInt(field.fieldNo));break;
                    case LONG:this.getClass().getField(field.name()).setLong(this, result.getLong(field.fieldNo));break;
                    case DOUBLE:this.getClass().getField(field.name()).setDouble(this, result.getDouble(field.fieldNo));break;
                    case STRING:this.getClass().getField(field.name()).set(this, result.getString(field.fieldNo));break;
                }
            }
            catch(NoSuchFieldException ex)
            {
                throw new IllegalArgumentException(ex.toString());
            }
            catch(IllegalAccessException ex)
            {
                throw new IllegalArgumentException(ex.toString());
            }
        }
    }
}
