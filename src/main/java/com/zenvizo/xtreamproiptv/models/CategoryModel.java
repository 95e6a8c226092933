/*
 * Holds one category's name, id and type as plain fields, all null until set.
 * DbHelper.replaceCategories stores the three as one row. Being Serializable, it can travel in an
 * Intent or a Bundle.
 */
package com.zenvizo.xtreamproiptv.models;

import java.io.Serializable;

/**
 * A category of streams: live, movie, series or tv_archive (catch-up); "-1" is the All category.
 */
public class CategoryModel implements Serializable {
    private String categoryName;
    private String categoryId;
    private String categoryType;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }
}
