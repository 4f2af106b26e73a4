package com.ellerel.uid;

/**
 * The products whose UIDs are made here; the id is the UID component that follows the root.
 */
public enum Product {
    /**
     * The id 7 becomes the component right after ROOT in every UID made for this product.
     */
    MEDDREAM_SENDTOPACS(7);

    public final int id;

    Product(int id) {
        this.id = id;
    }
}
