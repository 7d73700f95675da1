/*
 * Holds the discovery-page summary that DataManager.getFindData fills from the server reply: tip
 * text for new things and for friends, and the max_new_thing_id value (0 when absent).
 */
package com.garrenor.data;

public class FindItem {
    private String newThingsTips;
    private String friendTips;
    private int maxId;
    
    public String getNewThingsTips() {
        return newThingsTips;
    }
    public void setNewThingsTips(String newThingsTips) {
        this.newThingsTips = newThingsTips;
    }
    public String getFriendTips() {
        return friendTips;
    }
    public void setFriendTips(String friendTips) {
        this.friendTips = friendTips;
    }
    public int getMaxId() {
        return maxId;
    }
    public void setMaxId(int maxId) {
        this.maxId = maxId;
    }
}
