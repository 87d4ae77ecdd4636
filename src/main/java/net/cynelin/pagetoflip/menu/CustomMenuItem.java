/*
 * A plain holder that AbstractMenuItemHandler.createItem fills and MenuView.refresh turns into a
 * view. A new item is clickable, inactive, with counter 0 and layout weight 1.
 */
package net.cynelin.pagetoflip.menu;

/**
 * One entry of a menu: caption, icon layout, id from the R.integer.id_* values, counter badge and
 * selection state. Items without an icon keep the resource id -1.
 */
public class CustomMenuItem {
    private int mId;
    private String mCaption;
    private String mContentDiscription;
    private int mImageResourceId = -1;
    /**
     * MenuView shows the badge only when this is above zero.
     */
    private int mCounter;
    /**
     * createItem sets it when the fragment in the overlay carries this item's id as its tag;
     * MenuView then marks the item's view selected.
     */
    private boolean mActive;
    private boolean mClickable = true;
    private float mLayoutWeight = 1f;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getContentDiscription() {
        return mContentDiscription;
    }

    public void setContentDiscription(String contentDiscription) {
        mContentDiscription = contentDiscription;
    }

    public int getImageResourceId() {
        return mImageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        mImageResourceId = imageResourceId;
    }

    public int getCounter() {
        return mCounter;
    }

    public void setCounter(int counter) {
        mCounter = counter;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public float getLayoutWeight() {
        return mLayoutWeight;
    }

    public void setLayoutWeight(float layoutWeight) {
        mLayoutWeight = layoutWeight;
    }
}
