package processing.xml;

import processing.core.PApplet;
import processing.data.XML;

/**
 * Stand-in for the XMLElement class of Processing 1.x, which Processing 4 no longer has. It loads
 * an XML file the sketch can find and hands the parsing on to processing.data.XML.
 */
public class XMLElement {

	private XML mXML;

	public XMLElement(PApplet parent, String file) {
		mXML = parent.loadXML(file);
	}

	public XML getXML() {
		return mXML;
	}
}
