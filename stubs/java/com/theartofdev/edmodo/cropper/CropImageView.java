/*
 * Stand-in for the Android Image Cropper library (com.theartofdev.edmodo.cropper), which no
 * registry here serves. Only the members the app calls.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** Whether the crop window shows its thirds. */
    public enum Guidelines {
        ON
    }
}
