/*
 * Serializable record of a place's descriptive text and links. The two constructors fill different
 * fields. Name, subtitle, type and address are final and set by both, while title and description
 * come only from the first and link, image, icon and url only from the second. Any field a
 * constructor does not set stays null, and no setters exist.
 */
package app.coordinate;

import java.io.Serializable;

public class PlaceDetails implements Serializable {

    public final String name;
    public String link;
    public String image;
    public final String subtitle;
    public String title;
    public final String type;
    public String icon;
    public String url;
    public final String address;
    public String description;

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Link, image, icon and url stay null with this constructor.
     */
    public PlaceDetails(String name, String title, String subtitle, String type, String description, String address) {
        this.name = name;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.description = description;
        this.address = address;
    }

    /**
     * Title and description stay null with this constructor.
     */
    public PlaceDetails(String name, String link, String image, String subtitle, String type, String icon, String url, String address) {
        this.name = name;
        this.link = link;
        this.image = image;
        this.subtitle = subtitle;
        this.type = type;
        this.icon = icon;
        this.url = url;
        this.address = address;
    }
}
