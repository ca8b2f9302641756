/*
 * An empty abstract class with no fields or methods, so it cannot be instantiated itself.
 */
package com.lanbelor.ehr.base.mapper;

public abstract class EhrCMMapper {

}
