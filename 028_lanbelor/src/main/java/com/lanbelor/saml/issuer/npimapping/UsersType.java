package com.lanbelor.saml.issuer.npimapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for UsersType.
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsersType", propOrder = {
        "userItem"
        })
public class UsersType
{

    // The name is set explicitly because the XML element is "UserItem" with a capital U, while the
    // field default would be "userItem". When no such elements exist, the field stays null.
    @XmlElement(name = "UserItem")
    protected List<UserItemType> userItem;

    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    /**
     * Gets the value of the userItem property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the userItem property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUserItem().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserItemType }
     *
     *
     */
    public List<UserItemType> getUserItem() {
        // Created on first access, so callers never see null. A Users document with no UserItem
        // elements gives an empty list, and additions here are kept in this object.
        if (userItem == null) {
            userItem = new ArrayList<>();
        }
        return this.userItem;
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     *
     * <p>
     * the map is keyed by the name of the attribute and
     * the value is the string value of the attribute.
     *
     * the map returned by this method is live, and you can add new attribute
     * by updating the map directly. Because of this design, there's no setter.
     *
     *
     * @return
     *     always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
