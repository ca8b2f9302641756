package com.lanbelor.arr.remote.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="findAuditEventsReturn" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "findAuditEventsReturn"
})
@XmlRootElement(name = "findAuditEventsResponse")
public class FindAuditEventsResponse {

    // The schema element declares no type, so each item binds as Object. The schema requires at
    // least one item, but nothing here enforces that.
    @XmlElement(required = true)
    protected List<Object> findAuditEventsReturn;

    /**
     * Gets the value of the findAuditEventsReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the findAuditEventsReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFindAuditEventsReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getFindAuditEventsReturn() {
        // The list is created lazily, so a response with no items returns an empty list instead of
        // null. The list is live and there is no setter, so callers add items through the returned
        // reference.
        if (findAuditEventsReturn == null) {
            findAuditEventsReturn = new ArrayList<Object>();
        }
        return this.findAuditEventsReturn;
    }

}
