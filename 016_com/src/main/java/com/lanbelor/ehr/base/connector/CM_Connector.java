/*
 * An empty abstract class with no fields or methods, so it cannot be instantiated itself.
 */
package com.lanbelor.ehr.base.connector;

public abstract class CM_Connector {

}
