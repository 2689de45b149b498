/*
 * Reads an XML file with JDOM and accepts it only when it has a root element with a direct
 * Prologue child; any other XML is rejected with a SAXParseException. The class holds no state and
 * cannot be instantiated, so its one static method is the only way in.
 */
package rensaza;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The XML exchange document of the program: the file that SBdb.writeXML writes (a root element
 * holding the Prologue element, the schemes, taxa, users, events, composite standards and wells) and that
 * SBdb.parseXMLDocument reads. The organiser reads a file through getXmlDocument before it
 * parses it into the workspace, and reads back every file it writes to check it.
 */
public class SbugsMLdocument {

    /** Element that SBdb.writeXMLHeader writes first under the root */
    static final String PROLOGUE_ELEMENT = "Prologue";

    /**
     * Private, so the class is used only through its static method.
     */
    private SbugsMLdocument() {
    }

    /**
     * Reads the file into a document and checks that it is an exchange document of the program.
     * The schema named in the file is not fetched: the parser reads no external DTD or entity.
     *
     * @param file the XML file
     * @return the document
     * @throws JDOMException when the file is not well-formed XML
     * @throws SAXParseException when the file is XML but not an exchange document (no root, or
     *         no Prologue element under it)
     * @throws IOException when the file cannot be read
     */
    public static Document getXmlDocument(File file) throws JDOMException, IOException, SAXException {
        // The builder does not validate, and the three features below turn off loading of an
        // external DTD and of external general and parameter entities.
        SAXBuilder builder = new SAXBuilder(false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document = builder.build(file);
        if (!document.hasRootElement()) {
            throw new SAXParseException("No root element in " + file, null);
        }
        Element root = document.getRootElement();
        // getChild looks only at direct children of the root, so a Prologue element deeper in the
        // tree does not pass this check.
        if (root.getChild(PROLOGUE_ELEMENT) == null) {
            throw new SAXParseException("No <" + PROLOGUE_ELEMENT + "> element under <" + root.getName()
                    + ">: not an exchange document: " + file, null);
        }
        return document;
    }
}
