/*
 * Holds the product facts and licence state that InfoService.about fills in; every text field
 * starts empty and demo starts true, so an instance left unfilled reads as demo.
 */
package com.ellerel.sendtopacs.api.license.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The product facts and the licence state.
 */
@Getter
@Setter
@ToString
public class InfoData {
    private String manufacturer = "";
    private String productFamilyName = "";
    private String productName = "";
    private String softwareVersion = "";
    private String softwareFamilyVersion = "";
    private String releaseDate = "";
    private String implementationClassUid = "";
    private boolean demo = true;
}
