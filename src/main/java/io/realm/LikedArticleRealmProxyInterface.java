/*
 * Declares getter and setter pairs for seven String properties of a liked article: publishedAt,
 * title, description, url, urlToImage, source and author, each read through realmGet$ and written
 * through realmSet$.
 */
package io.realm;

public interface LikedArticleRealmProxyInterface {
    public String realmGet$publishedAt();
    public void realmSet$publishedAt(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$urlToImage();
    public void realmSet$urlToImage(String value);
    public String realmGet$source();
    public void realmSet$source(String value);
    public String realmGet$author();
    public void realmSet$author(String value);
}
