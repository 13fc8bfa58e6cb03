/*
 * An ArrayList of PictureImage with its own type name and the two ArrayList constructors.
 */
package jp.co.vellato.android.collon.model;

import java.util.ArrayList;

public class PictureImageCollection extends ArrayList<PictureImage> {
    
    private static final long serialVersionUID = 1L;

    public PictureImageCollection() {
        super();
    }
    
    public PictureImageCollection(int capacity) {
        super(capacity);
    }

}
