package com.syrozo.ringtone.wallpaper.object;

/**
 * One Flickr photo as the grids list it: enough to build its image URLs and to look up its details.
 */
public class FlickrPic {

    private String owner, id, farm, serverID, secret, title;

    public FlickrPic(String owner, String id, String farm, String serverID, String secret, String title) {
        this.owner = owner;
        this.id = id;
        this.farm = farm;
        this.serverID = serverID;
        this.secret = secret;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getFarm() {
        return farm;
    }

    public String getServerID() {
        return serverID;
    }

    public String getSecret() {
        return secret;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The small size ("_m", 240 pixels on the longest side) that the grids show.
     */
    public String getPreviewUrl() {
        return "https://farm" + farm + ".staticflickr.com/" + serverID + "/" + id + "_" + secret + "_m.jpg";
    }
}
