/*
 * Maps plain Java objects to SQLite tables by reflection over fields annotated with
 * DatabaseColumn, DatabaseLookup, DatabaseLookupManyToMany and DatabaseDerivedValue. Each table
 * sorts its item class's fields once, at construction and for one schema version, and those lists
 * then drive table creation, upgrades that add columns, and conversion of every field to and from
 * a string. Saving an item first saves the items its columns reference, through the tables the
 * helper registers for their classes, and stores their keys. Loading rebuilds those references,
 * then fills one-to-many, many-to-many and derived fields. Both directions pass a params object
 * down every nested call; it shares a map of visited items and counts down the allowed depth, so
 * reference cycles end.
 */
package nz.co.meldavia.android.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABooleanUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

/**
 * Base for one table per item class T: a subclass supplies only the helper, the class and the
 * schema version, and the annotated fields of T drive everything else.
 */
public abstract class JSATypedDbBase<T> extends JSADbBase<T, JSATypedDbBase.TypedQueryParams, JSATypedDbBase.TypedUpdateParams> {

    /**
     * getDatabaseColumnType produces only these three SQLite type names itself; the subclass hook
     * may return others.
     */
    public static final String COLUMN_TYPE_TEXT = "TEXT";
    public static final String COLUMN_TYPE_INTEGER = "INTEGER";
    public static final String COLUMN_TYPE_REAL = "REAL";

    /**
     * A default value equal to one of these is written unquoted in CREATE TABLE, and is rejected
     * for columns added by an upgrade.
     */
    public static final String DEFAULT_CURRENT_DATE = "CURRENT_DATE";
    public static final String DEFAULT_CURRENT_TIME = "CURRENT_TIME";
    public static final String DEFAULT_CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    /**
     * Writes a date as digits from the year down to the milliseconds, followed by the numeric zone
     * offset such as +1200.
     */
    protected static final String DATE_ENCODING_FORMAT = "yyyyMMddHHmmssSSSZ";
    /**
     * Tried in order when parsing; the second pattern accepts values stored without the
     * millisecond digits.
     */
    protected static final String[] DATE_DECODING_FORMATS = new String[] {
            DATE_ENCODING_FORMAT,
            "yyyyMMddHHmmssZ",
    };

    protected final Class<T> mCls;
    protected final JSATypedDbHelper mHelper;
    protected final int mCurrentVersion;
    /**
     * This is the last field annotated as a key (plain or auto-incremented) in the active version
     * range, or null. Without it, rows are addressed by SQLite's hidden _ROWID_ and deletes are
     * refused.
     */
    protected final Field mPrimaryKeyField;
    /**
     * True when the key is stored as INTEGER; in that case the id an insert returns is written
     * back into the key field.
     */
    protected final boolean mPrimaryKeyIsRowId;
    /**
     * These are the fields that hold columns at the current version, in the order
     * getDeclaredAndInheritedFields gave them. That order is the column order in CREATE TABLE.
     */
    protected final List<Field> mColumnFields;
    /**
     * Lookup, many-to-many and derived fields are not columns; they are filled only when loading
     * recursively with depth left.
     */
    protected final List<Field> mLookupFields;
    protected final List<Field> mLookupManyToManyFields;
    protected final List<Field> mDerivedValueFields;

    /**
     * Fields are sorted once, so the annotations read at this version fix the schema for the
     * table's lifetime. mCurrentVersion and mPrimaryKeyField are assigned before the row-id test
     * because getDatabaseColumnType reads both when the key is itself a reference to another item
     * class. A null helper or class throws IllegalArgumentException.
     */
    public JSATypedDbBase(JSATypedDbHelper helper, Class<T> cls, int currentVersion) {
        super();
        if (helper == null || cls == null) {
            throw new IllegalArgumentException();
        }
        ColumnFieldsWrapper wrapper = getDatabaseColumnFields(cls, currentVersion);
        mCurrentVersion = currentVersion;
        mPrimaryKeyField = wrapper.getPrimaryKeyField();
        mPrimaryKeyIsRowId = mPrimaryKeyField != null && getDatabaseColumnType(mPrimaryKeyField).equals(JSATypedDbBase.COLUMN_TYPE_INTEGER);
        mColumnFields = wrapper.getColumnFields();
        mLookupFields = wrapper.getLookupFields();
        mLookupManyToManyFields = wrapper.getLookupManyToManyFields();
        mDerivedValueFields = wrapper.getDerivedValueFields();
        mHelper = helper;
        mCls = cls;
    }

    /**
     * The table is named after the runtime subclass: a subclass PersonTable stores its rows in
     * table PersonTable, so renaming the subclass points it at a different table.
     */
    @Override
    public String getTableName() {
        return getClass().getSimpleName();
    }

    /**
     * _ROWID_ is SQLite's built-in alias for the row id, used when T declares no key column.
     */
    @Override
    protected String getUniqueColumnName() {
        return mPrimaryKeyField == null ? "_ROWID_" : getDatabaseColumnName(mPrimaryKeyField);
    }

    /**
     * Returns the key encoded the same way it is stored, so it can be compared with values in
     * other tables' foreign key columns. The result is null when there is no key field, when the
     * key is null, or when encoding fails; a failure is logged.
     */
    @Override
    protected String getUniqueId(T item) {
        String uid = null;
        try {
            if (mPrimaryKeyField != null) {
                uid = encodeColumnField(mPrimaryKeyField, item);
            }
        }
        catch (Exception ex) {
            JSALogUtil.e("error retrieving unique id for item on table " + getTableName() + ": " + item, ex, getClass(), JSATypedDbBase.class);
        }
        return uid;
    }

    @Override
    protected ContentValues getContentValuesForInsert(T item, SQLiteDatabase writableDb, JSATypedDbBase.TypedUpdateParams params) {
        return getContentValuesForInsertOrUpdate(item, writableDb, params);
    }

    @Override
    protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase writableDb, JSATypedDbBase.TypedUpdateParams params) {
        return getContentValuesForInsertOrUpdate(item, writableDb, params);
    }

    /**
     * Converts every active column to a string or null. The item's own key is registered as busy
     * before the fields are walked, so a referenced item that points back to this one is not saved
     * again in a loop; a new item whose key is still null is registered under null. Any exception
     * aborts the whole conversion and returns null instead of partial values.
     */
    protected <F> ContentValues getContentValuesForInsertOrUpdate(T item, SQLiteDatabase writableDb, JSATypedDbBase.TypedUpdateParams params) {
        ContentValues cvs = new ContentValues();
        if (params == null) {
            params = new TypedUpdateParams();
        }
        if (mPrimaryKeyField != null) {
            String uid = getUniqueId(item);
            params.mUpdateMap.add(this, uid);
        }
        try {
            for(Field f : mColumnFields) {
                JSATuple<String, String> name_value = getContentValueForInsertOrUpdate(item, f, writableDb, params);
                // Values are put as strings; SQLite's column affinity turns them back into numbers
                // in INTEGER and REAL columns.
                cvs.put(name_value.getA(), name_value.getB());
            }
            return cvs;
        }
        catch (Exception ex) {
            JSALogUtil.e("error get content items for insert or update: " + getTableName(), ex, getClass(), JSATypedDbBase.class);
            return null;
        }
    }

    /**
     * A field whose type has its own table in the helper, and whose value is not null, gets the
     * referenced item's key as its column value. That item is saved first, with one step less
     * depth, unless it is already being saved or depth has reached 0. Every other field, and every
     * null reference, is encoded directly. Example: at depth 1, the referenced item is saved at
     * depth 0, and its own references are stored by key only.
     */
    protected <F> JSATuple<String, String> getContentValueForInsertOrUpdate(T item, Field f, SQLiteDatabase writableDb, TypedUpdateParams params) throws Exception {
        F fobj = (F) f.get(item);
        final JSATypedDbHelper fhelper;
        final JSATypedDbBase<F> ftable;
        JSATuple<JSATypedDbHelper, ?> helperTableTuple = mHelper.getHelperTableTuple(f.getType());
        fhelper = helperTableTuple != null ? helperTableTuple.getA() : null;
        ftable = helperTableTuple != null ? (JSATypedDbBase<F>)helperTableTuple.getB() : null;
        if (ftable != null && fobj != null) {
            String fuid = ftable.getUniqueId(fobj);
            // Busy means this call chain is already saving that referenced item further up.
            boolean fitemIsBusy = params.mUpdateMap.contains(ftable, fuid);
            if (!fitemIsBusy && params.mMaxRecursiveSteps != 0) {
                ftable.insertOrUpdateItem(fobj, fhelper.getWritableDatabase(), TypedUpdateParams.recurse(params));
                // A new referenced item only has its generated key once the nested insert is done.
                fuid = ftable.getUniqueId(fobj);
            }
            return new JSATuple<String, String>(getDatabaseColumnName(f), fuid);
        }
        else {
            return new JSATuple<String, String>(getDatabaseColumnName(f), encodeColumnField(f, item));
        }
    }

    /**
     * The encoding is chosen in a fixed order: a named encoding method, then Date and Calendar in
     * DATE_ENCODING_FORMAT, then the enum constant name, then the subclass hook, and finally
     * toString. Enums are stored by name, so a stored value must keep matching a constant for
     * decoding to succeed. A null value yields null, which becomes SQL NULL.
     */
    @SuppressLint("SimpleDateFormat")
    protected final String encodeColumnField(Field f, T item) throws Exception {
        Object obj;
        DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
        // The annotation must be present; every field in mColumnFields, the key included, carries
        // it.
        String encodingMethodName = ann.encodingMethodName();
        if (encodingMethodName != null && !encodingMethodName.equals("")) {
            return encodeColumnFieldWithMethod(f, item);
        }
        obj = f.get(item);
        if (obj == null) {
            return null;
        }
        else if (obj instanceof Date) {
            // A new formatter is made on every call because SimpleDateFormat keeps internal state
            // and is not safe to share between threads.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_ENCODING_FORMAT);
            return sdf.format((Date)obj);
        }
        else if (obj instanceof Calendar) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_ENCODING_FORMAT);
            return sdf.format(((Calendar)obj).getTime());
        }
        else if (obj instanceof Enum) {
            return ((Enum)obj).name();
        }
        String sval = encodeColumnFieldCustom(f, item);
        if (sval == null) {
            sval = obj.toString();
        }
        return sval;
    }

    /**
     * Hook for types the built-in cases miss; returning null falls back to toString.
     */
    protected String encodeColumnFieldCustom(Field f, T item) throws Exception {
        return null;
    }

    /**
     * Finds a method by name on the runtime table class or its ancestors. The parameter type is
     * the annotation's argument type or, by default, the value's runtime class. The method is
     * invoked on this table instance and must return a String. Example: a field declared as List
     * but holding an ArrayList looks up name(ArrayList) unless encodingMethodArgumentType names
     * List.
     */
    protected String encodeColumnFieldWithMethod(Field f, T item) throws Exception {
        DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
        Object obj = f.get(item);
        if (obj == null) {
            return null;
        }
        Class<?> cls = ann.encodingMethodArgumentType();
        if (cls.equals(Object.class)) {
            cls = obj.getClass();
        }
        Method m = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), ann.encodingMethodName(), cls);
        m.setAccessible(true);
        return (String) m.invoke(this, obj);
    }

    @Override
    public List<T> loadItemsFromCursor(Cursor c, SQLiteDatabase readableDb, boolean recursive, JSATypedDbBase.TypedQueryParams params) {
        // When the caller passes no params, one object is created here for the whole cursor rather
        // than left to each row.
        return super.loadItemsFromCursor(c, readableDb, recursive, params == null ? new TypedQueryParams() : params);
    }

    /**
     * Builds one item from the cursor's current row. The key is read first and looked up in the
     * query map, so an item already built in this load comes back as the same instance, even one
     * still being filled further up the call chain. Otherwise the no-argument constructor creates
     * the item, private or not, and the item is registered before any reference is followed. Any
     * exception makes the result null.
     */
    @Override
    public T loadItemFromCursor(Cursor c, SQLiteDatabase readableDb, boolean recursive, JSATypedDbBase.TypedQueryParams params) {
        T item = null;
        // A null cursor, or one with no columns, returns null before any params are created.
        if (c == null || c.getColumnCount() == 0) {
            return null;
        }
        if (params == null) {
            params = new TypedQueryParams();
        }
        try {
            Object uid = null;
            if (mPrimaryKeyField != null) {
                // Read without recursion, so a key that refers to another item never starts a
                // nested load.
                uid = getItemColumnFieldValueFromCursor(mPrimaryKeyField, c, readableDb, false, params);
                // The map key is the toString of the decoded value; for simple keys this matches
                // the encoded key, for example 42 and "42".
                item = params.mQueryMap.get(this, uid != null ? uid.toString() : null);
                if (item != null) {
                    return item;
                }
            }
            Constructor<T> cons = mCls.getDeclaredConstructor();
            cons.setAccessible(true);
            item = cons.newInstance();
            if (mPrimaryKeyField != null) {
                setItemColumnFieldValue(item, mPrimaryKeyField, uid);
                // Registering here, before the column loop, means a cycle that leads back to this
                // item ends at this instance instead of recursing forever.
                params.mQueryMap.add(this, item);
            }
            for (Field f : mColumnFields) {
                setItemColumnFieldFromCursor(item, f, c, readableDb, recursive, params);
            }
            // With depth 0 the item keeps only its own columns; relations and derived values need
            // a recursive load with depth left.
            if (recursive && params.mMaxRecursiveSteps != 0) {
                for (Field f : mLookupFields) {
                    setItemLookupField(item, f, readableDb, recursive, params);
                }
            }
            if (recursive && params.mMaxRecursiveSteps != 0) {
                for (Field f : mLookupManyToManyFields) {
                    setItemLookupManyToManyField(item, f, readableDb, recursive, params);
                }
            }
            if (recursive && params.mMaxRecursiveSteps != 0) {
                for (Field f : mDerivedValueFields) {
                    setItemDerivedValueField(item, f, readableDb, recursive, params);
                }
            }
        }
        catch (Exception ex) {
            JSALogUtil.e("error loading item from cursor: " + getTableName(), ex, getClass(), JSATypedDbBase.class);
            item = null;
        }
        return item;
    }

    protected void setItemColumnFieldFromCursor(T item, Field f, Cursor c, SQLiteDatabase readableDb, boolean recursive, JSATypedDbBase.TypedQueryParams params) throws Exception {
        Object value = getItemColumnFieldValueFromCursor(f, c, readableDb, recursive, params);
        setItemColumnFieldValue(item, f, value);
    }

    /**
     * A null value leaves the field as the constructor set it, so a NULL column never overwrites a
     * default and a primitive field is never handed null.
     */
    protected void setItemColumnFieldValue(T item, Field f, Object value) throws Exception {
        if (value != null) {
            f.set(item, value);
        }
    }

    /**
     * Returns null when the cursor lacks the column, for example a query that selects only some
     * columns, or when the value is NULL. Every value is read as a string and decoded by the
     * field's type. A field whose type has its own table is resolved as a reference: taken from
     * the query map if already built, or else loaded by id with one step less depth. On a
     * non-recursive load, or at depth 0, it stays null.
     */
    protected <F> Object getItemColumnFieldValueFromCursor(Field f, Cursor c, SQLiteDatabase readableDb, boolean recursive, JSATypedDbBase.TypedQueryParams params) throws Exception {
        int index = c.getColumnIndex(getDatabaseColumnName(f));
        if (index == -1) {
            return null;
        }
        String sid = c.getString(index);
        if (sid == null) {
            return null;
        }
        Object value = null;
        final JSATypedDbHelper fhelper;
        final JSATypedDbBase<F> ftable;
        JSATuple<JSATypedDbHelper, ?> helperTableTuple = mHelper.getHelperTableTuple(f.getType());
        fhelper = helperTableTuple != null ? helperTableTuple.getA() : null;
        ftable = helperTableTuple != null ? (JSATypedDbBase<F>)helperTableTuple.getB() : null;
        if (ftable == null) {
            value = decodeColumnField(f, sid);
        }
        else if (recursive && params.mMaxRecursiveSteps != 0) {
            value = params.mQueryMap.get(ftable, sid);
            if (value == null) {
                value = ftable.getItem(sid, fhelper.getReadableDatabase(), recursive, TypedQueryParams.recurse(params));
            }
        }
        return value;
    }

    /**
     * Fills a one-to-many list with every item in the table registered for cls whose given column
     * equals this item's key, loaded recursively with one step less depth. If that class has no
     * table in the helper, the field is left untouched.
     */
    protected <F> void setItemLookupField(T item, Field f, SQLiteDatabase readableDb, boolean recursive, TypedQueryParams params) throws Exception {
        if (recursive && params.mMaxRecursiveSteps != 0) {
            DatabaseLookup fann = f.getAnnotation(DatabaseLookup.class);
            final JSATypedDbHelper fhelper;
            final JSATypedDbBase<F> ftable;
            JSATuple<JSATypedDbHelper, ?> helperTableTuple = mHelper.getHelperTableTuple(fann.cls());
            fhelper = helperTableTuple != null ? helperTableTuple.getA() : null;
            ftable = helperTableTuple != null ? (JSATypedDbBase<F>)helperTableTuple.getB() : null;
            if (fhelper != null && ftable != null) {
                // recursive is passed as true here whatever the caller gave; only the depth limits
                // the nested load.
                List<?> fitems = ftable.getSelectedItems(fann.column(), getUniqueId(item), fhelper.getReadableDatabase(), true, TypedQueryParams.recurse(params));
                f.setAccessible(true);
                f.set(item, fitems);
            }
        }
    }

    /**
     * Fills a many-to-many list in two steps. The join table yields the other side's ids for the
     * rows that match this item's key, and those items are then loaded by id. Column names from
     * the annotation go into the SQL text directly, while the key is bound as an argument. If
     * either class has no registered table, the field is left untouched.
     */
    protected <F> void setItemLookupManyToManyField(T item, Field f, SQLiteDatabase readableDb, boolean recursive, JSATypedDbBase.TypedQueryParams params) throws Exception {
        if (recursive && params.mMaxRecursiveSteps != 0) {
            DatabaseLookupManyToMany fann = f.getAnnotation(DatabaseLookupManyToMany.class);
            final JSATypedDbHelper ihelper, fhelper;
            final JSATypedDbBase<F> itable, ftable;
            JSATuple<JSATypedDbHelper, ?> helperTableTuple;
            helperTableTuple = mHelper.getHelperTableTuple(fann.joinTableItemClass());
            ihelper = helperTableTuple != null ? helperTableTuple.getA() : null;
            itable = helperTableTuple != null ? (JSATypedDbBase<F>)helperTableTuple.getB() : null;
            if (ihelper == null || itable == null) {
                return;
            }
            helperTableTuple = mHelper.getHelperTableTuple(fann.itemClass());
            fhelper = helperTableTuple != null ? helperTableTuple.getA() : null;
            ftable = helperTableTuple != null ? (JSATypedDbBase<F>)helperTableTuple.getB() : null;
            if (fhelper != null && ftable != null) {
                String sql = "SELECT " + fann.joinTableItemColumn() + " AS id FROM " + itable.getTableName() + " WHERE " + fann.joinTableMatchColumn() + " = ?";
                String[] args = new String[] { getUniqueId(item) };
                Cursor mmc = ihelper.getReadableDatabase().rawQuery(sql, args);
                List<Map<String, String>> values;
                try {
                    values = getCursorValues(mmc);
                }
                finally {
                    if (mmc != null && !mmc.isClosed()) {
                        mmc.close();
                    }
                }
                // Each row gives the value under the alias id set in the SELECT.
                List<String> ids = JSAArrayUtil.map(values, new JSAArrayUtil.MapFunction<Map<String, String>, String>(){
                    @Override
                    public String map(Map<String, String> value) {
                        return value.get("id");
                    }
                });
                List<?> fitems = ftable.getItems(ids, fhelper.getReadableDatabase(), true, TypedQueryParams.recurse(params));
                f.setAccessible(true);
                f.set(item, fitems);
            }
        }
    }

    /**
     * Calls the method named in the annotation with the item and the database, and stores its
     * result in the field. The lookup uses the item's exact runtime class as the first parameter
     * type. The receiver is null, so the method must be static; an instance method would fail with
     * NullPointerException.
     */
    protected <F> void setItemDerivedValueField(T item, Field f, SQLiteDatabase readableDb, boolean recursive, JSATypedDbBase.TypedQueryParams params) throws Exception {
        if (recursive && params.mMaxRecursiveSteps != 0) {
            DatabaseDerivedValue ann = f.getAnnotation(DatabaseDerivedValue.class);
            Method m = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), ann.methodName(), item.getClass(), SQLiteDatabase.class);
            m.setAccessible(true);
            Object value = m.invoke(null, item, readableDb);
            f.setAccessible(true);
            f.set(item, value);
        }
    }

    /**
     * Mirrors encodeColumnField in the same order: named decoding method, Date, Calendar or
     * GregorianCalendar, enum by name, subclass hook, then JSAStringUtil.decodeString by field
     * type. A name that matches no enum constant throws, and loadItemFromCursor then returns null
     * for the whole row.
     */
    protected final Object decodeColumnField(Field f, String sval) throws Exception {
        Object obj;
        DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
        String decodingMethodName = ann.decodingMethodName();
        if (decodingMethodName != null && !decodingMethodName.equals("")) {
            return decodeColumnFieldWithMethod(f, sval);
        }
        else if (f.getType().equals(Date.class)) {
            return decodeColumnFieldDate(f, sval);
        }
        else if (f.getType().equals(Calendar.class) || f.getType().equals(GregorianCalendar.class)) {
            return decodeColumnFieldCalendar(f, sval);
        }
        else if (f.getType().isEnum()) {
            return Enum.valueOf((Class<? extends Enum>)f.getType(), sval);
        }
        obj = decodeColumnFieldCustom(f, sval);
        if (obj == null) {
            obj = JSAStringUtil.decodeString(sval, f.getType());
        }
        return obj;
    }

    /**
     * Tries each decoding format in turn and returns the first that parses. If none parses, the
     * null result leaves the field at its constructor value. The stored offset is applied while
     * parsing.
     */
    @SuppressLint("SimpleDateFormat")
    protected Object decodeColumnFieldDate(Field f, String sval) throws Exception {
        for (String formatString : DATE_DECODING_FORMATS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(formatString);
                return sdf.parse(sval);
            }
            catch (ParseException ex) {
            }
        }
        return null;
    }

    /**
     * Works like the Date case, but wraps the instant in a GregorianCalendar in the default time
     * zone, so only the instant is kept, not the stored offset.
     */
    @SuppressLint("SimpleDateFormat")
    protected Object decodeColumnFieldCalendar(Field f, String sval) throws Exception {
        for (String formatString : DATE_DECODING_FORMATS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(formatString);
                Date date = sdf.parse(sval);
                Calendar cal = new GregorianCalendar();
                cal.setTime(date);
                return cal;
            }
            catch (ParseException ex) {
            }
        }
        return null;
    }

    /**
     * Hook for custom types; returning null falls back to JSAStringUtil.decodeString.
     */
    protected Object decodeColumnFieldCustom(Field f, String sval) throws Exception {
        return null;
    }

    /**
     * Looks up a method with one String parameter by name on the table class. It is invoked with a
     * null receiver, so unlike the encoding method it must be static.
     */
    protected Object decodeColumnFieldWithMethod(Field f, String sval) throws Exception {
        DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
        Method m = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), ann.decodingMethodName(), new Class[]{String.class});
        m.setAccessible(true);
        return m.invoke(null, sval);
    }

    /**
     * Compares only the annotation's name attribute, not the field name used when that attribute
     * is empty; returns null when nothing matches.
     */
    protected Field getColumnField(String columnName) {
        for (Field f : mColumnFields) {
            DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
            if (ann.name().equals(columnName)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Creates the table with the columns active in mCurrentVersion; a null or closed database
     * throws rather than being skipped.
     */
    @Override
    public void createTable(SQLiteDatabase writableDb) throws SQLException {
        if (writableDb == null || !writableDb.isOpen()) {
            throw new RuntimeException("unable to create table: " + getTableName());
        }
        writableDb.execSQL(buildCreateTableSQL(getCreateTableColumns(mCurrentVersion)));
    }

    /**
     * Builds pairs of column name and column definition. Example: an integer field annotated
     * isPrimaryKeyAutoIncremented becomes its name with INTEGER PRIMARY KEY AUTOINCREMENT. A
     * String field with isNonNull and defaultValue x becomes TEXT NOT NULL DEFAULT 'x'. UNIQUE and
     * NOT NULL are added only to columns that are not the key.
     */
    protected List<JSATuple<String, String>> getCreateTableColumns(int version) {
        List<JSATuple<String, String>> columns = new ArrayList<JSATuple<String, String>>();
        for (Field f : mColumnFields) {
            DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
            List<String> fieldList = new ArrayList<String>();
            fieldList.add(getDatabaseColumnType(f));
            boolean unique = ann.isPrimaryKey() || ann.isPrimaryKeyAutoIncremented();
            if (unique && ann.isPrimaryKeyAutoIncremented()) {
                fieldList.add("PRIMARY KEY AUTOINCREMENT");
            }
            else if (unique) {
                fieldList.add("PRIMARY KEY");
            }
            if (!unique && ann.isUnique()) {
                fieldList.add("UNIQUE");
            }
            if (!unique && ann.isNonNull()) {
                fieldList.add("NOT NULL");
            }
            if (!ann.defaultValue().equals("")) {
                // Defaults are written single-quoted, except the CURRENT_* keywords, which SQLite
                // takes unquoted as the current date or time.
                boolean current = ann.defaultValue().equals(JSATypedDbBase.DEFAULT_CURRENT_DATE) || ann.defaultValue().equals(JSATypedDbBase.DEFAULT_CURRENT_TIME) || ann.defaultValue().equals(JSATypedDbBase.DEFAULT_CURRENT_TIMESTAMP);
                fieldList.add(current ? "DEFAULT " + ann.defaultValue() : "DEFAULT '" + ann.defaultValue() + "'");
            }
            columns.add(new JSATuple<String, String>(getDatabaseColumnName(f), 
                    JSAArrayUtil.join(fieldList, " ")));
        }
        return columns;
    }

    /**
     * Resolves the column type in this order: String; integer and floating-point types; booleans
     * and enums, both as TEXT. Next come a field of the table's own class, typed like this table's
     * key, and any class that has a key column, typed like that key. After those, a field with
     * both encoding and decoding methods, then Date and Calendar, then the subclass hook. Anything
     * left throws IllegalArgumentException; this can also happen at construction, when the key
     * field is typed.
     */
    protected final String getDatabaseColumnType(Field f) {
        Class<?> type = f.getType();
        if (type.equals(String.class)) {
            return JSATypedDbBase.COLUMN_TYPE_TEXT;
        }
        else if (JSAIntegerUtil.isInteger(type)) {
            return JSATypedDbBase.COLUMN_TYPE_INTEGER;
        }
        else if (JSAIntegerUtil.isFloatingPoint(type)) {
            return JSATypedDbBase.COLUMN_TYPE_REAL;
        }
        else if (JSABooleanUtil.isBoolean(type)) {
            return JSATypedDbBase.COLUMN_TYPE_TEXT;
        }
        else if (type.isEnum()) {
            return JSATypedDbBase.COLUMN_TYPE_TEXT;
        }
        else if (type.equals(getClass()) && mPrimaryKeyField == null) {
            throw new IllegalArgumentException("foreign key has no unique id to reference");
        }
        else if (type.equals(getClass()) && f.equals(mPrimaryKeyField)) {
            throw new IllegalArgumentException("unique id cannot reference itself as a foreign key");
        }
        else if (type.equals(getClass())) {
            return getDatabaseColumnType(mPrimaryKeyField);
        }
        // The field's class is scanned at this table's version; a class with a key column counts
        // as a referenced item.
        ColumnFieldsWrapper wrapper = JSATypedDbBase.getDatabaseColumnFields(type, mCurrentVersion);
        if (wrapper.getPrimaryKeyField() != null) {
            return getDatabaseColumnType(wrapper.getPrimaryKeyField());
        }
        else {
            DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
            if (ann != null) {
                if (!ann.encodingMethodName().equals("") && !ann.decodingMethodName().equals("")) {
                    return JSATypedDbBase.COLUMN_TYPE_TEXT;
                }
            }
        }
        if (type.equals(Date.class)) {
            return JSATypedDbBase.COLUMN_TYPE_TEXT;
        }
        else if (type.equals(Calendar.class) || type.equals(GregorianCalendar.class)) {
            return JSATypedDbBase.COLUMN_TYPE_TEXT;
        }
        String columnTypeCustom = getDatabaseColumnTypeCustom(f);
        if (columnTypeCustom == null) {
            throw new IllegalArgumentException("field column type cannot be resolved: " + f.getName() + ", use simple type or provide encodingMethodName and decodingMethodName");
        }
        return columnTypeCustom;
    }

    /**
     * Hook for further types; returning null makes the field unsupported.
     */
    protected String getDatabaseColumnTypeCustom(Field f) {
        return null;
    }

    /**
     * An explicit name wins; otherwise the Java field name becomes the column name.
     */
    protected String getDatabaseColumnName(Field f) {
        DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
        return ann.name() != null && !ann.name().equals("") ? ann.name() : f.getName();
    }

    /**
     * Sorts the fields of type and its ancestors by annotation, checking column, lookup,
     * many-to-many and derived in that order, so a field lands only in the first list that
     * matches. A column annotation counts only when version lies within fromVersion and toVersion
     * inclusive. For example, fromVersion 3 at version 2 drops the column, and the field may then
     * fall through to a later annotation. Column fields are made accessible here; the others are
     * made accessible when they are set.
     */
    protected static ColumnFieldsWrapper getDatabaseColumnFields(Class<?> type, int version) {
        List<Field> cols = new ArrayList<Field>();
        List<Field> fieldDefs = new ArrayList<Field>();
        List<Field> fieldDefMMs = new ArrayList<Field>();
        List<Field> fieldDerived = new ArrayList<Field>();
        Field uid = null;
        for (Field f : JSAObjectUtil.getDeclaredAndInheritedFields(type)) {
            DatabaseColumn annCol = f.getAnnotation(DatabaseColumn.class);
            DatabaseLookup annFieldLookup = f.getAnnotation(DatabaseLookup.class);
            DatabaseLookupManyToMany annFieldManyToMany = f.getAnnotation(DatabaseLookupManyToMany.class);
            DatabaseDerivedValue annFieldDerived = f.getAnnotation(DatabaseDerivedValue.class);
            if (annCol != null && version >= annCol.fromVersion() && version <= annCol.toVersion()) {
                if (annCol.isPrimaryKey() || annCol.isPrimaryKeyAutoIncremented()) {
                    // Several key-annotated fields are not rejected; the last one met becomes the
                    // key.
                    uid = f;
                }
                f.setAccessible(true);
                cols.add(f);
            }
            else if (annFieldLookup != null) {
                fieldDefs.add(f);
            }
            else if (annFieldManyToMany != null) {
                fieldDefMMs.add(f);
            }
            else if (annFieldDerived != null) {
                fieldDerived.add(f);
            }
        }
        ColumnFieldsWrapper wrapper = new ColumnFieldsWrapper();
        wrapper.mPrimaryKeyField = uid;
        wrapper.mColumnFields = cols;
        wrapper.mLookupFields = fieldDefs;
        wrapper.mLookupManyToManyFields = fieldDefMMs;
        wrapper.mDerivedValueFields = fieldDerived;
        return wrapper;
    }

    @Override
    public void upgradeTable(SQLiteDatabase writableDb, int oldVersion, int newVersion) throws SQLException {
        // A missing table is created whole at the current version. An existing table only gets ADD
        // COLUMN statements, so columns outside the version range stay in it.
        if (!isExistingTable(writableDb, getTableName())) {
            writableDb.execSQL(buildCreateTableSQL(getCreateTableColumns(mCurrentVersion)));
        }
        else {
            List<String> commands = getUpgradeTableCommands(writableDb, oldVersion, newVersion);
            for (String cmd : commands) {
                writableDb.execSQL(cmd);
            }
        }
    }

    /**
     * Checks against the live table rather than oldVersion, so a second run adds nothing.
     */
    protected List<String> getUpgradeTableCommands(SQLiteDatabase writableDb, int oldVersion, int newVersion) {
        List<String> commands = new ArrayList<String>();
        for (Field f : mColumnFields) {
            if (!isExistingColumn(writableDb, getDatabaseColumnName(f))) {
                commands.add(getAddColumnCommand(f));
            }
        }
        return commands;
    }

    /**
     * Enforces SQLite's limits on ALTER TABLE ADD COLUMN: no PRIMARY KEY or UNIQUE column, no
     * CURRENT_* default, and a NOT NULL column needs a default for existing rows. A violation
     * throws IllegalStateException while the command list is being built, before any statement
     * runs. Example: an integer field age with isNonNull and defaultValue 0 on table PersonTable
     * yields ALTER TABLE PersonTable ADD COLUMN age INTEGER NOT NULL DEFAULT '0';
     */
    protected String getAddColumnCommand(Field f) {
        DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
        List<String> fieldList = new ArrayList<String>();
        fieldList.add(getDatabaseColumnName(f));
        fieldList.add(getDatabaseColumnType(f));
        if (ann.isPrimaryKey() || ann.isPrimaryKeyAutoIncremented() || ann.isUnique()) {
            throw new IllegalStateException("upgrade column cannot be primary or unique");
        }
        if (ann.defaultValue().equals(JSATypedDbBase.DEFAULT_CURRENT_DATE)) {
            throw new IllegalStateException("upgrade column cannot have CURRENT_DATE default");
        }
        if (ann.defaultValue().equals(JSATypedDbBase.DEFAULT_CURRENT_TIME)) {
            throw new IllegalStateException("upgrade column cannot have CURRENT_TIME default");
        }
        if (ann.defaultValue().equals(JSATypedDbBase.DEFAULT_CURRENT_TIMESTAMP)) {
            throw new IllegalStateException("upgrade column cannot have CURRENT_TIMESTAMP default");
        }
        if (ann.isNonNull() && ann.defaultValue().equals("")) {
            throw new IllegalStateException("non-null upgrade column must have default");
        }
        if (ann.isNonNull()) {
            fieldList.add("NOT NULL");
        }
        if (!ann.defaultValue().equals("")) {
            fieldList.add("DEFAULT '" + ann.defaultValue() + "'");
        }
        return "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + JSAArrayUtil.join(fieldList, " ")
                + ";";
    }

    /**
     * A null item returns -1 without touching the database. The key is read before defaults are
     * applied, so the check below can tell whether SQLite assigned a new id.
     */
    @Override
    public long insertItemReturningRowId(T item, SQLiteDatabase writableDb, TypedUpdateParams params) {
        long id = -1L;
        if (item == null) {
            return id;
        }
        String previousPrimaryKeyValue = getUniqueId(item);
        // Defaults must be in place before the parent builds content values from the item.
        setDefaultValuesOnInsert(item);
        id = super.insertItemReturningRowId(item, writableDb, params);
        if (mPrimaryKeyField != null && mPrimaryKeyIsRowId) {
            // When the key holds the row id, the id SQLite assigned is written back, for example
            // null becomes 42. A failed insert returning -1 leaves the key as it was.
            if (id != -1 && !Long.toString(id).equals(previousPrimaryKeyValue)) {
                try {
                    mPrimaryKeyField.set(item, decodeColumnField(mPrimaryKeyField, Long.toString(id)));
                }
                catch (Exception ex) {
                    JSALogUtil.e("error setting new id on item insert: " + getTableName() + ": " + id, ex, getClass(), JSATypedDbBase.class);
                }
            }
        }
        return id;
    }

    /**
     * A failure on one field is logged, and the remaining fields still get their defaults.
     */
    protected void setDefaultValuesOnInsert(T item) {
        for (Field f : mColumnFields) {
            try {
                setDefaultValueWithMethod(f, item);
            }
            catch (Exception ex) {
                JSALogUtil.e("error setting default value on item on insert: " + getTableName(), ex, getClass(), JSATypedDbBase.class);
            }
        }
    }

    /**
     * Fills a field only while it is null, by calling an instance method of this table, named in
     * the annotation, that takes the item's exact runtime class. A primitive field is read as a
     * boxed value, which is never null, so it is never filled this way. If the lookup returns
     * null, nothing is set.
     */
    protected void setDefaultValueWithMethod(Field f, T item) throws Exception {
        DatabaseColumn ann = f.getAnnotation(DatabaseColumn.class);
        String defaultValueMethodName = ann.defaultValueMethodName();
        if (defaultValueMethodName != null && !defaultValueMethodName.equals("") && f.get(item) == null) {
            Method m = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), defaultValueMethodName, item.getClass());
            if (m != null) {
                m.setAccessible(true);
                f.set(item, m.invoke(this, item));
            }
        }
    }

    /**
     * Items are deleted by key, so a table with no key column refuses with
     * IllegalArgumentException.
     */
    @Override
    public int deleteItem(T item, SQLiteDatabase writableDb) {
        if (mPrimaryKeyField == null) {
            throw new IllegalArgumentException();
        }
        return super.deleteItem(item, writableDb);
    }

    public int deleteItems(T[] items, SQLiteDatabase writableDb) {
        return deleteItems(JSAArrayUtil.toArrayList(items), writableDb);
    }

    /**
     * Deletes by the items' encoded keys. A null list, or a null or closed database, deletes
     * nothing and returns 0, but a missing key column throws before those checks.
     */
    public int deleteItems(List<? extends T> items, SQLiteDatabase writableDb) {
        if (mPrimaryKeyField == null) {
            throw new IllegalArgumentException();
        }
        if (items == null || writableDb == null || !writableDb.isOpen()) {
            return 0;
        }
        List<String> uids = JSAArrayUtil.map(items, new JSAArrayUtil.MapFunction<T, String>(){
            @Override
            public String map(T value) {
                return getUniqueId(value);
            }
        });
        return deleteRows(uids, writableDb);
    }

    /**
     * Carries the state that one load shares across nested table calls: the query map of items
     * already built, and the depth left. Depth -1, or the no-argument constructor, means
     * Integer.MAX_VALUE, in effect unlimited; 0 loads only the item's own columns; values below -1
     * are rejected. Example: depth 1 loads the item and its direct references, which are handed
     * depth 0.
     */
    public static class TypedQueryParams extends QueryParams {

        private final QueryMap mQueryMap;
        private final int mMaxRecursiveSteps;

        public TypedQueryParams() {
            super();
            mQueryMap = new QueryMap();
            mMaxRecursiveSteps = Integer.MAX_VALUE;
        }

        public TypedQueryParams(int maxRecursiveSteps) {
            super();
            if (maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }
            mQueryMap = new QueryMap();
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        /**
         * Reuses another params object's query map with a new depth, so items already built are
         * shared.
         */
        public TypedQueryParams(TypedQueryParams params, int maxRecursiveSteps) {
            super();
            if (params == null || maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }
            mQueryMap = params.mQueryMap;
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        private TypedQueryParams(QueryMap queryMap, int maxRecursiveSteps) {
            super();
            mQueryMap = queryMap;
            mMaxRecursiveSteps = maxRecursiveSteps;
        }

        /**
         * Nested calls share the same map and get one step less depth.
         */
        private static TypedQueryParams recurse(TypedQueryParams params) {
            return new TypedQueryParams(params.mQueryMap, params.mMaxRecursiveSteps - 1);
        }

    }

    /**
     * Save-side counterpart of TypedQueryParams. The update map records items already being saved,
     * and the depth, under the same rules, limits how far referenced items are saved.
     */
    public static class TypedUpdateParams extends UpdateParams {

        private final UpdateMap mUpdateMap;
        private final int mMaxRecursiveSteps;

        public TypedUpdateParams() {
            super();
            mUpdateMap = new UpdateMap();
            mMaxRecursiveSteps = Integer.MAX_VALUE;
        }

        public TypedUpdateParams(int maxRecursiveSteps) {
            super();
            if (maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }
            mUpdateMap = new UpdateMap();
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        public TypedUpdateParams(TypedUpdateParams params, int maxRecursiveSteps) {
            super();
            if (params == null || maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }
            mUpdateMap = params.mUpdateMap;
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        private TypedUpdateParams(UpdateMap updateMap, int maxRecursiveSteps) {
            super();
            mUpdateMap = updateMap;
            mMaxRecursiveSteps = maxRecursiveSteps;
        }

        private static TypedUpdateParams recurse(TypedUpdateParams params) {
            return new TypedUpdateParams(params.mUpdateMap, params.mMaxRecursiveSteps - 1);
        }

    }

    /**
     * Marks a field as a column. fromVersion and toVersion bound, inclusively, the schema versions
     * in which the column exists. An encoding and a decoding method name together make a field
     * resolvable as TEXT, yet each one is applied on its own when converting values.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DatabaseColumn {
        int fromVersion() default 1;
        int toVersion() default Integer.MAX_VALUE;
        String name() default "";
        String decodingMethodName() default "";
        String encodingMethodName() default "";
        /**
         * The default, Object, means the value's runtime class is used to find the encoding
         * method.
         */
        Class<?> encodingMethodArgumentType() default Object.class;
        boolean isPrimaryKey() default false;
        boolean isPrimaryKeyAutoIncremented() default false;
        boolean isUnique() default false;
        boolean isNonNull() default false;
        /**
         * Empty means no default; the CURRENT_* constants are written unquoted.
         */
        String defaultValue() default "";
        /**
         * Names an instance method of the table that fills a null field just before insert.
         */
        String defaultValueMethodName() default "";
    }

    /**
     * One-to-many relation: cls names the child item class, and column the child table's column
     * that holds this item's key.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DatabaseLookup {
        Class<?> cls();
        String column();
    }

    /**
     * itemClass is the other side of the relation. joinTableItemClass names the join table's item
     * type: its joinTableMatchColumn holds this item's key, and its joinTableItemColumn holds the
     * other side's key.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DatabaseLookupManyToMany {
        Class<?> itemClass();
        Class<?> joinTableItemClass();
        String joinTableItemColumn();
        String joinTableMatchColumn();
    }

    /**
     * Names a static method that takes the item and a SQLiteDatabase; its result fills the field
     * on recursive loads.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DatabaseDerivedValue {
        String methodName();
    }

    /**
     * Records the keys being saved per item class, not per table instance, so two tables over one
     * class share entries. Each lookup scans the list, and a duplicate key is not added twice.
     */
    protected static class UpdateMap {

        protected Map<Class<?>, List<String>> mMap;

        protected UpdateMap() {
            super();
            mMap = new HashMap<Class<?>, List<String>>();
        }

        protected void add(JSATypedDbBase<?> table, String id) {
            if (!mMap.containsKey(table.mCls)) {
                mMap.put(table.mCls, new ArrayList<String>());
            }
            List<String> l = mMap.get(table.mCls);
            if (!l.contains(id)) {
                l.add(id);
            }
        }

        protected boolean contains(JSATypedDbBase<?> table, String id) {
            if (!mMap.containsKey(table.mCls)) {
                return false;
            }
            List<String> l = mMap.get(table.mCls);
            return l.contains(id);
        }

    }

    /**
     * Identity map of built items, keyed by item class and encoded key. add takes the key from
     * getUniqueId, so the item's key must be set before it is added; null is accepted as a HashMap
     * key.
     */
    protected static class QueryMap {

        protected Map<Class<?>, Map<String, Object>> mMap;

        protected QueryMap() {
            super();
            mMap = new HashMap<Class<?>, Map<String, Object>>();
        }

        protected <T> void add(JSATypedDbBase<T> table, T item) {
            if (!mMap.containsKey(table.mCls)) {
                mMap.put(table.mCls, new HashMap<String, Object>());
            }
            Map<String, Object> m = mMap.get(table.mCls);
            m.put(table.getUniqueId(item), item);
        }

        protected <T> T get(JSATypedDbBase<T> table, String id) {
            if (!mMap.containsKey(table.mCls)) {
                return null;
            }
            Map<String, Object> m = mMap.get(table.mCls);
            return (T)m.get(id);
        }

    }

    /**
     * Carries the result of getDatabaseColumnFields into the constructor's final fields.
     */
    private static final class ColumnFieldsWrapper {

        private Field mPrimaryKeyField;
        private List<Field> mColumnFields;
        private List<Field> mLookupFields;
        private List<Field> mLookupManyToManyFields;
        private List<Field> mDerivedValueFields;

        private Field getPrimaryKeyField() {
            return mPrimaryKeyField;
        }

        private List<Field> getColumnFields() {
            return mColumnFields;
        }

        private List<Field> getLookupFields() {
            return mLookupFields;
        }

        private List<Field> getLookupManyToManyFields() {
            return mLookupManyToManyFields;
        }

        private List<Field> getDerivedValueFields() {
            return mDerivedValueFields;
        }

    }

}
