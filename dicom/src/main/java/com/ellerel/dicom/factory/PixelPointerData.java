package com.ellerel.dicom.factory;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Where one pixel data value or fragment stands in a file.
 */
@Getter
@AllArgsConstructor
@ToString
public class PixelPointerData {

    private final String fileName;
    /**
     * The byte offset in the file where the value or fragment starts, and its length in bytes.
     */
    private final long position;
    private final long length;
}
