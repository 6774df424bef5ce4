package com.dramero.advframework.datamodel.model;

/**
 * An entry of a tab's "navbar-color" list; its fields are not read.
 */
public class ColorDef
{
}
