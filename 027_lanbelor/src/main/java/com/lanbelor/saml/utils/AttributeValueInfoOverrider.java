/*
 * Applies a replacement value and type name to an AttributeValueInfo. It changes and returns the
 * given instance, or creates a new one when none exists. The combined override methods run the
 * value step first and then the type step on whatever that step returned, so a newly created
 * instance also gets the type. The String type-name variants convert the name to a QName through
 * SAML2Utilities and then delegate to the QName variants.
 */
package com.lanbelor.saml.utils;

import com.lanbelor.saml.SAML2Utilities;

import javax.xml.namespace.QName;

public class AttributeValueInfoOverrider
{
	public static AttributeValueInfo overrideValue(AttributeValueInfo info,
																								 String overrideValue,
																								 String[] matchingRegex,
																								 boolean onlyIfExists)
	{
		AttributeValueInfo infoToReturn = info;

		// A null or blank override leaves the input untouched. A null info gets a new instance
		// only when onlyIfExists is false.
		if(overrideValue != null && overrideValue.trim().isEmpty() == false &&
			 (
			 	infoToReturn != null ||
			 	(infoToReturn == null && onlyIfExists == false)
			 )
		  )
		{
			if(infoToReturn != null && 
					(matchingRegex != null && matchingRegex.length > 0))
			{
				String originalValue = info.getValue();

				// With patterns given, a null or blank current value is never replaced. The first
				// pattern that matches the whole value through String.matches triggers the
				// replacement: value abc with patterns x.* and a.* is replaced on the second
				// pattern.
				if(originalValue != null && originalValue.trim().isEmpty() == false)
				{
					// override only when the current value matches one of the patterns
					regexCheck : for(String currentMatchingRegex : matchingRegex)
					{
						if(originalValue.matches(currentMatchingRegex))
						{
							infoToReturn.setValue(overrideValue);
							break regexCheck;
						}
					} 
				}
			}//if
			else
			{
				// This branch is reached when no patterns were given or info is null. By the outer
				// check, a null info here means onlyIfExists was false.
				if(infoToReturn != null){
					infoToReturn.setValue(overrideValue);
				}
				else{
					infoToReturn = new AttributeValueInfo(overrideValue);
				}
					
			}
		}//if

		return infoToReturn;
	}

	public static AttributeValueInfo override(AttributeValueInfo info,
																						String overrideValue,
																						String[] matchingRegex,
																						boolean onlyIfExists,
																						QName overrideTypeName)
	{
		AttributeValueInfo infoToReturn = overrideValue(info, overrideValue, matchingRegex, onlyIfExists);
		infoToReturn = overrideTypeName(infoToReturn, overrideTypeName);
		return infoToReturn;
	}

	public static AttributeValueInfo override(AttributeValueInfo info,
																						String overrideValue,
																						String[] matchingRegex,
																						boolean onlyIfExists,
																						String overrideTypeName)
	{
		QName overrideValueTypeName = SAML2Utilities.getAttributeValueType(overrideTypeName);

		return override(info, overrideValue, matchingRegex, onlyIfExists, overrideValueTypeName);
	}

	public static AttributeValueInfo overrideTypeName(AttributeValueInfo info, QName overrideValue)
	{
		// A null type name keeps the existing one.
		if(info != null && overrideValue != null){
			info.setTypeName(overrideValue);
		}

		return info;
	}

	public static AttributeValueInfo overrideTypeName(AttributeValueInfo info, String typeName)
	{
		QName overrideValueTypeName = SAML2Utilities.getAttributeValueType(typeName);

		return overrideTypeName(info, overrideValueTypeName);
	}
}
