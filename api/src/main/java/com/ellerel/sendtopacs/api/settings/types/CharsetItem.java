/*
 * Immutable pair of two strings, a name and a value.
 */
package com.ellerel.sendtopacs.api.settings.types;

public record CharsetItem(String name, String value) {}
