/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.net;

/**
 * A DICOM association; TCScan only holds a reference to one.
 */
public class Association {
}
