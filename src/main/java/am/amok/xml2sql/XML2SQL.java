/*
 * Command-line entry point: main only constructs XML2SQL, whose constructor does all the work.
 * With exactly two arguments it prints a banner, then parses the first path with a SAX reader
 * whose content and error handler is a PHandler writing to the second path, and reports the
 * outcome on the console. Any other argument count prints the banner and a usage line. Failures
 * are caught by exception type and reported on stderr, never rethrown.
 */
package am.amok.xml2sql;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XML2SQL {

    private static final String TITLE = "Nexo xml2sql";

    private static final String VERSION = "1.0";
    
    private static final String COMPANY = "Nexo";
    
    private static final String C_URL = "http://www.nexo.example";
    
    private static final String RYEARS = "2005";
    
    private final int PRINTLENGTH = 66;
    
    public void printStart(){
        String[] startoutput = {" " + TITLE + " " + VERSION + " Freeware", "(C)" + RYEARS + " [" + COMPANY + "]", C_URL};
        
        // border top
        System.out.print("\n ");
        for (int i = 0; i < PRINTLENGTH; i++) {
            System.out.print("-");
        }
        
        // message
        for (int i = 0; i < startoutput.length; i++) {
            System.out.print("\n |");

            // Padding is (PRINTLENGTH - length) / 2 - 1 on each side; a 20-character line gets 22
            // spaces per side, so " |" + 22 + 20 + 22 + "|" is 67 characters, matching the " "
            // plus 66 dashes of the border.
            for (int j = 0; j < ((PRINTLENGTH - startoutput[i].length()) / 2) - 1 ; j++) {
                System.out.print(" ");
            }
            
            System.out.print(startoutput[i]);

            for (int j = 0; j < ((PRINTLENGTH - startoutput[i].length()) / 2) - 1 ; j++) {
                System.out.print(" ");
            }
            
            System.out.print("|");            
        }
        
        // border bottom
        System.out.print("\n ");
        for (int i = 0; i < PRINTLENGTH; i++)
            System.out.print("-");
        
        System.out.print("\n ");
    }
    
    public XML2SQL(String[] args) {
        if (args.length == 2) {
            try {
                printStart();
                File f = new File(args[0]);
                XMLReader xr = XMLReaderFactory.createXMLReader();
                // do not resolve external entities; ignore parsers that lack these features
                try {
                    // Parsers that lack either feature throw here, which is ignored.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e2) {
                }
                // PHandler opens its output in append mode, so an existing file keeps its content.
                PHandler handler = new PHandler(args[1]);
                xr.setContentHandler(handler);
                xr.setErrorHandler(handler);

                FileReader r = new FileReader(f);
                xr.parse(new InputSource(r));
                System.out.println("Conversion completed");
            } catch (FileNotFoundException e1) {
                System.err.println("Error: XML-File does not exist");
            } catch (IOException e) {
                System.err.println("Error: XML-File could not be read");
            } catch (SAXException e1) {
                // Output write errors also land here, since PHandler wraps IOException in
                // SAXException.
                System.err.println("Error: Processing of XML-File failed");
            }
        } else {
            printStart();
            System.out.println("Usage: \"xml2sql.exe inputfile.xml outputfile.sql\"");
        }        
    }

    public static void main(String[] args) {
        new XML2SQL(args);
    }
}
