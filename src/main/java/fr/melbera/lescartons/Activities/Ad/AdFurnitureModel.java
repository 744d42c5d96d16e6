package fr.melbera.lescartons.Activities.Ad;

/**
 * One row of a room's furniture list: the stuff type name and its price in euros.
 */
public class AdFurnitureModel {

    private String mFurnitureName;
    private int mFurniturePrice;

    public AdFurnitureModel(String furnitureName, int furniturePrice) {
        mFurnitureName = furnitureName;
        mFurniturePrice = furniturePrice;
    }

    public String getFurnitureName() {
        return mFurnitureName;
    }

    public int getFurniturePrice() {
        return mFurniturePrice;
    }
}
