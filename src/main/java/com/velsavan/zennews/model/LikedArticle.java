/*
 * Stores a liked article's seven text fields as a Realm model. Each private field is read and
 * written only through its realmGet$ and realmSet$ pair, and Article.toLikedArticle fills all of
 * them.
 */
package com.velsavan.zennews.model;

import io.realm.LikedArticleRealmProxyInterface;
import io.realm.RealmObject;

/**
 * An article the reader liked, as stored in Realm. Queries name its fields ("title"), which are
 * read through the proxy accessors.
 */
public class LikedArticle extends RealmObject implements LikedArticleRealmProxyInterface {
    /**
     * Realm queries name these fields, so renaming one changes the stored schema and breaks any
     * query that uses the old name.
     */
    private String publishedAt;
    private String title;
    private String description;
    private String url;
    private String urlToImage;
    private String source;
    private String author;

    /**
     * Realm needs a public constructor without arguments to build the objects it reads back.
     */
    public LikedArticle() {
    }

    /**
     * Each getter returns its field as is, and each setter stores the value it gets, null
     * included, with no check.
     */
    @Override
    public String realmGet$publishedAt() {
        return publishedAt;
    }

    @Override
    public void realmSet$publishedAt(String value) {
        publishedAt = value;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String value) {
        title = value;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public void realmSet$description(String value) {
        description = value;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public void realmSet$url(String value) {
        url = value;
    }

    @Override
    public String realmGet$urlToImage() {
        return urlToImage;
    }

    @Override
    public void realmSet$urlToImage(String value) {
        urlToImage = value;
    }

    @Override
    public String realmGet$source() {
        return source;
    }

    @Override
    public void realmSet$source(String value) {
        source = value;
    }

    @Override
    public String realmGet$author() {
        return author;
    }

    @Override
    public void realmSet$author(String value) {
        author = value;
    }
}
