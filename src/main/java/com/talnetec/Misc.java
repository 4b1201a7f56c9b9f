package com.talnetec;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.PersistableBundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Misc {
    public enum FieldType {
        TEXT,
        INTEGER,
        REAL,
        BLOB;

        private FieldType(){}
    }

    public enum JavaFieldType {
        STRING,
        INT,
        LONG,
        DOUBLE,
        BOOLEAN;

        private JavaFieldType(){}
    }

    /**
     * Only the value field matching the constructor's argument type is set. The others keep their
     * defaults of 0 or "". Constructors without a primaryKey argument leave primaryKey and
     * autoIncrement false.
     */
    public static class TableField {
        public String name = "";
        public FieldType type = FieldType.INTEGER;
        public boolean primaryKey = false;
        public boolean autoIncrement = false;
        public JavaFieldType javaType = JavaFieldType.INT;
        public int intValue = 0;
        public String stringValue = "";
        public long longValue = 0;
        public double doubleValue = 0;

        public TableField(FieldType type, JavaFieldType javaType, String name) {
            init(type, name, javaType, false, false);
        }

        public TableField(FieldType type, JavaFieldType javaType, String name, double value) {
            init(type, name, javaType, false, false, value);
        }

        public TableField(FieldType type, JavaFieldType javaType, String name, int value) {
            init(type, name, javaType, false, false, value);
        }

        public TableField(FieldType type, JavaFieldType javaType, String name, long value) {
            init(type, name, javaType, false, false, value);
        }

        public TableField(FieldType type, JavaFieldType javaType, String name, String value) {
            init(type, name, javaType, false, false, value);
        }

        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey) {
           init(type, name, javaType, primaryKey, false);
        }
        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, double value) {
           init(type, name, javaType, primaryKey, false, value);
        }
        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, int value) {
            init(type, name, javaType, primaryKey, false, value);
        }
        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, long value) {
            init(type, name, javaType, primaryKey, false, value);
        }
        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, String value) {
            init(type, name, javaType, primaryKey, false, value);
        }
        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement) {
            init(type, name, javaType, primaryKey, autoIncrement);
        }
        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement, double value) {
            init(type, name, javaType, primaryKey, autoIncrement, value);
        }
        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement, int value) {
            init(type, name, javaType, primaryKey, autoIncrement, value);
        }
        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement, long value) {
            init(type, name, javaType, primaryKey, autoIncrement, value);
        }
        public TableField(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement, String value) {
            init(type, name, javaType, primaryKey, autoIncrement, value);
        }

        private void init(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement) {
            this.type = type;
            this.name = name;
            this.javaType = javaType;
            this.primaryKey = primaryKey;
            this.autoIncrement = autoIncrement;
        }

        private void init(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement, int value) {
            init(type, name, javaType, primaryKey, autoIncrement);
            this.intValue = value;
        }
        private void init(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement, double value) {
            init(type, name, javaType, primaryKey, autoIncrement);
            this.doubleValue = value;
        }
        private void init(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement, long value) {
            init(type, name, javaType, primaryKey, autoIncrement);
            this.longValue = value;
        }

        private void init(FieldType type, String name, JavaFieldType javaType, boolean primaryKey, boolean autoIncrement, String value) {
            init(type, name, javaType, primaryKey, autoIncrement);
            this.stringValue = value;
        }


    }


    public static final int REC_UPDATE_JOB_ID = 999;
    public static final int DOC_UPDATE_JOB_ID = 998;

    public static final String REC_UPDATE = "REC_UPDATE";
    public static final String DOC_UPDATE = "DOC_UPDATE";

    public static final String SYNC_FAIL_CHANNEL_ID = "BCIP_SYNC_FAILED_CHANNEL";
    public static final String SYNC_FAIL_CHANNEL_NAME = "Sync Failure";

    public static final int SYNC_FAIL_NOTIFICATION_ID = 400;

    //Schedules a sync job of the given type (records or documents)
    public static void scheduleJob(Context context, String updateType) {
        int jobID = REC_UPDATE_JOB_ID;
        int waitInSeconds = 5 * 60;
        int maxDelayInSeconds = 10 * 60;

        // Any updateType other than DOC_UPDATE gets the record job ID and timings.
        if(updateType.equals(DOC_UPDATE)) {
            jobID = DOC_UPDATE_JOB_ID;
            waitInSeconds = 15;
            maxDelayInSeconds = 30;
        }

        // JobInfo.Builder takes milliseconds: 5 * 60 = 300 s becomes 300000 ms, and 15 s becomes
        // 15000 ms.
        waitInSeconds = waitInSeconds * 1000;
        maxDelayInSeconds = maxDelayInSeconds * 1000;

        // Each type always uses the same job ID, so scheduling again replaces that type's pending
        // job instead of adding another.
        ComponentName serviceName = new ComponentName(context, IPJobService.class);
        PersistableBundle b = new PersistableBundle();
        b.putString("jobType", updateType);
        JobInfo job = null;
        JobInfo.Builder jobBuilder = new JobInfo
                .Builder(jobID, serviceName);
        jobBuilder.setExtras(b);
        jobBuilder.setMinimumLatency(waitInSeconds);
        jobBuilder.setOverrideDeadline(maxDelayInSeconds);
        // Context.getSystemService(Class) needs API 23. Below that the job is built up but never
        // scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            job = jobBuilder.build();
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(job);
        }
    }

    public static void scheduleJob(Context context, String updateType, boolean quick) {
        int jobID = REC_UPDATE_JOB_ID;
        int waitInSeconds = 5 * 60;
        int maxDelayInSeconds = 10 * 60;

        if(updateType.equals(DOC_UPDATE)) {
            jobID = DOC_UPDATE_JOB_ID;
            waitInSeconds = 15;
            maxDelayInSeconds = 30;
        }

        waitInSeconds = waitInSeconds * 1000;
        maxDelayInSeconds = maxDelayInSeconds * 1000;

        ComponentName serviceName = new ComponentName(context,IPJobService.class);
        PersistableBundle b = new PersistableBundle();
        b.putString("jobType", updateType);
        JobInfo job = null;
        JobInfo.Builder jobBuilder = new JobInfo
                .Builder(jobID, serviceName);
        jobBuilder.setExtras(b);
        // A quick request runs within 0.5 to 1.5 seconds, whatever the update type.
        if(quick) {
            jobBuilder.setMinimumLatency(500);
            jobBuilder.setOverrideDeadline(1500);
        } else {
            jobBuilder.setMinimumLatency(waitInSeconds);
            jobBuilder.setOverrideDeadline(maxDelayInSeconds);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            job = jobBuilder.build();
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(job);
        }
    }

    /**
     * Returns epoch milliseconds for local midnight in the default time zone. A string that does
     * not start with yyyy-MM-dd gives 0, and text after the date is ignored.
     */
    public static long dateToLong(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long dateLong = 0;
        try {
            Date d = sdf.parse(dateString);
            dateLong = d.getTime();
        } catch(ParseException pe) {

        }
        return dateLong;
    }

    public static String getFieldSelectArgs(HashMap<Integer, TableField> fields) {
        // A null result passed as a selection means no WHERE clause, so the query matches every
        // row.
        if(fields == null) return null;
        if(fields.size() == 0) return null;
        String selectArgs = "";
        for(Map.Entry<Integer, TableField> entry : fields.entrySet()) {
            if(!selectArgs.equals("")) {
                selectArgs += " AND ";
            }
            // Placeholders follow the map's iteration order, so bind arguments must be given in
            // that same order.
            selectArgs += entry.getValue().name + " = ?";
        }
        return selectArgs;
    }
    public static String getFieldSelectArgs(String[] fields) {
        if(fields == null) return null;
        if(fields.length == 0) return null;
        String selectArgs = "";
        for(String field : fields) {
            if(!selectArgs.equals("")) {
                selectArgs += " AND ";
            }
            // For {"a", "b"} this gives "a = ? AND b = ?".
            selectArgs += field + " = ?";
        }
        return selectArgs;
    }

    /**
     * Gives a 17-digit local timestamp down to the millisecond. Two calls within the same
     * millisecond return the same value.
     */
    public static String getDateTimeId() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        return sdf.format(date);
    }

    public static String getDateString(long dateLong) {
        SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(dateLong);
        return sdf.format(date);
    }

    public static String getTimeString(long dateLong) {
        SimpleDateFormat sdf =  new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(dateLong);
        return sdf.format(date);
    }

    /**
     * Unparseable input gives 0, the same as the epoch itself.
     */
    public static long getDateLongFromString(String dateString) {
        SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        long dateLong = 0;
        try {
            date = sdf.parse(dateString);
            dateLong = date.getTime();
        } catch(ParseException e) {

        }
        return dateLong;
    }

    /**
     * Builds a SELECT, not a DELETE, of the rows in tableName that have no temp row with equal
     * primary key values. The LEFT JOIN leaves the temp columns NULL for those rows. Only fields
     * marked primaryKey take part in the join.
     */
    public static String tempDeletionSql(String tableName, String tempTableName, HashMap<Integer, TableField> fields) {
        String selectSql = "SELECT * FROM " + tableName;
        String deleteJoinSql = " LEFT JOIN " + tempTableName;
        String deleteJoinOnSql = " ON ";
        String deleteWhereSql = " WHERE ";
        for(Map.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField tf = entry.getValue();
            if(tf.primaryKey) {
                String tableNamePK = tableName + "." + tf.name;
                String tempTablePK = tempTableName + "." + tf.name;
                if(!deleteWhereSql.equals(" WHERE ")) {
                    deleteWhereSql += " AND ";
                }
                deleteWhereSql += tempTablePK + " IS NULL";

                if(!deleteJoinOnSql.equals(" ON ")) {
                    deleteJoinOnSql += " AND ";
                }
                deleteJoinOnSql += tableNamePK + " = " + tempTablePK;
            }
        }

        String deleteTempSelectSql =  selectSql + deleteJoinSql + deleteJoinOnSql + deleteWhereSql;

        return deleteTempSelectSql;
    }

    /**
     * Copies temp rows whose primary key is not yet in tableName. SELECT * maps columns by
     * position, so both tables must have the same columns in the same order, for example both made
     * by createTable from the same fields map.
     */
    public static String insertFromTempTableSql(String tableName, String tempTableName, HashMap<Integer, TableField> fields) {
        String insertSql = "INSERT INTO " + tableName;
        String selectTempSql = " SELECT * FROM " + tempTableName;
        String selectTempWhereSql = " WHERE NOT EXISTS (SELECT * FROM " + tableName + " WHERE ";
        for(Map.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField tf = entry.getValue();
            if(tf.primaryKey) {
                if(!selectTempWhereSql.endsWith(" WHERE ")) {
                    selectTempWhereSql += " AND ";
                }
                selectTempWhereSql += tableName + "." + tf.name + " = " + tempTableName + "." + tf.name;
            }
        }
        String sql = insertSql + selectTempSql + selectTempWhereSql + ")";
        return sql;
    }

    /**
     * Builds one UPDATE that copies every column, primary keys included, from the temp row with
     * the same primary key values. Each column gets its own correlated subquery.
     */
    public static String modifyFromTempTableSql(String tableName, String tempTableName, HashMap<Integer, TableField> fields) {
        String updateSql = "UPDATE " + tableName;
        String setSql = " SET ";
        String whereSql = " WHERE ";
        for(Map.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField tf = entry.getValue();
            if(!setSql.equals(" SET ")) {
                setSql += ", ";
            }

            String innerWheresSql = " WHERE ";
            for(Map.Entry<Integer, TableField> mentry : fields.entrySet()) {
                TableField mtf = mentry.getValue();
                if(mtf.primaryKey) {
                    if(!innerWheresSql.equals(" WHERE ")) {
                        innerWheresSql += " AND ";
                    }
                    // Unqualified names resolve to the temp table in the subquery, while
                    // tableName.name refers to the outer row being updated. This is how each
                    // subquery picks the matching temp row.
                    innerWheresSql += mtf.name + " = " + tableName + "." + mtf.name;
                }
            }

            String setFieldSql = "SELECT " + tf.name + " FROM " + tempTableName + innerWheresSql;
            setSql += tf.name + " = (" + setFieldSql + ")";
        }
        for(Map.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField tf = entry.getValue();
            if(tf.primaryKey) {
                if(!whereSql.equals(" WHERE ")) {
                    whereSql += " AND ";
                }
                whereSql += tf.name + " = " + tableName + "." + tf.name;
            }
        }
        // The WHERE EXISTS limits the update to rows that have a matching row in the temp table.
        // Without it, every unmatched row would have each column set to NULL by the empty
        // subqueries.
        String sql = updateSql + setSql + " WHERE EXISTS (SELECT * FROM " + tempTableName + whereSql + ")";
        return sql;
    }

    /**
     * Columns are written in the fields map's iteration order. Tables that are later copied
     * between with SELECT * must be created from the same map.
     */
    public static void createTable(SQLiteDatabase db, String tableName, HashMap<Integer, TableField> fields, boolean isTemp) {
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " ";
        if(isTemp) {
            sql = "CREATE TEMPORARY TABLE IF NOT EXISTS " + tableName + " ";
        }
        String innerFieldText = "";
        String primaryKeyText = "";
        boolean usingAutoIncrementPK = false;
        List<TableField> autoIncrementFields = new ArrayList<>();
        List<TableField> primaryKeys = new ArrayList<>();
        for(Map.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField tf = entry.getValue();
            if(tf.primaryKey) {
                primaryKeys.add(tf);
                if(tf.autoIncrement){
                    autoIncrementFields.add(tf);
                }
            }
        }

        // SQLite allows AUTOINCREMENT only on a single INTEGER PRIMARY KEY column, so anything
        // else is rejected before any SQL is run.
        if(autoIncrementFields.size() > 0) {
            if(autoIncrementFields.size() > 1) {
                throw new IllegalArgumentException("Auto Increment Primary keys can only be set on one field");
            }
            if(primaryKeys.size() > 1) {
                throw new IllegalArgumentException("Only one primary key can be present when using auto increment");
            }
            if(primaryKeys.size() == 0) {
                throw new IllegalArgumentException("Primary key must be set when using auto increment");
            }
            usingAutoIncrementPK = true;
        }

        for(Map.Entry<Integer, TableField> entry : fields.entrySet()) {
            TableField tf = entry.getValue();
            if(!innerFieldText.equals("")) {
                innerFieldText += ",";
            }
            // The FieldType constant name is written as the SQLite column type, so renaming a
            // constant changes the schema.
            innerFieldText += tf.name + " " + tf.type;
            if(tf.primaryKey) {
                if(usingAutoIncrementPK) {
                    innerFieldText += " PRIMARY KEY AUTOINCREMENT";
                } else {
                    if (!primaryKeyText.equals("")) {
                        primaryKeyText += ", ";
                    }
                    primaryKeyText += tf.name;
                }
            }
        }

        // The table-level PRIMARY KEY clause lists every key column for composite keys.
        sql += "(" + innerFieldText + ", PRIMARY KEY(" + primaryKeyText + "))";
        if(usingAutoIncrementPK) {
            // The primary key is declared inline on the auto increment field
            sql = sql.replace(", PRIMARY KEY()","");
        }
        db.execSQL(sql);
    }

    /**
     * Deleting zero rows still counts as success. Only a result of -1 returns false.
     */
    public static boolean deleteAllFromTable(SQLiteDatabase db, String tableName){
        long result = db.delete(tableName,null, null);
        if(result == -1) {
            return false;
        }
        return true;
    }
}
