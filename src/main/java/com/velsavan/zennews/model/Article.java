/*
 * A news article held as seven strings, serializable so it can travel in an intent extra, and
 * convertible into a fresh LikedArticle for the Realm store.
 */
package com.velsavan.zennews.model;

import java.io.Serializable;

/**
 * A news article. It travels to WebActivity in the "article" intent extra; a liked one is stored
 * as a LikedArticle.
 */
public class Article implements Serializable {
    /**
     * Has no getter; it leaves this class only through toLikedArticle or serialization.
     */
    private String source;
    private String author;
    private String title;
    private String description;
    private String url;
    private String urlToImage;
    private String publishedAt;

    /**
     * Takes every value as given; none is checked for null.
     */
    public Article(String source, String author, String title, String description, String url,
                   String urlToImage, String publishedAt) {
        this.source = source;
        this.author = author;
        this.title = title;
        this.description = description;
        this.url = url;
        this.urlToImage = urlToImage;
        this.publishedAt = publishedAt;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlToImage() {
        return urlToImage;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    /** A new, not yet stored copy for the liked articles' store. */
    public LikedArticle toLikedArticle() {
        // Copies all seven fields through the realmSet$ accessors. The result is unmanaged until
        // it is written into a Realm, so changing it touches nothing stored.
        LikedArticle likedArticle = new LikedArticle();
        likedArticle.realmSet$publishedAt(publishedAt);
        likedArticle.realmSet$title(title);
        likedArticle.realmSet$description(description);
        likedArticle.realmSet$url(url);
        likedArticle.realmSet$urlToImage(urlToImage);
        likedArticle.realmSet$source(source);
        likedArticle.realmSet$author(author);
        return likedArticle;
    }
}
