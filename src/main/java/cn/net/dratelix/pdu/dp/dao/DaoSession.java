/*
 * Gives one session its own SKBEntityDao and registers it under SKBEntity, so the base session can
 * route entity calls to it. The DAO is built from a clone of the master's shared config, using the
 * caller's identity scope.
 */
package cn.net.dratelix.pdu.dp.dao;

import android.database.sqlite.SQLiteDatabase;

import cn.net.dratelix.pdu.dp.dao.bean.SKBEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAO of each entity for one session.
 */
public class DaoSession extends AbstractDaoSession {

    private final SKBEntityDao sKBEntityDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set on the next line private to this session, so the
        // master's shared config is not changed.
        DaoConfig sKBEntityDaoConfig = daoConfigMap.get(SKBEntityDao.class).clone();
        sKBEntityDaoConfig.initIdentityScope(type);

        sKBEntityDao = new SKBEntityDao(sKBEntityDaoConfig, this);

        registerDao(SKBEntity.class, sKBEntityDao);
    }

    public SKBEntityDao getSKBEntityDao() {
        return sKBEntityDao;
    }

}
