package am.amok.xml2sql;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts XML into SQL inserts. Handles only two levels below the database
 * element, and the data of a column has to be in one text node.
 */
public class PHandler extends DefaultHandler {
    private final int DATABASE = 0;

    private final int TABLE = 1;

    private final int COLUMN = 2;

    private final int CLOSED = 0;

    private final int OPEN = 1;
    
    private final String CRLF = "\r\n";

    private int level = DATABASE, db_status = CLOSED, tab_status = CLOSED,
            col_status = CLOSED;

    private String akt_tab = "", akt_col = "";

    private String outfile;

    private HashMap colmap;
    
    private BufferedWriter bufferedWriter;
    
    public PHandler(String outfile) {
        this.outfile = outfile;
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (level == DATABASE) {
            // starting database, no error check here :)
            writeToFile("USE DATABASE " + localName + ";");

            // raise level -> element = table
            level = TABLE;
            db_status = OPEN;
        } else if (level == TABLE) {
            // raise level -> element = column
            level = COLUMN;
            tab_status = OPEN;
            akt_tab = localName;

            // new columnHashMap for each table element to save data
            colmap = new HashMap();
        } else if (level == COLUMN) {
            // open column
            col_status = OPEN;
            akt_col = localName;
            colmap.remove(akt_col);
        }
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        super.startPrefixMapping(prefix, uri);
    }

    public void endElement(String uri, String localname, String qname)
            throws SAXException {
        super.endElement(uri, localname, qname);

        // element = column
        if (level == COLUMN) {
            // close
            if (akt_tab.equals(localname))
                level = TABLE;
            col_status = CLOSED;

        }

        // element = table
        if (level == TABLE) {
            // close table
            tab_status = CLOSED;

            // write the insert for this table element
            if (localname.equals(akt_tab)) {
                writeToFile(genInsert());
            }
        }

        // element = db
        if (level == DATABASE) {
            // close database
            db_status = CLOSED;
        }

    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        
        String output = "";

        // element = column
        if (level == COLUMN && col_status == OPEN) {
            for (int i = start; i < start + length; i++) {
                output += ch[i];
            }

            // add data to columnHashMap, a text node may come in several calls
            colmap.put(akt_col, colmap.containsKey(akt_col) ? colmap.get(akt_col) + output : output);
            return;
        }

    }

    private String genInsert() {
        String insert = "INSERT INTO ";
        ArrayList columns = new ArrayList();
        ArrayList data = new ArrayList();

        // get columns and data for insert
        Iterator i = colmap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            columns.add(entry.getKey());
            data.add(entry.getValue());
        }

        insert += akt_tab + " (";

        for (int j = 0; j < columns.size(); j++) {
            insert += "`" + columns.get(j) + "`";
            if (j != columns.size() - 1)
                insert += ",";
        }

        insert += ") VALUES (";

        for (int j = 0; j < data.size(); j++) {
            // double single quotes so the value stays inside its literal
            insert += "'" + String.valueOf(data.get(j)).replace("'", "''") + "'";
            if (j != columns.size() - 1)
                insert += ",";
        }

        insert += ");";

        return insert;
    }

    public void writeToFile(String msg) throws SAXException {
        try {            
            if (bufferedWriter == null)
            	this.bufferedWriter = new BufferedWriter(new FileWriter(outfile, true));
            
            // escape Backslash
            msg = msg.replaceAll("\\\\", "\\\\\\\\");

            this.bufferedWriter.write(msg + CRLF);
            this.bufferedWriter.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
