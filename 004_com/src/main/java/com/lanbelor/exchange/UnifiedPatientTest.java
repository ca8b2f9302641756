/*
 * Declares an empty class that holds no fields or methods.
 */
package com.lanbelor.exchange;

public class UnifiedPatientTest
{
}
