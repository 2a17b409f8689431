package com.zallelin.test2025.dao;

import com.zallelin.test2025.model.EcgHistoryData;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/** greenDAO session over the local database; holds the DAO of each entity. */
public class DaoSession extends AbstractDaoSession {

    private final EcgHistoryDataDao ecgHistoryDataDao;

    public DaoSession(Database db) {
        super(db);
        DaoConfig ecgConfig = new DaoConfig(db, EcgHistoryDataDao.class);
        // The entity has no key, so there is nothing for an identity scope to track.
        ecgConfig.initIdentityScope(IdentityScopeType.None);
        ecgHistoryDataDao = new EcgHistoryDataDao(ecgConfig, this);
        registerDao(EcgHistoryData.class, ecgHistoryDataDao);
    }

    public EcgHistoryDataDao getEcgHistoryDataDao() { return ecgHistoryDataDao; }
}
