/*
 * Serializable holder for a user-defined group: name, sort position, channel count and a creation
 * time as a long. The no-argument constructor leaves every field at its default, and the id and
 * name getters turn null into "", so reading an unfilled group gives empty strings rather than
 * null.
 */
package eu.dorvato.app.data.model;

import java.io.Serializable;

public class CustomGroup implements Serializable {
    private String id;
    private String name;
    private int orderIndex;
    private int channelCount;
    private long createdAt;

    public CustomGroup() {
    }

    public CustomGroup(String id, String name, int orderIndex, int channelCount, long createdAt) {
        this.id = id;
        this.name = name;
        this.orderIndex = orderIndex;
        this.channelCount = channelCount;
        this.createdAt = createdAt;
    }

    public String getId() {
        // setId stores null as given; only this getter maps it to "".
        return id != null ? id : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
