/*
 * Maps one row of the CurrentLogIn table, or its TEMP copy, onto public Java fields through
 * reflection, with fieldsEnum giving each column's index, type and key flag. Before each database
 * call, putFields reads the public fields by name into the shared fields map, and a TableHandler
 * built for the chosen table works on that map; get then copies the map back onto the fields. The
 * static filter and getFields build their maps from values held on the enum constants themselves.
 * isLoggedIn combines a lookup here with a ConnectionProfileTable lookup.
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

public class CurrentLogInTable {
  public static final String TABLE_NAME = "CurrentLogIn";
  /**
   * Used instead of TABLE_NAME whenever temp is true, both by createHandler and by filter with
   * temporaryTable set.
   */
  public static final String TEMP_TABLE_NAME = "CurrentLogInTEMP";

  /**
   * Column 0 and the only column flagged as primary key in fieldsEnum; these initial values are
   * what putFields writes into the map when a constructor runs.
   */
  public int pKey = 0;
  public long lastLogIn = 0;
  public String userId = "";
  public String password = "";
  public String firstName = "";
  public String lastName = "";
  public String nameOnReceipt = "";
  public int connectionProfileId = 0;

  private SQLiteDatabase db = null;
  /**
   * Picks the table createHandler targets; only the two-argument constructor sets it.
   */
  private boolean temp = false;

  /**
   * Keyed by fieldNo, 0 to 7. putFields rebuilds it from the public fields before every handler
   * call, and the same map object goes to TableHandler, so get can read back whatever the handler
   * leaves in it.
   */
  HashMap<Integer, Misc.TableField> fields = new HashMap<>();

  public CurrentLogInTable(SQLiteDatabase db) {
    this.db = db;
    putFields();
  }

  /**
   * With temp true the temporary table is created here, so every instance built this way calls
   * createTemporaryTable, including each row that filter returns with temporaryTable set.
   */
  public CurrentLogInTable(SQLiteDatabase db, boolean temp) {
    this.db = db;
    this.temp = temp;
    putFields();
    if (temp) {
      createTemporaryTable();
    }
  }

  public void createTemporaryTable() {
    Misc.createTable(this.db, TEMP_TABLE_NAME, this.fields, true);
  }

  public void createTable() {
    Misc.createTable(this.db, TABLE_NAME, this.fields, false);
  }

  /**
   * Writes each map entry onto the object's public field of the same name, choosing the setter by
   * the entry's javaType. A name with no matching public field, or a field reflection cannot
   * access, is rethrown as IllegalArgumentException carrying the reflection error text.
   */
  public static void setValuesFromFields(HashMap<Integer, Misc.TableField> fields, Object ref) {
    for (Map.Entry<Integer, Misc.TableField> eachEntry : fields.entrySet()) {
      Misc.TableField field = eachEntry.getValue();
      try {
        switch (field.javaType) {
          case STRING:
            ref.getClass().getField(field.name).set(ref, field.stringValue);
            break;
          case INT:
            ref.getClass().getField(field.name).setInt(ref, field.intValue);
            break;
          case LONG:
            ref.getClass().getField(field.name).setLong(ref, field.longValue);
            break;
          case DOUBLE:
            ref.getClass().getField(field.name).setDouble(ref, field.doubleValue);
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
   * Builds entries for all eight columns from the values currently stored on the enum constants;
   * filter passes this as the list of columns to read back.
   */
  public static HashMap<Integer, Misc.TableField> getAllFields() {
    return getFields(fieldsEnum.values());
  }

  /**
   * Returns null for a null array, and filter forwards that null as its filter map. Values come
   * from the constants' public value slots, so callers set those before filtering. Enum constants
   * are single shared instances, so a value set once stays for every later caller. Entries are
   * keyed by fieldNo, so a repeated constant collapses: {userId, userId} gives one entry under key
   * 2.
   */
  public static HashMap<Integer, Misc.TableField> getFields(fieldsEnum[] fields) {
    if (fields == null)
      return null;

    HashMap<Integer, Misc.TableField> hm = new HashMap<>();
    for (fieldsEnum field : fields) {
      switch (field.type) {
        case STRING:
          hm.put(field.fieldNo, TableHandler.createField(field.name(), field.stringValue, field.primaryKey));
          break;
        case INT:
          hm.put(field.fieldNo, TableHandler.createField(field.name(), field.intValue, field.primaryKey));
          break;
        case LONG:
          hm.put(field.fieldNo, TableHandler.createField(field.name(), field.longValue, field.primaryKey));
          break;
        case DOUBLE:
          hm.put(field.fieldNo, TableHandler.createField(field.name(), field.doubleValue, field.primaryKey));
          break;
      }
    }
    return hm;
  }

  /**
   * Overwrites the map entry for each fieldNo with the live public field value. String fields must
   * be non-null here, because toString() is called on the value read by reflection.
   */
  private void putFields() {
    Object ref = this;
    for (fieldsEnum field : fieldsEnum.values()) {
      try {
        switch (field.type) {
          case STRING:
            this.fields.put(field.fieldNo,
              TableHandler.createField(field.name(), ref.getClass().getField(field.name()).get(ref).toString(), field.primaryKey));
            break;
          case INT:
            this.fields.put(field.fieldNo,
              TableHandler.createField(field.name(), ref.getClass().getField(field.name()).getInt(ref), field.primaryKey));
            break;
          case LONG:
            this.fields.put(field.fieldNo,
              TableHandler.createField(field.name(), ref.getClass().getField(field.name()).getLong(ref), field.primaryKey));
            break;
          case DOUBLE:
            this.fields.put(field.fieldNo,
              TableHandler.createField(field.name(), ref.getClass().getField(field.name()).getDouble(ref), field.primaryKey));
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
    return new TableHandler(this.db, this.temp ? TEMP_TABLE_NAME : TABLE_NAME, this.fields);
  }

  /**
   * putFields runs first so the handler sees the current pKey and other values. Afterwards the map
   * is copied onto the public fields whether or not the handler reported success.
   */
  public boolean get() {
    putFields();
    TableHandler tableHandler = createHandler();
    boolean success = tableHandler.get();
    setValuesFromFields(this.fields, this);
    return success;
  }

  /**
   * Refreshing the map immediately before the insert means changes made to the public fields since
   * construction are written.
   */
  public boolean insert() {
    putFields();
    TableHandler tableHandler = createHandler();
    return tableHandler.insert();
  }

  public boolean modify() {
    putFields();
    TableHandler tableHandler = createHandler();
    return tableHandler.modify();
  }

  public boolean delete() {
    // Every column except pKey is reset to its initial value. The handler's modify is then called,
    // not its delete, so the record keyed by the kept pKey is written back with these blank
    // values.
    this.lastLogIn = 0;
    this.userId = "";
    this.password = "";
    this.firstName = "";
    this.lastName = "";
    this.nameOnReceipt = "";
    this.connectionProfileId = 0;

    putFields();
    TableHandler tableHandler = createHandler();
    return tableHandler.modify();
  }

  /**
   * Returns true only when get finds a row, lastLogIn is nonzero, userId is non-empty, and a
   * connection profile with id equal to connectionProfileId is found. For example, a row with
   * lastLogIn 5 but userId "" returns false without any profile lookup.
   */
  public static boolean isLoggedIn(SQLiteDatabase db) {
    // Find a record
    CurrentLogInTable clit = new CurrentLogInTable(db);
    // The fresh instance still holds pKey 0, its initial value, when it goes into get.
    boolean success = clit.get();
    if (!success) return false;

    // Look to see if it has been set
    if (clit.lastLogIn == 0) return false;
    if (clit.userId.equals("")) return false;

    // Found a UserId
    // Check the connection profile
    ConnectionProfileTable profile = new ConnectionProfileTable(db);
    // Only the profile id is set before get; its other fields keep whatever
    // ConnectionProfileTable's constructor gives them.
    profile.id = clit.connectionProfileId;
    success = profile.get();
    if (!success)
      return false;

    // Everything is good so far!
    return true;
  }

  public static List<CurrentLogInTable> filter(SQLiteDatabase db, fieldsEnum[] filterFields) {
    return filter(db, filterFields, false);
  }

  /**
   * Each handler that TableHandler.filter returns becomes a new instance whose public fields are
   * set from that handler's map. The list is empty, not null, when no handler comes back.
   */
  public static List<CurrentLogInTable> filter(SQLiteDatabase db, fieldsEnum[] filterFields, boolean temporaryTable) {
    List<CurrentLogInTable> records = new ArrayList<>();
    for (TableHandler eachHandler : TableHandler.filter(db, temporaryTable ? TEMP_TABLE_NAME : TABLE_NAME, getFields(filterFields), getAllFields())) {
      // Passing temporaryTable binds the instance to the same table, so later get, modify or
      // delete calls on it target the table the row came from.
      CurrentLogInTable item = new CurrentLogInTable(db, temporaryTable);
      setValuesFromFields(eachHandler.getFields(), item);
      records.add(item);
    }
    return records;
  }

  /**
   * The map supplies only the names and types; values are read live from the public fields, so
   * changes made after the last putFields still appear.
   */
  public WritableMap toWritableMap() {
    return mapToWritableMap(this, fields);
  }

  /**
   * A field that reflection cannot find or read is silently skipped rather than thrown.
   */
  private static WritableMap mapToWritableMap(Object ref, HashMap<Integer, Misc.TableField> fields) {
    WritableMap returnMap = new WritableNativeMap();
    for (Map.Entry<Integer, Misc.TableField> eachField : fields.entrySet()) {
      Misc.TableField field = eachField.getValue();
      try {
        switch (field.javaType) {
          case STRING:
            returnMap.putString(field.name, ref.getClass().getField(field.name).get(ref).toString());
            break;
          case INT:
            returnMap.putInt(field.name, ref.getClass().getField(field.name).getInt(ref));
            break;
          case LONG:
            // A LONG goes out as a double, which holds integers exactly only up to 2^53; for
            // example, 9007199254740993 would arrive as 9007199254740992.
            returnMap.putDouble(field.name, ref.getClass().getField(field.name).getLong(ref));
            break;
          case DOUBLE:
            returnMap.putDouble(field.name, ref.getClass().getField(field.name).getDouble(ref));
            break;
        }
      } catch (NoSuchFieldException | IllegalAccessException e) {
        // Fields that can't be read are left out of the map
      }
    }
    return returnMap;
  }

  /**
   * Reads the column at index fieldNo for each constant, so the cursor must already sit on a row
   * whose columns follow fieldsEnum order; userId comes from column 2 and connectionProfileId from
   * column 7. Only the public fields change; the map keeps its old values until the next
   * putFields.
   */
  public void parseFromCursor(Cursor ref) {
    for (fieldsEnum field : fieldsEnum.values()) {
      try {
        switch (field.type) {
          case STRING:
            this.getClass().getField(field.name()).set(this, ref.getString(field.fieldNo));
            break;
          case INT:
            this.getClass().getField(field.name()).setInt(this, ref.getInt(field.fieldNo));
            break;
          case LONG:
            this.getClass().getField(field.name()).setLong(this, ref.getLong(field.fieldNo));
            break;
          case DOUBLE:
            this.getClass().getField(field.name()).setDouble(this, ref.getDouble(field.fieldNo));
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
   * Declaration order matches fieldNo 0 to 7, and each constant's name() serves both as the
   * reflected field name and as the name given to TableHandler.createField.
   */
  public enum fieldsEnum {
    // NOTE: Field names MUST be same as variables
    // Columns
    pKey(0, Misc.JavaFieldType.INT, true),
    lastLogIn(1, Misc.JavaFieldType.LONG),
    userId(2, Misc.JavaFieldType.STRING),
    password(3, Misc.JavaFieldType.STRING),
    firstName(4, Misc.JavaFieldType.STRING),
    lastName(5, Misc.JavaFieldType.STRING),
    nameOnReceipt(6, Misc.JavaFieldType.STRING),
    connectionProfileId(7, Misc.JavaFieldType.INT);

    public final int fieldNo;
    public final Misc.JavaFieldType type;
    public final boolean primaryKey;
    /**
     * Mutable values that getFields reads, one slot per type; only the slot matching type is used,
     * so setting intValue on a STRING constant does not change a filter.
     */
    public int intValue;
    public long longValue;
    public double doubleValue;
    public String stringValue;

    /**
     * Each value-taking constructor stores its argument in the slot for its parameter type and
     * zeroes or empties the other three; without a pk argument primaryKey is false.
     */
    fieldsEnum(int i, Misc.JavaFieldType type, int v) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = false;
      this.intValue = v;
      this.longValue = 0;
      this.doubleValue = 0;
      this.stringValue = "";
    }

    fieldsEnum(int i, Misc.JavaFieldType type, boolean pk, int v) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = pk;
      this.intValue = v;
      this.longValue = 0;
      this.doubleValue = 0;
      this.stringValue = "";
    }

    fieldsEnum(int i, Misc.JavaFieldType type, long v) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = false;
      this.intValue = 0;
      this.longValue = v;
      this.doubleValue = 0;
      this.stringValue = "";
    }

    fieldsEnum(int i, Misc.JavaFieldType type, boolean pk, long v) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = pk;
      this.intValue = 0;
      this.longValue = v;
      this.doubleValue = 0;
      this.stringValue = "";
    }

    fieldsEnum(int i, Misc.JavaFieldType type, double v) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = false;
      this.intValue = 0;
      this.longValue = 0;
      this.doubleValue = v;
      this.stringValue = "";
    }

    fieldsEnum(int i, Misc.JavaFieldType type, boolean pk, double v) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = pk;
      this.intValue = 0;
      this.longValue = 0;
      this.doubleValue = v;
      this.stringValue = "";
    }

    fieldsEnum(int i, Misc.JavaFieldType type, String v) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = false;
      this.intValue = 0;
      this.longValue = 0;
      this.doubleValue = 0;
      this.stringValue = v;
    }

    fieldsEnum(int i, Misc.JavaFieldType type, boolean pk, String v) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = pk;
      this.intValue = 0;
      this.longValue = 0;
      this.doubleValue = 0;
      this.stringValue = v;
    }

    /**
     * Every constant except pKey uses this form: no key flag, and every value slot starts at zero
     * or empty.
     */
    fieldsEnum(int i, Misc.JavaFieldType type) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = false;
      this.intValue = 0;
      this.longValue = 0;
      this.doubleValue = 0;
      this.stringValue = "";
    }

    /**
     * Only pKey uses this form, to set its primary-key flag.
     */
    fieldsEnum(int i, Misc.JavaFieldType type, boolean pk) {
      this.fieldNo = i;
      this.type = type;
      this.primaryKey = pk;
      this.intValue = 0;
      this.longValue = 0;
      this.doubleValue = 0;
      this.stringValue = "";
    }

  }

}
