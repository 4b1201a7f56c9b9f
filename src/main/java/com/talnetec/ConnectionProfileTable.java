/*
 * Maps one row of a connection-profile SQLite table onto this object's public fields, using either
 * the main table or a "TEMP" table, and moves that row to and from React Native maps. The nested
 * enum acts as the schema: each constant names a public field and gives its column number, its
 * Java type and whether it is the key. putFields reads the public fields by reflection into the
 * fields map. TableHandler then runs get, insert, modify or delete against that map, and
 * setValuesFromFields writes map values back into the fields. Each instance operation rebuilds the
 * map first, so callers set the public fields and then call the operation.
 */
package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance holds one row; filter and parseFromCursor fill instances from query results, while
 * the instance methods act on the row the fields describe.
 */
public class ConnectionProfileTable
{
    public static final String TABLE_NAME = "ConnectionProfile";
    /**
     * Appending "TEMP" gives "ConnectionProfileTEMP", so the temporary copy sits beside the main
     * table under its own name.
     */
    public static final String TEMP_TABLE_NAME = TABLE_NAME + "TEMP";

    private SQLiteDatabase db = null;
    /**
     * Fixed at construction; createHandler and filter use it to pick between the two table names.
     */
    private boolean temp = false;

    /**
     * Each public field below must keep the exact name of a fieldsEnum constant, because every
     * reflective lookup uses the constant's name() as the field name; a mismatch makes putFields
     * and parseFromCursor throw IllegalArgumentException.
     */
    public int id = 0;
    public String host = "";
    public int oDataPort = 0;
    public int soapPort = 0;
    public String serviceInstance = "";
    public String companyId = "";
    public String companyName = "";
    public int https = 0;
    public String storeNo = "";
    public String storeName = "";
    public String posTerminalNo = "";
    public String posTerminalDescription = "";
    public String username = "";
    public String password = "";
    public String locationCode = "";

    /**
     * Maps column number to field descriptor, keyed by fieldsEnum.fieldNo (0 to 14); putFields
     * rebuilds it from the public fields before each database operation.
     */
    HashMap<Integer, Misc.TableField>  fields = new HashMap<Integer, Misc.TableField>();

    /**
     * Leaves temp false and creates no table, so operations go to the main table.
     */
    public ConnectionProfileTable(SQLiteDatabase database)
    {
        db = database;
        this.putFields();
    }

    public ConnectionProfileTable(SQLiteDatabase database, boolean tmp)
    {
        db = database;
        temp = tmp;
        this.putFields();

        // With tmp true the temporary table is created on every construction, which includes once
        // per row returned by filter when temp is set.
        if (tmp)
            createTemporaryTable();
    }

    public void createTemporaryTable()
    {
        // Both create methods pass the same descriptors, so the two tables share one column
        // layout; only the table name and the boolean passed to Misc.createTable differ.
        Misc.createTable(db, TEMP_TABLE_NAME, fields, true);
    }

    public void createTable()
    {
        Misc.createTable(db, TABLE_NAME, fields, false);
    }

    /**
     * Static, so it works on any object whose public field names match the descriptor names: for
     * each entry it picks the setter that matches javaType and writes the stored value. A name
     * without a public field, or a field that cannot be set, surfaces as IllegalArgumentException
     * carrying the original exception's text.
     */
    public static void setValuesFromFields(HashMap<Integer, Misc.TableField> f, Object o) throws IllegalArgumentException
    {
        for (Map.Entry<Integer, Misc.TableField> field : f.entrySet())
        {
            Misc.TableField tableField = field.getValue();

            try {
                switch (tableField.javaType) {
                    case INT:
                        o.getClass().getField(tableField.name).setInt(o, tableField.intValue);
                        break;
                    case LONG:
                        o.getClass().getField(tableField.name).setLong(o, tableField.longValue);
                        break;
                    case DOUBLE:
                        o.getClass().getField(tableField.name).setDouble(o, tableField.doubleValue);
                        break;
                    case STRING:
                        o.getClass().getField(tableField.name).set(o, tableField.stringValue);
                        break;
                }
            }
            catch (NoSuchFieldException e) { throw new IllegalArgumentException(e.toString());}
            catch (IllegalAccessException e) { throw new IllegalArgumentException(e.toString());}
        }
    }

    /**
     * Builds descriptors for all fifteen constants; filter passes these as the full set of columns
     * to return.
     */
    public static HashMap<Integer, Misc.TableField> getAllFields()
    {
        return getFields(fieldsEnum.values());
    }

    /**
     * Values come from the enum constants themselves, not from an instance. For example, passing
     * {fieldsEnum.host} after setting fieldsEnum.host.stringValue gives a one-entry map keyed 1
     * that holds that string. A null array returns null and an empty array returns an empty map.
     */
    public static HashMap<Integer, Misc.TableField> getFields(fieldsEnum[] enumFields)
    {
        if (enumFields == null)
            return null;

        HashMap<Integer, Misc.TableField>  f = new HashMap<Integer, Misc.TableField> ();

        for (fieldsEnum item : enumFields)
        {
            switch (item.type)
            {
                case INT:
                    f.put(item.fieldNo, TableHandler.createField(item.name(), item.intValue, item.primaryKey, item.autoIncrement));
                    break;
                case LONG:
                    f.put(item.fieldNo, TableHandler.createField(item.name(), item.longValue, item.primaryKey, item.autoIncrement));
                    break;
                case DOUBLE:
                    f.put(item.fieldNo, TableHandler.createField(item.name(), item.doubleValue, item.primaryKey, item.autoIncrement));
                    break;
                case STRING:
                    f.put(item.fieldNo, TableHandler.createField(item.name(), item.stringValue, item.primaryKey, item.autoIncrement));
                    break;
            }
        }

        return f;
    }

    /**
     * Reads the current public field values into fields, replacing entries by fieldNo, so after
     * each call the map holds all fifteen columns with the object's present values.
     */
    private void putFields()
    {
        for (fieldsEnum item : fieldsEnum.values()) {

            try {
                switch (item.type) {
                    case INT:
                        fields.put(item.fieldNo,
                                TableHandler.createField(
                                        item.name(),
                                        this.getClass().getField(item.name()).getInt(this),
                                        item.primaryKey, item.autoIncrement));
                        break;
                    case LONG:
                        fields.put(item.fieldNo,
                                TableHandler.createField(
                                        item.name(),
                                        this.getClass().getField(item.name()).getLong(this),
                                        item.primaryKey, item.autoIncrement));
                        break;
                    case DOUBLE:
                        fields.put(item.fieldNo,
                                TableHandler.createField(
                                        item.name(),
                                        this.getClass().getField(item.name()).getDouble(this),
                                        item.primaryKey, item.autoIncrement));
                        break;
                    case STRING:
                        fields.put(item.fieldNo,
                                TableHandler.createField(
                                        item.name(),
                                        this.getClass().getField(item.name()).get(this).toString(),
                                        item.primaryKey, item.autoIncrement));
                        break;
                }
            }
            catch (NoSuchFieldException e) {throw new  IllegalArgumentException(e.toString());}
            catch (IllegalAccessException e) {throw new  IllegalArgumentException(e.toString());}
        }
    }

    /**
     * Creates a new handler for each operation, bound to the map that putFields built just before.
     */
    private TableHandler createHandler()
    {
        TableHandler handler =  new TableHandler(db, (temp)?TEMP_TABLE_NAME:TABLE_NAME, fields);
        return handler;
    }

    /**
     * The map handed to TableHandler.get carries the current field values, including id. Copying
     * the map back afterwards makes the fields reflect whatever the handler left there, and the
     * handler's boolean is returned unchanged.
     */
    public boolean get()
    {
        putFields();
        TableHandler handler = createHandler();
        boolean result = handler.get();

        // The copy-back runs even when result is false.
        setValuesFromFields(fields, this);

        return result;
    }

    /**
     * Nothing is copied back after insert, so this object's fields, including id, stay as the
     * caller set them whatever the handler does with the map.
     */
    public boolean insert()
    {
        putFields();
        TableHandler handler = createHandler();
        return handler.insert();
    }

    public boolean modify()
    {
        putFields();
        TableHandler handler = createHandler();
        return handler.modify();
    }

    public boolean delete()
    {
        putFields();
        TableHandler handler = createHandler();
        return handler.delete();
    }


    /**
     * Defaults to the main table.
     */
    public static List<ConnectionProfileTable> filter(SQLiteDatabase database, fieldsEnum[] where)
    {
        return filter(database, where, false);
    }

    /**
     * The where constants supply the condition columns, with values read from the shared enum
     * constants, and all fields are requested back. Each handler that comes back becomes a new
     * entity; an empty result gives an empty list.
     */
    public static List<ConnectionProfileTable> filter(SQLiteDatabase database, fieldsEnum[] where, boolean temp)
    {
        List<ConnectionProfileTable> entities = new ArrayList<>();

        List<TableHandler> entityHandlers = TableHandler.filter(
                database,
                (temp)?TEMP_TABLE_NAME:TABLE_NAME,
                getFields(where),
                getAllFields());

        for (TableHandler handler : entityHandlers )
        {
            // Passing temp both selects the entity's table name and, when true, calls
            // createTemporaryTable again for each row.
            ConnectionProfileTable entity = new ConnectionProfileTable(database, temp);
            ItemTable.setValuesFromFields(handler.getFields(), entity);
            entities.add(entity);
        }

        return entities;
    }

    /**
     * Only names and types come from the map; values are read live from the public fields, so
     * changes made since the last putFields still appear in the result.
     */
    public WritableMap toWritableMap()
    {
        return mapToWritableMap(this, fields);
    }

    private static WritableMap mapToWritableMap(Object o, HashMap<Integer, Misc.TableField>  f)
    {
        WritableMap map = new WritableNativeMap();

        for (Map.Entry<Integer, Misc.TableField> field : f.entrySet())
        {
            Misc.TableField tableField = field.getValue();

            try {
                switch (tableField.javaType) {
                    case INT:
                        map.putInt(tableField.name, o.getClass().getField(tableField.name).getInt(o));
                        break;
                    case LONG:
                        // WritableMap has no long setter, so long values go out as doubles and
                        // lose precision above 2^53.
                        map.putDouble(tableField.name, o.getClass().getField(tableField.name).getLong(o));
                        break;
                    case DOUBLE:
                        map.putDouble(tableField.name, o.getClass().getField(tableField.name).getDouble(o));
                        break;
                    case STRING:
                        map.putString(tableField.name, o.getClass().getField(tableField.name).get(o).toString());
                        break;
                }
            }
            catch (NoSuchFieldException e) {}
            catch (IllegalAccessException e) {}

        }

        return map;
    }

    /**
     * Only keys present in the map overwrite fields and absent keys keep their current values; id
     * is never read here, so it stays as it was.
     */
    public void fromReadableMap(ReadableMap map)
    {
        if (map.hasKey("host")) {
            host = map.getString("host");
        }
        if (map.hasKey("oDataPort")) {
            this.oDataPort = (int) map.getInt("oDataPort");
        }
        if (map.hasKey("soapPort")) {
            this.soapPort = (int) map.getInt("soapPort");
        }
        if (map.hasKey("serviceInstance")) {
            this.serviceInstance = map.getString("serviceInstance");
        }
        if (map.hasKey("companyId")) {
            this.companyId = map.getString("companyId");
        }
        if (map.hasKey("companyName")) {
            this.companyName = map.getString("companyName");
        }
        if (map.hasKey("https")) {
            this.https = (int) map.getInt("https");
        }
        if (map.hasKey("storeNo")) {
            this.storeNo = map.getString("storeNo");
        }
        if (map.hasKey("storeName")) {
            this.storeName = map.getString("storeName");
        }
        if (map.hasKey("posTerminalNo")) {
            this.posTerminalNo = map.getString("posTerminalNo");
        }
        if (map.hasKey("posTerminalDescription")) {
            this.posTerminalDescription = map.getString("posTerminalDescription");
        }
        if (map.hasKey("username")) {
            this.username = map.getString("username");
        }
        if (map.hasKey("password")) {
            this.password = map.getString("password");
        }
        if (map.hasKey("locationCode")) {
            this.locationCode = map.getString("locationCode");
        }
    }

    /**
     * Reads the column at index fieldNo for each constant, so the cursor's columns must follow
     * enum order: column 1 is host, column 14 is locationCode. The cursor must be positioned on a
     * row.
     */
    public void parseFromCursor(Cursor cursor)
    {
        for (fieldsEnum item : fieldsEnum.values())
        {
            try {

                switch (item.type) {
                    case INT:
                        this.getClass().getField(item.name()).setInt(this, cursor.getInt(item.fieldNo));
                        break;
                    case LONG:
                        this.getClass().getField(item.name()).setLong(this, cursor.getLong(item.fieldNo));
                        break;
                    case DOUBLE:
                        this.getClass().getField(item.name()).setDouble(this, cursor.getDouble(item.fieldNo));
                        break;
                    case STRING:
                        this.getClass().getField(item.name()).set(this, cursor.getString(item.fieldNo));
                        break;
                }

            } catch (NoSuchFieldException e) {throw new  IllegalArgumentException(e.toString());}
            catch (IllegalAccessException e) {throw new  IllegalArgumentException(e.toString());}
        }
    }

    // Enum fields
    public enum fieldsEnum
    {
        /**
         * id is the only key column and the only auto-increment one, through the two-boolean
         * constructor. fieldNo serves both as map key and as cursor column index, so numbers must
         * stay unique and match the table's column order.
         */
        id (0, Misc.JavaFieldType.INT, true, true),
        host (1, Misc.JavaFieldType.STRING),
        oDataPort (2, Misc.JavaFieldType.INT),
        soapPort (3, Misc.JavaFieldType.INT),
        serviceInstance (4, Misc.JavaFieldType.STRING),
        companyId (5, Misc.JavaFieldType.STRING),
        companyName (6, Misc.JavaFieldType.STRING),
        https (7, Misc.JavaFieldType.INT),
        storeNo (8, Misc.JavaFieldType.STRING),
        storeName (9, Misc.JavaFieldType.STRING),
        posTerminalNo (10, Misc.JavaFieldType.STRING),
        posTerminalDescription (11, Misc.JavaFieldType.STRING),
        username (12, Misc.JavaFieldType.STRING),
        password (13, Misc.JavaFieldType.STRING),
        locationCode (14, Misc.JavaFieldType.STRING)
        ;

        /**
         * type selects the accessor in every reflective switch; a type that matches none of the
         * four cases is skipped silently there.
         */
        public final Misc.JavaFieldType type;
        public final int fieldNo;
        public final boolean primaryKey;
        /**
         * Not final and defaults to false; only the two-boolean constructor sets it.
         */
        public boolean autoIncrement = false;
        /**
         * These value slots supply what getFields puts in filter conditions. Being public and
         * mutable on enum constants, they are shared by every caller for the life of the process,
         * so a value set for one filter stays for the next.
         */
        public int intValue;
        public long longValue;
        public double doubleValue;
        public String stringValue;

        /**
         * Non-key column with no value: numbers zero, string empty.
         */
        fieldsEnum(int fieldNo, Misc.JavaFieldType type)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;

            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }

        /**
         * The variants that take a value set only the slot matching the argument type and leave
         * the others at zero or empty.
         */
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, int value) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;

            this.intValue = value;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, long value) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;

            this.intValue = 0;
            this.longValue = value;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, double value) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;

            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = value;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, String value) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = false;

            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = value;
        }

        /**
         * Marks the key without auto-increment.
         */
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey)
        {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }

        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, int value) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;

            this.intValue = value;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, long value) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;

            this.intValue = 0;
            this.longValue = value;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, double value) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;

            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = value;
            this.stringValue = "";
        }
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, String value) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;

            this.intValue = 0;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = value;
        }

        /**
         * The value slots keep their defaults here, so intValue stays zero.
         */
        fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, boolean autoIncrement) {
            this.fieldNo = fieldNo;
            this.type = type;
            this.primaryKey = primaryKey;
            this.autoIncrement = autoIncrement;

            this.intValue = this.intValue;
            this.longValue = 0;
            this.doubleValue = 0.0;
            this.stringValue = "";
        }
    }
}
