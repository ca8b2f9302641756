/*
 * Pairs a QName with a plain string. Both are set only in the constructor, and no method in the
 * class changes them later.
 */
package com.lanbelor.saml.assertion.builders.statements;

import javax.xml.namespace.QName;

public class QNameString {
    private QName qname;
    private String string;

    public QNameString(QName qname, String string) {
        this.qname = qname;
        this.string = string;
    }

    public QName getQName() {
        return qname;
    }

    public String getString() {
        return string;
    }
}
