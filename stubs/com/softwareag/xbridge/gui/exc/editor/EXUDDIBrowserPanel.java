/*
 * Stand-in for a vendor GUI framework type that no package registry serves, not part of the
 * product: a UDDI browser panel. It asks the chosen UDDI registry (version 2 inquiry API over
 * SOAP: find_tModel, then get_tModelDetail) for the tModels whose name starts with the text given
 * ("%" matches any text), lists them, and gives the WSDL URL (the overviewURL of the tModel's
 * overviewDoc, as WSDL services are published in UDDI) of the one selected.
 */
package com.softwareag.xbridge.gui.exc.editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EXUDDIBrowserPanel extends JPanel implements ActionListener {

    private static final String UDDI_NS = "urn:uddi-org:api_v2";

    private final JDialog owner;
    private final JComboBox registries = new JComboBox();
    private final JTextField nameField = new JTextField("%", 20);
    private final JButton findButton = new JButton("Find");
    private final DefaultListModel found = new DefaultListModel();
    private final JList foundList = new JList(found);

    /** A tModel found: its name and the URL of its WSDL. */
    private static class Found {
        final String name;
        final String wsdlUrl;

        Found(String name, String wsdlUrl) {
            this.name = name;
            this.wsdlUrl = wsdlUrl;
        }

        public String toString() {
            return name + "  -  " + wsdlUrl;
        }
    }

    public EXUDDIBrowserPanel(JDialog owner) {
        super(new BorderLayout(5, 5));
        this.owner = owner;
        JPanel query = new JPanel(new FlowLayout(FlowLayout.LEFT));
        query.add(new JLabel("Registry"));
        query.add(registries);
        query.add(new JLabel("Name"));
        query.add(nameField);
        query.add(findButton);
        findButton.addActionListener(this);
        nameField.addActionListener(this);
        foundList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(query, BorderLayout.NORTH);
        add(new JScrollPane(foundList), BorderLayout.CENTER);
    }

    /** The inquiry URLs of the registries to choose from; the first is chosen. */
    public void setUDDIQueryServerList(ArrayList inquiryURLs) {
        registries.removeAllItems();
        for (int i = 0; i < inquiryURLs.size(); i++) {
            registries.addItem(inquiryURLs.get(i));
        }
    }

    /** The WSDL URL of the tModel selected, or null. */
    public String getWSDLURL() {
        Found f = (Found) foundList.getSelectedValue();
        return (f == null) ? null : f.wsdlUrl;
    }

    /** Find: lists the registry's tModels of the name; a failed inquiry is shown to the user. */
    public void actionPerformed(ActionEvent e) {
        found.clear();
        String registry = (String) registries.getSelectedItem();
        if (registry == null) {
            JOptionPane.showMessageDialog(owner, "No UDDI registry is configured (server option UDDIInquiryURL).",
                    "UDDI", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            List keys = new ArrayList();
            Document list = inquire(registry, "<find_tModel generic=\"2.0\" xmlns=\"" + UDDI_NS + "\"><name>"
                    + escape(nameField.getText().trim()) + "</name></find_tModel>");
            NodeList infos = list.getElementsByTagNameNS(UDDI_NS, "tModelInfo");
            for (int i = 0; i < infos.getLength(); i++) {
                keys.add(((Element) infos.item(i)).getAttribute("tModelKey"));
            }
            if (keys.isEmpty()) return;
            StringBuffer get = new StringBuffer("<get_tModelDetail generic=\"2.0\" xmlns=\"" + UDDI_NS + "\">");
            for (int i = 0; i < keys.size(); i++) {
                get.append("<tModelKey>").append(escape((String) keys.get(i))).append("</tModelKey>");
            }
            get.append("</get_tModelDetail>");
            NodeList models = inquire(registry, get.toString()).getElementsByTagNameNS(UDDI_NS, "tModel");
            for (int i = 0; i < models.getLength(); i++) {
                Element model = (Element) models.item(i);
                String url = text(model, "overviewURL");
                if (url.length() > 0) found.addElement(new Found(text(model, "name"), url));
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(owner, "UDDI inquiry at " + registry + " failed: " + ex.getMessage(),
                    "UDDI", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Posts an inquiry in a SOAP envelope; returns the response, or throws its fault. */
    private static Document inquire(String registry, String body) throws Exception {
        String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<Body>" + body + "</Body></Envelope>";
        HttpURLConnection con = (HttpURLConnection) new URL(registry).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        con.setRequestProperty("SOAPAction", "\"\"");
        OutputStream out = con.getOutputStream();
        out.write(request.getBytes(StandardCharsets.UTF_8));
        out.close();
        int status = con.getResponseCode();
        InputStream in = (status >= 400) ? con.getErrorStream() : con.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; in != null && (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        if (in != null) in.close();
        String response = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        if (status >= 400) throw new Exception("HTTP " + status + " " + response);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(response)));
    }

    /** The text of the first descendant of that UDDI name, or "". */
    private static String text(Element e, String local) {
        NodeList l = e.getElementsByTagNameNS(UDDI_NS, local);
        return (l.getLength() == 0) ? "" : l.item(0).getTextContent().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
