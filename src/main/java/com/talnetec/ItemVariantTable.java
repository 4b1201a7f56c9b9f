/*
 * Maps rows of the ItemVariant SQLite table, or its temporary twin, onto four public string
 * fields, using reflection keyed by the names of the fieldsEnum constants. Before get, insert,
 * modify and delete, putFields snapshots the public fields into a TableField map keyed by fieldNo.
 * That map is handed to a TableHandler bound to the table chosen by temp, and get copies the map
 * back into the fields afterwards. filter builds a partial map from enum constants that carry
 * filter values, then turns each matching handler into a new object. Objects can also be filled
 * from a Cursor or exported to React Native as a WritableMap.
 */
package com.talnetec;

import static com.talnetec.TableHandler.createField;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnetec.Misc.JavaFieldType;
import com.talnetec.Misc.TableField;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

public class ItemVariantTable {
	public static final String TABLE_NAME = "ItemVariant";
	public static final String TEMP_TABLE_NAME = "ItemVariantTEMP";

	private SQLiteDatabase db = null;
	/**
	 * Chooses which table name createHandler binds to; the two-argument constructor also creates
	 * the temporary table when this is true.
	 */
	private boolean temp = false;
	/**
	 * These names must equal the fieldsEnum constant names exactly, because every reflective
	 * lookup uses getField(constant.name()); a mismatch throws IllegalArgumentException, except in
	 * mapToWritableMap, where the key is silently left out.
	 */
	public String itemNo = "";	public String code = "";	public String description = "";	public String description2 = "";

	/**
	 * Keyed by fieldNo 0 to 3, so each putFields call replaces entries rather than adding to them;
	 * it holds a snapshot and goes stale when the public fields change until the next putFields.
	 */
	HashMap<Integer, TableField> fields = new HashMap<Integer, TableField>();

	public ItemVariantTable(SQLiteDatabase db) {
		this.db = db;

		putFields();
	}

	/**
	 * With temp true, createTemporaryTable runs on every construction, and filter constructs one
	 * object per matched row.
	 */
	public ItemVariantTable(SQLiteDatabase db, boolean temp) {
		this.db = db;
		this.temp = temp;

		putFields();

		if (temp) {
			createTemporaryTable();
		}
	}

	public void createTemporaryTable() {
		Misc.createTable(db, TEMP_TABLE_NAME, fields, true);
	}

	public void createTable() {
		Misc.createTable(db, TABLE_NAME, fields, false);
	}

	/**
	 * Picks the setter from each entry's javaType and writes into the object's public field of the
	 * same name; a type outside the four cases is skipped, and reflection failures surface as
	 * IllegalArgumentException.
	 */
	public static void setValuesFromFields(HashMap<Integer, TableField> fields, Object object) {
		for (Entry<Integer, TableField> entry : fields.entrySet()) {
			TableField field = entry.getValue();

			try {
				switch (field.javaType) {
				case STRING:
					object.getClass().getField(field.name).set(object, field.stringValue);
					break;
				case INT:
					object.getClass().getField(field.name).setInt(object, field.intValue);
					break;
				case DOUBLE:
					object.getClass().getField(field.name).setDouble(object, field.doubleValue);
					break;
				case LONG:
					object.getClass().getField(field.name).setLong(object, field.longValue);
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
	 * Uses each constant's current mutable values, so any value left on a constant by an earlier
	 * filter setup is carried along.
	 */
	public static HashMap<Integer, TableField> getAllFields() {
		return getFields(fieldsEnum.values());
	}

	/**
	 * Returns null for a null array and an empty map for an empty one; a constant listed twice
	 * collapses to one entry, since the key is fieldNo. Example: set fieldsEnum.itemNo.stringValue
	 * to the wanted number, pass {itemNo}, and the result is {0: itemNo field with that value,
	 * primary key}.
	 */
	public static HashMap<Integer, TableField> getFields(fieldsEnum[] allTableFieldsEnums) {
		if (allTableFieldsEnums == null) return null;

		HashMap<Integer, TableField> fields = new HashMap<Integer, TableField>();

		for (fieldsEnum allTableFields : allTableFieldsEnums) {
			switch (allTableFields.type) {
			case STRING:
				fields.put(allTableFields.fieldNo, createField(allTableFields.name(), allTableFields.stringValue, allTableFields.primaryKey));
				break;
			case INT:
				fields.put(allTableFields.fieldNo, createField(allTableFields.name(), allTableFields.intValue, allTableFields.primaryKey));
				break;
			case LONG:
				fields.put(allTableFields.fieldNo, createField(allTableFields.name(), allTableFields.longValue, allTableFields.primaryKey));
				break;
			case DOUBLE:
				fields.put(allTableFields.fieldNo, createField(allTableFields.name(), allTableFields.doubleValue, allTableFields.primaryKey));
				break;
			}
		}

		return fields;
	}

	/**
	 * Reads the live public field values; for STRING it calls toString, so a field left null
	 * throws NullPointerException, which is not caught here. That can happen after
	 * parseFromCursor, because Cursor.getString may return null for a SQL NULL.
	 */
	private void putFields() {
		for (fieldsEnum tableField : fieldsEnum.values()) {
			try {
				switch (tableField.type) {
				case STRING:
					fields.put(tableField.fieldNo, createField(tableField.name(), getClass().getField(tableField.name()).get(this).toString(), tableField.primaryKey));
					break;
				case INT:
					fields.put(tableField.fieldNo, createField(tableField.name(), getClass().getField(tableField.name()).getInt(this), tableField.primaryKey));
					break;
				case LONG:
					fields.put(tableField.fieldNo, createField(tableField.name(), getClass().getField(tableField.name()).getLong(this), tableField.primaryKey));
					break;
				case DOUBLE:
					fields.put(tableField.fieldNo, createField(tableField.name(), getClass().getField(tableField.name()).getDouble(this), tableField.primaryKey));
					break;
				}
			} catch (NoSuchFieldException e) {
				throw new IllegalArgumentException(e.toString());
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e.toString());
			}
		}
	}

	private TableHandler createHandler() {
		TableHandler handler = new TableHandler(db, temp ? TEMP_TABLE_NAME : TABLE_NAME, fields);

		return handler;
	}

	/**
	 * The handler gets the map built from the current fields, including the primary key values
	 * itemNo and code. Whatever the map holds afterwards is copied back into the public fields,
	 * even when the returned flag is false.
	 */
	public boolean get() {
		putFields();
		TableHandler handler = createHandler();

		boolean gotIt = handler.get();

		setValuesFromFields(fields, this);

		return gotIt;
	}

	/**
	 * putFields must run first, or the handler would write values from the previous snapshot.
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

	public static List<ItemVariantTable> filter(SQLiteDatabase db, fieldsEnum[] fieldsToFilter) {
		return filter(db, fieldsToFilter, false);
	}

	/**
	 * The partial map from fieldsToFilter goes in as the filter set, and the full map from
	 * getAllFields as the column set. A null fieldsToFilter passes a null map. Each returned
	 * handler's fields are copied into a fresh object whose temp flag matches.
	 */
	public static List<ItemVariantTable> filter(SQLiteDatabase db, fieldsEnum[] fieldsToFilter, boolean temp) {
		List<ItemVariantTable> itemVariants = new ArrayList<ItemVariantTable>();

		HashMap<Integer, TableField> fields = getFields(fieldsToFilter);
		List<TableHandler> handlers = TableHandler.filter(db, temp ? TEMP_TABLE_NAME : TABLE_NAME, fields, getAllFields());

		for(TableHandler handler : handlers) {
			ItemVariantTable itemVariant = new ItemVariantTable(db, temp);

			setValuesFromFields(handler.getFields(), itemVariant);

			itemVariants.add(itemVariant);
		}

		return itemVariants;
	}

	/**
	 * The map supplies only names and types; values are read from the public fields at call time,
	 * so it reflects edits made since the last putFields.
	 */
	public WritableMap toWritableMap() {
		return mapToWritableMap(this, fields);
	}

	/**
	 * A LONG value goes through putDouble because WritableMap has no long setter; magnitudes above
	 * 2^53 lose precision. Reflection errors are swallowed, so a bad name drops that key instead
	 * of failing the whole map.
	 */
	private static WritableMap mapToWritableMap(Object object, HashMap<Integer, TableField> fields) {
		WritableMap writableMap = new WritableNativeMap();

		for (Entry<Integer, TableField> entry : fields.entrySet()) {
			TableField field = entry.getValue();

			try {
				switch (field.javaType) {
				case STRING:
					writableMap.putString(field.name, object.getClass().getField(field.name).get(object).toString());
					break;
				case INT:
					writableMap.putInt(field.name, object.getClass().getField(field.name).getInt(object));
					break;
				case DOUBLE:
					writableMap.putDouble(field.name, object.getClass().getField(field.name).getDouble(object));
					break;
				case LONG:
					writableMap.putDouble(field.name, object.getClass().getField(field.name).getLong(object));
					break;
				}
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}
		}

		return writableMap;
	}
	
	public enum fieldsEnum {
	        /**
	         * itemNo and code form the primary key. fieldNo serves both as the map key and, in
	         * parseFromCursor, as the cursor column index.
	         */
	        itemNo(0, JavaFieldType.STRING, true), code(1, JavaFieldType.STRING, true), description(2, JavaFieldType.STRING), description2(3, JavaFieldType.STRING);

	        public final int fieldNo;
	        public final JavaFieldType type;
	        public final boolean primaryKey;
	        
	        /**
	         * Public and mutable on a singleton constant, so a value set here is shared by every
	         * caller until it is changed again; getFields reads these as filter values.
	         */
	        public int intValue;
	        public long longValue;
	        public double doubleValue;
	        public String stringValue;

	        /**
	         * Each overload sets only the default for its own type and leaves the rest at zero or
	         * the empty string; primaryKey is false whenever it is not passed.
	         */
	        fieldsEnum(int fieldNo, JavaFieldType type, int intValue) {
	    		this.fieldNo = fieldNo;
	    		this.type = type;
	    		this.primaryKey = false;
	        	
	    		this.intValue = intValue;
	    		this.longValue = 0;
	    		this.doubleValue = 0;
	    		this.stringValue = "";
	        }

	        fieldsEnum(int fieldNo, JavaFieldType type, boolean primaryKey, int intValue) {
	    		this.fieldNo = fieldNo;
	    		this.type = type;
	    		this.primaryKey = primaryKey;
	        	
	    		this.intValue = intValue;
	    		this.longValue = 0;
	    		this.doubleValue = 0;
	    		this.stringValue = "";
	        }

	        fieldsEnum(int fieldNo, JavaFieldType type, long longValue) {
	    		this.fieldNo = fieldNo;
	    		this.type = type;
	    		this.primaryKey = false;
	        	
	    		this.intValue = 0;
	    		this.longValue = longValue;
	    		this.doubleValue = 0;
	    		this.stringValue = "";
	        }

	        fieldsEnum(int fieldNo, JavaFieldType type, boolean primaryKey, long longValue) {
	    		this.fieldNo = fieldNo;
	    		this.type = type;
	    		this.primaryKey = primaryKey;
	        	
	    		this.intValue = 0;
	    		this.longValue = longValue;
	    		this.doubleValue = 0;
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
	    		this.doubleValue = 0;
	    		this.stringValue = stringValue;
	        }

	        fieldsEnum(int fieldNo, JavaFieldType type, boolean primaryKey, String stringValue) {
	    		this.fieldNo = fieldNo;
	    		this.type = type;
	    		this.primaryKey = primaryKey;
	        	
	    		this.intValue = 0;
	    		this.longValue = 0;
	    		this.doubleValue = 0;
	    		this.stringValue = stringValue;
	        }


	        fieldsEnum(int fieldNo, JavaFieldType type) {
	    		this.fieldNo = fieldNo;
	    		this.type = type;
	    		this.primaryKey = false;
	        	
	    		this.intValue = 0;
	    		this.longValue = 0;
	    		this.doubleValue = 0;
	    		this.stringValue = "";
	        }

	        fieldsEnum(int fieldNo, JavaFieldType type, boolean primaryKey) {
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
	 * Columns are read by position, so the cursor must list them in fieldNo order: itemNo at 0,
	 * code at 1, description at 2, description2 at 3. The fields map is not refreshed here; the
	 * next CRUD call's putFields does that.
	 */
	public void parseFromCursor(Cursor data) {
		for (fieldsEnum tableField : fieldsEnum.values()) {
			try {
				switch (tableField.type) {
					case STRING:
						getClass().getField(tableField.name()).set(this, data.getString(tableField.fieldNo));
						break;
					case INT:
						getClass().getField(tableField.name()).setInt(this, data.getInt(tableField.fieldNo));
						break;
					case DOUBLE:
						getClass().getField(tableField.name()).setDouble(this, data.getDouble(tableField.fieldNo));
						break;
					case LONG:
						getClass().getField(tableField.name()).setLong(this, data.getLong(tableField.fieldNo));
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
