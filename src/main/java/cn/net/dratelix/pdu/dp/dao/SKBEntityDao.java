/*
 * Maps SKBEntity to a two-column table with a text KEY as the primary key and a nullable VALUE.
 * Column index 0 is the key and index 1 the value. The CREATE statement, the Properties,
 * bindValues and both cursor readers all rely on that same order.
 */
package cn.net.dratelix.pdu.dp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.net.dratelix.pdu.dp.dao.bean.SKBEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SKBENTITY": a text key, its primary key, and a text value.
 */
public class SKBEntityDao extends AbstractDao<SKBEntity, String> {

    public static final String TABLENAME = "SKBENTITY";

    /**
     * Properties of entity SKBEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks KEY as the primary key, which is why this DAO's key type is String
         * rather than a row id.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
    }

    public SKBEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"SKBENTITY\" (" +
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"VALUE\" TEXT);"); // 1: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SKBENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SKBEntity entity) {
        // Clearing first matters if the statement is reused: a null value skips binding 2, and the
        // slot would otherwise keep the previous entity's value instead of binding NULL.
        stmt.clearBindings();
        stmt.bindString(1, entity.getKey());

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is read at offset+0, so offset is where this entity's columns start within the
        // cursor row.
        return cursor.getString(offset + 0);
    }

    @Override
    public SKBEntity readEntity(Cursor cursor, int offset) {
        return new SKBEntity(
                cursor.getString(offset + 0), // key
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // value
        );
    }

    @Override
    public void readEntity(Cursor cursor, SKBEntity entity, int offset) {
        entity.setKey(cursor.getString(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    /**
     * Rows are keyed by their text key, so the SQLite row id from the insert is ignored and the
     * entity's own key is returned.
     */
    @Override
    protected String updateKeyAfterInsert(SKBEntity entity, long rowId) {
        return entity.getKey();
    }

    @Override
    public String getKey(SKBEntity entity) {
        return entity != null ? entity.getKey() : null;
    }

    /**
     * Allows update() to rewrite an existing row found by key, as DpTest does when it changes
     * p_pool from "old" to "new".
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
