package oz;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Test helper: parses an XML data module and writes it back in one compact line. */
public class XmlText {

	/** Each element as TAG(NAME,TYPE,MASTERSET attributes present), then {children} or its non-blank "text". */
	public static String compact(byte[] xml) throws Exception {
		StringBuilder sb = new StringBuilder();
		compact(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement(), sb);
		return sb.toString();
	}

	static void compact(Element e, StringBuilder sb) {
		sb.append(e.getTagName());
		String sep = "(";
		for (String a : new String[] {"NAME", "TYPE", "MASTERSET"}) {
			if (!e.hasAttribute(a)) continue;
			sb.append(sep).append(e.getAttribute(a));
			sep = ",";
		}
		if (!"(".equals(sep)) sb.append(')');
		StringBuilder text = new StringBuilder();
		boolean nested = false;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				sb.append(nested ? " " : "{");
				nested = true;
				compact((Element)n, sb);
			} else text.append(n.getNodeValue());
		}
		if (nested) sb.append('}');
		else if (!text.toString().isBlank()) sb.append('"').append(text).append('"');
	}
}
