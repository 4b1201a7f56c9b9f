package com.talnetec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetec.Misc.TableField;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One row of the Barcode table, mapped by reflection: each fieldsEnum constant name must exactly
 * match a public field here, or calls throw IllegalArgumentException.
 */
public class BarcodeTable {
    public static final String TABLE_NAME="Barcode";
    public static final String TEMP_TABLE_NAME="BarcodeTEMP";
    private SQLiteDatabase db=null;
    private boolean temp=false;
    public String barcodeNo="";
    public String itemNo="";
    public String description="";
    public String unitOfMeasure="";
    public int showForItem=0;
    public long lastDateModified=0L;
    public String variantCode="";
    public double qtyPerUom=0.0;
    /**
     * Keyed by fieldNo and rebuilt from the public fields by putFields before every get, insert,
     * modify and delete, so callers set the public fields and never edit this map.
     */
    HashMap<Integer, TableField> fields=new HashMap<>();

    public BarcodeTable(SQLiteDatabase db){
        this.db=db;
        putFields();
    }
    public BarcodeTable(SQLiteDatabase db, boolean temp){
        this.db=db;
        this.temp=temp;
        putFields();
        // A temp instance creates its table on every construction, including each row built by
        // filter.
        if (temp) {
            createTemporaryTable();
        }
    }

    /**
     * fieldNo is both the map key and the cursor column index in parseFromCursor, so numbers must
     * stay 0..7 in column order; barcodeNo is the only primary key.
     */
    public enum fieldsEnum{
        barcodeNo(0, Misc.JavaFieldType.STRING, true),
        itemNo(1, Misc.JavaFieldType.STRING),
        description(2, Misc.JavaFieldType.STRING),
        unitOfMeasure(3, Misc.JavaFieldType.STRING),
        showForItem(4, Misc.JavaFieldType.INT),
        lastDateModified(5, Misc.JavaFieldType.LONG),
        variantCode(6, Misc.JavaFieldType.STRING),
        qtyPerUom(7, Misc.JavaFieldType.DOUBLE);

        public final int fieldNo;
        public final Misc.JavaFieldType type;
        public final boolean primaryKey;
        /**
         * These values are mutable and shared by every user of the constant; getFields reads
         * whatever was last set, which is how a filter's where values are supplied.
         */
        public int intValue;
        public long longValue;
        public double doubleValue;
        public String stringValue;

        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, int value){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=false;
            this.intValue=value;
            this.longValue=0L;
            this.doubleValue=0.0;
            this.stringValue="";
        }
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, int value){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=primaryKey;
            this.intValue=value;
            this.longValue=0L;
            this.doubleValue=0.0;
            this.stringValue="";
        }
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, long value){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=false;
            this.intValue=0;
            this.longValue=value;
            this.doubleValue=0.0;
            this.stringValue="";
        }
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, long value){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=primaryKey;
            this.intValue=0;
            this.longValue=value;
            this.doubleValue=0.0;
            this.stringValue="";
        }
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, double value){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=false;
            this.intValue=0;
            this.longValue=0L;
            this.doubleValue=value;
            this.stringValue="";
        }
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, double value){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=primaryKey;
            this.intValue=0;
            this.longValue=0L;
            this.doubleValue=value;
            this.stringValue="";
        }
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, String value){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=false;
            this.intValue=0;
            this.longValue=0L;
            this.doubleValue=0.0;
            this.stringValue=value;
        }
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey, String value){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=primaryKey;
            this.intValue=0;
            this.longValue=0L;
            this.doubleValue=0.0;
            this.stringValue=value;
        }

        /**
         * Every constant uses this or the next constructor, so the default values start at 0, 0L,
         * 0.0 and "".
         */
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=false;
            this.intValue=0;
            this.longValue=0L;
            this.doubleValue=0.0;
            this.stringValue="";
        }
        private fieldsEnum(int fieldNo, Misc.JavaFieldType type, boolean primaryKey){
            this.fieldNo=fieldNo;
            this.type=type;
            this.primaryKey=primaryKey;
            this.intValue=0;
            this.longValue=0L;
            this.doubleValue=0.0;
            this.stringValue="";
        }
    }

    public void createTemporaryTable() {
        Misc.createTable(db, TEMP_TABLE_NAME, fields, true);
    }
    public void createTable() {
        Misc.createTable(db, TABLE_NAME, fields, false);
    }

    /**
     * Copies map values into any object's public fields of the same names; BOOLEAN entries are
     * skipped.
     */
    public static void setValuesFromFields(HashMap<Integer, TableField> fields, Object object){
        for (HashMap.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField field=entry.getValue();
            try {
                switch (field.javaType) {
                    case STRING:
                        object.getClass().getField(field.name).set(object, field.stringValue);
                        break;
                    case DOUBLE:
                        object.getClass().getField(field.name).setDouble(object, field.doubleValue);
                        break;
                    case LONG:
                        object.getClass().getField(field.name).setLong(object, field.longValue);
                        break;
                    case INT:
                        object.getClass().getField(field.name).setInt(object, field.intValue);
                        break;
                    case BOOLEAN:
                        //lets ignore boolean for now
                        break;
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException ex) {
                throw new IllegalArgumentException(ex.toString());
            }
        }
    }
    public static HashMap<Integer, TableField> getAllFields(){
        return getFields(fieldsEnum.values());
    }
    public static HashMap<Integer, TableField> getFields(fieldsEnum[] fieldsEnums) {
        // A null array gives null, not an empty map.
        if (fieldsEnums==null) {
            return null;
        }
        HashMap<Integer, TableField> fields = new HashMap<>();
        for (fieldsEnum field : fieldsEnums) {
            switch (field.type) {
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
                case BOOLEAN:
                    //lets ignore boolean for now
                    break;
            }
        }
        return fields;
    }
    private void putFields(){
        for (fieldsEnum field : fieldsEnum.values()) {
            try {
                switch (field.type) {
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
                        // String fields must be non-null here, because toString on a null value
                        // throws.
                        fields.put(field.fieldNo, TableHandler.createField(field.name(), getClass().getField(field.name()).get(this).toString(), field.primaryKey));
                        break;
                    case BOOLEAN:
                        //lets ignore boolean for now
                        break;
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }
    private TableHandler createHandler(){
        return new TableHandler(this.db, this.temp?TEMP_TABLE_NAME:TABLE_NAME, fields);
    }

    public boolean get() {
        // The handler must see the current public values, for example barcodeNo as the key.
        putFields();
        TableHandler th=createHandler();
        boolean success=th.get();

        // Values are copied back whether or not the lookup succeeded.
        setValuesFromFields(this.fields, this);
        return success;
    }
    public boolean insert() {
        putFields();
        TableHandler th=createHandler();
        return th.insert();
    }
    public boolean modify() {
        putFields();
        TableHandler th=createHandler();
        return th.modify();
    }
    public boolean delete() {
        putFields();
        TableHandler th=createHandler();
        return th.delete();
    }

    public static List<BarcodeTable> filter(SQLiteDatabase db, fieldsEnum[] whereFields) {
        return filter(db, whereFields, false);
    }

    public static List<BarcodeTable> filter(SQLiteDatabase db, fieldsEnum[] whereFields, boolean temp) {
        List<BarcodeTable> list = new ArrayList<>();
        // The where clause comes only from whereFields, but every column is read back into each
        // row.
        for(TableHandler th:TableHandler.filter(db, temp?TEMP_TABLE_NAME:TABLE_NAME, getFields(whereFields), getAllFields())){

            BarcodeTable barcode = new BarcodeTable(db, temp);

            setValuesFromFields(th.getFields(), barcode);
            list.add(barcode);
        }

        return list;
    }

    public WritableMap toWritableMap(){
        return mapToWritableMap(this, this.fields);
    }

    /**
     * Fields that cannot be read are silently left out, unlike the other reflection helpers, which
     * throw.
     */
    private static WritableMap mapToWritableMap(Object object, HashMap<Integer, TableField> fields) {
        WritableMap writableMap = new WritableNativeMap();

        for (HashMap.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField field=entry.getValue();
            try {
                switch (field.javaType) {
                    case STRING:
                        writableMap.putString(field.name , object.getClass().getField(field.name).get(object).toString());
                        break;
                    case DOUBLE:
                        writableMap.putDouble(field.name , object.getClass().getField(field.name).getDouble(object));
                        break;
                    case LONG:
                        // WritableMap has no long type, so longs go out as doubles, exact only up
                        // to 2^53 (9,007,199,254,740,992).
                        writableMap.putDouble(field.name , object.getClass().getField(field.name).getLong(object));
                        break;
                    case INT:
                        writableMap.putInt(field.name , object.getClass().getField(field.name).getInt(object));
                        break;
                    case BOOLEAN:
                        //lets ignore boolean for now
                        break;
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // fields that cannot be read are left out of the map
            }
        }
        return writableMap;
    }

    /**
     * The cursor must list columns in fieldNo order, for example column 7 as qtyPerUom; a SQL NULL
     * in a text column leaves the String field null.
     */
    public void parseFromCursor(Cursor data){
        for (fieldsEnum field : fieldsEnum.values()) {
            try {
                switch (field.type) {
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
                    case BOOLEAN:
                        //lets ignore boolean for now
                        break;
                }
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

}
