package com.garlevik.videorestore;

/**
 * One file of the folder screen: its path and whether it is selected.
 */
public class ImageObject {
    private boolean check;
    private String path;

    public ImageObject(String path, boolean check) {
        this.path = path;
        this.check = check;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isCheck() {
        return this.check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
