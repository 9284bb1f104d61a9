/*
 * Keeps a history of search keywords in the aucsearch table, stamping each with the current time
 * in milliseconds, and serves prefix suggestions from it through the base class paths. Every hook
 * writes into and returns the one shared params object, so each call overwrites what the previous
 * one set.
 */
package com.taobao.mobile.taoaddictive.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.List;

public class AucSearchDao extends AbsBaseDao<String> {
    /**
     * The ?||'%' suffix turns the argument into a prefix pattern, so "sh" matches "shoes"; at most
     * ten distinct keys come back in ascending order.
     */
    static final String SQL_SELECT_RECENT_KEYWORD = "select distinct key, id from aucsearch where key like ?||'%' order by key asc limit 0, 10";
    static final String SQL_SELECT_RECENT_KEYWORD_ITEM = "select key, id from aucsearch where key=? order by id desc limit 0, 1";
    static final String SQL_INSERT_NEW_KEYWORD = "insert into aucsearch values (?, ?)";
    static final String SQL_UPDATE_OLD_KEYWORD = "update aucsearch set id=? where key=?";
    private RawQueryParams params = new RawQueryParams();

    public AucSearchDao(Context c) {
        super(c);

    }

    public List<String> getSuggestions(String keyword) {
        return getListByArgs(keyword);
    }

    public void insertRecentQuery(String kw) {
        insert(kw);
    }

    public void updateRecentQuery(String kw) {
        update(kw);
    }

    @Override
    protected RawQueryParams getQueryParamsForList(String... args) {
        params.sql = SQL_SELECT_RECENT_KEYWORD;
        params.args = args;
        return params;
    }

    @Override
    protected RawQueryParams getQueryParamsForItem(String... args) {
        params.sql = SQL_SELECT_RECENT_KEYWORD_ITEM;
        params.args = args;
        return params;
    }

    @Override
    protected String createFromCursor(Cursor c) throws SQLException {
        // Column 0 is key, because both select statements list key before id.
        String ret = c.getString(0);
        return ret;
    }

    @Override
    protected RawQueryParams getInsertParamsForItem(String s) {
        params.sql = SQL_INSERT_NEW_KEYWORD;
        // The time goes first because the insert binds its values by position; update also moves
        // id to the current time, so the latest use sorts first under id desc.
        params.args = new String[] {String.valueOf(System.currentTimeMillis()), s};
        return params;
    }

    @Override
    protected RawQueryParams getUpdateParamsForItem(String s) {
        params.sql = SQL_UPDATE_OLD_KEYWORD;
        params.args = new String[] {String.valueOf(System.currentTimeMillis()), s};
        return params;
    }
}
