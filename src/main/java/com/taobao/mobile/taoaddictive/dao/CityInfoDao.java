/*
 * Looks up cities in citytable by a prefix of the pinyin spellings or the Chinese name, by cityId,
 * or as the hot-city list, and copies each row into a CityInfo. One queryParams instance is reused
 * by every hook, so its contents last only until the next query.
 */
package com.taobao.mobile.taoaddictive.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.taobao.mobile.taoaddictive.dataobject.CityInfo;

import java.util.List;

public class CityInfoDao extends AbsBaseDao<CityInfo> {
    /**
     * A row matches if any of the three name columns begins with the keyword, and each of the
     * three placeholders needs its own value.
     */
    static final String SQL_SELECT_CITY_BY_KEYWORD = "select * from citytable where spellshortname like ?||'%' "
            + "or spellfullname like ?||'%' or chineseName like ?||'%'";
    static final String SQL_SELECT_CITY_BY_ID = "select * from citytable where cityId=?";
    static final String SQL_SELECT_CITY_HOT = "select * from citytable where hotcity > 0 order by hotcity";

    private RawQueryParams queryParams = new RawQueryParams();

    public CityInfoDao(Context ctx) {
        super(ctx);
    }

    public List<CityInfo> getCityListForAutoComplete(String key) {
        // The key is passed three times to fill the three placeholders; with the key "bei", each
        // column is tested against "bei%". Returns null when nothing matches.
        List<CityInfo> ret = getListByArgs(key, key, key);
        return ret;
    }

    @Override
    protected RawQueryParams getQueryParamsForList(String... args) {
        // No arguments selects the rows whose hotcity is above zero, in ascending order of that
        // value; the empty or null args suit this statement, which has no placeholders.
        if (null == args || args.length == 0) {
            queryParams.sql = SQL_SELECT_CITY_HOT;
        } else {
            queryParams.sql = SQL_SELECT_CITY_BY_KEYWORD;
        }
        queryParams.args = args;
        return queryParams;
    }

    @Override
    protected RawQueryParams getQueryParamsForItem(String... args) {
        queryParams.sql = SQL_SELECT_CITY_BY_ID;
        queryParams.args = args;
        return queryParams;
    }

    @Override
    protected CityInfo createFromCursor(Cursor c) throws SQLException {
        CityInfo city = new CityInfo();
        city.setCityId(c.getLong(c.getColumnIndexOrThrow("cityId")));
        String tmp = c.getString(c.getColumnIndexOrThrow("spellFullName"));
        // Null or empty text columns are stored as "", so these getters do not return null for
        // objects built here.
        if (TextUtils.isEmpty(tmp)) {
            tmp = "";
        }
        city.setSpellFullName(tmp);

        tmp = c.getString(c.getColumnIndexOrThrow("spellShortName"));
        if (TextUtils.isEmpty(tmp)) {
            tmp = "";
        }
        city.setSpellShortName(tmp);

        tmp = c.getString(c.getColumnIndexOrThrow("chineseName"));
        if (TextUtils.isEmpty(tmp)) {
            tmp = "";
        }
        // The Chinese name becomes showName, which is what CityInfo.toString returns.
        city.setShowName(tmp);

        city.setAreaCode(c.getInt(c.getColumnIndexOrThrow("areaCode")));
        city.setPosx(c.getInt(c.getColumnIndexOrThrow("posx")));
        city.setPosy(c.getInt(c.getColumnIndexOrThrow("posy")));

        tmp = c.getString(c.getColumnIndexOrThrow("updatetime"));
        if (TextUtils.isEmpty(tmp)) {
            tmp = "";
        }
        city.setUpdatetime(tmp);

        city.setHotCity(c.getInt(c.getColumnIndexOrThrow("hotcity")));
        return city;
    }

}
