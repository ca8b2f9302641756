package com.melvitro.cldto.base.xml;

import com.melvitro.dto.base.DtoBase;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A DTO tree as XML: one element per DTO (named by its class, fully qualified or simple), its
 * values (those of its getters of text, numbers, dates and flags) as attributes or as child
 * elements holding the value as text or as attribute "value", and the DTOs below it as child
 * elements.
 */
public class Dto2Xml {

	private final boolean useQualifiedElementName, useTextContent, exportNullValues, valuesAsAttribute;

	public Dto2Xml(boolean useQualifiedElementName, boolean useTextContent, boolean exportNullValues, boolean valuesAsAttribute) {
		this.useQualifiedElementName = useQualifiedElementName;
		this.useTextContent = useTextContent;
		this.exportNullValues = exportNullValues;
		this.valuesAsAttribute = valuesAsAttribute;
	}

	/**
	 * @param withChilds whether the DTOs below follow
	 * @param onlyKeys whether only the keys (pk) are written
	 */
	public Document createDtoXml(DtoBase dto, boolean withChilds, boolean onlyKeys) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().newDocument();
		doc.appendChild(toElement(doc, dto, withChilds, onlyKeys));
		return doc;
	}

	private Element toElement(Document doc, DtoBase dto, boolean withChilds, boolean onlyKeys) throws Exception {
		Element e = doc.createElement(useQualifiedElementName ? dto.getClass().getName() : dto.getClass().getSimpleName());
		Method[] methods = dto.getClass().getMethods();
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		for (Method m : methods) {
			String name = m.getName();
			if (m.getParameterCount() != 0 || name.equals("getClass") || !(name.startsWith("get") || name.startsWith("is")))
				continue;
			String field = Character.toLowerCase(name.charAt(name.startsWith("is") ? 2 : 3)) + name.substring(name.startsWith("is") ? 3 : 4);
			Object v = m.invoke(dto);
			if (v instanceof Collection) {
				if (withChilds)
					for (Object child : (Collection) v)
						if (child instanceof DtoBase)
							e.appendChild(toElement(doc, (DtoBase) child, true, onlyKeys));
				continue;
			}
			Class<?> t = m.getReturnType();
			boolean scalar = t.isPrimitive() || CharSequence.class.isAssignableFrom(t) || Number.class.isAssignableFrom(t)
					|| Date.class.isAssignableFrom(t) || t == Boolean.class;
			if (!scalar || (onlyKeys && !field.equals("pk")) || (v == null && !exportNullValues))
				continue;
			String text = v == null ? "" : v.toString();
			if (valuesAsAttribute) {
				e.setAttribute(field, text);
			} else {
				Element fe = doc.createElement(field);
				if (useTextContent)
					fe.setTextContent(text);
				else
					fe.setAttribute("value", text);
				e.appendChild(fe);
			}
		}
		return e;
	}
}
