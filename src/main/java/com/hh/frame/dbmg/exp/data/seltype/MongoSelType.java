/*
 * The single column type of a MongoDB export, written by name into its meta file.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum MongoSelType
{
    DOCUMENT
}
