/*
 * Reads Category rows as the top-level list, as the children of a given parentId, or as the single
 * row with a given categoryId, and maps each row into a Category.
 */
package com.taobao.mobile.taoaddictive.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.taobao.mobile.taoaddictive.entity.Category;

public class CategoryDao extends AbsBaseDao<Category> {
    RawQueryParams params = new RawQueryParams();

    public CategoryDao(Context c) {
        super(c);
    }

    @Override
    protected RawQueryParams getQueryParamsForList(String... args) {
        // No arguments, as when called from getAll, selects the categories with top=1 and binds
        // nothing; otherwise the first argument is bound as parentId.
        if (null == args || args.length == 0) {
            params.sql = "select id, parentId, categoryId, name, top, leaf from Category where top=1 order by id";
            params.args = null;
        } else {
            params.sql = "select id, parentId, categoryId, name, top, leaf from Category where parentId=? order by id";
            params.args = args;
        }

        return params;
    }

    @Override
    protected RawQueryParams getQueryParamsForItem(String... args) {
        params.sql = "select id, parentId, categoryId, name, top, leaf from Category where categoryId=? order by id";
        params.args = args;
        return params;
    }

    @Override
    protected Category createFromCursor(Cursor c) throws SQLException {
        Category cat = new Category();
        cat.name = c.getString(c.getColumnIndexOrThrow("name"));
        cat.parentId = c.getString(c.getColumnIndexOrThrow("parentId"));
        cat.catId = c.getString(c.getColumnIndexOrThrow("categoryId"));
        // Only a stored 1 yields true, and 0 or any other value yields false. The selected id
        // column is not read into the entity.
        cat.top = c.getInt(c.getColumnIndexOrThrow("top")) == 1;
        cat.leaf = c.getInt(c.getColumnIndexOrThrow("leaf")) == 1;
        return cat;
    }

}
